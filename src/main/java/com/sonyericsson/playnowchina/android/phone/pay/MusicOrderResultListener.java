package com.sonyericsson.playnowchina.android.phone.pay;

import com.sonyericsson.playnowchina.android.common.entity.MusicOrder;

public interface MusicOrderResultListener {
	
	/**
	 * State codes passed to handleResult; OK is 200, the same value as ServerResponse.SUCCESS.
	 */
	static final int OK = 200;
	static final int FAIL = 201;
	
	/**
	 * Handle the notify message from server.
	 * @param state
	 * @param msg
	 * @param musicOrder
	 */
	public void handleResult(int state, String msg, MusicOrder musicOrder);
}
