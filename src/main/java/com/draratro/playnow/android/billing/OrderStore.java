/*
 * Persists payment orders and boolean flags in the app's private SharedPreferences file named
 * after the package. Each order is flattened into one string of eleven fields joined by "\n@@\n"
 * and stored under KEY_PREFIX plus its trade number; parseOrder reverses this by field position,
 * and the find methods rebuild orders by scanning every prefixed key. Writes commit synchronously,
 * and a failed commit of an order write or delete raises BillingException with code 420.
 */
package com.draratro.playnow.android.billing;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 订单数据持久层实现,数据保存在以包名命名的SharedPreferences中.<br/>
 * 订单数据的key均带有KEY_PREFIX前缀.<br/>
 */
final class OrderStore {
	private Context context;
	// 用于标识SharedPreferences中订单数据的key前缀
	private static String KEY_PREFIX = "alipay.bill.";

	OrderStore(Context context) {
		this.context = context;
	}

	/**
	 * 将以"\n@@\n"分隔的序列化字符串解析为Order.
	 * @param order 序列化后的订单字符串
	 */
	private static Order parseOrder(String order) {
		// Field positions must match the append order in save. String.split discards trailing
		// empty parts, so when the last field is empty only ten parts come back and reading
		// props[10] throws.
		String[] props = order.split("\n@@\n");
		Order o = new Order();
		try {
			o.setTradeNo(props[0]);
			o.setStatus(Integer.parseInt(props[1]));
			o.setCpId(props[2]);
			o.setProductId(props[3]);
			o.setItemId(props[4]);
			o.setSubject(props[5]);
			o.setBody(props[6]);
			o.setAmt(Double.parseDouble(props[7]));
			o.setMethodId(props[8]);
			o.setInnerTradeNo(props[9]);
			o.setOrderString(props[10]);	
			
		} catch (Exception e) {
			// A short or malformed record is only logged: fields set before the failure are kept,
			// the rest keep Order's defaults, and a partly filled Order is still returned, never
			// null.
			BillingLog.debugWithError("deserialize happened Exception:", e);
		}
		return o;
	}

	/**
	 * 标记该APP已经使用过.
	 */
	final void markFirstUsed() {
		context
				.getSharedPreferences(context.getPackageName(),
						Context.MODE_PRIVATE).edit().putBoolean(
						"NotifyFirstUsed", true).commit();
	}

	/**
	 * 将Order保存到SharedPreferences中.
	 * 如果失败,抛出BillingException.
	 * @param order 要保存的订单
	 */
	final void save(Order order) throws BillingException {
		BillingLog.debug("calling ClientDAO.save()");
		SharedPreferences sp = context.getSharedPreferences(context
				.getPackageName(), Context.MODE_PRIVATE);
		// The trade number is the key, so saving an order whose trade number is already stored
		// overwrites that record.
		String key = order.getTradeNo();
		StringBuilder builder = new StringBuilder();
		builder.append(order.getTradeNo());
		// A null field becomes the text "null", and a field containing "\n@@\n" would shift every
		// later field on reading. Example: trade number "T1", status 0 and amount 6.0 give a value
		// starting "T1\n@@\n0\n@@\n" with "6.0" as the eighth field.
		builder.append("\n@@\n").append(order.getStatus());
		builder.append("\n@@\n").append(order.getCpId());
		builder.append("\n@@\n").append(order.getProductId());
		builder.append("\n@@\n").append(order.getItemId());
		builder.append("\n@@\n").append(order.getSubject());
		builder.append("\n@@\n").append(order.getBody());
		builder.append("\n@@\n").append(order.getAmt());
		builder.append("\n@@\n").append(order.getMethodId());
		builder.append("\n@@\n").append(order.getInnerTradeNo());
		builder.append("\n@@\n").append(order.getOrderString());
		
		String value = builder.toString();
		if (BillingLog.isDebugging()) {
			BillingLog.debug("saving order=" + value);
		}
		// commit() writes synchronously and returns false on failure, which becomes code 420.
		if (!sp.edit().putString(KEY_PREFIX + key, value).commit()) {
			if (BillingLog.isDebugging()) {
				BillingLog.debug("failed to save order for:" + key);
			}
			throw new BillingException(420);
		}
		BillingLog.debug("called ClientDAO.save()");
	}

	/**
	 * 删除指定id的Order.
	 * @param tradeNo 要删除的订单id
	 */
	final void delete(String tradeNo) throws BillingException {
		String cfgInfo;
		if (BillingLog.isDebugging()) {
			cfgInfo = "calling ClientDAO.delete()";
			BillingLog.debug(cfgInfo);
			BillingLog.debug("deleting order:" + tradeNo);
		}
		SharedPreferences sp = context.getSharedPreferences(context
				.getPackageName(), Context.MODE_PRIVATE);
		String key = KEY_PREFIX + tradeNo;
		BillingLog.info("Key will delete in the Local cache:" + key);
		// A trade number with no stored record is only logged, so deleting the same order twice
		// does not throw.
		if (sp.contains(key)) {
			if (!sp.edit().remove(key).commit()) {
				if (BillingLog.isDebugging()) {
					BillingLog.info("failed to delete order for:" + tradeNo);
				}
				throw new BillingException(420);
			}		
		} else {
			cfgInfo = "TradeNo Not in Local Cached!!!" + key;
			BillingLog.debug(cfgInfo);
		}
		BillingLog.debug("called ClientDAO.delete()");
	}



	/**
	 * 以strKey与strValue拼接成的key保存值为true的标记.
	 * @param strKey key的前半部分
	 * @param strValue key的后半部分
	 */
	final void setFlag(String strKey, String strValue) {
		// Null parts are skipped, so setFlag and getFlag build the same key from the same pair;
		// ("pay", null) and (null, "pay") both use the key "pay".
		String xKey = "";
		xKey = (null != strKey) ? xKey + strKey : xKey;
		xKey = (null != strValue) ? xKey + strValue : xKey;
		context.getSharedPreferences(context.getPackageName(),
				Context.MODE_PRIVATE).edit().putBoolean(xKey, true).commit();
	}

	/**
	 * 批量更新订单.
	 * 如果某个更新失败,抛出BillingException.
	 * @param orders 需要更新的订单数组
	 */
	final void saveOrders(Order[] orders) throws BillingException {
		BillingLog.debug("calling ClientDAO.update()");
		// Each order is committed on its own; if one fails, the orders before it stay saved and
		// the rest are not attempted.
		for (Order order : orders) {
			save(order);
		}
		BillingLog.debug("called ClientDAO.update()");
	}

	/**
	 * 批量删除订单.
	 * 如果某个删除失败,则抛出BillingException.
	 * @param tradeNos 订单id数组
	 */
	final void batchDelete(String[] tradeNos) throws BillingException {
		BillingLog.debug("calling ClientDAO.batchDelete()");
		SharedPreferences sp = context.getSharedPreferences(context
				.getPackageName(), Context.MODE_PRIVATE);
		// Stops at the first failed commit, leaving earlier deletions in place; trade numbers with
		// no record are skipped.
		for (String tradeNo : tradeNos) {
			String key = KEY_PREFIX + tradeNo;
			BillingLog.info("delete Key:" + key);
			if (sp.contains(key)) {
				if (!sp.edit().remove(key).commit()) {
					if (BillingLog.isDebugging()) {
						BillingLog.info("failed to delete order for:" + tradeNo);
					}
					throw new BillingException(420);
				}
			} else {
				BillingLog.info("does Not contain Key:" + key);
			}
		}
		BillingLog.debug("called ClientDAO.batchDelete()");
	}

	/**
	 * 判断是否已标记过首次使用.
	 */
	final boolean isFirstUsed() {
		return context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE)
				.getBoolean("NotifyFirstUsed", false);
	}

	/**
	 * 根据strKey和strValue拼接成的key,从SharedPreferences中取出标记,默认为false.
	 * @param strKey key的前半部分
	 * @param strValue key的后半部分
	 */
	final boolean getFlag(String strKey, String strValue) {
		String corKey = "";
		corKey = (null != strKey) ? corKey + strKey : corKey;
		corKey = (null != strValue) ? corKey + strValue : corKey;
		return context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE)
				.getBoolean(corKey, false);
	}
	
	/**
	 * The argument is compared with each order's item id, not its trade number; null is replaced
	 * so equals is never called on it. Results follow the preference map's iteration order, which
	 * is not sorted here.
	 */
	final Order[] findOrdersByItem2(String tradeNo) {
		if (tradeNo == null) {
			tradeNo = "";
		}
		if (BillingLog.isDebugging()) {
			BillingLog.debug("calling ClientDAO.findOrdersByItem()");
			BillingLog.info("findOrdersByItem() itemId=" + tradeNo);
		}
		List<Order> list = new ArrayList<Order>();
		Map<String, ?> kvMap = context.getSharedPreferences(
				context.getPackageName(), Context.MODE_PRIVATE).getAll();
		Set<String> keys = kvMap.keySet();
		for (String key : keys) {
			if (key.startsWith(KEY_PREFIX)) {
				String orderString = (String) kvMap.get(key);
				Order order = parseOrder(orderString);
				if (tradeNo.equals(order.getItemId())) {
					list.add(order);
				}
			}

		}
		Order[] orders = new Order[list.size()];
		list.toArray(orders);
		BillingLog.debug("called ClientDAO.findOrdersByItem()");
		return orders;
	}

	/**
	 * 查询当前所有订单.
	 */
	final Order[] findOrders() {
		// Returns every prefixed record, including partly filled ones from parseOrder, and an
		// empty array when none are stored.
		BillingLog.debug("calling ClientDAO.findOrders()");
		List<Order> list = new ArrayList<Order>();
		Map<String, ?> kvMap = context.getSharedPreferences(
				context.getPackageName(), Context.MODE_PRIVATE).getAll();
		Set<String> keys = kvMap.keySet();
		for (String key : keys) {
			if (key.startsWith(KEY_PREFIX)) {
				String orderString = (String) kvMap.get(key);
				Order order = parseOrder(orderString);
				list.add(order);
			}
		}

		Order[] orders = new Order[list.size()];
		list.toArray(orders);
		BillingLog.debug("called ClientDAO.findOrders()");
		return orders;
	}
}
