/*
 * Tests the email login screen against StandInServer. A good login must start MainActivity with a
 * cleared task, set WOS.user, and store the email and password in "userPrefs". Malformed input
 * must be refused on the device with a toast while the progress stays hidden, and a wrong password
 * must show the server's message. Before each test a user with password "secret" is registered,
 * and the email the server returns is kept.
 */
package kd.lanoosphere.wallofselfies.preApp;

import static kd.lanoosphere.wallofselfies.StandInServer.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.TextView;

import kd.lanoosphere.wallofselfies.MainActivity;
import kd.lanoosphere.wallofselfies.R;
import kd.lanoosphere.wallofselfies.StandInServer;
import kd.lanoosphere.wallofselfies.beans.WOS;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    private Login a;
    private String email;

    @Before
    public void open() throws Exception {
        email = StandInServer.register("login", "secret").getJSONObject("user").getString("email");
        // Cleared after registering, so only this test's login can set the user.
        WOS.user = null;
        a = Robolectric.buildActivity(Login.class).setup().get();
    }

    /**
     * Fills both fields and taps submit without waiting, so callers can check what happens at once
     * or after the reply.
     */
    private void logIn(String mail, String password) {
        ((TextView) a.findViewById(R.id.et_login_email)).setText(mail);
        ((TextView) a.findViewById(R.id.et_login_password)).setText(password);
        a.findViewById(R.id.tv_login_submit).performClick();
    }

    @Test
    public void logsInByEmail() throws Exception {
        logIn(email, "secret");
        // Login completes later, so the test polls for the started activity.
        waitUntil(() -> shadowOf(a).peekNextStartedActivity() != null);
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), i.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TASK, i.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK);
        assertEquals(email, WOS.user.getEmail());
        SharedPreferences p = a.getSharedPreferences("userPrefs", Context.MODE_PRIVATE);
        assertEquals(email, p.getString("prefEmail", null));
        assertEquals("secret", p.getString("prefPassword", null));
    }

    @Test
    public void badInputSendsNothingAndWrongPasswordShowsServerMessage() throws Exception {
        // Each row holds an email, a password and the expected toast. Local checks must refuse the
        // row before any progress shows, as the empty password row shows with its three-character
        // rule.
        View progress = a.findViewById(R.id.pb_tb_right);
        String[][] bad = {{"", "secret", "The email address is not valid."},
                {"login.example.org", "secret", "The email address is not valid."},
                {email, "", "The password needs at least 3 characters and must match its confirmation."}};
        for (String[] b : bad) {
            logIn(b[0], b[1]);
            assertEquals(b[2], ShadowToast.getTextOfLatestToast());
            assertEquals(View.GONE, progress.getVisibility());
        }
        // A well-formed wrong password does reach the server: progress shows at once, hides when
        // the reply arrives, and the toast repeats the server's text, with no user set and nothing
        // started.
        logIn(email, "wrong");
        assertEquals(View.VISIBLE, progress.getVisibility());
        waitUntil(() -> progress.getVisibility() == View.GONE);
        assertEquals("login: wrong email or password", ShadowToast.getTextOfLatestToast());
        assertNull(WOS.user);
        assertNull(shadowOf(a).getNextStartedActivity());
    }
}
