package com.sonyericsson.playnowchina.android.common.entity;

import com.sonyericsson.playnowchina.android.common.util.Logger;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The album detail class.
 */
public class AlbumDetail implements Serializable {
    /**
     * Fixed so that stored instances stay readable while fields are added compatibly.
     */
    private static final long serialVersionUID = 4211251441509148941L;
    private static final String RESULT_CODE = "ResultCode";
    private static final String ROOT_LIST = "MusicContentList";
    private String albumId;
    private String albumName;
    private String albumArtist;
    private String largeIcon;
    private boolean isHiRes;
    private String format;
    private String bitrate;
    private String corporation;
    private String releaseTime;
    private String description;
    private int songsCount;
    /**
     * The list object is never replaced; setters and the constructor copy into it, so a caller's
     * list is not kept.
     */
    private List<Music> musicList = new ArrayList<Music>();

    /**
     * The constructor of the class.
     */
    public AlbumDetail() {
    }

    /**
     * The constructor of the class.
     * 
     * @param songsCount the song count.
     * @param musicList the music list.
     */
    public AlbumDetail(final int songsCount, final List<Music> musicList) {
        this();
        this.songsCount = songsCount;
        // A null list leaves the album with no tracks rather than a null field.
        if (null != musicList) {
            this.musicList.addAll(musicList);
        }
    }

    /**
     * Get the album Id.
     * 
     * @return The album id.
     */
    public String getAlbumId() {
        return albumId;
    }

    /**
     * Set the album Id.
     * 
     * @param albumId The album id.
     */
    public void setAlbumId(final String albumId) {
        this.albumId = albumId;
    }

    /**
     * Get the album name.
     * 
     * @return The album name.
     */
    public String getAlbumName() {
        return albumName;
    }

    /**
     * Set the album name.
     * 
     * @param albumName The album name.
     */
    public void setAlbumName(final String albumName) {
        this.albumName = albumName;
    }

    /**
     * Get the album artist.
     * 
     * @return The album artist.
     */
    public String getAlbumArtist() {
        return albumArtist;
    }

    /**
     * Set the album artist.
     * 
     * @param albumArtist The album artist.
     */
    public void setAlbumArtist(final String albumArtist) {
        this.albumArtist = albumArtist;
    }

    /**
     * Get the large icon.
     * 
     * @return The large icon.
     */
    public String getLargeIcon() {
        return largeIcon;
    }

    /**
     * Set the large icon.
     * 
     * @param largeIcon The large icon.
     */
    public void setLargeIcon(final String largeIcon) {
        this.largeIcon = largeIcon;
    }

    /**
     * Check if the album is high resolution.
     * 
     * @return True if is high resolution, false, else.
     */
    public boolean isHiRes() {
        return isHiRes;
    }

    /**
     * Set the high resolution.
     * 
     * @param isHiRes if it is high resolution.
     */
    public void setHiRes(final boolean isHiRes) {
        this.isHiRes = isHiRes;
    }

    /**
     * Get the format.
     * 
     * @return The format.
     */
    public String getFormat() {
        return format;
    }

    /**
     * Set the format.
     * 
     * @param format The format.
     */
    public void setFormat(final String format) {
        this.format = format;
    }

    /**
     * get the bit rate.
     * 
     * @return the bit rate.
     */
    public String getBitrate() {
        return bitrate;
    }

    /**
     * Set the bit rate.
     * 
     * @param bitrate the bit rate.
     */
    public void setBitrate(final String bitrate) {
        this.bitrate = bitrate;
    }

    /**
     * Get the corporation.
     * 
     * @return the corporation.
     */
    public String getCorporation() {
        return corporation;
    }

    /**
     * Set the corporation.
     * 
     * @param corporation the corporation.
     */
    public void setCorporation(final String corporation) {
        this.corporation = corporation;
    }

    /**
     * Get the music release time.
     * 
     * @return The music release time.
     */
    public String getReleaseTime() {
        return releaseTime;
    }

    /**
     * Set the music release time.
     * 
     * @param releaseTime the music release time.
     */
    public void setReleaseTime(final String releaseTime) {
        this.releaseTime = releaseTime;
    }

    /**
     * Get the description.
     * 
     * @return The description.
     */
    public String getDescription() {
        return description;
    }

    /**
     * Set the description.
     * 
     * @param description the description.
     */
    public void setDescription(final String description) {
        this.description = description;
    }

    /**
     * Get songs count of an album.
     * 
     * @return The song count.
     */
    public int getSongsCount() {
        return songsCount;
    }

    /**
     * Set the song count.
     * 
     * @param songsCount the song count.
     */
    public void setSongsCount(final int songsCount) {
        this.songsCount = songsCount;
    }

    /**
     * Get the music list.
     * 
     * @return The music list.
     */
    public List<Music> getMusicList() {
        // Returns the internal list, so changes through it alter this album.
        return musicList;
    }

    /**
     * Set the music list.
     * 
     * @param musicList the music list.
     */
    public void setMusicList(final List<Music> musicList) {
        // Clearing before copying means null empties the list instead of being ignored.
        this.musicList.clear();
        if (null != musicList) {
            this.musicList.addAll(musicList);
        }
    }

    /**
     * Generate an album detail entity from json string.
     * 
     * @param detailData the album detail json string.
     * 
     * @return the album detail instance.
     */
    public static AlbumDetail generateAlbumDetail(final String detailData) {
        try {
            JSONObject detailObj = new JSONObject(detailData);
            int resultCode = detailObj.getInt(RESULT_CODE);
            // A result code other than 1 falls through to return null.
            if (resultCode == 1) {
                AlbumDetail albumDetail = new AlbumDetail();
                List<Music> musicList = new ArrayList<Music>();

                albumDetail.setAlbumId(detailObj.getString("AlbumId"));
                albumDetail.setAlbumName(detailObj.getString("AlbumName"));
                albumDetail
                        .setAlbumArtist(detailObj.getString("AlbumArtist"));
                albumDetail.setLargeIcon(detailObj.getString("LargeIcon"));
                albumDetail.setBitrate(detailObj.getString("Bitrate"));
                albumDetail.setFormat(detailObj.getString("Format"));
                // getBoolean also accepts the strings "true" and "false"; anything else throws and
                // the method returns null.
                albumDetail.setHiRes(detailObj.getBoolean("IsHiRes"));
                albumDetail.setCorporation(detailObj
                        .getString("Corporation"));
                albumDetail.setDescription(detailObj
                        .getString("Description"));
                albumDetail.setReleaseTime(detailObj
                        .getString("ReleaseTime"));
                albumDetail.setSongsCount(detailObj
                        .getInt("SongsCount"));

                JSONArray array = detailObj.getJSONArray(ROOT_LIST);
                // getJSONArray throws rather than returning null for a missing key, so that case
                // reaches the catch block.
                if (null == array) {
                    return null;
                }
                int count = array.length();
                Music music;
                JSONObject obj;
                String format;
                for (int i = 0; i < count; i++) {
                    music = new Music();
                    obj = array.getJSONObject(i);
                    music.setId(obj.getString("Id"));
                    music.setName(obj.getString("Name"));
                    music.setArtist(obj.getString("Artist"));
                    music.setIcon(obj.getString("Icon"));
                    // Price and size are read as double and narrowed to float.
                    music.setPrice((float) obj.getDouble("Price"));
                    music.setSize((float) obj.getDouble("Size"));
                    music.setDuration(obj.getString("Duration"));
                    // Tracks have no format of their own and inherit the album's.
                    format = albumDetail.getFormat();
                    music.setFormat(format);
                    musicList.add(music);
                }
                // A malformed track anywhere aborts the whole album, because the exception escapes
                // the loop.
                albumDetail.setMusicList(musicList);

                return albumDetail;
            }
        } catch (JSONException e) {
            Logger.e("AlbumDetail", "generateAlbumDetail", e);
        }
        return null;
    }
}
