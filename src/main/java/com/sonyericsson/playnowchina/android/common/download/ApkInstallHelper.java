package com.sonyericsson.playnowchina.android.common.download;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.sonyericsson.playnowchina.android.R;
import com.sonyericsson.playnowchina.android.common.util.Logger;
import com.sonyericsson.playnowchina.android.common.util.Utils;

import java.io.File;

/**
 * Hands a downloaded APK to the platform installer and tells the listener how that went. The
 * installer asks the user; the package-added broadcast tells when the app is in.
 */
public class ApkInstallHelper {

    private static final String TAG = "ApkInstallHelper";

    /** The file is no APK the package manager can read; downloading it again is the only cure. */
    private static final int INSTALL_FAILED_INVALID_APK = -3;

    /** No installer could be started; the APK is kept for a retry. */
    private static final int INSTALL_FAILED_NO_INSTALLER = -1;

    public interface OnInstallListener {

        void onInstallStart();

        void onInstallFailed(int status, String msg);

        void onInstallCompleted();
    }

    public void installApplication(Context context, DownloadInfo di, OnInstallListener listener) {
        String path = Utils.getRealFilePath(di.getType(), di.getFileName());
        listener.onInstallStart();
        if (context.getPackageManager().getPackageArchiveInfo(path, 0) == null) {
            listener.onInstallFailed(INSTALL_FAILED_INVALID_APK,
                    context.getString(R.string.install_error_msg_unrecover));
            return;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setDataAndType(Uri.fromFile(new File(path)), "application/vnd.android.package-archive");
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Logger.e(TAG, "no installer for " + path, e);
            listener.onInstallFailed(INSTALL_FAILED_NO_INSTALLER,
                    context.getString(R.string.install_error_msg_recover));
            return;
        }
        listener.onInstallCompleted();
    }
}
