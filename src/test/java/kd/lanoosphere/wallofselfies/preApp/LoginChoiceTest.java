/*
 * Tests the sign-in choice screen: the email button's log-in/sign-up toggle, Facebook and Twitter
 * sign-ins, a cancelled Facebook login, and the request made when a Facebook session is already
 * open. An id the server does not know leads to CreateAccount prefilled from the profile; a known
 * id leads straight to MainActivity. open() gives each test a fresh LoginChoice with WOS.user
 * cleared and the Facebook SDK's executor swapped for a list. Graph work is therefore only
 * recorded, and tests feed profiles to onCompleted themselves.
 */
package kd.lanoosphere.wallofselfies.preApp;

import static kd.lanoosphere.wallofselfies.StandInServer.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.facebook.AccessToken;
import com.facebook.AccessTokenSource;
import com.facebook.Session;
import com.facebook.Settings;
import com.facebook.model.GraphObject;
import com.facebook.model.GraphUser;

import kd.lanoosphere.wallofselfies.MainActivity;
import kd.lanoosphere.wallofselfies.R;
import kd.lanoosphere.wallofselfies.StandInServer;
import kd.lanoosphere.wallofselfies.beans.WOS;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class LoginChoiceTest {

    private LoginChoice a;
    /**
     * Tasks the Facebook SDK handed to its executor; they are never run, only counted.
     */
    private List<Runnable> graph;

    @Before
    public void open() {
        StandInServer.url();
        WOS.user = null;
        // Facebook's host is not here: its SDK's background work (Graph requests, event logs) is
        // kept, not run, and no session stays from an earlier test
        graph = new ArrayList<>();
        Settings.setExecutor(graph::add);
        Session.setActiveSession(null);
        a = Robolectric.buildActivity(LoginChoice.class).setup().get();
    }

    /**
     * Waits for the next start, then removes it from the queue so the following call sees the next
     * one.
     */
    private Intent next() throws Exception {
        ShadowActivity s = shadowOf(a);
        waitUntil(() -> s.peekNextStartedActivity() != null);
        return s.getNextStartedActivity();
    }

    private void click(int id) {
        a.findViewById(id).performClick();
    }

    /**
     * Tapping log-in or sign-up changes both the email button's label and the screen that the same
     * button opens.
     */
    @Test
    public void toggleChoosesTheEmailScreen() throws Exception {
        TextView email = (TextView) a.findViewById(R.id.tv_login_choice_email);
        click(R.id.tv_login_choice_login);
        assertEquals("Log in with email", email.getText().toString());
        click(R.id.tv_login_choice_email);
        assertEquals(Login.class.getName(), next().getComponent().getClassName());
        click(R.id.tv_login_choice_sign_up);
        assertEquals("Sign up with email", email.getText().toString());
        click(R.id.tv_login_choice_email);
        assertEquals(CreateAccount.class.getName(), next().getComponent().getClassName());
    }

    /**
     * Hands the screen a Graph user as the SDK callback would; locale fr_FR must become the
     * country France.
     */
    private void facebook(String id) throws Exception {
        JSONObject fb = new JSONObject().put("id", id).put("name", "Fay Book")
                .put("email", "fay@example.org").put("locale", "fr_FR");
        a.onCompleted(GraphObject.Factory.create(fb, GraphUser.class), null);
    }

    /**
     * An unknown id must reach CreateAccount with the profile and a picture URL built from the id.
     * Sign-up then needs only a username and stores the social id in "userPrefs". A user
     * registered on the server with userId fb-old must instead be logged in directly, with the
     * task cleared.
     */
    @Test
    public void facebookUnknownIdSignsUpKnownIdLogsIn() throws Exception {
        facebook("fb-new");
        Intent i = next();
        assertEquals(CreateAccount.class.getName(), i.getComponent().getClassName());
        assertEquals("Fay Book", i.getStringExtra("displayName"));
        assertEquals("fay@example.org", i.getStringExtra("email"));
        assertEquals("France", i.getStringExtra("country"));
        assertEquals("https://graph.facebook.com/fb-new/picture?type=large", i.getStringExtra("picture"));
        assertEquals("fb-new", i.getStringExtra("userId"));
        CreateAccount c = Robolectric.buildActivity(CreateAccount.class, i).setup().get();
        assertEquals("fay@example.org", ((TextView) c.findViewById(R.id.et_create_account_email)).getText().toString());
        // For this Facebook sign-up the password fields are hidden, so setting the username is
        // enough to submit.
        assertEquals(View.GONE, c.findViewById(R.id.ll_create_account_password).getVisibility());
        ((TextView) c.findViewById(R.id.et_create_account_username)).setText("fayb");
        c.findViewById(R.id.tv_create_account_submit).performClick();
        assertEquals(MainActivity.class.getName(), next().getComponent().getClassName());
        assertEquals("fayb", WOS.user.getUsername());
        assertEquals("fb-new", c.getSharedPreferences("userPrefs", 0).getString("socialId", null));
        // Cleared so the next check cannot pass on the user just created.
        WOS.user = null;

        StandInServer.call("POST", "/api/register", new JSONObject().put("username", "fbknown")
                .put("email", "fbk@example.org").put("userId", "fb-old"), null);
        // A fresh LoginChoice, since the first one has already handled its callback and started an
        // activity.
        a = Robolectric.buildActivity(LoginChoice.class).setup().get();
        facebook("fb-old");
        i = next();
        assertEquals(MainActivity.class.getName(), i.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TASK, i.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK);
        assertEquals("fbknown", WOS.user.getUsername());
    }

    /**
     * With no session, the Facebook button shows a spinner and starts a login activity for a
     * result. A RESULT_CANCELED reply must hide the spinner and leave the toggle working.
     */
    @Test
    public void cancelledFacebookLoginLeavesTheScreenUsable() throws Exception {
        click(R.id.fl_login_choice_facebook);
        assertEquals(View.VISIBLE, a.findViewById(R.id.pb_login_choice_facebook).getVisibility());
        ShadowActivity.IntentForResult login = shadowOf(a).getNextStartedActivityForResult();
        shadowOf(a).receiveResult(login.intent, Activity.RESULT_CANCELED, null);
        // Runs pending main-looper tasks so that work posted while handling the result is done
        // before the spinner is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, a.findViewById(R.id.pb_login_choice_facebook).getVisibility());
        click(R.id.tv_login_choice_login);
        assertEquals("Log in with email", ((TextView) a.findViewById(R.id.tv_login_choice_email)).getText().toString());
    }

    /**
     * With a session opened from a token, the click must queue exactly one task on the SDK
     * executor. That task is not run, so the profile is then delivered through facebook().
     */
    @Test
    public void facebookWithAnOpenSessionAsksWhoItIs() throws Exception {
        Session.openActiveSessionWithAccessToken(a, AccessToken.createFromExistingAccessToken("fb-token", null, null,
                AccessTokenSource.FACEBOOK_APPLICATION_WEB, Arrays.asList("public_profile")), null);
        int before = graph.size();
        click(R.id.fl_login_choice_facebook);
        assertEquals(before + 1, graph.size());
        facebook("fb-open");
        assertEquals(CreateAccount.class.getName(), next().getComponent().getClassName());
    }

    /**
     * The Twitter button shows its spinner and starts authorisation with request code 140. The
     * user_id in the reply is a long and must reach CreateAccount as the string "4242", with
     * screen_name offered as the username.
     */
    @Test
    public void twitterUnknownIdSignsUpWithScreenName() throws Exception {
        click(R.id.fl_login_choice_twitter);
        assertEquals(View.VISIBLE, a.findViewById(R.id.pb_login_choice_twitter).getVisibility());
        ShadowActivity.IntentForResult auth = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(140, auth.requestCode);
        // Drops the plain-queue copy of the same start, so next() waits for what the reply starts.
        shadowOf(a).getNextStartedActivity();
        shadowOf(a).receiveResult(auth.intent, Activity.RESULT_OK, new Intent().putExtra("user_id", 4242L)
                .putExtra("screen_name", "tweety").putExtra("token", "t").putExtra("secret", "s"));
        Intent i = next();
        assertEquals(CreateAccount.class.getName(), i.getComponent().getClassName());
        assertEquals("tweety", i.getStringExtra("username"));
        assertEquals("4242", i.getStringExtra("userId"));
    }
}
