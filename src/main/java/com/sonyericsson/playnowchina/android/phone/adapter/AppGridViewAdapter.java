/*
 * Binds a list of AppInfo entries to grid cells showing only an icon, a name and a size with an
 * "M" suffix. The cells have no action button, rating or rank, and no click handling. getView
 * inflates or reuses a cell and caches its child views in a LocalViewHolder stored as the view
 * tag. setViewImage loads the icon from an http URL through the shared network loader, or from a
 * local file under external storage or the app's files directory, or otherwise from the app's
 * assets. A placeholder is shown when a file is missing or an asset cannot be opened.
 */
package com.sonyericsson.playnowchina.android.phone.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.sonyericsson.playnowchina.android.R;
import com.sonyericsson.playnowchina.android.common.entity.AppInfo;
import com.sonyericsson.playnowchina.android.common.util.BitmapUtilities;
import com.sonyericsson.playnowchina.android.common.util.CacheData;
import com.sonyericsson.playnowchina.android.common.util.Logger;
import com.sonyericsson.playnowchina.android.common.util.Utils;

import java.io.File;
import java.io.IOException;
import java.util.List;

public class AppGridViewAdapter<T extends AppInfo> extends BaseAdapter {

    private static final String TAG = "AppGridViewAdapter";
    /**
     * Read once when the class loads; icon paths starting with it are treated as local files.
     */
    private static final String SDCARDPATH = Environment
            .getExternalStorageDirectory().getAbsolutePath();
    /**
     * Placeholder icon; setViewImage shows it only when it is non-zero.
     */
    private int loadingImage = R.drawable.ss_list_app_logo_default_icn;
    private Context mContext;
    private final String appDataPath;
    private List<T> mDataList;
    private LayoutInflater mLayoutInflater;
    /**
     * A Handler created with no arguments binds to the constructing thread's Looper; it is passed
     * to the HTTP icon loader.
     */
    Handler handler = new Handler();

    /**
     * pageNameResId and channelName are accepted but not stored. The list is held by reference.
     */
    public AppGridViewAdapter(Context context, List<T> data, int pageNameResId,
            String channelName) {
        mContext = context;
        mDataList = data;
        mLayoutInflater = LayoutInflater.from(context);
        appDataPath = context.getFilesDir().getAbsolutePath();
    }

    @Override
    public int getCount() {
        return mDataList.size();
    }

    @Override
    public Object getItem(int position) {
        return mDataList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is just the position, so it is not stable when the list changes.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        AppInfo itemData = mDataList.get(position);
        LocalViewHolder viewHolder = null;
        if (convertView == null) {
            convertView = mLayoutInflater.inflate(R.layout.ssp_list_grid_item, null);
            // A freshly inflated view normally has no tag, so a new holder is built and attached
            // at the end of this block.
            viewHolder = (LocalViewHolder) convertView.getTag();
            if (viewHolder == null) {
                viewHolder = new LocalViewHolder();
                viewHolder.icon = (ImageView) convertView.findViewById(R.id.sscp_app_item_icon);
                viewHolder.name = (TextView) convertView.findViewById(R.id.sscp_app_item_name);
                viewHolder.size = (TextView) convertView.findViewById(R.id.sscp_app_item_size);
                convertView.setTag(viewHolder);
            }
        } else {
            // Recycled cells already carry the holder attached when they were first inflated.
            viewHolder = (LocalViewHolder) convertView.getTag();
        }
        if (itemData != null) {
            String iconUri = itemData.getSmallIcon();
            setViewImage(viewHolder.icon, iconUri, position);
            viewHolder.name.setText(itemData.getName());
            // The size is shown with an "M" suffix, for example 12.5 becomes "12.5M".
            viewHolder.size.setText(itemData.getSize() + "M");
        }
        return convertView;
    }

    private static final class LocalViewHolder {
        ImageView icon;
        TextView name;
        TextView size;
    }

    private void setViewImage(ImageView v, String value, int position) {
        if (value.startsWith("http://")) {
           Utils.setHttpImageWithRoundCorner(this, mContext, handler,
                    v, value, loadingImage);
        } else {
            // Paths under external storage or the app's files directory are decoded from disk and
            // styled as app icons.
            if (value.startsWith(SDCARDPATH) || value.startsWith(appDataPath)) {
                File file = new File(value);
                if (file.exists()) {
                    Bitmap bmp = BitmapUtilities.decorateBitmap(
                            BitmapFactory.decodeFile(value),
                            CacheData.BmpType.APP,
                            mContext.getResources());
                    v.setImageBitmap(bmp);
                } else {
                    // A missing local file falls back to the placeholder.
                    if (loadingImage != 0) {
                        v.setImageResource(loadingImage);
                    }
                }
            } else {
                // Any other value is opened as a path relative to the app's assets.
                try {
                    v.setImageBitmap(BitmapUtilities.decodeAndClose(v.getContext()
                            .getResources().getAssets().open(value)));
                } catch (IOException e) {
                    // A failed asset open shows the placeholder and logs the path with the error
                    // message.
                    if (loadingImage != 0) {
                        v.setImageResource(loadingImage);
                    }
                    Logger.e(TAG, "load image:\"" + value + "\"fail!\n"
                            + e.getMessage());
                }
            }
        }
    }
}
