/*
 * Parses a second-level category reply into one CategoryDetail carrying the category's id, name
 * and apps. getCategoryDetail logs the text and acts only on ResultCode 1: it reads CategoryId and
 * Name from the top level, then builds an AppInfo for each AppInfoList element and attaches the
 * list. Codes 2, 3, 4, any other code and any JSON error give null.
 */
package com.sonyericsson.playnowchina.android.common.entity;

import com.sonyericsson.playnowchina.android.common.util.Logger;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 二级分类实体类
 */
public class CategoryDetail {

	// 日志
	private static final String TAG = "CategoryDetail";

	// 二级分类的分类id
	public static final String CATEGORY_ID = "CategoryId";

	// 二级分类的分类名称
	public static final String CATEGORY_NAME = "Name";

	// 二级分类的分类id
	private int categoryId;

	// 二级分类的分类名称
	private String categoryName;

	// 应用列表
	private List<AppInfo> appInfoList;

	/**
	 * 功能：将json对象转化成二级分类对象。
	 * 
	 * @param jsonString
	 *            json对象字符串。
	 * @return 二级分类对象
	 */
	public static CategoryDetail getCategoryDetail(String jsonString) {

		log(jsonString);// 调试打印log

		// Created before parsing but returned only once the app list is attached, so callers never
		// see a half-filled object.
		CategoryDetail result = new CategoryDetail();

		try {
			JSONObject jsonObject = new JSONObject(jsonString);

			int resultCode = jsonObject.getInt(ResultCode.RESULT_CODE);
			switch (resultCode) {

			// 信息转换成功
			case 1:

				// CategoryId is read as an int here, so a non-numeric value throws and the method
				// returns null.
				result.setCategoryId(jsonObject.getInt(CATEGORY_ID));
				result.setCategoryName(jsonObject.getString(CATEGORY_NAME));

				JSONArray jsonArray = jsonObject
						.getJSONArray("AppInfoList");
				
				// 没有应用数组时返回null
				if (jsonArray == null) {
					return null;
				}

				// 创建应用信息列表
				List<AppInfo> appInfoList = new ArrayList<AppInfo>();

				// Every field of every element is required; one missing or mistyped key aborts the
				// loop and discards all apps parsed so far.
				for (int i = 0, length = jsonArray.length(); i < length; i++) {
					// 将每一个app信息转换成json对象
					JSONObject appInfoJsonObject = jsonArray.getJSONObject(i);

					// 获取应用信息，并放入应用列表
					String id = appInfoJsonObject.getString("Id");
					String name = appInfoJsonObject.getString("Name");
					String packageName = appInfoJsonObject
							.getString("PackageName");
					// Size and Price are narrowed from double to float. The Grade line below
					// doubles the score, rounds it to a whole number and halves it, snapping to
					// 0.5 steps: 3.7 becomes 7.4, rounds to 7 and yields 3.5, while 3.8 becomes
					// 7.6, rounds to 8 and yields 4.0.
					float size = (float) appInfoJsonObject
							.getDouble("Size");
					// 评分取整到0.5
					float grade = (float) (Math.round(appInfoJsonObject
							.getDouble("Grade") * 2) / 2F);
					// The SmallIcon value is what gets passed to AppInfo as its image.
					String image = appInfoJsonObject.getString("SmallIcon");
					boolean isFree = appInfoJsonObject
							.getBoolean("IsFree");
					float price = (float) appInfoJsonObject
							.getDouble("Price");
					String versionName = appInfoJsonObject
							.getString("VersionName");
					int versionCode = appInfoJsonObject
							.getInt("VersionCode");
					String publisher = appInfoJsonObject
							.getString("Publisher");
					// The argument order must match the AppInfo constructor: id, name,
					// packageName, size, grade, image, isFree, price, versionName, versionCode,
					// publisher.
					AppInfo appItem = new AppInfo(id, name, packageName, size,
							grade, image, isFree, price, versionName,
							versionCode, publisher);

					// appItem添加到列表
					appInfoList.add(appItem);
				}

				result.setAppInfoList(appInfoList);

				return result;

			case 2:
				return null;

			case 3:
				return null;

			case 4:
				return null;

			default:
				return null;
			}
		} catch (JSONException e) {
			Logger.e(TAG, "getCategoryDetail", e);
			return null;
		}
	}

	/**
	 * 功能：判断字符串是否为null或者空字符串
	 */
	private static boolean isEmptyOrNull(String checked) {
		if ((null == checked) || checked.equals("")) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Getter&Setter
	 */
	public int getCategoryId() {
		return categoryId;
	}

	public void setCategoryId(int zoneId) {
		this.categoryId = zoneId;
	}

	public String getCategoryName() {
		return categoryName;
	}

	public void setCategoryName(String zoneName) {
		this.categoryName = zoneName;
	}

	public List<AppInfo> getAppInfoList() {
		return appInfoList;
	}

	public void setAppInfoList(List<AppInfo> appInfoList) {
		this.appInfoList = appInfoList;
	}

	/**
	 * 打印log
	 */
	public static void log(String jsonString) {
		Logger.d(TAG, jsonString);
	}
}
