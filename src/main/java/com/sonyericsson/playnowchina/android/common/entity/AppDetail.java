/*
 * Builds one AppDetail from the detail response, reading every field with the throwing org.json
 * getters so that a single missing or mistyped field yields null rather than a half-filled object.
 * After parsing, the object is read-only through its getters, except that getScreenShots hands out
 * the list itself. equals compares all fields so a refetched detail can be matched against a
 * cached one, while hashCode uses only the id, which equal objects always share.
 */
package com.sonyericsson.playnowchina.android.common.entity;

import android.text.TextUtils;

import com.sonyericsson.playnowchina.android.common.util.CommonConstants;
import com.sonyericsson.playnowchina.android.common.util.Logger;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The detail of one app, parsed from the app detail response. It travels in intents and equals
 * another detail with the same values.
 */
public class AppDetail implements Serializable {

    private static final long serialVersionUID = 1L;

    private static final String TAG = "AppDetail";

    private String id;

    private String name;

    private String packageName;

    private String versionName;

    private int versionCode;

    private float grade;

    private float size;

    private String smallIcon;

    private String largeIcon;

    private String publisher;

    private String updateTime;

    private String description;

    private List<String> screenShots = new ArrayList<String>();

    private String tag;

    /**
     * Generate an AppDetail from the JSON string of the detail response.
     * 
     * @param jstr The JSON String to parse.
     * @return The detail, null unless ResultCode is 1 and every field is there.
     */
    public static AppDetail getAppDetail(String jstr) {
        // The whole response text goes to the debug log before parsing.
        Logger.d(TAG, jstr);
        try {
            JSONObject json = new JSONObject(jstr);
            if (json.getInt(ResultCode.RESULT_CODE) == 1) {
                // Fields are assigned directly; the class has no setters.
                AppDetail detail = new AppDetail();
                detail.id = json.getString(CommonConstants.APP_ID);
                detail.name = json.getString(CommonConstants.APP_NAME);
                detail.packageName = json.getString(CommonConstants.APP_PACKAGE_NAME);
                detail.versionName = json.getString(CommonConstants.APP_VERSION_NAME);
                detail.versionCode = json.getInt(CommonConstants.APP_VERSION_CODE);
                // Round grade to the nearest half, as the lists do
                detail.grade = Math.round(json.getDouble(CommonConstants.APP_GRADE) * 2.0) / 2.0F;
                // The rounding above turns a grade of 3.7 into round(7.4) = 7, then 3.5, and 3.75
                // into round(7.5) = 8, then 4.0; size is only narrowed to float.
                detail.size = (float) json.getDouble(CommonConstants.APP_SIZE);
                detail.smallIcon = json.getString(CommonConstants.APP_SMALL_ICON);
                detail.largeIcon = json.getString(CommonConstants.APP_LARGE_ICON);
                detail.publisher = json.getString(CommonConstants.APP_PUBLISHER);
                detail.updateTime = json.getString(CommonConstants.APP_UPDATE_TIME);
                detail.description = json.getString(CommonConstants.APP_DESCRIPTION);
                // The screenshot URLs are joined by ";", as in the widget content
                for (String shot : json.getString(CommonConstants.APP_SCREENSHOTS).split(";")) {
                    // Empty pieces are dropped: "a;;b;" splits into a, an empty string and b
                    // (split drops the trailing one), leaving [a, b]; an empty field gives an
                    // empty list.
                    if (!TextUtils.isEmpty(shot)) {
                        detail.screenShots.add(shot);
                    }
                }
                detail.tag = json.getString(CommonConstants.APP_TAG);
                return detail;
            }
        } catch (JSONException e) {
            Logger.e(TAG, "getAppDetail", e);
        }
        // Reached for any ResultCode other than 1 and after a logged JSONException.
        return null;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getPackageName() {
        return packageName;
    }

    public String getVersionName() {
        return versionName;
    }

    public int getVersionCode() {
        return versionCode;
    }

    public float getGrade() {
        return grade;
    }

    public float getSize() {
        return size;
    }

    public String getSmallIcon() {
        return smallIcon;
    }

    public String getLargeIcon() {
        return largeIcon;
    }

    public String getPublisher() {
        return publisher;
    }

    public String getUpdateTime() {
        return updateTime;
    }

    public String getDescription() {
        return description;
    }

    /**
     * Returns the field itself, never null, so changes made by the caller change this detail and
     * its equals result.
     */
    public List<String> getScreenShots() {
        return screenShots;
    }

    public String getTag() {
        return tag;
    }

    /**
     * A fetched detail equal to the cached one is not shown again.
     */
    @Override
    public boolean equals(Object o) {
        // Also false for null, since instanceof is false there.
        if (!(o instanceof AppDetail)) {
            return false;
        }
        AppDetail other = (AppDetail) o;
        // TextUtils.equals treats two nulls as equal; grade and size use float ==, and screenShots
        // compares element by element in order.
        return TextUtils.equals(id, other.id) && TextUtils.equals(name, other.name)
                && TextUtils.equals(packageName, other.packageName)
                && TextUtils.equals(versionName, other.versionName)
                && versionCode == other.versionCode && grade == other.grade && size == other.size
                && TextUtils.equals(smallIcon, other.smallIcon)
                && TextUtils.equals(largeIcon, other.largeIcon)
                && TextUtils.equals(publisher, other.publisher)
                && TextUtils.equals(updateTime, other.updateTime)
                && TextUtils.equals(description, other.description)
                && screenShots.equals(other.screenShots) && TextUtils.equals(tag, other.tag);
    }

    @Override
    public int hashCode() {
        // Only the id is hashed, which stays consistent with equals because equal details have
        // equal ids; a null id hashes to 0.
        return id == null ? 0 : id.hashCode();
    }
}
