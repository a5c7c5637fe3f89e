/*
 * The constructor builds a category from one JSON object. A missing id or name throws
 * JSONException, while a missing image array or cover object leaves the list or map empty instead
 * of null.
 */
package kd.lanoosphere.wallofselfies.beans;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import kd.lanoosphere.wallofselfies.data.WoSDatas;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A category of pictures with its cover and its sample images (paths on the server).
 */
public class Category {

    private String id;
    private String name;
    private List<String> images;
    private Map<String, String> cover;

    public Category(JSONObject json) throws JSONException {
        id = json.getString(WoSDatas.catId);
        name = json.getString(WoSDatas.catName);

        images = new LinkedList<String>();
        JSONArray jImages = json.optJSONArray(WoSDatas.catImgs);
        if (jImages != null) {
            // Each image entry nests its path one object deeper, under catImg and then catUrl. An
            // entry without either throws and fails the whole category.
            for (int i = 0; i < jImages.length(); i++)
                images.add(jImages.getJSONObject(i).getJSONObject(WoSDatas.catImg).getString(WoSDatas.catUrl));
        }

        // Every key of the cover object is kept ("file" and "thumb").
        cover = new HashMap<String, String>();
        JSONObject jCover = json.optJSONObject(WoSDatas.catCover);
        if (jCover != null) {
            Iterator<String> keys = jCover.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                // Null values are skipped, so the map never holds the text of a JSON null. For
                // example, a cover whose thumb is null gets no thumb entry.
                if (!jCover.isNull(key))
                    cover.put(key, jCover.getString(key));
            }
        }
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public List<String> getImages() {
        return images;
    }

    public Map<String, String> getCover() {
        return cover;
    }
}
