/*
 * Checks the News tab of MainActivity. The first test reads the feed of a followed user's selfies,
 * then opens the notifications list, where a Follow button must turn into Unfollow and the new
 * following must show on the server. The second test checks that the feed pages in steps of
 * fifteen and that a refresh reloads it. followed() registers a friend, uploads the given number
 * of selfies in category "1", and makes me follow that friend. count() returns -1 while a list has
 * no adapter, so each wait keeps polling until the first answer has been bound.
 */
package kd.lanoosphere.wallofselfies;

import static kd.lanoosphere.wallofselfies.StandInServer.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NewsTest {

    @BeforeClass
    public static void server() {
        url();
    }

    @After
    public void stopWalls() {
        stopCategoryWalls();
    }

    private static JSONObject followed(JSONObject me, int selfies) throws Exception {
        JSONObject friend = register("friend", "pw").getJSONObject("user");
        for (int i = 0; i < selfies; i++) {
            // The colour changes with i (0x000000, 0x000100, 0x000200, and so on), so each upload
            // has different bytes.
            upload(friend, "1", "selfie " + i, png(0x100 * i));
        }
        // The friend is the followed user and me is the follower, so this call is sent with me's
        // token.
        call("GET", "/api/follow/" + friend.getString("id") + "/" + me.getString("id"), null, me.getString("token"));
        return friend;
    }

    private static int count(ListView lv) {
        return lv.getAdapter() == null ? -1 : lv.getAdapter().getCount();
    }

    @Test
    public void feedThenNotificationsWithFollowBack() throws Exception {
        JSONObject me = signIn("reader");
        followed(me, 2);
        JSONObject fan = register("fan", "pw").getJSONObject("user");
        // The fan follows me, which gives me exactly one follow notification.
        call("GET", "/api/follow/" + me.getString("id") + "/" + fan.getString("id"), null, fan.getString("token"));

        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        a.findViewById(R.id.tv_main_news).performClick();
        final ListView lvNews = (ListView) a.findViewById(R.id.lv_news);
        // The friend uploaded two selfies, so the feed must settle at two rows.
        waitUntil(() -> count(lvNews) == 2);
        View row = lvNews.getAdapter().getView(0, null, lvNews);
        assertEquals("friend Name", ((TextView) row.findViewById(R.id.tv_news_user)).getText().toString());

        a.findViewById(R.id.tv_news_notifications).performClick();
        final ListView lvNotifs = (ListView) a.findViewById(R.id.lv_news_notif);
        waitUntil(() -> count(lvNotifs) == 1);
        row = lvNotifs.getAdapter().getView(0, null, lvNotifs);
        assertEquals("fan Name", ((TextView) row.findViewById(R.id.tv_news_event_follow_user)).getText().toString());
        final TextView tvFollow = (TextView) row.findViewById(R.id.tv_news_event_follow);
        assertEquals("Follow", tvFollow.getText().toString());
        // The click sends a follow request; the label changes only after the answer arrives, hence
        // the wait.
        tvFollow.performClick();
        waitUntil(() -> tvFollow.getText().toString().equals("Unfollow"));
        // The server's own record of me's followings must now hold fan's id; the check matches the
        // id as a substring of the array's JSON text.
        String followings = call("GET", "/api/users/" + me.getString("id"), null, me.getString("token"))
                .getJSONObject("user").getJSONArray("followings").toString();
        assertTrue(followings.contains("\"id\":\"" + fan.getString("id") + "\""));
    }

    /** Each load asks for 15 more (15, 30, 45, 60) until a short answer; then the count stays. */
    @Test
    public void pagingAsksFifteenMoreUntilAllLoaded() throws Exception {
        JSONObject me = signIn("pager");
        // Fifty selfies give pages of 15, 30 and 45, then a short fourth answer that stops at 50.
        JSONObject friend = followed(me, 50);
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        final ListView lv = (ListView) a.findViewById(R.id.lv_news);
        waitUntil(() -> count(lv) == 15);
        // Showing the row before last asks for the next page, once while it is on its way.
        lv.getAdapter().getView(13, null, lv);
        lv.getAdapter().getView(13, null, lv);
        waitUntil(() -> count(lv) == 30);
        // Row 28 is the row before last of 30 rows, and row 43 below is the row before last of 45.
        lv.getAdapter().getView(28, null, lv);
        waitUntil(() -> count(lv) == 45);
        lv.getAdapter().getView(43, null, lv);
        waitUntil(() -> count(lv) == 50);

        // Fifteen more uploads bring the server to 65 selfies, yet the reload is expected to show
        // 60 rows.
        for (int i = 0; i < 15; i++) {
            upload(friend, "1", "more " + i, png(0xff));
        }
        ((News) a.getSupportFragmentManager().findFragmentByTag("news")).onRefresh();
        waitUntil(() -> count(lv) == 60);
    }
}
