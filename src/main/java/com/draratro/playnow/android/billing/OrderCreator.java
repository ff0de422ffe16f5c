package com.draratro.playnow.android.billing;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * <p>The order creator</p>
 * 
 */
@SuppressWarnings("deprecation")
final class OrderCreator implements Parcelable.Creator {
	/**
	 * read an order from a parcel
	 * @param source parcel holding the order data
	 * @return the read order
	 */
	public final Object createFromParcel(Parcel source) {
		// The dummy byte selects the package-visible constructor, since the Bundle-only
		// constructor is private.
		return new Order(source.readBundle(), (byte) 0);
	}

	/**
	 * create an order array
	 * @param size order size
	 * @return return new order array
	 */
	public final Object[] newArray(int size) {
		return new Order[size];
	}
}
