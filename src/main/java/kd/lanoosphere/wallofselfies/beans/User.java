/*
 * The constructor parses a user and, recursively, that user's selfies, followers and followings,
 * each left empty when its array is absent. Only the id is required. The other strings fall back
 * to empty, null or "null" as noted per field, and selfiesCount falls back to the number of parsed
 * selfies. equals and hashCode use the id alone, so users built from different answers match in
 * lists and sets. socialUser is set only through its setter after parsing.
 */
package kd.lanoosphere.wallofselfies.beans;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.lanoosphere.wallofselfies.data.WoSDatas;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A user as the server sends it. Two users are equal when their ids are, since every answer
 * builds new instances.
 */
public class User implements Serializable {

    private static final long serialVersionUID = 1L;

    private String id;
    private String username;
    private String displayName;
    private String email;
    private String token;
    private String avatar;
    private String country;
    private String location;
    private int selfiesCount;
    private ArrayList<Selfie> selfies;
    private ArrayList<User> followers;
    private ArrayList<User> followings;
    private boolean socialUser;

    /**
     * Country and location read like JSONObject.getString: a JSON null gives the text "null",
     * and so does a missing key. The token is only sent for the signed-in user, else it is null.
     * Nested lists hold each entry under its singular key, e.g. [{"selfie":{...}}].
     */
    public User(JSONObject json) throws JSONException {
        id = json.getString(WoSDatas.userId);
        // optString gives the empty string when the key is missing.
        username = json.optString(WoSDatas.userUsername);
        displayName = json.optString(WoSDatas.userDisplayname);
        // A missing key and a JSON null both give null here, unlike username, which becomes empty.
        email = json.isNull(WoSDatas.userEmail) ? null : json.getString(WoSDatas.userEmail);
        token = json.isNull(WoSDatas.userToken) ? null : json.getString(WoSDatas.userToken);
        avatar = json.isNull(WoSDatas.userAvatar) ? null : json.getString(WoSDatas.userAvatar);
        country = json.has(WoSDatas.userCountry) ? json.getString(WoSDatas.userCountry) : "null";
        location = json.has(WoSDatas.userLocation) ? json.getString(WoSDatas.userLocation) : "null";

        selfies = new ArrayList<Selfie>();
        JSONArray jSelfies = json.optJSONArray(WoSDatas.userSelfies);
        if (jSelfies != null) {
            for (int i = 0; i < jSelfies.length(); i++)
                selfies.add(new Selfie(jSelfies.getJSONObject(i).getJSONObject("selfie")));
        }
        // Each follower is a full User, so a nested user's own nested lists are parsed in turn.
        // Any nested entry without an id throws and fails this user.
        followers = readUsers(json.optJSONArray(WoSDatas.userFollowers));
        followings = readUsers(json.optJSONArray(WoSDatas.userfollowings));

        // The server's count wins when present. Otherwise the size of the parsed list is used, so
        // three nested selfies and no count give 3. This line must stay after the selfies loop,
        // because the fallback needs that list.
        selfiesCount = json.optInt(WoSDatas.userSelfiesCount, selfies.size());
    }

    /**
     * Selfie reuses this method for likers and viewers. Each array entry wraps its user under
     * WoSDatas.user, and a null array gives an empty list, never null.
     */
    static ArrayList<User> readUsers(JSONArray array) throws JSONException {
        ArrayList<User> users = new ArrayList<User>();
        if (array != null) {
            for (int i = 0; i < array.length(); i++)
                users.add(new User(array.getJSONObject(i).getJSONObject(WoSDatas.user)));
        }
        return users;
    }

    public String getId() {
        return id;
    }

    public String getUsername() {
        return username;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getEmail() {
        return email;
    }

    public String getToken() {
        return token;
    }

    /**
     * A path on the server, a full http(s) URL from a social network, or null.
     */
    public String getAvatar() {
        return avatar;
    }

    public String getCountry() {
        return country;
    }

    public String getLocation() {
        return location;
    }

    /**
     * This returns the stored list itself, so a caller's changes alter this user.
     */
    public List<Selfie> getSelfies() {
        return selfies;
    }

    public List<User> getFollowers() {
        return followers;
    }

    public List<User> getFollowings() {
        return followings;
    }

    public int getSelfiesCount() {
        return selfiesCount;
    }

    public void setSocialUser(boolean socialUser) {
        this.socialUser = socialUser;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (!(o instanceof User))
            return false;
        User other = (User) o;
        // Two users whose ids are both null count as equal.
        return id != null ? id.equals(other.id) : other.id == null;
    }

    @Override
    public int hashCode() {
        // The hash uses only the id, matching equals, so equal users land in the same hash bucket.
        return id != null ? id.hashCode() : 0;
    }

    @Override
    public String toString() {
        // The constructor always assigns both follower lists from readUsers, so reading their
        // sizes here cannot throw.
        return "User{id=" + id + ", username=" + username + ", displayName=" + displayName
                + ", selfies=" + selfiesCount + ", followers=" + followers.size()
                + ", followings=" + followings.size() + ", social=" + socialUser + "}";
    }
}
