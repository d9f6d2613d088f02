/*
 * Builds a message from JSON by parsing only its content object into a CommentEntity; every other
 * field is ignored, and a missing content passes null on.
 */
package tv.ixtavik.commentlib.entity;

import org.json.JSONObject;

/**
 * IM消息实体：msg_type、service_type、action 及留言内容 content
 */
public class MessageEntity {
    private CommentEntity content;

    public static MessageEntity jsonToMessageEntity(JSONObject json) {
        MessageEntity entity = new MessageEntity();
        entity.content = CommentEntity.jsonToEntity(json.optJSONObject("content"));
        return entity;
    }

    public CommentEntity getContent() {
        return content;
    }
}
