/*
 * Fills an app detail screen with a screenshot gallery, version, update date and description.
 * setData applies an AppDetail at once if the view exists; otherwise it stores it, and getMainView
 * applies it later. The nested adapter reports a very large item count and maps each position onto
 * the screenshot list by modulo, so the gallery can scroll in both directions without reaching an
 * end. Each screenshot is decoded from the local ImageLoader cache, or a default image is shown
 * while it downloads. On the first portrait screenshot, the gallery grows taller once.
 */
package com.sonyericsson.playnowchina.android.phone;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sonyericsson.playnowchina.android.R;
import com.sonyericsson.playnowchina.android.common.back.ImageLoader;
import com.sonyericsson.playnowchina.android.common.back.ImageLoaderInterface;
import com.sonyericsson.playnowchina.android.common.entity.AppDetail;
import com.sonyericsson.playnowchina.android.common.util.CacheData;
import com.sonyericsson.playnowchina.android.phone.base.BaseFragment;
import com.sonyericsson.playnowchina.android.phone.components.MyGallery;

import java.util.ArrayList;
import java.util.List;

public class AppDetailIntroductionFragment extends BaseFragment {

    // 应用详细页面的截图列表
    private List<String> mScreenShots = new ArrayList<String>();

    // 应用详细描述
    private TextView mAppDetailIntroductionTextView;
    // 应用的版本
    private TextView mAppVersionTextView;
    // 应用的更新时间
    private TextView mAppUpdateTime;

    // 显示截图的控件
    private MyGallery mGalleryAppDetail;
    private IntroductionAdapter mImageAdapter;
    private AppDetail mAppDetail = null;
    /**
     * Passed to the gallery in getMainView, so setViewPager must be called before the view is
     * created for the gallery to receive it.
     */
    private ViewPager mViewPager ;

    @Override
    protected View getMainView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.ssp_app_detail_introduction, null);
        mContentView = v;
        // The Handler binds to the thread running getMainView, so Runnables posted from download
        // callbacks update the ImageViews on that thread.
        mHandler = new Handler();
        
        mImageAdapter = new IntroductionAdapter(mActivity);
        mGalleryAppDetail = (MyGallery) v.findViewById(R.id.app_detail_gallery);
        mGalleryAppDetail.setViewPager(mViewPager);

        mAppVersionTextView = (TextView) v.findViewById(R.id.app_version);
        mAppUpdateTime = (TextView) v.findViewById(R.id.app_update_time);
        mAppDetailIntroductionTextView = (TextView) v.findViewById(R.id.app_introduction);
        // 如果数据不为空，则按照数据设置
        // 如果数据为空，则界面已经填充，等待数据返回
        if (mAppDetail != null) { // 填充应用细节的数据
            // Applies data that arrived through setData before the view existed.
            doSetData(mAppDetail);
        }
        return v;

    }

    @Override
    protected void doUpdateUI() {

    }

    @Override
    protected void doUpdateAppDownloadState(String m) {

    }

    public void onRefreshAction() {
    }

    /**
     * 设置应用详细数据
     * 
     * @param appDetail 应用详细信息
     */
    public void setData(AppDetail appDetail) {
        // Before the view exists, only the latest AppDetail is kept and applied in getMainView.
        if (mViewCreated) {
            doSetData(appDetail);
        } else {
            mAppDetail = appDetail;
        }

    }

    private void doSetData(AppDetail appDetail) {
        mScreenShots.clear();
        mScreenShots.addAll(appDetail.getScreenShots());
        // Setting the adapter again makes the gallery rebuild its items from the refilled list.
        mGalleryAppDetail.setAdapter(mImageAdapter);
        // 从循环列表的中间位置开始显示
        if (!mScreenShots.isEmpty()) {
            // Starts at a multiple of the list size near the middle, so screenshot 0 shows first
            // and there is room to scroll both ways. For example, with 5 screenshots, (2147483647
            // / 2) / 5 * 5 gives 1073741820.
            mGalleryAppDetail.setSelection((Integer.MAX_VALUE / 2) / mScreenShots.size()
                    * mScreenShots.size(), false);
        }
        // Keeps the first ten characters of the update time; a shorter string throws
        // StringIndexOutOfBoundsException.
        mAppUpdateTime.setText(appDetail.getUpdateTime().substring(0, 10));
        mAppVersionTextView.setText(appDetail.getVersionName());
        mAppDetailIntroductionTextView.setText(appDetail.getDescription());
    }

    @Override
    public void onBackToTop() {

    }

    @Override
    protected void doUpdateBackToTopState() {

    }

    public void clearView() {
        // Clearing mAppDetail stops getMainView from showing this app again if the view is
        // recreated.
        mAppDetail = null;
        if (mViewCreated) {
            mScreenShots.clear();
            mImageAdapter.notifyDataSetChanged();
            // Returns the gallery to its normal height, so the next app's portrait screenshots can
            // enlarge it again.
            mImageAdapter.restoreLayout();
            mAppUpdateTime.setText("");
            mAppVersionTextView.setText("");
            mAppDetailIntroductionTextView.setText("");
        }
    }

    @Override
    protected boolean hasData() {
        return true;
    }
    private Handler mHandler;

    /**
     * 用于显示出现截屏的适配器
     * 
     */
    public class IntroductionAdapter extends BaseAdapter {
        private Bitmap mDefaultImage;
        float mImageHeight = getResources()
                .getDimension(R.dimen.ssp_app_detail_gallery_image_height);
        /**
         * Portrait images are 1.2 times taller, and the gallery grows by the same extra amount.
         * For example, a 100 image height and a 120 gallery height give 120 and 140.
         */
        float mPortraitImageHeight = mImageHeight * 1.2f;
        int mGalleryHeight = ((int)(getResources().getDimension(R.dimen.ssp_app_detail_gallery_height)));
        int mPortraitGalleryHeight = (int) (mPortraitImageHeight - mImageHeight + mGalleryHeight);

        /**
         * Ensures changeLayout runs only once until restoreLayout resets it.
         */
        boolean mHeightchanged = false;

        public IntroductionAdapter(Context c) {
            mContext = c;
            mDefaultImage = CacheData.getWidgetGellaryDefaultBitmap(mContext);
        }

        public int getCount() {
            // The largest multiple of the list size that fits in an int. For example, 3
            // screenshots give 3 × 715827882 = 2147483646; an empty list gives 0.
            return mScreenShots != null && mScreenShots.size() != 0 ? mScreenShots.size()
                    * (Integer.MAX_VALUE / mScreenShots.size()) : 0;
        }

        public Object getItem(int position) {
            // Returns the screenshot index as an Integer, not the URL.
            return mScreenShots != null && mScreenShots.size() != 0 ? position
                    % mScreenShots.size() : null;
        }

        public long getItemId(int position) {
            return mScreenShots != null && mScreenShots.size() != 0 ? position % mScreenShots.size()
                    : 0;
        }

        void changeLayout() {
            LinearLayout.LayoutParams par = (LinearLayout.LayoutParams) mGalleryAppDetail.getLayoutParams();
            par.height = mPortraitGalleryHeight;
            mGalleryAppDetail.setLayoutParams(par);
            mHeightchanged = true;
        }

        void restoreLayout() {
            LinearLayout.LayoutParams par = (LinearLayout.LayoutParams) mGalleryAppDetail.getLayoutParams();
            par.height = mGalleryHeight;
            mGalleryAppDetail.setLayoutParams(par);
            mHeightchanged = false;
        }

        /**
         * A new ImageView is created on every call; convertView is not reused.
         */
        public View getView(int _position, View convertView, ViewGroup parent) {
            final int position = _position % mScreenShots.size();
            ImageView i = new ImageView(mContext);
            i.setAdjustViewBounds(true);
            // 从缓存中获取图片
            Bitmap b = null;
            String localfilePath = ImageLoader.getInstance(mContext).getLocalPath(
                    mScreenShots.get(position));
            if (localfilePath != null) {
                b = BitmapFactory.decodeFile(localfilePath);
            }

            if (b != null) {
                float width = b.getWidth();
                float height = b.getHeight();
                // Each image is scaled to a fixed height and keeps its aspect ratio. For example,
                // an 800 by 480 landscape image at a height of 100 becomes 166 by 100. A portrait
                // image also triggers the taller gallery layout once.
                if (width < height) {
                    width *= (mPortraitImageHeight / height);
                    height = mPortraitImageHeight;
                    if (!mHeightchanged) {
                        changeLayout();
                    }
                } else {
                    width *= (mImageHeight / height);
                    height = mImageHeight;
                }
                // 更改图片大小
                i.setLayoutParams(new Gallery.LayoutParams((int) width, (int) height));
                i.setImageBitmap(b);
            } else {// 如果缓存中没有图片，则显示默认图片，同时从网络获取
                // The placeholder is scaled to the landscape height in the same way as a cached
                // landscape image.
                float width = mDefaultImage.getWidth();
                float height = mDefaultImage.getHeight();
                width *= (mImageHeight / height);
                height = mImageHeight;
                i.setLayoutParams(new Gallery.LayoutParams((int) width, (int) height));
                i.setImageBitmap(mDefaultImage);

                // The callback keeps a reference to this ImageView and updates it through mHandler
                // once the file has loaded.
                ImageLoader.getInstance(mContext).getImage(mScreenShots.get(position),
                        new ImageLoaderInterface.DownloadCallback() {

                            @Override
                            public void onSuccess(String filePath) {
                                final Bitmap b = ImageLoader.getInstance(mContext).getLocalImage(
                                        filePath);
                                if (b != null) {
                                    // The resize and setImageBitmap are posted to the Handler
                                    // because the views must be changed on its thread, not on the
                                    // download callback.
                                    mHandler.post(new Runnable() {
                                        @Override
                                        public void run() {

                                            float width = b.getWidth();
                                            float height = b.getHeight();
                                            if (width < height) {
                                                width *= (mPortraitImageHeight / height);
                                                height = mPortraitImageHeight;
                                                if (!mHeightchanged) {
                                                    changeLayout();
                                                }
                                            } else {
                                                width *= (mImageHeight / height);
                                                height = mImageHeight;
                                            }
                                            // 更改图片大小
                                            i.setLayoutParams(new Gallery.LayoutParams((int) width,
                                                    (int) height));
                                            i.setImageBitmap(b);
                                        };
                                    });

                                }
                            }

                            @Override
                            public void onFailed(int responseCode, String message) {

                            }

                        });
            }
            return i;

        }

        private final Context mContext;
    }

	public void setViewPager(ViewPager viewPager) {
		 // Only takes effect for views created after this call, because getMainView is where the
		 // pager is passed on to the gallery.
		 mViewPager = viewPager ;
	}

	@Override
	public String getGALogTag() {
		return "详细页面";
	}

}
