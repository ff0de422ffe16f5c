/*
 * Parses a list of OAuth login platforms from a server reply into maps rather than into instances
 * of this class. getOAuthPlatformInfoListMap logs the text and, when ResultCode is 1, turns each
 * AppInfoList element into a map holding its Id, Name and PlatformLogoUri strings under those same
 * key names. The m-prefixed fields and their accessors are not touched by that parser.
 */
package com.sonyericsson.playnowchina.android.common.entity;

import com.sonyericsson.playnowchina.android.common.util.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OAuthPlatformInfo {
    
    //日志
    private static final String TAG = "OAuthPlatformInfo";
    
    //ID
    private static final String ID = "Id";
    
    private static final String NAME = "Name";
    
    private static final String PLATFORM_LOGO_URI = "PlatformLogoUri";
    
    private String mOAuthPlatformID ;
    private String mOAuthPlatformName;
    private String mOAuthPlatformLogoUri;
    
    public String getmOAuthPlatformID() {
        return mOAuthPlatformID;
    }

    public void setmOAuthPlatformID(String mOAuthPlatformID) {
        this.mOAuthPlatformID = mOAuthPlatformID;
    }

    public String getmOAuthPlatformName() {
        return mOAuthPlatformName;
    }

    public void setmOAuthPlatformName(String mOAuthPlatformName) {
        this.mOAuthPlatformName = mOAuthPlatformName;
    }

    public String getmOAuthPlatformLogoUri() {
        return mOAuthPlatformLogoUri;
    }

    public void setmOAuthPlatformLogoUri(String mOAuthPlatformLogoUri) {
        this.mOAuthPlatformLogoUri = mOAuthPlatformLogoUri;
    }

    /**
     * Unlike the other parsers here, this returns the list instead of null: it is empty for a
     * non-1 ResultCode, and on a JSON error it holds the maps built before the failure.
     */
    public static List<Map<String, String>> getOAuthPlatformInfoListMap(String jsonStr) {
        log(jsonStr);
        Map<String, String> theMap;
        List<Map<String, String>> list = new ArrayList<Map<String, String>>();
        try {
            JSONObject jsonObject = new JSONObject(jsonStr);
            // The key name comes from ResultCode.RESULT_CODE, the shared "ResultCode" constant.
            int resultCode = jsonObject.getInt(ResultCode.RESULT_CODE);
            switch (resultCode) {
                case 1:
                    JSONArray jsonArray = jsonObject.getJSONArray("AppInfoList");
                    if (jsonArray == null) {
                        return null;
                    } 
                   
                    // Each element gets its own HashMap; if element i lacks a key, getString
                    // throws and elements 0 to i-1 remain in the returned list.
                    for (int i = 0, length = jsonArray.length(); i < length; i++) {
                        JSONObject recommendJsonObject = jsonArray.getJSONObject(i);
                        theMap = new HashMap<String, String>();
                        theMap.put(ID, recommendJsonObject.getString(ID));
                        theMap.put(NAME, recommendJsonObject.getString(NAME));
                        theMap.put(PLATFORM_LOGO_URI, recommendJsonObject.getString(PLATFORM_LOGO_URI));
                        list.add(theMap);
                    }
                    break;
                default:
                    break;
            }
        } catch (JSONException e) {
            Logger.e(TAG, "getOAuthPlatformInfoListMap", e);
        }
        
        return list;
    }
    
    /**
     * 打印log
     */
    public static void log(String jsonString) {
        Logger.d(TAG, jsonString);
    }

}
