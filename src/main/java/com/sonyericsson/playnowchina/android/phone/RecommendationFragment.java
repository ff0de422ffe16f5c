/*
 * Builds the home recommendation screen: an app list with three headers (a banner gallery, a music
 * entry and an app-update summary) and a page-dot strip that follows the banner selection. The
 * list loads its own pages through SSPAppListView, which calls back here for data and request
 * state, while banner data is fetched separately and drawn on the UI thread. The list's request
 * flag and the banner's request flag feed one shared loading state. The update summary is hidden
 * for three days after the user opens the update screen and otherwise shows a count, up to three
 * app names and an icon. A rightward horizontal swipe on the list opens the side drawer.
 */
package com.sonyericsson.playnowchina.android.phone;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sonyericsson.playnowchina.android.R;
import com.sonyericsson.playnowchina.android.common.back.AppManager;
import com.sonyericsson.playnowchina.android.common.back.HttpRequestManager;
import com.sonyericsson.playnowchina.android.common.back.ImageLoader;
import com.sonyericsson.playnowchina.android.common.back.ImageLoaderInterface;
import com.sonyericsson.playnowchina.android.common.back.PlaynowPreferences;
import com.sonyericsson.playnowchina.android.common.back.RequestCallback;
import com.sonyericsson.playnowchina.android.common.entity.AppInfo;
import com.sonyericsson.playnowchina.android.common.entity.Banner;
import com.sonyericsson.playnowchina.android.common.entity.PageInfo;
import com.sonyericsson.playnowchina.android.common.util.CacheData;
import com.sonyericsson.playnowchina.android.common.util.EasyTrackerUtil;
import com.sonyericsson.playnowchina.android.common.util.Logger;
import com.sonyericsson.playnowchina.android.common.util.Utils;
import com.sonyericsson.playnowchina.android.phone.adapter.AdapterIntent;
import com.sonyericsson.playnowchina.android.phone.adapter.BannerAdapter;
import com.sonyericsson.playnowchina.android.phone.base.BaseFragment;
import com.sonyericsson.playnowchina.android.phone.components.BannerGallery;
import com.sonyericsson.playnowchina.android.phone.components.SSPAppListView;

import java.util.ArrayList;
import java.util.List;

/**
 * app列表展示页面
 */

public class RecommendationFragment extends BaseFragment implements
		AdapterIntent, SSPAppListView.SSPAppListViewListener {

	/**
	 * Minimum rightward travel, in pixels, before a horizontal swipe opens the drawer.
	 */
	private static final int XY_MIN_STEP = 30;
	/**
	 * Banner显示相关
	 */
	private BannerAdapter mBannerAdapter;
	/**
	 * Created once in initListView; networkRequest, updateAppUpdateMessageView and the touch
	 * handler rely on it being set before they run.
	 */
	private SSPAppListView mListView;
	private View mMusicItemView;
	private RelativeLayout mMusicItemLayout;
	private BannerGallery mBannerGallery;
	/**
	 * True while a banner request is in flight; networkRequest checks it so a second banner
	 * request is not started on top of the first.
	 */
	private boolean isBannerRequesting = false;
	private boolean isListRequesting = false;
	private String[] mBannerUrls;
	/**
	 * One strip per banner, rebuilt in setBannerData; the gallery's selection listener highlights
	 * the strip at position modulo this list's size.
	 */
	private ArrayList<ImageView> mArrayImgDot = new ArrayList<ImageView>();// 图片跟随其变化
	private int screenWidth;
	/**
	 * Starts empty so that networkRequest fetches banners the first time; once it holds items,
	 * later refreshes skip the banner request.
	 */
	private List<Banner> mBannerData = new ArrayList<Banner>();

	/**
	 * Touch-down coordinates, kept so that the move and up events can measure the swipe distance.
	 */
	private float mYDown, mXDown;
	/**
	 * 请求相关业务类型，获取列表接口
	 */
	private int mChannelId = 1;

	/**
	 * 用户APP更新项目相关数据和控件
	 */
	private Button mAppUpdateCheckBtn;
	private RelativeLayout mAppUpdateLinearLayout;
	private TextView mAppUpdateTextView;
	private TextView mAppUpdateDetailTextView;
	private ImageView mAppUpdateImageView;
	private View mAppUpdateMessageHeaderView;
	/**
	 * Loaded from preferences in getMainView and updated on every click that opens the update
	 * screen.
	 */
	private long mAppUpdateMessageLastClickTime = 0;
	/**
	 * 3 × 24 × 3600 × 1000 = 259,200,000 ms, which is three days and still fits in an int before
	 * widening to long.
	 */
	private static final long APP_UPDATE_MESSAGE_SHOW_INTEVAL_TIME = 3*24*3600*1000;
	/**
	 * The summary is shown only while this is above zero; it is set from the local update list or
	 * by onReceiveAppUpdateBroadcast.
	 */
	private int mAppUpdateCount = 0;
	private String mAppUpdateDetailMessage = "";
	private String mAppUpdateIconUrl = null;
	/**
	 * Created with the fragment, so it posts to that thread's looper; setHttpImage uses it to
	 * apply decoded icons from a worker thread.
	 */
	private Handler mHandler = new Handler();
	
	@Override
	public void onRefreshAction() {
		// The pull-to-refresh action reloads the list and, if no banners are held, the banners as
		// well.
		networkRequest();
	}

	@Override
	protected View getMainView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.ssp_recommendation_fragment,
				null);
		mContentView = v;
		mNetworkErrorView = mContentView.findViewById(R.id.network_error_view);

		// Must run before updateAppUpdateMessageView and networkRequest further down, because both
		// call into mListView.
		initListView(inflater);
		initBanner();
		
		mMusicItemLayout = (RelativeLayout)mContentView
				.findViewById(R.id.ssp_music_item);
		mMusicItemLayout.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if(getActivity() != null){
					// Logs the music click and then switches the main pager to its music page; it
					// is skipped when the fragment is detached.
					HttpRequestManager.addMusicRelatedLog(R.string.music_url, "", "", 2, mIntentFromId);
					((MainActivity) getActivity()).setIsInitSwitchValueForLog(true);
					((MainActivity) getActivity()).mViewPager.setCurrentItem(4);
				}
			}
		});

		mAppUpdateLinearLayout = (RelativeLayout) mContentView
				.findViewById(R.id.ssp_app_update_message_item);
		mAppUpdateImageView = (ImageView)mContentView.findViewById(R.id.ssp_app_update_icon);
		mAppUpdateTextView = (TextView) mContentView
				.findViewById(R.id.ssp_app_update_message_title);
		mAppUpdateDetailTextView = (TextView) mContentView
				.findViewById(R.id.ssp_app_update_message_detail);
		mAppUpdateCheckBtn = (Button) mContentView
				.findViewById(R.id.ssp_app_update_check_btn);
		
		mAppUpdateMessageLastClickTime = PlaynowPreferences.getInstance(mActivity).getAppUpdateMessageLastClickTime();
		// Opening the update screen records the click time in memory and in preferences, which
		// suppresses the summary for the next three days.
		mAppUpdateLinearLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
						| Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.setClass(mActivity, AppUpdateActivity.class);
				mActivity.startActivity(intent);
				//更新最近一次点击的时间
				mAppUpdateMessageLastClickTime = System.currentTimeMillis();
				PlaynowPreferences.getInstance(mActivity).setAppUpdateMessageLastClickTime(mAppUpdateMessageLastClickTime);
			}
		});

		// Same action as tapping the summary row, so the button and the row start the update
		// screen and record the time the same way.
		mAppUpdateCheckBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
						| Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.setClass(mActivity, AppUpdateActivity.class);
				mActivity.startActivity(intent);
				mAppUpdateMessageLastClickTime = System.currentTimeMillis();
				PlaynowPreferences.getInstance(mActivity).setAppUpdateMessageLastClickTime(mAppUpdateMessageLastClickTime);
			}
		});
		
		// The summary is rebuilt only once the suppression interval since the last click has
		// passed. The count and the detail text are stored in the fields, which
		// onReceiveAppUpdateBroadcast may later replace.
		if((System.currentTimeMillis() - mAppUpdateMessageLastClickTime) > APP_UPDATE_MESSAGE_SHOW_INTEVAL_TIME){
			List<AppInfo> list = AppManager.getInstance(mActivity).getFilteredAppUpdateList();
			mAppUpdateCount = list.size();
			StringBuffer sb = new StringBuffer();
			// Takes at most the first three names. For example, with A, B, C and D pending, the
			// loop builds "A,B,C,", the trailing comma is removed and "等" is appended, giving
			// "A,B,C等"; with A and B it gives "A,B". An empty list leaves the text empty.
			for(int i = 0; (i < mAppUpdateCount) && (i < 3); i++){
				sb.append(list.get(i).getName()).append(",");
			}
			if(sb.length() > 0){
				sb.deleteCharAt(sb.length() - 1);
				if(mAppUpdateCount >= 3){
					sb.append("等");
				}
			}
			mAppUpdateDetailMessage = sb.toString();
		}
		updateAppUpdateMessageView();
		
		// The screen width is divided among the banner dot strips in setBannerData, so it must be
		// read before any banner data arrives.
		screenWidth = mActivity.getWindowManager().getDefaultDisplay()
				.getWidth();
		networkRequest();

		return v;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}

	@Override
	protected void doUpdateUI() {
		// Refreshes the rows only after the view exists; before that there is no adapter to
		// notify.
		if(mViewCreated && (mListView != null)){
			mListView.getAppAdapter().notifyDataSetChanged();
		}
	}

	@Override
	protected void doUpdateAppDownloadState(String appId) {
		if(mListView != null){
			mListView.updateAppState(appId);
		}
	}	
	
	/**
	 * 初始化banner数据
	 */
	private void initBanner() {
		// The guard keeps a second call from adding another selection listener.
		if (mBannerGallery == null) {
			mBannerGallery = (BannerGallery) mContentView
					.findViewById(R.id.home_gallery);
			mBannerGallery.setFadingEdgeLength(0);
			mBannerGallery
					.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
						public void onItemSelected(AdapterView<?> parent,
								View view, int position, long id) {
							int imageNo = mArrayImgDot.size();
							for (int i = 0; i < imageNo; i++) {

								// Clears the alpha byte of white and then sets it to 0x33, giving
								// a mostly transparent white for the selected strip; every other
								// strip becomes fully transparent.
								int temp = (Color.WHITE & 0x00FFFFFF);
								temp = temp | 0x33000000;
								mArrayImgDot
										.get(i)
										.setBackgroundColor(
												i == (position % imageNo) ? temp
														: Color.TRANSPARENT);
							}
						}

						public void onNothingSelected(AdapterView<?> parent) {
						}
					});
		}
	}

	/**
	 * Called from network callbacks, so all view work is moved to the UI thread; it may run twice
	 * per request, once for cached data and once for fresh data.
	 */
	private void setBannerData(final List<Banner> list) {
		if (mActivity != null) {
			mActivity.runOnUiThread(new Runnable() {
				public void run() {
					if (mActivity != null) {
						// Clears the banner flag before setState so the shared loading state can
						// return to idle if the list is also done.
						isBannerRequesting = false;
						setState();
						if (!isBannerRequesting && !isListRequesting) {

						}
						mBannerData = list;
						mBannerUrls = new String[mBannerData.size()];
						for (int i = 0; i < mBannerData.size(); i++) {
							mBannerUrls[i] = mBannerData.get(i).getIcon();
						}

						LinearLayout linearDot = (LinearLayout) mContentView
								.findViewById(R.id.linearLayout_dot);
						linearDot.removeAllViews();
						mArrayImgDot.clear();
						int countDot = mBannerData.size();
						// Each strip gets an equal share of the screen width; with 4 banners on a
						// 1080-pixel screen each strip is 270 pixels wide. A zero count avoids
						// division by zero.
						int imageWidth = countDot > 0 ? screenWidth / countDot : 0;
						int imageHeight = 5;
						LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
								imageWidth, imageHeight);
						for (int j = 0; j < countDot; j++) {
							ImageView imgView = new ImageView(mActivity);

							mArrayImgDot.add(imgView);
							linearDot.addView(imgView, lp);
						}
						mBannerAdapter = new BannerAdapter(mActivity,
								mBannerUrls, RecommendationFragment.this);
						mBannerGallery.setAdapter(mBannerAdapter);
						// Starts the gallery near the middle of a very large index range, on a
						// multiple of the banner count, so the user can scroll both ways and index
						// zero of the data is shown. With 3 banners it selects 1,073,741,823 / 3 ×
						// 3 = 1,073,741,823, and 1,073,741,823 mod 3 = 0.
						if (mBannerUrls.length > 0) {
							mBannerGallery.setSelection(Integer.MAX_VALUE / 2
									/ mBannerUrls.length * mBannerUrls.length);
						}
					}
				}
			});
		}
	}

	/**
	 * 请求网络数据 包括请求焦点数据和list列表的数据
	 */
	private void networkRequest() {
		// The list is always asked to load; banners are requested only when none are held and no
		// banner request is in flight.
		mListView.networkRequest();
		if (!isBannerRequesting) {
			if (mBannerData.size() == 0) {
				getBannerList();
			}
		}
	}

	/**
	 * 获取焦点页图片数据
	 */
	private void getBannerList() {
		// The flag is set and published before the request starts, so the loading indicator shows
		// at once.
		isBannerRequesting = true;
		setState();
		HttpRequestManager.getBannerList(7,
				new RequestCallback<List<Banner>>() {
					@Override
					public void onSuccess(List<Banner> data, PageInfo paging) {
						setBannerData(data);
					}

					@Override
					public void onFailed(int errorCode, final String errorMsg) {
						// The flag is cleared on the callback's thread, but setState runs on the
						// UI thread because it sends a UI state event.
						isBannerRequesting = false;
						if (mActivity != null) {
							mActivity.runOnUiThread(new Runnable() {
								public void run() {
									setState();
								}
							});
						}
					}

					@Override
					public void onFindCache(List<Banner> data, PageInfo paging) {
						setBannerData(data);
					}
				});
	}

	private void setState() {
		// The screen counts as busy while either the list or the banners are loading, and as idle
		// only when both have finished.
		if (isListRequesting || isBannerRequesting) {
			sendRequestStateChangeEvent(REQUEST_STATE.REQUESTTING);
		} else {
			sendRequestStateChangeEvent(REQUEST_STATE.IDLE);
		}
	}

	private void initListView(LayoutInflater inflater) {
		if (mListView == null) {
			mListView = (SSPAppListView) mContentView
					.findViewById(R.id.recommendation_list);
			
			View header = inflater.inflate(R.layout.ssp_recommendation_list_header, null);
			
			mMusicItemView = inflater.inflate(R.layout.ssp_music_home_item, null);
			mAppUpdateMessageHeaderView = inflater.inflate(R.layout.ssp_app_update_message_item, null);
			
			// Headers are added in this order: banner header, music item, update message;
			// updateAppUpdateMessageView counts on the update header coming after the other two.
			mListView.addHeaderView(header);
			mListView.addHeaderView(mMusicItemView);
			mListView.addHeaderView(mAppUpdateMessageHeaderView);
			
			/**
			 * initList初始化
			 */
			mListView.init(this, mChannelId, true, 2, false, R.string.home_url, "首页");

		}
		mListView.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					mYDown = event.getY();
					mXDown = event.getX();
					break;
				case MotionEvent.ACTION_MOVE:
					float x = event.getX();
					float y = event.getY();
					// Any move of more than 3 pixels right or down clears the pressed highlight so
					// that the row under the finger does not stay selected during a drag.
					if (Math.round(x - mXDown) > 3
							|| Math.round(y - mYDown) > 3) {
						mListView.setPressed(false);
					}
					// Opens the drawer only for a mostly horizontal rightward swipe: the
					// horizontal distance must be more than twice the vertical one and more than
					// XY_MIN_STEP. Returning true consumes the event so the list does not scroll.
					if (Math.abs(Math.round(x - mXDown)) > Math
							.abs(Math.round(y - mYDown) * 2)
							&& Math.round(x - mXDown) > XY_MIN_STEP) {
						((MainActivity) mActivity).getDrawerLayout().openDrawer(
								Gravity.LEFT);
						return true;
					}
					break;
				case MotionEvent.ACTION_UP:
					float xUp = event.getX();
					float yUp = event.getY();
					mListView.setPressed(false);
					// Repeats the swipe test on release; a release that fails it closes the
					// drawer.
					if (Math.abs(Math.round(xUp - mXDown)) > Math
							.abs(Math.round(yUp - mYDown) * 2)
							&& Math.round(xUp - mXDown) > XY_MIN_STEP) {
						((MainActivity) mActivity).getDrawerLayout().openDrawer(
								Gravity.LEFT);
						return true;
					} else {
						((MainActivity) mActivity).getDrawerLayout()
								.closeDrawer(Gravity.LEFT);
					}
				}

				return false;
			}
		});
	}

	@Override
	public void startAppInfo(int position) {
		// The position indexes mBannerData directly, so it must be a data index and not the
		// gallery's wrapped position.
		EasyTrackerUtil.sendEvent("点击", "首页Banner", mBannerData.get(position)
				.getName());
		Intent intent = new Intent();
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
				| Intent.FLAG_ACTIVITY_CLEAR_TOP);
		// 判断推荐类型，是否为专区
		if (Integer.valueOf(mBannerData.get(position).getType()) == 2) {
			intent.setClass(mActivity, ZoneDetailActivity.class);
		} else if (Integer.valueOf(mBannerData.get(position).getType()) == 3) {
			// APP内嵌网页界面
			intent.putExtra("intent_from_id", 2);
			intent.setClass(mActivity, SSPBannerADWebViewActivity.class);
		} else {
			intent.setClass(mActivity, AppDetailActivity.class);
		}

		intent.putExtra("app_id", mBannerData.get(position).getId());
		mActivity.startActivity(intent);
	}

	@Override
	public void setIsRequesting(boolean isRequesting) {
		// Called by the list view as its requests start and end; it is merged with the banner flag
		// in setState.
		this.isListRequesting = isRequesting;
		setState();
	}

	@Override
	public void requestNetworkData(PageInfo page,
			RequestCallback<List<AppInfo>> callBack) {
		HttpRequestManager.getRecommendationList(100, page, callBack);
	}

	@Override
	public void showLoadingView() {
	}

	@Override
	public void showResultView() {
	}

	@Override
	public void hideLoadingView() {
	}

	@Override
	public void onListScroll(int firstVisibleItem, int scrollState) {
		// The back-to-top button is shown only when scrolling has stopped away from the first row,
		// and it is hidden while the list is moving.
		if (mActive) {
			if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
				if (firstVisibleItem == 0) {
					sendBackToTopStateChangeEvent(View.GONE);
				} else {
					sendBackToTopStateChangeEvent(View.VISIBLE);
				}
			} else {
				sendBackToTopStateChangeEvent(View.GONE);
			}
		}
	}

	@Override
	public void onBackToTop() {
		if (mListView != null) {
			mListView.setSelection(0);
			sendBackToTopStateChangeEvent(View.GONE);
		}
	}

	@Override
	protected void doUpdateBackToTopState() {
		if (mListView != null) {
			if (mListView.getFirstVisiblePosition() == 0) {
				sendBackToTopStateChangeEvent(View.GONE);
			} else {
				sendBackToTopStateChangeEvent(View.VISIBLE);
			}
		}
		// Also rechecks the update summary, so it reappears once three days have passed since the
		// last click.
		updateAppUpdateMessageView();
	}

	@Override
	public String getGALogTag() {
		return "首页";
	}

	@Override
	protected boolean hasData() {
		// True only when the list adapter exists and holds at least one app.
		return mListView != null && mListView.getAppAdapter() != null && mListView.getAppAdapter().getCount() > 0;
	}

	@Override
	public void onRequestFinish(boolean success) {
		if (mActive) {
			// The timeout toast appears only when the request failed and this fragment is the
			// active page; the network-error view is updated in every case.
			if (!success) {
				showToast(R.string.connect_timeout);
			}
		}

		switchNetworkErrorView(mConnected);
	}
	
	/**
	 * Replaces the summary's count, text and icon with pushed values and redraws it, even if the
	 * three-day suppression from getMainView applies.
	 */
	public void onReceiveAppUpdateBroadcast(int updateCount, String updateMessage, String iconUrl){
		mAppUpdateCount = updateCount;
		mAppUpdateDetailMessage = updateMessage;
		mAppUpdateIconUrl = iconUrl;
		updateAppUpdateMessageView();
	}
	
	private void updateAppUpdateMessageView(){
		// The summary is hidden when it was clicked less than three days ago or when there is
		// nothing to update, and its header is taken out of the list so that it takes no space.
		if(((System.currentTimeMillis() - mAppUpdateMessageLastClickTime) < APP_UPDATE_MESSAGE_SHOW_INTEVAL_TIME) || mAppUpdateCount <= 0){
			if((mAppUpdateLinearLayout != null) && (mAppUpdateTextView != null)){
				mAppUpdateLinearLayout.setVisibility(View.GONE);
				mListView.removeHeaderView(mAppUpdateMessageHeaderView);
			}
		}else{
			if((mAppUpdateLinearLayout != null) && (mAppUpdateTextView != null) && mAppUpdateCount > 0){
				// The banner and music headers always remain, so two or fewer headers means the
				// update header was removed earlier and must be added back.
				if(mListView.getHeaderViewsCount() <= 2){
					//加入以前已经remove了，需要加回来
					mListView.addHeaderView(mAppUpdateMessageHeaderView);
				}
				mAppUpdateMessageHeaderView.setVisibility(View.VISIBLE);
				mAppUpdateLinearLayout.setVisibility(View.VISIBLE);
				setHttpImage(mAppUpdateImageView, mAppUpdateIconUrl);
				mAppUpdateTextView.setText(getString(R.string.ssp_str_update_count_message, mAppUpdateCount));
				mAppUpdateDetailTextView.setText(mAppUpdateDetailMessage);
			}
		}
	}
	
	private void setHttpImage(final ImageView v, final String value) {
		if (TextUtils.isEmpty(value)) {
			return;
		}
		
		if (!value.startsWith("http://"))
			return;

		// A cache hit is already rounded, so it only needs the mask layer from getDecoratedIcon.
		Bitmap bmp = CacheData.getDecoratedBitmap(value);
		if (bmp != null) {
			v.setImageDrawable(getDecoratedIcon(bmp));
		} else if (mActivity != null) {
			ImageLoader.getInstance(mActivity).getImage(
					value,
					new ImageLoaderInterface.DownloadCallback() {
						@Override
						public void onSuccess(final String filePath) {
							if (null != filePath) {
								// Decoding and corner rounding run on a new thread, and the result
								// is cached under the URL and then posted to the handler so that
								// the view is set on its own thread.
								Thread thread = new Thread() {
									public void run() {
										if (mActivity != null) {
											final Bitmap bitmap = ImageLoader
													.getInstance(mActivity)
													.getLocalImage(filePath);

											if (null != bitmap) {
												final Bitmap _bitmap = Utils
														.createRoundCorner(
																bitmap, 10);
												CacheData.putDecoratedBitmap(
														value, _bitmap);
												mHandler.post(new Runnable() {
													@Override
													public void run() {
														// The fragment may have been detached while the
														// image loaded, so the view is updated only if the
														// activity is still attached.
														if (mActivity != null) {
															v.setImageDrawable(getDecoratedIcon(_bitmap));
														}
													}
												});
											}
										}
									}
								};
								thread.start();
							}
						}

						@Override
						public void onFailed(int errorCode, String errorMsg) {
							Logger.e(TAG, "image load fail : code: "
									+ errorCode + "  " + errorMsg);
						}
					});
		}
	}
	
	private Drawable getDecoratedIcon(Bitmap originalImage) {
		// Two layers: the icon bitmap below and the update mask drawable drawn above it.
		Drawable[] iconLayer = new Drawable[2];
		iconLayer[0] = new BitmapDrawable(getResources(), originalImage);
		iconLayer[1] = getResources().getDrawable(
				R.drawable.ssp_update_message_mask_icn);
		return new LayerDrawable(iconLayer);
	}
}
