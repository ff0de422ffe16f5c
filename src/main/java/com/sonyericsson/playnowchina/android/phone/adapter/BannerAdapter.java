package com.sonyericsson.playnowchina.android.phone.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;

import com.sonyericsson.playnowchina.android.R;
import com.sonyericsson.playnowchina.android.common.SonyStoreApplication;
import com.sonyericsson.playnowchina.android.common.back.ImageLoader;
import com.sonyericsson.playnowchina.android.common.back.ImageLoaderInterface;
import com.sonyericsson.playnowchina.android.common.util.BitmapUtilities;

/**
 *  Provides banner data binding to the banner view of sonystore widget. 
 */
public class BannerAdapter extends BaseAdapter {
    /**
     * TAG constant
     */
    private static final String TAG = "BannerAdapter";

    /**
     * The context.
     */
    private final Context mContext;

    /**
     * image views in Banner.
     */
    private ImageView[] mViews;

    /**
     * The URLs of banner images.
     */
    private String[] mBannerUrls;

    /**
     * the banner click intent.
     */
    private AdapterIntent mIntent;

    /**
     * The constructor.
     * 
     * @param context The context.
     * @param banner_urls The URLs of banner images.
     * @param intent The AdapterIntent.
     */
    public BannerAdapter(final Context context, final String[] banner_urls, final AdapterIntent intent) {
        super();
        mContext = context;
        if (banner_urls != null) {
            // Copied so later changes to the caller's array cannot alter the banners shown.
            mBannerUrls = banner_urls.clone();
        } else {
            mBannerUrls = new String[0];
        }
        mIntent = intent;
        // A null argument is treated as no banners, so getCount reports zero items.
        mViews = new ImageView[mBannerUrls.length];
    }

    @Override
    public int getCount() {
        // Reports a near-endless count so the gallery can scroll round and round; getView folds
        // every position back onto the real URLs. With no URLs there is nothing to show.
        return mBannerUrls.length == 0 ? 0 : Integer.MAX_VALUE;
    }

    @Override
    public Object getItem(final int position) {
        return position;
    }

    @Override
    public long getItemId(final int position) {
        return position;
    }

    @Override
    public View getView(final int position, final View convertView,
            final ViewGroup parent) {
        // Maps the virtual position onto a banner index, e.g. position 7 with 3 URLs gives index
        // 1.
        int pos = position % mBannerUrls.length;
        // One ImageView is kept per banner and reused for every virtual position that maps to it,
        // so convertView is ignored.
        if (mViews[pos] == null) {
            ImageView imageView = new ImageView(mContext);
            imageView.setScaleType(ImageView.ScaleType.FIT_XY);

            int width = mContext.getResources().getDimensionPixelSize(R.dimen.ssp_home_banner_image_width);
            int height = mContext.getResources().getDimensionPixelSize(R.dimen.ssp_home_banner_image_height);

            imageView.setLayoutParams(new Gallery.LayoutParams(width, height));
            imageView.setBackgroundResource(R.drawable.ss_main_navi_hot_banner_default_pic_icn);
            mViews[pos] = imageView;
        }
        bindData(pos, mViews[pos]);
        return mViews[pos];
    }

    /**
     * Display larger largely view items in the location of the horizontal
     * center
     * 
     * @param selected true if selected in Gallery
     * @param offset the offset of view items
     * @return the scale of view items
     */
    public float getScale(final boolean selected, final int offset) {

        // Halves the scale for each step away from the centre, e.g. offset 0 gives 1.0, 1 gives
        // 0.5, 2 gives 0.25; selected has no effect.
        return Math.max(0, 1.0f / (float) Math.pow(2, Math.abs(offset)));
    }

    /**
     * Takes the view from mViews rather than the view argument, so the callback always targets the
     * cached view for that banner.
     */
    private void bindData(final int position, final View view) {
        final ImageView imageView = mViews[position];
        ImageLoader.getInstance(mContext).getImage(mBannerUrls[position], new ImageLoaderInterface.DownloadCallback() {

            @Override
            public void onSuccess(final String fileName) {
                // The download callback may run off the main thread, so the bitmap is handed to
                // the application handler before touching the view.
                final Bitmap bitmap = BitmapUtilities.drawPhoneBannerImage(
                    ImageLoader.getInstance(mContext).getLocalImage(fileName), mContext.getResources());
                ((SonyStoreApplication) mContext.getApplicationContext()).getHandler().post(new Runnable() {

                    @Override
                    public void run() {
                        imageView.setImageBitmap(bitmap);
                    }
                });
            }

            @Override
            public void onFailed(final int responseCode, final String errorMessage) {
            }
        });
        imageView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View view) {
                // Passes the banner index, not the virtual gallery position.
                mIntent.startAppInfo(position);
            }
        });
    }
}
