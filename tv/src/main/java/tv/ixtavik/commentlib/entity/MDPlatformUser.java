/*
 * Describes a user signed in through an external platform: a PlatformType plus account, contact,
 * expiry and profile strings, passed between Android components as a Parcelable. The type crosses
 * the Parcel as its short name string. getEnumByName turns it back into a constant by matching
 * that string against each constant's getName result. The Parcel constructor and readFromParcel
 * read the seven values in the order writeToParcel writes them.
 */
package tv.ixtavik.commentlib.entity;

import android.os.Parcel;
import android.os.Parcelable;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class MDPlatformUser implements Parcelable {

    private PlatformType type;
    private String actId;
    private String userOpenId;
    private String phone;
    /**
     * Kept as text; nothing here parses it as a number.
     */
    private String expireTimeMiles;
    private String nick;
    private String avatarUrl;

    /**
     * Each constant carries the short name written to Parcels. The names must stay distinct, since
     * decoding returns the first constant whose name matches.
     */
    public enum PlatformType {
        TYPE_WEIXIN("weixin"),
        TYPE_WEIBO("weibo"),
        TYPE_QQ("qq"),
        TYPE_WEIXIN_UINIONID("openwx"),
        TYPE_DINGDING("dingding"),
        TYPE_ASSIGN("assign");
        private String mName;

        PlatformType(String name) {
            this.mName = name;
        }

        public String getName() {
            return mName;
        }
    }


    /**
     * Reflectively calls the named no-argument method on each constant and returns the first whose
     * result, as text, equals name; for example "openwx" gives TYPE_WEIXIN_UINIONID. Returns null
     * when no constant matches or when reflection fails, in which case the failure is only
     * printed.
     */
    private <T extends Enum<T>> T getEnumByName(Class<T> enumClass, String methodName, String name) {
        try {
            T[] constants = enumClass.getEnumConstants();
            Method method = enumClass.getDeclaredMethod(methodName);
            for (T t : constants) {
                if (method.invoke(t).toString().contentEquals(name)) {
                    return t;
                }
            }
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (SecurityException e) {
            e.printStackTrace();
        }
        return null;
    }

    public PlatformType getType() {
        return type;
    }

    public void setType(PlatformType type) {
        this.type = type;
    }

    public String getActId() {
        return actId;
    }

    public void setActId(String actId) {
        this.actId = actId;
    }

    public String getUserOpenId() {
        return userOpenId;
    }

    public void setUserOpenId(String userOpenId) {
        this.userOpenId = userOpenId;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getExpireTimeMiles() {
        return expireTimeMiles;
    }

    public void setExpireTimeMiles(String expireTimeMiles) {
        this.expireTimeMiles = expireTimeMiles;
    }

    public String getNick() {
        return nick;
    }

    public void setNick(String nick) {
        this.nick = nick;
    }

    public String getAvatarUrl() {
        return avatarUrl;
    }

    public void setAvatarUrl(String avatarUrl) {
        this.avatarUrl = avatarUrl;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {

        // type must be set before writing, since its name is read without a check. The other
        // strings may be null.
        dest.writeString(this.type.getName());
        dest.writeString(this.actId);
        dest.writeString(this.userOpenId);
        dest.writeString(this.phone);
        dest.writeString(this.expireTimeMiles);
        dest.writeString(this.nick);
        dest.writeString(this.avatarUrl);
    }

    public void readFromParcel(Parcel source) {

        String typeStr = source.readString();
        // A name that matches no constant leaves type null rather than throwing.
        this.type = getEnumByName(PlatformType.class, "getName", typeStr);
        this.actId = source.readString();
        this.userOpenId = source.readString();
        this.phone = source.readString();
        this.expireTimeMiles = source.readString();
        this.nick = source.readString();
        this.avatarUrl = source.readString();
    }

    public MDPlatformUser() {
    }

    /**
     * Same steps as readFromParcel; both must follow writeToParcel's order.
     */
    protected MDPlatformUser(Parcel in) {
        String typeStr = in.readString();
        this.type = getEnumByName(PlatformType.class, "getName", typeStr);
        this.actId = in.readString();
        this.userOpenId = in.readString();
        this.phone = in.readString();
        this.expireTimeMiles = in.readString();
        this.nick = in.readString();
        this.avatarUrl = in.readString();
    }

    public static final Parcelable.Creator<MDPlatformUser> CREATOR = new Parcelable.Creator<MDPlatformUser>() {
        @Override
        public MDPlatformUser createFromParcel(Parcel source) {
            return new MDPlatformUser(source);
        }

        @Override
        public MDPlatformUser[] newArray(int size) {
            return new MDPlatformUser[size];
        }
    };
}
