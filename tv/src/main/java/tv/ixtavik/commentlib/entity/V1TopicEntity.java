/*
 * Mutable pair of a topic string and an int index, both set by the constructor and changeable
 * later through setters. It has no other logic.
 */
package tv.ixtavik.commentlib.entity;

public class V1TopicEntity {

    public V1TopicEntity(String topic, int index) {
        this.topic = topic;
        this.index = index;
    }

    private String topic;
    private int index;

    public String getTopic() {
        return topic;
    }

    public void setTopic(String topic) {
        this.topic = topic;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }
}
