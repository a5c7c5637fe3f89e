/*
 * Shows the signed-in user's profile from the shared WOS.user object: avatar, names, counts of
 * selfies, followers and followings, and a grid of selfie thumbnails. Each resume or
 * pull-to-refresh fetches the user again by id and replaces WOS.user on success. In onFinish,
 * which runs after success or failure, the view is redrawn from WOS.user and the spinner is
 * stopped. Taps on the counts open UsersList, and taps on a thumbnail open SelfieDetail, both with
 * lists taken from WOS.user. The grid adapter reads WOS.user on every call, so it always reflects
 * the current user object.
 */
package kd.lanoosphere.wallofselfies;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import java.io.Serializable;

import kd.lanoosphere.wallofselfies.beans.Selfie;
import kd.lanoosphere.wallofselfies.beans.User;
import kd.lanoosphere.wallofselfies.beans.WOS;
import kd.lanoosphere.wallofselfies.helper.WoSClient;
import kd.lanoosphere.wallofselfies.helper.WoShHelper;
import kd.lanoosphere.wallofselfies.selfie.SelfieDetail;
import kd.lanoosphere.wallofselfies.uiElements.AvatarFrameLayout;
import kd.lanoosphere.wallofselfies.uiElements.CategoryImageView;
import kd.lanoosphere.wallofselfies.user.EditUser;
import kd.lanoosphere.wallofselfies.user.UsersList;
import kd.lanoosphere.wallofselfies.data.WoSDatas;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The fragment is its own listener for the edit and count taps, for pull-to-refresh and for grid
 * item taps.
 */
public class Me extends Fragment implements View.OnClickListener, SwipeRefreshLayout.OnRefreshListener, AdapterView.OnItemClickListener{

	private GridView gv;
	private SwipeRefreshLayout swipeRefresh;
	
	public Me(){}

	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_me, container, false);
		
		swipeRefresh = (SwipeRefreshLayout) v.findViewById(R.id.srl_me);
		swipeRefresh.setColorSchemeResources(R.color.wos_blue, R.color.wos_grey);
		// A pull-to-refresh goes through getUser, the same path that onResume uses.
		swipeRefresh.setOnRefreshListener(this);
		
	    gv = (GridView) v.findViewById(R.id.gv_me);

   	 	v.findViewById(R.id.tv_me_edit).setOnClickListener(this);
	    v.findViewById(R.id.ll_me_nb_followers).setOnClickListener(this);
	    v.findViewById(R.id.ll_me_nb_following).setOnClickListener(this);
		
		return v;
	}
	
	/**
	 * WOS.user must be non-null, and gv must already be set in onCreateView, or this throws.
	 */
	private void setView(View v){
		User user = WOS.user;
		AvatarFrameLayout afl = (AvatarFrameLayout) v.findViewById(R.id.afl_me);
		afl.setUser(user);
		
		((TextView) v.findViewById(R.id.tv_me_username)).setText(user.getUsername());
		((TextView) v.findViewById(R.id.tv_me_displayname)).setText("@"+user.getDisplayName());
		((TextView) v.findViewById(R.id.tv_me_nb_selfies)).setText(new Integer(user.getSelfies().size()).toString());
		((TextView) v.findViewById(R.id.tv_me_nb_followers)).setText(new Integer(user.getFollowers().size()).toString());
		((TextView) v.findViewById(R.id.tv_me_nb_following)).setText(new Integer(user.getFollowings().size()).toString());
		
		// A new adapter is set on each call, so the grid reloads after every refresh. With no
		// selfies, the grid is hidden and the empty-state text is shown instead.
		if(user.getSelfies().size() > 0){
			gv.setVisibility(View.VISIBLE);
			v.findViewById(R.id.tv_me_no_selfie).setVisibility(View.GONE);
			gv.setAdapter(new MeSelfiesGridAdapter());
			gv.setOnItemClickListener(this);
		}
		else{
			gv.setVisibility(View.GONE);
			v.findViewById(R.id.tv_me_no_selfie).setVisibility(View.VISIBLE);
		}
		
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv_me_edit:
			Intent i = new Intent(this.getActivity(), EditUser.class);
			startActivity(i);
			break;
		case R.id.ll_me_nb_followers:
			// The list only opens when there is at least one follower, so a tap on a zero count
			// does nothing.
			if(WOS.user.getFollowers().size() > 0){
				Intent i2 = new Intent(this.getActivity(), UsersList.class);
				i2.putExtra("usersList", (Serializable) WOS.user.getFollowers());
				// The list title is the lower-cased string resource.
				i2.putExtra("usersListTitle", getResources().getString(R.string.me_followers_title).toLowerCase());
				startActivity(i2);
			}
			break;
		case R.id.ll_me_nb_following:
			if(WOS.user.getFollowings().size() > 0){
				Intent i3 = new Intent(this.getActivity(), UsersList.class);
				i3.putExtra("usersList", (Serializable) WOS.user.getFollowings());
				i3.putExtra("usersListTitle", getResources().getString(R.string.me_following_title).toLowerCase());
				startActivity(i3);
			}
			break;
		}
	}

	@Override
	public void onRefresh() {
		getUser(WOS.user.getId());
	}

	@Override
	public void onResume() {
	    super.onResume();
	    // Coming back from EditUser or any other screen resumes the fragment and triggers a new
	    // fetch.
	    getUser(WOS.user.getId());
	}
	
	private void getUser(String id){
		WoSClient.get(WoSDatas.urlUsers+"/"+id, new AsyncHttpResponseHandler(){
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				try {
					// The body is parsed as JSON, and its "user" object replaces WOS.user. On a
					// parse error, the previous user is kept.
					JSONObject resp = new JSONObject(new String(responseBody));
					WOS.user = new User(resp.getJSONObject("user"));
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			
			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
				error.printStackTrace();
			}
			
			@Override
			public void onFinish() {
				super.onFinish();
				// The response can arrive after the fragment's view is gone. In that case only
				// WOS.user is updated and nothing is redrawn.
				if(getView() != null)
					setView(getView());
				if(swipeRefresh != null)
					swipeRefresh.setRefreshing(false);
			}
			
		});
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Intent i = new Intent(Me.this.getActivity(), SelfieDetail.class);
		// The whole selfie list and the tapped index are passed, so the detail screen can open at
		// that position.
		i.putExtra("selfieDetail", (Serializable) WOS.user.getSelfies());
		i.putExtra("selfieDetailPos", position);
		startActivity(i);
	}
	
	private class MeSelfiesGridAdapter extends BaseAdapter {

		MeSelfiesGridAdapter(){
		}

		@Override
		public int getCount() {
			return WOS.user.getSelfies().size();
		}

		@Override
		public Selfie getItem(int position) {
			return WOS.user.getSelfies().get(position);
		}

		@Override
		public long getItemId(int position) {
			// Every item reports id 0.
			return 0;
		}

		@Override
		public View getView(final int position, View v, ViewGroup vg) {
			 
			final Selfie current = getItem(position);
			final CategoryImageView imageView;
			
			// A recycled cell is always a CategoryImageView created by this method, so the cast is
			// safe. Only new cells get their layout and scale type set.
			if (v == null) {
				imageView = new CategoryImageView(getActivity());
				imageView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
				imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
			} 
			else {
				imageView = (CategoryImageView) v;
			}
	 
			// The placeholder is set first, so a recycled cell does not keep showing the previous
			// thumbnail while the new one loads.
			imageView.setImageResource(R.drawable.wos_placeholder);
	 
			// Loading image from memory cache
			Bitmap bm = WOS.getBitmapFromMemCache(current.getThumb());
			if(bm != null){
				Log.d("cache", "from memory cache "+current.getThumb());
				imageView.setImageBitmap(bm);
			}
			else{
				// Lookup order is the memory cache, then the disk cache, both keyed by the thumb
				// value. If the disk load fails, the image is downloaded and cached, with the
				// placeholder shown meanwhile.
				WoShHelper.loadImageFromDiskCache(getActivity(), current.getThumb(), imageView, new WoShHelper.LoadingCallback() {
					
					@Override
					public void onError() {
						Log.d("cache", "onError");
						WoShHelper.loadAndCacheImage(getActivity(), current.getThumb(), imageView, getResources().getDrawable(R.drawable.wos_placeholder), null);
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
