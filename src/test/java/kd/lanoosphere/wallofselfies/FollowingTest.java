/*
 * Checks the Following screen of MainActivity with data made on the server: two users with two and
 * one selfies, both followed by the signed-in user. It opens the screen by clicking its tab, waits
 * for the list, and checks each row's name, selfie count, location and thumbnail strip. It then
 * calls onRefresh on the fragment and steps the main looper one task at a time. After each step it
 * checks that the old adapter still counts two rows, until a new adapter replaces it.
 */
package kd.lanoosphere.wallofselfies;

import static kd.lanoosphere.wallofselfies.StandInServer.*;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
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
public class FollowingTest {

    @BeforeClass
    public static void server() {
        url();
    }

    @After
    public void stopWalls() {
        // The category walls are stopped after each test so their work does not carry into the
        // next one.
        stopCategoryWalls();
    }

    @Test
    public void listsFollowedUsersWithTheirSelfies() throws Exception {
        JSONObject me = signIn("watcher");
        String[] names = {"alpha", "beta"};
        for (int n = 0; n < 2; n++) {
            JSONObject u = register(names[n], "pw").getJSONObject("user");
            // User n uploads 2 - n selfies, so alpha has 2 and beta 1.
            for (int i = 0; i < 2 - n; i++) {
                upload(u, "1", "s", png(0xff00));
            }
            // This GET, sent with me's token, makes me follow the user, as the two rows checked
            // below show.
            call("GET", "/api/follow/" + u.getString("id") + "/" + me.getString("id"), null, me.getString("token"));
        }
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        a.findViewById(R.id.tv_main_following).performClick();
        final ListView lv = (ListView) a.findViewById(R.id.lv_following);
        waitUntil(() -> lv.getAdapter() != null);
        assertEquals(2, lv.getAdapter().getCount());
        String[] counts = {"2 selfies", "1 selfie"};
        for (int n = 0; n < 2; n++) {
            View row = lv.getAdapter().getView(n, null, lv);
            // The row title is the registered name followed by " Name".
            assertEquals(names[n] + " Name", ((TextView) row.findViewById(R.id.tv_following_user)).getText().toString());
            assertEquals(counts[n], ((TextView) row.findViewById(R.id.tv_following_nb_selfies)).getText().toString());
            assertEquals("Lyon, France", ((TextView) row.findViewById(R.id.tv_following_location)).getText().toString());
            // A thumbnail and a spacer for each selfie.
            assertEquals(2 * (2 - n), ((LinearLayout) row.findViewById(R.id.ll_following_selfies)).getChildCount());
        }

        // a pull to refresh leaves the shown list whole, task by task, until its new list is shown
        ListAdapter shown = lv.getAdapter();
        ((Following) a.getSupportFragmentManager().findFragmentByTag("following")).onRefresh();
        waitUntil(() -> {
            // runOneTask steps the looper one task at a time so the old adapter can be checked
            // between tasks, and a count other than 2 at any step fails the test.
            while (!shadowOf(Looper.getMainLooper()).isIdle()) {
                shadowOf(Looper.getMainLooper()).runOneTask();
                assertEquals(2, shown.getCount());
            }
            return lv.getAdapter() != shown;
        });
        // The new adapter holds the same two followed users.
        assertEquals(2, lv.getAdapter().getCount());
    }
}
