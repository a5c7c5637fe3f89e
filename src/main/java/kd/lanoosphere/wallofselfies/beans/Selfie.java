/*
 * The constructor parses one picture object. The id, image paths, author and date are required.
 * The counts default to zero and the like flag to false. The feed, likers and viewers lists are
 * empty when their arrays are absent. Nested comments and users are built by Comment and
 * User.readUsers, so one malformed nested entry makes the whole selfie fail. compareTo orders by
 * creation date with the newest first.
 */
package kd.lanoosphere.wallofselfies.beans;

import java.io.Serializable;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.lanoosphere.wallofselfies.data.WoSDatas;
import kd.lanoosphere.wallofselfies.helper.WoShHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A picture as the server sends it. Sorting puts the newest first.
 */
public class Selfie implements Serializable, Comparable<Selfie> {

    private static final long serialVersionUID = 1L;

    private String id;
    private String image;
    private String thumb;
    private User user;
    private Date createdAt;
    private int likes;
    private int views;
    private String comments;
    private boolean currentUserLikes;
    private ArrayList<Comment> feed;
    private ArrayList<User> likers;
    private ArrayList<User> viewers;

    /**
     * A created_at that does not follow WoShHelper.getWoSSdf() is reported as a JSONException.
     */
    public Selfie(JSONObject json) throws JSONException {
        id = json.getString(WoSDatas.selfieId);
        // Both paths live in one nested image object, and a missing original or thumb throws.
        JSONObject jImage = json.getJSONObject(WoSDatas.selfieImage);
        image = jImage.getString(WoSDatas.selfieOriginal);
        thumb = jImage.getString(WoSDatas.selfieThumb);
        user = new User(json.getJSONObject(WoSDatas.selfieUser));
        try {
            createdAt = WoShHelper.getWoSSdf().parse(json.getString(WoSDatas.selfieCreatedAt));
        } catch (ParseException e) {
            throw new JSONException("Bad date in " + WoSDatas.selfieCreatedAt + ": " + e.getMessage());
        }
        // optInt gives 0 for a missing or non-numeric count.
        likes = json.optInt(WoSDatas.selfieLikes);
        views = json.optInt(WoSDatas.selfieViews);
        // The description is empty when the picture was sent without one.
        comments = json.isNull(WoSDatas.selfieComments) ? "" : json.getString(WoSDatas.selfieComments);
        currentUserLikes = json.optBoolean(WoSDatas.selfieCurrentUserLike, false);

        feed = new ArrayList<Comment>();
        JSONArray jFeed = json.optJSONArray(WoSDatas.selfieFeed);
        if (jFeed != null) {
            // Each feed entry wraps its comment under WoSDatas.comment, and any other fields of
            // the entry are ignored.
            for (int i = 0; i < jFeed.length(); i++)
                feed.add(new Comment(jFeed.getJSONObject(i).getJSONObject(WoSDatas.comment)));
        }
        // readUsers returns an empty list for a missing array, so these getters never return null.
        likers = User.readUsers(json.optJSONArray(WoSDatas.selfieLikers));
        viewers = User.readUsers(json.optJSONArray(WoSDatas.selfieViewers));
    }

    public String getId() {
        return id;
    }

    /**
     * Path of the full picture on the server.
     */
    public String getImage() {
        return image;
    }

    /**
     * Path of the small picture on the server.
     */
    public String getThumb() {
        return thumb;
    }

    public User getUser() {
        return user;
    }

    public Date getCreatedAt() {
        return createdAt;
    }

    public int getLikes() {
        return likes;
    }

    public int getViews() {
        return views;
    }

    /**
     * This returns the stored list itself, so a caller's changes alter this selfie.
     */
    public List<Comment> getFeed() {
        return feed;
    }

    /**
     * The description sent with the picture.
     */
    public String getComments() {
        return comments;
    }

    public List<User> getLikers() {
        return likers;
    }

    public List<User> getViewers() {
        return viewers;
    }

    public boolean isCurrentUserLikes() {
        return currentUserLikes;
    }

    @Override
    public int compareTo(Selfie another) {
        // Comparing the other date with this one reverses the natural order. A selfie created at
        // 10:00 sorts before one created at 09:00 because the result is negative. The constructor
        // always sets createdAt, so neither date is null.
        return another.createdAt.compareTo(createdAt);
    }
}
