/*
 * Contract for a payment method's handler that checks a server order.
 */
package com.draratro.playnow.android.billing;

/**
 * 确认支付
 */
interface PaymentVerifier {

	boolean verify(OrderInfo serverOrder);

}
