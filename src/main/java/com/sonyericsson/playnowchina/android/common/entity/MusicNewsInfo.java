/*
 * Serializable holder for a music news check: a flag saying whether news was updated, a version
 * string and a news URL string, each set and read only through its accessors.
 */
package com.sonyericsson.playnowchina.android.common.entity;

import java.io.Serializable;

public class MusicNewsInfo implements Serializable {

    private static final long serialVersionUID = -7246200169901363736L;
    /**
     * Starts false, so a fresh instance reports no update until setUpdateNews(true) is called.
     */
    private boolean isUpdateNews = false;
    private String sonyMusicNewsVersion;
    private String NewsUrl;

    public boolean isUpdateNews() {
        return isUpdateNews;
    }

    public void setUpdateNews(boolean isUpdateNews) {
        this.isUpdateNews = isUpdateNews;
    }

    public String getSonyMusicNewsVersion() {
        return sonyMusicNewsVersion;
    }

    public void setSonyMusicNewsVersion(String sonyMusicNewsVersion) {
        this.sonyMusicNewsVersion = sonyMusicNewsVersion;
    }

    public String getNewsUrl() {
        return NewsUrl;
    }

    public void setNewsUrl(String newsUrl) {
        NewsUrl = newsUrl;
    }

}
