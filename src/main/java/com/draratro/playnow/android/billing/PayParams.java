package com.draratro.playnow.android.billing;

/**
 * <p>PayParams stands for payment pamaters which is used to communicate with server.</p>
 */
final class PayParams
{
	/**
	 * maximum amount for one order
	 */
	static int maxAmount = 10000;

	/**
	 * CP's unique ID
	 */
	String cpId;

	/**
	 * order id
	 */
	String orderId;

	/**
	 * product data like name
	 */
	String productData;

	/**
	 * type indicates user's payment channel
	 */
	int channelType;
}
