/*
 * Models a message parsed from a JSON server response. createWithJSON reads ResultCode first: 1
 * yields a valid Message filled from the nested MessageInfo object, 100 yields an empty Message
 * marked invalid, and any other code or a JSONException is logged and gives null. Callers
 * therefore must handle three outcomes: a populated message, an invalid placeholder, and null.
 */
package com.sonyericsson.playnowchina.android.common;

import com.sonyericsson.playnowchina.android.common.util.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class Message {

    private final static String TAG = "Message";

    /**
     * Key of the nested object that holds the message fields when ResultCode is 1.
     */
    private final static String MESSAGE_INFO = "MessageInfo";

    private final static String ID = "Id";
    private final static String TITLE = "Title";
    private final static String DESCRIPTOPN = "Description";
    private final static String TYPE = "Type";
    private final static String CONTENT = "Content";
    private final static String ICON = "Icon";
    private final static String RESULT_CODE = "ResultCode";

    // Message types
    public final static byte TYPE_APP = 1;
    /**
     * Byte constants compared with the int type field; parsing stores any Type value without
     * checking it against them.
     */
    public final static byte TYPE_AD = 2;
    public final static byte TYPE_MUSIC_CHANNEL = 3;
    public final static byte TYPE_MUSIC_ALBUM = 4;

    private int id;
    private String title;
    private String description;
    private int type;
    private String content;
    private String icon;

    /**
     * True only for messages built from ResultCode 1; the code 100 placeholder has it false and
     * every other field at its default of 0 or null.
     */
    private boolean valid;

    public boolean isValid() {
        return valid;
    }

    public void setValid(boolean valid) {
        this.valid = valid;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    /**
     * For example, {"ResultCode":100} gives an invalid Message, {"ResultCode":2} logs the code and
     * gives null, and input without ResultCode throws inside getInt and also gives null.
     */
    public static Message createWithJSON(String json) {
        Message message;
        try {
            JSONObject jsonObject = new JSONObject(json);
            int resultCode = jsonObject.getInt(RESULT_CODE);
            if (resultCode == 1) {
                JSONObject messageJsonObject = jsonObject.getJSONObject(MESSAGE_INFO);

                message = new Message();
                message.setValid(true);
                // Each getter throws JSONException on a missing key, so one absent field discards
                // the partly built message and the method returns null.
                message.setId(messageJsonObject.getInt(ID));
                message.setType(messageJsonObject.getInt(TYPE));
                message.setTitle(messageJsonObject.getString(TITLE));
                message.setContent(messageJsonObject.getString(CONTENT));
                message.setDescription(messageJsonObject.getString(DESCRIPTOPN));
                message.setIcon(messageJsonObject.getString(ICON));
                return message;
            } else if (resultCode == 100) {
            	message = new Message();
                message.setValid(false);
                return message;
            } else {
            	// Unrecognised codes fall through to the shared null return after this log line.
            	Logger.d(TAG, "createWithJSON erro:" + resultCode);
            }
        } catch (JSONException e) {
        	Logger.e(TAG, e.getMessage());
        }
        return null;
    }

}
