/*
 * Binds a list of string-keyed maps to inflated row views the way a simple adapter does, and also
 * loads row images from resource ids, local files, assets or http URLs. getView inflates or reuses
 * a row, records in itemList which data position the row now shows, then bindView copies each
 * mFrom value into the view with the matching mTo id, dispatching on the view's type. Image
 * downloads finish asynchronously, so their callbacks find the row by position in itemList rather
 * than keeping the original view. The scroll callbacks keep the visible data window, which decides
 * which rows get their images reloaded once scrolling stops. Filtering swaps mData for a filtered
 * list built from a snapshot of the rows.
 */
package com.sonyericsson.playnowchina.android.common;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.BaseAdapter;
import android.widget.Checkable;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.sonyericsson.playnowchina.android.common.back.BackManager;
import com.sonyericsson.playnowchina.android.common.back.ImageLoader;
import com.sonyericsson.playnowchina.android.common.back.ImageLoaderInterface;
import com.sonyericsson.playnowchina.android.common.util.BitmapUtilities;
import com.sonyericsson.playnowchina.android.common.util.Logger;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class NetableSimpleAdapter<T extends Map<String, ?>> extends BaseAdapter
        implements Filterable, OnScrollListener {

    private static final String TAG = "NetableSimpleAdapter";
    /**
     * Current rows, kept by reference from the caller; publishResults replaces it with the
     * filtered list, so it may stop being the list passed to the constructor.
     */
    private List<T>  mData;
    private final int mResource;
    private int mDropDownResource;
    private final String[] mFrom;
    private final int[] mTo;
    private final LayoutInflater mInflater;
    private SimpleFilter mFilter;
    /**
     * Snapshot of mData taken on the first filtering pass; every later filter works from this
     * copy, not from the current mData.
     */
    private ArrayList<Map<String, ?>> mUnfilteredData;
    private ImageLoaderInterface imageLoader;
    /**
     * Together with sdcardPath, used by setViewImage to decide that a string value is a local file
     * path rather than an asset name.
     */
    private final String appDataPath;
    private final String sdcardPath = Environment.getExternalStorageDirectory()
            .getAbsolutePath();
    /**
     * Placeholder drawable resource id; 0 means no placeholder. setHttpImage shows it only when it
     * is greater than 0, the other paths whenever it is nonzero.
     */
    private int loadingImage;
    /**
     * When true and a placeholder is set, binding shows only the placeholder for string image
     * values, and the real image is loaded when scrolling goes idle.
     */
    private boolean scrollingBitmap;
    /**
     * Created on the thread that builds the adapter; download callbacks post view updates through
     * it.
     */
    private Handler handler = new Handler();
    /**
     * Wrappers for every row view this adapter has inflated. Entries are only added, never
     * removed, and are searched by position to find the view that currently shows a data row.
     */
    private List<Item> itemList;
    /**
     * -1 means no scroll state has been reported yet; onScroll uses this to run a one-time image
     * load for the first screen.
     */
    private int scrollState = -1;
    /**
     * Data-index window from the last onScroll call, already adjusted for header views;
     * visibleItemCount defaults to 15 until the first call.
     */
    private int firstVisibleItem = 0;
    private int visibleItemCount = 15;
    private int headerViewCount;

    private ItemSetters itemSetters;

    private ItemOnClickListener ocl;
    private int[] oclList;
    private ItemOnLongClickListener olcl;
    private int[] olclList;
    private ItemOnTouchListener otl;
    private int[] otlList;

    /**
     * from and to are parallel: from[i] is the map key shown in the view with id to[i]. bindView
     * indexes from with every index of to, so from must be at least as long as to.
     */
    public NetableSimpleAdapter(Context context, List<T> data, int resource,
            String[] from, int[] to) {
        mData = data;
        mResource = mDropDownResource = resource;
        // The key and id arrays are copied, so later changes to the caller's arrays do not affect
        // binding, while data itself is kept by reference.
        mFrom = new String[from.length];
        int i;
        for (i = 0; i < from.length; i++) {
            mFrom[i] = from[i];
        }
        mTo = new int[to.length];
        for (i = 0; i < to.length; i++) {
            mTo[i] = to[i];
        }
        mInflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        itemList = new ArrayList<NetableSimpleAdapter<T>.Item>();
        // Default loader, which setImageLoader can replace; it must be replaced before rows are
        // bound for the replacement to be used for them.
        imageLoader = ImageLoader.getInstance(context.getApplicationContext());
        appDataPath = context.getFilesDir().getAbsolutePath();
    }

    /**
     * because header view also count the position,but the position which it in
     * all listView is same with dataSet's index,so if you use header view in
     * this ListView,you must send the header view count to this adapter
     */
    public void setHeaderViewCount(int count) {
        headerViewCount = count;
    }

    public void setImageLoader(ImageLoaderInterface imageLoader) {
        this.imageLoader = imageLoader;
    }

    /**
     * resid becomes the placeholder image; see loadingImage and scrollingBitmap for how each flag
     * changes binding.
     */
    public void setLoadingImage(int resid, boolean scrollingBitmap) {
        this.loadingImage = resid;
        this.scrollingBitmap = scrollingBitmap;
    }

    /**
     * Appends to whatever list mData currently refers to (the filtered list after filtering) and
     * sends no change notification, so the caller must call notifyDataSetChanged.
     */
    public <L extends List<T>> void addItems(L items) {
        mData.addAll(items);
    }

    /**
     * Listeners are attached only when a row is first inflated, so all three setters must run
     * before the list creates its views. Every id must exist in the row layout, otherwise
     * findViewById returns null and attaching fails.
     */
    public void setOnClickListener(ItemOnClickListener ocl, int... viewId) {
        this.ocl = ocl;
        oclList = viewId;
    }

    public void setOnLongClickListener(ItemOnLongClickListener olcl,
            int... viewId) {
        this.olcl = olcl;
        olclList = viewId;
    }

    public void setOnTouchListener(ItemOnTouchListener otl, int... viewId) {
        this.otl = otl;
        otlList = viewId;
    }

    /**
     * The setter runs after default binding for every row, so it can override any bound value.
     */
    public void setItemSettings(ItemSetters is) {
        itemSetters = is;
    }

    public int getCount() {
        return mData.size();
    }

    public T getItem(int position) {
        return mData.get(position);
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        return createViewFromResource(position, convertView, parent, mResource);
    }
    
    /**
     * The row map is cast to Map<String, String> before BackManager reads it.
     */
    public int getAppState(int position) {
        T item = mData.get(position);
        return BackManager.getAppState((Map<String, String>) item);
    }
    
    private void runSetters(View item, int position) {
        if (itemSetters != null) {
            itemSetters.setting(item, position);
        }

    }

    /**
     * A new row is inflated only when the list has no view to recycle; the loop afterwards updates
     * the owning wrapper's position so that click callbacks and late image downloads refer to the
     * row now shown.
     */
    private View createViewFromResource(int position, View convertView,
            ViewGroup parent, int resource) {
        View v;
        if (convertView == null) {
            Item item = new Item(position, parent, mData.get(position));
            v = item.item;
            itemList.add(item);
        } else {
            v = convertView;
        }
        // Recycled views already belong to a wrapper in itemList, and a new one was just added, so
        // this search normally finds exactly the wrapper for v.
        for (Item item : itemList) {
            if (item.item.equals(v)) {
                item.position = position;
                break;
            }
        }
        // Binding runs before the custom setters, so setters see and may change the bound values.
        bindView(position, v);
        runSetters(v, position);

        return v;
    }

    /*
     * Stores the layout resource for the drop down views.
     * 
     * @see #getDropDownView(int, android.view.View, android.view.ViewGroup)
     */
    public void setDropDownViewResource(int resource) {
        mDropDownResource = resource;
    }

    /**
     * Returns the view used for the drop down list.
     * 
     * @param position
     *            The position of the item within the adapter's data set of the
     *            item for which a view is requested.
     * @param convertView
     *            The old view to reuse, if possible.
     * @param parent
     *            The parent that this view will eventually be attached to
     * @return A View corresponding to the data at the specified position.
     * @see #getView(int, android.view.View, android.view.ViewGroup)
     * @see #setDropDownViewResource(int)
     */
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return createViewFromResource(position, convertView, parent,
                mDropDownResource);
    }

    /**
     * For each mapped view id found in the row, the value is turned into text, offered to the
     * optional ViewBinder, then bound by default according to the view's type.
     */
    private void bindView(int position, View view) {
        final Map<String, ?> dataSet = mData.get(position);
        // A null row leaves the view untouched, so a recycled view keeps whatever it showed
        // before.
        if (dataSet == null) {
            return;
        }

        final ViewBinder binder = mViewBinder;
        final String[] from = mFrom;
        final int[] to = mTo;
        final int count = to.length;

        for (int i = 0; i < count; i++) {
            final View v = view.findViewById(to[i]);
            if (v != null) {
                final Object data;
                // The "Size" value is cast to String and suffixed with "M": "12.5" binds as
                // "12.5M". A non-String value there throws ClassCastException.
                if (from[i] != null && from[i].equals("Size")) {
                    data = dataSet.get(from[i]) == null ? null : (String) dataSet.get(from[i]) + "M";
                } else {
                    data = dataSet.get(from[i]);
                }
                // null becomes an empty string, CharSequence values are kept as they are, and
                // anything else uses toString.
                CharSequence text = data == null ? "" : data instanceof CharSequence ? (CharSequence) data
                        : data.toString();

                boolean bound = false;
                // A binder returning true skips all default binding for this view.
                if (binder != null) {
                    bound = binder.setViewValue(v, data, text.toString());
                }

                if (!bound) {
                    // Checkable is tested before TextView because a CheckBox is both; a Boolean
                    // sets its checked state, and anything else binds as text.
                    if (v instanceof Checkable) {
                        if (data instanceof Boolean) {
                            ((Checkable) v).setChecked((Boolean) data);
                        } else if (v instanceof TextView) {
                            setViewText((TextView) v, text);
                        } else {
                            throw new IllegalStateException(v.getClass()
                                    .getName()
                                    + " should be bound to a Boolean, not a "
                                    + (data == null ? "<unknown type>"
                                            : data.getClass()));
                        }
                    } else if (v instanceof TextView) {
                        setViewText((TextView) v, text);
                    } else if (v instanceof ImageView) {
                        // An Integer is taken as a drawable resource id. With scrollingBitmap on
                        // and a placeholder set, only the placeholder is shown now, and
                        // onScrollStateChanged loads the real image once the list is idle.
                        if (data instanceof Integer) {
                            setViewImage((ImageView) v, (Integer) data);
                        } else if (scrollingBitmap) {
                            if (loadingImage == 0) {
                                setViewImage((ImageView) v, text.toString(),
                                        position);
                            } else {
                                setViewImage((ImageView) v, loadingImage);
                            }

                        } else {
                            setViewImage((ImageView) v, text.toString(),
                                    position);
                        }
                    } else if (v instanceof RatingBar) {
                        ((RatingBar) v).setNumStars(5);
                        // Integer values set progress directly. Other values are parsed as a float
                        // and rounded to the nearest half star: "3.7" gives 7.4, which rounds to 7
                        // and becomes 3.5. A null or unparsable value is logged and leaves the
                        // rating at 0.
                        if (data instanceof Integer) {
                            ((RatingBar) v).setProgress((Integer) data);
                        } else {
                            float rating = 0;
                            try {
                                rating = (float) (Math.round(Float.valueOf(
                                        data.toString()).floatValue() * 2)) / 2;
                            } catch (Exception e) {
                                Logger.e("Adapter", e.toString());
                            }
                            ((RatingBar) v).setRating((float) rating);
                        }
                    } else {
                        // Any view type not handled above, and not handled by a binder, stops
                        // binding with an exception.
                        throw new IllegalStateException(v.getClass().getName()
                                + " is not a "
                                + " view that can be bounds by this SimpleAdapter");
                    }
                }
            }
        }
    }

    /**
     * Returns the {@link ViewBinder} used to bind data to views.
     * 
     * @return a ViewBinder or null if the binder does not exist
     * 
     * @see #setViewBinder(ViewBinder)
     */
    public ViewBinder getViewBinder() {
        return mViewBinder;
    }

    /**
     * Sets the binder used to bind data to views.
     * 
     * @param viewBinder
     *            the binder used to bind data to views, can be null to remove
     *            the existing binder
     * 
     * @see #getViewBinder()
     */
    public void setViewBinder(ViewBinder viewBinder) {
        mViewBinder = viewBinder;
    }

    /**
     * Optional hook consulted before default binding; null means every view uses default binding.
     */
    private ViewBinder mViewBinder;

    /**
     * Called by bindView() to set the image for an ImageView but only if there
     * is no existing ViewBinder or if the existing ViewBinder cannot handle
     * binding to an ImageView.
     * 
     * @param v
     *            ImageView to receive an image
     * @param value
     *            the image resource id
     */
    public void setViewImage(ImageView v, int value) {
        v.setImageResource(value);
    }

    /**
     * The value is first tried as a numeric resource id. Otherwise an http URL uses the loader's
     * local copy or starts a download, a path under external storage or the app's files directory
     * is shown if the file exists, and any other string is opened as an asset and decoded.
     */
    public void setViewImage(final ImageView v, final String value,
            final int position) {
        try {
            v.setImageResource(Integer.parseInt(value));
        } catch (NumberFormatException nfe) {
            if (value.startsWith("http://")) {
                String imagePath = imageLoader.getLocalPath(value);
                boolean gotImage = false;
                if (imagePath != null) {
                    try {
                        v.setImageURI(Uri.parse(imagePath));
                        gotImage = true;
                    } catch (Throwable e) {
                        Logger.e(TAG, "imagePath is not valid", e);
                        imageLoader.deleteImage(value);
                    }

                }
                if (!gotImage) {
                    if (loadingImage != 0) {
                        v.setImageResource(loadingImage);
                    }
                    setHttpImage(v, value, position);
                }
            } else if (value.startsWith(sdcardPath)
                    || value.startsWith(appDataPath)) {
                File file = new File(value);
                if (file.exists()) {
                    v.setImageURI(Uri.parse(value));
                } else {
                    if (loadingImage != 0) {
                        v.setImageResource(loadingImage);
                    }
                }
            } else {
                // Assets are decoded through BitmapUtilities from the stream opened here; a
                // missing asset shows the placeholder and logs the name.
                try {
                    v.setImageBitmap(BitmapUtilities.decodeAndClose(v.getContext()
                            .getResources().getAssets().open(value)));
                } catch (IOException e) {
                    if (loadingImage != 0) {
                        v.setImageResource(loadingImage);
                    }
                    Logger.e("NetableAdapter", "load image:\"" + value
                            + "\"fail!\n" + e.getMessage());
                }
            }
        }
    }

    /**
     * Shows the loader's cached copy if it displays without error; otherwise shows the placeholder
     * and asks the loader to fetch the URL, updating the row when the download completes.
     */
    private void setHttpImage(final ImageView v, final String value,
            final int position) {

        String imagePath = imageLoader.getLocalPath(value);
        boolean gotImage = false;
        if (imagePath != null) {
            try {
                v.setImageURI(Uri.parse(imagePath));
                gotImage = true;
            } catch (Throwable e) {
                Logger.e(TAG, "imagePath is not valid", e);
                imageLoader.deleteImage(value);
            }

        }
        if (!gotImage) {
            if (loadingImage > 0) {
                v.setImageResource(loadingImage);
            }
            imageLoader.getImage(value, new ImageLoaderInterface.DownloadCallback() {

                @Override
                public void onSuccess(final String filePath) {
                    // The update is skipped when there is no file path, or when the path equals
                    // the value already stored for this view id at this position (see getData).
                    if (filePath == null
                            || filePath.equals(getData(v.getId(), position))) {
                        return;
                    }
                    // update the view currently showing this position on the UI thread
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            for (Item item : itemList) {
                                if (item.position == position) {

                                    // The image view is found by the original view's id, so every
                                    // row layout must contain an ImageView with that id.
                                    ImageView target = (ImageView) item.item
                                            .findViewById(v.getId());
                                    target.setImageURI(Uri.parse(filePath));
                                    break;
                                }
                            }

                        }
                    });

                }

                @Override
                public void onFailed(int statusCode, String message) {
                    Logger.i("NetableSimpleAdapter" , "image load fail : code: " + statusCode + "  " + message);

                }
            });
        }
    }

    /**
     * Called by bindView() to set the text for a TextView but only if there is
     * no existing ViewBinder or if the existing ViewBinder cannot handle
     * binding to a TextView.
     * 
     * @param v
     *            TextView to receive text
     * @param text
     *            the text to be set for the TextView
     */
    public void setViewText(TextView v, CharSequence text) {
        v.setText(text);
    }

    public Filter getFilter() {
        // One filter instance is created lazily and reused for all filter requests.
        if (mFilter == null) {
            mFilter = new SimpleFilter();
        }
        return mFilter;
    }

    private class SimpleFilter extends Filter {
        @Override
        protected FilterResults performFiltering(CharSequence prefix) {
            FilterResults results = new FilterResults();

            if (mUnfilteredData == null) {
                mUnfilteredData = new ArrayList<Map<String, ?>>(mData);
            }

            // An empty or null prefix returns the whole snapshot list itself, not a copy.
            if (prefix == null || prefix.length() == 0) {
                ArrayList<Map<String, ?>> list = mUnfilteredData;
                results.values = list;
                results.count = list.size();
            } else {
                String prefixString = prefix.toString().toLowerCase();

                ArrayList<Map<String, ?>> unfilteredValues = mUnfilteredData;
                int count = unfilteredValues.size();

                ArrayList<Map<String, ?>> newValues = new ArrayList<Map<String, ?>>(
                        count);

                for (int i = 0; i < count; i++) {
                    Map<String, ?> h = unfilteredValues.get(i);
                    if (h != null) {
                        int len = mTo.length;

                        fields:
                        for (int j = 0; j < len; j++) {
                            String str = (String) h.get(mFrom[j]);
                            if (str == null) {
                                continue;
                            }

                            String[] words = str.split(" ");
                            int wordCount = words.length;

                            for (int k = 0; k < wordCount; k++) {
                                String word = words[k];

                                if (word.toLowerCase().startsWith(prefixString)) {
                                    newValues.add(h);
                                    // The labelled break stops at the first matching word, so each
                                    // row is added at most once.
                                    break fields;
                                }
                            }
                        }
                    }

                }

                results.values = newValues;
                results.count = newValues.size();
            }

            return results;
        }

        @Override
        protected void publishResults(CharSequence constraint,
                FilterResults results) {
            // noinspection unchecked
            mData = (List<T>) results.values;
            if (results.count > 0) {
                notifyDataSetChanged();
            } else {
                notifyDataSetInvalidated();
            }
        }
    }

    /**
     * Finds the key for a view id through the parallel mTo and mFrom arrays and stores data in
     * that row's map. If the id is not mapped, the value is stored under a null key.
     */
    private void changeData(int id, int index, Object data) {
        String key = null;
        for (int j = 0; j < mTo.length; j++) {
            if (mTo[j] == id) {
                key = mFrom[j];
                break;
            }
        }
        ((Map<String, Object>) mData.get(index)).put(key, data);
        return;
    }

    /**
     * Same id-to-key lookup as changeData, reading the value as a String; an index past the end of
     * mData yields null instead of throwing.
     */
    private String getData(int id, int index) {
        String key = null;
        for (int j = 0; j < mTo.length; j++) {
            if (mTo[j] == id) {
                key = mFrom[j];
                break;
            }
        }

        String o = null;
        try {
            o = (String) mData.get(index).get(key);
        } catch (IndexOutOfBoundsException e) {
            log(e.toString());
        }
        return o;
    }

    /**
     * position comes from the row's wrapper when the event fires, so it reflects the row currently
     * shown even after recycling.
     */
    public interface ItemOnClickListener {
        public void onClick(View v, int position);

    }

    /**
     * The returned flag becomes the result of the view's onLongClick, so true consumes the long
     * click.
     */
    public interface ItemOnLongClickListener {
        public boolean onClick(View v, int position);

    }

    /**
     * The returned flag becomes the result of the view's onTouch, so true consumes the event.
     */
    public interface ItemOnTouchListener {
        public boolean onTouch(View v, MotionEvent event, int position);

    }

    /**
     * Called for every row after default binding, with the row's root view.
     */
    public interface ItemSetters {
        public void setting(View item, int position);
    }

    /**
     * This class can be used by external clients of SimpleAdapter to bind
     * values to views.
     * 
     * You should use this class to bind values to views that are not directly
     * supported by SimpleAdapter or to change the way binding occurs for views
     * supported by SimpleAdapter.
     * 
     * 
     * @return true if the value was bound to the view, false otherwise
     * 
     * @see android.widget.SimpleAdapter#setViewImage(ImageView, int)
     * @see android.widget.SimpleAdapter#setViewImage(ImageView, String)
     * @see android.widget.SimpleAdapter#setViewText(TextView, String)
     */
    public static interface ViewBinder {
        public boolean setViewValue(View view, Object data, String textRepresentation);
    }

    /**
     * On idle, walks the visible window saved by onScroll and, for each row shown at those
     * positions, reloads every mapped image view. http values go through setHttpImage; other
     * values are reloaded only when scrollingBitmap is set, because only then did binding show a
     * placeholder.
     */
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        this.scrollState = scrollState;
        log("scroll state changed to " + scrollState);
        switch (scrollState) {
        case OnScrollListener.SCROLL_STATE_IDLE:
            for (int i = firstVisibleItem; i < visibleItemCount
                    + firstVisibleItem; i++) {
                // The window may reach past the end of the data near the bottom of the list, so
                // positions outside mData are skipped.
                if (i < mData.size() && i >= 0) {
                    for (Item item : itemList) {
                        if (item.position == i) {
                            for (int n = 0; n < mTo.length; n++) {

                                View v = item.item.findViewById(mTo[n]);
                                if (v instanceof ImageView) {
                                    Object data = mData.get(i).get(mFrom[n]);
                                    String value = data == null ? "" : data.toString();
                                    if (value.startsWith("http://")) {
                                        log("setViewImage " + " " + value);
                                        setHttpImage((ImageView) v, value, i);
                                    } else {
                                        if (scrollingBitmap) {
                                            setViewImage(((ImageView) v),
                                                    value, i);
                                        }

                                    }
                                }
                            }
                        }
                    }
                }
            }
            break;
        case OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
            break;
        case OnScrollListener.SCROLL_STATE_FLING:
            break;
        }

    }

    /**
     * Converts the list's positions, which include header views, into data indexes. With 2
     * headers, first 1 and 10 visible: visible becomes 10 - (2 - 1) = 9 and first becomes 0; with
     * first 5 it becomes 3.
     */
    public void onScroll(AbsListView view, int firstVisibleItem,
            int visibleItemCount, int totalItemCount) {
        // Calls made before any row has been inflated are ignored and leave the saved window
        // unchanged.
        if (itemList.size() == 0) {
            return;
        }
        if (headerViewCount > 0) {
            if (firstVisibleItem < headerViewCount) {
                if (visibleItemCount >= headerViewCount - firstVisibleItem) {
                    visibleItemCount -= headerViewCount - firstVisibleItem;
                }
                firstVisibleItem = 0;
            } else {
                firstVisibleItem = firstVisibleItem - headerViewCount;
            }
        }
        log("onScroll first:" + firstVisibleItem + "  visible:"
                + visibleItemCount + "  total:" + totalItemCount);
        log("scroll state: " + scrollState);
        // The first call after rows exist marks the list as idle and starts http image loads for
        // the visible rows, so the first screen loads images without any scrolling.
        if (-1 == scrollState) {
            scrollState = OnScrollListener.SCROLL_STATE_IDLE;
            for (int i = firstVisibleItem; i < visibleItemCount
                    + firstVisibleItem; i++) {
                for (Item item : itemList) {
                    if (item.position == i) {
                        for (int n = 0; n < mTo.length; n++) {
                            View v = item.item.findViewById(mTo[n]);
                            if (v instanceof ImageView) {
                                // Unlike the idle path this loop has no bounds check, so a window
                                // past the end of the data is caught here and logged.
                                try {
                                    Object data = mData.get(i)
                                            .get(mFrom[n]);
                                    if (data != null
                                            && data.toString().startsWith(
                                                    "http://")) {
                                        log("setViewImage " + i + ", url: "
                                                + data.toString());
                                        setHttpImage((ImageView) v,
                                                data.toString(), i);
                                    }
                                } catch (IndexOutOfBoundsException e) {
                                    Logger.e(TAG, e.toString());
                                }
                            }
                        }
                    }
                }
            }
        }
        // Saved for onScrollStateChanged, which uses this window when scrolling stops.
        this.firstVisibleItem = firstVisibleItem;
        this.visibleItemCount = visibleItemCount;
    }

    /**
     * Holds one inflated row view and the data position it currently shows; createViewFromResource
     * updates the position each time the view is rebound.
     */
    class Item {
        View item;
        int position;

        Item(int _position, ViewGroup parent, Map<String, ?> data) {
            // Always inflates mResource, without attaching the view to parent, since the list adds
            // it itself.
            item = mInflater.inflate(mResource, parent,
                    false);
            position = _position;

            // All listener wiring sits inside this check, so long-click and touch listeners are
            // attached only when a click listener is also set.
            if (ocl != null) {
                if (oclList != null && oclList.length > 0) {
                    for (int viewId : oclList) {
                        item.findViewById(viewId).setOnClickListener(
                                onClickListener);
                    }
                }
                if (olcl != null && olclList != null && olclList.length > 0) {
                    for (int viewId : olclList) {
                        item.findViewById(viewId).setOnLongClickListener(
                                onLongClickListener);
                    }
                }
                if (otl != null && otlList != null && otlList.length > 0) {
                    for (int viewId : otlList) {
                        item.findViewById(viewId).setOnTouchListener(
                                onTouchListener);
                    }
                }
            }
        }

        /**
         * The three listener fields are initialized before the constructor body runs, so they
         * already exist when it attaches them. Each reads position when the event fires.
         */
        View.OnClickListener onClickListener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                ocl.onClick(v, position);

            }
        };

        View.OnLongClickListener onLongClickListener = new View.OnLongClickListener() {

            @Override
            public boolean onLongClick(View v) {
                return olcl.onClick(v, position);
            }
        };

        View.OnTouchListener onTouchListener = new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return otl.onTouch(v, event, position);
            }
        };

    }

    /**
     * Has an empty body, so the debug messages passed to it produce no output.
     */
    private void log(String msg) {
    }
}
