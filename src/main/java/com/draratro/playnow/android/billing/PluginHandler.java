/*
 * Shows the plugin install confirm dialog on the main thread when ServiceFinder.fetchPlugin posts
 * a message after copying a plugin package into the cache. Message what 2 carries the cached path
 * and method id, and the dialog's buttons go to InstallClickListener and CancelClickListener.
 */
package com.draratro.playnow.android.billing;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * A android Handler class used by main UI thread to display dialog.
 * 
 */
final class PluginHandler extends Handler {
    private ServiceFinder owner;

    PluginHandler(ServiceFinder owner, Looper looper) {
        super(looper);

        this.owner = owner;
    }

    @Override
    public final void handleMessage(Message msg) {
        try {
            switch (msg.what) {

            case 2: {

                Bundle data = msg.getData();
                String apkPath = data.getString("cachePath");
                String methodId = data.getString("methodId");

                // An unknown method id leaves plugin null. The exception that follows is caught
                // and logged below, so no dialog appears.
                PluginInfo plugin = (PluginInfo) ServiceFinder.pluginsById.get(methodId);

                if (BillingLog.isDebugging()) {
                    BillingLog
                            .debug("calling ServiceFinder.showInstallConfirmDialog()");
                    BillingLog.info("cachePath=" + apkPath);
                }

                PaymentSelector pSelector = new PaymentSelector(
                        this.owner.context);

                // For example, plugin id 7 reads its prompt text from the property
                // service_prompt_msg7.
                String msg_key = "service_prompt_msg" + plugin.id;
                String msg_value = PropertyLoader.getValue(msg_key);

                pSelector.showConfirm(ServiceFinder.promptTitle,
                        msg_value, new InstallClickListener(
                                this.owner, apkPath, plugin, this.owner.context),
                        new CancelClickListener(
                                this.owner, apkPath, plugin));

                BillingLog
                        .debug("called ServiceFinder.showInstallConfirmDialog()");
            }
                break;
            }
            super.handleMessage(msg);
        } catch (Exception e) {
            BillingLog.debugWithError("", e);
        }
    }
}
