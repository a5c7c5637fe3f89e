/*
 * Robolectric tests of submitting a selfie. SelfieCategoryList gets a picture Uri under
 * "picturePath" and lists WOS.categories; tapping a row starts SubmitSelfie for a result, with the
 * category id under "submitSelfie". SubmitSelfie uploads the picture with the typed description.
 * On success it finishes with RESULT_OK, and on a server refusal it shows the server's message in
 * a toast and stays open. Results are checked through the server's own category listing.
 */
package kd.lanoosphere.wallofselfies.selfie;

import static kd.lanoosphere.wallofselfies.StandInServer.call;
import static kd.lanoosphere.wallofselfies.StandInServer.png;
import static kd.lanoosphere.wallofselfies.StandInServer.signIn;
import static kd.lanoosphere.wallofselfies.StandInServer.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;

import kd.lanoosphere.wallofselfies.R;
import kd.lanoosphere.wallofselfies.StandInServer;
import kd.lanoosphere.wallofselfies.beans.Category;
import kd.lanoosphere.wallofselfies.beans.WOS;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SubmitSelfieTest {

    @BeforeClass
    public static void server() {
        StandInServer.url();
    }

    @Test
    public void pickedCategoryGetsTheSubmittedSelfie() throws Exception {
        JSONObject me = signIn("submit");
        File picture = new File(RuntimeEnvironment.getApplication().getCacheDir(), "picture.png");
        // A real PNG file in the app's cache dir gives Uri.fromFile a file the upload can read.
        Files.write(picture.toPath(), png(0xcc3366));
        Intent i = new Intent(RuntimeEnvironment.getApplication(), SelfieCategoryList.class).putExtra("picturePath", Uri.fromFile(picture));
        SelfieCategoryList list = Robolectric.buildActivity(SelfieCategoryList.class, i).setup().get();
        ListView lv = (ListView) list.findViewById(R.id.lv_cat_list);
        // One list row is expected per category held in WOS.categories.
        assertEquals(WOS.categories.size(), lv.getCount());
        Category cat = WOS.categories.get(1);
        // getView builds the row for position 1 directly, without waiting for a layout pass.
        TextView row = (TextView) lv.getAdapter().getView(1, null, lv).findViewById(R.id.tv_cat_list_category);
        assertEquals(cat.getName(), row.getText().toString());

        lv.performItemClick(lv.getChildAt(1), 1, 0);
        // Robolectric only records the intent started for a result, so the test launches
        // SubmitSelfie itself from it.
        ShadowActivity.IntentForResult next = shadowOf(list).getNextStartedActivityForResult();
        assertEquals(cat.getId(), next.intent.getStringExtra("submitSelfie"));
        // Reusing the recorded intent hands SubmitSelfie exactly the extras the list passed on.
        SubmitSelfie submit = Robolectric.buildActivity(SubmitSelfie.class, next.intent).setup().get();
        // The nanoTime suffix makes the description unique, so the newest-selfie check cannot
        // match an older upload.
        String text = "beach " + System.nanoTime();
        ((EditText) submit.findViewById(R.id.et_submit_selfie_descr)).setText(text);
        submit.findViewById(R.id.tv_submit_selfie_btn).performClick();
        // The activity finishes only after the upload has been answered, so this wait also waits
        // for the server.
        waitUntil(() -> submit.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(submit).getResultCode());

        // Entry 0 of the category listing is taken as the newest selfie; its "comments" field
        // holds the description and its user is the one signed in.
        JSONObject newest = call("GET", "/api/selfies?category_id=" + cat.getId(), null, null)
                .getJSONArray("selfies").getJSONObject(0).getJSONObject("selfie");
        assertEquals(text, newest.getString("comments"));
        assertEquals(me.getString("id"), newest.getJSONObject("user").getString("id"));
    }

    @Test
    public void aRefusedUploadIsToldAndEndsTheProgress() throws Exception {
        // Signs a user in for the upload; the returned user is not needed here.
        signIn("refused");
        File picture = new File(RuntimeEnvironment.getApplication().getCacheDir(), "refused.png");
        Files.write(picture.toPath(), png(0x3366cc));
        Intent i = new Intent(RuntimeEnvironment.getApplication(), SubmitSelfie.class)
                .putExtra("picturePath", Uri.fromFile(picture)).putExtra("submitSelfie", "no-such-category");
        SubmitSelfie submit = Robolectric.buildActivity(SubmitSelfie.class, i).setup().get();
        submit.findViewById(R.id.tv_submit_selfie_btn).performClick();
        // The progress bar leaving VISIBLE marks the end of the attempt; the toast must then carry
        // the server's text and the screen must not be finishing.
        waitUntil(() -> submit.findViewById(R.id.pb_submit_selfie).getVisibility() != View.VISIBLE);
        assertEquals("category_id: is invalid", ShadowToast.getTextOfLatestToast());
        assertFalse(submit.isFinishing());
    }
}
