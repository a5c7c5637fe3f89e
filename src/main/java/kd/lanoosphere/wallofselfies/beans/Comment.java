/*
 * The constructor reads a comment's id, text, author and creation date from one JSON object. A bad
 * date is turned into a JSONException, so callers handle every malformed comment through the same
 * exception.
 */
package kd.lanoosphere.wallofselfies.beans;

import java.io.Serializable;
import java.text.ParseException;
import java.util.Date;

import kd.lanoosphere.wallofselfies.data.WoSDatas;
import kd.lanoosphere.wallofselfies.helper.WoShHelper;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One comment of a selfie's feed, built from the object under a feed entry's "comment" key.
 */
public class Comment implements Serializable {

    private static final long serialVersionUID = 1L;

    private String id;
    private String text;
    private User user;
    private Date createdAt;

    public Comment(JSONObject json) throws JSONException {
        id = json.getString(WoSDatas.commentId);
        // A missing key and a JSON null both give the empty string rather than null.
        text = json.isNull(WoSDatas.commentText) ? "" : json.getString(WoSDatas.commentText);
        // The author is required. A missing author object throws, and the nested User is parsed in
        // full.
        user = new User(json.getJSONObject(WoSDatas.commentUser));
        try {
            createdAt = WoShHelper.getWoSSdf().parse(json.getString(WoSDatas.commentCreatedAt));
        } catch (ParseException e) {
            // Wrapping the error keeps JSONException as the only checked exception, so one bad
            // date fails the whole Selfie that holds this comment.
            throw new JSONException("Bad date in " + WoSDatas.commentCreatedAt + ": " + e.getMessage());
        }
    }

    public User getUser() {
        return user;
    }

    public String getText() {
        return text;
    }

    public Date getCreatedAt() {
        return createdAt;
    }
}
