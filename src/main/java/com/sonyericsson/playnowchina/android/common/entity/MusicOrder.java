/*
 * Models a music purchase order and parses two server reply shapes into it. generateMusicOrderList
 * reads MyMusicOrderList into orders that carry only music and album ids. generateMusicOrder reads
 * a single nested MusicOrder object with ids, order id, payment parameters and pay status. Both
 * return null for empty input, a ResultCode other than 1, or a JSON error, and the constructors
 * stamp acquisitionTime through Utils.
 */
package com.sonyericsson.playnowchina.android.common.entity;

import android.text.TextUtils;

import com.sonyericsson.playnowchina.android.common.util.Logger;
import com.sonyericsson.playnowchina.android.common.util.Utils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MusicOrder {
	
	private static final String ROOT_LIST = "MyMusicOrderList";
	
	private static final String MUSIC_ORDER = "MusicOrder";
	
	private static final String RESULT_CODE = "ResultCode";

	private static final String MUSICID = "MusicId";
	
	private static final String ALBUMID = "AlbumId";
	
	private static final String ORDERID = "OrderId";
	
	private static final String PAY_PARAMS = "PayParams";
	
	private static final String PAY_STATUS = "PayStatus";
	
	private String musicId;
	
	private String albumId;
	
	/**
	 * Defaults to an empty string, so an order without a server order id reports "" rather than
	 * null.
	 */
	private String orderId ="";
	
	private String payParams ="";
	
	/**
	 * Starts at 2 until the single-order parser overwrites it with the PayStatus value.
	 */
	private int payStatus = 2;
	
	/**
	 * Only the two- and three-argument constructors set this, so orders from the no-argument
	 * constructor, including every parsed one, keep it null.
	 */
	private String acquisitionTime;
	
	public MusicOrder() {
    }
	
	public String getPayParams() {
        return payParams;
    }

    public void setPayParams(String payParams) {
        this.payParams = payParams;
    }

    public int getPayStatus() {
        return payStatus;
    }

    public void setPayStatus(int payStatus) {
        this.payStatus = payStatus;
    }

    public String getOrderId() {
        return orderId;
    }

    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }

    public MusicOrder(String musicId, String albumId) {
		this();
		this.musicId = musicId;
		this.albumId = albumId;
		this.acquisitionTime = Utils.generateTime();
	}
   
	/**
	 * Chains to the two-argument constructor, which first stores Utils.generateTime(); that value
	 * is then replaced by Utils.formatTime(time).
	 */
	public MusicOrder(String musicId, String albumId,String time) {
		this(musicId,albumId);
		this.acquisitionTime = Utils.formatTime(time);
	}

	public String getMusicId() {
		return musicId;
	}

	public void setMusicId(String musicId) {
		this.musicId = musicId;
	}

	public String getAlbumId() {
		return albumId;
	}

	public void setAlbumId(String albumId) {
		this.albumId = albumId;
	}

	public String getAcquisitionTime() {
		return acquisitionTime;
	}

	public void setAcquisitionTime(String acquisitionTime) {
		this.acquisitionTime = acquisitionTime;
	}
	
	/**
	 * 解析音乐订单列表
	 * {"ResultCode":1,"MyMusicOrderList":[{"MusicId":123,"AlbumId":123}]}
	 * 
	 * @param orderjsonString
	 * @param somcId
	 * @return List<MusicOrder>
	 */
	public static List<MusicOrder> generateMusicOrderList(String orderjsonString,String somcId){
	    // TextUtils.isEmpty covers both null and a zero-length string, so no parse is attempted
	    // for either.
	    if(TextUtils.isEmpty(orderjsonString)){
	        return null;
	    }
	    List<MusicOrder> orderList = null;
	    try {
            // The list is created inside the try, but on any exception or non-1 code it is dropped
            // and null is returned.
            orderList = new ArrayList<MusicOrder>();            
            JSONObject jsonObject = null;
            JSONArray jsonArray = null;
            jsonObject = new JSONObject(orderjsonString);
            int resultCode = jsonObject.getInt(RESULT_CODE);
            switch (resultCode) {
                case 1:
                    jsonArray = jsonObject.getJSONArray(ROOT_LIST);
                    if (jsonArray == null) {
                        return null;
                    }
                    JSONObject orderjsonObject;
                    for (int i = 0, length = jsonArray.length(); i < length; i++) {
                        orderjsonObject = jsonArray.getJSONObject(i);                                  
                        // Built with the no-argument constructor, so each listed order keeps
                        // orderId "", payParams "" and payStatus 2, and has no acquisition time.
                        MusicOrder order = new MusicOrder();
                        // Android's org.json getString converts a numeric MusicId such as 123, as
                        // in the sample above, to the text "123".
                        order.setMusicId(orderjsonObject.getString(MUSICID));
                        order.setAlbumId(orderjsonObject.getString(ALBUMID));
                        orderList.add(order);
                    }
                    return orderList;
            }            
        } catch (JSONException e) {
            Logger.e("MusicOrder", "getBannerList", e);
        }
        return null;
	}
	
	public static MusicOrder generateMusicOrder(String orderjsonString){
	    if(TextUtils.isEmpty(orderjsonString)){
            return null;
        }
        MusicOrder order = null;
        try {
            JSONObject jsonObject = new JSONObject(orderjsonString);
            int resultCode = jsonObject.getInt(RESULT_CODE);
            switch (resultCode) {
                case 1:
                    // getJSONObject throws when MusicOrder is missing, which ends in the catch and
                    // returns null.
                    JSONObject orderjsonObject = jsonObject.getJSONObject(MUSIC_ORDER);
                    if (orderjsonObject == null) {
                        return null;
                    }             
                    order = new MusicOrder();
                    order.setMusicId(orderjsonObject.getString(MUSICID));
                    order.setAlbumId(orderjsonObject.getString(ALBUMID));
                    // All five keys are required here; one missing key throws, and null is
                    // returned instead of a partly filled order.
                    order.setOrderId(orderjsonObject.getString(ORDERID));
                    order.setPayParams(orderjsonObject.getString(PAY_PARAMS));
                    order.setPayStatus(orderjsonObject.getInt(PAY_STATUS));                    
                    return order;
            }           
        } catch (JSONException e) {
            Logger.e("MusicOrder", "getBannerList", e);
        }
        return null;
	}
}
