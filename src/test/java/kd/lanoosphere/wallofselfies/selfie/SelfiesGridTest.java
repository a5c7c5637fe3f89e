/*
 * Robolectric tests of the SelfiesGrid screen against the server that StandInServer reaches. Each
 * test signs a user in and uploads selfies whose tag word carries System.nanoTime(), so selfies
 * left by other tests do not match. It then opens the grid with an Intent that names a detail type
 * ("Category" or "Tag") and a detail value. Helpers read the grid's adapter, the page-progress
 * view and the toolbar, and reachPageEnd draws a late item to make the grid ask for its next page.
 * Loading is asynchronous, so every check of fresh data polls with waitUntil.
 */
package kd.lanoosphere.wallofselfies.selfie;

import static kd.lanoosphere.wallofselfies.StandInServer.call;
import static kd.lanoosphere.wallofselfies.StandInServer.png;
import static kd.lanoosphere.wallofselfies.StandInServer.signIn;
import static kd.lanoosphere.wallofselfies.StandInServer.upload;
import static kd.lanoosphere.wallofselfies.StandInServer.waitUntil;
import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.database.DataSetObserver;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import java.io.Serializable;

import kd.lanoosphere.wallofselfies.R;
import kd.lanoosphere.wallofselfies.StandInServer;
import kd.lanoosphere.wallofselfies.beans.Selfie;
import kd.lanoosphere.wallofselfies.beans.Tag;
import kd.lanoosphere.wallofselfies.beans.WOS;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class SelfiesGridTest {

    @BeforeClass
    public static void server() {
        // Runs once before any test of the class, ahead of every signIn, upload and call below.
        StandInServer.url();
    }

    /** Uploads n selfies of the user tagged #word in the first category; answers the last id. */
    static String post(JSONObject user, String word, int n) throws Exception {
        // Each pass overwrites id, so the id of the nth (last) upload is returned; with n = 0 the
        // loop never runs and null comes back.
        String id = null;
        for (int i = 0; i < n; i++) {
            // Every upload goes to the first category with the description "me #word", which tags
            // it with word; a missing "selfie" or "id" key throws JSONException and fails the
            // test.
            id = upload(user, WOS.categories.get(0).getId(), "me #" + word, png(0x3366cc)).getJSONObject("selfie").getString("id");
        }
        return id;
    }

    static ActivityController<SelfiesGrid> open(String type, Serializable detail) throws Exception {
        // The detail is a category id String for "Category" or a Tag bean for "Tag"; both go in as
        // a Serializable extra.
        Intent i = new Intent(RuntimeEnvironment.getApplication(), SelfiesGrid.class)
                .putExtra("categoryDetailType", type).putExtra("categoryDetail", detail);
        ActivityController<SelfiesGrid> c = Robolectric.buildActivity(SelfiesGrid.class, i).setup();
        // The grid has no adapter until the activity sets one, so count, idAt and reachPageEnd may
        // only be used after this wait.
        waitUntil(() -> grid(c.get()).getAdapter() != null);
        return c;
    }

    /** The grid of a tag as search opens it: a Tag built from the server's search answer. */
    static ActivityController<SelfiesGrid> tagGrid(String word) throws Exception {
        // Takes entry 0 of the search answer's "tags" array, relying on the unique word to make
        // that the wanted tag; the Tag is built from its inner "tag" object.
        JSONObject tag = call("GET", "/api/search/" + word, null, null).getJSONArray("tags").getJSONObject(0);
        return open("Tag", new Tag(tag.getJSONObject("tag")));
    }

    static GridView grid(SelfiesGrid a) {
        return (GridView) a.findViewById(R.id.gv_category_detail);
    }

    static int count(SelfiesGrid a) {
        return grid(a).getAdapter().getCount();
    }

    static String idAt(SelfiesGrid a, int pos) {
        // Adapter items are Selfie beans, so the cast holds for any position below count.
        return ((Selfie) grid(a).getAdapter().getItem(pos)).getId();
    }

    static int pageProgress(SelfiesGrid a) {
        return a.findViewById(R.id.rl_selfie_grid_progress_page).getVisibility();
    }

    /** Draws row 19 of the grid, as scrolling to the end of a page does: it asks for the next page. */
    static void reachPageEnd(SelfiesGrid a) {
        // Position 18 is the 19th item, and the null convertView makes the adapter build a fresh
        // view; the adapter must hold at least 19 items.
        grid(a).getAdapter().getView(18, null, grid(a));
    }

    @Test
    public void categoryShowsItsSelfiesNewestFirst() throws Exception {
        // One new upload to the first category; newest-first order must then put it at position 0.
        String id = post(signIn("grid"), "cat" + System.nanoTime(), 1);
        SelfiesGrid a = open("Category", WOS.categories.get(0).getId()).get();
        assertEquals(id, idAt(a, 0));
        assertEquals(WOS.categories.get(0).getName(), ((TextView) a.findViewById(R.id.tv_tb_title)).getText().toString());
    }

    @Test
    public void tagShowsOnlyItsSelfies() throws Exception {
        JSONObject me = signIn("tag");
        String word = "tg" + System.nanoTime();
        // A selfie under another word is uploaded first, so a count of 1 shows the tag filters
        // rather than listing everything.
        post(me, "ot" + System.nanoTime(), 1);
        String id = post(me, word, 1);
        SelfiesGrid a = tagGrid(word).get();
        assertEquals(1, count(a));
        assertEquals(id, idAt(a, 0));
        assertEquals(word, ((TextView) a.findViewById(R.id.tv_tb_title)).getText().toString());
        // a long press on a first-row picture shows its counts just below it
        View item = grid(a).getChildAt(0), infos = a.findViewById(R.id.selfies_grid_infos);
        // The listener is called directly with position 0 and id 0, as a long press on the first
        // cell would.
        grid(a).getOnItemLongClickListener().onItemLongClick(grid(a), item, 0, 0);
        assertEquals(View.VISIBLE, infos.getVisibility());
        // The infos panel's top must sit within 3 pixels of the pressed cell's bottom edge.
        assertEquals(item.getY() + item.getHeight(), infos.getY(), 3f);
    }

    @Test
    public void sortByLikesReloadsInThatOrder() throws Exception {
        JSONObject me = signIn("sort");
        String word = "st" + System.nanoTime();
        String older = post(me, word, 1);
        String newer = post(me, word, 1);
        // The like goes to the older selfie only, so the like order is the reverse of the default
        // newest-first order.
        call("GET", "/api/like/" + older, null, me.getString("token"));
        SelfiesGrid a = tagGrid(word).get();
        assertEquals(newer, idAt(a, 0));
        // The toolbar's right button opens the sort choices, and the likes entry is clicked next.
        a.findViewById(R.id.ib_tb_right).performClick();
        a.findViewById(R.id.ll_category_detail_sort_likes).performClick();
        // Polls until both selfies are back and the liked, older one leads.
        waitUntil(() -> count(a) == 2 && idAt(a, 0).equals(older));
        assertEquals(View.VISIBLE, a.findViewById(R.id.iv_category_detail_sort_likes).getVisibility());
    }

    @Test
    public void pagingAsksNextPageOnlyAfterAFullPage() throws Exception {
        JSONObject me = signIn("rule");
        String full = "fl" + System.nanoTime();
        String part = "pt" + System.nanoTime();
        // 22 uploads fill one page of 20 and leave 2 for page 2; the 19 under the other word stay
        // short of a full page.
        post(me, full, 22);
        post(me, part, 19);
        // A full page: resuming asks page 1 again but does not add it twice; its end asks page 2.
        ActivityController<SelfiesGrid> c = tagGrid(full);
        SelfiesGrid a = c.get();
        // A one-element array lets the anonymous observer set a flag that the lambda below reads,
        // which a plain local could not be.
        boolean[] changed = {false};
        grid(a).getAdapter().registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                changed[0] = true;
            }
        });
        // Pausing and resuming makes the grid load page 1 again; the count staying at 20 rather
        // than 40 shows the reload replaced the items instead of appending them.
        c.pause().resume();
        waitUntil(() -> changed[0]);
        assertEquals(20, count(a));
        reachPageEnd(a);
        assertEquals(View.VISIBLE, pageProgress(a));
        waitUntil(() -> pageProgress(a) == View.GONE);
        // 20 from page 1 plus the 2 remaining uploads give 22.
        assertEquals(22, count(a));
        // a sort chosen while a next page is on its way gets its own first page
        a.findViewById(R.id.ll_category_detail_sort_likes).performClick();
        // Choosing a sort reloads from its first page, so the count falls back to 20.
        waitUntil(() -> count(a) == 20);
        reachPageEnd(a);
        // The sort changes while the page-2 request just started is still pending; the count must
        // end at 20, a fresh first page.
        a.findViewById(R.id.ll_category_detail_sort_newest).performClick();
        waitUntil(() -> count(a) == 20);
        // A short page: its last item drawn asks nothing more.
        SelfiesGrid b = tagGrid(part).get();
        assertEquals(19, count(b));
        // With 19 items, fewer than a page, drawing position 18 asks for no next page, so the
        // progress view stays GONE.
        reachPageEnd(b);
        assertEquals(View.GONE, pageProgress(b));
    }
}
