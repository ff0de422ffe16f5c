/*
 * Maps a numeric account type to a provider plugin and keeps one plugin per provider for the life
 * of the process. Ids 1, 2 and 3 select QQ, Weibo and Baidu, matching the account type each plugin
 * saves. Any other id throws IllegalArgumentException.
 */
package com.sonyericsson.playnowchina.android.phone.oauth;

import android.app.Activity;

public class OAuthPluginFactory {

    private enum SupportOAuthPlugin {
        QQOAuth(1) {
            OAuthPlugin getNewInsntace(Activity activity) {
                return new QQOAuthPlugin(activity);
            }
        },
        
        SinaOAuth(2) {
            OAuthPlugin getNewInsntace(Activity activity) {
                    return new WeiboOAuthPlugin(activity);
            }
        },

        BaiduOAuth(3) {
            OAuthPlugin getNewInsntace(Activity activity) {
                return new BaiduOAuthPlugin(activity);
            }
        };

        private int mOAuthTypeId;
        /**
         * Created on first use; since each enum constant exists once, this caches one shared
         * plugin per provider.
         */
        private OAuthPlugin mPluginInstance;

        SupportOAuthPlugin(int oauthTypeID) {
            mOAuthTypeId = oauthTypeID;
        }

        public OAuthPlugin getPluginInstance(Activity activity) {
            if (mPluginInstance == null) {
                mPluginInstance = getNewInsntace(activity);
            }
            // The cached plugin is rebound to the caller's Activity on every call, not only when
            // it is created.
            mPluginInstance.updateActivity(activity);
            return mPluginInstance;
        }

        public int getOAuthTypeID() {
            return mOAuthTypeId;
        }

        abstract OAuthPlugin getNewInsntace(Activity activity);
    }

    /**
     * The Integer is unboxed when passed to the int parameter, so a null id throws
     * NullPointerException.
     */
    public static OAuthPlugin createOAuthPlugin(Activity activity, Integer oauthTypeID) {
        return getPluginInstance(oauthTypeID, activity);
    }

    private static OAuthPlugin getPluginInstance(int oauthTypeID, Activity activity) {
        for (SupportOAuthPlugin oauth : SupportOAuthPlugin.values()) {
            if (oauth.getOAuthTypeID() == oauthTypeID) {
                return oauth.getPluginInstance(activity);
            }
        }
        throw new IllegalArgumentException("Not Supported OAuth Type!");
    }
}
