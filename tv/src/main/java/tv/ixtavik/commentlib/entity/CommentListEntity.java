/*
 * Holds one page of chat history: page size, total count, page index and the parsed comments.
 * jsonToEntity maps the page fields and turns each element of the "data" array into a
 * CommentEntity. The Parcel methods carry the same four values, restoring the list through
 * CommentEntity.CREATOR.
 */
package tv.ixtavik.commentlib.entity;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 拉取聊天记录的数据实体
 */
public class CommentListEntity implements Parcelable {

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.size);
        dest.writeInt(this.totalSize);
        dest.writeInt(this.pageIndex);
        dest.writeTypedList(this.mComments);
    }

    public void readFromParcel(Parcel source) {
        this.size = source.readInt();
        this.totalSize = source.readInt();
        this.pageIndex = source.readInt();
        this.mComments = source.createTypedArrayList(CommentEntity.CREATOR);
    }

    protected CommentListEntity(Parcel in) {
        this.size = in.readInt();
        this.totalSize = in.readInt();
        this.pageIndex = in.readInt();
        this.mComments = in.createTypedArrayList(CommentEntity.CREATOR);
    }

    public static final Parcelable.Creator<CommentListEntity> CREATOR = new Parcelable.Creator<CommentListEntity>() {
        @Override
        public CommentListEntity createFromParcel(Parcel source) {
            return new CommentListEntity(source);
        }

        @Override
        public CommentListEntity[] newArray(int size) {
            return new CommentListEntity[size];
        }
    };
    private int size;//每页数量
    private int totalSize;//总数量
    private int pageIndex;//当前页码
    /**
     * Stays null, not empty, when the JSON has no "data" array or the array is empty, so callers
     * of getComments must handle null.
     */
    private List<CommentEntity> mComments;//评论数组

    /**
     * Json转数据类
     *
     * @param json json
     * @return 数据类
     */
    public static CommentListEntity jsonToEntity(JSONObject json) {
        CommentListEntity entity = new CommentListEntity();
        if (json == null) {
            return entity;
        }
        entity.setSize(json.optInt("size"));
        // The total count comes from the key "total", while the field is named totalSize.
        entity.setTotalSize(json.optInt("total"));
        entity.setPageIndex(json.optInt("page_index"));
        JSONArray jsonArray = json.optJSONArray("data");
        if (jsonArray == null || jsonArray.length() == 0) {
            return entity;
        }
        List<CommentEntity> comments = new ArrayList<>();//评论数组
        // optJSONObject returns null for a non-object element, and CommentEntity.jsonToEntity
        // turns null into a blank entity. The list therefore gets one entry per array slot.
        for (int i = 0; i < jsonArray.length(); i++) {
            comments.add(CommentEntity.jsonToEntity(jsonArray.optJSONObject(i)));
        }
        entity.setComments(comments);
        return entity;
    }

    public CommentListEntity() {
    }

    public int getSize() {
        return size;
    }

    public void setSize(int size) {
        this.size = size;
    }

    public int getTotalSize() {
        return totalSize;
    }

    public void setTotalSize(int totalSize) {
        this.totalSize = totalSize;
    }

    public int getPageIndex() {
        return pageIndex;
    }

    public void setPageIndex(int pageIndex) {
        this.pageIndex = pageIndex;
    }

    public List<CommentEntity> getComments() {
        return mComments;
    }

    public void setComments(List<CommentEntity> mComments) {
        this.mComments = mComments;
    }

    @Override
    public String toString() {
        return "CommentListEntity{" +
                "size=" + size +
                ", totalSize=" + totalSize +
                ", pageIndex=" + pageIndex +
                ", mComments=" + mComments +
                '}';
    }

    /**
     * Short debug text with Chinese labels that leaves out the comment list.
     */
    public String function() {
        return "CommentListEntity{" +
                "size(每条页数)=" + size +
                ", totalSize(总数)=" + totalSize +
                ", pageIndex(页码)=" + pageIndex +
                '}';
    }
}
