/*
 * Checks the Me page inside MainActivity. The test first builds data on the server: two uploads by
 * the signed-in user, two fans who follow that user, and a follow back to one fan. It then expects
 * the counts 2 selfies, 2 followers and 1 following, the user's names, and a grid of two selfies.
 * Tapping the followers count must start UsersList, and that list must show both fans in
 * registration order.
 */
package kd.lanoosphere.wallofselfies;

import static kd.lanoosphere.wallofselfies.StandInServer.*;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import kd.lanoosphere.wallofselfies.user.UsersList;

import org.json.JSONObject;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MeTest {

    @BeforeClass
    public static void server() {
        url();
    }

    @After
    public void stopWalls() {
        stopCategoryWalls();
    }

    /**
     * Reads the text of the TextView with that id under root; any other view type fails with a
     * ClassCastException.
     */
    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void showsCountsGridAndFollowersList() throws Exception {
        JSONObject me = signIn("self");
        upload(me, "1", "first", png(0xff0000));
        upload(me, "2", "second", png(0x0000ff));
        String[] fans = {"fanA", "fanB"};
        for (String name : fans) {
            JSONObject fan = register(name, "pw").getJSONObject("user");
            // Each fan follows self: the path puts the followed user first and the follower
            // second, with the follower's token.
            call("GET", "/api/follow/" + me.getString("id") + "/" + fan.getString("id"), null, fan.getString("token"));
            if (name.equals("fanA")) {
                // Self follows fanA back, which gives 2 followers but only 1 following.
                call("GET", "/api/follow/" + fan.getString("id") + "/" + me.getString("id"), null, me.getString("token"));
            }
        }
        MainActivity ma = Robolectric.buildActivity(MainActivity.class).setup().get();
        ma.findViewById(R.id.tv_main_me).performClick();
        final View page = ma.findViewById(R.id.fl_main_me);
        // The page fills in asynchronously, so the test waits on the selfies count before reading
        // the other fields once.
        waitUntil(() -> text(page, R.id.tv_me_nb_selfies).equals("2"));
        assertEquals("2", text(page, R.id.tv_me_nb_followers));
        assertEquals("1", text(page, R.id.tv_me_nb_following));
        assertEquals(me.getString("username"), text(page, R.id.tv_me_username));
        // register sets displayName to name + " Name", so "self Name" is shown with an "@" prefix.
        assertEquals("@self Name", text(page, R.id.tv_me_displayname));
        GridView gv = (GridView) page.findViewById(R.id.gv_me);
        assertEquals(View.VISIBLE, gv.getVisibility());
        assertEquals(2, gv.getAdapter().getCount());

        page.findViewById(R.id.ll_me_nb_followers).performClick();
        Intent next = shadowOf(ma).getNextStartedActivity();
        assertEquals(UsersList.class.getName(), next.getComponent().getClassName());
        UsersList list = Robolectric.buildActivity(UsersList.class, next).setup().get();
        ListView lv = (ListView) list.findViewById(R.id.lv_selfie_likes);
        assertEquals(2, lv.getAdapter().getCount());
        for (int i = 0; i < 2; i++) {
            // Rows are expected in the order the fans registered, so fanA comes first; register
            // makes each display name "fanA Name" or "fanB Name".
            assertEquals(fans[i] + " Name", text(lv.getAdapter().getView(i, null, lv), R.id.tv_selfie_likes_views_user));
        }
    }
}
