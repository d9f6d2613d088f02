/*
 * Turns a JSON array of module objects, each with an id, a name and a string array of topics, into
 * a map from module name to entity. The id is stored on the entity but is not used as the key.
 */
package tv.ixtavik.commentlib.entity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * IM数据模块实体
 */
public class IMModuleEntity {
    private String id;
    private String name;
    private ArrayList<String> topics;

    public static Map<String, IMModuleEntity> jsonToModuleMap(JSONArray array) {
        Map<String, IMModuleEntity> map = new HashMap<>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject jsonObject = array.optJSONObject(i);
            String id = jsonObject.optString("id");
            String name = jsonObject.optString("name");
            JSONArray topicsArray = jsonObject.optJSONArray("topics");
            ArrayList<String> topics = new ArrayList<>();
            for (int si = 0; si < topicsArray.length(); si++) {
                topics.add(topicsArray.optString(si));
            }
            IMModuleEntity entity = new IMModuleEntity();
            entity.setId(id);
            entity.setName(name);
            entity.setTopics(topics);
            // Keyed by name, so a later module with the same name replaces the earlier one.
            map.put(name, entity);
        }
        return map;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public ArrayList<String> getTopics() {
        return topics;
    }

    public void setTopics(ArrayList<String> topics) {
        this.topics = topics;
    }
}
