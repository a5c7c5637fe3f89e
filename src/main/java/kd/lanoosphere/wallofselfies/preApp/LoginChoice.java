/*
 * Shows a sign-up/login toggle and lets the user continue with Facebook, Twitter or email. Tapping
 * a tab sets currentState and, on the first tap, slides the choices into view; the email choice
 * then opens Login or CreateAccount according to that state. Both social paths end in
 * tryLoginSocialAccount: Twitter goes through TwitterAuthClient and a user lookup, Facebook
 * through a session open (callback or onActivityResult) and a "me" request delivered to
 * onCompleted. The server answer either fills WOS.categories and WOS.user and opens MainActivity
 * after image caching, or, on failure, passes the gathered profile to CreateAccount. isLogin
 * blocks taps while an authentication runs, and isOpeningActivity keeps a second Facebook result
 * from starting another flow.
 */
package kd.lanoosphere.wallofselfies.preApp;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.OvershootInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionDefaultAudience;
import com.facebook.SessionLoginBehavior;
import com.facebook.SessionState;
import com.facebook.internal.SessionTracker;
import com.facebook.model.GraphUser;
import com.google.gson.internal.LinkedTreeMap;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.TwitterSession;
import com.twitter.sdk.android.core.identity.TwitterAuthClient;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;
import cz.msebera.android.httpclient.message.BasicHeader;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.Locale;

import kd.kdApp.kdlib.KDDimensionsHelper;
import kd.lanoosphere.wallofselfies.MainActivity;
import kd.lanoosphere.wallofselfies.R;
import kd.lanoosphere.wallofselfies.beans.Category;
import kd.lanoosphere.wallofselfies.beans.User;
import kd.lanoosphere.wallofselfies.beans.WOS;
import kd.lanoosphere.wallofselfies.helper.WoSClient;
import kd.lanoosphere.wallofselfies.helper.WoSTwitterApiClient;
import kd.lanoosphere.wallofselfies.helper.WoShHelper;
import kd.lanoosphere.wallofselfies.data.WoSDatas;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity is its own click listener, Facebook session callback and Graph "me" callback, so
 * all three flows read and write the same fields below.
 */
public class LoginChoice extends Activity implements View.OnClickListener, Session.StatusCallback, Request.GraphUserCallback {

    /**
     * onActivityResult sends results with this request code to the Twitter client; any other code
     * goes to the active Facebook session.
     */
    private final int TWITTER_REQUEST_CODE = 140;
    /**
     * Keys for handleProgressVisibility, which treats any value other than TWITTER as Facebook.
     */
    private final String TWITTER = "twitter";
    private final String FACEBOOK = "facebook";
    private TwitterAuthClient client;
    /**
     * True from the start of a social authentication until it ends, fails or the activity stops;
     * while true, onClick ignores every tap.
     */
    private boolean isLogin;
    private final int STATE_SIGN_UP = 1;
    private final int STATE_LOGIN = 2;
    /**
     * Decides both which tab is styled as selected and which screen the email choice opens.
     */
    private int currentState;
    /**
     * Keeps the slide-in animation from running more than once.
     */
    private boolean choicesShowed;

    //Facebook
    private SessionTracker mSessionTracker;
    /**
     * Taken from the tracker or newly built in authWithFacebook, and replaced by the active
     * session in onActivityResult.
     */
    private Session mCurrentSession;
    /**
     * Set once a social result has been handed to the server or a screen; both call and
     * onActivityResult can issue a "me" request, and onCompleted uses this flag to act on only one
     * response.
     */
    private boolean isOpeningActivity;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_login_choice);

        // A single client is kept so onActivityResult forwards the result to the same instance
        // that started authorize.
        client = new TwitterAuthClient();

        findViewById(R.id.tv_login_choice_sign_up).setOnClickListener(this);
        findViewById(R.id.tv_login_choice_login).setOnClickListener(this);
        findViewById(R.id.fl_login_choice_facebook).setOnClickListener(this);
        findViewById(R.id.fl_login_choice_twitter).setOnClickListener(this);
        findViewById(R.id.tv_login_choice_email).setOnClickListener(this);

        currentState = STATE_SIGN_UP;
        choicesShowed = false;
        isLogin = false;
    }

    @Override
    public void onClick(View v) {
        // Every tap is ignored while a social login is in progress.
        if(!isLogin) {
            switch (v.getId()) {
                case R.id.tv_login_choice_sign_up:
                    currentState = STATE_SIGN_UP;
                    // Besides restyling the tabs, this reveals the choices on the first tap.
                    handleStyle();
                    TextView emailTv = ((TextView) findViewById(R.id.tv_login_choice_email));
                    emailTv.setText(R.string.login_choice_sign_email);
                    break;

                case R.id.tv_login_choice_login:
                    currentState = STATE_LOGIN;
                    handleStyle();
                    emailTv = ((TextView) findViewById(R.id.tv_login_choice_email));
                    emailTv.setText(R.string.login_choice_email);
                    break;

                case R.id.fl_login_choice_facebook:
                    // The spinner replaces the label before authentication starts; it is restored
                    // on failure, on a session that did not open, or in onStop.
                    handleProgressVisibility(FACEBOOK, true);
                    authWithFacebook();
                    break;

                case R.id.fl_login_choice_twitter:
                    handleProgressVisibility(TWITTER, true);
                    authWithTwitter();

                    break;

                case R.id.tv_login_choice_email:
                    // The same email choice leads to Login or CreateAccount depending on the
                    // selected tab.
                    if (currentState == STATE_LOGIN) {
                        startActivity(new Intent(this, Login.class));
                    } else {
                        startActivity(new Intent(this, CreateAccount.class));
                    }
                    break;
            }
        }
    }

    private void showChoices() {
        final View support = findViewById(R.id.ll_login_choice_support),
                choices = findViewById(R.id.fl_login_choice_choices);
        // Moves the support view from a vertical offset of KDDimensionsHelper.getValueInPX(60)
        // down to its resting place over 300 ms, with an overshoot tension of 1.5.
        TranslateAnimation anim = new TranslateAnimation(0f, 0f, KDDimensionsHelper.getValueInPX(60, this), 0f);
        anim.setDuration(300l);
        anim.setInterpolator(new OvershootInterpolator(1.5f));
        anim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                // The choices are made visible when the motion begins so they travel with the
                // support view instead of appearing after it.
                choices.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        support.startAnimation(anim);
    }

    private void handleStyle() {
        if (!choicesShowed) {
            choicesShowed = true;
            showChoices();
        }

        TextView signUpTv = (TextView) findViewById(R.id.tv_login_choice_sign_up),
                loginTv = (TextView) findViewById(R.id.tv_login_choice_login);
        View signUpV = findViewById(R.id.v_login_choice_sign_up),
                loginV = findViewById(R.id.v_login_choice_login);

        // Exactly one tab gets white text and a blue indicator; the other gets grey text and a
        // white indicator.
        if (currentState == STATE_SIGN_UP) {
            setSelectedStyle(signUpTv, signUpV);
            setUnselectedStyle(loginTv, loginV);
        } else {
            setSelectedStyle(loginTv, loginV);
            setUnselectedStyle(signUpTv, signUpV);
        }
    }

    private void setSelectedStyle(TextView tv, View v) {
        tv.setTextColor(Color.WHITE);
        v.setBackgroundColor(getResources().getColor(R.color.wos_blue));
    }

    private void setUnselectedStyle(TextView tv, View v) {
        tv.setTextColor(getResources().getColor(R.color.wos_grey));
        v.setBackgroundColor(Color.WHITE);
    }

    /**
     * Passes the social profile to CreateAccount under fixed extra keys; any field may be null
     * (Twitter supplies no email or country, Facebook no username). Both flags are cleared so the
     * choices work again on return.
     */
    private void createAccoutnWithInfos(String userId, String username, String displayName, String email, String country, String picture) {
        Intent i = new Intent(this, CreateAccount.class);
        Bundle args = new Bundle();
        args.putString("username", username);
        args.putString("displayName", displayName);
        args.putString("email", email);
        args.putString("country", country);
        args.putString("picture", picture);
        args.putString("userId", userId);
        i.putExtras(args);
        startActivity(i);
        isLogin = false;
        isOpeningActivity = false;
    }

    /**
     * Posts {"lang": device country code, "social_uid": id} as JSON to the login URL; for a device
     * locale of en_US, lang is "US". A success is read as an existing account, any failure as an
     * unknown one that must be created.
     */
    private void tryLoginSocialAccount(final String userId,
                                       final String username,
                                       final String displayName,
                                       final String email,
                                       final String country,
                                       final String picture) {
        try {
            JSONObject params = new JSONObject();
            params.put("lang", Locale.getDefault().getCountry());
            params.put("social_uid", userId);
            StringEntity entity = new StringEntity(params.toString());
            entity.setContentType(new BasicHeader("Content-Type", "application/json"));
            WoSClient.post(this, WoSDatas.urlLogin, entity, "application/json", new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    // Set before parsing so a late Facebook "me" response cannot start a second
                    // flow.
                    isOpeningActivity = true;

                    try {
                        JSONObject resp = new JSONObject(new String(responseBody));
                        // The shared category list is rebuilt on each successful login, so
                        // categories from an earlier one do not remain.
                        WOS.categories = new LinkedList<Category>();

                        JSONArray categories = resp.getJSONArray("categories");
                        for (int i = 0; i < categories.length(); i++) {
                            WOS.categories.add(new Category(categories.getJSONObject(i).getJSONObject("category")));
                        }
                        WOS.user = new User(resp.getJSONObject("user"));
                        WOS.user.setSocialUser(true);
                        // Done before image caching, so the social id is stored even if
                        // MainActivity is never reached.
                        storeUser(userId);

                        // Cache each category's first image; open the main screen once the last one is done
                        for (int i = 0; i < WOS.categories.size(); i++) {
                            final Category cat = WOS.categories.get(i);
                            final int index = i;
                            // Index 0 is read, so each category is expected to carry at least one
                            // image.
                            WoShHelper.cacheImage(LoginChoice.this, cat.getImages().get(0), new WoShHelper.CachingCallback() {
                                @Override
                                public void onCompleted() {
                                    // Only the last category's callback opens MainActivity; with 4
                                    // categories that is index 3, whether or not the other three
                                    // caches have finished.
                                    if (index == WOS.categories.size() - 1) {
                                        Intent intent = new Intent(LoginChoice.this, MainActivity.class);
                                        // NEW_TASK with CLEAR_TASK empties the task first, so Back
                                        // from MainActivity does not return to these login
                                        // screens.
                                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                        startActivity(intent);
                                        isLogin = false;
                                    }
                                }
                            });
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                        // nothing opens: the choices can be used again
                        isLogin = false;
                        isOpeningActivity = false;
                        handleProgressVisibility(TWITTER, false);
                        handleProgressVisibility(FACEBOOK, false);
                    }

                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                    // Any error response or transport failure is treated as a social account the
                    // server does not know yet.
                    error.printStackTrace();
                    createAccoutnWithInfos(userId, username, displayName, email, country, picture);
                    isLogin = false;
                    isOpeningActivity = true;
                }

                @Override
                public void onFinish() {
                    super.onFinish();

                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

    }

    /**
     * Empties the "userPrefs" file, then saves the social id under "socialId", leaving it as the
     * only stored value.
     */
    private void storeUser(String userId) {
        SharedPreferences preferences = getSharedPreferences("userPrefs", MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.clear().apply();
        editor.putString("socialId", userId);
        editor.commit();


    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.d("RequestCode", String.valueOf(requestCode));
        if (requestCode == TWITTER_REQUEST_CODE) {
            // Lets the Twitter SDK finish its authorize flow, which then calls the callback set in
            // authWithTwitter.
            client.onActivityResult(requestCode, resultCode, data);
        } else {
            mCurrentSession = Session.getActiveSession();
            if (mCurrentSession != null) {
                mCurrentSession.onActivityResult(this, requestCode, resultCode, data);
                if (mCurrentSession.isOpened()) {
                    // An opened session leads straight to the profile request whose answer arrives
                    // in onCompleted.
                    Request.newMeRequest(mCurrentSession, this).executeAsync();
                }
            }
        }
    }

    /**
     * After authorize succeeds, the returned token, id and screen name build a WoSTwitterApiClient
     * whose user lookup supplies "name" as the display name and "profile_image_url" as the
     * picture; the screen name becomes the username.
     */
    private void authWithTwitter() {
        isLogin = true;
        client.authorize(this, new Callback<TwitterSession>() {
            @Override
            public void success(Result<TwitterSession> result) {
                final Result<TwitterSession>session = result;
                WoSTwitterApiClient apiClient = new WoSTwitterApiClient(new TwitterSession(result.data.getAuthToken(),
                        result.data.getUserId(), result.data.getUserName()));
                final WoSTwitterApiClient.UserService userService = apiClient.getUserService();

                userService.show(
                        result.data.getUserId(), new Callback<LinkedTreeMap<String, String>>() {
                            @Override
                            public void failure(TwitterException e) {
                                Log.d("twitter", e.getLocalizedMessage());
                                isLogin = false;
                            }

                            @Override
                            public void success(Result<LinkedTreeMap<String, String>> result) {
                                Log.d("twitter", result.data.get("name"));
                                Log.d("twitter", result.data.get("profile_image_url"));

                                String username = session.data.getUserName(),
                                        displayName = result.data.get("name"),
                                        picture = result.data.get("profile_image_url");

                                // The numeric Twitter id is turned into text by concatenation,
                                // e.g. 12345 becomes "12345".
                                tryLoginSocialAccount(session.data.getUserId() + "", username, displayName, null, null, picture);
                            }
                        });

            }

            @Override
            public void failure(TwitterException e) {
                Log.e("twitter", e.getLocalizedMessage());
                isLogin = false;
                handleProgressVisibility(TWITTER, false);
            }
        });
    }

    @Override
    public void call(Session session, SessionState state, Exception exception) {
        if (session == null) {
            Log.e("facebook", exception.getLocalizedMessage());
        } else {
            if (session.isOpened()) {
                Request.newMeRequest(session, this).executeAsync();
            } else {
                isLogin = false;
                handleProgressVisibility(FACEBOOK, false);
            }
        }
    }

    private void authWithFacebook() {
        isLogin = true;
        // The tracker is recreated on each attempt, so its session is whatever it finds at that
        // moment.
        mSessionTracker = new SessionTracker(getBaseContext(), this, null, false);

        mCurrentSession = mSessionTracker.getSession();
        // A missing or closed session is replaced by a new one that is also made the active
        // session, which onActivityResult later reads.
        if (mCurrentSession == null || mCurrentSession.getState().isClosed()) {
            mSessionTracker.setSession(null);
            Session session = new Session.Builder(getBaseContext()).build();
            Session.setActiveSession(session);
            mCurrentSession = session;
        }


        // An unopened session is opened for read with profile, email and location permissions,
        // trying single sign-on first; an already-open one goes directly to the "me" request.
        if (!mCurrentSession.isOpened()) {
            Session.OpenRequest openRequest = new Session.OpenRequest(this);

            if (openRequest != null) {
                openRequest.setDefaultAudience(SessionDefaultAudience.FRIENDS);
                openRequest.setPermissions(Arrays.asList("public_profile", "email", "user_location"));

                openRequest.setLoginBehavior(SessionLoginBehavior.SSO_WITH_FALLBACK);

                mCurrentSession.openForRead(openRequest.setCallback(this));
            }
        } else {
            Request.newMeRequest(mCurrentSession, this).executeAsync();
        }
    }

    @Override
    public void onCompleted(GraphUser user, Response response) {
        if (user != null) {
            String country = null, locale = (String) user.getProperty("locale"),
                    name = user.getName(), email = (String) user.getProperty("email"),
                    town = (String) user.getProperty("hometown");
            Log.d("facebook", "Town : " + town);
            String urlImg = "https://graph.facebook.com/" + user.getId() + "/picture?type=large";
            if (locale != null) {
                // "fr_FR" splits into "fr" and "FR", giving a display country such as "France" in
                // an English device locale; a value with no underscore is used as the country code
                // alone.
                String[] splited = locale.split("_");
                Locale loc;
                if (splited.length > 1) {
                    loc = new Locale(splited[0], splited[1]);
                } else {
                    loc = new Locale("", splited[0]);
                }

                country = loc.getDisplayCountry();
            }

            // Only the first result after a reset proceeds; later responses are dropped.
            if (!isOpeningActivity) {
                tryLoginSocialAccount(user.getId(), null, name, email, country, urlImg);
                isOpeningActivity = true;
                isLogin = false;
                return;
            }
        } else {
            if (!isOpeningActivity) {
                openCreateAccount();
                isOpeningActivity = true;
                isLogin = false;
                return;
            }
        }
    }

    private void openCreateAccount() {
        Intent i = new Intent(this, CreateAccount.class);
        startActivity(i);
    }

    /**
     * Swaps label and spinner for one network; the Facebook views are used for any value other
     * than TWITTER.
     */
    private void handleProgressVisibility(String witch, boolean visible) {
        ProgressBar pb;
        TextView tv;
        if (witch.equals(TWITTER)) {
            pb = (ProgressBar) findViewById(R.id.pb_login_choice_twitter);
            tv = (TextView) findViewById(R.id.tv_login_choice_twitter);
        } else {
            pb = (ProgressBar) findViewById(R.id.pb_login_choice_facebook);
            tv = (TextView) findViewById(R.id.tv_login_choice_facebook);
        }

        if (visible) {
            tv.setVisibility(View.GONE);
            pb.setVisibility(View.VISIBLE);
        } else {
            tv.setVisibility(View.VISIBLE);
            pb.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        isLogin = false;
        handleProgressVisibility(TWITTER, false);
        handleProgressVisibility(FACEBOOK, false);
    }
}
