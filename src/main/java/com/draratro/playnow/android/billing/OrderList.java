/*
 * Holds an order array together with a total count; both are set at construction.
 */
package com.draratro.playnow.android.billing;

final class OrderList {
	OrderList(int total, Order[] orders) {
		this.orders = orders;
		this.total = total;
	}

	int total;
	Order[] orders;
}
