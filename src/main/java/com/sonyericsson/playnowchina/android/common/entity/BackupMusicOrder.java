package com.sonyericsson.playnowchina.android.common.entity;

import com.sonyericsson.playnowchina.android.common.util.Utils;

import java.io.Serializable;

/**
 * The class of backup music order info.
 * 
 */
public class BackupMusicOrder implements Serializable {

    private static final long serialVersionUID = 1L;

    /** The MusicId. */
    private String musicId;

    /** The AlbumId. */
    private String albumId;

    /** The OrderId. */
    private String orderId;

    /** The SonySelectId. */
    private String somcId;

    /** The AcquisitionTime. */
    private String acquisitionTime;

    /**
     * The default constructor.
     */
    public BackupMusicOrder() {
    }

    /**
     * The constructor with the musicId,albumId,orderId,SonySelectId.
     * 
     * @param orderId The OrderId;
     * @param musicId The MusicId;
     * @param albumId The AlbumId;
     * @param SonySelectId The SonySelectId;
     */
    public BackupMusicOrder(final String orderId, final String musicId, final String albumId,
            final String SonySelectId) {
        // Stamps the current time; the five-argument constructor overwrites it.
        this();
        this.musicId = musicId;
        this.albumId = albumId;
        this.orderId = orderId;
        this.somcId = SonySelectId;
        this.acquisitionTime = Utils.generateTime();
    }

    /**
     * The constructor with the musicId,albumId,orderId,AcquisitionTime,SonySelectId.
     * 
     * @param orderId The OrderId;
     * @param musicId The MusicId;
     * @param albumId The AlbumId;
     * @param time The AcquisitionTime;
     * @param SonySelectId The SonySelectId;
     */
    public BackupMusicOrder(final String orderId, final String musicId, final String albumId,
            final String time, final String SonySelectId) {
        this(orderId, musicId, albumId, SonySelectId);
        // Replaces the generated time with the given one after passing it through
        // Utils.formatTime.
        this.acquisitionTime = Utils.formatTime(time);
    }

    /**
     * Get the music id.
     * 
     * @return the music id.
     */
    public String getMusicId() {
        return musicId;
    }

    /**
     * Set the music id.
     * 
     * @param musicId the music id.
     */
    public void setMusicId(final String musicId) {
        this.musicId = musicId;
    }

    /**
     * Get the album id.
     * 
     * @return the album id.
     */
    public String getAlbumId() {
        return albumId;
    }

    /**
     * Set the album id.
     * 
     * @param albumId the album id.
     */
    public void setAlbumId(final String albumId) {
        this.albumId = albumId;
    }

    /**
     * Get the order id.
     * 
     * @return the order id.
     */
    public String getOrderId() {
        return orderId;
    }

    /**
     * Set the order id.
     * 
     * @param orderId the order id.
     */
    public void setOrderId(final String orderId) {
        this.orderId = orderId;
    }

    /**
     * Get the acquisition time.
     * 
     * @return the acquisition time.
     */
    public String getAcquisitionTime() {
        return acquisitionTime;
    }

    /**
     * Set the acquisition time.
     * 
     * @param acquisitionTime the acquisition time.
     */
    public void setAcquisitionTime(final String acquisitionTime) {
        this.acquisitionTime = acquisitionTime;
    }

    /**
     * Get the SonySelectId.
     * 
     * @return the SonySelectId.
     */
    public String getSomcId() {
        return somcId;
    }

    /**
     * Set the SonySelectId.
     * 
     * @param somcId the SonySelectId.
     */
    public void setSomcId(final String somcId) {
        this.somcId = somcId;
    }
}
