/*
 * Builds one event record from a JSON object, with an id, type, counter and read flag that must be
 * present, a nested selfie that may be absent, a list of users that may be absent, and two
 * timestamps parsed with the shared date format from WoShHelper.
 */
package kd.lanoosphere.wallofselfies.beans;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import kd.lanoosphere.wallofselfies.helper.WoShHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Event {
    public String id;
    public int type;
    public int counter;
    public Selfie selfie;
    public List<User> users;
    public boolean read;
    public Date createdAt;
    public Date lastRefresh;

    public Event(JSONObject jsonObject) {
        SimpleDateFormat format = WoShHelper.getWoSSdf();

        // A missing key or an unparseable date stops the constructor at that field. The
        // JSONException or ParseException is only printed, so that field and every field assigned
        // after it keep their Java defaults (null, 0 or false).
        try {
            this.id = jsonObject.getString("id");
            this.type = jsonObject.getInt("type");
            this.counter = jsonObject.getInt("counter");

            // When there is no "selfie" key, selfie is null rather than an empty object, so
            // readers have to check for null.
            if (jsonObject.has("selfie"))
                this.selfie = new Selfie(jsonObject.getJSONObject("selfie"));
            else
                this.selfie = null;

            // When there is no "users" key, users is null. An empty array gives an empty list
            // instead.
            if (jsonObject.has("users")) {
                this.users = new LinkedList<>();
                JSONArray users = jsonObject.getJSONArray("users");

                // Each array element holds its user one level down, under a "user" key.
                for (int i = 0; i < users.length(); i++)
                    this.users.add(new User(users.getJSONObject(i).getJSONObject("user")));
            } else
                this.users = null;

            this.read = jsonObject.getBoolean("read");

            this.createdAt = format.parse(jsonObject.getString("created_at"));
            this.lastRefresh = format.parse(jsonObject.getString("last_refresh"));

        } catch (JSONException e) {
            e.printStackTrace();
        } catch (ParseException e) {
            e.printStackTrace();
        }
    }
}
