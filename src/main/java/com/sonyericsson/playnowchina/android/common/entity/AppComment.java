package com.sonyericsson.playnowchina.android.common.entity;

import com.sonyericsson.playnowchina.android.common.util.Logger;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The application comment class.
 */
public class AppComment {

    private static final String TAG = "AppComment";

    private static final String RESULT_CODE = "ResultCode";

    private static final String ROOT_LIST = "AppCommentList";

    /**
     * Not final, so any code can change this key.
     */
    public static String TOTALCOUNT = "TotalCount";

    public static final String ID = "appId";

    public static final String USERNAME = "UserName";

    public static final String COMMENT = "Comment";

    public static final String GRADE = "Grade";

    public static final String ADD_TIME = "AddTime";

    private String username;

    private String comment;

    private int grade;

    private String addTime;

    /**
     * Get comment list, which has many instance.
     * 
     * @param commentJson The application comment json string.
     * 
     * @return The application comment list.
     */
    public static List<AppComment> getCommentList(final String commentJson) {
        log(commentJson);
        JSONObject commentInfo = null;
        List<AppComment> list = new ArrayList<AppComment>();
        AppComment comment;
        try {
            JSONObject commentObj = new JSONObject(commentJson);
            int resultCode = commentObj.getInt(RESULT_CODE);
            // Success returns a list, possibly empty; any other code or a parse error returns
            // null.
            if (resultCode == 1) {
                JSONArray array = commentObj.getJSONArray(ROOT_LIST);
                if (null == array) {
                    return null;
                }
                int count = array.length();
                // One bad entry throws and discards every comment already parsed.
                for (int i = 0; i < count; i++) {
                    commentInfo = array.getJSONObject(i);
                    comment = new AppComment();
                    comment.setUsername(commentInfo.getString(USERNAME));
                    comment.setComment(commentInfo.getString(COMMENT));
                    // Grade must be numeric; getInt throws for text that cannot be parsed as a
                    // number.
                    comment.setGrade(commentInfo.getInt(GRADE));
                    comment.setAddTime(commentInfo.getString(ADD_TIME));
                    list.add(comment);
                }
                return list;
            }
        } catch (JSONException e) {
            Logger.e(TAG, "getCommentList", e);
        }
        return null;
    }

    /**
     * The get method of the user name.
     * 
     * @return the username.
     */
    public String getUsername() {
        return username;
    }

    /**
     * The set method of the user name.
     * 
     * @param username the username.
     */
    public void setUsername(final String username) {
        this.username = username;
    }

    /**
     * The get method of the comment.
     * 
     * @return the comment.
     */
    public String getComment() {
        return comment;
    }

    /**
     * The set method of the comment.
     * 
     * @param comment the comment.
     */
    public void setComment(final String comment) {
        this.comment = comment;
    }

    /**
     * The get method of the grade.
     * 
     * @return the grade.
     */
    public int getGrade() {
        return grade;
    }

    /**
     * The set method of the grade.
     * 
     * @param grade the grade value.
     */
    public void setGrade(final int grade) {
        this.grade = grade;
    }

    /**
     * The get method of the add time.
     * 
     * @return the add time.
     */
    public String getAddTime() {
        return addTime;
    }

    /**
     * The set method of the add time.
     * 
     * @param addTime the add time string.
     */
    public void setAddTime(final String addTime) {
        this.addTime = addTime;
    }

    /**
     * The log method.
     * 
     * @param msg the message need logged.
     */
    public static void log(final String msg) {
        Logger.d(TAG, msg);
    }
}
