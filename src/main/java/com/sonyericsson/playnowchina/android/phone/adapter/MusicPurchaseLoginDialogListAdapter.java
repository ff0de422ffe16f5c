/*
 * Lists login platforms for a music purchase or download dialog, one row per map of platform
 * fields. getView reads the "Id", "PlatformLogoUri" and "Name" keys. A row with a logo URI loads
 * it through ImageLoader in setPlatformIcon, and a row without one gets a bundled icon chosen by
 * getLocalPlatformIconFromId. The title is the platform name followed by a download or purchase
 * suffix chosen by the free flag given at construction. Each icon view's tag holds the URI it last
 * asked for, so a late load for a recycled row is dropped.
 */
package com.sonyericsson.playnowchina.android.phone.adapter;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.sonyericsson.playnowchina.android.R;
import com.sonyericsson.playnowchina.android.common.back.ImageLoader;
import com.sonyericsson.playnowchina.android.common.back.ImageLoaderInterface;
import com.sonyericsson.playnowchina.android.common.util.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * dialog adapter
 */
public class MusicPurchaseLoginDialogListAdapter<T extends Map<String, String>> extends
        BaseAdapter {

    private static final String TAG = "MusicPurchaseLoginDialogListAdapter";
    private LayoutInflater mInflater;

    public final class ViewHolder {
        public ImageView icon;
        public TextView title;
    }

    private Activity mActivity;

    private List<Map<String, String>> mData;

    public static Map<Integer, Boolean> isSelected;

    private boolean mIsFree;

    /**
     * The entries are copied into the adapter's own list, so later adds or removes on the caller's
     * list do not reach it. A null list throws from addAll.
     */
    public MusicPurchaseLoginDialogListAdapter(Activity activity, List<Map<String, String>> list, boolean isFree) {
        this.mInflater = LayoutInflater.from(activity);
        this.mActivity = activity;
        this.mData = new ArrayList<Map<String, String>>();
        this.mData.addAll(list);
        this.mIsFree = isFree;
    }

    @Override
    public int getCount() {
        return mData.size();
    }

    @Override
    public Object getItem(int position) {
        return mData.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final ViewHolder holder;
        final Map<String, String> itemData = mData.get(position);
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = mInflater.inflate(
                    R.layout.ssp_app_music_first_purchase_login_dialog_layout_item, null);
            // assign component by layout setting
            holder.icon = (ImageView) convertView
                    .findViewById(R.id.music_purchase_login_platform_icon);
            holder.title = (TextView) convertView
                    .findViewById(R.id.music_purchase_login_platform_title);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // get and assign data
        final String platformId = itemData.get("Id");
        String platformIconUri = itemData.get("PlatformLogoUri");
        // When there is no logo URI, a bundled icon is picked by platform id. An unknown id gets
        // the default icon.
        if (null == platformIconUri || platformIconUri.equals("")) {
            // Clearing the tag makes any load still pending for this recycled view fail its tag
            // check, so it cannot overwrite the bundled icon.
            holder.icon.setTag(null);
            int iconRes = getLocalPlatformIconFromId(platformId);
            if (iconRes > 0) {
                holder.icon.setImageResource(iconRes);
            } else {
                holder.icon.setImageResource(R.drawable.ss_list_app_logo_default_icn);
            }
        } else {
            setPlatformIcon(holder.icon, platformIconUri);
        }
        holder.title.setText(itemData.get("Name") + (mIsFree ? mActivity.getString(R.string.ssp_str_music_download_login_list_title_1) : mActivity.getString(R.string.ssp_str_music_purchase_login_list_title_1)));

        return convertView;
    }

    private void setPlatformIcon(final ImageView v, final String iconUri) {
        // The tag is set before the request starts, so the checks in both callbacks compare
        // against the newest request for this view.
        v.setTag(iconUri);
        ImageLoader.getInstance(mActivity).getImage(iconUri,
                new ImageLoaderInterface.DownloadCallback() {
                    @Override
                    public void onSuccess(String filePath) {
                        // Get image from local(image cache)
                        final Bitmap bitmap = ImageLoader.getInstance(mActivity).getLocalImage(filePath);

                        if (null != bitmap) {
                            mActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (iconUri.equals(v.getTag())) {
                                        v.setImageBitmap(bitmap);
                                    }
                                    // The image is only shown if the view still belongs to
                                    // the item that requested it.
                                }
                            });
                        }
                    }

                    @Override
                    public void onFailed(int responseCode, String errorMessage) {
                        Logger.e(TAG, "get platform icon failed");
                        // On failure the default icon is shown, under the same tag check as
                        // success.
                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (iconUri.equals(v.getTag())) {
                                    v.setImageResource(R.drawable.ss_list_app_logo_default_icn);
                                }
                            }
                        });
                    }
                });
    }

    private int getLocalPlatformIconFromId(String id) {
        int re = -1;
        // parseInt throws NumberFormatException for a null or non-numeric id, and it is not caught
        // here or in getView. Ids 1 to 3 map to bundled icons; any other id returns -1, and
        // getView shows the default icon.
        int _id = Integer.parseInt(id);
        switch (_id) {
            case 1:
                re = R.drawable.ssp_qq_platform_icon;
                break;
            case 2:
                re = R.drawable.ssp_sina_platform_icon;
                break;
            case 3:
                re = R.drawable.ssp_baidu_platform_icon;
                break;
            default:
                break;
        }
        return re;
    }
}
