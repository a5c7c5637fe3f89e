/*
 * The constructor holds a tag's id and text, both read as required strings from one JSON object,
 * so a missing key throws JSONException.
 */
package kd.lanoosphere.wallofselfies.beans;

import java.io.Serializable;

import kd.lanoosphere.wallofselfies.data.WoSDatas;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A word that followed '#' in a description or a comment.
 */
public class Tag implements Serializable {

    private static final long serialVersionUID = 1L;

    private String id;
    private String text;

    public Tag(JSONObject json) throws JSONException {
        id = json.getString(WoSDatas.tagId);
        text = json.getString(WoSDatas.tagText);
    }

    public String getId() {
        return id;
    }

    public String getText() {
        return text;
    }
}
