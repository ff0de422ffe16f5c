package com.draratro.playnow.android.billing;

/**
 * <p>The <tt>ResultListener</tt> interface specifies all the methods which
 * should be implemented to get access to the result of payment and query.</p>
 * 
 */
public interface ResultListener {

	/**
	 * <tt>code</tt> for when everything went successfully
	 */
	static final int OK = 200;

	
	/**
	 *
	 * Handle payment and query result
	 * @param code result code
	 * @param msg result message
	 * @param orders specific orders
	 */
	void handleResult(int code, String msg, Order[] orders);

}
