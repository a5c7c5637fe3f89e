/*
 * Collects the fields for a new account, validates them with checkInput, and POSTs them as JSON to
 * the register URL. On success, Login.openApp takes over and stores the credentials and opens the
 * main screen. One screen serves both an email sign-up and a social one: a non-null social id from
 * the intent hides the password block, skips the password rules and is sent in place of a hashed
 * password. Country is picked through CountryList with startActivityForResult, and the result
 * comes back in onActivityResult. isSending is set just before the request and cleared on failure,
 * so repeated taps on submit start at most one request at a time.
 */
package kd.lanoosphere.wallofselfies.preApp;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpResponseHandler;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;
import cz.msebera.android.httpclient.message.BasicHeader;

import java.util.Locale;

import kd.lanoosphere.wallofselfies.R;
import kd.lanoosphere.wallofselfies.data.WoSDatas;
import kd.lanoosphere.wallofselfies.helper.WoSClient;
import kd.lanoosphere.wallofselfies.helper.WoShHelper;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sign up by email, or finish a social sign-up (extras username, displayName, email, country,
 * picture, userId from LoginChoice).
 */
public class CreateAccount extends ActionBarActivity implements View.OnClickListener {

    /**
     * Kept as a field so the response callbacks can show and hide the pb_tb_right progress
     * indicator around the request.
     */
    private Toolbar toolbar;
    private EditText etUsername;
    private EditText etDisplayName;
    private EditText etEmail;
    private EditText etPassword;
    private EditText etConfirmPass;
    /**
     * Not typed into; filled only from the intent or from CountryList's result, and its text is
     * sent as the country.
     */
    private TextView tvCountry;
    private EditText etTown;
    // social sign-up only
    private String picture;
    /**
     * picture and userId both come from the intent and stay null in an email sign-up; userId !=
     * null is the test that marks a social sign-up everywhere in this class.
     */
    private String userId;
    /**
     * True from the moment the request is sent until it fails or its answer cannot be parsed.
     * After a successful answer it stays true while openApp caches images and starts MainActivity.
     */
    private boolean isSending;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_account);

        toolbar = (Toolbar) findViewById(R.id.actionBar);
        toolbar.findViewById(R.id.ib_tb_back).setOnClickListener(this);
        toolbar.findViewById(R.id.ib_tb_right).setVisibility(View.GONE);
        ((TextView) toolbar.findViewById(R.id.tv_tb_title)).setText(R.string.create_account_title);

        etUsername = (EditText) findViewById(R.id.et_create_account_username);
        etDisplayName = (EditText) findViewById(R.id.et_create_account_display_name);
        etEmail = (EditText) findViewById(R.id.et_create_account_email);
        etPassword = (EditText) findViewById(R.id.et_create_account_password);
        etConfirmPass = (EditText) findViewById(R.id.et_create_account_confirm_pass);
        tvCountry = (TextView) findViewById(R.id.tv_create_account_country);
        etTown = (EditText) findViewById(R.id.et_create_account_town);

        Intent intent = getIntent();
        // An absent extra gives null, and setText(null) shows an empty field, so an email sign-up
        // starts with blank fields.
        etUsername.setText(intent.getStringExtra(WoSDatas.createAccountKeyUserName));
        etDisplayName.setText(intent.getStringExtra(WoSDatas.createAccountKeyDisplayName));
        etEmail.setText(intent.getStringExtra(WoSDatas.createAccountKeyEmail));
        tvCountry.setText(intent.getStringExtra(WoSDatas.createAccountKeyCountry));
        picture = intent.getStringExtra(WoSDatas.createAccountKeyPicture);
        userId = intent.getStringExtra(WoSDatas.createAccountSocialId);

        // A social sign-up has no password
        if (userId != null) {
            findViewById(R.id.ll_create_account_password).setVisibility(View.GONE);
        }

        findViewById(R.id.rl_create_account_country).setOnClickListener(this);
        findViewById(R.id.tv_create_account_submit).setOnClickListener(this);

        isSending = false;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ib_tb_back:
                onBackPressed();
                break;
            case R.id.rl_create_account_country:
                Intent intent = new Intent(this, CountryList.class);
                // The current name goes along so CountryList can check and scroll to it. An empty
                // one is left out, so nothing is pre-checked on the first pick.
                String countryPicked = tvCountry.getText().toString();
                if (countryPicked.length() > 0)
                    intent.putExtra(WoSDatas.countryListIntentKey, countryPicked);
                startActivityForResult(intent, WoSDatas.countryListRequestCode);
                break;
            case R.id.tv_create_account_submit:
                // Ignores submit while a request is in flight.
                if (!isSending) {
                    createAccount();
                }
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Backing out of CountryList gives RESULT_CANCELED with no data, so the country shown
        // stays as it was.
        if (requestCode == WoSDatas.countryListRequestCode && resultCode == RESULT_OK && data != null) {
            String countryName = data.getStringExtra(WoSDatas.countryListIntentKey);
            if (countryName != null) {
                tvCountry.setText(countryName);
            }
        }
    }

    /**
     * The checks of EditUser.checkInput.
     * @return 0 when everything is valid, else the string resource id of the first error
     */
    static int checkInput(String username, String displayName, String email, String password, String confirm, boolean social) {
        // Checks run in order: display name, username, email, then password. Only the first
        // failure is reported; for example, displayName "Al" returns error_account_display_name
        // even when the email is also invalid. Lengths are measured on what the caller passes,
        // which createAccount trims except for the passwords.
        if (displayName.length() < 3)
            return R.string.error_account_display_name;
        if (username.length() < 3)
            return R.string.error_account_username;
        if (email.length() == 0 || !WoShHelper.checkEmail(email))
            return R.string.error_account_email;
        // In a social sign-up the password fields are hidden and not checked. Otherwise a password
        // needs at least three characters and must equal the confirmation exactly: "abc"/"abc"
        // passes, "abc"/"abd" fails.
        if (!social && (password.length() < 3 || !password.equals(confirm)))
            return R.string.error_account_password;
        return 0;
    }

    private void createAccount() {
        final String username = etUsername.getText().toString().trim();
        String displayName = etDisplayName.getText().toString().trim();
        final String email = etEmail.getText().toString().trim();
        // Passwords are not trimmed, so leading or trailing spaces count toward the length and
        // must match the confirmation.
        final String password = etPassword.getText().toString();
        String confirmPass = etConfirmPass.getText().toString();
        String country = tvCountry.getText().toString();
        String town = etTown.getText().toString().trim();
        // The same test as in onCreate; it decides both the validation rules and whether an id or
        // a hashed password is sent.
        final boolean social = userId != null;

        int error = checkInput(username, displayName, email, password, confirmPass, social);
        if (error != 0) {
            Toast.makeText(this, error, Toast.LENGTH_SHORT).show();
            return;
        }

        // Country, town and picture are left out of the JSON when empty or absent, rather than
        // sent as empty strings.
        try {
            JSONObject params = new JSONObject();
            params.put(WoSDatas.createAccountKeyUserName, username);
            params.put(WoSDatas.createAccountKeyDisplayName, displayName);
            params.put(WoSDatas.createAccountKeyEmail, email);
            if (country.length() > 0)
                params.put(WoSDatas.createAccountKeyCountry, country);
            if (town.length() > 0)
                params.put(WoSDatas.createAccountKeyTown, town);
            if (picture != null)
                params.put(WoSDatas.createAccountKeyPicture, picture);
            // A social sign-up sends its id and no password. An email sign-up sends only the
            // SHA-256 of the password, while the plain password is kept to hand to openApp.
            if (social)
                params.put(WoSDatas.createAccountSocialId, userId);
            else
                params.put("password", WoShHelper.toSHA256(password));
            // Sends the device locale's country code (for example "FR"), not its language code,
            // under "lang".
            params.put("lang", Locale.getDefault().getCountry());
            // The body is encoded as UTF-8 so non-ASCII names keep their characters. The JSON
            // content type is given both on the entity and to the post call.
            StringEntity entity = new StringEntity(params.toString(), "UTF-8");
            entity.setContentType(new BasicHeader("Content-Type", "application/json"));

            // The form is locked only after the JSON has been built, so a JSONException thrown
            // above never leaves isSending stuck at true.
            isSending = true;
            toolbar.findViewById(R.id.pb_tb_right).setVisibility(View.VISIBLE);

            WoSClient.post(this, WoSDatas.urlRegister, entity, "application/json", new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    try {
                        // openApp stores only the social id when one is passed, and the email with
                        // the typed password otherwise.
                        Login.openApp(CreateAccount.this, new JSONObject(new String(responseBody)),
                                social ? userId : null, email, password);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        // An answer that cannot be parsed unlocks the form and hides the spinner
                        // so the user can submit again.
                        isSending = false;
                        toolbar.findViewById(R.id.pb_tb_right).setVisibility(View.GONE);
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                    Log.d("CreateAccount", "failure " + statusCode);
                    isSending = false;
                    toolbar.findViewById(R.id.pb_tb_right).setVisibility(View.GONE);

                    AlertDialog.Builder builder = new AlertDialog.Builder(CreateAccount.this);
                    builder.setTitle(R.string.create_account_error_title);
                    // Shows the server's formatted errors, or the network error when there is no
                    // body, in a dismissable dialog.
                    builder.setMessage(Login.errorMessage(responseBody, error));
                    builder.setCancelable(true);
                    builder.setPositiveButton(android.R.string.ok, null);
                    builder.create().show();
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
