/*
 * Holds one app category and parses a server JSON reply into a list of them. getCategoryList logs
 * the raw text, and when ResultCode is 1 it creates one Category per CategoryList element from the
 * CategoryId, Icon, Name and AppNames keys; any other code or JSON error returns null.
 */
package com.sonyericsson.playnowchina.android.common.entity;

import com.sonyericsson.playnowchina.android.common.util.Logger;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Category {

	private static final String TAG = "Category";

	private static final String ROOT_LIST = "CategoryList";

	public static final String ID = "CategoryId";

	public static final String NAME = "Name";

	public static final String ICON = "Icon";
	
	public static final String APPNAMES = "AppNames";

	private static final String RESULT_CODE = "ResultCode";

	private String id;

	private String name;

	private String icon;
	
	/**
	 * Filled from AppNames as a single string; the parser does not split it.
	 */
	private String appNames;

	/**
	 * All four keys are required in each element: one missing key in any element throws, the
	 * partial list is dropped and null is returned.
	 */
	public static List<Category> getCategoryList(String jsonStr) {
        log(jsonStr);
        List<Category> list = new ArrayList<Category>();
        try {
            JSONObject jsonObject = new JSONObject(jsonStr);
            int resultCode = jsonObject.getInt(RESULT_CODE);
            switch (resultCode) {
                case 1:
                    JSONArray jsonArray = jsonObject.getJSONArray(ROOT_LIST);
                    if (jsonArray == null) {
                        return null;
                    }
                    for (int i = 0, length = jsonArray.length(); i < length; i++) {
                        Category newCategory = new Category();
                        JSONObject newCategoryJsonObject = jsonArray.getJSONObject(i);
                        // Read with getString, so the id is kept as text here, unlike
                        // CategoryDetail, which reads the same CategoryId key as an int.
                        newCategory.setId(newCategoryJsonObject.getString(ID));
                        newCategory.setIcon(newCategoryJsonObject.getString(ICON));
                        newCategory.setName(newCategoryJsonObject.getString(NAME));
                        newCategory.setAppNames(newCategoryJsonObject.getString(APPNAMES));
                        list.add(newCategory);
                    }
                    return list;
            }
        } catch (JSONException e) {
            Logger.e(TAG, "getCategoryList", e);
        }
        // Reached for any ResultCode other than 1 and after a logged JSONException.
        return null;
    }

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getIcon() {
		return icon;
	}

	public void setIcon(String icon) {
		this.icon = icon;
	}

	public String getAppNames() {
		return appNames;
	}

	public void setAppNames(String appNames) {
		this.appNames = appNames;
	}

	public static void log(String jsonString) {
		Logger.d(TAG, jsonString);
	}

}
