package com.draratro.playnow.android.billing;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * <p>The <tt>Order</tt> class specifies the content of one order.</p>
 * 
 */
@SuppressWarnings("deprecation")
public class Order implements Parcelable {

	/** order status */
	private int status;

	/** cp ID */
	private String cpId;

	/** product ID */
	private String productId;

	/** item ID */
	private String itemId;

	/** subject */
	private String subject;

	/** product body */
	private String body;

	/** cp trade no */
	private String tradeNo;

	/** price */
	private double price;

	/** MAC */
	private String securityCode;

	/** order string */
	private String orderString;

	/** payment method ID */
	private String methodId;

	/** order inner id */
	private String innerTradeNo;

	/**
	 * constructor
	 */
	public Order() {
		this.status = 0;
	}

	/**
	 * read save data
	 * @param savedData saved data
	 */
	private Order(Bundle savedData) {
		if (savedData != null) {
			this.cpId = savedData.getString("cpId");
			this.productId = savedData.getString("productId");
			this.itemId = savedData.getString("itemId");
			this.subject = savedData.getString("subject");
			this.body = savedData.getString("body");
			// The price is written with putDouble but read here with getFloat, and a Bundle
			// returns the default rather than converting when the stored type differs.
			this.price = savedData.getFloat("amt", 0f);
			this.tradeNo = savedData.getString("tradeNo");
			this.status = savedData.getInt("status", 0);
			this.securityCode = savedData.getString("securityCode");
			this.methodId = savedData.getString("methodid");
			this.orderString = savedData.getString("orderstring");
			this.innerTradeNo = savedData.getString("inner_trade_no");
		}
	}

	/**
	 * read save data, used by the parcel creator
	 * @param savedData saved data
	 * @param unused not used
	 */
	Order(Bundle savedData, byte unused) {
		// The byte parameter only separates this package-visible entry point from the private
		// Bundle constructor; its value is ignored.
		this(savedData);
	}

	/**
	 * get inner id
	 * @return inner ID 
	 */
	final String getInnerTradeNo() {
		return this.innerTradeNo;
	}
	
	/**
	 * set price
	 * @param value price
	 */
	final void setAmt(double value) {
		this.price = value;
	}

	/**
	 * Set the order status.
	 * @param value order status
	 */
	final void setStatus(int value) {
		this.status = value;
	}

	/**
	 * set inner id
	 * @param value inner ID
	 */
	final void setInnerTradeNo(String value) {
		this.innerTradeNo = value;
	}

	/**
	 * get order string
	 * @return order string
	 */
	final String getOrderString() {
		return this.orderString;
	}

	/**
	 * set order string
	 * @param value order string
	 */
	final void setOrderString(String value) {
		this.orderString = value;
	}

	/**
	 * get cp trade ID
	 * @return cp trade ID
	 */
	final String getTradeNo() {
		return this.tradeNo;
	}

	/**
	 * set item ID
	 * @param value item ID
	 */
	final void setItemId(String value) {
		this.itemId = value;
	}

	

	/**
	 * This copy leaves out orderString and innerTradeNo, so both are null in the result.
	 */
	public Order cloneMe() {
		Order clone = new Order();
		clone.setAmt(this.price);
		clone.setBody(this.body);
		clone.setCpId(this.cpId);
		clone.setItemId(this.itemId);
		clone.setMethodId(this.methodId);
		clone.setProductId(this.productId);
		clone.securityCode = this.securityCode;
		
		clone.setStatus(this.status);
		
		clone.setSubject(this.subject);
		clone.setTradeNo(this.tradeNo);
		
		return clone;
	}
	
	/**
	 * set cp ID
	 * @param value cp ID
	 */
	final void setCpId(String value) {
		this.cpId = value;
	}

	/**
	 * not use
	 * @return always 0
	 */
	public int describeContents() {
		return 0;
	}

	/**
	 * set CP_product ID
	 * @param value CP_product ID
	 */
	final void setProductId(String value) {
		this.productId = value;
	}

	/**
	 * compare order data
	 * @param value order object
	 * @return the result of comparing order data
	 */
	public boolean equals(Object value) {
		boolean ret = false;
		if (value != null && (value instanceof Order)) {
			Order textValue = (Order) value;
			// Every compared string field must be non-null on this order, or this comparison
			// throws NullPointerException; prices are compared with exact double equality.
			if (this.tradeNo.equals(textValue.tradeNo) && this.cpId.equals(textValue.cpId) && this.productId.equals(textValue.productId) && this.itemId.equals(textValue.itemId) && this.subject.equals(textValue.subject) && this.body.equals(textValue.body)
					&& this.price == textValue.price)
			{
				ret = true;
			}
		}
		return ret;
	}

	/**
	 * set subject
	 * @param value subject
	 */
	final void setSubject(String value) {
		this.subject = value;
	}

	/**
	 * set product body
	 * @param value product body
	 */
	final void setBody(String value) {
		this.body = value;
	}

	/**
	 * get price
	 * @return price
	 */
	public double getAmt() {
		return this.price;
	}

	/**
	 * get product body
	 * @return order product body
	 */
	public String getBody() {
		return this.body;
	}

	/**
	 * get cp ID
	 * @return cp ID
	 */
	public String getCpId() {
		return this.cpId;
	}

	/**
	 * get item ID
	 * @return order item ID
	 */
	public String getItemId() {
		BillingLog.debug("called Order.getItemId()");
		
		return this.itemId;
	}

	/**
	 * get payMent ID
	 * @return payMent ID
	 */
	public String getMethodId() {
		return this.methodId;
	}

	/**
	 * get CP_product ID
	 * @return order CP_product ID
	 */
	public String getProductId() {
		return this.productId;
	}

	/**
	 * get order status
	 * @return order status
	 */
	public int getStatus() {
		return this.status;
	}

	/**
	 * get subject
	 * @return subject
	 */
	public String getSubject() {
		return this.subject;
	}

	/**
	 * set cp trade ID
	 * @param aId cp trade ID
	 */
	final void setTradeNo(String aId) {
		this.tradeNo = aId;
	}

	/**
	 * check order status whether paied
	 * @return true:paided;false:otherwise
	 */
	public boolean isPaid() {
		BillingLog.debug("called Order.isPaid()");
		
		// Status 1 means paid; status 2 is taken as failed and status 3 as already passed to the
		// cp, going by how Specification sets them.
		return 1 == status;
	}

	/**
	 * set payMent ID
	 * @param aId payMent ID
	 */
	public void setMethodId(String aId) {
		this.methodId = aId;
	}

	/**
	 * get order data
	 * @return order data
	 */
	public String toString() {
		return this.tradeNo + "[" + getStatus() + "|" + getCpId() + "|" + getProductId() + "|" + getItemId() + "|" + getSubject() + "|" + getBody() + "|" + getAmt() + "]";
	}

	/** save order data
	 *  @param parcelTo target parcel
	 *  @param flags not use
	 */
	public void writeToParcel(Parcel parcelTo, int flags) {
		// The fields are packed into one Bundle, and the keys here must match the ones read by the
		// Bundle constructor.
		Bundle savedData = new Bundle();
		savedData.putString("cpId", this.cpId);
		savedData.putString("productId", this.productId);
		savedData.putString("itemId", this.itemId);
		savedData.putString("subject", this.subject);
		savedData.putString("body", this.body);
		savedData.putDouble("amt", this.price);
		savedData.putString("tradeNo", this.tradeNo);
		savedData.putInt("status", this.status);
		savedData.putString("securityCode", this.securityCode);
		savedData.putString("methodid", this.methodId);
		savedData.putString("orderstring", this.orderString);
		savedData.putString("inner_trade_no", this.innerTradeNo);
		parcelTo.writeBundle(savedData);
	}

	
	/**
	 * <p>The Order creator</p>
	 */
	
	public static final Parcelable.Creator CREATOR = new OrderCreator();
}
