/*
 * Robolectric tests of the UserDetail screen, which loads the user whose id comes in the
 * "userDetail" extra. Its follow button switches between "Follow" and "Unfollow" through the
 * server, and the counts of followers and following are tappable rows. Each check of server-driven
 * text polls with waitUntil, and follower counts are also read back from the server.
 */
package kd.lanoosphere.wallofselfies.user;

import static kd.lanoosphere.wallofselfies.StandInServer.call;
import static kd.lanoosphere.wallofselfies.StandInServer.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import kd.lanoosphere.wallofselfies.R;
import kd.lanoosphere.wallofselfies.StandInServer;
import kd.lanoosphere.wallofselfies.beans.User;
import kd.lanoosphere.wallofselfies.beans.WOS;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UserDetailTest {

    @BeforeClass
    public static void server() {
        StandInServer.url();
    }

    @Test
    public void showsUserThenFollowsAndUnfollows() throws Exception {
        // The followed account is registered first; the screen's checks compare against its
        // returned JSON.
        JSONObject other = StandInServer.register("star", "pw").getJSONObject("user");
        String id = other.getString("id");
        JSONObject fan = StandInServer.signIn("fan");
        UserDetail a = Robolectric.buildActivity(UserDetail.class,
                new Intent().putExtra("userDetail", id)).setup().get();
        TextView username = (TextView) a.findViewById(R.id.tv_user_detail_username);
        TextView follow = (TextView) a.findViewById(R.id.tv_user_detail_follow);
        waitUntil(() -> username.getText().toString().equals(other.getString("username")));
        assertEquals("Follow", follow.getText().toString());
        assertEquals("Lyon, France", ((TextView) a.findViewById(R.id.tv_user_detail_location)).getText().toString());

        follow.performClick();
        waitUntil(() -> follow.getText().toString().equals("Unfollow"));
        // The server's followers array for that user holds one entry after the follow, and the
        // screen's count shows "1".
        assertEquals(1, call("GET", "/api/users/" + id, null, null).getJSONObject("user").getJSONArray("followers").length());
        assertEquals("1", ((TextView) a.findViewById(R.id.tv_user_detail_nb_followers)).getText().toString());

        follow.performClick();
        waitUntil(() -> follow.getText().toString().equals("Follow"));
        assertEquals(0, call("GET", "/api/users/" + id, null, null).getJSONObject("user").getJSONArray("followers").length());

        // a follow the server refuses (it no longer knows the token) gives the button back
        WOS.user = new User(fan.put("token", "expired"));
        follow.performClick();
        // Right after the click, before any answer, the button reads "Loading…"; the refusal must
        // then restore "Follow".
        assertEquals("Loading…", follow.getText().toString());
        waitUntil(() -> follow.getText().toString().equals("Follow"));
    }

    @Test
    public void countsOfAUserNotLoadedOpenNothing() throws Exception {
        StandInServer.signIn("guest");
        // The counts are clicked right after setup, with no wait for the user "0" to load; neither
        // click may start an activity.
        UserDetail a = Robolectric.buildActivity(UserDetail.class, new Intent().putExtra("userDetail", "0")).setup().get();
        a.findViewById(R.id.ll_user_detail_nb_followers).performClick();
        a.findViewById(R.id.ll_user_detail_nb_following).performClick();
        assertNull(shadowOf(a).getNextStartedActivity());
    }
}
