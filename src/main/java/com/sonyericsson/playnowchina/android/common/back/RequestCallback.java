/*
 * Callback contract for server requests with paging: onSuccess carries the parsed result with its
 * PageInfo, onFindCache delivers a cached result, and onFailed reports an error code such as the
 * constants declared here, along with a message.
 */
package com.sonyericsson.playnowchina.android.common.back;

import com.sonyericsson.playnowchina.android.common.entity.PageInfo;

/**
 * 请求结果回调，可根据接口返回数据的不同调用不同的方法, 在某些情况下， 需要重载每一个方法，以区分不同的业务功能
 * 
 */
public interface RequestCallback<T> {

    /** 数据正常，且totalCount不为0 . */
    static final int RESULT_SUCCESS = 1;

    /** 网络请求失败或服务器状态码错误. */
    static final int REQUEST_SERVER_FAILED = -1;

    /** 数据正常，但totalCount为0. */
    static final int TOTALCOUNT_ZERO = -2;

    /** 数据正常，但getList()返回的为null。 */
    static final int GETLIST_NULL = -3;

    /** 起始值超过 最大totalCount . */
    static final int NO_MORE = -4;

    /** 返回的数据为空，没有{} json格式数据。 */
    static final int INVALID_DATA = -5;
    
    /** 返回的数据为不合法资源错误提示。 */
    static final int NO_RESULT_INFO=100;

    public void onSuccess(T object, PageInfo pageInfo);

    public void onFailed(int errorCode, String errorMsg);

    public void onFindCache(T object, PageInfo pageInfo);
}
