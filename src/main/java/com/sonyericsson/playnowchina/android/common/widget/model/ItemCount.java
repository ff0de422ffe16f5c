/*
 * Serializable holder of four ints for a paged list: an id, a start index, a page size and a total
 * count. The constructor and setters store values as given, with no range checks, so zero or
 * negative numbers are kept unchanged.
 */
package com.sonyericsson.playnowchina.android.common.widget.model;

import java.io.Serializable;

/**
 * <p>
 * Title: 元素划分类
 * </p>
 * <p>
 * Description: Playnow中元素一般是个list，这个类可以实例化一个list的原始信息
 * </p>
 */
public class ItemCount implements Serializable {

    private static final long serialVersionUID = -2166684312006708007L;

    /**
     * channel ID
     */
    private int mId;

    /**
     * channel index
     */
    private int mIndex;

    /**
     * one page count
     */
    private int mReturnNum;

    /**
     * all count
     */
    private int mTotalCount;

    /**
     * All four parameters are ints, so the order id, index, returnNum, totalCount is not checked
     * by the compiler.
     */
    public ItemCount(int id, int index, int returnNum, int totalCount) {
        this.mId = id;
        this.mIndex = index;
        this.mReturnNum = returnNum;
        this.mTotalCount = totalCount;
    }

    public int getId() {
        return mId;
    }

    public void setId(int id) {
        this.mId = id;
    }

    public int getIndex() {
        return mIndex;
    }

    public void setIndex(int index) {
        this.mIndex = index;
    }

    public int getReturnNum() {
        return mReturnNum;
    }

    public void setReturnNum(int returnNum) {
        this.mReturnNum = returnNum;
    }

    public int getTotalCount() {
        return mTotalCount;
    }

    public void setTotalCount(int totalCount) {
        this.mTotalCount = totalCount;
    }
}
