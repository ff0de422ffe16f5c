/*
 * Turns the category list response into AlbumCategory objects, one per array element in array
 * order, each holding an int id and a name; the parse is all or nothing.
 */
package com.sonyericsson.playnowchina.android.common.entity;

import com.sonyericsson.playnowchina.android.common.util.Logger;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A music category, parsed from the album category list response. Id 0 stands for all albums.
 */
public class AlbumCategory {

    private static final String TAG = "AlbumCategory";

    private static final String ROOT_LIST = "AlbumCategoryList";

    private static final String ID = "Id";

    private static final String NAME = "Name";

    private int id;

    private String name;

    /**
     * Returns null unless ResultCode is 1 and every element has Id and Name.
     */
    public static List<AlbumCategory> getAlbumCategoryList(String jsonStr) {
        Logger.d(TAG, jsonStr);
        // Any JSONException, from bad JSON, a missing ResultCode or a bad element, is logged and
        // ends in the null below, so a caller never gets a partial list.
        try {
            JSONObject jsonObject = new JSONObject(jsonStr);
            // A ResultCode other than 1 skips the parse and falls through to return null.
            if (jsonObject.getInt(ResultCode.RESULT_CODE) == 1) {
                JSONArray jsonArray = jsonObject.getJSONArray(ROOT_LIST);
                // An empty array gives an empty list, not null.
                List<AlbumCategory> list = new ArrayList<AlbumCategory>();
                // The length is read once; the array is not changed during the loop.
                for (int i = 0, length = jsonArray.length(); i < length; i++) {
                    JSONObject categoryJsonObject = jsonArray.getJSONObject(i);
                    AlbumCategory category = new AlbumCategory();
                    category.setId(categoryJsonObject.getInt(ID));
                    category.setName(categoryJsonObject.getString(NAME));
                    list.add(category);
                }
                return list;
            }
        } catch (JSONException e) {
            Logger.e(TAG, "getAlbumCategoryList", e);
        }
        return null;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
