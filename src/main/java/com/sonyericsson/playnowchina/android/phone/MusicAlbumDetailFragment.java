/*
 * Shows one album's detail screen: a header with the album's metadata and cover image, a panel
 * that expands to show the description, and the album's track list. getMainView binds the views,
 * builds the PayProcess, reads the fragment arguments through init, attaches the list adapter,
 * registers a download-progress receiver and starts the album request. Network, image and pay
 * results come back through callbacks, which post onto the UI thread before they touch any view.
 * mMusicListData is shared with the adapter: setData appends to it, and download broadcasts and
 * pay results change its entries before the adapter is told to redraw.
 */
package com.sonyericsson.playnowchina.android.phone;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.sonyericsson.playnowchina.android.R;
import com.sonyericsson.playnowchina.android.common.back.BackManager;
import com.sonyericsson.playnowchina.android.common.back.HttpRequestManager;
import com.sonyericsson.playnowchina.android.common.back.ImageLoader;
import com.sonyericsson.playnowchina.android.common.back.ImageLoaderInterface;
import com.sonyericsson.playnowchina.android.common.back.RequestCallback;
import com.sonyericsson.playnowchina.android.common.color.BackgroundColorHelper;
import com.sonyericsson.playnowchina.android.common.color.BitmapUtil;
import com.sonyericsson.playnowchina.android.common.entity.AlbumDetail;
import com.sonyericsson.playnowchina.android.common.entity.Music;
import com.sonyericsson.playnowchina.android.common.entity.PageInfo;
import com.sonyericsson.playnowchina.android.common.util.Logger;
import com.sonyericsson.playnowchina.android.common.util.Utils;
import com.sonyericsson.playnowchina.android.phone.adapter.MusicAlbumDetailAdapter;
import com.sonyericsson.playnowchina.android.phone.base.BaseFragment;
import com.sonyericsson.playnowchina.android.phone.pay.MusicPayStatusLocalCacheManager;
import com.sonyericsson.playnowchina.android.phone.pay.PayProcess;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class MusicAlbumDetailFragment extends BaseFragment {
    private String mAlbumId;
    /**
     * Stays empty until init copies the album name from the arguments; it is handed to the adapter
     * in initListView.
     */
    public String mAlbumName = "";

    private ListView mListView;

    private MusicAlbumDetailAdapter mMusicAlbumDetailAdapter;

    /**
     * The adapter receives this same list object, so addAll here followed by notifyDataSetChanged
     * is enough to update the rows. Nothing in this class clears it, so each detail that setData
     * applies adds its tracks after those already shown.
     */
    private List<Music> mMusicListData = new ArrayList<Music>();

    // album
    private View mAlbumHeader;
    private View mAlbumHeaderBg;
    private ImageView mAlbumHeaderBgImage;
    private LinearLayout mAlbumInfo;
    /**
     * Size of the info panel when expanded. The width is the display width in pixels, and the
     * height comes from the header-height dimension.
     */
    private int mHeaderWidth, mHeaderHeight;
    /**
     * Size of the panel when collapsed. The width matches the expanded width, and only the height
     * changes, to the description-height dimension.
     */
    private int mHeaderWidthZoomOut, mHeaderHeightZoomOut;
    private View mDetailInfoView;
    private View mDetailDescView;
    private ImageView mZoomView;
    private ImageView mInHiResView;
    private TextView mAlbumnameView;
    private TextView mArtistView;
    private TextView mCountView;
    private ImageView mHiResIconView;
    private TextView mOtherInfoView;
    private TextView mDescIntroduceDetailView;
    private TextView mCorpDetailView;

    private LinearLayout mAlbumContentView;
    private LinearLayout mNoAlbumDataErrorView;
    private View mLoadingView;

    private PageInfo mAlbumPageInfo;
    /**
     * Created without an explicit looper, so it is bound to the thread that constructs the
     * fragment; setHttpImage posts the bitmap decode and apply step through it.
     */
    private Handler handler = new Handler();

    /**
     * Set by setAlbumDetailView and read again when the panel finishes collapsing, to decide
     * whether the inline hi-res icon comes back.
     */
    private boolean isHiRes = false;

    /**
     * Passed to PageInfo in init; networkRequest takes the item index and return count from that
     * PageInfo.
     */
    public static final int PAGE_SIZE = 100;

    private BroadcastReceiver mDownloadBroadcastReceiver;

    private BackgroundColorHelper mBackgroundColorHelper;

    public String mChannleName = "";
    private PayProcess mPayProcess;

    @Override
    protected View getMainView(LayoutInflater inflater,
            ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent, so the root's layout params are not taken from a container
        // here.
        mContentView = inflater.inflate(R.layout.ssp_music_album_detail_fragment_layout, null);
        mAlbumContentView = (LinearLayout) mContentView.findViewById(R.id.ssp_album_detail_content);
        mNoAlbumDataErrorView = (LinearLayout) mContentView
                .findViewById(R.id.ssp_music_album_detail_no_data_error);

        mAlbumInfo = (LinearLayout) mContentView.findViewById(R.id.ssp_album_detail_info);

        // Expanded and collapsed sizes are fixed once per view creation; the click handler below
        // compares the panel's live height against mHeaderHeight.
        mHeaderHeight = (int) getResources()
                .getDimensionPixelSize(R.dimen.ssp_album_detail_header_height);
        mHeaderWidth = getActivity().getWindowManager().getDefaultDisplay().getWidth();

        mHeaderHeightZoomOut = (int) getResources().getDimensionPixelSize(
                R.dimen.ssp_album_detail_desc_height);
        mHeaderWidthZoomOut = mHeaderWidth;

        mAlbumHeader = mContentView.findViewById(R.id.ssp_album_detail_header);
        mAlbumHeaderBg = mContentView.findViewById(R.id.ssp_album_detail_bg);
        mAlbumHeaderBgImage = (ImageView) mContentView.findViewById(R.id.ssp_album_detail_bg_img);
        mDetailInfoView = mContentView.findViewById(R.id.ssp_album_detail_des_info);

        mDetailDescView = mContentView
                .findViewById(R.id.ssp_music_album_detail_introduce_corp_layout);
        mAlbumnameView = (TextView) mContentView.findViewById(R.id.ssp_album_detail_albumname);
        mArtistView = (TextView) mContentView.findViewById(R.id.ssp_album_detail_artist);
        mCountView = (TextView) mContentView.findViewById(R.id.ssp_album_detail_count);
        mHiResIconView = (ImageView) mContentView.findViewById(R.id.ssp_album_detail_hi_res_icon);
        mOtherInfoView = (TextView) mContentView.findViewById(R.id.ssp_album_detail_other_info);
        mZoomView = (ImageView) mContentView.findViewById(R.id.ssp_album_detail_zoom);
        mInHiResView = (ImageView) mContentView.findViewById(R.id.ssp_album_detail_desc_hi_res_icon);

        // Each tap toggles the info panel. Taps do nothing while the artist text is empty, which
        // stays true until setAlbumDetailView fills it, and for good if the album has no artist.
        mAlbumInfo.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (mArtistView.getText().length() > 0) {
                    // A height below the expanded height means the panel is collapsed, so it
                    // expands. Example: with an expanded height of 300px and a collapsed height of
                    // 120px, 120 < 300 expands it; on the next tap 300 is not < 300, so it
                    // collapses.
                    if (mAlbumInfo.getHeight() < mHeaderHeight) {
                        mAlbumInfo.setBackgroundColor(getResources().getColor(
                                R.color.ssp_music_bg_color_zoomout));
                        // Expanding resizes the panel at once and only fades in the description.
                        // The top padding uses the out_top margin, which the collapsed layout sets
                        // to 0.
                        FrameLayout.LayoutParams param = new FrameLayout.LayoutParams(mHeaderWidth,
                                mHeaderHeight);
                        mAlbumInfo.setLayoutParams(param);
                        mAlbumInfo.setPadding(
                                getResources().getDimensionPixelSize(
                                        R.dimen.ssp_album_detail_desc_margin_left), getResources()
                                        .getDimensionPixelSize(
                                                R.dimen.ssp_album_detail_desc_margin_out_top),
                                getResources().getDimensionPixelSize(
                                        R.dimen.ssp_album_detail_desc_margin_right), getResources()
                                        .getDimensionPixelSize(
                                                R.dimen.ssp_album_detail_desc_margin_bottom));
                        mZoomView.setImageResource(R.drawable.ssp_music_album_info_in_btn_icn);
                        mDetailInfoView.setVisibility(View.VISIBLE);
                        Animation anim = AnimationUtils.loadAnimation(getActivity(),
                                R.anim.ssp_in_alpha_increase);
                        // setFillAfter keeps the final alpha once the animation ends, so the
                        // description stays fully shown.
                        anim.setFillAfter(true);
                        mDetailDescView.startAnimation(anim);
                        mAlbumnameView.setPadding(
                                0,
                                0,
                                getResources().getDimensionPixelSize(
                                        R.dimen.ssp_album_detail_desc_out_artist_padding_right), 0);
                        mArtistView.setPadding(0, 0, getResources().getDimensionPixelSize(
                                R.dimen.ssp_album_detail_desc_out_artist_padding_right), 0);
                        // While expanded, the inline hi-res icon is hidden whatever the album's
                        // resolution.
                        mInHiResView.setVisibility(View.GONE);
                    } else {
                        // Collapsing first fades the description out. The resize, padding and icon
                        // changes wait for onAnimationEnd, so the panel keeps its expanded size
                        // while it fades.
                        mAlbumInfo.setBackgroundColor(getResources().getColor(
                                R.color.ssp_music_bg_color_zoomin));
                        Animation anim = AnimationUtils.loadAnimation(getActivity(),
                                R.anim.ssp_out_alpha_decrease);
                        anim.setFillAfter(true);
                        mDetailDescView.startAnimation(anim);
                        anim.setAnimationListener(new Animation.AnimationListener() {
                            @Override
                            public void onAnimationStart(final Animation animation) {
                            }

                            @Override
                            public void onAnimationRepeat(final Animation animation) {
                            }

                            @Override
                            public void onAnimationEnd(final Animation animation) {

                                mDetailInfoView.setVisibility(View.GONE);
                                FrameLayout.LayoutParams param = new FrameLayout.LayoutParams(
                                        mHeaderWidthZoomOut, mHeaderHeightZoomOut);
                                // Bottom gravity pins the shorter collapsed panel to the bottom of
                                // the header frame.
                                param.gravity = Gravity.BOTTOM;
                                mAlbumInfo.setLayoutParams(param);
                                mAlbumInfo
                                        .setPadding(
                                                getResources()
                                                        .getDimensionPixelSize(
                                                                R.dimen.ssp_album_detail_desc_margin_left),
                                                0,
                                                getResources()
                                                        .getDimensionPixelSize(
                                                                R.dimen.ssp_album_detail_desc_margin_right),
                                                getResources()
                                                        .getDimensionPixelSize(
                                                                R.dimen.ssp_album_detail_desc_margin_bottom));

                                mZoomView
                                        .setImageResource(R.drawable.ssp_music_album_info_out_btn_icn);
                                mAlbumnameView
                                        .setPadding(
                                                0,
                                                0,
                                                getResources()
                                                        .getDimensionPixelSize(
                                                                R.dimen.ssp_album_detail_desc_out_artist_padding_right),
                                                0);
                                mArtistView
                                        .setPadding(
                                                0,
                                                0,
                                                getResources()
                                                        .getDimensionPixelSize(
                                                                R.dimen.ssp_album_detail_desc_out_artist_padding_right),
                                                0);
                                // Brings the inline hi-res icon back according to the flag stored
                                // when the album data arrived.
                                if (isHiRes) {
                                    mInHiResView.setVisibility(View.VISIBLE);
                                } else {
                                    mInHiResView.setVisibility(View.GONE);
                                }
                            }
                        });
                    }
                }

            }
        });
        // These text views live inside mDetailInfoView, so they are looked up there;
        // setAlbumDetailView fills them.
        mDescIntroduceDetailView = (TextView) mDetailInfoView
                .findViewById(R.id.ssp_album_detail_introduce_detail);
        mCorpDetailView = (TextView) mDetailInfoView
                .findViewById(R.id.ssp_album_introduce_corp_detail);
        mLoadingView = mContentView.findViewById(R.id.loading_view);
        mNetworkErrorView = mContentView.findViewById(R.id.network_error_view);

        // The PayProcess reports its outcome to payHandler as messages, and the adapter receives
        // this same instance in initListView, so it has to exist before the adapter is built.
        MusicPayStatusLocalCacheManager musicPayStatusLocalCacheManager = MusicPayStatusLocalCacheManager
                .getInstanse();
        mPayProcess = new PayProcess(mActivity, payHandler, mIntentFromId,
                musicPayStatusLocalCacheManager);
        mPayProcess.payInit();

        // The header gets the default colour until a cover image loads and a colour taken from it
        // replaces the default.
        mBackgroundColorHelper = new BackgroundColorHelper(mAlbumHeader);
        mBackgroundColorHelper.setDefaultBackgroundColor();
        // init must run before initListView, because the adapter is built with mAlbumId and
        // mAlbumName, which init reads from the arguments.
        init();
        initListView(inflater);

        // Registered on every view creation; onDestroy unregisters it.
        registerReceiver();
        networkRequest();
        return mContentView;
    }

    @Override
    protected void doUpdateUI() {
        mMusicAlbumDetailAdapter.notifyDataSetChanged();
    }

    @Override
    protected void doUpdateAppDownloadState(String app) {

    }

    @Override
    protected void doUpdateBackToTopState() {

    }

    @Override
    protected boolean hasData() {
        // Drives the reconnect refetch in switchNetworkErrorView: the request is repeated only
        // while no tracks are loaded.
        return (mMusicListData != null) && (mMusicListData.size() > 0);
    }

    @Override
    public void onBackToTop() {
        // Scrolls to the first row, then tells the base class to hide the back-to-top control.
        if (null != mListView) {
            mListView.setSelection(0);
            sendBackToTopStateChangeEvent(View.GONE);
        }
    }

    @Override
    public void onRefreshAction() {

    }

    private void init() {
        Bundle bundle = getArguments();
        if (bundle != null) {
            // Missing keys fall back to "-1" for the id and to a fixed literal for the name.
            mAlbumId = bundle.getString("extra_key_album_id", "-1");
            mAlbumName = bundle.getString("extra_key_album_name", "\u672a\u77e5");
            Logger.d(TAG, "DetailActivity | albumId = " + mAlbumId + " | albumName = " + mAlbumName);

            // Defaults to 2 when absent; the value 4 makes setData send an extra related-music
            // log.
            mIntentFromId = bundle.getInt("intent_from_id", 2);
        }
        // networkRequest reads the item index and return count from this object.
        mAlbumPageInfo = new PageInfo(-1, 0, 0, PAGE_SIZE, 30, 30);
    }

    @Override
    public void onResume() {
        super.onResume();
        Logger.d(TAG, "onResume");
    }

    @Override
    public void onPause() {
        super.onPause();

        // Only the colour helper is stopped on pause; the download receiver stays registered until
        // onDestroy.
        mBackgroundColorHelper.stop();
    }

    @Override
    public void onDestroy() {
        // Unregisters before super.onDestroy while mActivity is still in use; the field is then
        // nulled, so a repeated call does nothing.
        unregisterReceiver();
        super.onDestroy();

    }

    @Override
    public String getGALogTag() {
        return null;
    }

    private void initListView(LayoutInflater inflater) {
        // listView
        if (mListView == null) {
            mListView = (ListView) mContentView.findViewById(R.id.ssp_music_album_detail_music_list);
            // String.valueOf on a String returns it unchanged, or "null" if mAlbumId was never
            // set.
            mMusicAlbumDetailAdapter = new MusicAlbumDetailAdapter(mActivity, mMusicListData,
                    String.valueOf(mAlbumId), mAlbumName, mPayProcess);
            mListView.setAdapter(mMusicAlbumDetailAdapter);
        }
    }

    private void networkRequest() {
        // The loading view is only switched on if hidden; the callbacks below hide it again.
        if (mLoadingView != null
                && (mLoadingView.getVisibility() == View.GONE || mLoadingView.getVisibility() == View.INVISIBLE)) {
            mLoadingView.setVisibility(View.VISIBLE);
        }
        HttpRequestManager.getAlbumDetail(this.mAlbumId, mAlbumPageInfo.getItemIndex(),
                mAlbumPageInfo.getReturnNum(), new RequestCallback<List<AlbumDetail>>() {
                    @Override
                    public void onSuccess(List<AlbumDetail> albumDetails, PageInfo pageInfo) {
                        // Each detail goes through setData, which posts its own UI-thread
                        // runnable. With several details, each appends its tracks and the last
                        // one's header data is what remains on screen.
                        for (AlbumDetail albumDetail : albumDetails) {
                            setData(albumDetail, pageInfo);
                        }
                    }

                    @Override
                    public void onFindCache(final List<AlbumDetail> albumDetail,
                            final PageInfo pageInfo) {
                        // A cache hit only hides the loading and no-data views; no cached detail
                        // is applied here.
                        if (mActivity != null) {
                            mActivity.runOnUiThread(new Runnable() {

                                @Override
                                public void run() {
                                    mLoadingView.setVisibility(View.GONE);
                                    mNoAlbumDataErrorView.setVisibility(View.GONE);
                                }
                            });
                        }
                    }

                    @Override
                    public void onFailed(final int responseCode, String message) {
                        // On failure the whole content area is hidden. Only response code 100
                        // shows the no-data view; for any other code both stay hidden.
                        if (mActivity != null) {
                            mActivity.runOnUiThread(new Runnable() {

                                @Override
                                public void run() {
                                    mLoadingView.setVisibility(View.GONE);
                                    mAlbumContentView.setVisibility(View.GONE);
                                    // 100: the album has no data
                                    if (responseCode == 100) {
                                        mNoAlbumDataErrorView.setVisibility(View.VISIBLE);
                                    } else {
                                        mNoAlbumDataErrorView.setVisibility(View.GONE);
                                    }
                                }
                            });
                        }
                    }
                });
    }

    private void setData(final AlbumDetail albumDetail, final PageInfo pageInfo) {
        if (mActivity != null) {
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // By the time the runnable runs, the fragment may no longer be attached, and
                    // getResources or getString would then throw IllegalStateException, so the
                    // update is dropped.
                    if (mActivity == null || !isAdded() || isDetached()) {
                        return;
                    }
                    mAlbumContentView.setVisibility(View.VISIBLE);
                    mNoAlbumDataErrorView.setVisibility(View.GONE);
                    mLoadingView.setVisibility(View.GONE);
                    setAlbumDetailView(albumDetail);

                    // Only screens opened with intent id 4 send this related-music log for the
                    // album.
                    if (mIntentFromId == 4) {
                        HttpRequestManager.addMusicRelatedLog(R.string.music_album_url,
                                albumDetail.getAlbumId(), albumDetail.getAlbumName(),
                                4, mIntentFromId);
                    }
                    List<Music> musicList = albumDetail.getMusicList();
                    // Appends rather than replaces, and relies on the adapter sharing this list.
                    mMusicListData.addAll(musicList);
                    mMusicAlbumDetailAdapter.notifyDataSetChanged();
                }
            });
        }
    }

    private void setAlbumDetailView(AlbumDetail albumDetail) {
        // Resets the zoom icon, inline hi-res icon and panel colour to the collapsed look, the
        // same state onAnimationEnd produces.
        mZoomView.setImageResource(R.drawable.ssp_music_album_info_out_btn_icn);
        mInHiResView.setImageResource(R.drawable.ssp_music_album_info_hires_icn);
        mAlbumInfo.setBackgroundColor(getResources().getColor(R.color.ssp_music_bg_color_zoomin));
        mAlbumnameView.setText(albumDetail.getAlbumName());
        mArtistView.setText(albumDetail.getAlbumArtist());
        mCountView.setText(getString(R.string.ssp_str_music_album_list_music_number,
                albumDetail.getSongsCount()));
        String resolution = "";
        // Stored in the field so the collapse handler can restore the inline icon later.
        isHiRes = albumDetail.isHiRes();
        if (isHiRes) {
            resolution = mActivity.getString(R.string.ssp_str_my_music_hi_res);
            mHiResIconView.setVisibility(View.VISIBLE);
            mInHiResView.setVisibility(View.VISIBLE);
        } else {
            mHiResIconView.setVisibility(View.GONE);
            mInHiResView.setVisibility(View.GONE);
        }
        // The resolution slot is empty unless the album is hi-res. The format is upper-cased, so
        // "flac" is shown as "FLAC".
        String[] info = { resolution, albumDetail.getFormat().toUpperCase(),
                albumDetail.getBitrate() };
        mOtherInfoView.setText(Utils.formatUIStrings(info, null, null));

        // Each value follows its localized label prefix.
        mDescIntroduceDetailView.setText(getString(R.string.ssp_str_music_album_detail_moreinfo_desc)
                + albumDetail.getDescription());
        mCorpDetailView.setText(getString(R.string.ssp_str_music_album_detail_moreinfo_corp)
                + albumDetail.getCorporation());

        // The header background is cleared and the image layer hidden until the cover loads.
        // setHttpImage shows the layer on success or sets the default banner on failure.
        mAlbumHeader.setBackgroundResource(0);
        mAlbumHeaderBg.setVisibility(View.GONE);

        setHttpImage(mAlbumHeaderBgImage, albumDetail.getLargeIcon());

    }

    private void setHttpImage(final View v, final String imgUrl) {
        // The loader reports either a local file path or an error code. The failure path switches
        // to the UI thread through runOnUiThread, and the success path goes through handler.
        ImageLoader.getInstance(mActivity).getImage(imgUrl,
                new ImageLoaderInterface.DownloadCallback() {

                    @Override
                    public void onFailed(int errorCode, String errorMessage) {
                        Logger.i(TAG, "album image load fail : code: " + errorCode + "  "
                                + errorMessage);
                        if (mActivity != null) {
                            mActivity.runOnUiThread(new Runnable() {

                                @Override
                                public void run() {
                                    // Falls back to the bundled default banner on the header
                                    // itself, with the image layer left hidden.
                                    mAlbumHeaderBg.setVisibility(View.GONE);
                                    mAlbumHeader.setBackgroundResource(
                                            R.drawable.ssp_music_album_banner_default_icn);
                                }
                            });
                        }
                    }

                    @Override
                    public void onSuccess(final String path) {
                        // A null path leaves the header cleared, with the image layer hidden.
                        if (path != null) {
                            handler.post(new Runnable() {

                                @Override
                                public void run() {
                                    Bitmap bitmap = null;
                                    bitmap = BitmapFactory.decodeFile(path);
                                    // The decode runs on the main thread through handler. The
                                    // bitmap is applied while the fragment is attached.
                                    // Otherwise the header stays as setAlbumDetailView left it,
                                    // cleared and with the image layer hidden.
                                    if (bitmap != null && isAdded()) {
                                        @SuppressWarnings("deprecation")
                                        Drawable dr = new BitmapDrawable(getResources(), bitmap);
                                        // v is mAlbumHeaderBgImage, the only view
                                        // setAlbumDetailView passes in; the bitmap becomes its
                                        // background rather than its image source.
                                        v.setBackgroundDrawable(dr);

                                        mAlbumHeader.setBackgroundResource(0);
                                        mAlbumHeaderBg.setVisibility(View.VISIBLE);
                                        // The colour taken from the decoded bitmap goes to the
                                        // helper built on mAlbumHeader, which replaces the default
                                        // colour set in getMainView.
                                        int color = BitmapUtil.extractColor(bitmap);
                                        mBackgroundColorHelper.onColorExtracted(color);
                                    }
                                }
                            });
                        }
                    }
                });
    }

    /**
     * Used only by pay result 5, with type 2, to tell listeners of the my-music broadcast to
     * update.
     */
    private void sendMyMusicBroadcast(int type) {
        if (mActivity != null) {
            Intent intent = new Intent("com.sonyericsson.playnowchina.android.mymusic_list_broadcast");
            intent.putExtra("extra_key_mymusic_broadcast_type", type);
            mActivity.sendBroadcast(intent);
        }
    }

    public void updateMusicState(String musicId, String albumId) {
        // Ignores blank ids, and ignores calls before the view exists, since the adapter is
        // created together with the view.
        if (TextUtils.isEmpty(musicId) || TextUtils.isEmpty(albumId) || !mViewCreated) {
            return;
        }
        for (Music music : mMusicListData) {
            // Only the first row whose id matches is updated, and only when the album id matches
            // this screen's album; the method returns after that single refresh.
            if (music.getId().equals(musicId) && mAlbumId.equals(albumId)) {
                music.setState(BackManager.getMusicState(music.getId(), mAlbumId, false));
                mMusicAlbumDetailAdapter.notifyDataSetChanged();
                return;
            }
        }
    }

    private void registerReceiver() {
        if (mDownloadBroadcastReceiver == null) {
            // The receiver object is created once and kept until unregisterReceiver drops it.
            mDownloadBroadcastReceiver = new BroadcastReceiver() {

                @Override
                public void onReceive(Context context, Intent intent) {
                    onReceiveDownloadReceiver(intent);
                }
            };
        }
        // Listens only for download-percentage updates; each one is routed to
        // onReceiveDownloadReceiver.
        mActivity.registerReceiver(mDownloadBroadcastReceiver,
                new IntentFilter("com.sonyericsson.playnowchina.android.music_download_percentage_update_broadcast"));
    }

    private void unregisterReceiver() {
        if (mDownloadBroadcastReceiver != null) {
            mActivity.unregisterReceiver(mDownloadBroadcastReceiver);
            mDownloadBroadcastReceiver = null;
        }
    }

    private void onReceiveDownloadReceiver(Intent intent) {
        // Broadcasts that arrive before the view is created are ignored.
        if (mViewCreated) {
            String musicId = intent
                    .getStringExtra("extra_key_download_broadcast_musicid");
            String albumId = intent
                    .getStringExtra("extra_key_download_broadcast_albumid");
            for (int i = 0; i < mMusicListData.size(); i++) {
                Music itemData = mMusicListData.get(i);
                // If the music-id extra is missing, equals(null) is false for every row, so
                // nothing changes. Only the first matching row is refreshed.
                if (itemData.getId().equals(musicId) && mAlbumId.equals(albumId)) {
                    itemData.setState(BackManager.getMusicState(musicId, albumId, false));
                    mMusicAlbumDetailAdapter.notifyDataSetChanged();
                    return;
                }
            }
        }
    }

    @Override
    protected void switchNetworkErrorView(boolean connected) {
        // The old connection flag is read before super runs. The request repeats only on a change
        // from disconnected to connected while the list is empty. Example: false to true with no
        // tracks starts networkRequest; true to true does not.
        boolean oldState = mConnected;
        super.switchNetworkErrorView(connected);
        if (!oldState && connected && !hasData()) {
            networkRequest();
        }
    }
    /**
     * Runs on the looper of the thread that constructs the fragment. Every message first clears
     * the adapter's pay state and redraws the rows, whatever the result.
     */
    private Handler payHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            mMusicAlbumDetailAdapter.setPayState(false);
            mMusicAlbumDetailAdapter.notifyDataSetChanged();
            Music music;
            switch (msg.what) {
                // 支付成功后后处理
                case 0:
                    Logger.d(TAG, "Pay success!");
                    // arg1 carries the tapped row index and obj the music id. If the list changed
                    // and the row at that index has another id, the whole list is searched for the
                    // id. Example: index 2 holds "b" but the message names "c" at index 5, so the
                    // dialog uses index 5.
                    int selectedI = msg.arg1;
                    String musicID = msg.obj.toString();
                    if (selectedI >= 0 && selectedI < mMusicListData.size()) {
                        music = mMusicListData.get(selectedI);
                        // If the indexed row has a null id, the search is skipped and the check
                        // below fails, so no dialog appears. If no row matches, the same happens.
                        if (music.getId() != null && !music.getId().equals(musicID)) {
                            for (Music im : mMusicListData) {
                                if (im.getId().equals(musicID)) {
                                    music = im;
                                    break;
                                }
                            }
                        }
                        if (music.getId() != null && music.getId().equals(musicID)) {
                            Utils.showMusicDownloadInWifiDialog(mActivity, music.getId(),
                                    mAlbumId, music.getName(), music.getIcon(), music.getArtist(),
                                    music.getFormat(), R.string.music_album_url);
                        }
                    }
                    // Cases 0 through 4 return, so the trailing log below never runs for them.
                    return;
                case 1:
                    Logger.e(TAG, "付费失败：" + msg.obj);
                    return;
                case 2:
                    Logger.e(TAG, "付费过程出错：" + msg.obj);
                    return;
                case 3:
                    Logger.e(TAG, "支付前登录获取平台列表出错：" + msg.obj);
                    return;
                case 4:
                    Logger.e(TAG, "支付前登录出错：" + msg.obj);
                    return;
                case 5:
                    // Broadcasts first and then does the same index-then-search lookup as case 0,
                    // but breaks instead of returning.
                    sendMyMusicBroadcast(2);
                    int index = msg.arg1;
                    String musicId = msg.obj.toString();
                    if (index >= 0 && index < mMusicListData.size()) {
                        music = mMusicListData.get(index);
                        if (music.getId() != null && !music.getId().equals(musicId)) {
                            for (Music im : mMusicListData) {
                                if (im.getId().equals(musicId)) {
                                    music = im;
                                    break;
                                }
                            }
                        }
                        if (music.getId() != null && music.getId().equals(musicId)) {
                            Utils.showMusicDownloadInWifiDialog(mActivity, music.getId(), mAlbumId,
                                    music.getName(), music.getIcon(), music.getArtist(),
                                    music.getFormat(), R.string.music_album_url);
                        }
                    }
                    break;

                default:
                    break;
            }
            // Reached only after case 5 or an unknown message code, and logs the message object.
            Logger.e(TAG, "" + msg.obj);
        };
    };

}
