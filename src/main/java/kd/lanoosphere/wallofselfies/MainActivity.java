/*
 * Four pages are stacked in the layout, and showPage makes one visible and styles its tab. The
 * News, Following and Me fragments are added once, and after a recreation they are found again by
 * their tags. The category grid reads WOS.categories, and onResume reads WOS.user, so both must be
 * set before this activity runs. Tapping a category opens SelfiesGrid for it. Each resume fetches
 * the unread counts, stores them in WOS and refreshes the News titles while that fragment has a
 * view.
 */
package kd.lanoosphere.wallofselfies;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import kd.lanoosphere.wallofselfies.beans.Category;
import kd.lanoosphere.wallofselfies.beans.WOS;
import kd.lanoosphere.wallofselfies.camera.CameraPreviewActivity;
import kd.lanoosphere.wallofselfies.data.WoSDatas;
import kd.lanoosphere.wallofselfies.helper.WoSClient;
import kd.lanoosphere.wallofselfies.search.SearchActivity;
import kd.lanoosphere.wallofselfies.selfie.SelfiesGrid;
import kd.lanoosphere.wallofselfies.uiElements.CategoryImageView;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Main screen opened after login: the wall of categories and the News, Following and Me pages,
 * one shown at a time, plus the camera and search controls.
 */
public class MainActivity extends ActionBarActivity implements View.OnClickListener, AdapterView.OnItemClickListener {

    /**
     * These tags let the fragments added on first creation be found again after the activity is
     * recreated.
     */
    private static final String TAG_NEWS = "news";
    private static final String TAG_FOLLOWING = "following";
    private static final String TAG_ME = "me";

    /**
     * onResume keeps this reference so it can refresh the News titles. After a recreation it comes
     * from the fragment manager.
     */
    private News news;
    /**
     * tabs[i] and pages[i] belong together. showPage matches a tab id by its index and toggles the
     * page at the same index, so both arrays must keep the same order and length.
     */
    private int[] tabs = {R.id.tv_main_wall, R.id.tv_main_news, R.id.tv_main_following, R.id.tv_main_me};
    private int[] pages = {R.id.fl_main_wall, R.id.fl_main_news, R.id.fl_main_following, R.id.fl_main_me};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        FragmentManager fm = getSupportFragmentManager();
        // Fragments are added only on first creation. After a recreation the fragment manager has
        // already restored them, and adding them again would stack duplicates in each container.
        if (savedInstanceState == null) {
            news = new News();
            fm.beginTransaction()
                    .add(R.id.fl_main_news, news, TAG_NEWS)
                    .add(R.id.fl_main_following, new Following(), TAG_FOLLOWING)
                    .add(R.id.fl_main_me, new Me(), TAG_ME)
                    .commit();
        } else {
            // Without this lookup, news would stay null after a recreation and the unread refresh
            // would never update the titles.
            news = (News) fm.findFragmentByTag(TAG_NEWS);
        }

        // Each tab click reaches the default branch of onClick, which passes the tab id to
        // showPage.
        for (int id : tabs) {
            findViewById(id).setOnClickListener(this);
        }
        findViewById(R.id.tv_main_camera).setOnClickListener(this);
        findViewById(R.id.tv_main_search).setOnClickListener(this);

        GridView gv = (GridView) findViewById(R.id.gv_main_categories);
        gv.setAdapter(new CategoryAdapter());
        gv.setOnItemClickListener(this);

        // The wall is the page shown at start.
        showPage(R.id.tv_main_wall);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The request path ends with the signed-in user's id, so WOS.user must not be null here.
        WoSClient.get(WoSDatas.urlUnread + "/" + WOS.user.getId(), new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                try {
                    JSONObject resp = new JSONObject(new String(responseBody));
                    // A missing key throws out of this block, and counters already read stay
                    // updated. For example, if selfies is present but events is absent, only
                    // unreadSelfies changes.
                    WOS.unreadSelfies = resp.getInt(WoSDatas.selfies);
                    WOS.unreadEvents = resp.getInt("events");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // The answer can arrive before the fragment has a view or after it has lost one,
                // so the titles are refreshed only while a view exists.
                if (news != null && news.getView() != null) {
                    news.updateTitles();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                Log.d("MainActivity", "unread failed: " + statusCode);
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_main_camera:
                Intent camera = new Intent(this, CameraPreviewActivity.class);
                camera.putExtra(WoSDatas.cameraStateIntentKey, WoSDatas.cameraStateSelfie);
                startActivity(camera);
                break;
            case R.id.tv_main_search:
                startActivity(new Intent(this, SearchActivity.class));
                break;
            // Only the tabs, camera and search use this listener, so any other id here is a tab.
            default:
                showPage(v.getId());
                break;
        }
    }

    /**
     * Shows the page of the given tab and hides the others; the active tab is drawn white on
     * blue, the others grey on white.
     */
    private void showPage(int tabId) {
        // Every tab is visited, so exactly the matching page is VISIBLE and all the others are
        // GONE. An id that matches no tab hides every page.
        for (int i = 0; i < tabs.length; i++) {
            TextView tv = (TextView) findViewById(tabs[i]);
            if (tabs[i] == tabId) {
                findViewById(pages[i]).setVisibility(View.VISIBLE);
                tv.setTextColor(Color.WHITE);
                tv.setBackgroundColor(getResources().getColor(R.color.wos_blue));
            } else {
                findViewById(pages[i]).setVisibility(View.GONE);
                tv.setTextColor(getResources().getColor(R.color.wos_grey));
                tv.setBackgroundColor(Color.WHITE);
            }
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The position indexes WOS.categories directly, the same list the adapter draws from.
        Category category = WOS.categories.get(position);
        Intent i = new Intent(this, SelfiesGrid.class);
        i.putExtra(WoSDatas.categoryDetailTypeIntentKey, WoSDatas.typeCategory);
        i.putExtra(WoSDatas.categoryDetailIntentKey, category.getId());
        i.putExtra(WoSDatas.animIntentKey, WoSDatas.animTopBottom);
        startActivity(i);
    }

    /**
     * The adapter reads WOS.categories on each call and keeps no copy of it.
     */
    private class CategoryAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return WOS.categories.size();
        }

        @Override
        public Category getItem(int position) {
            return WOS.categories.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position doubles as the item id, because categories are only addressed by their
            // index in WOS.categories.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled row is reused as it is. Only an empty slot inflates a new row.
            if (convertView == null) {
                convertView = LayoutInflater.from(MainActivity.this).inflate(R.layout.item_main_category, parent, false);
            }
            Category category = getItem(position);
            CategoryImageView civ = (CategoryImageView) convertView.findViewById(R.id.civ_main_category);
            // This is the cover map's thumb entry. A category whose cover lacks it passes null to
            // setCover.
            civ.setCover(category.getCover().get(WoSDatas.catThumb));
            civ.setImages(category.getImages(), MainActivity.this);
            ((TextView) convertView.findViewById(R.id.tv_main_category)).setText(category.getName());
            return convertView;
        }
    }
}
