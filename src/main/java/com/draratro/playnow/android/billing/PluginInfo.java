package com.draratro.playnow.android.billing;

/**
 * Entity class that encapsulates third party plugin's information.
 * 
 */
final class PluginInfo {
    /**
     * Payment channel key.
     */
    public  String id;

    /**
     * Plugin name, used as prefix of its property keys.
     */
    public  String name;

    /**
     * Location of installation package within the jar file.
     */
    public  String filePath;

    /**
     * Package name of installation package.
     */
    public  String packageName;

    /**
     * The display name on the payment dialog.
     */
    public  String displayName;
}
