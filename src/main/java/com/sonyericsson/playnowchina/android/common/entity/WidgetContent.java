/*
 * Turns a server JSON reply into a list of string maps, one map per widget content entry. A
 * ResultCode of 1 yields one map for each element of the WidgetContentList array, 100 yields an
 * empty list, and any other code or any parse failure yields null. Each map uses the same keys as
 * the JSON fields it copies.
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

/**
 * This class parses widget content.
 */
public class WidgetContent {
    private final static String CATEGORY_NAME = "WidgetContentList";

    /**
     * Generate widget link content info map list from JSON string.
     * 
     * @param jstr The JSON String to parse.
     * @return The widget link content map list, null if nothing.
     */
    public static List<Map<String, String>> getWidgetContentListMap(String jstr) {
        // The list is created before parsing so that the code-100 branch can return it empty.
        List<Map<String, String>> widgetContentList = new ArrayList<Map<String, String>>();
        JSONObject json = null;

        try {
            json = new JSONObject(jstr);
            // A missing or non-numeric ResultCode throws JSONException here, which is caught below
            // and ends in a null result.
            int code = json.getInt("ResultCode");
            if (code == 1) {
                JSONArray list = json.getJSONArray(CATEGORY_NAME);
                if (list != null) {
                    int listSize = list.length();
                    JSONObject content = null;
                    for (int i = 0; i < listSize; i++) {
                        // A missing key in any element throws, so one incomplete entry discards
                        // the whole list rather than just that entry.
                        content = list.getJSONObject(i);
                        // Each element gets its own map, holding 5 keys, or 16 when its
                        // ContentType is "1" (5 common keys plus the 11 app keys below).
                        Map<String, String> contentMap = new HashMap<String, String>();
                        contentMap.put("ContentId",
                                content.getString("ContentId"));
                        contentMap.put("ContentName",
                                content.getString("ContentName"));
                        contentMap.put("ContentIcon",
                                content.getString("ContentIcon"));
                        contentMap.put("ContentDescription",
                                content.getString("ContentDescription"));
                        String contentType = content.getString("ContentType");
                        contentMap.put("ContentType", contentType);

                        // Type 1 entries carry additional app fields
                        if (contentType != null
                                && contentType.equalsIgnoreCase(String.valueOf(1))) {
                            contentMap.put("AppType",
                                    content.getString("AppType"));
                            contentMap.put("PackageName",
                                    content.getString("PackageName"));
                            contentMap.put("Size",
                                    content.getString("Size"));
                            contentMap.put("Grade",
                                    content.getString("Grade"));
                            contentMap.put("SmallIcon",
                                    content.getString("SmallIcon"));
                            contentMap.put("VersionName",
                                    content.getString("VersionName"));
                            contentMap.put("VersionCode",
                                    content.getString("VersionCode"));
                            contentMap.put("Publisher",
                                    content.getString("Publisher"));
                            contentMap.put("ScreenShots",
                                    content.getString("ScreenShots"));
                            contentMap.put("UpdateTime",
                                    content.getString("UpdateTime"));
                            contentMap.put("Tag",
                                    content.getString("Tag"));
                        }
                        // The map is added only after the optional app fields are filled, so each
                        // listed entry is already complete.
                        widgetContentList.add(contentMap);
                    }
                    return widgetContentList;
                }
            } else if (code == 100) {
                // Code 100 gives an empty but non-null list, which lets a caller tell "no content"
                // apart from a failed parse, which gives null.
                return widgetContentList;
            }

        } catch (JSONException e) {
            // The exception is only logged, not rethrown, so execution falls through to the null
            // return.
            Logger.e("", "getFreeAppListMap", e);
        }
        // Reached for result codes other than 1 and 100, and after any JSONException.
        return null;
    }
}
