/*
 * Links one track id and album id to a downloaded file's name; the three values are fixed by the
 * constructor, read-only afterwards, and serialized with version 1.
 */
package com.sonyericsson.playnowchina.android.common.entity;

import java.io.Serializable;

/**
 * A downloaded music file, kept in MusicFileManager's file list.
 */
public class MusicFileInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private String musicId;

    private String albumId;

    private String fileName;

    public MusicFileInfo(String musicId, String albumId, String fileName) {
        this.musicId = musicId;
        this.albumId = albumId;
        this.fileName = fileName;
    }

    public String getMusicId() {
        return musicId;
    }

    public String getAlbumId() {
        return albumId;
    }

    public String getFileName() {
        return fileName;
    }
}
