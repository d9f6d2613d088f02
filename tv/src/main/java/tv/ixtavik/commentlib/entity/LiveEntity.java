/*
 * Turns a JSON array of elements, each holding an "internal" object with a "sign_list" array, into
 * a flat list of playback lines. jsonToEntityList walks each element, then each sign_list entry,
 * and builds one LiveEntity per entry, filling its resolutions through
 * ResolutionEntity.jsonToEntity. Two elements with 2 and 1 sign_list entries give 3 lines, in
 * element order and then entry order. Both types travel through Parcels: the outer type writes its
 * line name and then the resolution list, which is read back with ResolutionEntity.CREATOR, so the
 * write and read order must stay the same.
 */
package tv.ixtavik.commentlib.entity;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One playback line with the resolutions it offers.
 */
public class LiveEntity implements Parcelable {

    /**
     * Filled from "line_name" by optString, which gives "" when the key is missing; it stays null
     * only on an entity built with the empty constructor and never set.
     */
    private String lineName;
    /**
     * jsonToEntityList always sets this to a list, possibly empty, but after a Parcel round trip
     * it is null if a null list was written.
     */
    private List<ResolutionEntity> resolutions;

    /**
     * Flattens every sign_list entry of every element into its own LiveEntity. A null or empty
     * array gives an empty list.
     */
    public static List<LiveEntity> jsonToEntityList(JSONArray array) {
        // Lines from every element land in this single list.
        List<LiveEntity> entities  = new ArrayList<>();
        if(array==null||array.length()==0){
            return entities;
        }
        for(int i =0;i<array.length();i++){
            JSONObject object = array.optJSONObject(i);
            // Every element must be an object carrying an "internal" object.
            JSONObject internal = object.optJSONObject("internal");
            JSONArray sign_lists = internal.optJSONArray("sign_list");
            if (sign_lists==null||sign_lists.length()==0){
                // An element without sign_list entries adds nothing; the lines of the others stay.
                continue;
            }
            // Each entry yields its own LiveEntity, so one element listing three lines adds three
            // entities in array order.
            for(int m = 0; m<sign_lists.length(); m++){
                JSONObject sign_list = sign_lists.optJSONObject(m);
                JSONArray resolutions = sign_list.optJSONArray("resolutions");
                LiveEntity entity = new LiveEntity();
                entity.setLineName(sign_list.optString("line_name"));
                List<ResolutionEntity> resolutionEntities = new ArrayList<>();
                // A missing or empty resolutions array gives an empty list, never null.
                if (resolutions!=null&&resolutions.length()>0){
                    for (int n = 0; n < resolutions.length(); n++) {
                        JSONObject jsonObject = resolutions.optJSONObject(n);
                        // Resolutions keep the order of the JSON array.
                        resolutionEntities.add(ResolutionEntity.jsonToEntity(jsonObject));
                    }
                }
                entity.setResolutions(resolutionEntities);
                entities.add(entity);
            }
        }
        return entities;
    }


    /**
     * Holds one resolution label and its pull address, read from the keys "resolution" and
     * "pull_address"; a line holds a list of these.
     */
    public static class ResolutionEntity implements Parcelable {
        private String resolution;
        private String pullAddress;

        /**
         * Missing keys give empty strings through optString.
         */
        public static ResolutionEntity jsonToEntity(JSONObject object){
            ResolutionEntity entity = new ResolutionEntity();
            entity.setResolution(object.optString("resolution"));
            entity.setPullAddress(object.optString("pull_address"));
            return entity;
        }

        public String getResolution() {
            return resolution;
        }

        public void setResolution(String resolution) {
            this.resolution = resolution;
        }

        public String getPullAddress() {
            return pullAddress;
        }

        public void setPullAddress(String pullAddress) {
            this.pullAddress = pullAddress;
        }

        @Override
        public String toString() {
            return "ResolutionEntity{" +
                    "resolution='" + resolution + '\'' +
                    ", pullAddress='" + pullAddress + '\'' +
                    '}';
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // Two strings in fixed order; readFromParcel and the Parcel constructor read them back
            // in this same order.
            dest.writeString(this.resolution);
            dest.writeString(this.pullAddress);
        }

        public void readFromParcel(Parcel source) {
            this.resolution = source.readString();
            this.pullAddress = source.readString();
        }

        public ResolutionEntity() {
        }

        protected ResolutionEntity(Parcel in) {
            this.resolution = in.readString();
            this.pullAddress = in.readString();
        }

        /**
         * createTypedArrayList in the outer class uses this creator to rebuild each element of a
         * line's resolution list.
         */
        public static final Parcelable.Creator<ResolutionEntity> CREATOR = new Parcelable.Creator<ResolutionEntity>() {
            @Override
            public ResolutionEntity createFromParcel(Parcel source) {
                return new ResolutionEntity(source);
            }

            @Override
            public ResolutionEntity[] newArray(int size) {
                return new ResolutionEntity[size];
            }
        };
    }

    public String getLineName() {
        return lineName;
    }

    public void setLineName(String lineName) {
        this.lineName = lineName;
    }

    public List<ResolutionEntity> getResolutions() {
        return resolutions;
    }

    public void setResolutions(List<ResolutionEntity> resolutions) {
        this.resolutions = resolutions;
    }

    @Override
    public String toString() {
        return "LiveEntity{" +
                "lineName='" + lineName + '\'' +
                ", resolutions=" + resolutions +
                '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The line name must come first, because readFromParcel and the Parcel constructor read it
        // before the list.
        dest.writeString(this.lineName);
        // writeTypedList writes the count and then each element through its own writeToParcel; a
        // null list is written as a marker that reads back as null.
        dest.writeTypedList(this.resolutions);
    }

    public void readFromParcel(Parcel source) {
        this.lineName = source.readString();
        // Replaces both fields on an existing instance, reading in the same order writeToParcel
        // wrote them.
        this.resolutions = source.createTypedArrayList(ResolutionEntity.CREATOR);
    }

    public LiveEntity() {
    }

    protected LiveEntity(Parcel in) {
        this.lineName = in.readString();
        this.resolutions = in.createTypedArrayList(ResolutionEntity.CREATOR);
    }

    /**
     * Rebuilds entities through the protected Parcel constructor, which reads the same two fields
     * in the same order.
     */
    public static final Parcelable.Creator<LiveEntity> CREATOR = new Parcelable.Creator<LiveEntity>() {
        @Override
        public LiveEntity createFromParcel(Parcel source) {
            return new LiveEntity(source);
        }

        @Override
        public LiveEntity[] newArray(int size) {
            return new LiveEntity[size];
        }
    };
}
