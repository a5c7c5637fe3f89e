/*
 * Drives MainActivity against the HTTP server started by StandInServer. signIn fills WOS.user and
 * WOS.categories, and the categories grid must mirror them. A click on the second category must
 * start SelfiesGrid for that category. After a pause and resume, the News counters must show
 * unread selfies and notifications. The test also reads a CategoryImageView's private timer to
 * check that its wall cycle runs only while the view is attached. The @BeforeClass step starts the
 * server before the app reads its base URL, and the @After step empties every category's image
 * list so that wall cycles stop between tests.
 */
package kd.lanoosphere.wallofselfies;

import static kd.lanoosphere.wallofselfies.StandInServer.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import kd.lanoosphere.wallofselfies.beans.Category;
import kd.lanoosphere.wallofselfies.beans.WOS;
import kd.lanoosphere.wallofselfies.selfie.SelfiesGrid;
import kd.lanoosphere.wallofselfies.uiElements.CategoryImageView;

import java.lang.reflect.Field;

import org.json.JSONObject;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @BeforeClass
    public static void server() {
        // url() starts the server once per JVM and sets wos.urlBase; later calls only read that
        // property back.
        url();
    }

    @After
    public void stopWalls() {
        // Each CategoryImageView cycle stops at its next turn once its category's image list is
        // empty, so it does not keep downloading into later tests.
        stopCategoryWalls();
    }

    @Test
    public void showsCategoriesOpensGridAndUnreadCounts() throws Exception {
        JSONObject me = signIn("main");
        JSONObject friend = register("friend", "pw").getJSONObject("user");
        String myToken = me.getString("token");
        // The path is /api/follow/{followed}/{follower}, sent with the follower's token, so the
        // signed-in user now follows friend and friend's uploads count in News.
        call("GET", "/api/follow/" + friend.getString("id") + "/" + me.getString("id"), null, myToken);
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity a = c.get();

        GridView gv = (GridView) a.findViewById(R.id.gv_main_categories);
        assertEquals(WOS.categories.size(), gv.getCount());
        // At least two children must be laid out because the click below uses position 1.
        assertTrue(gv.getChildCount() > 1);
        for (int i = 0; i < gv.getChildCount(); i++) {
            assertEquals(WOS.categories.get(i).getName(),
                    ((TextView) gv.getChildAt(i).findViewById(R.id.tv_main_category)).getText().toString());
        }
        Category second = WOS.categories.get(1);
        // Position 1 is WOS.categories.get(1), so the intent must carry that category's id under
        // "categoryDetail".
        gv.performItemClick(gv.getChildAt(1), 1, 1);
        Intent grid = shadowOf(a).getNextStartedActivity();
        assertEquals(SelfiesGrid.class.getName(), grid.getComponent().getClassName());
        assertEquals("Category", grid.getStringExtra("categoryDetailType"));
        assertEquals(second.getId(), grid.getStringExtra("categoryDetail"));
        // The started intent is fed to a real SelfiesGrid to check that its toolbar title is the
        // category name.
        SelfiesGrid sg = Robolectric.buildActivity(SelfiesGrid.class, grid).setup().get();
        assertEquals(second.getName(), ((TextView) sg.findViewById(R.id.tv_tb_title)).getText().toString());

        // News' first load has read the feed; new selfies and events come after it.
        final TextView tvNews = (TextView) a.findViewById(R.id.tv_news_selfies);
        final TextView tvNotifs = (TextView) a.findViewById(R.id.tv_news_notifications);
        // The progress view hides when News' first load is done, so the uploads below arrive after
        // that read and count as unread.
        waitUntil(() -> a.findViewById(R.id.rl_news_progress).getVisibility() != android.view.View.VISIBLE);
        String cat = second.getId();
        upload(friend, cat, "one", png(0xff0000));
        upload(friend, cat, "two", png(0x00ff00));
        JSONObject other = register("fan", "pw").getJSONObject("user");
        call("GET", "/api/follow/" + me.getString("id") + "/" + other.getString("id"), null, other.getString("token"));
        // Pausing and resuming makes News reload its counts: two uploads by the followed friend
        // give "Selfies (2)", and one new follower gives "Notifications (1)".
        c.pause().resume();
        waitUntil(() -> tvNotifs.getText().toString().equals("Notifications (1)"));
        assertEquals("Selfies (2)", tvNews.getText().toString());

        // a wall's cycle stops when its view leaves the window, starts again when it is back
        CategoryImageView civ = (CategoryImageView) gv.getChildAt(0).findViewById(R.id.civ_main_category);
        // The timer field is private, so it is read by reflection; null means the cycle is
        // stopped.
        Field t = CategoryImageView.class.getDeclaredField("timer");
        t.setAccessible(true);
        ViewGroup parent = (ViewGroup) civ.getParent();
        // Removing the view from its parent detaches it from the window, which must clear the
        // timer; adding it back must set a new one.
        parent.removeView(civ);
        assertNull(t.get(civ));
        parent.addView(civ);
        assertNotNull(t.get(civ));
        // Destroying the activity detaches the whole view tree, so the timer must be null again.
        c.destroy();
        assertNull(t.get(civ));
    }
}
