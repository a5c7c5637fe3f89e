/*
 * Shows one user's profile screen: onCreate reads the user id from the "userDetail" extra, and
 * getUser fetches that user from the server. Once a user has been parsed, setView fills the
 * toolbar title, avatar, location, counts, selfie grid and follow button. Taps on the follower and
 * following counters open UsersList with the matching list, and grid taps open SelfieDetail at the
 * tapped selfie. The follow button opens EditUser when the profile is the signed-in user held in
 * WOS.user, and calls followOrUnfollow otherwise. A successful follow change replaces WOS.user
 * from the response and reloads the profile through getUser, so setView redraws the screen from
 * fresh data.
 */
package kd.lanoosphere.wallofselfies.user;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import kd.lanoosphere.wallofselfies.R;
import kd.lanoosphere.wallofselfies.beans.Selfie;
import kd.lanoosphere.wallofselfies.beans.User;
import kd.lanoosphere.wallofselfies.beans.WOS;
import kd.lanoosphere.wallofselfies.helper.WoSClient;
import kd.lanoosphere.wallofselfies.helper.WoShHelper;
import kd.lanoosphere.wallofselfies.selfie.SelfieDetail;
import kd.lanoosphere.wallofselfies.uiElements.AvatarFrameLayout;
import kd.lanoosphere.wallofselfies.uiElements.CategoryImageView;
import kd.lanoosphere.wallofselfies.data.WoSDatas;

import org.json.JSONException;
import org.json.JSONObject;

public class UserDetail extends ActionBarActivity implements View.OnClickListener, AdapterView.OnItemClickListener {

    private Toolbar toolbar;
    /**
     * Profile shown on screen; null until the first getUser response parses, and replaced on each
     * later reload.
     */
    private User user;

    private GridView gv;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_user_detail);

        // Server id of the profile to show, sent by callers such as UsersList under this key.
        String id = getIntent().getStringExtra("userDetail");

        // Load the user
        getUser(id);

        // Getting the toolbar
        toolbar = (Toolbar) findViewById(R.id.actionBar);

        // Bind click listener
        toolbar.findViewById(R.id.ib_tb_back).setOnClickListener(this);

        setSupportActionBar(toolbar);

        findViewById(R.id.ll_user_detail_nb_followers).setOnClickListener(this);
        findViewById(R.id.ll_user_detail_nb_following).setOnClickListener(this);

        // The optional "ActivityAnimation" extra picks the entry transition: "LeftRight" slides in
        // from the right, any other value slides vertically, and without the extra the default
        // transition stays. The toolbar back button in onClick plays the reverse of the same
        // choice.
        if (getIntent().hasExtra("ActivityAnimation")) {
            if (getIntent().getStringExtra("ActivityAnimation").equals("LeftRight"))
                overridePendingTransition(R.anim.right_in, R.anim.left_out);
            else
                overridePendingTransition(R.anim.top_in, R.anim.bottom_out);
        }
    }

    /**
     * Fills every view from user, so it may run only while user is non-null; getUser's onFinish
     * checks that and calls it again after each reload.
     */
    private void setView() {

        // Setting the title
        ((TextView) toolbar.findViewById(R.id.tv_tb_title)).setText(Html.fromHtml(WoShHelper.formatTitle(user.getDisplayName())));

        // Setting user
        AvatarFrameLayout afl = (AvatarFrameLayout) findViewById(R.id.afl_me);
        afl.setUser(user);

        // Setting the user infos
        ((TextView) findViewById(R.id.tv_user_detail_username)).setText(user.getUsername());

        // Missing fields arrive as the literal string "null". The location text falls back in
        // order: both missing shows "@" plus the display name, only country missing shows the
        // location, only location missing shows the country, else both, e.g. "Lyon" and "France"
        // give "Lyon, France".
        if (user.getLocation().equals("null") && user.getCountry().equals("null"))
            ((TextView) findViewById(R.id.tv_user_detail_location)).setText("@" + user.getDisplayName());
        else if (user.getCountry().equals("null"))
            ((TextView) findViewById(R.id.tv_user_detail_location)).setText(user.getLocation());
        else {
            if (user.getLocation().equals("null"))
                ((TextView) findViewById(R.id.tv_user_detail_location)).setText(user.getCountry());
            else
                ((TextView) findViewById(R.id.tv_user_detail_location)).setText(user.getLocation() + ", " + user.getCountry());
        }

        // Setting the stats
        ((TextView) findViewById(R.id.tv_user_detail_nb_selfies)).setText(String.valueOf(user.getSelfies().size()));
        ((TextView) findViewById(R.id.tv_user_detail_nb_followers)).setText(String.valueOf(user.getFollowers().size()));
        ((TextView) findViewById(R.id.tv_user_detail_nb_following)).setText(String.valueOf(user.getFollowings().size()));

        // Setting gridView
        gv = (GridView) findViewById(R.id.gv_user_detail);

        // The grid gets its adapter and click listener only when there is at least one selfie;
        // with none, the grid and the no-selfie text keep the visibility they already have.
        if (user.getSelfies().size() > 0) {
            gv.setVisibility(View.VISIBLE);
            findViewById(R.id.tv_user_detail_no_selfie).setVisibility(View.GONE);
            gv.setAdapter(new UserDetailGridAdapter());
            gv.setOnItemClickListener(this);
        }

        findViewById(R.id.tv_user_detail_follow).setOnClickListener(this);

        // On one's own profile the follow button becomes a filled edit button; on any other
        // profile its style shows whether WOS.user is among this user's followers.
        if (user.equals(WOS.user)) {
            TextView tv = (TextView) findViewById(R.id.tv_user_detail_follow);
            tv.setBackgroundColor(getResources().getColor(R.color.wos_blue));
            tv.setTextColor(Color.WHITE);
            tv.setText(R.string.me_edit_btn);
        } else
            setFollowTvStyle(user.getFollowers().contains(WOS.user));
    }

    /**
     * When following is true the button is filled blue with the unfollow label; otherwise it has a
     * blue border and the follow label.
     */
    private void setFollowTvStyle(boolean following) {
        TextView tv = (TextView) findViewById(R.id.tv_user_detail_follow);
        if (following) {
            tv.setBackgroundColor(getResources().getColor(R.color.wos_blue));
            tv.setTextColor(Color.WHITE);
            tv.setText(R.string.user_detail_unfollow);
        } else {
            tv.setBackgroundResource(R.drawable.bg_borders_blue);
            tv.setTextColor(getResources().getColor(R.color.wos_blue));
            tv.setText(R.string.user_detail_follow);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_user_detail_follow:
                // Same own-profile test as setView, so the button's label and its action agree.
                if (user.equals(WOS.user))
                    startActivity(new Intent(this, EditUser.class));
                else
                    followOrUnfollow();
                break;

            case R.id.ll_user_detail_nb_followers:
                // A counter opens a list only when the user is loaded and that list is non-empty.
                // The cast requires the followers list object to be Serializable so it can travel
                // as an extra.
                if (user != null && user.getFollowers().size() > 0) {
                    Intent followersIntent = new Intent(this, UsersList.class);
                    followersIntent.putExtra("usersList", (java.io.Serializable) user.getFollowers());
                    followersIntent.putExtra("usersListTitle", getResources().getString(R.string.me_followers_title).toLowerCase());
                    startActivity(followersIntent);
                }
                break;

            case R.id.ll_user_detail_nb_following:
                // Same rule as the followers counter, applied to the following list.
                if (user != null && user.getFollowings().size() > 0) {
                    Intent following = new Intent(this, UsersList.class);
                    following.putExtra("usersList", (java.io.Serializable) user.getFollowings());
                    following.putExtra("usersListTitle", getResources().getString(R.string.me_following_title).toLowerCase());
                    startActivity(following);
                }
                break;

            case R.id.ib_tb_back:
                // Closes this screen, then plays the reverse of the entry transition chosen in
                // onCreate.
                onBackPressed();

                if (getIntent().hasExtra("ActivityAnimation")) {
                    if (getIntent().getStringExtra("ActivityAnimation").equals("LeftRight"))
                        overridePendingTransition(R.anim.left_in, R.anim.right_out);
                    else
                        overridePendingTransition(R.anim.bottom_in, R.anim.top_out);
                }
                break;

            default:
                break;
        }
    }

    /**
     * The button shows a grey loading state until the follow request succeeds and the profile
     * reload redraws it through setView, or until it fails.
     */
    private void followOrUnfollow() {
        TextView tv = ((TextView) findViewById(R.id.tv_user_detail_follow));
        tv.setBackgroundResource(R.drawable.bg_borders_grey);
        tv.setTextColor(getResources().getColor(R.color.wos_grey));
        tv.setText(R.string.user_detail_loading);

        String url = "";

        // Follow or unfollow is decided from the current follower list: if WOS.user is already a
        // follower, the unfollow endpoint is used.
        if (user.getFollowers().contains(WOS.user))
            // Unfollow
            url += WoSDatas.urlUnfollow;
        else
            // Follow
            url += WoSDatas.urlFollow;

        // The path is the profile's id, then the signed-in user's id; e.g. profile "42" and own id
        // "7" append "/42/7".
        url += "/" + user.getId() + "/" + WOS.user.getId();

        Log.d("URL", url);

        WoSClient.get(url, new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {

                try {
                    JSONObject resp = new JSONObject(new String(responseBody));

                    // The response carries the signed-in user, which replaces WOS.user so that
                    // later checks, such as the follower test in setView, see the new state.
                    WOS.user = new User(resp.getJSONObject("user"));

                    // Reloads this profile so its follower count and button come from the server;
                    // the button leaves its loading state when that reload's onFinish calls
                    // setView.
                    getUser(user.getId());

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                error.printStackTrace();
                // nothing changed: the button shows the state it had again
                setFollowTvStyle(user.getFollowers().contains(WOS.user));
            }
        });
    }

    /**
     * Fetches urlUsers + "/" + id and parses the response's "user" object into the user field.
     */
    private void getUser(String id) {
        WoSClient.get(WoSDatas.urlUsers + "/" + id, new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {

                try {
                    JSONObject resp = new JSONObject(new String(responseBody));

                    user = new User(resp.getJSONObject("user"));

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                error.printStackTrace();
            }

            // onFinish runs after either outcome, so setView also runs after a failed reload and
            // then redraws the previously loaded user.
            @Override
            public void onFinish() {
                super.onFinish();

                // The user stays null when the first load failed
                if (user != null)
                    setView();
            }
        });
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Intent i = new Intent(this, SelfieDetail.class);
        i.putExtra("ActivityAnimation", "LeftRight");
        // Passes the whole selfie list and the tapped index so SelfieDetail can open at that
        // selfie; the cast needs the list to be Serializable.
        i.putExtra("selfieDetail", (java.io.Serializable) user.getSelfies());
        i.putExtra("selfieDetailPos", position);
        startActivity(i);
    }

    /**
     * Reads user.getSelfies() on every call and keeps no copy of its own; setView builds a new
     * adapter after each reload.
     */
    private class UserDetailGridAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return user.getSelfies().size();
        }

        @Override
        public Selfie getItem(int position) {
            return user.getSelfies().get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            final Selfie current = getItem(position);
            CategoryImageView imageView;

            // Reuses a recycled cell when one is offered. A new cell fills the column width, takes
            // its height from its content, and crops the image to fill.
            if (convertView == null) {
                imageView = new CategoryImageView(UserDetail.this);
                imageView.setLayoutParams(new GridView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            } else
                imageView = (CategoryImageView) convertView;


            // Thumbnail lookup order: memory cache first, then the disk cache. If the disk load
            // reports an error, WoShHelper.loadAndCacheImage is called with the placeholder
            // drawable.
            final Bitmap bm = WOS.getBitmapFromMemCache(current.getThumb());

            if (bm != null) {
                Log.d("cache", "from memory cache " + current.getThumb());

                imageView.setImageBitmap(bm);
            } else {
                WoShHelper.loadImageFromDiskCache(UserDetail.this, current.getThumb(), imageView, new WoShHelper.LoadingCallback() {

                    @Override
                    public void onError() {
                        Log.d("cache", "onError");
                        WoShHelper.loadAndCacheImage(UserDetail.this, current.getThumb(), imageView, getResources().getDrawable(R.drawable.wos_placeholder), null);
                    }

                    @Override
                    public void onCompleted() {
                    }
                });
            }
            return imageView;
        }
    }
}
