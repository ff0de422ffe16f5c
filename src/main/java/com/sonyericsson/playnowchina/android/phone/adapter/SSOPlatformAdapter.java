/*
 * Shows a list of sign-on platforms, each a map with "Id", "PlatformLogoUri" and "Name" entries,
 * as rows of icon and name. getView uses a bundled icon chosen by id when the logo URI is empty,
 * and otherwise asks ImageLoader for the image. The URI is stored as the icon view's tag, so the
 * asynchronous callbacks, posted back to the UI thread, only change a view still bound to that
 * URI.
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

import java.util.List;
import java.util.Map;

public class SSOPlatformAdapter<T extends Map<String, String>> extends BaseAdapter
{
    private static final String TAG = "SSOPlatformAdapter";

    private List<T> mDataList;
    private Activity mActivity;
    private LayoutInflater mLayoutInflater;

    public SSOPlatformAdapter(Activity activity, List<T> data)
    {
        mActivity = activity;
        mDataList = data;
        mLayoutInflater = LayoutInflater.from(activity);
    }

    @Override
    public int getCount()
    {
        return mDataList.size();
    }

    @Override
    public Object getItem(int position)
    {
        return mDataList.get(position);
    }

    @Override
    public long getItemId(int position)
    {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        // A recycled row keeps its holder in the tag; only new rows inflate the layout and look up
        // views.
        SSOViewHolder holder = null;
        Map<String, String> itemData = mDataList.get(position);

        if (null != convertView)
        {
            holder = (SSOViewHolder) convertView.getTag();
        }
        else
        {
            convertView = mLayoutInflater.inflate(R.layout.ssp_sso_support_platform_list_data, null);
            if (null == holder)
            {
                holder = new SSOViewHolder();
                holder.platformIcon = (ImageView) convertView.findViewById(R.id.ssp_sso_platform_avatar);
                holder.name = (TextView) convertView.findViewById(R.id.ssp_sso_platform_name);

                convertView.setTag(holder);
            }
        }

        if (null != itemData)
        {
            String id = itemData.get("Id");
            String url = itemData.get("PlatformLogoUri");
            // The tag is set before any load starts, even when the URI is null or empty. A load
            // begun for this view's earlier item then no longer matches and cannot overwrite the
            // new icon.
            holder.platformIcon.setTag(url);
            if (null == url || url.equals(""))
            {
                int resId = getLocalPlatformIconFromId(id);
                // Ids without a bundled icon give -1, which leaves the recycled row's previous
                // image in place.
                if (resId > 0)
                {
                    holder.platformIcon.setImageResource(resId);
                }
            }
            else
            {
                setPlatformIcon(holder.platformIcon, url);
            }

            String name = itemData.get("Name");
            holder.name.setText(name);
        }

        return convertView;
    }

    private void setPlatformIcon(final ImageView v, final String iconUri)
    {
        ImageLoader.getInstance(mActivity).getImage(iconUri, new ImageLoaderInterface.DownloadCallback()
        {
            @Override
            public void onSuccess(String uri)
            {
                // The callback only gives the URI; the bitmap is then read from the loader's local
                // store, and a null result changes nothing.
                final Bitmap bitmap = ImageLoader.getInstance(mActivity).getLocalImage(uri);
                if (null != bitmap)
                {
                    mActivity.runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            // The view may have been rebound to another platform while the image
                            // loaded; a tag mismatch drops the result.
                            if (iconUri.equals(v.getTag()))
                            {
                                v.setImageBitmap(bitmap);
                            }
                        }
                    });
                }
            }

            @Override
            public void onFailed(int errorCode, String errorMsg)
            {
                Logger.e(TAG, "get platform icon failed");
                // On failure the default logo replaces the image, under the same tag check.
                mActivity.runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        if (iconUri.equals(v.getTag()))
                        {
                            v.setImageResource(R.drawable.ss_list_app_logo_default_icn);
                        }
                    }
                });
            }
        });
    }

    /**
     * Maps ids 1, 2 and 3 to bundled platform drawables and returns -1 for any other number; a
     * null or non-numeric id makes Integer.parseInt throw NumberFormatException.
     */
    private int getLocalPlatformIconFromId(String id)
    {
        int pId = Integer.parseInt(id);
        int ret = -1;

        switch (pId)
        {
        case 3:
            ret = R.drawable.ssp_baidu_platform_icon;
            break;
        case 2:
            ret = R.drawable.ssp_sina_platform_icon;
            break;
        case 1:
            ret = R.drawable.ssp_qq_platform_icon;
            break;
        }

        return ret;
    }

    private static class SSOViewHolder
    {
        ImageView platformIcon;
        TextView name;
    }
}
