/*
 * Builds a WidgetItemViewFactory per collection request, backed by the shared CachedDataFront
 * singleton so that front-page factories share one set of stored indices.
 */
package com.sonyericsson.playnowchina.android.phone.widget;

import android.content.Intent;
import android.widget.RemoteViewsService;

public class FrontViewRemoteViewsService extends RemoteViewsService {

    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {
        CachedDataAccessor cachedData = CachedDataFront.getInstance(this);
        return (new WidgetItemViewFactory(this, intent, cachedData));
    }
}
