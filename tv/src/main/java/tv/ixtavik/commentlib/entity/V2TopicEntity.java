/*
 * Pairs a topic with an id, both fixed by the constructor and only read afterwards through the two
 * getters.
 */
package tv.ixtavik.commentlib.entity;

/**
 * Pairs a V2 topic with the room id it is subscribed in.
 */
public class V2TopicEntity {

    public V2TopicEntity(String topic, String id) {
        this.topic = topic;
        this.id = id;
    }

    private String topic;
    private String id;

    public String getTopic() {
        return topic;
    }

    public String getId() {
        return id;
    }
}
