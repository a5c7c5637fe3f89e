/*
 * Shows the users the current account follows as a pull-to-refresh list built from a JSON
 * response. Each onResume and each swipe refresh starts a request through WoSClient. The response
 * handler parses the users array into a list of its own and, when the request ends, makes it the
 * fragment's following list. It then switches between the list and an empty-state text, hides the
 * progress overlay and stops the refresh spinner. FollowingAdapter reads that shared list to bind
 * rows showing avatar, name, location, selfie count and a strip of thumbnails that open
 * SelfieDetail or UserDetail when tapped.
 */
package kd.lanoosphere.wallofselfies;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Space;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import java.io.Serializable;
import java.util.LinkedList;
import java.util.List;

import kd.lanoosphere.wallofselfies.R;
import kd.lanoosphere.wallofselfies.beans.Selfie;
import kd.lanoosphere.wallofselfies.beans.User;
import kd.lanoosphere.wallofselfies.beans.WOS;
import kd.lanoosphere.wallofselfies.helper.WoSClient;
import kd.lanoosphere.wallofselfies.helper.WoShHelper;
import kd.lanoosphere.wallofselfies.selfie.SelfieDetail;
import kd.lanoosphere.wallofselfies.uiElements.AvatarFrameLayout;
import kd.lanoosphere.wallofselfies.user.UserDetail;
import kd.lanoosphere.wallofselfies.data.WoSDatas;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Following extends Fragment implements SwipeRefreshLayout.OnRefreshListener
{
    /**
     * Replaced as a whole by each finished load and read by FollowingAdapter; it stays null until
     * the first load finishes.
     */
    private List<User> following;
    /**
     * True until the first onResume, which leaves the progress overlay as the layout inflated it;
     * later resumes show the overlay again before reloading.
     */
    private boolean isFirstLaunch;
    private ListView lv;
    private SwipeRefreshLayout swipeRefresh;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Log.d("Following", "onCreate");
        isFirstLaunch = true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View v = inflater.inflate(R.layout.fragment_following, container, false);

        ProgressBar pb = (ProgressBar) v.findViewById(R.id.pb_following);
        // SRC_IN keeps the spinner's shape and replaces its colour with the app colour.
        pb.getIndeterminateDrawable().setColorFilter(getResources().getColor(R.color.wos_blue), android.graphics.PorterDuff.Mode.SRC_IN);

        swipeRefresh = (SwipeRefreshLayout) v.findViewById(R.id.srl_following);
        swipeRefresh.setColorSchemeResources(R.color.wos_blue, R.color.wos_grey);
        // A swipe calls onRefresh, which reloads without showing the progress overlay; the spinner
        // is stopped in the load's onFinish.
        swipeRefresh.setOnRefreshListener(this);

        return v;
    }

    @Override
    public void onResume()
    {
        super.onResume();

        if (!isFirstLaunch)
        {
            ViewGroup progressSupport = (ViewGroup) getView().findViewById(R.id.rl_following_progress);
            if (progressSupport.getVisibility() == View.GONE)
            {
                progressSupport.setVisibility(View.VISIBLE);
            }
        }
        else
        {
            isFirstLaunch = false;
        }

        // Reloads on every resume, so returning from SelfieDetail or UserDetail fetches the list
        // again.
        getFollowing();
    }

    private void getFollowing()
    {
        // The HTTP library calls onStart before the request and onFinish after onSuccess or
        // onFailure, so the view update in onFinish runs whatever the outcome.
        WoSClient.get(WoSDatas.urlFollowing, new AsyncHttpResponseHandler()
        {
            // This load's own list, shown at its end, so the list on screen and another load's list
            // stay untouched until then
            private List<User> loaded;

            @Override
            public void onStart()
            {
                super.onStart();

                loaded = new LinkedList<>();
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody)
            {
                try
                {
                    // The body must be a JSON object whose users array holds objects that each
                    // wrap the user under a user key.
                    JSONObject jsonObject = new JSONObject(new String(responseBody));
                    JSONArray users = jsonObject.getJSONArray("users");
                    if (users.length() > 0)
                    {
                        for(int i = 0; i < users.length(); i++)
                        {
                            loaded.add(new User(users.getJSONObject(i).getJSONObject("user")));
                        }
                    }
                }
                catch (JSONException e)
                {
                    // Parse errors are only logged; users added before the error stay in loaded
                    // and are still shown by onFinish.
                    e.printStackTrace();
                }
            }

            // Nothing happens here, so a failed request leaves loaded empty and onFinish shows the
            // no-followings text.
            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error)
            {

            }

            @Override
            public void onFinish()
            {
                super.onFinish();
                // The list is swapped even when the view is gone; when two loads overlap, the one
                // that finishes last decides what is shown.
                following = loaded;

                // getView is null once the fragment's view is destroyed, for example when the
                // screen is left before the response arrives; then no widgets are touched.
                if (getView() != null)
                {
                    if (following.size() == 0)
                    {
                        getView().findViewById(R.id.lv_following).setVisibility(View.GONE);
                        getView().findViewById(R.id.tv_followings_no_followings).setVisibility(View.VISIBLE);

                        ViewGroup progressSupport = (ViewGroup) getView().findViewById(R.id.rl_following_progress);
                        if (progressSupport.getVisibility() == View.VISIBLE)
                        {
                            progressSupport.setVisibility(View.GONE);
                        }
                    }
                    else
                    {
                        getView().findViewById(R.id.lv_following).setVisibility(View.VISIBLE);
                        getView().findViewById(R.id.tv_followings_no_followings).setVisibility(View.GONE);
                        lv = (ListView) getView().findViewById(R.id.lv_following);
                        // A new adapter per load rebinds all rows to the current list instead of
                        // notifying the old adapter.
                        lv.setAdapter(new FollowingAdapter());

                        ViewGroup progressSupport = (ViewGroup) getView().findViewById(R.id.rl_following_progress);
                        if (progressSupport.getVisibility() == View.VISIBLE)
                        {
                            progressSupport.setVisibility(View.GONE);
                        }
                    }

                    // Ends the pull-to-refresh animation; after a resume load, where none was
                    // running, this has no visible effect.
                    if (swipeRefresh != null)
                    {
                        swipeRefresh.setRefreshing(false);
                    }
                }
            }
        });
    }

    @Override
    public void onRefresh()
    {
        getFollowing();
    }

    private class FollowingAdapter extends BaseAdapter
    {
        @Override
        public int getCount()
        {
            return following.size();
        }

        @Override
        public User getItem(int position)
        {
            return following.get(position);
        }

        @Override
        public long getItemId(int position)
        {
            // Every row reports id 0, so item ids cannot tell rows apart.
            return 0;
        }

        /**
         * Recycles rows through the Holder kept in the view's tag, then rebinds every field and
         * listener, since a recycled row still holds the previous user's content.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            final Holder holder;

            final LayoutInflater inflater = LayoutInflater.from(getActivity());

            final User current = getItem(position);

            if (convertView == null)
            {
                convertView = inflater.inflate(R.layout.item_following, parent, false);

                holder = new Holder();
                holder.aflFollowing = (AvatarFrameLayout) convertView.findViewById(R.id.afl_following);
                holder.tvUser = (TextView) convertView.findViewById(R.id.tv_following_user);
                holder.tvLocation = (TextView) convertView.findViewById(R.id.tv_following_location);
                holder.tvNbSelfies = (TextView) convertView.findViewById(R.id.tv_following_nb_selfies);
                holder.llSelfies = (LinearLayout) convertView.findViewById(R.id.ll_following_selfies);

                convertView.setTag(holder);
            }
            else
            {
                holder = (Holder) convertView.getTag();
            }

            holder.aflFollowing.setUser(current);

            holder.tvUser.setText(current.getDisplayName());

            // The literal string null marks a missing value: with both missing the row shows @
            // plus the display name, with one missing only the other, and location L with country
            // C gives "L, C".
            if (current.getLocation().equals("null") && current.getCountry().equals("null"))
            {
                holder.tvLocation.setText("@" + current.getDisplayName());
            }
            else if (current.getCountry().equals("null"))
            {
                holder.tvLocation.setText(current.getLocation());
            }
            else if (current.getLocation().equals("null"))
            {
                holder.tvLocation.setText(current.getCountry());
            }
            else
            {
                holder.tvLocation.setText(current.getLocation() + ", " + current.getCountry());
            }

            // The wording follows the number shown, getSelfiesCount, not the size of the loaded list.
            if (current.getSelfiesCount() <= 1)
            {
                // Counts of 0 and 1 both land here, so zero reads "0 selfie".
                holder.tvNbSelfies.setText(String.valueOf(current.getSelfiesCount()) + " selfie");
            }
            else if (current.getSelfiesCount() > 1)
            {
                holder.tvNbSelfies.setText(String.valueOf(current.getSelfiesCount()) + " selfies");
            }

            // A recycled row keeps the previous user's thumbnails, so the strip is cleared before
            // refilling.
            holder.llSelfies.removeAllViews();
            for(final Selfie selfie : current.getSelfies())
            {
                final ImageView iv = new ImageView(getActivity());
                // Each thumbnail is a 100dp center-cropped square followed by a 10dp Space, so the
                // strip's children alternate image, spacer, image, spacer.
                float dimen = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 100, getResources().getDisplayMetrics());
                iv.setLayoutParams(new LinearLayout.MarginLayoutParams((int) dimen, (int) dimen));
                iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
                Space space = new Space(getActivity());
                space.setLayoutParams(new LinearLayout.LayoutParams((int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getResources().getDisplayMetrics())), LinearLayout.LayoutParams.MATCH_PARENT));

                // Lookup order is memory cache, then disk cache, and only when the disk load
                // reports an error, loadAndCacheImage with the placeholder drawable.
                Bitmap bm = WOS.getBitmapFromMemCache(selfie.getThumb());
                if (bm != null)
                {
                    iv.setImageBitmap(bm);
                }
                else
                {
                    WoShHelper.loadImageFromDiskCache(getActivity(), selfie.getThumb(), iv, new WoShHelper.LoadingCallback()
                    {
                        @Override
                        public void onError()
                        {
                            Log.d("cache", "onError");
                            WoShHelper.loadAndCacheImage(getActivity(), selfie.getThumb(), iv, getResources().getDrawable(R.drawable.wos_placeholder), null);
                        }

                        @Override
                        public void onCompleted()
                        {

                        }
                    });
                }

                holder.llSelfies.addView(iv);
                holder.llSelfies.addView(space);

                iv.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        // Position among the selfies, not counting the spacer views
                        int index = holder.llSelfies.indexOfChild(v);
                        // Each earlier child that is a Space lowers the index by one; the third
                        // thumbnail sits at child 4 (image, space, image, space, image), two
                        // spacers precede it, and the index becomes 2.
                        for(int i = 0; i < holder.llSelfies.indexOfChild(v); i++)
                        {
                            if (holder.llSelfies.getChildAt(i) instanceof Space)
                            {
                                index--;
                            }
                        }

                        Intent i = new Intent(getActivity(), SelfieDetail.class);
                        i.putExtra("ActivityAnimation", "TopBottom");
                        // The whole selfie list plus the tapped position is passed; the cast
                        // requires the list returned by getSelfies to be Serializable at runtime.
                        i.putExtra("selfieDetail", (Serializable) current.getSelfies());
                        i.putExtra("selfieDetailPos", index);
                        startActivity(i);
                    }
                });
            }

            // The listener is set again on each bind, so a recycled row opens the user it
            // currently shows.
            convertView.findViewById(R.id.ll_following_user_details).setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    Intent i = new Intent(getActivity(), UserDetail.class);
                    i.putExtra("userDetail", current.getId());
                    i.putExtra("ActivityAnimation", "TopBottom");
                    startActivity(i);
                }
            });

            return convertView;
        }

        /**
         * Views looked up once per inflated row and reused through the row's tag.
         */
        class Holder
        {
            AvatarFrameLayout aflFollowing;
            TextView tvUser;
            TextView tvLocation;
            TextView tvNbSelfies;
            LinearLayout llSelfies;
        }
    }
}
