/*
 * Holds the ids of one music order awaiting its pay status; all four are fixed by the constructor
 * and serialized with version 1.
 */
package com.sonyericsson.playnowchina.android.common.entity;

import java.io.Serializable;

/**
 * A music order whose pay status is still awaited, kept in MusicPayStatusLocalCacheManager's
 * file.
 */
public class BackupMusicPayStatusOrder implements Serializable {

    private static final long serialVersionUID = 1L;

    private String musicId;

    private String albumId;

    private String orderId;

    private String somcId;

    /**
     * orderId comes first here, unlike the field order, and the four ids share a type, so swapped
     * arguments compile without notice.
     */
    public BackupMusicPayStatusOrder(String orderId, String musicId, String albumId, String somcId) {
        this.orderId = orderId;
        this.musicId = musicId;
        this.albumId = albumId;
        this.somcId = somcId;
    }

    public String getMusicId() {
        return musicId;
    }

    public String getAlbumId() {
        return albumId;
    }

    public String getOrderId() {
        return orderId;
    }

    public String getSomcId() {
        return somcId;
    }
}
