/*
 * Robolectric tests of the EditUser profile screen. Before every test, @Before signs in a user
 * named "editor", builds a fresh screen and keeps the toolbar's right button as save. Tests type
 * into fields, click save, and wait for save to turn INVISIBLE, which these tests treat as a
 * finished save. They then read the user back from the server with serverUser(). Tests that need a
 * current password put "prefPassword" into the "userPrefs" shared preferences before building
 * their own screen.
 */
package kd.lanoosphere.wallofselfies.user;

import static kd.lanoosphere.wallofselfies.StandInServer.call;
import static kd.lanoosphere.wallofselfies.StandInServer.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;

import kd.lanoosphere.wallofselfies.Legals;
import kd.lanoosphere.wallofselfies.R;
import kd.lanoosphere.wallofselfies.StandInServer;
import kd.lanoosphere.wallofselfies.beans.WOS;
import kd.lanoosphere.wallofselfies.helper.WoShHelper;
import kd.lanoosphere.wallofselfies.preApp.LoginChoice;
import kd.lanoosphere.wallofselfies.uiElements.AvatarFrameLayout;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class EditUserTest {

    /**
     * The signed-in user's JSON, replaced before each test; its id, email, username and display
     * name are the values the checks compare against.
     */
    private JSONObject me;
    private EditUser a;
    private View save;

    @BeforeClass
    public static void server() {
        StandInServer.url();
    }

    @Before
    public void open() throws Exception {
        me = StandInServer.signIn("editor");
        a = Robolectric.buildActivity(EditUser.class).setup().get();
        save = a.findViewById(R.id.ib_tb_right);
    }

    private JSONObject serverUser() throws Exception {
        // A fresh unauthenticated GET on every call, so each check sees the server's state at that
        // moment.
        return call("GET", "/api/users/" + me.getString("id"), null, null).getJSONObject("user");
    }

    /**
     * Casting to TextView covers the EditText fields as well as the username view, since EditText
     * extends TextView.
     */
    private void type(int id, String text) {
        ((TextView) a.findViewById(id)).setText(text);
    }

    @Test
    public void savesAccentedDisplayNameAndCity() throws Exception {
        // The accented letter checks that non-ASCII text reaches the server unchanged.
        type(R.id.et_edit_user_display_name, "Tomás Nowak");
        type(R.id.et_edit_user_city, "Nantes");
        // Save is expected to show once a field has been edited.
        assertEquals(View.VISIBLE, save.getVisibility());
        save.performClick();
        waitUntil(() -> save.getVisibility() == View.INVISIBLE);
        assertEquals("Profile saved", ShadowToast.getTextOfLatestToast());
        assertEquals("Tomás Nowak", serverUser().getString("displayname"));
        assertEquals("Nantes", serverUser().getString("location"));
    }

    @Test
    public void showsTheServersErrorForATakenEmail() throws Exception {
        // Another account is registered, and its email is the one to reuse, so the server refuses
        // it as already taken.
        String taken = StandInServer.register("owner", "pw").getJSONObject("user").getString("email");
        type(R.id.et_edit_user_email, taken);
        save.performClick();
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("email: has already been taken",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // The refused save left the server's email untouched.
        assertEquals(me.getString("email"), serverUser().getString("email"));

        // the refused save gives the screen back: correct the field and save again
        waitUntil(() -> a.findViewById(R.id.pb_tb_right).getVisibility() == View.GONE);
        type(R.id.et_edit_user_email, "fixed" + taken);
        assertEquals(View.VISIBLE, save.getVisibility());
        save.performClick();
        // The "fixed" prefix gives an unused address, so the second save is accepted.
        waitUntil(() -> serverUser().getString("email").equals("fixed" + taken));
    }

    private boolean logsIn(String password) throws Exception {
        // The password goes as WoShHelper.toSHA256 of the plain text; a login counts as good when
        // the answer has a "user" key.
        return call("POST", "/api/login", new JSONObject().put("email", me.getString("email"))
                .put("password", WoShHelper.toSHA256(password)), null).has("user");
    }

    @Test
    public void aLaterSaveKeepsTheNewPassword() throws Exception {
        // The stored current password "secret" is in place before either screen in the loop is
        // built.
        RuntimeEnvironment.getApplication().getSharedPreferences("userPrefs", Context.MODE_PRIVATE)
                .edit().putString("prefPassword", "secret").commit();
        // Two rounds, each on a new screen: the first sets password river42 and city Lille, and
        // the second ({null, "Metz"}) changes only the city. The logins below prove the second
        // save did not bring back "secret".
        for (String[] edit : new String[][]{{"river42", "Lille"}, {null, "Metz"}}) {
            a = Robolectric.buildActivity(EditUser.class).setup().get();
            save = a.findViewById(R.id.ib_tb_right);
            if (edit[0] != null) {
                type(R.id.et_edit_user_password, edit[0]);
                type(R.id.et_edit_user_confirm_pass, edit[0]);
            }
            type(R.id.et_edit_user_city, edit[1]);
            save.performClick();
            waitUntil(() -> save.getVisibility() == View.INVISIBLE);
        }
        assertEquals("Metz", serverUser().getString("location"));
        assertTrue(logsIn("river42"));
        assertFalse(logsIn("secret"));
    }

    @Test
    public void uploadsTheNewAvatar() throws Exception {
        AvatarFrameLayout afl = (AvatarFrameLayout) a.findViewById(R.id.afl_edit_user_picture);
        // Tapping the avatar starts an activity for a result; the test answers it with a PNG Uri
        // under "picturePath" instead of a real camera.
        afl.performClick();
        Intent camera = shadowOf(a).getNextStartedActivityForResult().intent;
        File picture = new File(a.getCacheDir(), "taken.png");
        Files.write(picture.toPath(), StandInServer.png(0x3366ff));
        shadowOf(a).receiveResult(camera, Activity.RESULT_OK, new Intent().putExtra("picturePath", Uri.fromFile(picture)));
        assertNotNull(afl.getImage());
        save.performClick();
        // Polls until the server's user has a non-null avatar after the save.
        waitUntil(() -> !serverUser().isNull("avatar"));
    }

    @Test
    public void disconnectsAndOpensLegals() throws Exception {
        SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("userPrefs", Context.MODE_PRIVATE);
        // A stored password makes the prefs non-empty, so the later empty check proves the
        // disconnect cleared them.
        prefs.edit().putString("prefPassword", "secret").commit();
        a.findViewById(R.id.rl_edit_user_legals).performClick();
        assertEquals(Legals.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());

        a.findViewById(R.id.rl_edit_user_disconnect).performClick();
        assertTrue(prefs.getAll().isEmpty());
        assertNull(WOS.user);
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(LoginChoice.class.getName(), next.getComponent().getClassName());
        // The LoginChoice intent carries exactly NEW_TASK and CLEAR_TASK, so no earlier screen
        // stays behind.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, next.getFlags());
    }

    @Test
    public void inputChecksBlockTheSave() throws Exception {
        RuntimeEnvironment.getApplication().getSharedPreferences("userPrefs", Context.MODE_PRIVATE)
                .edit().putString("prefPassword", "secret").commit();
        a = Robolectric.buildActivity(EditUser.class).setup().get();
        save = a.findViewById(R.id.ib_tb_right);
        // Every check fails at once: a two-letter display name and username, an address without
        // the email form, and a confirmation that differs from "secret" only by case.
        type(R.id.et_edit_user_display_name, "ab");
        type(R.id.tv_edit_user_username, "ab");
        type(R.id.et_edit_user_email, "not-an-email");
        type(R.id.et_edit_user_confirm_pass, "secreT");
        save.performClick();
        String[] errors = {a.getString(R.string.error_account_display_name), a.getString(R.string.error_account_username),
                a.getString(R.string.error_account_email), a.getString(R.string.error_account_password)};
        // Messages come in the order display name, username, email, password, each followed by
        // "\n", in a single toast.
        assertEquals(String.join("\n", errors) + "\n", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, save.getVisibility());

        // only a password too short, though matching, is left
        type(R.id.et_edit_user_display_name, "Abe");
        type(R.id.tv_edit_user_username, me.getString("username"));
        type(R.id.et_edit_user_email, "abe@example.org");
        type(R.id.et_edit_user_password, "ab");
        type(R.id.et_edit_user_confirm_pass, "ab");
        save.performClick();
        assertEquals(errors[3] + "\n", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, save.getVisibility());
        // Neither click reached the server, as the display name shows.
        assertEquals(me.getString("displayname"), serverUser().getString("displayname"));
    }
}
