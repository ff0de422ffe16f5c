/*
 * Handles the cancel button of the plugin install confirm dialog that PluginHandler shows. It
 * closes the dialog and, when the owning ServiceFinder has a SpecificationHolder, tears down that
 * specification's plugin receiver.
 */
package com.draratro.playnow.android.billing;

import android.content.DialogInterface;

/**
 * Listener class that performs canceling operation when user clicks cancel
 * button of installing confirm dialog.
 * 
 */
final class CancelClickListener implements DialogInterface.OnClickListener {

    private  final String apkPath;
    private  final PluginInfo plugin;
    private ServiceFinder owner;

    CancelClickListener(ServiceFinder owner, String apkPath, PluginInfo plugin) {
        this.owner = owner;
        this.apkPath = apkPath;
        this.plugin = plugin;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        // Without a holder there is no specification to clean up, so only the dismissal happens.
        if (this.owner.holder != null) {
            SpecificationHolder holder = this.owner.holder;
            // Unregistering is tried only while the host activity is not finishing.
            if (holder.specification.pluginReceiver != null
                    && !holder.specification.activity.isFinishing()) {
                try {
                    holder.specification.activity
                            .unregisterReceiver(holder.specification.pluginReceiver);
                } catch (Exception e) {
                    // the receiver may not be registered any more
                }
            }
            // Called whenever a holder exists, whether the unregister step was skipped, succeeded
            // or threw.
            Specification.clearPluginReceiver(holder.specification);
        }
    }
}
