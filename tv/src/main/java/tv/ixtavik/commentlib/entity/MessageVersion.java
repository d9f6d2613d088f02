/*
 * Two message format versions with no data attached.
 */
package tv.ixtavik.commentlib.entity;

/**
 * 消息版本号
 */
public enum MessageVersion {
    VERSION_1, VERSION_2
}
