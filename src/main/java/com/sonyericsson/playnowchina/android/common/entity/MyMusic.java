/*
 * Parses the my music list response into MyMusic objects, one per array element in array order.
 * Every field is read with a throwing org.json getter, so one missing or mistyped field in any
 * element discards the whole list and yields null. The objects are read-only afterwards except for
 * the state flag, and the size stays text until getSize parses it.
 */
package com.sonyericsson.playnowchina.android.common.entity;

import com.sonyericsson.playnowchina.android.common.util.Logger;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A bought track of the "my music" list, parsed from the my music list response.
 */
public class MyMusic {

    private static final String TAG = "MyMusic";

    private static final String ROOT_LIST = "MyMusicList";

    private static final String MUSIC_ID = "MusicId";

    private static final String ALBUM_ID = "AlbumId";

    private static final String MUSIC_NAME = "MusicName";

    private static final String ARTIST = "Artist";

    private static final String ALBUM_NAME = "AlbumName";

    private static final String ICON = "Icon";

    private static final String DURATION = "Duration";

    private static final String SIZE = "Size";

    private static final String IS_HI_RES = "IsHiRes";

    private static final String FORMAT = "Format";

    private static final String BITRATE = "Bitrate";

    private static final String ACQUISITION_TIME = "AcquisitionTime";

    private static final String PRICE = "Price";

    private String musicId;

    private String albumId;

    private String musicName;

    private String artist;

    private String albumName;

    private String icon;

    private String duration;

    /**
     * Kept as sent; getSize parses it.
     */
    private String size;

    private boolean isHiRes;

    private String format;

    private String bitRate;

    private String acquisitionTime;

    private float price;

    /**
     * The music state (CommonConstants.MUSIC_STATE_*), set by the lists.
     */
    private int state;

    /**
     * Returns null unless ResultCode is 1 and every element has all the fields.
     */
    public static List<MyMusic> getMyMusicList(String jsonStr) {
        // The raw response is logged before parsing.
        Logger.d(TAG, jsonStr);
        try {
            JSONObject jsonObject = new JSONObject(jsonStr);
            // Any ResultCode other than 1 skips to the null at the end; a missing ResultCode
            // throws and ends there too.
            if (jsonObject.getInt(ResultCode.RESULT_CODE) == 1) {
                JSONArray jsonArray = jsonObject.getJSONArray(ROOT_LIST);
                // An empty array yields an empty list rather than null.
                List<MyMusic> list = new ArrayList<MyMusic>();
                for (int i = 0, length = jsonArray.length(); i < length; i++) {
                    JSONObject value = jsonArray.getJSONObject(i);
                    MyMusic music = new MyMusic();
                    // Each field uses the key constants above; the key names must match the
                    // response exactly, case included.
                    music.musicId = value.getString(MUSIC_ID);
                    music.albumId = value.getString(ALBUM_ID);
                    music.musicName = value.getString(MUSIC_NAME);
                    music.artist = value.getString(ARTIST);
                    music.albumName = value.getString(ALBUM_NAME);
                    music.icon = value.getString(ICON);
                    music.duration = value.getString(DURATION);
                    // Kept as a string, so a non-numeric size passes the parse and fails only when
                    // getSize is called.
                    music.size = value.getString(SIZE);
                    music.isHiRes = value.getBoolean(IS_HI_RES);
                    music.format = value.getString(FORMAT);
                    music.bitRate = value.getString(BITRATE);
                    music.acquisitionTime = value.getString(ACQUISITION_TIME);
                    // Price is read as a double and narrowed to float.
                    music.price = (float) value.getDouble(PRICE);
                    list.add(music);
                }
                return list;
            }
        } catch (JSONException e) {
            Logger.e(TAG, "getMyMusicList", e);
        }
        return null;
    }

    public String getMusicId() {
        return musicId;
    }

    public String getAlbumId() {
        return albumId;
    }

    public String getMusicName() {
        return musicName;
    }

    public String getArtist() {
        return artist;
    }

    public String getAlbumName() {
        return albumName;
    }

    public String getIcon() {
        return icon;
    }

    public String getDuration() {
        return duration;
    }

    /**
     * @throws NumberFormatException when the size sent is no number.
     */
    public float getSize() {
        // Parsed again on every call, not cached: "12.5" gives 12.5f, and surrounding spaces are
        // trimmed by parseFloat.
        return Float.parseFloat(size);
    }

    public boolean isHiRes() {
        return isHiRes;
    }

    public String getFormat() {
        return format;
    }

    public String getBitRate() {
        return bitRate;
    }

    public String getAcquisitionTime() {
        return acquisitionTime;
    }

    public float getPrice() {
        return price;
    }

    /**
     * State has no getter here and starts at 0; any int is stored unchecked.
     */
    public void setState(int state) {
        this.state = state;
    }
}
