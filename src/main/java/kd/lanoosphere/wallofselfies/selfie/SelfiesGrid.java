/*
 * Shows a paged, sortable grid of selfie thumbnails for one category or one tag, loaded from the
 * server page by page. onResume and each sort choice call getSelfies. Its response handler appends
 * the page to the shared selfies list, and its onFinish builds the grid on the first load and
 * refreshes it afterwards. The adapter asks for the next page when a row near the end of the
 * loaded pages is drawn, and currentPage, lastPageLoaded and allPageLoaded together keep pages
 * from being appended twice or requested past the end. Tapping a cell opens the detail screen with
 * the whole list, and a long press floats a small stats panel next to the cell until the finger
 * lifts.
 */
package kd.lanoosphere.wallofselfies.selfie;

import android.content.Intent;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import java.io.Serializable;
import java.util.LinkedList;
import java.util.List;

import kd.kdApp.kdlib.uiElements.KDImageView;
import kd.lanoosphere.wallofselfies.R;
import kd.lanoosphere.wallofselfies.beans.Category;
import kd.lanoosphere.wallofselfies.beans.Selfie;
import kd.lanoosphere.wallofselfies.beans.Tag;
import kd.lanoosphere.wallofselfies.beans.WOS;
import kd.lanoosphere.wallofselfies.helper.WoSClient;
import kd.lanoosphere.wallofselfies.helper.WoShHelper;
import kd.lanoosphere.wallofselfies.data.WoSDatas;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the listener for its own toolbar and sort buttons, and for item clicks and long clicks
 * on the grid.
 */
public class SelfiesGrid extends ActionBarActivity implements View.OnClickListener, AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {

	private Toolbar toolbar;
	private GridView grid;
	/**
	 * Exactly one of tag and category is set in onCreate, chosen by the categoryDetailType extra;
	 * the title and URL code tests category for null to tell which one.
	 */
	private Tag tag;
	private Category category;
	private LinearLayout llFilters;
	/**
	 * Sort key sent as the sort parameter; onClick sets it only to date_newest, top_likers or
	 * top_views.
	 */
	private String currentFilter;
	private View filterMask;
	/**
	 * Loaded selfies in page order, shared by the adapter, the response handler and the click
	 * handlers. A new sort replaces the object rather than clearing it, and getSelfies uses that
	 * identity to drop answers meant for the old list.
	 */
	private List<Selfie> selfies;
	/**
	 * Page most recently requested, starting at 1; getView raises it and onFailure lowers it again
	 * when that page failed.
	 */
	private int currentPage;
	/**
	 * Set once a page comes back with fewer than WoSDatas.pageSize items, which stops getView from
	 * asking for more.
	 */
	private boolean allPageLoaded;
	/**
	 * Page whose items were last appended; onSuccess appends only when currentPage differs from
	 * it, so answering the same page twice adds nothing.
	 */
	private int lastPageLoaded;
	/**
	 * True while the long-press stats panel is shown; the grid's touch listener reads it to hide
	 * the panel and to hold back scrolling.
	 */
	private boolean isShowingInfos;
	private FrameLayout flSupport;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_selfies_grid);

		currentPage = 1;
		allPageLoaded = false;
		// The categoryDetailType extra must be present: a Category type carries a category id that
		// is looked up in WOS.categories, and any other type carries a serialized Tag.
		if (getIntent().getStringExtra("categoryDetailType").equals("Category")) {
			String id = getIntent().getStringExtra("categoryDetail");
			category = WoShHelper.getCategory(id, WOS.categories);
		} else {
			tag = (Tag) getIntent().getSerializableExtra("categoryDetail");
		}
		llFilters = (LinearLayout) findViewById(R.id.ll_category_detail_sort);
		llFilters.findViewById(R.id.ll_category_detail_sort_newest).setOnClickListener(this);
		llFilters.findViewById(R.id.ll_category_detail_sort_likes).setOnClickListener(this);
		llFilters.findViewById(R.id.ll_category_detail_sort_views).setOnClickListener(this);

		filterMask = findViewById(R.id.v_category_detail_filter_mask);
		filterMask.setOnClickListener(this);

		flSupport = (FrameLayout) findViewById(R.id.fl_selfies_grid_support);
		selfies = new LinkedList<Selfie>();
		currentFilter = "date_newest";
		updateFilterView();

		toolbar = (Toolbar) findViewById(R.id.actionBar);
		toolbar.findViewById(R.id.ib_tb_back).setOnClickListener(this);
		ImageView ivRight = (ImageView) toolbar.findViewById(R.id.ib_tb_right);
		ivRight.setImageResource(R.drawable.ic_tb_bullet_list);
		ivRight.setColorFilter(getResources().getColor(R.color.wos_blue));
		ivRight.setOnClickListener(this);
		if (category == null) {
			((TextView) toolbar.findViewById(R.id.tv_tb_title)).setText(Html.fromHtml(WoShHelper.formatTitle(tag.getText())));
		} else {
			((TextView) toolbar.findViewById(R.id.tv_tb_title)).setText(Html.fromHtml(WoShHelper.formatTitle(category.getName())));
		}
		setSupportActionBar(toolbar);

		((ProgressBar) findViewById(R.id.pb_selfie_grid)).getIndeterminateDrawable().setColorFilter(getResources().getColor(R.color.wos_blue),
				PorterDuff.Mode.SRC_IN);
		((ProgressBar) findViewById(R.id.pb_selfie_grid_page)).getIndeterminateDrawable().setColorFilter(getResources().getColor(R.color.wos_blue),
				PorterDuff.Mode.SRC_IN);

		// The entry animation follows the ActivityAnimation extra; the back button in onClick
		// plays the matching reverse pair.
		if (getIntent().hasExtra("ActivityAnimation")) {
			if (getIntent().getStringExtra("ActivityAnimation").equals("LeftRight")) {
				overridePendingTransition(R.anim.right_in, R.anim.left_out);
			} else {
				overridePendingTransition(R.anim.top_in, R.anim.bottom_out);
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Runs on first start and on every return to this screen, such as back from the detail
		// screen; the repeated request for currentPage is absorbed by the lastPageLoaded check in
		// onSuccess.
		getSelfies();
	}

	/**
	 * Resets paging for a new sort: page 1, nothing loaded and a fresh list object, so a reply
	 * still pending for the old sort no longer matches selfies and is dropped. The grid itself is
	 * kept and refills when the new request finishes.
	 */
	private void prepareForNewLoad() {
		currentPage = 1;
		lastPageLoaded = 0;
		selfies = new LinkedList<Selfie>();
		allPageLoaded = false;
		hideFilterView();
		getSelfies();
		updateFilterView();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.v_category_detail_filter_mask:
			hideFilterView();
			break;
		case R.id.ll_category_detail_sort_newest:
			currentFilter = "date_newest";
			prepareForNewLoad();
			break;
		case R.id.ll_category_detail_sort_likes:
			currentFilter = "top_likers";
			prepareForNewLoad();
			break;
		case R.id.ll_category_detail_sort_views:
			currentFilter = "top_views";
			prepareForNewLoad();
			break;
		case R.id.ib_tb_back:
			onBackPressed();
			// Runs after onBackPressed so the closing transition reverses the one chosen on entry:
			// left/right slides back out the way it came, otherwise the vertical pair is reversed.
			if (getIntent().hasExtra("ActivityAnimation")) {
				if (getIntent().getStringExtra("ActivityAnimation").equals("LeftRight")) {
					overridePendingTransition(R.anim.left_in, R.anim.right_out);
				} else {
					overridePendingTransition(R.anim.bottom_in, R.anim.top_out);
				}
			}
			break;
		case R.id.ib_tb_right:
			// The toolbar's right button toggles the sort panel based on its current visibility.
			if (llFilters.getVisibility() == View.VISIBLE) {
				hideFilterView();
			} else {
				showFilterView();
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Builds the list URL for currentPage. Exactly one of category and tag is set in onCreate, so
	 * the query always starts with "?" and the later "&" parameters attach to it. Page size is
	 * fixed at WoSDatas.pageSize, and getView and onSuccess rely on that same number.
	 */
	private void getSelfies() {
		Log.d("getSelfies", "in");
		String url = WoSDatas.urlSelfies;
		if (category == null) {
			url += "?tag=" + tag.getId();
		} else {
			url += "?category_id=" + category.getId();
		}
		if (currentFilter != null) {
			url += "&sort=" + currentFilter;
		}
		url += "&page=" + String.valueOf(currentPage);
		url += "&page_size=" + String.valueOf(WoSDatas.pageSize);
		// The list and page this request is for: prepareForNewLoad replaces the list, so an answer
		// for an earlier sort finds another list and is dropped.
		final List<Selfie> list = selfies;
		final int page = currentPage;

		WoSClient.get(url, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				if (list != selfies) return;
				try {
					JSONObject jsonResponse = new JSONObject(new String(responseBody));
					JSONArray jsonSelfies = jsonResponse.getJSONArray("selfies");
					// Appends only while more pages are expected and only if currentPage's items
					// are not yet in the list, then records that page in lastPageLoaded. Each
					// array entry wraps the selfie data under a selfie key.
					if (!allPageLoaded) {
						if (currentPage != lastPageLoaded) {
							for (int i = 0; i < jsonSelfies.length(); i++) {
								Selfie selfie = new Selfie(jsonSelfies.getJSONObject(i).getJSONObject("selfie"));
								selfies.add(selfie);
							}
							lastPageLoaded = currentPage;
						}
					} 
					// A short page ends paging: with a page size of 20, a reply of 13 items, or an
					// empty one, sets allPageLoaded and getView stops asking. A full last page
					// leaves it false, so one more request comes back empty and ends paging then.
					if(jsonSelfies.length() < WoSDatas.pageSize){allPageLoaded = true;}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
				// A next page that failed is asked again when its trigger row is drawn again.
				if (list == selfies && page == currentPage && page > lastPageLoaded && page > 1) currentPage--;
			}

			@Override
			public void onFinish() {
				// onFinish runs after success and failure alike, and also after a reply dropped as
				// stale, so the grid is set up even when the first load fails.
				super.onFinish();
				// The first finished request creates the adapter and listeners and removes the
				// full-screen spinner; later ones hide the page spinner shown by getView and
				// redraw from whatever list selfies now holds.
				if (grid == null) {
					grid = (GridView) findViewById(R.id.gv_category_detail);
					grid.setAdapter(new CategoryDetailGridAdapter());
					grid.setOnItemClickListener(SelfiesGrid.this);
					grid.setOnItemLongClickListener(SelfiesGrid.this);
					grid.setOnTouchListener(new View.OnTouchListener() {
						@Override
						public boolean onTouch(View v, MotionEvent event) {
							// After a long press the panel stays up while the finger rests. Moves
							// are held back in the meantime, and the release hides the panel and
							// is consumed, so the grid never sees that release.
							if(event.getAction() == MotionEvent.ACTION_UP && isShowingInfos){
								findViewById(R.id.selfies_grid_infos).setVisibility(View.INVISIBLE);
								isShowingInfos = false;
								return true;
							} else if (event.getAction() == MotionEvent.ACTION_MOVE){
								return isShowingInfos;
							}else{
								// The grid gets the event here once, so it is consumed.
								v.onTouchEvent(event);
								if (event.getAction() == MotionEvent.ACTION_UP) v.performClick();
								return true;
							}
						}
					});
					ViewGroup progressSupport = (ViewGroup) findViewById(R.id.rl_selfie_grid_progress);
					if (progressSupport.getVisibility() == View.VISIBLE) {
						progressSupport.setVisibility(View.GONE);
					}
				} else {
					findViewById(R.id.rl_selfie_grid_progress_page).setVisibility(View.GONE);
					((CategoryDetailGridAdapter) grid.getAdapter()).notifyDataSetChanged();
				}
			}
		});

	}

	/**
	 * Shows the check mark of the active sort only; any key other than date_newest or top_likers
	 * marks views.
	 */
	private void updateFilterView() {
		llFilters.findViewById(R.id.iv_category_detail_sort_newest).setVisibility(View.GONE);
		llFilters.findViewById(R.id.iv_category_detail_sort_likes).setVisibility(View.GONE);
		llFilters.findViewById(R.id.iv_category_detail_sort_views).setVisibility(View.GONE);
		if (currentFilter.equals("date_newest")) {
			llFilters.findViewById(R.id.iv_category_detail_sort_newest).setVisibility(View.VISIBLE);
		} else if (currentFilter.equals("top_likers")) {
			llFilters.findViewById(R.id.iv_category_detail_sort_likes).setVisibility(View.VISIBLE);
		} else {
			llFilters.findViewById(R.id.iv_category_detail_sort_views).setVisibility(View.VISIBLE);
		}
	}

	private void showFilterView() {
		// Slides the panel down from one measured panel height above its resting place, making it
		// visible as the slide starts.
		TranslateAnimation anim = new TranslateAnimation(0, 0, -llFilters.getMeasuredHeight(), 0);
		anim.setInterpolator(new LinearInterpolator());
		anim.setDuration(300);
		anim.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
				llFilters.setVisibility(View.VISIBLE);
			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}

			@Override
			public void onAnimationEnd(Animation animation) {

			}
		});
		llFilters.startAnimation(anim);

		// Fades the mask in to 0.6 and, with fill-after, holds it there; the mask turns clickable
		// so a tap outside the panel closes it through onClick.
		AlphaAnimation alphaAnim = new AlphaAnimation(0f, 0.6f);
		alphaAnim.setDuration(300);
		alphaAnim.setFillAfter(true);
		alphaAnim.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
				filterMask.setVisibility(View.VISIBLE);
				filterMask.setClickable(true);
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
			}
		});
		filterMask.startAnimation(alphaAnim);
	}

	private void hideFilterView() {
		// Reverse of showFilterView: the panel slides up and becomes invisible only when the slide
		// ends, so it stays drawn during the motion.
		TranslateAnimation anim = new TranslateAnimation(0, 0, 0, -llFilters.getMeasuredHeight());
		anim.setInterpolator(new LinearInterpolator());
		anim.setDuration(300);
		anim.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				llFilters.setVisibility(View.INVISIBLE);
			}
		});
		llFilters.startAnimation(anim);

		AlphaAnimation alphaAnim = new AlphaAnimation(0.6f, 0f);
		alphaAnim.setDuration(300);
		alphaAnim.setFillAfter(true);
		alphaAnim.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				// Clicks on the mask are turned off once it has faded out.
				filterMask.setVisibility(View.INVISIBLE);
				filterMask.setClickable(false);
			}
		});
		filterMask.startAnimation(alphaAnim);

	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The detail screen receives the whole loaded list and the tapped position; the LinkedList
		// is Serializable, which the cast relies on.
		Intent i = new Intent(this, SelfieDetail.class);
		i.putExtra("ActivityAnimation", "LeftRight");
		i.putExtra("selfieDetail", (Serializable) selfies);
		i.putExtra("selfieDetailPos", position);
		startActivity(i);
	}
	
	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position,
			long id) {

		// Fills the stats panel with the pressed selfie's view and like counts, and uses the size
		// of its feed as the comment count.
		final Selfie selected = selfies.get(position);
		final View infos = findViewById(R.id.selfies_grid_infos);


		((TextView)infos.findViewById(R.id.tv_selfies_grid_infos_views)).setText(" " + String.valueOf(selected.getViews()));
		((TextView)infos.findViewById(R.id.tv_selfies_grid_infos_likes)).setText(" " + String.valueOf(selected.getLikes()));
		((TextView)infos.findViewById(R.id.tv_selfies_grid_infos_comments)).setText(" " + String.valueOf(selected.getFeed().size()));

		float middlleItemGridW = view.getWidth() / 2;
		float middleInfosW = infos.getWidth() / 2;
		float middlleItemGridH = view.getHeight() / 2;
		float middleInfosH = infos.getHeight() / 2; 	  


		// POSSIBLE X & Y

		Display mdisp = getWindowManager().getDefaultDisplay();
		Point mdispSize = new Point();
		mdisp.getSize(mdispSize);
		int maxX = mdispSize.x;
		int maxY = mdispSize.y;

		Log.d("place", "Max X : "+String.valueOf(maxX) + " Y : "+String.valueOf(maxY));
		Log.d("place", "View X : "+String.valueOf(view.getX()) + " Y : "+ String.valueOf(view.getY()));
		Log.d("place", "View width : "+String.valueOf(view.getWidth()) + " height : "+ String.valueOf(view.getHeight()));


		// TOP
		if(view.getY() > infos.getHeight()){
			infos.setX(view.getX() + (middlleItemGridW - middleInfosW));
			infos.setY(view.getY() - infos.getHeight() - TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, getResources().getDisplayMetrics()));
			//LEFT
		}else if(view.getY() == 3 && view.getX() == 3){
			infos.setX(view.getX() + view.getWidth() + TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, getResources().getDisplayMetrics()));
			infos.setY(view.getY() + (middlleItemGridH - middleInfosH));
			//RIGHT
		}else if(view.getY() == 3 && view.getX() + view.getWidth() == maxX-3){
			infos.setX(view.getX() - infos.getWidth() - TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, getResources().getDisplayMetrics()));
			infos.setY(view.getY() + (middlleItemGridH - middleInfosH));
			//BOTTOM: any other item of the first row
		}else{
			infos.setX(view.getX() + (middlleItemGridW - middleInfosW));
			infos.setY(view.getY() + view.getHeight() + TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, getResources().getDisplayMetrics()));
		}


		// APPEARS
		infos.setVisibility(View.VISIBLE);
		isShowingInfos = true;


		return false;
	}

	private class CategoryDetailGridAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return selfies.size();
		}

		@Override
		public Selfie getItem(int position) {
			return selfies.get(position);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Asks for the next page when the row two before the end of the loaded pages is drawn.
			// If WoSDatas.pageSize were 20, drawing row 18 on page 1 raises currentPage to 2 and
			// requests it, and row 38 later asks for page 3. The raise comes first because
			// getSelfies builds its URL from currentPage, and the equality test fires once per
			// page.
			if (position == currentPage * WoSDatas.pageSize - 2) {
				if (!allPageLoaded) {
					currentPage++;
					getSelfies();
					findViewById(R.id.rl_selfie_grid_progress_page).setVisibility(View.VISIBLE);
				}
			}
			Selfie current = getItem(position);
			KDImageView imageView;
			// New cells are square and cropped, with thumbnails cached on disk and in memory;
			// recycled cells keep those settings and only get a new image.
			if (convertView == null) {
				imageView = new KDImageView(SelfiesGrid.this);
				imageView.setIsSquare(true);
				imageView.setLayoutParams(new GridView.LayoutParams(GridView.LayoutParams.FILL_PARENT, GridView.LayoutParams.WRAP_CONTENT));
				imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
				imageView.shouldCacheOnDisk(true);
				imageView.shouldCacheOnMemory(true);
			} else {
				imageView = (KDImageView) convertView;
			}
			// The placeholder goes in first so a recycled cell does not keep showing the previous
			// selfie while the new thumbnail loads.
			imageView.setImageResource(R.drawable.wos_placeholder);
			imageView.setImageUrl(WoShHelper.getImageUrl(current.getThumb()), null);
			return imageView;
		}

	}




}
