package com.velnenor.home.resourceprovider;

import android.net.Uri;

/**
 * Stand-in for the home launcher's badge provider contract, a device vendor's API that no package
 * registry serves. Only the constant the app uses: the provider's URI that badge rows
 * (badge_count, package_name, activity_name) are inserted into.
 */
public class BadgeProviderContract {

    public static final Uri CONTENT_URI = Uri.parse("content://com.velnenor.home.resourceprovider/badge");
}
