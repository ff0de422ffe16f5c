/*
 * Holds one album track as a mutable bean filled through setters; fields start at null or 0 and
 * are stored as given, and duration stays text.
 */
package com.sonyericsson.playnowchina.android.common.entity;

import java.io.Serializable;

/**
 * A track of an album detail (the "MusicContentList" items).
 */
public class Music implements Serializable {

    /**
     * Compared by Java serialization on read; a changed value stops earlier serialized tracks from
     * loading.
     */
    private static final long serialVersionUID = 1L;

    private String id;

    private String name;

    private String artist;

    private String icon;

    private float price;

    private float size;

    private String duration;

    private String format;

    /**
     * The music state shown by the album page (CommonConstants.MUSIC_STATE_*); -1 until computed.
     */
    private int state = -1;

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

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public float getPrice() {
        return price;
    }

    /**
     * Price and size are stored as floats with no rounding.
     */
    public void setPrice(float price) {
        this.price = price;
    }

    public float getSize() {
        return size;
    }

    public void setSize(float size) {
        this.size = size;
    }

    public String getDuration() {
        return duration;
    }

    public void setDuration(String duration) {
        this.duration = duration;
    }

    public String getFormat() {
        return format;
    }

    public void setFormat(String format) {
        this.format = format;
    }

    /**
     * Unlike AppInfo, no readObject here resets state, so a serialized track comes back with the
     * state it had when written.
     */
    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }
}
