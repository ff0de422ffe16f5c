/*
 * A mutable pair of an integer code and a message, which start as 0 and null until set.
 */
package com.draratro.playnow.android.billing;

final class ResponseStatus {
	private int code;
	private String message;

	public final int getCode() {
		return code;
	}

	public final void setCode(int code) {
		this.code = code;
	}

	public final void setMessage(String message) {
		this.message = message;
	}

	public final String getMessage() {
		return message;
	}
}
