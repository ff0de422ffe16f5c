/*
 * Hands each remote-collection request a WidgetItemViewFactory bound to the process-wide
 * CachedDataBehind singleton, so all its factories share the same stored indices.
 */
package com.sonyericsson.playnowchina.android.phone.widget;

import android.content.Intent;
import android.widget.RemoteViewsService;

public class BehindViewRemoteViewsService extends RemoteViewsService {

    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {
        CachedDataAccessor cachedData = CachedDataBehind.getInstance(this);
        return (new WidgetItemViewFactory(this, intent, cachedData));
    }
}
