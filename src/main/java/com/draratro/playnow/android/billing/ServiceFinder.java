/*
 * Keeps a static registry of payment plugins, built once at class load from properties. It uses
 * the registry to check whether a plugin's package is installed and to stage that plugin's bundled
 * package for installation. fetchPlugin copies the package from the classpath into the cache
 * directory, then posts a message to a PluginHandler on the main looper, which shows the install
 * confirm dialog. The dialog's listeners read this object's context and holder, while pluginsById
 * and promptTitle are shared by every instance and by PluginHandler.
 */
package com.draratro.playnow.android.billing;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

 final class ServiceFinder{

    Context context;
    SpecificationHolder holder;
    static String promptTitle;
    /**
     * Maps plugin id to PluginInfo; init fills it at class load.
     */
    static Map pluginsById = new HashMap();
    /**
     * Bound to the main looper so the confirm dialog is built on the UI thread even when
     * fetchPlugin runs on another thread.
     */
    private Handler handler = new PluginHandler(this, Looper.getMainLooper());

    ServiceFinder(Context context, SpecificationHolder holder) {
        BillingLog.debug("calling ServiceFinder()");
        this.context = context;
        this.holder = holder;
        BillingLog.debug("called ServiceFinder()");
    }
    
    private static boolean retrieveApkFromAssets(Class path, String savePath,
            PluginInfo plugin) {
        boolean result = false;
        if (BillingLog.isDebugging()) {
            BillingLog.debug("calling ServiceFinder.retrieveApkFromAssets()");
            BillingLog.debug("path=" + savePath);
        }
        try {
            if (BillingLog.isDebugging()) {
                BillingLog.writeEncrypted("service_file_path="
                        + plugin.filePath);
                BillingLog.debug("classForRead=" + path);
            }
            // Reads the package as a classpath resource relative to the given class. A missing
            // resource makes in null, and the copy then fails through the catch.
            InputStream in = path.getResourceAsStream(plugin.filePath);
            File f = new File(savePath);
            f.createNewFile();
            FileOutputStream os = new FileOutputStream(f);
            byte[] buf = new byte[5120];
            int len;
            // Copies in 5120-byte chunks until read reports the end of the stream.
            while ((len = in.read(buf)) > 0) {
                os.write(buf, 0, len);
            }
            os.close();
            in.close();
            result = true;
        } catch (Exception e) {
            BillingLog.debugWithError("", e);
        }

        BillingLog.debug("called ServiceFinder.retrieveApkFromAssets()");
        return result;
    }


    public static PluginInfo[] findPlugins(String[] productIds) {
        // Unknown ids are skipped, so the result can be shorter than the input but keeps its
        // order. For example, ids {a, x, b} with x unregistered give the plugins for a and b.
        List plugins = new ArrayList(productIds.length);
        for (String productId : productIds) {
            PluginInfo plugin = (PluginInfo) pluginsById.get(productId);

            if (plugin != null) {
                plugins.add(plugin);
            }
        }

        return (PluginInfo[]) plugins
                .toArray(new PluginInfo[plugins.size()]);
    }
    
    public static PluginInfo findPlugin(String productId){
        return (PluginInfo) pluginsById.get(productId);
    }

    private static void init() {
        BillingLog.debug("calling ServiceFinder.init()");

        String pros = PropertyLoader.getValue("support_plugin_ids");
        String names = PropertyLoader.getValue("support_plugin_names");
        // The id and name lists are paired by position. Ids 7,9 with names foo,bar register plugin
        // 7 as foo, which reads its file path from foo_file_path, its package from foo_pkg_name
        // and its display name from foo_displayname.
        String[] p = pros.split(",");
        String[] n = names.split(",");

        for (int i = 0; i < p.length; i++) {
            PluginInfo plugin = new PluginInfo();

            plugin.id = p[i];
            plugin.name = n[i];
            plugin.filePath = PropertyLoader
                    .getValue(plugin.name + "_file_path");
            plugin.packageName = PropertyLoader.getValue(plugin.name
                    + "_pkg_name");
            plugin.displayName = PropertyLoader.getValue(plugin.name
                    + "_displayname");

            pluginsById.put(plugin.id, plugin);
        }

        promptTitle = PropertyLoader.getValue("service_prompt_title");

        BillingLog.debug("called ServiceFinder.init()");
    }

    static {
        // Runs once when the class loads, so the registry is filled before any instance or static
        // lookup.
        init();
    }
    
    final boolean isInstalled(String productId) {
        BillingLog.debug("calling ServiceFinder.exists()");
        boolean ret = false;
        List pkgs = this.context.getPackageManager().getInstalledPackages(0);

        PluginInfo plugin = (PluginInfo) pluginsById.get(productId);
        if (plugin == null) {
            return ret;
        }

        Iterator itr = pkgs.iterator();

        while (itr.hasNext()) {
            PackageInfo pi = (PackageInfo) itr.next();
            // Only the installed name is lowercased, so the configured package name must itself be
            // lowercase to match.
            if (plugin.packageName.equals(pi.packageName.toLowerCase())) {
                ret = true;
                break;
            }
        }

        if (ret){
            BillingLog.info("called ServiceFinder.exist(),methodId("
                    + productId + "),pluginName=(" + plugin.name
                    + ") exist");
        }else{
            BillingLog.debug("called ServiceFinder.exists(),methodId("
                    + productId + ") doesn't exist");
        }
        
        return ret;
    }   
    
    final void fetchPlugin(String methodId) throws ServerException {
        BillingLog.debug("calling ServiceFinder.get(" + methodId + ")");
        PluginInfo plugin = (PluginInfo) pluginsById.get(methodId);

        if (plugin == null) {
            throw new ServerException(470);
        }

        File file = this.context.getCacheDir();
        // Each method id gets its own cache file, temp<methodId>.apk, which a later fetch of the
        // same id overwrites.
        String apkPath = file.getAbsolutePath() + "/temp" + methodId + ".apk";

        // up to three attempts to copy the bundled apk into the cache
        boolean success = false;
        // Makes up to three copy attempts and stops at the first success.
        for (int i = 0; !success && i < 3; i++) {
            success = ServiceFinder.retrieveApkFromAssets(
                    Specification.class, apkPath, plugin);
        }

        // An unknown id and a failed copy both surface as ServerException 470.
        if (!(success)) {
            throw new ServerException(470);
        }

        Message msg = new Message();
        Bundle bundle = new Bundle();
        bundle.putString("cachePath", apkPath);
        bundle.putString("methodId", methodId);
        msg.setData(bundle);
        // PluginHandler acts on what 2 only, and reads the same two Bundle keys set above.
        msg.what = 2;
        this.handler.sendMessage(msg);

        BillingLog.debug("called ServiceFinder.get()");
    }   
}
