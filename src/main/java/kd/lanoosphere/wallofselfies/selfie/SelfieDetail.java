/*
 * Shows a swipeable pager of selfies handed over in the launching intent, with one shared header
 * (author, date, like, comment and view counts, like icon) redrawn for whichever page has settled.
 * The pager is installed only after the tapped selfie's image has reached the memory cache or
 * failed to load, so the first page can show at once. Each page, when built, refetches its selfie
 * from the server and swaps it into the shared selfies list, which like and unlike replies also
 * overwrite. The share icon opens a dialog whose callbacks share, report or delete the selfie on
 * the current page.
 */
package kd.lanoosphere.wallofselfies.selfie;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.loopj.android.http.AsyncHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import java.io.OutputStream;
import java.io.Serializable;
import java.util.LinkedList;
import java.util.List;

import kd.lanoosphere.wallofselfies.R;
import kd.lanoosphere.wallofselfies.beans.Selfie;
import kd.lanoosphere.wallofselfies.beans.User;
import kd.lanoosphere.wallofselfies.beans.WOS;
import kd.lanoosphere.wallofselfies.helper.WoSClient;
import kd.lanoosphere.wallofselfies.helper.WoShHelper;
import kd.lanoosphere.wallofselfies.search.SearchActivity;
import kd.lanoosphere.wallofselfies.uiElements.AvatarFrameLayout;
import kd.lanoosphere.wallofselfies.uiElements.CategoryImageView;
import kd.lanoosphere.wallofselfies.user.UserDetail;
import kd.lanoosphere.wallofselfies.user.UsersList;
import kd.lanoosphere.wallofselfies.data.WoSDatas;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own listener for three sources: clicks from the toolbar and header views, the
 * dialog's share, report and delete choices, and pager page changes. Every action finds its selfie
 * through the pager's current item.
 */
@SuppressWarnings("deprecation")
public class SelfieDetail extends ActionBarActivity implements View.OnClickListener, DialogSelfieDetail.DialogSelfieDetailListener, ViewPager.OnPageChangeListener {
	
	private Toolbar toolbar;
	/**
	 * Pages in display order; the adapter, the header and every action index into it by pager
	 * position. Network replies replace entries in place, keeping the size that getCount reports.
	 */
	private List<Selfie> selfies;
	/**
	 * Ids in the order that orderSelfiesTask rearranges selfies into.
	 */
	private List<String> selfiesId;
	
	/**
	 * Index of the tapped selfie in selfies, read from the selfieDetailPos extra with a default of
	 * 0; the pager opens on it.
	 */
	private int firstPos;
	/**
	 * Set true in onCreate and cleared by the first onResume.
	 */
	private boolean firstLaunch;
	
	private ViewPager vp;
	
	/**
	 * Overlay holding the progress bar. It is shown while the on-screen page downloads its image,
	 * and hidden once the pager is set up or a page settles.
	 */
	private ViewGroup progressSupport;
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_selfie_detail);
		//activity custom title
		toolbar = (Toolbar)findViewById(R.id.actionBar);
		toolbar.findViewById(R.id.ib_tb_back).setOnClickListener(this);
		((TextView)toolbar.findViewById(R.id.tv_tb_title)).setText(Html.fromHtml("<strong><font color=\"#0056a6\">s</font></strong>el<strong><font color=\"#0056a6\">f</font>ie</strong>"));
		setSupportActionBar(toolbar);
		// Tapping the author area opens that user's profile (see onClick).
		findViewById(R.id.ll_selfie_detail_user_infos).setOnClickListener(this);
		//initialize action buttons
		ImageView ivLike = (ImageView)findViewById(R.id.iv_selfie_detail_like);
		ImageView ivNews = (ImageView)findViewById(R.id.iv_selfie_detail_news);
		ImageView ivShare = (ImageView)findViewById(R.id.iv_selfie_detail_share);
		ivLike.setColorFilter(getResources().getColor(R.color.wos_blue));
		ivNews.setColorFilter(getResources().getColor(R.color.wos_blue));
		ivShare.setColorFilter(getResources().getColor(R.color.wos_blue));
		ivLike.setOnClickListener(this);
		ivNews.setOnClickListener(this);
		ivShare.setOnClickListener(this);
		//set interactions on likes, comments and views
		findViewById(R.id.ll_selfie_detail_nb_likes).setOnClickListener(this);
		findViewById(R.id.ll_selfie_detail_nb_comments).setOnClickListener(this);
		findViewById(R.id.ll_selfie_detail_nb_views).setOnClickListener(this);
		// The launcher must put a serializable List of Selfie under selfieDetail. The cast is
		// unchecked, and selfies.get(firstPos) below needs firstPos to fall inside that list.
		selfies = (List<Selfie>)getIntent().getSerializableExtra("selfieDetail");
		firstPos = getIntent().getIntExtra("selfieDetailPos", 0);
		firstLaunch = true;
		((ProgressBar)findViewById(R.id.pb_selfie_detail)).getIndeterminateDrawable().setColorFilter(getResources().getColor(R.color.wos_blue), PorterDuff.Mode.SRC_IN);
		// Page changes go to onPageSelected, which redraws the header for the new page.
		vp = (ViewPager)findViewById(R.id.vp_selfie_detail);
		vp.setOnPageChangeListener(this);
		//set right animation if necessary
		if (getIntent().hasExtra("ActivityAnimation")) {
			if (getIntent().getStringExtra("ActivityAnimation").equals("LeftRight")) {
				overridePendingTransition(R.anim.right_in, R.anim.left_out);	
			} else {
				overridePendingTransition(R.anim.top_in, R.anim.bottom_out);
			}
		}
		progressSupport = (ViewGroup)findViewById(R.id.rl_selfie_detail_progress);
		//get the good selfie to launch the right activity
		Selfie s = selfies.get(firstPos);
		// A Go extra jumps straight to the likers list (GoLikes) or, for any other value, to the
		// comments screen, built from a fresh server copy of the tapped selfie. The pager still
		// loads behind that screen.
		if (getIntent().hasExtra("Go")) {
			getSelfieForGo(s.getId(), getIntent().getExtras().getString("Go"));
		}
		//load the clicked selfie first, then set up the pager
		WoShHelper.loadAndCacheImage(this, s.getImage(), null, null, new WoShHelper.LoadingAndCachingCallback() {

			@Override
			public void onLoaded() {}

			@Override
			public void onCachedOnDisk() {}

			@Override
			public void onError() {
				vp.setAdapter(new SelfieDetailAdapter());
				vp.getAdapter().notifyDataSetChanged();
				vp.setCurrentItem(firstPos);
				setView(firstPos);
				if (progressSupport.getVisibility() == View.VISIBLE) progressSupport.setVisibility(View.GONE);
			}

			@Override
			public void onCachedInMemory() {
				vp.setAdapter(new SelfieDetailAdapter());
				vp.getAdapter().notifyDataSetChanged();
				vp.setCurrentItem(firstPos);
				setView(firstPos);
				if (progressSupport.getVisibility() == View.VISIBLE) progressSupport.setVisibility(View.GONE);
			}
		});
	}
	
	protected void onResume() {
		super.onResume();
		if (firstLaunch) {
			firstLaunch = false;
		}
	}
	
	/**
	 * Rebuilds selfies in the order of selfiesId on a background thread. For each id it takes the
	 * first selfie with that id, so ids with no match are dropped and a repeated id repeats the
	 * same selfie. Example: ids [b, a] over selfies [a, b, c] give [b, a]. onPostExecute then
	 * repeats the onCreate image load and pager setup against the new list, so firstPos must still
	 * be in range.
	 */
	private class orderSelfiesTask extends AsyncTask<Void, Void, Void> {
		@Override
		protected Void doInBackground(Void... params) {
			List<Selfie> result = new LinkedList<Selfie>();
			for (String id : selfiesId) {
				for (Selfie s : selfies) {
					if (s.getId().equals(id)) {
						result.add(s);
						break;
					}
				}
			}
			// The list is replaced rather than edited, so the adapter created in onPostExecute
			// reads the reordered one.
			selfies = result;
			return null;
		}
		
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			Selfie s = selfies.get(firstPos);
			WoShHelper.loadAndCacheImage(SelfieDetail.this, s.getImage(), null, null, new WoShHelper.LoadingAndCachingCallback() {

				@Override
				public void onLoaded() {}

				@Override
				public void onCachedOnDisk() {}

				@Override
				public void onError() {
					vp.setAdapter(new SelfieDetailAdapter());
					vp.getAdapter().notifyDataSetChanged();
					vp.setCurrentItem(firstPos);
					setView(firstPos);
					if (progressSupport.getVisibility() == View.VISIBLE) progressSupport.setVisibility(View.GONE);
				}

				@Override
				public void onCachedInMemory() {
					vp.setAdapter(new SelfieDetailAdapter());
					vp.getAdapter().notifyDataSetChanged();
					vp.setCurrentItem(firstPos);
					setView(firstPos);
					if (progressSupport.getVisibility() == View.VISIBLE) progressSupport.setVisibility(View.GONE);
				}
			});
		}
	}
	
	/**
	 * Builds one page per selfie, holding its image and formatted comment text. Pages are plain
	 * views, so isViewFromObject compares the view with the object that instantiateItem returned,
	 * and destroyItem just removes it.
	 */
	private class SelfieDetailAdapter extends PagerAdapter {
				
		SelfieDetailAdapter() {
		}
		
		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View)object);
		}
		
		@Override
		public Object instantiateItem(ViewGroup container, final int position) {
			LayoutInflater inflater = LayoutInflater.from(SelfieDetail.this);
			final Selfie current = getItem(position);
			// Every page build triggers a server refetch for that selfie. This includes neighbours
			// the pager builds ahead and pages rebuilt after swiping back. The reply redraws the
			// header only if that page is on screen.
			getSelfie(current.getId(), position);
			
			View v = inflater.inflate(R.layout.item_selfie_detail, container, false);
			
			final CategoryImageView iv = (CategoryImageView)v.findViewById(R.id.iv_selfie_detail_snap);
			// The image comes from the first of three tiers that has it: memory cache, then disk
			// cache, then a network load that also caches it. Only the network tier shows the
			// progress overlay.
			Bitmap bitmap = WOS.getBitmapFromMemCache(current.getImage());
			if (bitmap != null) {
				iv.setImageBitmap(bitmap);
			} else {
				WoShHelper.loadImageFromDiskCache(SelfieDetail.this, current.getImage(), iv, new WoShHelper.LoadingCallback() {
					
					@Override
					public void onError() {
						// Progress is shown and hidden only for the page on screen, so neighbour
						// pages loading in the background do not flash it. A page that settles
						// hides the progress of the page left (onPageSelected).
						if (position == vp.getCurrentItem()) progressSupport.setVisibility(View.VISIBLE);
						// iv is passed in so the loader sets the image itself. Only the loaded and
						// error callbacks matter here, and both hide the overlay.
						WoShHelper.loadAndCacheImage(SelfieDetail.this, current.getImage(), iv, null, new WoShHelper.LoadingAndCachingCallback() {
							
							@Override
							public void onLoaded() {
								if (position == vp.getCurrentItem()) progressSupport.setVisibility(View.GONE);
							}
							
							@Override
							public void onError() {
								if (position == vp.getCurrentItem()) progressSupport.setVisibility(View.GONE);
							}
							
							@Override
							public void onCachedOnDisk() {}
							
							@Override
							public void onCachedInMemory() {}
						});
					}
					
					@Override
					public void onCompleted() {}
				});
			}
			
			TextView tvComment = (TextView)v.findViewById(R.id.tv_selfie_detail_comment);
			// LinkMovementMethod lets the ClickableSpans added by setTextViewHTML receive taps.
			tvComment.setMovementMethod(LinkMovementMethod.getInstance());
			setTextViewHTML(tvComment, WoShHelper.formatComment(current.getComments()));
			
			// instantiateItem must attach the page to the container itself before returning it;
			// ViewPager does not do it.
			container.addView(v);
			
			return v;
		}
		
		@Override
		public int getCount() {
			// The count is read from the field each time, so reassigning selfies (as
			// orderSelfiesTask does) changes what the adapter reports.
			return selfies.size();
		}
		
		public Selfie getItem(int position) {
			return selfies.get(position);
		}
		
		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view.equals((View)object);
		}
	}
	
	/**
	 * Fills the shared header from the selfie at position: avatar and name from its user, the
	 * formatted creation date, the like count, the comment count taken as the feed size, and the
	 * view count. The like icon is on or off according to whether the current user likes it. The
	 * selfie needs a non-null user and feed.
	 */
	private void setView(int position) {
		 Selfie selfie = selfies.get(position);
		 User user = selfie.getUser();
		 ((AvatarFrameLayout)findViewById(R.id.fl_selfie_detail_avatar_user)).setUser(user);
		 ((TextView)findViewById(R.id.tv_selfie_detail_user)).setText(user.getDisplayName());
		 ((TextView)findViewById(R.id.tv_selfie_detail_date)).setText(WoShHelper.formatDate(selfie.getCreatedAt()));
		 ((TextView)findViewById(R.id.tv_selfie_detail_nb_likes)).setText(String.valueOf(selfie.getLikes()));
		 ((TextView)findViewById(R.id.tv_selfie_detail_nb_comments)).setText(String.valueOf(selfie.getFeed().size()));
 		 ((TextView)findViewById(R.id.tv_selfie_detail_nb_views)).setText(String.valueOf(selfie.getViews()));
		 ImageView ivLike = (ImageView)findViewById(R.id.iv_selfie_detail_like);
		 if (selfie.isCurrentUserLikes()) {
			 ivLike.setImageResource(R.drawable.like_on);
		 } else {
			 ivLike.setImageResource(R.drawable.like_off);
		 }
	}
	
	/**
	 * Fetches urlSelfies/id and opens a follow-up screen from the fresh copy. GoLikes opens
	 * UsersList with the likers and a lower-cased title; any other action opens
	 * SelfieDetailComments with the feed and id. Bad JSON is only logged and failures are ignored,
	 * so the user stays on this screen.
	 */
	private void getSelfieForGo(String id, final String action) {
		String url = WoSDatas.urlSelfies + "/" + id;
        WoSClient.get(url, new AsyncHttpResponseHandler() {
        	@Override
        	public void onSuccess(int statusCode, Header[] headers, byte[] bytes) {
        		try {
        			JSONObject json = new JSONObject(new String(bytes));
        			Selfie s = new Selfie(json.getJSONObject("selfie"));
        			if (action.equals("GoLikes")) {
        				Intent likersIntent = new Intent(SelfieDetail.this, UsersList.class);
        				likersIntent.putExtra("usersList", (Serializable)s.getLikers());
        				likersIntent.putExtra("usersListTitle", getResources().getString(R.string.selfie_detail_likes_title).toLowerCase());
        				startActivity(likersIntent);
        			} else {
        				Intent newsIntent = new Intent(SelfieDetail.this, SelfieDetailComments.class);
        				newsIntent.putExtra("selfieDetailComment", (Serializable)s.getFeed());
        				newsIntent.putExtra("selfieDetail", s.getId());
        				startActivity(newsIntent);
        			}
        		} catch (JSONException e) {
        			e.printStackTrace();
        		}
        	}
        	
        	@Override
        	public void onFailure(int statusCode, Header[] headers, byte[] bytes, Throwable throwable) {}
        });
	}

	/**
	 * The reply replaces the entry found by id rather than by position, so it lands on the right
	 * selfie even if the list was reordered. The header is redrawn only when the requesting page
	 * is current, so a neighbour's refetch does not overwrite what the user sees.
	 */
	private void getSelfie(final String id, final int position) {
		String url = WoSDatas.urlSelfies + "/" + id;
        WoSClient.get(url, new AsyncHttpResponseHandler() {
        	@Override
        	public void onSuccess(int statusCode, Header[] headers, byte[] bytes) {
        		try {
        			JSONObject json = new JSONObject(new String(bytes));
        			Selfie newSelfie = new Selfie(json.getJSONObject("selfie"));
        			selfies.set(WoShHelper.getIndexOfSelfie(id, selfies), newSelfie);
        			if (vp.getCurrentItem() == position) {
        				setView(position);
        			}
        		} catch (JSONException e) {
        			e.printStackTrace();
        		}
        	}
        	
        	@Override
        	public void onFailure(int statusCode, Header[] headers, byte[] bytes, Throwable throwable) {}
        });
	}
	
	/**
	 * Routes each registered view. Actions on a selfie use getCurrentSelfie, so they act on the
	 * page the pager is on when tapped.
	 */
	public void onClick(View v) {
		switch(v.getId()) {
			case R.id.ib_tb_back:
				onBackPressed();
				// Back plays the reverse of the entry animation chosen in onCreate, applied right
				// after onBackPressed closes the screen.
				if (getIntent().hasExtra("ActivityAnimation")) {
					if (getIntent().getStringExtra("ActivityAnimation").equals("LeftRight")) {
						overridePendingTransition(R.anim.left_in, R.anim.right_out);
					} else {
						overridePendingTransition(R.anim.bottom_in, R.anim.top_out);
					}
				}
				break;
			case R.id.ll_selfie_detail_user_infos:
				Intent userDetailIntent = new Intent(SelfieDetail.this, UserDetail.class);
				// Opens the author's profile by id, with LeftRight so that screen slides in from
				// the right.
				userDetailIntent.putExtra("userDetail", getCurrentSelfie().getUser().getId());
				userDetailIntent.putExtra("ActivityAnimation", "LeftRight");
				startActivity(userDetailIntent);
				break;
			case R.id.iv_selfie_detail_like:
				likeOrUnlikeSelfie();
				break;
			case R.id.iv_selfie_detail_news:
				Intent newsIntent = new Intent(SelfieDetail.this, SelfieDetailComments.class);
				newsIntent.putExtra("selfieDetailComment", (Serializable)getCurrentSelfie().getFeed());
				newsIntent.putExtra("selfieDetail", getCurrentSelfie().getId());
                startActivity(newsIntent);
				break;
			case R.id.iv_selfie_detail_share:
				Selfie s = getCurrentSelfie();
			    // The dialog is told whether the signed-in user owns this selfie. The dialog is
			    // kept in a field because clickShare and clickReport dismiss it.
			    selfieDialog = DialogSelfieDetail.getInstance(WOS.user.equals(s.getUser()));
			    selfieDialog.setListener(this);
		    	selfieDialog.show(getSupportFragmentManager(), "");
				break;
			// Each count tile opens its list only when that list is non-empty, so tapping a zero
			// count does nothing.
			case R.id.ll_selfie_detail_nb_likes:
				if (getCurrentSelfie().getLikers().size() > 0) {
					Intent likersIntent = new Intent(SelfieDetail.this, UsersList.class);
					likersIntent.putExtra("usersList", (Serializable)getCurrentSelfie().getLikers());
					likersIntent.putExtra("usersListTitle", getResources().getString(R.string.selfie_detail_likes_title).toLowerCase());
					startActivity(likersIntent);
				}
				break;
			case R.id.ll_selfie_detail_nb_comments:
				if (getCurrentSelfie().getFeed().size() > 0) {
					Intent commentsIntent = new Intent(SelfieDetail.this, SelfieDetailComments.class);
	                commentsIntent.putExtra("selfieDetailComment", (Serializable)getCurrentSelfie().getFeed());
	                commentsIntent.putExtra("selfieDetail", getCurrentSelfie().getId());
	                startActivity(commentsIntent);
				}
				break;
			case R.id.ll_selfie_detail_nb_views:
				if (getCurrentSelfie().getViewers().size() > 0) {
					Intent viewersIntent = new Intent(SelfieDetail.this, UsersList.class);
					viewersIntent.putExtra("usersList", (Serializable)getCurrentSelfie().getViewers());
					viewersIntent.putExtra("usersListTitle", getResources().getString(R.string.selfie_detail_views_title).toLowerCase());
					startActivity(viewersIntent);
				}
				break;
			default: break;
		}
	}
	
	/**
	 * Picks the unlike or like url from the current selfie's isCurrentUserLikes flag, then appends
	 * the selfie id. The reply carries a full selfie that replaces the one at the captured
	 * position. Example: liking page 3 and swiping to page 4 before the reply still updates entry
	 * 3, while onFinish redraws the header for page 4. onFinish redraws after success and failure
	 * alike.
	 */
	private void likeOrUnlikeSelfie() {
        String url = "";
        if (getCurrentSelfie().isCurrentUserLikes()) {
        	url += WoSDatas.urlUnlike;
        } else {
        	url += WoSDatas.urlLike;
        }
        //remember which selfie was liked, the user may swipe before the answer arrives
        final int position = vp.getCurrentItem();
        url += "/" + selfies.get(position).getId();
        WoSClient.get(url, new AsyncHttpResponseHandler() {
        	@Override
        	public void onSuccess(int statusCode, Header[] headers, byte[] bytes) {
        		try {
        			JSONObject json = new JSONObject(new String(bytes));
        			selfies.remove(position);
        			selfies.add(position, new Selfie(json.getJSONObject("selfie")));
        		} catch (JSONException e) {
        			e.printStackTrace();
        		}
        	}
        	
        	@Override
        	public void onFailure(int statusCode, Header[] headers, byte[] bytes, Throwable throwable) {}
        	
        	public void onFinish() {
        		super.onFinish();
        		setView(vp.getCurrentItem());
        	}
        });
	}
	
	/**
	 * Set when the share icon opens the dialog; clickShare and clickReport dismiss it, so they
	 * expect it to exist.
	 */
	private DialogSelfieDetail selfieDialog;
	
	/**
	 * Downloads the current selfie's image from urlBase plus its path with Ion, writes it as a
	 * JPEG at quality 100 into a new MediaStore image titled imgShare, and sends that content URI
	 * with the website link in an ACTION_SEND intent. The selfie is read when the download starts,
	 * so swiping during the download does not change what is shared.
	 */
	public void clickShare() {
		selfieDialog.dismiss();
		Ion.with(this)
		.load(WoSDatas.urlBase + getCurrentSelfie().getImage())
		.asBitmap().setCallback(new FutureCallback<Bitmap>() {
		    @Override
		    public void onCompleted(Exception e, Bitmap bitmap) {           
		       // A failed download is told, and nothing is written or shared.
		       if (bitmap == null) {
		           Toast.makeText(SelfieDetail.this, R.string.selfie_detail_share_error, Toast.LENGTH_LONG).show();
		           return;
		       }
		       Intent share = new Intent(android.content.Intent.ACTION_SEND);
		       share.setType("*/*");
		       ContentValues values = new ContentValues();
			   values.put(MediaStore.Images.Media.TITLE, "imgShare");
			   values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
			   
			   // Each share inserts a new external image row, so every share leaves another stored
			   // image.
			   Uri uri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
			   
			   // Write errors are only logged; the share intent is still sent with the URI.
			   try {
			       OutputStream outstream = getContentResolver().openOutputStream(uri);
			       bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outstream);
			       outstream.close();
			   } catch (Exception er) {
			       er.printStackTrace();
			   }
		       share.putExtra(Intent.EXTRA_STREAM, uri);
		       share.putExtra(Intent.EXTRA_TEXT, WoSDatas.urlWebsite);
		       startActivity(share); 
		    }
		});
	}
	
	/**
	 * Calls urlReport with the current selfie's id and shows the reply's report text in a dialog
	 * with a single OK button. Failures are only logged.
	 */
	public void clickReport() {
		selfieDialog.dismiss();
		String url = WoSDatas.urlReport + "/" + getCurrentSelfie().getId();
		WoSClient.get(url, new AsyncHttpResponseHandler() {
        	@Override
        	public void onSuccess(int statusCode, Header[] headers, byte[] bytes) {
        		try {
        			JSONObject resp = new JSONObject(new String(bytes));
					AlertDialog.Builder builder = new AlertDialog.Builder(SelfieDetail.this);
					builder.setTitle(R.string.selfie_detail_report_title);
					builder.setMessage(resp.getString("report"));
				    builder.setNeutralButton("OK", new DialogInterface.OnClickListener() {
				               public void onClick(DialogInterface dialog, int id) {
				            	   dialog.cancel();
				               }
				    });
				    AlertDialog alert = builder.create();
				    alert.show();
				} catch (JSONException e) {
					e.printStackTrace();
				}
        	}
        	
        	@Override
        	public void onFailure(int statusCode, Header[] headers, byte[] bytes, Throwable throwable) {
        		throwable.printStackTrace();
			}
        });
	}
	
	/**
	 * Asks for confirmation first; only the positive button calls deleteSelfie, and cancelling
	 * just closes the prompt.
	 */
	public void clickDelete() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.selfie_delete_confirm_title);
		builder.setMessage(R.string.selfie_delete_confirm_msg);
		builder.setPositiveButton(R.string.selfie_delete_confirm_yes, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				deleteSelfie();
				dialog.dismiss();
			}
		});
		builder.setNegativeButton(R.string.selfie_delete_confirm_cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		
		AlertDialog alert = builder.create();
		alert.show();
	}
	
	/**
	 * Sends a DELETE for the current selfie and closes the screen on success. On failure nothing
	 * changes and no message is shown.
	 */
	private void deleteSelfie() {
		Selfie s = getCurrentSelfie();
		String url = WoSDatas.urlSelfies + "/" + s.getId();
		WoSClient.delete(url, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] bytes) {
				finish();
			}
			
			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] bytes, Throwable error) {}
		});
	}
	
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}
	public void onPageScrollStateChanged(int state) {}
	/**
	 * Redraws the header whenever a new page settles, and hides the progress a page left while
	 * loading had shown.
	 */
	public void onPageSelected(int position) { setView(position); progressSupport.setVisibility(View.GONE); }
	
	/**
	 * Relies on selfies and pager positions matching one to one.
	 */
	private Selfie getCurrentSelfie() {
		return selfies.get(vp.getCurrentItem());
	}
	
	/**
	 * Swaps a URLSpan for a ClickableSpan over the same range, with the same flags. Tapping the
	 * span opens SearchActivity with the span's URL as the search text instead of following the
	 * link. The link is drawn without an underline.
	 */
	protected void makeLinkClickable(SpannableStringBuilder strBuilder, final URLSpan span)
	{
	    int start = strBuilder.getSpanStart(span);
	    int end = strBuilder.getSpanEnd(span);
	    int flags = strBuilder.getSpanFlags(span);
	    ClickableSpan clickable = new ClickableSpan() {
	        public void onClick(View view) {
	            String tag = span.getURL();
	            Intent i = new Intent(SelfieDetail.this, SearchActivity.class);
	            i.putExtra("searchActivity", tag);
	            startActivity(i);
	        }
	        public void updateDrawState(TextPaint ds) {
	            super.updateDrawState(ds);
	            ds.setUnderlineText(false);
	        }
	    };
	    strBuilder.setSpan(clickable, start, end, flags);
	    strBuilder.removeSpan(span);
	}

	/**
	 * Parses the comment HTML, then converts every link span it contains. The spans are collected
	 * into an array before the loop, so removing them inside the loop does not disturb the
	 * iteration.
	 */
	protected void setTextViewHTML(TextView text, String html)
	{
	    CharSequence sequence = Html.fromHtml(html);
	    SpannableStringBuilder strBuilder = new SpannableStringBuilder(sequence);
	    URLSpan[] urls = strBuilder.getSpans(0, sequence.length(), URLSpan.class);    
	    for(URLSpan span : urls)
	        makeLinkClickable(strBuilder, span);
	    text.setText(strBuilder);
	}
}
