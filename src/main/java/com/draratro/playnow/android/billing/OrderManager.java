/*
 * Runs the client side of the order lifecycle against ServerApi: deciding whether a new order may
 * be created, creating it, querying orders of unknown status and notifying the server of orders.
 * Each Async entry point runs its worker inline unless it is called on the main looper thread. In
 * that case it hands the same work to a dedicated Thread subclass that calls back into this
 * object. Results never come back as return values; they arrive through callbacks on whichever
 * thread did the work. serverProxy is fetched once from BillingFactory in the constructor and
 * shared by every call, and ValidateAccountThread uses it too.
 */
package com.draratro.playnow.android.billing;

import android.app.Activity;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * This class is mainly used for creating orders and retrieving orders
 * information from client side.
 * 
 */
final class OrderManager {

    /**
     * Payment Service API on the server side.
     */
    ServerApi                   serverProxy;

    /**
     * Host activity.
     */
    private Activity activity;

    OrderManager(Activity activity) {
        this.activity = activity;
        serverProxy = BillingFactory.getInstance(this.activity).getPayService();
    }

    /**
     * Asks the server for the order relations and reports through the
     * callback whether a new order can be created.
     */
    private boolean fetchOrderRelations(String billingId, String productId,
            String[] payments, String thirdParty, OrdersCallback cb) {
        Order[] orders = null;
        // errCode stays 200 unless the server call throws, and every callback below receives it.
        int errCode = 200;

        try {
            // The relations are looked up by billing id, product id, third party and the device id
            // from SdkUtils.
            orders = this.serverProxy.queryOrderRelations(billingId, productId, thirdParty,
                    BillingFactory.getInstance(activity).getSdkUtils().getDeviceId2());
        } catch (ServerException err) {
            BillingLog.debugWithError("Get Order Relations From Server Return Error,ErrorCode["
                    + err.getErrorCode() + "]", err);
            // Codes 401, 407 and 411 report CANNOT_CREATE_ORDER at once. Any other server error
            // leaves orders null and reaches the same state and arguments further down, so the two
            // paths differ only in the early exit.
            errCode = err.getErrorCode();

            /*
             * Some Cases Cannot Recover:
             */
            if (errCode == 401
                    || errCode == 407
                    || errCode == 411) {
                if (null != cb) {
                    cb.onOrdersResult(OrderCreationState.CANNOT_CREATE_ORDER,
                            null, null, errCode);
                }
                return true;
            }
            
            orders = null;
        }
        
        // A non-empty list means existing orders block a new one, and they are passed back. An
        // empty list allows a normal order with the payments found by prepareCreateOrder. Null
        // blocks creation and carries errCode.
        if (orders != null) {
            if (orders.length > 0) {
                if (null != cb) {
                    /*
                     * Has orders, so cannot create new order
                     */
                    cb.onOrdersResult(OrderCreationState.CANNOT_CREATE_ORDER,
                            null, orders, errCode);
                }
            } else {
                if (null != cb) {
                    /*
                     * Can create new order
                     */
                    cb.onOrdersResult(OrderCreationState.CAN_CREATE_NORMAL_ORDER,
                            payments, null, errCode);
                }
            }
        } else {
            /*
             * Exception thrown
             */
            if (null != cb) {
                cb.onOrdersResult(
                        OrderCreationState.CANNOT_CREATE_ORDER,
                        null, null, errCode);
            }
        }
        
        // True on every path, so the result cannot tell outcomes apart; only the callback carries
        // the outcome.
        return true;
    }

    /**
     * Queries the server for the local orders of unknown status. Returns
     * false when there was nothing to process.
     */
    private boolean classifyLocalOrders(String[] payments, Order[] orders,
            OrdersCallback cb) {
        // if Unknown State's Local Order is Exist!
        // Need Query from Server
        boolean retVal = false;
        // Gathers the trade numbers of local orders with status 0, the only ones asked of the
        // server. For example, local statuses {0, 2, 0} send two trade numbers.
        List<String> l = new ArrayList<String>();

        for (Order o : orders) {
            if (o.getStatus() == 0) {
                l.add(o.getTradeNo());
            }
        }
        // With no status-0 orders nothing is processed, and the method returns false so
        // prepareCreateOrder falls back to fetchOrderRelations.
        if (l.size() > 0) {
            String[] us = new String[l.size()];
            l.toArray(us);
            l.clear();

            Order[] sos = null;
            int errCode = 200;

            try {
                sos = serverProxy.queryOrders(us);
            } catch (ServerException err) {
                BillingLog.debugWithError("Query Orders From Server Return Error,ErrorCode["
                        + err.getErrorCode() + "]", err);
                errCode = err.getErrorCode();
                sos = null;
            }

            // From here on a callback is made, except when the server returns an empty array. In
            // that case neither list fills and the method still returns false at the end.
            retVal = true;

            if (null == sos) {
                /*
                 * Return this case, IF ServerException is thrown!
                 */
                if (null != cb) {
                    cb.onOrdersResult(OrderCreationState.CANNOT_CREATE_ORDER,
                            payments, sos, errCode);
                }
                return retVal;
            }

            // A queried status of 2 counts as allowing creation; any other status blocks it.
            List<Order> can = new ArrayList<Order>(sos.length);
            List<Order> un = new ArrayList<Order>(sos.length);
            for (Order so : sos) {
                if (so.getStatus() == 2) {
                    can.add(so);
                } else {
                    un.add(so);
                }
            }

            // One blocking order is enough. With queried statuses {2, 1}, the result is
            // CANNOT_CREATE_ORDER carrying only the status-1 order.
            if (un.size() > 0) {
                BillingLog.debug("Has Can not Create Orders!!!");
                sos = new Order[un.size()];
                un.toArray(sos);
                un.clear();

                if (null != cb) {
                    cb.onOrdersResult(OrderCreationState.CANNOT_CREATE_ORDER,
                            payments, sos, errCode);
                }
                return retVal;
            } else if (can.size() > 0) {
                // Reached only when every queried order has status 2; those orders are handed back
                // with CAN_CREATE_NORMAL_ORDER.
                BillingLog.debug("Go to Can Create Order Case");
                sos = new Order[can.size()];
                can.toArray(sos);
                can.clear();
                
                if (null != cb) {
                    cb.onOrdersResult(OrderCreationState.CAN_CREATE_NORMAL_ORDER,
                            payments, sos, errCode);
                }
                return retVal;
            }
        }// if

        return false;
    }

    /**
     * Prepare Service Flow for server to confirm whether can create order
     */
    final void prepareCreateOrder(String billingId, String productId,
            Order[] orders, String thirdParty, OrdersCallback cb) {
        BillingLog
                .debug("calling ServerProxy.doPrepareCreateOrder()");

        /*
         * Test Network Is OK
         * Try to Get Payments From Server
         */
        int errCode = 200;
        String[] payments = null;

        /* 1. Test if Payments is Exist! */
        try {
            // Step one: an order needs at least one payment method, so the server's payment list
            // is checked before any order state.
            payments = serverProxy.queryPayments(billingId, productId);
        } catch (ServerException e0) {
            BillingLog
                    .debugWithError(
                            "get Payments From Server Error Happened,Error Code["
                                    + e0.getErrorCode() + "],ErrMsg["
                                    + SdkUtils.getErrorMessage(e0.getErrorCode())
                                    + "]", e0);

            errCode = e0.getErrorCode();
        } finally {
            // Runs after success and after a ServerException alike. errCode is still 200 when the
            // server answered with an empty list. The return sits inside the callback check, so
            // with a null callback the flow goes on with payments possibly null.
            if (null == payments || payments.length <= 0) {
                BillingLog
                        .debug("Get Payments From Server return no payments,notify the caller and exit");

                if (null != cb) {
                    /*
                     * Payments is empty, So cannot create order
                     */
                    cb.onOrdersResult(OrderCreationState.CANNOT_CREATE_ORDER,
                            null, null, errCode);
                    return;
                }
            }
        }

        /* 2. is Local orders is Exist? */
        if (orders != null && orders.length > 0) {
            // can't create the same order,pick out the order whose status
            // is 4 (three way)
            Order three_st_order = null;
            // The first local order with status 4 wins. It is reported as ALREADY_CREATED_ORDER
            // with its method id and code 493, without any server query.
            for (int i = 0; i < orders.length; i++) {
                if (orders[i].getStatus() == 4) {
                    three_st_order = orders[i];
                    break;
                }
            }

            if (null != three_st_order) {
                /* It is a three way order, no need query from server */
                if (null != cb) {
                    cb
                            .onOrdersResult(OrderCreationState.ALREADY_CREATED_ORDER,
                                    new String[] { three_st_order.getMethodId() },
                                    new Order[] { three_st_order },
                                    493);
                }
            } else if (classifyLocalOrders(payments, orders, cb)) {
                BillingLog
                        .debug("Pick Out the Unknown Status' Order From Local And Processed!");
            } else {
                BillingLog
                        .debug("Check From Local has Orders But No Unknown status's Order ,try to get Order Relations From Server");

                // Local orders exist but none has status 0 or 4, so the server's order relations
                // decide.
                fetchOrderRelations(billingId, productId, payments, thirdParty, cb);
                
                BillingLog.debug("Called ServerProxy.doPrepareCreateOrder()");
            }
        } else {
            /*
             * Local Has No Orders
             */
            BillingLog
                    .debug("Local Has No Orders try to get Order Relations From Server");

            // With no local orders, the decision rests entirely on the server's order relations.
            fetchOrderRelations(billingId, productId, payments, thirdParty, cb);
        }
    }

    /**
     * Send notify message to server.
     */
    void notifyOrders(Order[] orders, StringArrayCallback callback) {
        BillingLog.debug("calling PayService.notify2()");

        // The server receives only trade numbers, in the same order as the given orders.
        final String[] out_ids = new String[orders.length];
        for (int i = 0; i < orders.length; i++) {
            out_ids[i] = orders[i].getTradeNo();
        }

        try {
            String tmp = serverProxy.cpNotifyOrder(out_ids);
            // A null or empty reply ends the method without invoking the callback.
            if (tmp == null || tmp.length() <= 0) {
                BillingLog.debug("not get result,return directly");
                return;
            }

            // Drops the first 13 characters and splits the rest on commas. For example, a reply of
            // 13 leading characters followed by A1,B2 yields {"A1", "B2"}. A reply shorter than 13
            // characters throws into the catch below, again without a callback.
            tmp = tmp.substring(13);
            final String[] out_ids2 = tmp.split(",");

            if (callback != null) {
                callback.onResult(out_ids2);
            }
        } catch (Exception e) {
            // Any failure, including one thrown by the callback, is only logged, so this method
            // never throws to its thread.
            if (BillingLog.isDebugging()) {
                BillingLog.debugWithError("call cpNotifyOrder failed for:" + out_ids.toString(), e);
            }
        }

        if (BillingLog.isDebugging()) {
            BillingLog.debug("notified :" + out_ids);
        }

        BillingLog.debug("called PayService.notify2()");
    }

    /**
     * It needs to launch a new thread to handle query request.It must be query
     * time out.To avoid time out exception UI thread,we call this method
     * in the query() to protect UI thread.
     */
    void queryOrderStatus(Order[] orders, QueryCallback callback) {
        BillingLog.debug("2.1 begin query now...");

        // Result codes below: 0 when there is nothing to query, 500 on any failure, and 200 with
        // the resolved orders. Every path invokes callback, so it must not be null.
        if (null == orders || orders.length <= 0) {
            BillingLog.debug("2.2 no order cached,return directly");
            callback.onQueryResult(new OrderList(0,
                    null));
            return;
        }

        if (BillingLog.isDebugging()) {
            BillingLog.debug("2.3 will pick out unknown orders from Client Devices");
        }

        // Only status-0 orders are sent; orders with a known status are neither queried nor
        // returned.
        List<String> tids = new ArrayList<String>(orders.length);
        for (Order o : orders) {
            int st = o.getStatus();
            if (st == 0) {
                String tid = o.getTradeNo();
                tids.add(tid);
                if (BillingLog.isDebugging()) {
                    BillingLog.debug("2.3.1 added unknown order:" + tid);
                }
            }
        }

        int size = tids.size();
        if (size > 0) {
            String[] tids_arr = new String[size];
            tids.toArray(tids_arr);
            tids.clear();

            Order[] sos = null;

            BillingLog.debug("2.4 will query server now");

            try {
                sos = serverProxy.queryOrders(tids_arr);
            } catch (ServerException err) {
                BillingLog.debugWithError("Get Exception In Query:ErrCode["
                        + err.getErrorCode() + "],ErrMsg["
                        + SdkUtils.getErrorMessage(err.getErrorCode()), err);
                callback.onQueryResult(new OrderList(500,
                        null));
                return;
            }

            // A null or empty reply is treated the same as a server error.
            if (sos == null || sos.length <= 0) {
                BillingLog.debug("2.5 FATAL!!! didn't get any result!");
                callback.onQueryResult(new OrderList(500,
                        null));
                return;
            }

            BillingLog
                    .debug("2.5 got some orders' status, will classify now");

            List<Order> lst = new ArrayList<Order>(sos.length);
            for (Order so : sos) {
                int status = so.getStatus();
                String tid = so.getTradeNo();
                // Orders the server still reports as status 0 are dropped. If 3 are queried and 1
                // is still unknown, the callback receives the other 2 with code 200.
                if (status == 0) {
                    BillingLog.debug("2.5.1 FATAL!!! order still unknown:"
                            + tid);
                } else {
                    BillingLog.debug("2.5.1 order status got:" + tid + ","
                            + status);
                    lst.add(so);
                }
            }

            size = lst.size();

            // If every queried order is still unknown, the query counts as failed with 500.
            if (size <= 0) {
                BillingLog.debug("2.7 FATAL!!! Not get status");

                callback.onQueryResult(new OrderList(500,
                        null));
                return;
            } else {
                final Order[] updated_sos = new Order[size];
                lst.toArray(updated_sos);
                lst.clear();

                BillingLog
                        .debug("2.11 updated status by queried result.");
                
                callback.onQueryResult(new OrderList(200,
                        updated_sos));
            }
        } else {
            // Local orders exist but all have a known status, so the result is code 0, as in the
            // empty case.
            BillingLog.debug("No Unknown Status Order in Client Device");
            callback.onQueryResult(new OrderList(0,
                    null));
        }
    }

    final void createOrderOnServer(String billingId,
            String productId, String name, String imageUrl, String thirdParty,
            double price, String saleNo, final PayDirectlyHandler helper){
        
        // One PayParams collects the whole result. channelType holds the outcome code: 200 on
        // success, or the server error code on failure.
        PayParams params = new PayParams();
        
        // If the handler returns false from payDirectly, no server order is made. The params it
        // filled are reported back with channelType set to PayParams.maxAmount.
        if(null != helper && !helper.payDirectly(params)){
            BillingLog.debug("Os.innerTradeNo"+params.productData+" os.orderString"+params.cpId);
            params.channelType = PayParams.maxAmount;
            helper.handlePayResult(params);
            return;
        }

        BillingLog.debug("1.2 create order on server");

        try {
            // The server replies with a bill string, which is stored whole in cpId; the two trade
            // numbers are then cut out of it.
            String aliBillInfo = serverProxy.createOrder(billingId,
                    productId, name, imageUrl, thirdParty, price, saleNo);
            
            params.cpId = aliBillInfo;
            params.channelType = 200;

            // read the value of out_trade_no="..." from the bill data
            BillingLog.debug("calling ServerProxy.extractTradeNoFromBillData() ");
            String id = null;
            if (aliBillInfo != null) {
                BillingLog.writeEncrypted("billingData=" + aliBillInfo);
                // Takes the quoted value after out_trade_no=. With a bill containing
                // out_trade_no="T42"&x="1", rest begins with T42" and id becomes T42. If the key
                // is absent, orderId stays null.
                int start = aliBillInfo.indexOf("out_trade_no=\"");
                if (start >= 0) {
                    String rest = aliBillInfo.substring("out_trade_no=\"".length() + start);
                    id = rest.substring(0, rest.indexOf("\""));
                    if (BillingLog.isDebugging()) {
                        BillingLog.debug("tradeNo=" + id);
                        BillingLog.debug("called ServerProxy.extractTradeNo() ");
                    }
                }
            }
            params.orderId = id;

            // read the value of inner_trade_no="..." from the bill data
            BillingLog.debug("calling ServerProxy.extractTradeNoFromBiilData() ");
            id = null;
            if (aliBillInfo != null) {
                BillingLog.writeEncrypted("billingData=" + aliBillInfo);
                // Same extraction for inner_trade_no=, stored in productData; a missing key leaves
                // it null.
                int start = aliBillInfo.indexOf("inner_trade_no=\"");
                if (start >= 0) {
                    String rest = aliBillInfo.substring("inner_trade_no=\"".length() + start);
                    id = rest.substring(0, rest.indexOf("\""));
                    if (BillingLog.isDebugging()) {
                        BillingLog.info("inner_trade_no=" + id);
                        BillingLog.debug("called ServerProxy.extractTradeNoFromBiilData() ");
                    }
                }
            }
            params.productData = id;
            
        } catch (ServerException err) {
            BillingLog.debugWithError("Get Exception From Server:ErrorCode["
                    + err.getErrorCode() + "] Msg:" + SdkUtils.getErrorMessage(err.getErrorCode()), err);
            // On a server error, orderId and productData stay null and channelType carries the
            // error code.
            params.channelType = err.getErrorCode();
        } finally {
            // The handler is told the result on success and on ServerException alike.
            if(null != helper){
                helper.handlePayResult(params);
            }
        }
    }
    
    final void createOrderAsync(String billingId, String productId,
            String name, String imageUrl, String thirdParty, double price,
            Map extraInfo, String saleNo, PayDirectlyHandler callback) {

        BillingLog
                .debug("calling ServerProxy.createOrder()");

        boolean useAsyncThread = false;
        // Only a call from the main looper thread moves to a CreateOrderThread. A thread without a
        // looper, or with a looper of its own, runs the server call inline and blocks until it
        // finishes.
        Looper looper = Looper.myLooper();

        if (looper == null) {
            useAsyncThread = false;
        } else {
            useAsyncThread = looper.equals(Looper.getMainLooper());
        }

        if (useAsyncThread == false) {
            createOrderOnServer(billingId, productId, name, imageUrl, thirdParty, price, saleNo, callback);
            BillingLog
                    .debug("called ServerProxy.query()");

            return;
        }

        // The worker calls createOrderOnServer, so the handler's callbacks then arrive on that
        // worker thread.
        Thread thread = new CreateOrderThread(this, billingId, productId,
                name, imageUrl, thirdParty, price, extraInfo, saleNo, callback);
        thread.start();
    }
    
    final void prepareOrderAsync(String billingId, String productId,
            Order[] orders, String thirdParty, OrdersCallback cb) {
        boolean useAsyncThread = false;
        // Same thread choice as createOrderAsync: inline off the main thread, or a
        // PrepareOrderThread when called on it.
        Looper looper = Looper.myLooper();
        if (looper == null) {
            useAsyncThread = false;
        } else {
            useAsyncThread = looper.equals(Looper.getMainLooper());
        }

        if (useAsyncThread == false) {
            prepareCreateOrder(billingId, productId, orders, thirdParty, cb);
            return;
        }

        Thread thread = new PrepareOrderThread(this, billingId, productId,
                orders, thirdParty, cb);
        thread.start();
    }

    final void notifyOrdersAsync(Order[] orders, StringArrayCallback callback) {
        boolean useAsyncThread = false;
        boolean hasOrder = false;

        // Null or empty orders do nothing at all: no server call and no callback.
        hasOrder = (orders == null || orders.length <= 0) == false;

        if (hasOrder) {
            Looper looper = Looper.myLooper();
            if (looper == null) {
                useAsyncThread = false;
            } else {
                useAsyncThread = looper.equals(Looper.getMainLooper());
            }

            if (useAsyncThread == false) {
                notifyOrders(orders, callback);
                return;
            }

            // On the main thread the notify runs on a BatchNotifyThread, because notifyOrders
            // waits on the server.
            Thread thread = new BatchNotifyThread(this, orders, callback);
            thread.start();
        }
    }

    final void queryOrdersAsync(Order[] orders, QueryCallback callback) {
        BillingLog.debug("calling ServerProxy.query()");

        boolean useAsyncThread = false;
        Looper looper = Looper.myLooper();

        if (looper == null) {
            useAsyncThread = false;
        } else {
            useAsyncThread = looper.equals(Looper.getMainLooper());
        }

        if (useAsyncThread == false) {
            queryOrderStatus(orders, callback);
            BillingLog
                    .debug("called ServerProxy.query()");

            return;
        }

        // QueryOrderThread moves the blocking status query off the main thread, and the
        // QueryCallback then runs on that worker.
        Thread thread = new QueryOrderThread(this, orders, callback);
        thread.start();

    }

}
