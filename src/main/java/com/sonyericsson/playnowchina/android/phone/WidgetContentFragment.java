/*
 * Shows one widget list in a ListView through WidgetContentAdapter: the game cache when
 * mCurrentTabId is 2, the app cache when it is 1. The activity calls setSelectedAppItem(type, id)
 * first to set the list type and the item to highlight. getMainView loads the list and builds the
 * view, and getMainView and onResume both expand and scroll to the item whose ContentId matches
 * mSelectedAppId. doUpdateUI reloads the same list from the cache when the activity receives a
 * content-changed broadcast.
 */
package com.sonyericsson.playnowchina.android.phone;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.sonyericsson.playnowchina.android.R;
import com.sonyericsson.playnowchina.android.common.download.DownloadCacheManager;
import com.sonyericsson.playnowchina.android.common.util.Logger;
import com.sonyericsson.playnowchina.android.phone.adapter.WidgetContentAdapter;
import com.sonyericsson.playnowchina.android.phone.base.BaseFragment;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class WidgetContentFragment extends BaseFragment {
    private static final int DEFAULT_SELECTED_POSITION = 0;
    private ListView mWidgetContentListView = null;
    private WidgetContentAdapter<Map<String, String>> mWidgetContentAdapter = null;
    private List<Map<String, String>> mDataList = new ArrayList<Map<String, String>>();
    private String mSelectedAppId = null;
    /**
     * Holds the content type (2 game, 1 app), not the pager index.
     */
    public int mCurrentTabId;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reapplies the remembered selection each time the fragment returns to the foreground.
        setSelectedAppItem();
    }

    @Override
    public void onRefreshAction() {
        //ignore this operation here
    }

    @Override
    public void onBackToTop() {
        //ignore this operation here
    }

    @Override
    protected View getMainView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Logger.d(TAG, "getMainView, mSelectedAppId: " + mSelectedAppId
                + " mCurrentTabId: " + mCurrentTabId);
        // Cleared and refilled in place, because the adapter holds this same list and doUpdateUI
        // depends on that.
        if (mDataList != null && mDataList.size() > 0) {
            mDataList.clear();
        }
        if (mCurrentTabId == 2) {
            mDataList.addAll(DownloadCacheManager.getWidgetGameListCache());
        } else if (mCurrentTabId == 1) {
            mDataList.addAll(DownloadCacheManager.getWidgetAppListCache());
        }
        mContentView = inflater.inflate(R.layout.ssp_widget_fragment_content_layout, null);
        mWidgetContentListView = (ListView) mContentView.findViewById(R.id.ssp_widget_content_list);
        // The content type is passed on so the adapter knows which kind of list it shows.
        mWidgetContentAdapter = new WidgetContentAdapter<Map<String, String>>(getActivity(), mDataList, mCurrentTabId);
        mWidgetContentListView.setAdapter(mWidgetContentAdapter);
        mWidgetContentListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                mWidgetContentAdapter.onItemClick(parent, view, position, id);
                mWidgetContentListView.setSelection(position);
                // Remembers the tapped item so onResume expands it again.
                mSelectedAppId = mDataList.get(position).get("ContentId");
            }
        });
        // Scrolls the list when the adapter reports a selection itself.
        mWidgetContentAdapter.registerOnItemSelectedListener(new WidgetContentAdapter.OnItemSelectedListener() {
            @Override
            public void onItemSelected(int position) {
                if (mWidgetContentListView != null) {
                    mWidgetContentListView.setSelection(position);
                }
            }
        });
        setSelectedAppItem();
        return mContentView;
    }

    private void setSelectedAppItem() {
        // Example: if mSelectedAppId matches the ContentId at index 3 (case ignored), item 3 is
        // expanded and scrolled to. With no match, or with no id set, item 0 is used.
        if (!TextUtils.isEmpty(mSelectedAppId)) {
            int selectedPosition = DEFAULT_SELECTED_POSITION;
            for (int i = 0; i < mDataList.size(); i++) {
                Map<String, String> subData = mDataList.get(i);
                if (subData.get("ContentId") != null && mSelectedAppId.equalsIgnoreCase(subData.get("ContentId"))) {
                    selectedPosition = i;
                    break;
                }
            }
            mWidgetContentAdapter.expandSelectedItem(selectedPosition);
            mWidgetContentListView.setSelection(selectedPosition);
        } else {
            mWidgetContentAdapter.expandSelectedItem(DEFAULT_SELECTED_POSITION);
            mWidgetContentListView.setSelection(DEFAULT_SELECTED_POSITION);
        }
    }

    @Override
    protected void doUpdateBackToTopState() {
        //ignore this operation here
    }

    @Override
    public void doUpdateUI() {
        // Same reload as in getMainView; notifying the adapter is skipped until the view has been
        // built.
        if (mDataList != null && mDataList.size() > 0) {
            mDataList.clear();
        }
        if (mCurrentTabId == 2) {
            mDataList.addAll(DownloadCacheManager.getWidgetGameListCache());
        } else if (mCurrentTabId == 1) {
            mDataList.addAll(DownloadCacheManager.getWidgetAppListCache());
        }
        if (mWidgetContentAdapter != null) {
            mWidgetContentAdapter.notifyDataSetChanged();
        }
    }

    @Override
    protected void doUpdateAppDownloadState(String appId) {
        // Refreshes only once the view exists, so download state changes before that are ignored.
        if (mViewCreated && mWidgetContentAdapter != null) {
            mWidgetContentAdapter.notifyDataSetChanged();
        }
    }

    @Override
    protected boolean hasData() {
        return false;
    }

    @Override
    public String getGALogTag() {
        //ignore
        return null;
    }

    /**
     * Only stores the values; they take effect at the next getMainView or onResume.
     */
    public void setSelectedAppItem(int type, String appId) {
        Logger.d(TAG, "setSelectedAppItem, type: " + type + " appId: " + appId);
        mCurrentTabId = type;
        mSelectedAppId = appId;
    }
}
