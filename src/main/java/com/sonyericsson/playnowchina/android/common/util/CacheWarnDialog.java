/*
 * Builds a non-cancelable yes/no dialog with a checkbox and saves the checkbox state to
 * SharedPreferences each time it changes. Both buttons go to the one listener from the caller,
 * which receives the id of the button pressed.
 */
package com.sonyericsson.playnowchina.android.common.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.sonyericsson.playnowchina.android.R;

public class CacheWarnDialog implements CompoundButton.OnCheckedChangeListener {
    public static final String CACHE_PREF = "cache_show";
    public static final String CHECK_KEY = "showCacheDialog";
    private Context context;
    private AlertDialog dlg;
    private CheckBox noAppearCheckBox;
    /**
     * Starts false, and only onCheckedChanged changes it.
     */
    private boolean isCheck;

    /**
     * The layout is inflated first so the checkbox can be looked up in the same view passed to
     * setView.
     */
    public CacheWarnDialog(Context ctx, DialogInterface.OnClickListener listener) {
        context = ctx;
        View contentView = LayoutInflater.from(ctx).inflate(R.layout.cache_warn_dialog, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
        builder.setTitle(R.string.cache_title); 
        builder.setView(contentView);
        builder.setNegativeButton(R.string.no, listener);
        builder.setPositiveButton(R.string.yes, listener);
        builder.setCancelable(false);
        dlg = builder.create();
        noAppearCheckBox = (CheckBox) contentView.findViewById(R.id.cache_warn_cb);
        noAppearCheckBox.setOnCheckedChangeListener(this);
        isCheck = false;
    }

    public AlertDialog getDialog() {
        return dlg;
    }

    public void dismiss() {
        dlg.dismiss();
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        isCheck = isChecked;
        saveState();
    }

    /**
     * Stores the inverse of isCheck under CHECK_KEY, so ticking the box writes false and unticking
     * writes true. commit writes synchronously. Nothing is stored until the box changes at least
     * once.
     */
    public void saveState() {
        SharedPreferences sp = context.getSharedPreferences(CACHE_PREF, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = sp.edit();
        edit.putBoolean(CHECK_KEY, !isCheck);
        edit.commit();
    }
}
