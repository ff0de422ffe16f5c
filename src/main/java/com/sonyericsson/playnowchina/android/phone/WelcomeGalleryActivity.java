/*
 * Shows a swipeable gallery of five help images, and on the last page also shows a start area with
 * a shortened Android version note. startApp closes the screen and, unless the launching intent
 * set the "from" extra to true, opens MainActivity. showProvision shows a loading dialog and
 * requests the legal clause with the listener built in init. When the download completes, that
 * listener replaces the loading dialog with either the legal text dialog or a failure dialog. The
 * gallery's item-selected callbacks keep the current position in index.
 */
package com.sonyericsson.playnowchina.android.phone;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import com.sonyericsson.playnowchina.android.R;
import com.sonyericsson.playnowchina.android.common.back.HttpRequestManager;
import com.sonyericsson.playnowchina.android.common.config.DeviceConfig;
import com.sonyericsson.playnowchina.android.common.entity.Clause;
import com.sonyericsson.playnowchina.android.common.util.DialogCreator;
import com.sonyericsson.playnowchina.android.common.util.Logger;

public class WelcomeGalleryActivity extends Activity implements AdapterView.OnItemSelectedListener {
    /**
     * Boolean intent extra; when true, startApp only finishes and does not start MainActivity.
     */
    public static final String EXTRA_KEY_FROM_SETTINGS = "from";

    private static final String TAG = "WelcomeGalleryActivity";
    private Gallery gallery;

    private final int itemId = R.layout.ssp_welcome_gallery_item;
    /**
     * Gallery entries in display order; the length of this array decides which position is the
     * last page and gets the start area.
     */
    private final Integer[] imgsId_default = {
            R.drawable.help_1,
            R.drawable.help_2,
            R.drawable.help_3,
            R.drawable.help_4,
            R.drawable.help_5,
    };

    private Context context;
    private int index;
    private boolean isFromSettings;
    private HttpRequestManager.DownloadListener downloadListener;
    /**
     * Set from the downloaded JSON. Null picks the failure dialog, and onCreateDialog reads it as
     * the text of the legal dialog.
     */
    protected String mLawContent;
    /**
     * Ids shared by showDialog, dismissDialog and onCreateDialog.
     */
    private static final int LOADING_DIALOG_ID = 11;
    private static final int LEGAL_FAILED_DIALOG_ID = 12;
    private static final int LEGAL_DIALOG_ID = 13;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        if (intent != null) {
            // A missing extra gives false, so the normal welcome flow continues to MainActivity.
            isFromSettings = intent.getBooleanExtra(EXTRA_KEY_FROM_SETTINGS, false);
        }
        setContentView(R.layout.welcome_gallery);
        context = this;
        gallery = (Gallery) findViewById(R.id.gallery);
        gallery.setOnItemSelectedListener(this);
        SpinnerAdapter adapter = new GalleryAdapter(context);
        gallery.setAdapter(adapter);
        // Builds downloadListener, which showProvision passes to the request, so it must exist
        // before any provision request.
        init();
    }

    public void startApp(View v) {
        finish();
        // When opened from settings, finishing alone returns to the previous screen.
        if (!isFromSettings) {
            Intent intent = new Intent(this, MainActivity.class);
            intent.putExtra("extra_key_start_welcome", false);
            startActivity(intent);
        }

    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }

    public void showProvision() {
        showDialog(LOADING_DIALOG_ID);
        HttpRequestManager.getSonySelectLawClause(downloadListener);
    }

    private void init() {
        downloadListener = new HttpRequestManager.DownloadListener() {

            @Override
            public void onCompleted(String jsonString) {
                // Parsed before the finishing check, so mLawContent is updated even when no dialog
                // will be shown.
                mLawContent = Clause.getClause(jsonString);
                Logger.d(TAG, "get new lawContent = " + mLawContent);

                // The activity is closing, so no dialogs are shown on a window that is being torn
                // down.
                if (WelcomeGalleryActivity.this.isFinishing()) {
                    return;
                }
                // dismissDialog throws IllegalArgumentException when no dialog with this id was
                // shown, so that case is logged instead of crashing.
                try {
                    dismissDialog(LOADING_DIALOG_ID);
                } catch (Exception e) {
                    Logger.e(TAG, e.getMessage(), e);
                }

                if (mLawContent != null) {
                    showDialog(LEGAL_DIALOG_ID);
                } else {
                    showDialog(LEGAL_FAILED_DIALOG_ID);
                }
            }
        };
    }

    /**
     * Managed dialogs are created once per id and then reused. The legal dialog therefore keeps
     * the mLawContent from its first creation.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case LOADING_DIALOG_ID:
                dialog = DialogCreator.createLoadingDialog(this);
                break;
            case LEGAL_FAILED_DIALOG_ID:
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle(R.string.load_failed_title);
                builder.setIcon(android.R.drawable.ic_dialog_info);
                builder.setMessage(R.string.load_failed_msg);
                builder.setCancelable(true);
                dialog = builder.create();
                break;
            case LEGAL_DIALOG_ID:
                dialog = DialogCreator.createTextDialog(this, R.layout.legal_layout, mLawContent,
                        getString(R.string.legal));
                break;
            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        index = position;
    }

    @Override
    public void onNothingSelected(AdapterView<?> arg0) {
        index = 0;
    }

    private class GalleryAdapter extends ArrayAdapter<Integer> {

        /**
         * Points at the same array as imgsId_default, which also backs the ArrayAdapter's item
         * count.
         */
        private Integer[] imgsId = imgsId_default;
        private LayoutInflater inflater;

        public GalleryAdapter(Context context) {
            super(context, R.layout.ssp_welcome_gallery_item, imgsId_default);
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled views may come from the last page, so the start area's visibility is set on
            // both branches.
            View view = convertView;
            if (view == null) {
                view = inflater.inflate(R.layout.ssp_welcome_gallery_item, parent, false);
            }

            if (position == imgsId.length - 1) {
                view.findViewById(R.id.startLayout).setVisibility(View.VISIBLE);
                TextView version = (TextView) view.findViewById(R.id.versiontxt);
                String ver = DeviceConfig.getAndroidVersionName();

                // Keeps only major and minor parts: "4.0.3" splits into three parts and becomes
                // "4.0", while "4.1" has two parts and is left as is.
                String[] versionSplit = ver.split("\\.");

                if (versionSplit != null && versionSplit.length > 2) {
                    ver = versionSplit[0] + "." + versionSplit[1];
                }

                version.setText(getString(R.string.ssp_str_welcome_version_note, ver));
            } else {
                view.findViewById(R.id.startLayout).setVisibility(View.GONE);
            }

            ImageView iv = (ImageView) view.findViewById(R.id.img);
            // Any Throwable from setting the image, errors included, is logged, and the view is
            // returned without the new image.
            try {
                iv.setImageResource(imgsId[position]);
            } catch (Throwable t) {
                Logger.e(TAG, t.getMessage(), t);
            }
            return view;
        }

    }

}
