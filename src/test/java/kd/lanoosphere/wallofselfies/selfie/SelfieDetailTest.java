/*
 * Tests the selfie detail screen and the screens it opens: liking, the likers list and unliking,
 * reporting, sharing the picture, deleting one's own selfie, a picture already deleted on the
 * server, and posting a comment with a tag link. Most tests sign in, post a fresh selfie under a
 * unique tag through SelfiesGridTest.post, and open it from that tag's grid with open(). They
 * check both the screen and the server's record, fetched by selfie(id). The fields me and id hold
 * the signed-in user and the posted selfie for the running test.
 */
package kd.lanoosphere.wallofselfies.selfie;

import static kd.lanoosphere.wallofselfies.StandInServer.call;
import static kd.lanoosphere.wallofselfies.StandInServer.register;
import static kd.lanoosphere.wallofselfies.StandInServer.signIn;
import static kd.lanoosphere.wallofselfies.StandInServer.waitUntil;
import static kd.lanoosphere.wallofselfies.selfie.SelfiesGridTest.grid;
import static kd.lanoosphere.wallofselfies.selfie.SelfiesGridTest.post;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;

import kd.lanoosphere.wallofselfies.R;
import kd.lanoosphere.wallofselfies.StandInServer;
import kd.lanoosphere.wallofselfies.beans.Selfie;
import kd.lanoosphere.wallofselfies.data.WoSDatas;
import kd.lanoosphere.wallofselfies.user.UsersList;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SelfieDetailTest {

    private JSONObject me;
    private String id;

    @BeforeClass
    public static void server() {
        StandInServer.url();
    }

    /** Signs in and opens, from its tag's grid, a new selfie of owner (null: one's own). */
    private SelfieDetail open(String owner) throws Exception {
        me = signIn("viewer");
        String word = "dt" + System.nanoTime();
        // With an owner name, a user of that name is registered with password "pw" and the selfie
        // is posted as that user instead of the viewer.
        id = post(owner == null ? me : register(owner, "pw").getJSONObject("user"), word, 1);
        SelfiesGrid a = SelfiesGridTest.tagGrid(word).get();
        // The grid holds only this selfie, since the tag is unique, so its first child is the one
        // just posted.
        grid(a).performItemClick(grid(a).getChildAt(0), 0, 0);
        Intent next = shadowOf(a).getNextStartedActivity();
        SelfieDetail d = Robolectric.buildActivity(SelfieDetail.class, next).setup().get();
        // The screen loads later; a view count of 1 shows the selfie's data has arrived.
        waitUntil(() -> "1".equals(text(d, R.id.tv_selfie_detail_nb_views)));
        return d;
    }

    private static String text(Object in, int id) {
        // Dialog and activity each have their own findViewById, so the lookup picks one by the
        // object's type.
        return ((TextView) (in instanceof Dialog ? ((Dialog) in).findViewById(id) : ((SelfieDetail) in).findViewById(id))).getText().toString();
    }

    private static JSONObject selfie(String id) throws Exception {
        return call("GET", "/api/selfies/" + id, null, null);
    }

    /** Taps the action icon, then an entry of its menu. */
    private static Dialog menu(SelfieDetail d, int entry) throws Exception {
        // The menu dialog appears later, so the test waits for it; it is returned so callers can
        // read the entry's label.
        d.findViewById(R.id.iv_selfie_detail_share).performClick();
        waitUntil(() -> ShadowDialog.getLatestDialog() != null);
        Dialog m = ShadowDialog.getLatestDialog();
        m.findViewById(entry).performClick();
        return m;
    }

    private static int likeIcon(SelfieDetail d) {
        // Returns the drawable resource the like icon was created from, which tells the on and off
        // states apart.
        return shadowOf(((ImageView) d.findViewById(R.id.iv_selfie_detail_like)).getDrawable()).getCreatedFromResId();
    }

    /**
     * One tap must raise the screen and server counts to 1 and switch the icon on. The likers list
     * must show the viewer's display name. A second tap must bring both counts back to 0.
     */
    @Test
    public void likeLikersThenUnlike() throws Exception {
        SelfieDetail d = open("owner");
        d.findViewById(R.id.iv_selfie_detail_like).performClick();
        waitUntil(() -> "1".equals(text(d, R.id.tv_selfie_detail_nb_likes)));
        assertEquals(R.drawable.like_on, likeIcon(d));
        assertEquals(1, selfie(id).getJSONObject("selfie").getInt("likes"));
        d.findViewById(R.id.ll_selfie_detail_nb_likes).performClick();
        Intent next = shadowOf(d).getNextStartedActivity();
        assertEquals(UsersList.class.getName(), next.getComponent().getClassName());
        ListView lv = (ListView) Robolectric.buildActivity(UsersList.class, next).setup().get().findViewById(R.id.lv_selfie_likes);
        assertEquals(1, lv.getCount());
        TextView row = (TextView) lv.getAdapter().getView(0, null, lv).findViewById(R.id.tv_selfie_likes_views_user);
        assertEquals(me.getString("displayname"), row.getText().toString());
        d.findViewById(R.id.iv_selfie_detail_like).performClick();
        waitUntil(() -> "0".equals(text(d, R.id.tv_selfie_detail_nb_likes)));
        assertEquals(R.drawable.like_off, likeIcon(d));
        assertEquals(0, selfie(id).getJSONObject("selfie").getInt("likes"));
    }

    /**
     * For someone else's selfie the entry reads as a report. The alert that follows must differ
     * from the menu and start with the server's thanks, and a second report request must be told
     * it was already reported.
     */
    @Test
    public void reportShowsTheServersMessage() throws Exception {
        SelfieDetail d = open("owner");
        Dialog m = menu(d, R.id.tv_dialog_selfie_detail_report_delete);
        assertEquals(d.getString(R.string.selfie_detail_dialog_report), text(m, R.id.tv_dialog_selfie_detail_report_delete));
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != m);
        String shown = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
        assertTrue(shown, shown.startsWith("Thank you"));
        String again = call("GET", "/api/report/" + id, null, me.getString("token")).getString("report");
        assertTrue(again, again.contains("already reported"));
    }

    /**
     * Sharing must write the picture to the registered stream and send ACTION_SEND with that Uri
     * and the website address as text.
     */
    @Test
    public void shareSendsThePictureAndTheWebsite() throws Exception {
        SelfieDetail d = open("owner");
        // Robolectric answers the first insert with the id 1 and writes nowhere without a stream.
        ByteArrayOutputStream picture = new ByteArrayOutputStream();
        Uri uri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "1");
        shadowOf(d.getContentResolver()).registerOutputStream(uri, picture);
        menu(d, R.id.tv_dialog_selfie_detail_share);
        waitUntil(() -> shadowOf(d).peekNextStartedActivity() != null);
        Intent share = shadowOf(d).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(uri, share.getParcelableExtra(Intent.EXTRA_STREAM));
        assertEquals(WoSDatas.urlWebsite, share.getStringExtra(Intent.EXTRA_TEXT));
        assertTrue(picture.size() > 0);
    }

    /**
     * The detail gets a list built before the selfie was deleted, so it asks for a missing
     * picture. The wait passes only once a page exists and its progress view is hidden.
     */
    @Test
    public void aPictureGoneFromTheServerEndsTheSpinner() throws Exception {
        me = signIn("gone");
        id = post(me, "gn" + System.nanoTime(), 1);
        // the list was read before the owner deleted the selfie and its picture
        ArrayList<Selfie> list = new ArrayList<>(Arrays.asList(new Selfie(selfie(id).getJSONObject("selfie"))));
        // Deletes with the owner's token after the list is built, so the screen holds stale data.
        call("DELETE", "/api/selfies/" + id, null, me.getString("token"));
        SelfieDetail d = Robolectric.buildActivity(SelfieDetail.class, new Intent().putExtra("selfieDetail", list)).setup().get();
        ViewPager vp = (ViewPager) d.findViewById(R.id.vp_selfie_detail);
        waitUntil(() -> vp.getChildCount() > 0 && d.findViewById(R.id.rl_selfie_detail_progress).getVisibility() == View.GONE);
    }

    /**
     * For one's own selfie the same entry reads as delete. Confirming with the positive button
     * must finish the screen, and the server must then answer the id with errors.
     */
    @Test
    public void deleteOwnSelfieAfterConfirming() throws Exception {
        SelfieDetail d = open(null);
        Dialog m = menu(d, R.id.tv_dialog_selfie_detail_report_delete);
        assertEquals(d.getString(R.string.selfie_detail_dialog_delete), text(m, R.id.tv_dialog_selfie_detail_report_delete));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitUntil(() -> d.isFinishing());
        assertTrue(selfie(id).has("errors"));
    }

    /**
     * An empty send must show no dialog and post nothing, which the later count of 1 confirms. The
     * accented text must be stored and shown unchanged, with the hashtag as its only link, which
     * opens search with the word without '#'.
     */
    @Test
    public void commentIsPostedWithItsTagAsLinkAndAnEmptyOneIsNot() throws Exception {
        SelfieDetail d = open("owner");
        d.findViewById(R.id.iv_selfie_detail_news).performClick();
        SelfieDetailComments c = Robolectric.buildActivity(SelfieDetailComments.class, shadowOf(d).getNextStartedActivity()).setup().get();
        ListView lv = (ListView) c.findViewById(R.id.lv_selfie_comments);
        c.findViewById(R.id.iv_selfie_detail_comment_send).performClick();
        assertNull(ShadowDialog.getLatestDialog());
        String word = "cm" + System.nanoTime();
        ((EditText) c.findViewById(R.id.et_selfie_detail_comment_send)).setText("Très belle lumière, São Paulo #" + word);
        c.findViewById(R.id.iv_selfie_detail_comment_send).performClick();
        waitUntil(() -> lv.getCount() == 1);
        assertEquals("Très belle lumière, São Paulo #" + word, selfie(id).getJSONObject("selfie").getJSONArray("feed")
                .getJSONObject(0).getJSONObject("comment").getString("text"));
        TextView tv = (TextView) lv.getAdapter().getView(0, null, lv).findViewById(R.id.tv_selfie_comments_comment);
        assertEquals("Très belle lumière, São Paulo #" + word, tv.getText().toString());
        Spanned s = (Spanned) tv.getText();
        ClickableSpan[] links = s.getSpans(0, s.length(), ClickableSpan.class);
        assertEquals(1, links.length);
        links[0].onClick(tv);
        assertEquals(word, shadowOf(c).getNextStartedActivity().getStringExtra("searchActivity"));
    }
}
