/*
 * Shows a titled list of users passed in by the caller, such as UserDetail's follower and
 * following lists, with an avatar and display name on each row. onCreate reads the list and the
 * title from the intent extras and binds UsersListAdapter. Tapping a row opens UserDetail for that
 * user's id, and the toolbar back button closes the screen with a reverse slide.
 */
package kd.lanoosphere.wallofselfies.user;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

import kd.lanoosphere.wallofselfies.R;
import kd.lanoosphere.wallofselfies.beans.User;
import kd.lanoosphere.wallofselfies.helper.WoShHelper;
import kd.lanoosphere.wallofselfies.uiElements.AvatarFrameLayout;

public class UsersList extends ActionBarActivity implements View.OnClickListener, AdapterView.OnItemClickListener {

    private Toolbar toolbar;

    /**
     * Filled from the "usersList" extra; the adapter and item clicks index into it directly.
     */
    private List<User> users;
    private ListView lv;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Reuses the likes-list layout, so the list view is found under its lv_selfie_likes id.
        setContentView(R.layout.activity_selfie_detail_likes);

        // Getting the toolbar
        toolbar = (Toolbar) findViewById(R.id.actionBar);

        // Bind click listener
        toolbar.findViewById(R.id.ib_tb_back).setOnClickListener(this);

        // Setting the title
        String title = getIntent().getStringExtra("usersListTitle");
        ((TextView) toolbar.findViewById(R.id.tv_tb_title)).setText(Html.fromHtml(WoShHelper.formatTitle(title)));
        setSupportActionBar(toolbar);

        users = (List<User>) getIntent().getSerializableExtra("usersList");
        lv = (ListView) findViewById(R.id.lv_selfie_likes);
        lv.setAdapter(new UsersListAdapter());
        lv.setOnItemClickListener(this);

        // Entry always slides in from the right, matching the left-in, right-out exit in onClick.
        overridePendingTransition(R.anim.right_in, R.anim.left_out);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.ib_tb_back) {
            onBackPressed();
            overridePendingTransition(R.anim.left_in, R.anim.right_out);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        User selected = users.get(position);
        Intent i = new Intent(this, UserDetail.class);
        // Only the id is passed, and UserDetail reloads the full user. No ActivityAnimation extra
        // is set, so UserDetail keeps the default transition.
        i.putExtra("userDetail", selected.getId());
        startActivity(i);
    }

    private class UsersListAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return users.size();
        }

        @Override
        public User getItem(int position) {
            return users.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Rows have no stable ids; positions index users directly.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            LayoutInflater inflater = LayoutInflater.from(UsersList.this);
            User current = getItem(position);
            Holder holder;

            // Row views are looked up once per inflated row and kept in a Holder set as the tag,
            // so recycled rows skip findViewById.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.item_selfie_user_list, parent, false);

                holder = new Holder();
                holder.flUser               = (AvatarFrameLayout) convertView.findViewById(R.id.fl_selfie_likes_views_avatar_user);
                holder.tvUser               = (TextView) convertView.findViewById(R.id.tv_selfie_likes_views_user);

                convertView.setTag(holder);
            } else
                holder = (Holder) convertView.getTag();

            Log.d("user", current.toString());

            // Both views are set on every call, because a recycled row still shows the user it
            // held before.
            holder.flUser.setUser(current);
            holder.tvUser.setText(current.getDisplayName());

            return convertView;
        }

        private class Holder {
            AvatarFrameLayout flUser;
            TextView tvUser;
        }
    }
}
