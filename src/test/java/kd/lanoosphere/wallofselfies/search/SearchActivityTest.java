/*
 * Tests the search screen with data created on StandInServer. A hashtag passed in the
 * "searchActivity" extra fills the field and lists one tag, whose tap opens SelfiesGrid with the
 * single tagged selfie. A username search lists the user, whose tap opens UserDetail with that
 * user's id, and a blank query starts nothing. Tag words and usernames get a System.nanoTime()
 * suffix, so data from earlier tests on the same server cannot add rows.
 */
package kd.lanoosphere.wallofselfies.search;

import static kd.lanoosphere.wallofselfies.StandInServer.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;

import kd.lanoosphere.wallofselfies.R;
import kd.lanoosphere.wallofselfies.StandInServer;
import kd.lanoosphere.wallofselfies.beans.Tag;
import kd.lanoosphere.wallofselfies.beans.WOS;
import kd.lanoosphere.wallofselfies.selfie.SelfiesGrid;
import kd.lanoosphere.wallofselfies.user.UserDetail;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SearchActivityTest {

    @BeforeClass
    public static void server() {
        StandInServer.url();
    }

    /**
     * Results arrive later, so this polls until the adapter holds exactly rows entries, taps the
     * first, and returns the intent that tap started.
     */
    private static Intent tapRow(SearchActivity a, int rows) throws Exception {
        ListView lv = (ListView) a.findViewById(R.id.lv_search);
        waitUntil(() -> lv.getAdapter().getCount() == rows);
        lv.performItemClick(null, 0, 0);
        return shadowOf(a).getNextStartedActivity();
    }

    @Test
    public void hashTagListsTheTagThatOpensItsGrid() throws Exception {
        JSONObject me = StandInServer.signIn("tagger");
        String word = "tagq" + System.nanoTime();
        // The '#' in the upload comment tags the selfie; get(0) needs WOS.categories to be
        // non-empty once signed in.
        StandInServer.upload(me, WOS.categories.get(0).getId(), "sunny #" + word, StandInServer.png(0xff8800));
        SearchActivity a = Robolectric.buildActivity(SearchActivity.class,
                new Intent().putExtra("searchActivity", "#" + word)).setup().get();
        assertEquals("#" + word, ((EditText) a.findViewById(R.id.et_search)).getText().toString());
        Intent next = tapRow(a, 1);
        assertEquals(SelfiesGrid.class.getName(), next.getComponent().getClassName());
        // The grid receives the type "Tag" and the Tag itself, whose text is the word without '#'.
        assertEquals("Tag", next.getStringExtra("categoryDetailType"));
        assertEquals(word, ((Tag) next.getSerializableExtra("categoryDetail")).getText());
        SelfiesGrid grid = Robolectric.buildActivity(SelfiesGrid.class, next).setup().get();
        // The grid loads later and its adapter may still be null, so both conditions are polled.
        waitUntil(() -> {
            GridView gv = (GridView) grid.findViewById(R.id.gv_category_detail);
            return gv.getAdapter() != null && gv.getAdapter().getCount() == 1;
        });
    }

    @Test
    public void userNameSearchOpensTheUserAndEmptyFieldSearchesNothing() throws Exception {
        StandInServer.signIn("seeker");
        JSONObject found = StandInServer.register("findme" + System.nanoTime(), "pw").getJSONObject("user");
        SearchActivity a = Robolectric.buildActivity(SearchActivity.class).setup().get();
        EditText et = (EditText) a.findViewById(R.id.et_search);
        View progress = a.findViewById(R.id.pb_tb_right);

        // A query of spaces sent with the search action must not show the progress, so no search
        // is made.
        et.setText("   ");
        et.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        assertNotEquals(View.VISIBLE, progress.getVisibility());

        et.setText(found.getString("username"));
        et.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        Intent next = tapRow(a, 1);
        assertEquals(UserDetail.class.getName(), next.getComponent().getClassName());
        assertEquals(found.getString("id"), next.getStringExtra("userDetail"));
    }
}
