/*
 * Checks an email and password, then POSTs the email, a SHA-256 of the password and the device's
 * country code to the login URL. A successful answer is passed to openApp. openApp and
 * errorMessage are static so CreateAccount ends the same way. openApp fills the global WOS.user
 * and WOS.categories and rewrites the saved credentials. It then caches one image per category
 * and, only when every caching callback has reported, starts MainActivity as a fresh task. isLogin
 * blocks a second submit while a request is running.
 */
package kd.lanoosphere.wallofselfies.preApp;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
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

import java.util.LinkedList;
import java.util.Locale;

import kd.lanoosphere.wallofselfies.MainActivity;
import kd.lanoosphere.wallofselfies.R;
import kd.lanoosphere.wallofselfies.beans.Category;
import kd.lanoosphere.wallofselfies.beans.User;
import kd.lanoosphere.wallofselfies.beans.WOS;
import kd.lanoosphere.wallofselfies.data.WoSDatas;
import kd.lanoosphere.wallofselfies.helper.WoSClient;
import kd.lanoosphere.wallofselfies.helper.WoShHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Log in with an email and a password.
 */
public class Login extends ActionBarActivity implements View.OnClickListener {

    private Toolbar toolbar;
    private EditText etEmail;
    private EditText etPassword;
    /**
     * True while a login request is pending; cleared on failure or when the answer cannot be
     * parsed.
     */
    private boolean isLogin;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        toolbar = (Toolbar) findViewById(R.id.actionBar);
        toolbar.findViewById(R.id.ib_tb_back).setOnClickListener(this);
        toolbar.findViewById(R.id.ib_tb_right).setVisibility(View.GONE);
        ((TextView) toolbar.findViewById(R.id.tv_tb_title)).setText(R.string.login_title);

        etEmail = (EditText) findViewById(R.id.et_login_email);
        etPassword = (EditText) findViewById(R.id.et_login_password);
        findViewById(R.id.tv_login_submit).setOnClickListener(this);

        isLogin = false;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ib_tb_back:
                onBackPressed();
                break;
            case R.id.tv_login_submit:
                if (!isLogin) {
                    checkInput();
                }
                break;
        }
    }

    private void checkInput() {
        String email = etEmail.getText().toString().trim();
        String password = etPassword.getText().toString();

        // The email must be non-empty and pass checkEmail. The password only has to be non-empty
        // here, unlike the three-character minimum at sign-up, and a failed check shows a toast
        // without sending anything.
        if (email.length() == 0 || !WoShHelper.checkEmail(email)) {
            Toast.makeText(this, R.string.error_account_email, Toast.LENGTH_SHORT).show();
        } else if (password.length() == 0) {
            Toast.makeText(this, R.string.error_account_password, Toast.LENGTH_SHORT).show();
        } else {
            login(email, password);
        }
    }

    private void login(final String email, final String password) {
        try {
            JSONObject params = new JSONObject();
            params.put(WoSDatas.userEmail, email);
            params.put("password", WoShHelper.toSHA256(password));
            params.put("lang", Locale.getDefault().getCountry());
            StringEntity entity = new StringEntity(params.toString(), "UTF-8");
            entity.setContentType(new BasicHeader("Content-Type", "application/json"));

            // Set only after the JSON is built, so a JSONException above cannot leave the form
            // locked.
            isLogin = true;
            toolbar.findViewById(R.id.pb_tb_right).setVisibility(View.VISIBLE);

            WoSClient.post(this, WoSDatas.urlLogin, entity, "application/json", new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    try {
                        // A null socialId makes openApp save the email and the plain password as
                        // typed, not the hash that was sent.
                        openApp(Login.this, new JSONObject(new String(responseBody)), null, email, password);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        isLogin = false;
                        toolbar.findViewById(R.id.pb_tb_right).setVisibility(View.GONE);
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                    Log.d("Login", "failure " + statusCode);
                    isLogin = false;
                    toolbar.findViewById(R.id.pb_tb_right).setVisibility(View.GONE);
                    // Failure unlocks the form and shows the error as a long toast rather than the
                    // dialog CreateAccount uses.
                    Toast.makeText(Login.this, errorMessage(responseBody, error), Toast.LENGTH_LONG).show();
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * The message to show for a failed login or sign-up: the server's errors, or the network error.
     */
    static String errorMessage(byte[] responseBody, Throwable error) {
        // With no body, for example when the connection itself failed, the throwable's localized
        // message is shown. With no throwable either, the message is an empty string.
        if (responseBody == null || responseBody.length == 0) {
            return error != null ? String.valueOf(error.getLocalizedMessage()) : "";
        }
        String body = new String(responseBody);
        try {
            // Any exception while formatting, of whatever type, falls back to showing the raw body
            // text.
            return WoShHelper.formatCreateUserError(body);
        } catch (Exception e) {
            e.printStackTrace();
            return body;
        }
    }

    /**
     * Shared end of a successful login or sign-up ({"user", "categories"} answer): sets WOS.user and
     * WOS.categories, stores the user in userPrefs (socialId when socialId is not null, else email
     * and password as typed), caches each category's first image and opens MainActivity once all
     * are done.
     */
    static void openApp(final Activity a, JSONObject answer, String socialId, String email, String password) throws JSONException {
        // A new list replaces the old one, so a second login in the same process does not keep the
        // previous categories.
        WOS.categories = new LinkedList<Category>();
        // Each element wraps its category object under a "category" key, and getJSONArray throws
        // if the "categories" key is absent.
        JSONArray categories = answer.getJSONArray(WoSDatas.categories);
        for (int i = 0; i < categories.length(); i++) {
            WOS.categories.add(new Category(categories.getJSONObject(i).getJSONObject("category")));
        }
        WOS.user = new User(answer.getJSONObject(WoSDatas.user));

        SharedPreferences preferences = a.getSharedPreferences(WoSDatas.userPrefFile, MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        // clear() comes first so a login of one kind never leaves the other kind's keys behind.
        // commit() writes synchronously, before MainActivity can read the file.
        editor.clear();
        if (socialId != null) {
            WOS.user.setSocialUser(true);
            editor.putString(WoSDatas.userPrefSocialId, socialId);
        } else {
            editor.putString(WoSDatas.userPrefEmail, email);
            editor.putString(WoSDatas.userPrefPassword, password);
        }
        editor.commit();

        final int count = WOS.categories.size();
        // With no categories, no caching callback would ever fire, so MainActivity is started at
        // once.
        if (count == 0) {
            startMain(a);
            return;
        }
        // A one-element array lets the anonymous callbacks update a shared counter, which a
        // captured local int cannot be. done[0] reaches count only on the last callback, in
        // whatever order they arrive; for example, with 3 categories MainActivity starts on the
        // third onCompleted.
        final int[] done = {0};
        for (int i = 0; i < count; i++) {
            Category cat = WOS.categories.get(i);
            // Only the first image of each category is cached.
            WoShHelper.cacheImage(a, cat.getImages().get(0), new WoShHelper.CachingCallback() {
                @Override
                public void onCompleted() {
                    done[0]++;
                    if (done[0] == count) {
                        startMain(a);
                    }
                }
            });
        }
    }

    private static void startMain(Activity a) {
        Intent intent = new Intent(a, MainActivity.class);
        // NEW_TASK with CLEAR_TASK removes the login and sign-up screens from the back stack, so
        // pressing back in MainActivity does not return to them.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        a.startActivity(intent);
    }
}
