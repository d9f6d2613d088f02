/*
 * Holds one chat comment (弹幕) parsed from a server JSON object and passes it between Android
 * components as a Parcelable. jsonToEntity is the entry point. It fills every field through the
 * setters, so setDateline turns the timestamp text into epoch milliseconds through istToDate, and
 * the message is reduced to plain text. compareTo orders comments by effective priority and then
 * by time, both descending. equals and hashCode identify a comment by its id together with userId.
 */
package tv.ixtavik.commentlib.entity;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;

import androidx.annotation.Nullable;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONObject;

/**
 * 弹幕实体类
 */
public class CommentEntity implements Parcelable, Comparable {
    private boolean isAdmin;//是否管理员发送
    private boolean isPushed;//是否发送了弹幕
    private int msgType;//消息类型
    private int priority;//弹幕优先级 0不显示，10 普通  大于1000000000的时间戳 置顶
    private int id;//消息id
    private String userId;//评论用户id
    private int userid;//用户id
    private long dateline;//评论时间
    private String username;//评论用户名
    private String message;//评论内容
    private String avatar;//用户头像
    private String title;//用户头衔
    /**
     * Declared as Object, but jsonToEntity stores the raw string of the "replys" key here.
     * writeValue/readValue carry whatever type it holds.
     */
    private Object replys;//回复消息
    private int replyCount;//回复消息数量

    /**
     * Effective priority that compareTo uses when a comment's priority is 0, so an unset priority
     * ranks like an ordinary message.
     */
    public static final int NORMAL_MESSAGE = 10;

    /**
     * Parses text in the pattern yyyy-MM-dd'T'HH:mm:ssZ, where the numeric offset in the text
     * fixes the instant. Any non-matching text, including the empty string that optString returns
     * for a missing key, yields the current time instead of throwing.
     */
    public static Date istToDate(String istTime) {
        // A new formatter is built on each call because SimpleDateFormat keeps mutable parse state
        // and is not thread-safe.
        SimpleDateFormat inputFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
        inputFormat.setTimeZone(TimeZone.getTimeZone("IST"));
        try {
            return inputFormat.parse(istTime);
        } catch (ParseException e) {
            return new Date();
        }
    }

    /**
     * A null object yields an entity with Java defaults (false, 0, null strings, dateline 0).
     * Missing keys take optXxx defaults (false, 0 or the empty string), and a missing dateline
     * becomes the time of parsing.
     */
    public static CommentEntity jsonToEntity(JSONObject json) {
        CommentEntity comment = new CommentEntity();
        if (json == null) {
            return comment;
        }
        comment.setIsAdmin(json.optBoolean("is_admin"));
        comment.setIsPushed(json.optBoolean("is_pushed"));
        comment.setMsgType(json.optInt("msg_type"));
        comment.setPriority(json.optInt("priority"));
        comment.setId(json.optInt("id"));
        comment.setUserId(json.optString("user_id"));
        comment.setUserid(json.optInt("userid"));
        comment.setDateline(json.optString("dateline"));
        comment.setUsername(json.optString("username"));
        comment.setAvatar(json.optString("avatar"));
        comment.setTitle(json.optString("title"));
        comment.setReplys(json.optString("replys"));
        comment.setReplyCount(json.optInt("reply_count"));
        String message = json.optString("message");
        // Raw newlines are turned into <br> first, because Html.fromHtml collapses whitespace. The
        // <br> tags then come back as line breaks in the plain text.
        if (!TextUtils.isEmpty(message)) {
            //替换换行
            message = message.replace("\n", "<br>");
        }
        // Only the plain text is kept: tags are dropped and entities decoded, so "a&amp;b" becomes
        // "a&b".
        Spanned spanned = Html.fromHtml(message);
        comment.setMessage(spanned.toString());
        return comment;
    }

    public boolean isAdmin() {
        return isAdmin;
    }

    public void setIsAdmin(boolean isAdmin) {
        this.isAdmin = isAdmin;
    }

    public boolean isPushed() {
        return isPushed;
    }

    public void setIsPushed(boolean isPushed) {
        this.isPushed = isPushed;
    }

    public int getMsgType() {
        return msgType;
    }

    public void setMsgType(int msgType) {
        this.msgType = msgType;
    }

    public int getPriority() {
        return priority;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public int getUserid() {
        return userid;
    }

    public void setUserid(int userid) {
        this.userid = userid;
    }

    public long getDateline() {
        return dateline;
    }

    /**
     * Accepts the server's timestamp text rather than milliseconds and stores the epoch
     * milliseconds from istToDate, so unparseable text stores the current time.
     */
    public void setDateline(String dateline) {
        this.dateline = istToDate(dateline).getTime();
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getAvatar() {
        // A value starting with // gets the https: scheme prepended. Other values, including null,
        // are returned unchanged, and the field itself and toString keep the raw form.
        return avatar != null && avatar.startsWith("//") ? "https:" + avatar : avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public Object getReplys() {
        return replys;
    }

    public void setReplys(Object replys) {
        this.replys = replys;
    }

    public int getReplyCount() {
        return replyCount;
    }

    public void setReplyCount(int replyCount) {
        this.replyCount = replyCount;
    }

    @Override
    public String toString() {
        return "CommentEntity{" +
                "isAdmin=" + isAdmin +
                ", isPushed=" + isPushed +
                ", msgType=" + msgType +
                ", priority=" + priority +
                ", id=" + id +
                ", userId='" + userId + '\'' +
                ", userid=" + userid +
                ", dateline=" + dateline +
                ", username='" + username + '\'' +
                ", message='" + message + '\'' +
                ", avatar='" + avatar + '\'' +
                ", title='" + title + '\'' +
                ", replys=" + replys +
                ", replyCount=" + replyCount +
                '}';
    }

    /**
     * Debug text like toString, but each field is labelled with its Chinese meaning, including the
     * msgType codes 10, 20 and 30.
     */
    public String function() {
        return "CommentEntity{" +
                "isAdmin(是否管理员发送)=" + isAdmin +
                ", isPushed(是否发送了弹幕)=" + isPushed +
                ", msgType(消息类型 10 普通聊天； 20 口令红包；30 打赏记录)=" + msgType +
                ", priority(评论优先级 0不显示，10 普通  大于1000000000的时间戳 置顶)=" + priority +
                ", id(消息id)=" + id +
                ", userId(评论用户id)='" + userId + '\'' +
                ", userid(用户id)=" + userid +
                ", dateline(评论时间)=" + dateline +
                ", username(评论用户名)='" + username + '\'' +
                ", message(评论内容)='" + message + '\'' +
                ", avatar(用户头像)='" + avatar + '\'' +
                ", title(用户头衔)='" + title + '\'' +
                ", replys(回复消息)=" + replys +
                ", replyCount(回复消息数量)=" + replyCount +
                '}';
    }

    @Override
    public int compareTo(Object o) {
        CommentEntity e = (CommentEntity) o;
        int l = e.getPriority() == 0 ? NORMAL_MESSAGE : e.getPriority();
        int r = getPriority() == 0 ? NORMAL_MESSAGE : getPriority();
        int comparePriority = l - r;
        if (comparePriority != 0) {
            return comparePriority;
        }
        return Long.compare(e.getDateline(), getDateline());
    }

    @Override
    public boolean equals(@Nullable Object obj) {
        if (!(obj instanceof CommentEntity)) {
            return false;
        }
        CommentEntity e = (CommentEntity) obj;
        return e.getId() == getId() && TextUtils.equals(e.getUserId(), getUserId());
    }

    @Override
    public int hashCode() {
        // Hashes id and userId concatenated, so id 5 with userId "ab" hashes "5ab", and objects
        // that are equal under equals share a hash. A null userId concatenates as "null".
        return (getId() + getUserId()).hashCode();
    }


    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeByte(this.isAdmin ? (byte) 1 : (byte) 0);
        dest.writeByte(this.isPushed ? (byte) 1 : (byte) 0);
        dest.writeInt(this.msgType);
        dest.writeInt(this.priority);
        dest.writeInt(this.id);
        dest.writeString(this.userId);
        dest.writeInt(this.userid);
        dest.writeLong(this.dateline);
        dest.writeString(this.username);
        dest.writeString(this.message);
        dest.writeString(this.avatar);
        dest.writeString(this.title);
        dest.writeValue(this.replys);
        dest.writeInt(this.replyCount);
    }

    public void readFromParcel(Parcel source) {
        this.isAdmin = source.readByte() != 0;
        this.isPushed = source.readByte() != 0;
        this.msgType = source.readInt();
        this.priority = source.readInt();
        this.id = source.readInt();
        this.userId = source.readString();
        this.userid = source.readInt();
        this.dateline = source.readLong();
        this.username = source.readString();
        this.message = source.readString();
        this.avatar = source.readString();
        this.title = source.readString();
        // The class loader lets readValue rebuild whatever object writeValue stored for replys.
        this.replys = source.readValue(CommentEntity.class.getClassLoader());
        this.replyCount = source.readInt();
    }

    public CommentEntity() {
    }

    protected CommentEntity(Parcel in) {
        this.isAdmin = in.readByte() != 0;
        this.isPushed = in.readByte() != 0;
        this.msgType = in.readInt();
        this.priority = in.readInt();
        this.id = in.readInt();
        this.userId = in.readString();
        this.userid = in.readInt();
        this.dateline = in.readLong();
        this.username = in.readString();
        this.message = in.readString();
        this.avatar = in.readString();
        this.title = in.readString();
        this.replys = in.readValue(CommentEntity.class.getClassLoader());
        this.replyCount = in.readInt();
    }

    /**
     * Android looks this up by the name CREATOR. CommentListEntity also uses it to rebuild its
     * typed list.
     */
    public static final Creator<CommentEntity> CREATOR = new Creator<CommentEntity>() {
        @Override
        public CommentEntity createFromParcel(Parcel source) {
            return new CommentEntity(source);
        }

        @Override
        public CommentEntity[] newArray(int size) {
            return new CommentEntity[size];
        }
    };
}
