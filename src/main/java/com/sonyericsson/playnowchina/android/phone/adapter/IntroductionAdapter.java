/*
 * Feeds screenshot images to a gallery that seems to scroll without end, folding every position
 * back onto the list of image URLs. Each view is sized by the image's shape: landscape shots are
 * scaled to one height, and portrait shots to a height 1.2 times greater. Switching between the
 * two tells registered listeners the gallery's new height, so the surrounding layout can grow or
 * shrink. An image already stored locally is shown at once. Otherwise a default picture is shown
 * at landscape height while the image downloads, and the real one is applied later on the
 * handler's thread, with the shared mHeightchanged flag keeping a portrait switch from being
 * announced twice in a row.
 */
package com.sonyericsson.playnowchina.android.phone.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;

import com.sonyericsson.playnowchina.android.R;
import com.sonyericsson.playnowchina.android.common.back.ImageLoader;
import com.sonyericsson.playnowchina.android.common.back.ImageLoaderInterface;
import com.sonyericsson.playnowchina.android.common.util.CacheData;

import java.util.ArrayList;
import java.util.List;

public class IntroductionAdapter extends BaseAdapter {

    /**
     * Callback used when the height of the gallery layout changes.
     */
    public interface GalleryLayoutHeightChangeListener {
        
        /**
         * Called when the height of the gallery layout changes.
         * @param height The new height of the gallery layout.
         */
        void onGalleryLayoutHeightChanged(int height);
    }
    
    private final Context mContext;
    private List<String> mScreenShots;
    /**
     * Landscape image height and the gallery height that fits it, both read from dimension
     * resources.
     */
    private float mImageHeight;
    private int mGalleryHeight;
    /**
     * Portrait values derived in the constructor: the image is 1.2 times taller, and the gallery
     * grows by exactly that extra height.
     */
    private float mPortraitImageHeight;
    private int mPortraitGalleryHeight;
    /**
     * Created in the constructor, so posted work runs on the thread that built the adapter;
     * download results use it to touch views.
     */
    private Handler mHandler;
    private Bitmap mDefaultImage;
    /**
     * True while the gallery is in its taller portrait layout; changeGallaryLayout sets it and
     * restoreGallaryLayout clears it.
     */
    boolean mHeightchanged = false;

    /**
     * The GalleryLayoutHeightChangeListeners
     */
    private final ArrayList<GalleryLayoutHeightChangeListener> mGalleryLayoutHeightChangeListeners =
            new ArrayList<IntroductionAdapter.GalleryLayoutHeightChangeListener>();

    public IntroductionAdapter(final Context context, final List<String> screenShots) {
        super();
        mContext = context;
        mScreenShots = screenShots;
        mImageHeight = mContext.getResources().getDimension(R.dimen.ssp_app_detail_gallery_image_height);
        mGalleryHeight = (int) mContext.getResources().getDimension(R.dimen.ssp_app_detail_gallery_height);
        mPortraitImageHeight = mImageHeight * 1.2f;
        // For example, an image height of 200 px and a gallery height of 240 px give a portrait
        // image height of 240 and a portrait gallery height of 240 - 200 + 240 = 280.
        mPortraitGalleryHeight = (int) (mPortraitImageHeight - mImageHeight + mGalleryHeight);
        mHandler = new Handler();
        mDefaultImage = CacheData.getWidgetGellaryDefaultBitmap(mContext);
    }

    @Override
    public int getCount() {
        if (mScreenShots == null || mScreenShots.size() == 0) {
            return 0;
        }
        // Largest multiple of the list size not above Integer.MAX_VALUE, so every URL appears the
        // same number of times. With 3 shots, 2147483647 / 3 = 715827882, and the count is
        // 2147483646.
        return mScreenShots.size() * (Integer.MAX_VALUE / mScreenShots.size());
    }

    @Override
    public Object getItem(final int position) {
        if (mScreenShots == null || mScreenShots.size() == 0) {
            return null;
        }
        // Returns the boxed index into the screenshot list rather than the URL; for example,
        // position 7 with 3 shots gives 1.
        return position % mScreenShots.size();
    }

    @Override
    public long getItemId(final int position) {
        if (mScreenShots == null || mScreenShots.size() == 0) {
            return 0;
        }
        return position % mScreenShots.size();
    }

    /**
     * Restore the default layout for landscape images.
     */
    public void restoreGallaryLayout() {
        // Listeners are told even when the layout is already at landscape height.
        notifyGalleryLayoutHeightChanged(mGalleryHeight);
        mHeightchanged = false;
    }

    /**
     * Change the layout when the image is portrait.
     */
    private void changeGallaryLayout() {
        notifyGalleryLayoutHeightChanged(mPortraitGalleryHeight);
        mHeightchanged = true;
    }

    @Override
    public View getView(final int position, final View convertView, final ViewGroup parent) {
        // getCount is 0 for an empty or null list, so the gallery reaches this lookup only when
        // shots exist.
        int pos = position % mScreenShots.size();
        // A new view is built on every call and convertView is ignored, so each view's size
        // matches its own image.
        ImageView imageView = new ImageView(mContext);
        imageView.setAdjustViewBounds(true);
        String path = ImageLoader.getInstance(mContext).getLocalPath(
                mScreenShots.get(pos));
        Bitmap bitmap = null;
        if (path != null) {
            bitmap = BitmapFactory.decodeFile(path);
        }
        if (bitmap != null) {
            float width = bitmap.getWidth();
            float height = bitmap.getHeight();

            if (width < height) { // if it is portrait, change the layout
                // Width is scaled by the same factor as height to keep the aspect ratio; a 300 x
                // 600 shot with a portrait height of 240 becomes 120 x 240.
                width *= mPortraitImageHeight / height;
                height = mPortraitImageHeight;
                // Only the first portrait image since the last restore announces the taller
                // height.
                if (!mHeightchanged) {
                    changeGallaryLayout();
                }
            } else { // if it is landscape, set back the layout
                width *= mImageHeight / height;
                height = mImageHeight;
                // Only the selected image sets the landscape height back, not a neighbour built
                // after it; listeners hear it each time, even when the height is already that.
                if (position == ((AdapterView<?>) parent).getSelectedItemPosition()) {
                    restoreGallaryLayout();
                }
            }
            imageView.setLayoutParams(new Gallery.LayoutParams(
                    (int) width, (int) height));
            imageView.setImageBitmap(bitmap);
        } else {
            // The placeholder is sized to landscape height and must be non-null, since its
            // dimensions are read directly.
            float width = mDefaultImage.getWidth();
            float height = mDefaultImage.getHeight();
            width *= mImageHeight / height;
            height = mImageHeight;
            imageView.setLayoutParams(new Gallery.LayoutParams(
                    (int) width, (int) height));
            imageView.setImageBitmap(mDefaultImage);
            // The download runs asynchronously; on failure nothing happens and the placeholder
            // stays.
            ImageLoader.getInstance(mContext).getImage(mScreenShots.get(pos), new ImageLoaderInterface.DownloadCallback() {

                @Override
                public void onSuccess(final String fileName) {
                    final Bitmap bitmap = ImageLoader.getInstance(mContext).getLocalImage(fileName);
                    if (bitmap != null) {
                        // Posted to mHandler so the view is resized and filled on the thread that
                        // created the adapter.
                        mHandler.post(new Runnable() {

                            @Override
                            public void run() {
                                float width = bitmap.getWidth();
                                float height = bitmap.getHeight();

                                if (width < height) {
                                    width *= mPortraitImageHeight / height;
                                    height = mPortraitImageHeight;
                                    if (!mHeightchanged) {
                                        changeGallaryLayout();
                                    }
                                } else {
                                    width *= mImageHeight / height;
                                    height = mImageHeight;
                                    // Selection is checked when the download finishes, not when it
                                    // was requested, against the parent captured by this getView
                                    // call.
                                    if (position == ((AdapterView<?>) parent).getSelectedItemPosition()) {
                                        restoreGallaryLayout();
                                    }
                                }
                                imageView.setLayoutParams(new Gallery.LayoutParams(
                                        (int) width, (int) height));
                                imageView.setImageBitmap(bitmap);
                                // Tells the gallery its data changed so it lays out its items
                                // again with the new size.
                                notifyDataSetChanged();
                            }
                        });
                    }
                }

                @Override
                public void onFailed(final int responseCode, final String errorMessage) {

                }

            });
        }
        return imageView;
    }
    
    /**
     * Registers a listener to be notified of the changes of the gallery layout's height.
     * 
     * @param listener the listener.
     */
    public void registerGalleryLayoutHeightChangeListener(final GalleryLayoutHeightChangeListener listener) {
        if (listener == null) {
            throw new IllegalArgumentException("The listener is null.");
        }
        synchronized (mGalleryLayoutHeightChangeListeners) {
            if (mGalleryLayoutHeightChangeListeners.contains(listener)) {
                throw new IllegalStateException(
                        "GalleryLayoutHeightChangeListener " + listener + " is already registered.");
            }
            mGalleryLayoutHeightChangeListeners.add(listener);
        }
    }
    
    /**
     * Unregisters a GalleryLayoutHeightChangeListener that was previously registered.
     * 
     * @param listener the GalleryLayoutHeightChangeListener to unregister.
     * 
     * @see #registerGalleryLayoutHeightChangeListener(GalleryLayoutHeightChangeListener)
     */
    public void unregisterGalleryLayoutHeightChangeListener(final GalleryLayoutHeightChangeListener listener) {
        if (listener == null) {
            throw new IllegalArgumentException("The listener is null.");
        }
        synchronized (mGalleryLayoutHeightChangeListeners) {
            int index = mGalleryLayoutHeightChangeListeners.indexOf(listener);
            if (index == -1) {
                throw new IllegalStateException(
                        "GalleryLayoutHeightChangeListener " + listener + " was not registered.");
            }
            mGalleryLayoutHeightChangeListeners.remove(index);
        }
    }
    
    /**
     * Notifies the GalleryLayoutHeightChangeListener that the height has been changed.
     * 
     * @param height The new height.
     */
    public void notifyGalleryLayoutHeightChanged(final int height) {
        int idx;
        synchronized(mGalleryLayoutHeightChangeListeners) {
            idx = mGalleryLayoutHeightChangeListeners.size();
            while(idx-- > 0) {
                mGalleryLayoutHeightChangeListeners.get(idx).onGalleryLayoutHeightChanged(height);
            }
        }
    }
}
