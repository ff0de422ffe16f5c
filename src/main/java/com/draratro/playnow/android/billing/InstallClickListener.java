/*
 * Handles the OK button of the plugin install confirm dialog. It makes the cached plugin package
 * file readable with a shell chmod, then opens the system installer for that file through a VIEW
 * intent. The chmod is best effort, so installation is offered even when it fails.
 */
package com.draratro.playnow.android.billing;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import java.io.IOException;

/**
 * Listener class that performs installing operation when user clicks OK button
 * of installing confirm dialog.
 * 
 */
final class InstallClickListener implements DialogInterface.OnClickListener {
    private  final String apkPath;
    private  final PluginInfo plugin;
    private  final Context context;
    private ServiceFinder owner;

    InstallClickListener(ServiceFinder owner, String apkPath, PluginInfo plugin,
            Context ctx) {
        this.owner = owner;
        this.apkPath = apkPath;
        this.plugin = plugin;
        this.context = ctx;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // Mode 644 gives group and others read access, so the installer, running as another app,
        // can open a file written into this app's cache directory.
        String mod = "644";
        String path = this.apkPath;

        if (BillingLog.isDebugging()) {
            BillingLog.debug("calling ServiceFinder.chmod()");
            BillingLog.info("calling chmod() for path=" + path + ",permission="
                    + mod);
        }

        try {
            String cmd = "chmod " + mod + " " + path;
            Process p = Runtime.getRuntime().exec(cmd);
            try {
                p.waitFor();
            } catch (InterruptedException e) {
                // Sets the interrupt flag again, since the exception cleared it, so code further
                // up this thread can still see the interruption.
                Thread.currentThread().interrupt();
            } finally {
                // Closes all three process pipes whether or not waiting succeeded.
                p.getOutputStream().close();
                p.getInputStream().close();
                p.getErrorStream().close();
            }
        } catch (IOException e) {
            BillingLog.debugWithError("", e);
        }

        BillingLog.debug("called ServiceFinder.chmod()");

        Intent i = new Intent("android.intent.action.VIEW");
        i.addFlags(268435456);
        i.setDataAndType(Uri.parse("file://" + this.apkPath),
                "application/vnd.android.package-archive");
        this.context.startActivity(i);
    }
}
