/*
 * Shows a zone's header (title, description and background image) above a paged list of its apps,
 * and loads further pages on demand. Arguments from the hosting activity choose how the zone is
 * requested: by the URI alias when intent_from_id is 5, otherwise by app_id. getZoneDetailList is
 * the single request path, guarded by mIsRequesting and by the PageInfo item index and total.
 * Cache hits and server responses both go through setData, which appends to mAppListData on the UI
 * thread. Lifting a finger while the last row is visible advances the page, and updateUI rolls the
 * page index back on failure.
 */
package com.sonyericsson.playnowchina.android.phone;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sonyericsson.playnowchina.android.R;
import com.sonyericsson.playnowchina.android.common.back.HttpRequestManager;
import com.sonyericsson.playnowchina.android.common.back.ImageLoader;
import com.sonyericsson.playnowchina.android.common.back.ImageLoaderInterface;
import com.sonyericsson.playnowchina.android.common.back.RequestCallback;
import com.sonyericsson.playnowchina.android.common.entity.AppInfo;
import com.sonyericsson.playnowchina.android.common.entity.PageInfo;
import com.sonyericsson.playnowchina.android.common.entity.ZoneDetail;
import com.sonyericsson.playnowchina.android.common.util.EasyTrackerUtil;
import com.sonyericsson.playnowchina.android.common.util.Logger;
import com.sonyericsson.playnowchina.android.common.util.Utils;
import com.sonyericsson.playnowchina.android.phone.adapter.AppAdapter;
import com.sonyericsson.playnowchina.android.phone.base.BaseFragment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * A fragment showing a zone's details and its app list.
 */
public class ZoneDetailFragment extends BaseFragment {

    /**
     * Created in the constructor, so it is bound to the looper of the constructing thread;
     * downloaded images are posted through it.
     */
    private Handler handler;
    /**
     * Page size handed to the PageInfo built in init.
     */
    public static final int PAGE_SIZE = 10;

    /**
     * Paging state shared by the touch trigger, getZoneDetailList, setData and updateUI; setData
     * overwrites its totals with the server's values.
     */
    private PageInfo mAppPageInfo;
    private AppAdapter<AppInfo> mAppListAdapter;
    private ListView mAppListView;
    private RelativeLayout mFeatureInfo;
    private View mFeatureInfoBackground;
    private TextView mTitleView;
    private TextView mDescView;

    /**
     * Holds every loaded page in order and is the list handed to the adapter, so appending and
     * then notifying shows the new rows.
     */
    private List<AppInfo> mAppListData;

    private String mZoneId;

    boolean mIsFromThirdParty;
    /**
     * True from dispatch until setData or updateUI runs on the UI thread; it blocks overlapping
     * requests.
     */
    private boolean mIsRequesting = false;
    /**
     * Set once the item index reaches the total, after which no further scroll-triggered load is
     * made.
     */
    private boolean mIsLastPage = false;
    private RelativeLayout mFooter = null;

    private String mZoneAlias;
    private String mUriString = null;

    /**
     * Empty until the first response; the activity and the tracking labels read it.
     */
    public String mZoneName = "";
    /**
     * Set only by the touch trigger, so setData logs a page-turn event only for user-driven next
     * pages.
     */
    protected boolean isRequestingForNextPage = false;

    /**
     * The constructor.
     */
    public ZoneDetailFragment() {
        mAppListData = new ArrayList<AppInfo>();
        handler = new Handler();
    }

    @Override
    public void onRefreshAction() {
        // Reloads only when nothing has been loaded yet; a partly loaded list is kept.
        if (mAppListData != null && mAppListData.size() == 0) {
            getZoneDetailList();
        }
    }

    @Override
    public void onBackToTop() {
    }

    /**
     * Return the view of Feature detail activity.
     *
     * @param inflater  Used to inflate the view from XML.
     * @param container Parent view of the new view. Can be null.
     * @param savedInstanceState
     * @return The view of Feature detail main UI.
     */
    @Override
    protected View getMainView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        mContentView = inflater.inflate(R.layout.ssp_zone_detail_fragment_layout, null);
        // Make footer item
        if (mFooter == null) {
            mFooter = (RelativeLayout) inflater.inflate(R.layout.ssp_foot_loading, null);
        }
        // init must run before initViews, because the request in initViews uses the alias or id
        // parsed from the arguments.
        init();
        initViews();
        return mContentView;
    }

    private void initViews() {
        //init views
        mTitleView = (TextView) mContentView.findViewById(R.id.ssp_feature_title);
        mFeatureInfoBackground = mContentView.findViewById(R.id.ssp_feature_info_desc);
        mDescView = (TextView) mContentView.findViewById(R.id.ssp_feature_description);
        mFeatureInfo = (RelativeLayout) mContentView.findViewById(R.id.ssp_feature_info);

        mNetworkErrorView = mContentView.findViewById(R.id.network_error_view);

        // init list view
        initListView();

        // request the feature detail data from server.
        if (mIsFromThirdParty) {
            // Records a page view; URI launches also pass the source id, the raw URI and the
            // alias.
            HttpRequestManager.addPageViewInfo(getString(R.string.zone_detail_url), "", mIntentFromId, mUriString,
                    mZoneAlias, null);
        } else {
            HttpRequestManager.addPageViewInfo(getString(R.string.zone_detail_url), "", 2, null);
        }

        // Loads the first page as soon as the views exist.
        getZoneDetailList();
    }

    /**
     * Initial fields.
     */
    private void init() {

        Bundle data = this.getArguments();

        if (data != null) {
            // Defaults to 2 when the argument is absent; 5 marks a URI launch.
            mIntentFromId = data.getInt("intent_from_id", 2);
            mIsFromThirdParty = mIntentFromId == 5 ? true : false;
            if (mIsFromThirdParty) {
                mUriString = data.getString("third_party_uri");
                Uri uri = mUriString != null ? Uri.parse(mUriString) : null;
                if ((uri != null) && (uri.getPath() != null)) {
                    try {
                        // Uses the same second-segment rule as the activity; a short path leaves
                        // mZoneAlias null, and the request is then made with a null alias.
                        mZoneAlias = uri.getPathSegments().get(1);
                    } catch (Exception e) {
                        Logger.e(TAG, "Camera support uri parse error! uri path: " + uri.getPath());
                    }
                } else {
                    Logger.e(TAG, "Camera support uri is null!");
                }
            } else {
                // The activity stores its app_id extra under this key; here it serves as the zone
                // id.
                mZoneId = data.getString("app_id");
            }

        }
        mAppPageInfo = new PageInfo(-1, 0, 0, PAGE_SIZE, 30, 30);
    }

    // init feature list view
    private void initListView() {
        //Init list view
        mAppListView = (ListView) mContentView.findViewById(R.id.ssp_feature_app_list);
        mAppListAdapter = new AppAdapter<AppInfo>(mActivity,
                mAppListData, false, R.string.zone_detail_url, "专区 - " + mZoneName);

        //Add foot loading item.
        mAppListView.addFooterView(mFooter);
        mAppListView.setAdapter(mAppListAdapter);
        mAppListView.removeFooterView(mFooter);

        //Set item click action.
        mAppListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Clicks on the footer row, at a position at or past the data size, are ignored.
                if (position >= mAppListData.size()) {
                    return;
                }
                EasyTrackerUtil.sendEvent("点击内容", "专区 - " + mZoneName, mAppListData.get(position).getName());
                startAppDetailActivity(mAppListData.get(position).getId());
            }
        });
        //Set touch listener
        mAppListView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                boolean res = false;
                // Paging is checked when the finger lifts rather than on scroll; returning false
                // leaves normal list scrolling intact.
                switch (event.getAction()) {
                    case MotionEvent.ACTION_UP:
                        //do when scroll to the bottom, try to get next page info
                        if (!mIsLastPage && !mIsRequesting && (mAppListView.getLastVisiblePosition() == (mAppListData
                                .size() - 1))) {
                            // Advances the page and sets itemIndex to pageIndex * returnNum; if
                            // returnNum were 10, moving from page 0 to page 1 gives itemIndex 10.
                            // When itemIndex has already reached the total, both stay as they are,
                            // and getZoneDetailList marks the last page.
                            if (mAppPageInfo.getItemIndex() < mAppPageInfo
                                    .getTotalCount()) {
                                mAppPageInfo.setPageIndex(mAppPageInfo.getPageIndex() + 1);
                                mAppPageInfo.setItemIndex(mAppPageInfo.getPageIndex()
                                        * mAppPageInfo.getReturnNum());
                            }
                            isRequestingForNextPage = true;
                            getZoneDetailList();
                        }
                        break;
                    default:
                        break;
                }
                return res;
            }
        });
    }

    @Override
    protected void doUpdateUI() {
        mAppListAdapter.notifyDataSetChanged();
    }

    @Override
    protected void doUpdateAppDownloadState(String appId) {
        // Refreshes the download state of appId within the loaded list.
        Utils.updateAppState(appId, mAppListData);
    }

    @Override
    protected void doUpdateBackToTopState() {
    }

    /**
     * Get feature detail information with server, get two part data:
     * Feature info include :Feature id, name, display picture..
     * Apps under the feature.
     */
    private void getZoneDetailList() {
        // May has been loaded this page
        if (!mIsRequesting) {
            // A request is made only while itemIndex is below the known total; otherwise the list
            // is complete.
            if (mAppPageInfo.getItemIndex() < mAppPageInfo.getTotalCount()) {
                mIsRequesting = true;
                setRequestState();
                // Pages after the first show the loading footer and record another page view.
                if (mAppPageInfo.getPageIndex() > 0) {
                    setFooterState(true);
                    HttpRequestManager.addPageViewInfo(getString(R.string.zone_detail_url), "", 2, null);
                }
                // The two branches differ only in the key sent (alias or zone id) and in logging;
                // setData handles cache and server results the same way.
                if (mIsFromThirdParty) {
                    HttpRequestManager.getZoneDetailList(mZoneAlias, mAppPageInfo, mIntentFromId,
                            new RequestCallback<ZoneDetail>() {
                                @Override
                                public void onFailed(int responseCode, String exceptionMessage) {
                                    Logger.d(TAG, "getZoneDetailList, onFailed responseCode: "
                                            + responseCode);
                                    // Both flags are cleared before updateUI, which also rolls
                                    // back the page index.
                                    mIsRequesting = false;
                                    isRequestingForNextPage = false;
                                    updateUI(responseCode);
                                }

                                @Override
                                public void onSuccess(ZoneDetail body,
                                        PageInfo pageInfo) {
                                    Logger.d(TAG, "getZoneDetailList, onSuccess");
                                    setData(body, pageInfo);
                                }

                                @Override
                                public void onFindCache(ZoneDetail body,
                                        PageInfo pageInfo) {
                                    Logger.d(TAG, "getZoneDetailList, onFindCache");
                                    setData(body, pageInfo);
                                }
                            });
                } else {
                    HttpRequestManager.getZoneDetailList(mZoneId, mAppPageInfo, mIntentFromId,
                            new RequestCallback<ZoneDetail>() {
                                @Override
                                public void onFailed(int responseCode, String exceptionMessage) {
                                    mIsRequesting = false;
                                    isRequestingForNextPage = false;
                                    updateUI(responseCode);
                                }

                                @Override
                                public void onSuccess(ZoneDetail body,
                                        PageInfo pageInfo) {
                                    setData(body, pageInfo);
                                }

                                @Override
                                public void onFindCache(ZoneDetail body,
                                        PageInfo pageInfo) {
                                    Logger.d(TAG, "getZoneDetailList, onFindCache");
                                    setData(body, pageInfo);
                                }
                            });
                }
            } else {
                // The total has been reached: no request is made and further scroll triggers stop.
                mIsLastPage = true;
                isRequestingForNextPage = false;
            }
        } else {
            // A request already in flight absorbs this trigger; the flag is dropped so no
            // page-turn event is logged for it.
            isRequestingForNextPage = false;
        }
    }

    private void setData(final ZoneDetail body, final PageInfo pageInfo) {
        if (mActivity != null) {
            // The list and the views are touched only on the UI thread; when mActivity is null the
            // result is dropped.
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mIsRequesting = false;
                    setRequestState();
                    setFooterState(false);
                    //set feature description info.
                    setZoneDetailView(body);
                    //set feature app list info.
                    List<AppInfo> appList = body.getAppInfoList();
                    // set page info.
                    if (pageInfo.getPageIndex() > 0 && isRequestingForNextPage) {
                        // pageIndex is zero-based, so index 1 is logged as page 2.
                        int page = pageInfo.getPageIndex() + 1;
                        EasyTrackerUtil.sendEvent("向下翻页",
                                "专区 - " + mZoneName, String.format("第%1$d页", page));
                        isRequestingForNextPage = false;
                    }

                    // The server's total governs the itemIndex < totalCount check for later pages.
                    if (mAppPageInfo.getTotalCount() != pageInfo.getTotalCount()) {
                        mAppPageInfo.setTotalCount(pageInfo.getTotalCount());
                    }
                    if (mAppPageInfo.getCacheTotal() != pageInfo.getCacheTotal()) {
                        mAppPageInfo.setCacheTotal(pageInfo.getCacheTotal());
                    }
                    // Appends rather than replaces, so each page extends the list.
                    mAppListData.addAll(appList);
                    mAppListAdapter.notifyDataSetChanged();
                }
            });
        }
    }

    private void setZoneDetailView(ZoneDetail data) {
        String title = data.getZoneName();
        // Updated on every response, so labels built after this use the real name; the adapter
        // label built in initListView was made before it.
        mZoneName = data.getZoneName();
        String desc = data.getZoneDescription();
        String iconUri = data.getZoneIcon();
        setZoneIcon(iconUri);
        mFeatureInfoBackground.setVisibility(View.VISIBLE);

        mTitleView.setText(title);
        mDescView.setText(desc);
    }

    public void updateUI(final int responseCode) {
        if (mActivity != null) {
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mIsRequesting = false;
                    setRequestState();
                    setFooterState(false);
                    // Response code 100 on a URI launch shows a non-cancelable dialog whose only
                    // button finishes the activity; any other failure shows a timeout toast.
                    if (mIsFromThirdParty && responseCode == 100) {
                        final AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
                        builder.setTitle(R.string.ssp_feature_not_exist_dialog_title);
                        builder.setMessage(R.string.ssp_feature_not_exist_dialog_msg);
                        builder.setNegativeButton(R.string.exit,
                                new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                        mActivity.finish();
                                    }
                                });
                        builder.setCancelable(false);
                        AlertDialog dialog = builder.create();
                        dialog.show();
                    } else {
                        showToast(R.string.connect_timeout);
                    }
                    //if the page index is not the first page, minus one when the request is failed
                    if (mAppPageInfo.getPageIndex() > 0) {
                        mAppPageInfo.setPageIndex(mAppPageInfo.getPageIndex() - 1);
                    }

                }
            });
        }
    }

    private void startAppDetailActivity(String appId) {
        Intent intent = new Intent(mActivity, AppDetailActivity.class);
        // Clears any activities above an existing app detail screen and passes source id 2
        // whatever this zone's own source was.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("app_id", appId);
        intent.putExtra("intent_from_id", 2);
        mActivity.startActivity(intent);
    }

    // set feature icon
    private void setZoneIcon(String iconUri) {
        // Step1: check cache file is coming or not
        String imagePath = ImageLoader.getInstance(mActivity).getLocalPath(iconUri);
        // Step2: if bitmap has been cached , load cache first
        if ((imagePath != null) && (new File(imagePath).exists())) {
            BitmapDrawable bm = new BitmapDrawable(getResources(), BitmapFactory.decodeFile(imagePath));
            mFeatureInfo.setBackgroundDrawable(bm);
            // Step3: otherwise show the default icon and download image from network
        } else {
            mFeatureInfo.setBackgroundResource(R.drawable.ss_list_app_logo_default_icn);
            setHttpImage(mFeatureInfo, iconUri);
        }
    }

    private void setHttpImage(final View v, String value) {
        ImageLoader.getInstance(mActivity).getImage(value, new ImageLoaderInterface.DownloadCallback() {

            @Override
            public void onSuccess(final String filePath) {
                if (filePath != null) {
                    // Posted through handler, and the bitmap is applied only while the fragment is
                    // resumed, so a download that finishes after leaving the screen is not drawn.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            Bitmap bmp = BitmapFactory.decodeFile(filePath);
                            if (isResumed()) {
                                v.setBackgroundDrawable(new BitmapDrawable(getResources(), bmp));
                            }
                        }
                    });
                }
            }

            @Override
            public void onFailed(int responseCode, String errorMessage) {
                // On failure the default background stays.
                Logger.i(TAG, "feature image load fail : code: " + responseCode + "  "
                        + errorMessage);
            }

        });
    }

    /**
     * Called with true when a later page starts and with false whenever a response or failure
     * arrives.
     */
    private void setFooterState(boolean show) {
        if (mAppListView != null) {
            if (show) {
                mAppListView.addFooterView(mFooter);
            } else {
                mAppListView.removeFooterView(mFooter);
            }
        }
    }

    /**
     * Reports mIsRequesting to the fragment's listeners, such as the activity's title bar; call it
     * after changing the flag.
     */
    private void setRequestState() {
        if (mIsRequesting) {
            sendRequestStateChangeEvent(REQUEST_STATE.REQUESTTING);
        } else {

            sendRequestStateChangeEvent(REQUEST_STATE.IDLE);
        }
    }

    @Override
    protected boolean hasData() {
        // True only once at least one app has been appended.
        return (mAppListData != null && mAppListData.size() > 0);
    }

    @Override
    public String getGALogTag() {
        // The zone name part stays empty until data arrives.
        return "专区 - " + mZoneName;
    }
}
