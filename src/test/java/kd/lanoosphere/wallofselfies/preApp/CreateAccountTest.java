/*
 * Drives account creation through Robolectric and StandInServer. One test picks a country in
 * CountryList and hands the result back, then fills in and submits the form until MainActivity
 * starts. It then reads the new user from the server to check the country was sent. Other tests
 * check that CountryList is sorted and marks the country it receives, and the order in which
 * CreateAccount.checkInput reports errors. WOS.user is static and shared, so it is cleared before
 * each test.
 */
package kd.lanoosphere.wallofselfies.preApp;

import static kd.lanoosphere.wallofselfies.StandInServer.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import java.text.Collator;

import kd.lanoosphere.wallofselfies.MainActivity;
import kd.lanoosphere.wallofselfies.R;
import kd.lanoosphere.wallofselfies.StandInServer;
import kd.lanoosphere.wallofselfies.beans.WOS;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class CreateAccountTest {

    @Before
    public void reset() {
        StandInServer.url();
        // Clearing the static user keeps a login from an earlier test from leaking into this one.
        WOS.user = null;
    }

    /**
     * Builds CountryList from the intent CreateAccount started it with, so it sees the same
     * extras.
     */
    private static CountryList countries(Intent i) {
        return Robolectric.buildActivity(CountryList.class, i).setup().get();
    }

    @Test
    public void signsUpByEmailWithPickedCountry() throws Exception {
        CreateAccount a = Robolectric.buildActivity(CreateAccount.class).setup().get();
        a.findViewById(R.id.rl_create_account_country).performClick();
        // The country row starts CountryList for a result with request code 3. Discarding the next
        // plain started activity removes that start from the queue, so the later wait reacts only
        // to what submit starts.
        ShadowActivity.IntentForResult pick = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(3, pick.requestCode);
        shadowOf(a).getNextStartedActivity();
        CountryList c = countries(pick.intent);
        ListView lv = (ListView) c.findViewById(R.id.lv_country_list);
        // Looking up Japan's index in the adapter keeps the click correct however many countries
        // sort before it.
        int japan = ((android.widget.ArrayAdapter<String>) lv.getAdapter()).getPosition("Japan");
        lv.performItemClick(null, japan, japan);
        // The tap must finish CountryList with RESULT_OK; its result intent is then delivered to
        // CreateAccount as the reply to the pick.
        assertTrue(c.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(c).getResultCode());
        shadowOf(a).receiveResult(pick.intent, Activity.RESULT_OK, shadowOf(c).getResultIntent());
        TextView country = (TextView) a.findViewById(R.id.tv_create_account_country);
        assertEquals("Japan", country.getText().toString());

        // ids and texts pair by index; the password matches its confirmation and has at least
        // three characters, so submit passes checkInput and reaches the server.
        int[] ids = {R.id.et_create_account_username, R.id.et_create_account_display_name,
                R.id.et_create_account_email, R.id.et_create_account_password, R.id.et_create_account_confirm_pass};
        String[] texts = {"newcomer", "New Comer", "newcomer@example.org", "pass", "pass"};
        for (int k = 0; k < ids.length; k++)
            ((TextView) a.findViewById(ids[k])).setText(texts[k]);
        a.findViewById(R.id.tv_create_account_submit).performClick();
        // Submission completes later, so the test polls until an activity has started before
        // taking it.
        waitUntil(() -> shadowOf(a).peekNextStartedActivity() != null);
        assertEquals(MainActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        // Reading the stored user proves the country was sent to the server, not only shown in the
        // form.
        String country2 = StandInServer.call("GET", "/api/users/" + WOS.user.getId(), null, null)
                .getJSONObject("user").getString("country");
        assertEquals("Japan", country2);
    }

    /**
     * France, passed as countryPicked, must be the checked row, and each neighbouring pair must be
     * strictly ascending by the default Collator, so a duplicate name would also fail.
     */
    @Test
    public void countryListMarksReceivedCountryAndIsSorted() {
        CountryList c = countries(new Intent().putExtra("countryPicked", "France"));
        ListView lv = (ListView) c.findViewById(R.id.lv_country_list);
        assertEquals("France", lv.getItemAtPosition(lv.getCheckedItemPosition()));
        assertTrue(lv.getCount() > 200);
        for (int k = 1; k < lv.getCount(); k++)
            assertTrue(Collator.getInstance().compare(lv.getItemAtPosition(k - 1), lv.getItemAtPosition(k)) < 0);
    }

    /**
     * checkInput returns the string resource of the first failed check, or 0. The order is the
     * second argument, then the first, then the third, then the fourth against the fifth.
     * Two-character values fail and three-character ones pass. With the last flag true, empty
     * passwords pass.
     */
    @Test
    public void checkInputErrorsInOrder() {
        String ok = "user@example.org";
        assertEquals(R.string.error_account_display_name, CreateAccount.checkInput("ab", "ab", "", "", "", false));
        assertEquals(R.string.error_account_username, CreateAccount.checkInput("ab", "Abc", "", "", "", false));
        assertEquals(R.string.error_account_email, CreateAccount.checkInput("abc", "Abc", "", "", "", false));
        assertEquals(R.string.error_account_email, CreateAccount.checkInput("abc", "Abc", "user@", "", "", false));
        assertEquals(R.string.error_account_password, CreateAccount.checkInput("abc", "Abc", ok, "ab", "ab", false));
        assertEquals(R.string.error_account_password, CreateAccount.checkInput("abc", "Abc", ok, "abc", "abd", false));
        assertEquals(0, CreateAccount.checkInput("abc", "Abc", ok, "abc", "abc", false));
        assertEquals(0, CreateAccount.checkInput("abc", "Abc", ok, "", "", true));
    }
}
