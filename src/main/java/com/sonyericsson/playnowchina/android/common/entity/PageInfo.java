/*
 * Serializable paging state for a channel's app list, holding indexes and counts plus a separate
 * Baidu scene-recommendation position, all as plain fields with getters and setters. The main
 * constructor sets the six counters and starts baiduStartIndex at -1, and the copy constructor
 * duplicates those seven values.
 */
package com.sonyericsson.playnowchina.android.common.entity;

import java.io.Serializable;

public class PageInfo implements Serializable {

    /**
     * Fixed version id; changing it makes PageInfo objects serialized earlier fail to deserialize.
     */
    private static final long serialVersionUID = 3850903601331600163L;

    /**
     * A fixed page size of 10; nothing in this class applies it, so callers read it directly.
     */
    public static final int PAGE_SIZE = 10;

    // 页面id,生活则为生活页面id
    private int channelId;

    // 应用列表响应的索引
    private int pageIndex;

    // 应用列表的开始位置
    private int itemIndex;

    private int returnNum;

    private int totalCount;

    private int cacheTotal;

    // 百度情景推荐描述
    private String baiduDescription;

    // 百度情景推荐的开始位置，初值为-1
    private int baiduStartIndex;

    // 百度情景推荐刷新的开始位置
    private int baiduCacheIndex;

    /**
     * baiduDescription stays null and baiduCacheIndex stays 0 until their setters are called.
     */
    public PageInfo(int channelId, int pageIndex, int itemIndex, int returnNum, int totalCount,
            int cacheTotal) {
        this.channelId = channelId;
        this.pageIndex = pageIndex;
        this.itemIndex = itemIndex;
        this.returnNum = returnNum;
        this.totalCount = totalCount;
        this.cacheTotal = cacheTotal;
        this.baiduStartIndex = -1; // 百度情景推荐的开始位置初值为-1
    }

    /**
     * Copies only the six counters and baiduStartIndex, so the new object's baiduDescription is
     * null and its baiduCacheIndex is 0 whatever the source holds.
     */
    public PageInfo(PageInfo copy) {
        this.channelId = copy.channelId;
        this.pageIndex = copy.pageIndex;
        this.itemIndex = copy.itemIndex;
        this.returnNum = copy.returnNum;
        this.totalCount = copy.totalCount;
        this.cacheTotal = copy.cacheTotal;
        this.baiduStartIndex = copy.baiduStartIndex;
    }

    public int getChannelId() {
        return channelId;
    }

    public void setChannelId(int pageId) {
        this.channelId = pageId;
    }

    public int getPageIndex() {
        return pageIndex;
    }

    public void setPageIndex(int pageIndex) {
        this.pageIndex = pageIndex;
    }

    public int getItemIndex() {
        return itemIndex;
    }

    public void setItemIndex(int itemIndex) {
        this.itemIndex = itemIndex;
    }

    public int getReturnNum() {
        return returnNum;
    }

    public void setReturnNum(int returnNum) {
        this.returnNum = returnNum;
    }

    public int getTotalCount() {
        return totalCount;
    }

    public void setTotalCount(int totalCount) {
        this.totalCount = totalCount;
    }

    public int getCacheTotal() {
        return cacheTotal;
    }

    public void setCacheTotal(int cacheTotal) {
        this.cacheTotal = cacheTotal;
    }

    public String getBaiduDescription() {
        return baiduDescription;
    }

    public void setBaiduDescription(String baiduDescription) {
        this.baiduDescription = baiduDescription;
    }

    public int getBaiduStartIndex() {
        return baiduStartIndex;
    }

    /**
     * -1 is the value the main constructor starts this field with.
     */
    public void setBaiduStartIndex(int baiduStartIndex) {
        this.baiduStartIndex = baiduStartIndex;
    }

    public int getBaiduCacheIndex() {
        return baiduCacheIndex;
    }

    public void setBaiduCacheIndex(int baiduCacheIndex) {
        this.baiduCacheIndex = baiduCacheIndex;
    }

}
