/*
 * Holds one album as a mutable bean: every field starts at null, false or 0 and changes only
 * through its setter, with no check or conversion, so whatever the caller passes, null included,
 * is kept as given.
 */
package com.sonyericsson.playnowchina.android.common.entity;

import java.io.Serializable;

/**
 * An album of the album list (the "AlbumList" items). Lists of it are cached in files.
 */
public class Album implements Serializable {

    /**
     * Java serialization compares this id when a cached list file is read back; changing it makes
     * files written under the old value fail with an InvalidClassException instead of loading.
     */
    private static final long serialVersionUID = 1L;

    private String id;

    private String name;

    private String artist;

    private String smallIcon;

    private String largeIcon;

    private boolean isHiRes;

    private String format;

    private String bitrate;

    private String corporation;

    /**
     * The release time is stored as the text given, not parsed as a date.
     */
    private String releaseTime;

    /**
     * Track count as a plain int, 0 until setSongsCount is called.
     */
    private int songsCount;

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

    public String getArtist() {
        return artist;
    }

    public void setArtist(String artist) {
        this.artist = artist;
    }

    public String getSmallIcon() {
        return smallIcon;
    }

    public void setSmallIcon(String smallIcon) {
        this.smallIcon = smallIcon;
    }

    public void setLargeIcon(String largeIcon) {
        this.largeIcon = largeIcon;
    }

    public boolean isHiRes() {
        return isHiRes;
    }

    public void setHiRes(boolean isHiRes) {
        this.isHiRes = isHiRes;
    }

    public void setFormat(String format) {
        this.format = format;
    }

    public void setBitrate(String bitrate) {
        this.bitrate = bitrate;
    }

    public void setCorporation(String corporation) {
        this.corporation = corporation;
    }

    public String getReleaseTime() {
        return releaseTime;
    }

    public void setReleaseTime(String releaseTime) {
        this.releaseTime = releaseTime;
    }

    public int getSongsCount() {
        return songsCount;
    }

    public void setSongsCount(int songsCount) {
        this.songsCount = songsCount;
    }
}
