package com.sonyericsson.playnowchina.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Service;
import android.appwidget.AppWidgetHostView;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.XmlResourceParser;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.RemoteViews;

import com.android.internal.widget.IRemoteViewsFactory;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAbsListView;
import org.robolectric.shadows.ShadowAppWidgetManager;

/**
 * The home screen under Robolectric (tests register these shadows with @Config): it lists the
 * app's widget providers, places a widget as a launcher does (binds it, which enables and updates
 * the provider, then runs the provider's configure activity), shows updates sent for a provider
 * to each of its widgets, and fills a widget's list or grid from the app's RemoteViewsService
 * through the service's own binder, reloading it when the app says its data changed.
 */
@Implements(AppWidgetManager.class)
public class WidgetHost extends ShadowAppWidgetManager {

    /** Places a widget of the provider; returns its id, or -1 if its configure activity refused it. */
    public static int place(Class<? extends AppWidgetProvider> provider) throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        AppWidgetManager manager = AppWidgetManager.getInstance(app);
        if (manager.getInstalledProviders().isEmpty()) {
            for (ResolveInfo receiver : app.getPackageManager().queryBroadcastReceivers(
                    new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setPackage(app.getPackageName()), 0)) {
                AppWidgetProviderInfo info = new AppWidgetProviderInfo();
                info.provider = new ComponentName(app, receiver.activityInfo.name);
                shadowOf(manager).addInstalledProvider(info);
            }
        }
        ComponentName component = new ComponentName(app, provider);
        int xml = app.getPackageManager().getReceiverInfo(component, PackageManager.GET_META_DATA)
                .metaData.getInt(AppWidgetManager.META_DATA_APPWIDGET_PROVIDER);
        XmlResourceParser parser = app.getResources().getXml(xml);
        while (parser.next() != XmlResourceParser.START_TAG) {
            // up to the appwidget-provider element
        }
        String android = "http://schemas.android.com/apk/res/android";
        int id = shadowOf(manager).createWidget(provider, parser.getAttributeResourceValue(android, "initialLayout", 0));
        String configure = parser.getAttributeValue(android, "configure");
        if (configure != null) {
            @SuppressWarnings("unchecked")
            Activity activity = Robolectric.buildActivity((Class<? extends Activity>) Class.forName(configure),
                    new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).setComponent(new ComponentName(app, configure))
                            .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)).setup().get();
            if (shadowOf(activity).getResultCode() != Activity.RESULT_OK) {
                return -1;
            }
        }
        return id;
    }

    /** The widget as the home screen shows it: its view, laid out on the screen. */
    public static View show(int id) {
        Context app = RuntimeEnvironment.getApplication();
        View view = shadowOf(AppWidgetManager.getInstance(app)).getViewFor(id);
        DisplayMetrics screen = app.getResources().getDisplayMetrics();
        view.measure(View.MeasureSpec.makeMeasureSpec(screen.widthPixels, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(screen.heightPixels, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, screen.widthPixels, screen.heightPixels);
        return view;
    }

    /** The home screen applies an update on its main thread, to the widget's view in an AppWidgetHostView. */
    @Implementation
    protected void updateAppWidget(int id, RemoteViews views) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            new Handler(Looper.getMainLooper()).post(() -> updateAppWidget(id, views));
            return;
        }
        hold(getViewFor(id));
        super.updateAppWidget(id, views);
        hold(getViewFor(id));
    }

    private static void hold(View view) {
        if (view.getParent() == null) {
            new AppWidgetHostView(view.getContext()).addView(view);
        }
    }

    /** A partial update changes only what it sets on each widget's view. */
    @Implementation
    protected void partiallyUpdateAppWidget(int[] ids, RemoteViews views) {
        for (int id : ids) {
            views.reapply(RuntimeEnvironment.getApplication(), getViewFor(id));
        }
    }

    @Implementation
    protected void updateAppWidget(ComponentName provider, RemoteViews views) {
        for (int id : getAppWidgetIds(provider)) {
            updateAppWidget(id, views);
        }
    }

    @Implementation
    protected void notifyAppWidgetViewDataChanged(int[] ids, int viewId) {
        for (int id : ids) {
            notifyAppWidgetViewDataChanged(id, viewId);
        }
    }

    @Implementation
    protected void notifyAppWidgetViewDataChanged(int id, int viewId) {
        View list = isPlaced(id) ? getViewFor(id).findViewById(viewId) : null;
        if (list instanceof AdapterView && ((AdapterView<?>) list).getAdapter() instanceof Collection) {
            ((Collection) ((AdapterView<?>) list).getAdapter()).reload();
        }
    }

    private boolean isPlaced(int id) {
        for (AppWidgetProviderInfo info : getInstalledProviders()) {
            for (int placed : getAppWidgetIds(info.provider)) {
                if (placed == id) {
                    return true;
                }
            }
        }
        return false;
    }

    /** A widget's list or grid bound to a RemoteViewsService: the launcher's side of it. */
    @Implements(AbsListView.class)
    public static class RemoteList extends ShadowAbsListView {
        @RealObject
        private AbsListView list;

        @Implementation
        protected void setRemoteViewsAdapter(Intent intent, boolean isAsync) {
            if (!(list.getAdapter() instanceof Collection) || !((Collection) list.getAdapter()).intent.filterEquals(intent)) {
                list.setAdapter(new Collection(intent));
            }
        }
    }

    /** The items of a RemoteViewsService's factory, each applied as a view (one view type). */
    static class Collection extends BaseAdapter {
        final Intent intent;
        private final IRemoteViewsFactory factory;
        private int count;

        @SuppressWarnings("unchecked")
        Collection(Intent intent) {
            this.intent = intent;
            try {
                Service service = Robolectric.buildService(
                        (Class<? extends Service>) Class.forName(intent.getComponent().getClassName()), intent).create().get();
                factory = IRemoteViewsFactory.Stub.asInterface(service.onBind(intent));
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            reload();
        }

        void reload() {
            try {
                factory.onDataSetChanged();
                count = factory.getCount();
            } catch (RemoteException e) {
                throw new IllegalStateException(e);
            }
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return count;
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            try {
                RemoteViews views = factory.getViewAt(position);
                if (convertView == null) {
                    return views.apply(parent.getContext(), parent);
                }
                views.reapply(parent.getContext(), convertView);
                return convertView;
            } catch (RemoteException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
