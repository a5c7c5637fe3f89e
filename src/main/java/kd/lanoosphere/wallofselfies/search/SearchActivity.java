/*
 * Sends the user's text to the search URL and shows the tags and users that come back in one list.
 * A tap opens a tag's selfie grid or a user's detail page. results is shared by the HTTP callback,
 * the adapter and onItemClick. The callback swaps in a new list and notifies the adapter, and the
 * adapter and the tap handler both read by the same position, so tags come before users in both.
 * Entering and leaving by the toolbar back button play matching slide animations.
 */
package kd.lanoosphere.wallofselfies.search;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.List;

import kd.lanoosphere.wallofselfies.R;
import kd.lanoosphere.wallofselfies.beans.Tag;
import kd.lanoosphere.wallofselfies.beans.User;
import kd.lanoosphere.wallofselfies.data.WoSDatas;
import kd.lanoosphere.wallofselfies.helper.WoSClient;
import kd.lanoosphere.wallofselfies.helper.WoShHelper;
import kd.lanoosphere.wallofselfies.selfie.SelfiesGrid;
import kd.lanoosphere.wallofselfies.user.UserDetail;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Searches tags and users by text. The "searchActivity" extra, when given, prefills the field and
 * searches at once; otherwise the keyboard's search action starts it. Results are one list: the
 * tags first, then the users.
 */
public class SearchActivity extends ActionBarActivity implements View.OnClickListener, AdapterView.OnItemClickListener {

    private Toolbar toolbar;
    private EditText etSearch;
    private ListView lvSearch;
    // Holds Tag and User objects.
    private List<Object> results;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);

        toolbar = (Toolbar) findViewById(R.id.actionBar);
        toolbar.findViewById(R.id.ib_tb_back).setOnClickListener(this);
        toolbar.findViewById(R.id.ib_tb_right).setVisibility(View.INVISIBLE);
        ((TextView) toolbar.findViewById(R.id.tv_tb_title)).setText(Html.fromHtml(WoShHelper.formatTitle(getResources().getString(R.string.search_title))));
        // Also installs the toolbar as this activity's support action bar, which the pre-app
        // screens do not do.
        setSupportActionBar(toolbar);

        // results is replaced as a whole on each successful answer, never edited in place. It only
        // ever holds Tag or User objects, which getView and onItemClick rely on when they treat
        // anything that is not a Tag as a User.
        results = new ArrayList<>();
        lvSearch = (ListView) findViewById(R.id.lv_search);
        lvSearch.setAdapter(new SearchAdapter());
        lvSearch.setOnItemClickListener(this);

        etSearch = (EditText) findViewById(R.id.et_search);
        etSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the keyboard's search action starts a search; typing alone sends nothing.
                // Returning true consumes the action.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    search(etSearch.getText().toString());
                    return true;
                }
                return false;
            }
        });

        // A word passed by the caller is both shown in the field and searched at once, without
        // waiting for the keyboard action.
        String word = getIntent().getStringExtra(WoSDatas.searchActivityIntentKey);
        if (word != null) {
            etSearch.setText(word);
            search(word);
        }

        // Slides this screen in from the right; onClick plays the reverse slide when leaving.
        overridePendingTransition(R.anim.right_in, R.anim.left_out);
    }

    /**
     * GETs urlSearch/{text} and lists the tags and users found. A blank text searches nothing.
     */
    private void search(String text) {
        // tags show as #word: a '#' would cut the URL short, the word alone finds the tag
        text = text.replace("#", "").trim();
        // A text made only of '#' and spaces, such as "# ", becomes empty here, and no request is
        // sent.
        if (text.length() == 0) {
            return;
        }
        toolbar.findViewById(R.id.pb_tb_right).setVisibility(View.VISIBLE);
        // Uri.encode escapes spaces and reserved characters so the text stays one path segment;
        // for example, "red car" is sent as red%20car.
        WoSClient.get(WoSDatas.urlSearch + "/" + Uri.encode(text), new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                // Filled into a fresh list, so if parsing stops partway (for example, the "users"
                // key is missing) the tags read so far are still shown.
                List<Object> found = new ArrayList<>();
                try {
                    JSONObject resp = new JSONObject(new String(responseBody));
                    JSONArray tags = resp.getJSONArray("tags");
                    for (int i = 0; i < tags.length(); i++) {
                        found.add(new Tag(tags.getJSONObject(i).getJSONObject(WoSDatas.tag)));
                    }
                    JSONArray users = resp.getJSONArray("users");
                    for (int i = 0; i < users.length(); i++) {
                        found.add(new User(users.getJSONObject(i).getJSONObject(WoSDatas.user)));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // The adapter reads results on each call, so assigning a new list and notifying it
                // is enough to redraw.
                results = found;
                ((BaseAdapter) lvSearch.getAdapter()).notifyDataSetChanged();
                // The "no result" message shows only when the answer yields no tags and no users.
                findViewById(R.id.tv_search_no_result).setVisibility(results.size() == 0 ? View.VISIBLE : View.GONE);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                // On failure the previous results stay on screen, and onFinish still hides the
                // spinner.
                Log.d("SearchActivity", "search failed: " + statusCode);
            }

            @Override
            public void onFinish() {
                // onFinish runs after either success or failure, so the progress indicator is
                // hidden on both paths.
                super.onFinish();
                toolbar.findViewById(R.id.pb_tb_right).setVisibility(View.GONE);
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ib_tb_back:
                onBackPressed();
                // Called after onBackPressed so the exit plays the reverse slide. The system back
                // key does not pass through here.
                overridePendingTransition(R.anim.left_in, R.anim.right_out);
                break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Object item = results.get(position);
        if (item instanceof Tag) {
            Intent i = new Intent(this, SelfiesGrid.class);
            i.putExtra(WoSDatas.categoryDetailTypeIntentKey, WoSDatas.typeTag);
            // The type extra tells SelfiesGrid that the object passed is a tag.
            i.putExtra(WoSDatas.categoryDetailIntentKey, (Tag) item);
            i.putExtra(WoSDatas.animIntentKey, WoSDatas.animLeftRight);
            startActivity(i);
        } else {
            Intent i = new Intent(this, UserDetail.class);
            // Only the user's id is passed, not the User object.
            i.putExtra(WoSDatas.userDetailIntentKey, ((User) item).getId());
            i.putExtra(WoSDatas.animIntentKey, WoSDatas.animLeftRight);
            startActivity(i);
        }
    }

    private class SearchAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return results.size();
        }

        @Override
        public Object getItem(int position) {
            return results.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Positions serve as ids, so an id refers to a different item once results is
            // replaced.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Rows are reused, so every view set below is set again for each position.
            if (convertView == null) {
                convertView = LayoutInflater.from(SearchActivity.this).inflate(R.layout.item_search, parent, false);
            }
            TextView tvTitle = (TextView) convertView.findViewById(R.id.tv_search_item_title);
            TextView tvSub = (TextView) convertView.findViewById(R.id.tv_search_item_sub);
            Object item = getItem(position);
            if (item instanceof Tag) {
                // Tags are shown with a leading '#', which search() strips again if that text is
                // searched.
                tvTitle.setText("#" + ((Tag) item).getText());
                tvSub.setVisibility(View.GONE);
            } else {
                User user = (User) item;
                tvTitle.setText(user.getDisplayName());
                tvSub.setText(user.getUsername());
                // Visibility is reset on each user row because a reused view may come from a tag
                // row where the subtitle was hidden.
                tvSub.setVisibility(View.VISIBLE);
            }
            return convertView;
        }
    }
}
