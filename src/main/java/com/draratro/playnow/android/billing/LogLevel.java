/*
 * Billing log levels; BillingLog.writeLog gives NONE blank padding.
 */
package com.draratro.playnow.android.billing;

enum LogLevel {
	DEBUG,
	INFO,
	ENCRYPT,
	NONE
}
