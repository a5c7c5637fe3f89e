/*
 * Shows two lists the user switches between with a ViewSwitcher: selfies from the accounts the
 * user follows, and notifications about likes, comments and follows. getNews asks WoSClient for a
 * growing number of selfies and replaces news with each non-empty reply. Its onFinish then toggles
 * the empty or list views and binds NewsAdapter. NewsAdapter starts the next, larger request when
 * the row before last is bound, and the pageLoading and allPageLoaded flags stop repeats.
 * getNotifs loads all events for WOS.user into notifs, which EventAdapter draws as follow rows or
 * like/comment rows. Follow buttons go through followOrUnfollow, which replaces the global
 * WOS.user with the server's copy.
 */
package kd.lanoosphere.wallofselfies;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.loopj.android.http.AsyncHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import kd.kdApp.kdlib.uiElements.KDImageView;
import kd.lanoosphere.wallofselfies.beans.Event;
import kd.lanoosphere.wallofselfies.beans.Selfie;
import kd.lanoosphere.wallofselfies.beans.User;
import kd.lanoosphere.wallofselfies.beans.WOS;
import kd.lanoosphere.wallofselfies.helper.WoSClient;
import kd.lanoosphere.wallofselfies.helper.WoShHelper;
import kd.lanoosphere.wallofselfies.selfie.SelfieDetail;
import kd.lanoosphere.wallofselfies.uiElements.AvatarFrameLayout;
import kd.lanoosphere.wallofselfies.uiElements.CategoryImageView;
import kd.lanoosphere.wallofselfies.user.UserDetail;
import kd.lanoosphere.wallofselfies.data.WoSDatas;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One object serves as refresh listener for both swipe layouts, click listener for the two tab
 * titles, and item listener for the notifications list only.
 */
public class News extends Fragment implements SwipeRefreshLayout.OnRefreshListener, View.OnClickListener, AdapterView.OnItemClickListener {

    /**
     * lvNotifs is found in onCreateView, but lvNews is only looked up in getNews's onFinish once a
     * non-empty reply has arrived.
     */
    private ListView lvNews, lvNotifs;
    private SwipeRefreshLayout swipeRefreshNews, swipeRefreshNotifs;
    /**
     * Adapters read these fields on every call, so when a reply swaps in a new list,
     * notifyDataSetChanged makes them see it.
     */
    private List<Selfie> news;
    private List<Event> notifs;
    /**
     * Starts at 0, so the first getNews call asks for 15.
     */
    private int selfiesRequested = 0;
    private final int SELFIES_PER_LOAD = 15;
    /**
     * Once set, this flag stops paging from the list and stops selfiesRequested from growing.
     */
    private boolean allPageLoaded;
    /**
     * Set while a page request is on its way, so binding the row before last again asks no more.
     */
    private boolean pageLoading;
    private TextView tvNews, tvNotifs;
    /**
     * Decides which list onRefresh reloads and which tab updateTV highlights; onCreateView resets
     * it to STATE_SELFIES.
     */
    private int currentState;
    /**
     * The selfies page comes first and the notifications page second: the notifications tab uses
     * showNext and the selfies tab uses showPrevious.
     */
    private ViewSwitcher vs;
    private static final int STATE_SELFIES = 0;
    private static final int STATE_NOTIFICATIONS = 1;

    /**
     * Codes compared with Event.type; a value matching none of them gets a like/comment row with
     * no subtitle text and does nothing when tapped.
     */
    private static final int EVENT_TYPE_LIKE = 1;
    private static final int EVENT_TYPE_COMMENT = 2;
    private static final int EVENT_TYPE_FOLLOW = 3;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        news = new LinkedList<>();
        notifs = new LinkedList<>();
        allPageLoaded = false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflated without attaching; the Fragment framework adds the returned view to container.
        View v = inflater.inflate(R.layout.fragment_news, container, false);

        vs = (ViewSwitcher) v.findViewById(R.id.vs_news);

        ((ProgressBar) v.findViewById(R.id.pb_news)).getIndeterminateDrawable()
                .setColorFilter(getResources().getColor(R.color.wos_blue), android.graphics.PorterDuff.Mode.SRC_IN);

        // The request is asynchronous, so its callbacks run after this method returns and the
        // views below are set up.
        getNews();

        swipeRefreshNews = (SwipeRefreshLayout) v.findViewById(R.id.srl_news);
        swipeRefreshNews.setColorSchemeResources(R.color.wos_blue, R.color.wos_grey);
        // Both layouts share this listener; onRefresh uses currentState to choose what to reload.
        swipeRefreshNews.setOnRefreshListener(News.this);

        swipeRefreshNotifs = (SwipeRefreshLayout) v.findViewById(R.id.srl_news_notif);
        swipeRefreshNotifs.setColorSchemeResources(R.color.wos_blue, R.color.wos_grey);
        swipeRefreshNotifs.setOnRefreshListener(News.this);

        lvNotifs = (ListView) v.findViewById(R.id.lv_news_notif);
        lvNotifs.setOnItemClickListener(this);

        tvNews = (TextView) v.findViewById(R.id.tv_news_selfies);
        tvNotifs = (TextView) v.findViewById(R.id.tv_news_notifications);
        tvNews.setOnClickListener(this);
        tvNotifs.setOnClickListener(this);
        // A freshly inflated ViewSwitcher shows its first child, the selfies page, so the state
        // starts there to match.
        currentState = STATE_SELFIES;

        return v;
    }

    @Override
    public void onResume(){
        super.onResume();
        // Refreshed on every resume so unread counts changed while the fragment was hidden appear
        // in the titles.
        updateTitles();
    }

    /**
     * Appends the count in parentheses when it is positive, e.g. unreadSelfies 3 gives the selfies
     * title followed by " (3)"; zero or below shows the plain title.
     */
    public void updateTitles(){
        if(WOS.unreadSelfies>0){
            tvNews.setText(getResources().getString(R.string.news_selfie_default) + " (" + String.valueOf(WOS.unreadSelfies) +")");
        } else{
            tvNews.setText(R.string.news_selfie_default);
        }

        if(WOS.unreadEvents>0){
            tvNotifs.setText(getResources().getString(R.string.news_notifications_detault) + " (" + String.valueOf(WOS.unreadEvents) +")");
        } else{
            tvNotifs.setText(R.string.news_notifications_detault);
        }
    }

    private void getNews(){
        final List<Selfie> tmp = new LinkedList<Selfie>();
        if (!allPageLoaded) {
            // selfiesRequested is a running item count, not a page number: each call asks the server
            // for 15 more than the last (15, then 30, then 45). Once allPageLoaded is set it stops
            // growing, so a refresh asks for the same count again.
            selfiesRequested = selfiesRequested + SELFIES_PER_LOAD;
        }
        Log.d("tmpnews","selfiesRequested :" + selfiesRequested);
        // Set before the request so NewsAdapter.getView does not start a second one. onFinish,
        // which runs after success or failure, clears it.
        pageLoading = true;
        WoSClient.get(WoSDatas.urlNewsSelfie + "/" + selfiesRequested, new AsyncHttpResponseHandler() {
            @Override
            public void onStart() {
                super.onStart();
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                JSONObject respJsonObject;
                try {
                    respJsonObject = new JSONObject(new String(responseBody));
                    JSONArray selfies = respJsonObject.getJSONArray("selfies");
                    // A short reply means the server has nothing more. For example, asking for 30
                    // and getting 22 stops paging. Getting exactly 30 keeps it on, and the next
                    // request asks for 45.
                    if (selfies.length() < selfiesRequested) {
                        allPageLoaded = true;
                    }
                    if ((selfies.length() > 0)) {
                        for (int i = 0; i < selfies.length(); i++) {
                            // Each array element wraps the selfie fields under a "selfie" key.
                            JSONObject jsonSelfie = selfies.getJSONObject(i).getJSONObject("selfie");
                            Selfie s = new Selfie(jsonSelfie);
                            tmp.add(s);
                        }
                    }
                    // Each response holds every item from the first one up to selfiesRequested, so it
                    // replaces news rather than being appended. An empty response leaves the list
                    // already shown in place.
                    if (tmp.size() > 0) {
                        // Sorted by Selfie's natural ordering; the call compiles only because
                        // Selfie is Comparable.
                        Collections.sort(tmp);
                        news = new LinkedList<>();
                        news.addAll(tmp);
                    }
                    Log.d("tmpnews","tmp : " + tmp.size() + " news : " + news.size());

                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                // On failure news keeps its old content; only onFinish updates the screen.
                error.printStackTrace();
            }

            @Override
            public void onFinish() {
                super.onFinish();
                pageLoading = false;
                // getView() is null once the fragment's view has been destroyed, so the UI work is
                // skipped while news itself stays updated.
                if (getView() != null) {
                    // Hides the page-loading row that NewsAdapter shows when it starts a further
                    // page.
                    getView().findViewById(R.id.rl_selfie_grid_progress_page).setVisibility(View.GONE);
                    Log.d("news",String.valueOf(news.size()));
                    // With no selfies at all the list is hidden and the no-followings message
                    // shown instead.
                    if (news.size() == 0) {
                        getView().findViewById(R.id.lv_news).setVisibility(View.GONE);
                        getView().findViewById(R.id.tv_news_no_followings).setVisibility(View.VISIBLE);
                        ViewGroup progressSupport = (ViewGroup) getView().findViewById(R.id.rl_news_progress);
                        if (progressSupport.getVisibility() == View.VISIBLE) {
                            progressSupport.setVisibility(View.GONE);
                        }
                    } else {
                        getView().findViewById(R.id.lv_news).setVisibility(View.VISIBLE);
                        getView().findViewById(R.id.tv_news_no_followings).setVisibility(View.GONE);
                        // The first non-empty reply attaches the adapter; later replies only
                        // notify it, because it reads the news field directly.
                        lvNews = (ListView) getView().findViewById(R.id.lv_news);
                        if (lvNews.getAdapter() == null) {
                            lvNews.setAdapter(new NewsAdapter());
                        } else {
                            ((NewsAdapter) lvNews.getAdapter()).notifyDataSetChanged();
                        }
                        ViewGroup progressSupport = (ViewGroup) getView().findViewById(R.id.rl_news_progress);
                        if (progressSupport.getVisibility() == View.VISIBLE) {
                            progressSupport.setVisibility(View.GONE);
                        }
                    }
                    if(swipeRefreshNews != null){
                        swipeRefreshNews.setRefreshing(false);
                    }
                }
            }
        });

    }

    /**
     * Fetches every event for the current user in one request, with no paging. It runs when the
     * notifications tab is opened and on pull-to-refresh while that tab is active.
     */
    private void getNotifs(){
        final List<Event> tmp = new LinkedList<Event>();
        WoSClient.get(WoSDatas.urlNews+"/"+WOS.user.getId(), new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                try{
                    JSONObject resp = new JSONObject(new String(responseBody));
                    JSONArray jsonEvents = resp.getJSONArray("events");
                    for(int i = 0; i < jsonEvents.length(); i ++){
                        // Each array element wraps the event fields under an "event" key.
                        JSONObject jsonEvent = jsonEvents.getJSONObject(i).getJSONObject("event");
                        tmp.add(new Event(jsonEvent));
                    }
                    // An empty reply keeps the previous notifications, so the empty message shows
                    // only when none has ever been loaded.
                    if(tmp.size() > 0){
                        notifs = new LinkedList<>();
                        notifs.addAll(tmp);
                    }
                    if(notifs.size() == 0){
                        if(getView() != null)
                            getView().findViewById(R.id.tv_news_no_notif).setVisibility(View.VISIBLE);
                    }else{
                        if(getView() != null)
                            getView().findViewById(R.id.tv_news_no_notif).setVisibility(View.GONE);
                    }

                    // The adapter is attached on the first successful reply, even an empty one, so
                    // later refreshes only need to notify it.
                    if(lvNotifs.getAdapter() == null){
                        lvNotifs.setAdapter(new EventAdapter());
                    }else{
                        ((EventAdapter)lvNotifs.getAdapter()).notifyDataSetChanged();
                    }
                    if(swipeRefreshNotifs != null){
                        swipeRefreshNotifs.setRefreshing(false);
                    }
                }catch (JSONException e){
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                // Stops the spinner on failure too; notifs keeps whatever it held.
                if(swipeRefreshNotifs != null){
                    swipeRefreshNotifs.setRefreshing(false);
                }
            }
        });
    }

    @Override
    public void onRefresh() {
        // Reloads only the list that is currently visible.
        if (currentState == STATE_SELFIES) {
            getNews();
        } else {
            getNotifs();
        }
    }

    @Override
    public void onClick(View v) {
        // Tapping the tab that is already active does nothing, so the switcher is never moved
        // twice in the same direction.
        switch (v.getId()) {
            case R.id.tv_news_selfies:
                if (currentState != STATE_SELFIES) {
                    currentState = STATE_SELFIES;
                    updateTV();
                    vs.setInAnimation(getActivity(), R.anim.left_in);
                    vs.setOutAnimation(getActivity(), R.anim.right_out);
                    vs.showPrevious();
                }
                break;
            case R.id.tv_news_notifications:
                if (currentState != STATE_NOTIFICATIONS) {
                    currentState = STATE_NOTIFICATIONS;
                    // Notifications are fetched again every time this tab is opened, not only on
                    // refresh.
                    getNotifs();
                    updateTV();
                    vs.setInAnimation(getActivity(), R.anim.right_in);
                    vs.setOutAnimation(getActivity(), R.anim.left_out);
                    vs.showNext();
                }
                break;
        }
    }

    /**
     * Highlights the active tab in white on blue and shows the other in grey on white.
     */
    private void updateTV() {
        if (currentState == STATE_SELFIES) {
            tvNews.setTextColor(Color.WHITE);
            tvNews.setBackgroundColor(getResources().getColor(R.color.wos_blue));
            tvNotifs.setTextColor(getResources().getColor(R.color.wos_grey));
            tvNotifs.setBackgroundColor(Color.WHITE);
        } else {
            tvNotifs.setTextColor(Color.WHITE);
            tvNotifs.setBackgroundColor(getResources().getColor(R.color.wos_blue));
            tvNews.setTextColor(getResources().getColor(R.color.wos_grey));
            tvNews.setBackgroundColor(Color.WHITE);
        }
    }

    /**
     * The button is put into a neutral loading state at once. Its final look is set from the
     * server's reply, or back from the current followings when the request fails.
     */
    private void followOrUnfollow(final TextView tv, final User user){
        tv.setBackgroundResource(R.drawable.bg_borders_grey);
        tv.setTextColor(getResources().getColor(R.color.wos_grey));
        tv.setText(R.string.user_detail_loading);
        String url="";
        // The endpoint is chosen from WOS.user's followings at click time: already followed means
        // unfollow, otherwise follow.
        if(WOS.user.getFollowings().contains(user)){
            //Unfollow
            url = url + WoSDatas.urlUnfollow;
        }else{
            //Follow
            url = url + WoSDatas.urlFollow;
        }
        // Path is the chosen endpoint, then the target user's id, then the current user's id.
        url = url + "/" + user.getId() + "/" + WOS.user.getId();
        WoSClient.get(url,new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                try{
                    JSONObject resp = new JSONObject(new String(responseBody));
                    // The reply replaces the global WOS.user, so later bindings and clicks read
                    // the updated followings list.
                    WOS.user = new User(resp.getJSONObject("user"));
                    setFollowTvStyle(tv, WOS.user.getFollowings().contains(user));
                }catch (JSONException e){
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                error.printStackTrace();
                // On failure WOS.user is unchanged, so the button goes back to the state it had
                // before the click.
                setFollowTvStyle(tv, WOS.user.getFollowings().contains(user));
            }
        });
    }

    /**
     * Followed users get a filled blue button offering unfollow; others get a blue-bordered button
     * offering follow.
     */
    private void setFollowTvStyle(TextView tv, boolean following){
        if(following){
            // User is followed
            tv.setBackgroundColor(getResources().getColor(R.color.wos_blue));
            tv.setTextColor(Color.WHITE);
            tv.setText(R.string.user_detail_unfollow);
        }else{
            //User is not followed
            tv.setBackgroundResource(R.drawable.bg_borders_blue);
            tv.setTextColor(getResources().getColor(R.color.wos_blue));
            tv.setText(R.string.user_detail_follow);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // position indexes notifs directly, the same list EventAdapter draws from.
        final Event event = notifs.get(position);
        if(event.type == EVENT_TYPE_FOLLOW){
            // A follow event opens the profile of the event's first user.
            Intent i = new Intent(getActivity(), UserDetail.class);
            i.putExtra("userDetail", event.users.get(0).getId());
            i.putExtra("ActivityAnimation", "LeftRight");
            startActivity(i);
        } else if(event.type == EVENT_TYPE_COMMENT){
            // The selfie goes in a one-element ArrayList at position 0 because the extra must be
            // Serializable. The "Go" extra picks the comments section here and the likes section
            // for likes.
            ArrayList<Selfie> selfies = new ArrayList<>();
            selfies.add(event.selfie);
            Intent i = new Intent(getActivity(), SelfieDetail.class);
            i.putExtra("ActivityAnimation", "LeftRight");
            i.putExtra("selfieDetail", selfies);
            i.putExtra("selfieDetailPos", 0);
            i.putExtra("Go", "selfieDetailComment");
            startActivity(i);
        } else if(event.type == EVENT_TYPE_LIKE){
            ArrayList<Selfie> selfies = new ArrayList<>();
            selfies.add(event.selfie);
            Intent i = new Intent(getActivity(), SelfieDetail.class);
            i.putExtra("ActivityAnimation", "LeftRight");
            i.putExtra("selfieDetail", selfies);
            i.putExtra("selfieDetailPos", 0);
            i.putExtra("Go", "GoLikes");
            startActivity(i);
        }
    }

    /**
     * Reads the news field on each call, so it always draws the most recently loaded list.
     */
    private class NewsAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return news.size();
        }

        @Override
        public Selfie getItem(int position) {
            return news.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // Load the next page when nearing the end of the list
            if((position == (news.size()-2)) && (!allPageLoaded) && (!pageLoading)){
                // For example, with 15 selfies shown, binding position 13 calls getNews, which
                // asks for 30. pageLoading then blocks repeats until onFinish. With one selfie,
                // size-2 is -1 and never matches.
                getNews();
                if(News.this.getView() != null){
                    News.this.getView().findViewById(R.id.rl_selfie_grid_progress_page).setVisibility(View.VISIBLE);
                }
            }
            final LayoutInflater inflater = LayoutInflater.from(getActivity());
            Holder holder;
            final Selfie current = getItem(position);
            final User user = current.getUser();
            // Rows are recycled: a new view is inflated only when none is given, and its child
            // views are cached in a Holder tag.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.item_news, parent, false);
                holder = new Holder();
                holder.aflNews = (AvatarFrameLayout) convertView.findViewById(R.id.afl_news_avatar_user);
                holder.tvUser = (TextView) convertView.findViewById(R.id.tv_news_user);
                holder.tvDate = (TextView) convertView.findViewById(R.id.tv_news_date);
                holder.ivSelfie = (CategoryImageView) convertView.findViewById(R.id.iv_news_snap);
                convertView.setTag(holder);
            } else {
                holder = (Holder) convertView.getTag();
            }
            holder.aflNews.setUser(user);
            holder.tvUser.setText(user.getDisplayName());
            holder.tvDate.setText(WoShHelper.formatDate(current.getCreatedAt()));
            // The placeholder goes in first so a recycled row does not keep showing the previous
            // selfie's image while this one loads.
            holder.ivSelfie.setImageResource(R.drawable.wos_placeholder);
            // Lookup order is memory cache, then disk cache, and only when the disk load reports
            // an error is the image downloaded and cached.
            Bitmap bm = WOS.getBitmapFromMemCache(current.getThumb());
            if (bm != null) {
                holder.ivSelfie.setImageBitmap(bm);
            } else {
                WoShHelper.loadImageFromDiskCache(getActivity(), current.getThumb(), holder.ivSelfie, new WoShHelper.LoadingCallback() {
                    @Override
                    public void onError() {
                        Log.d("cache", "onError");
                        WoShHelper.loadAndCacheImage(getActivity(), current.getThumb(), holder.ivSelfie, getResources().getDrawable(R.drawable.wos_placeholder), null);
                    }

                    @Override
                    public void onCompleted() {
                    }
                });

            }
            holder.ivSelfie.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent i = new Intent(getActivity(), SelfieDetail.class);
                    i.putExtra("ActivityAnimation", "TopBottom");
                    // The whole news list goes with the tapped position so the detail screen can
                    // page through it.
                    i.putExtra("selfieDetail", (Serializable) news);
                    i.putExtra("selfieDetailPos", position);
                    startActivity(i);
                }
            });
            convertView.findViewById(R.id.ll_news_user_infos).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent i = new Intent(getActivity(), UserDetail.class);
                    i.putExtra("userDetail", user.getId());
                    i.putExtra("ActivityAnimation", "TopBottom");
                    startActivity(i);
                }
            });

            return convertView;
        }

        /**
         * Caches the row's child views so recycled rows skip findViewById.
         */
        class Holder {

            AvatarFrameLayout aflNews;
            TextView tvUser, tvDate;
            CategoryImageView ivSelfie;

        }
    }

    /**
     * Uses two row layouts and tags each inflated view with the event type it was built for, so
     * recycled views are reused only for a matching layout.
     */
    private class EventAdapter extends BaseAdapter {

        /**
         * Created when the adapter is built, using the activity attached at that moment.
         */
        final LayoutInflater inflater = LayoutInflater.from(getActivity());

        @Override
        public int getCount() {
            return notifs.size();
        }

        @Override
        public Event getItem(int position) {
            // Past the end it returns null, and getView then returns convertView untouched.
            return position < notifs.size()? notifs.get(position) : null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            final Event event = getItem(position);
            if(event != null) {
                // Follow rows reuse a view only when it was built for a follow event; otherwise a
                // follow layout is inflated.
                if(event.type == EVENT_TYPE_FOLLOW){
                    if(convertView == null){
                        convertView = inflater.inflate(R.layout.item_news_notif_follow, parent, false);
                        convertView.setTag(Integer.valueOf(event.type));
                    }else if((Integer)convertView.getTag() != EVENT_TYPE_FOLLOW){
                        convertView = inflater.inflate(R.layout.item_news_notif_follow, parent, false);
                        convertView.setTag(Integer.valueOf(event.type));
                    }
                    ((TextView)convertView.findViewById(R.id.tv_news_event_subtitle)).setText(Html.fromHtml(getResources().getString(R.string.news_event_follow_subtitle)));
                    ((TextView)convertView.findViewById(R.id.tv_news_event_follow_user)).setText(event.users.get(0).getDisplayName());
                    ((TextView)convertView.findViewById(R.id.tv_news_event_follow_date)).setText(WoShHelper.formatDate(event.createdAt));
                    final TextView tvFollow = ((TextView)convertView.findViewById(R.id.tv_news_event_follow));
                    tvFollow.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            followOrUnfollow(tvFollow, event.users.get(0));
                        }
                    });
                    // The button style is recomputed on every bind from WOS.user's current
                    // followings.
                    setFollowTvStyle(tvFollow, WOS.user.getFollowings().contains(event.users.get(0)));
                }else{
                    // Likes and comments share one layout, so a recycled view is replaced only
                    // when it came from a follow row.
                    if (convertView == null) {
                        convertView = inflater.inflate(R.layout.item_news_notif_like_comment, parent, false);
                        convertView.setTag(Integer.valueOf(event.type));
                    }else if((Integer)convertView.getTag() == EVENT_TYPE_FOLLOW){
                        convertView = inflater.inflate(R.layout.item_news_notif_like_comment, parent, false);
                        convertView.setTag(Integer.valueOf(event.type));
                    }

                    ((KDImageView)convertView.findViewById(R.id.iv_news_notif)).setImageUrl(WoShHelper.getImageUrl(event.selfie.getThumb()), null);
                    // Only like and comment have subtitle text; any other type keeps whatever text
                    // the recycled view held.
                    TextView tvSub = ((TextView)convertView.findViewById(R.id.tv_news_event_like_comment));
                    if(event.type == EVENT_TYPE_LIKE){
                        tvSub.setText(Html.fromHtml(getResources().getString(R.string.news_event_like)));
                    } else if(event.type == EVENT_TYPE_COMMENT){
                        tvSub.setText(Html.fromHtml(getResources().getString(R.string.news_event_comment)));
                    }
                    ((TextView)convertView.findViewById(R.id.tv_news_event_like_comment_date)).setText(WoShHelper.formatDate(event.createdAt));
                }
            }

            return convertView;
        }

    }

}
