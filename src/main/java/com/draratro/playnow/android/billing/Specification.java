package com.draratro.playnow.android.billing;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * <p>
 * The <tt>Specification</tt> is a main class of billing.
 * </p>
 */
public final class Specification {
    /**
     * static constant:message body for alipay pay dialog
     */
    static String promptMessage;
    /**
     * static constant:message title for alipay pay dialog
     */
    static String promptTitle;

    /**
     * static constant:message while processing
     */
    private static String processingMessage;

    /**
     * static constant:message while paying
     */
    private static String payingMessage;

    /**
     * collection of plugin name and plugin info
     */
    ServiceFinder pluginManager;

    /**
     * help manager interact with server like create, prepare order.
     */
    OrderManager orderService;

    /**
     * flag stored for this cp and product
     */
    private boolean configured = false;

    /**
     * reference to main activity
     */
    Activity activity;
    
    
    /**
     * cp ID
     */
    private String cpId;
    
    /**
     * product ID
     */
    private String productId;

    /**
     * payment handler currently in use
     */
    PaymentVerifier currentTask;

    /**
     * handler for pay, query msg from worker
     */
    Handler handler = new UiHandler(this, Looper.getMainLooper());

    /**
     * indicate if query task in processing, atomic for concurrent
     */
    AtomicBoolean querying = new AtomicBoolean(false);

    /**
     * progress dialog shown while processing
     */
    ProgressDialog progressDialog;

    /**
     * broadcast receiver for plugin installation. when plugin installed,
     * receiver would catch broadcast intent and start payment
     */
    BroadcastReceiver pluginReceiver;

    /**
     * helper to access data store
     */
    OrderStore orderStore;

    /**
     * callback handed to the plugin manager
     */
    private SpecificationHolder installCallback = new SpecificationHolder(this);

    /**
     * callback handed to the account validation thread
     */
    private SpecificationHolder queryCallback = new SpecificationHolder(this);

    /**
     * factory for all helpers
     */
    BillingFactory billingFactory;

    /**
     * load the localized messages
     */
    static {
        BillingLog.loadConfig();

        BillingLog.debug("calling Specification.init()");

        promptMessage = PropertyLoader.getValue("pay_notice_prompt_msg");
        promptTitle = PropertyLoader.getValue("pay_notice_prompt_title");

        processingMessage = PropertyLoader.getValue("msg_processing");
        payingMessage = PropertyLoader.getValue("msg_paying");

        BillingLog.debug("called Specification.init()");
    }

    /**
     * Create a Specification instance. <br>
     * call when Cp start 
     * @param activity
     *            current activity
     * @param cpId
     *            Cp ID
     * @param productId
     *            CP_product ID
     */
    public Specification(Activity activity, String cpId, String productId) {
        BillingLog.debug("calling Specification()");

        this.activity = activity;
        this.cpId = cpId;
        this.productId = productId;
        
        this.pluginManager = new ServiceFinder(this.activity, installCallback);
        this.orderService = new OrderManager(this.activity);

        this.billingFactory = BillingFactory.getInstance(activity);
        this.orderStore = billingFactory.getOrderStore();

        // The flag from the store decides whether pay() is allowed; query() sets it the first time
        // it runs.
        this.configured = orderStore.getFlag(cpId, productId);

        BillingLog.debug("called Specification()");
    }

    /**
     * Method releaseReceiver
     */
    private void releaseReceiver() {
        BillingLog.debug("calling Specification.releaseReceiver()");
        if (pluginReceiver != null) {
            try {
                BillingLog.debug("will unregister receiver now");
                this.activity.unregisterReceiver(pluginReceiver);
            } catch (Throwable e) {
                BillingLog.debugWithError("", e);
            }
        }

        pluginReceiver = null;

        BillingLog.debug("called Specification.releaseReceiver()");
    }

    /**
     * Pass a result without orders to the listener, if there is one.
     */
    static void notifyError(ResultListener listener, int code, String msg) {
        if (listener != null) {
            listener.handleResult(code, msg, null);
        }
    }

    /**
     * Dismiss the progress dialog if it is still shown.
     */
    static void dismissProgressDialog(Specification specification) {
        // Dismissing a dialog while the activity is finishing can fail, so the dialog is only
        // dismissed while the activity is still live, and the reference is cleared either way.
        if (specification.progressDialog != null && !specification.activity.isFinishing() && specification.progressDialog.isShowing()) {
            try {
                specification.progressDialog.dismiss();
            } catch (Exception e) {
                // do nothing
            }
        }
        specification.progressDialog = null;
    }

    /**
     * Save the queried order status, pass known orders to the listener and
     * notify the server of orders passed to the cp.
     */
    static void finishQuery(Specification specification, ResultListener listener, Order[] orders, OrderList result) {
        BillingLog.debug("2.8 will save order's status in client.");
        // The queried orders are saved before the in-memory statuses are merged; if saving fails,
        // the listener is not called and the server is not notified.
        Order[] queried = result.orders;
        try {
            specification.orderStore.saveOrders(queried);
        } catch (ServerException aEx) {
            BillingLog.debugWithError("Save Order Status happened Error,ErrorCode[" + aEx.getErrorCode() + "],errMsg[" + SdkUtils.getErrorMessage(aEx.getErrorCode()), aEx);
            return;
        }
        BillingLog.debug("2.9 saved order in client.");
        BillingLog.debug("2.10 will update status now.");
        // result.orders is looped over directly, so a null array there throws a
        // NullPointerException.
        Order[] updated = result.orders;
        for (Order order : updated) {
            updateOrderStatus(orders, order);
        }
        BillingLog.debug("2.11 updated status by queried result.");
        BillingLog.debug("2.12 pick known orders from all.");
        List<Order> known = new ArrayList<>(orders.length);
        for (Order order : orders) {
            int status = order.getStatus();
            // Only paid (1) or failed (2) orders reach the cp; each is then set to 3 so a later
            // query does not pass it on again.
            if (status == 1 || status == 2) {
                known.add(order);
            }
        }
        if (BillingLog.isDebugging()) {
            BillingLog.debug("2.13 got known orders now:" + known.size());
        }
        Order[] knownOrders = new Order[known.size()];
        known.toArray(knownOrders);
        known.clear();
        if (knownOrders.length > 0) {
            BillingLog.debug("2.14 will call listener now");
            if (listener != null) {
                listener.handleResult(200, null, knownOrders);
            }
            BillingLog.debug("2.15 called listener ");
            BillingLog.debug("2.16 will update status to NOTIFIED_CP now");
            for (Order order : knownOrders) {
                order.setStatus(3);
                updateOrderStatus(orders, order);
            }
            try {
                // The status 3 change is saved before the server is told, so orders with status 3
                // are notified again on the next query if that call does not complete.
                specification.orderStore.saveOrders(knownOrders);
            } catch (ServerException aEx) {
                BillingLog.debugWithError("Save Order Status happened Error,ErrorCode[" + aEx.getErrorCode() + "],errMsg[" + SdkUtils.getErrorMessage(aEx.getErrorCode()), aEx);
                return;
            }
            BillingLog.debug("2.17 updated client status to NOTIFIED_CP");
        }
        BillingLog.debug("2.18 pick order need cpnotify ");
        List<Order> notified = new ArrayList<>(orders.length);
        // This picks every order now at status 3, including ones that were already at 3 before
        // this query.
        for (Order order : orders) {
            if (order.getStatus() == 3) {
                notified.add(order);
                if (BillingLog.isDebugging()) {
                    BillingLog.debug("2.18.1 order need cpNotify:" + order.getTradeNo());
                }
            }
        }
        if (notified.size() > 0) {
            Order[] notifiedOrders = new Order[notified.size()];
            notified.toArray(notifiedOrders);
            notified.clear();
            BillingLog.debug("2.19 will notify server now");
            specification.orderService.notifyOrdersAsync(notifiedOrders, new QueryNotifyCallback(specification));
            BillingLog.debug("2.20 notified server");
        }
        BillingLog.debug("called PayService.query()");
    }

    /**
     * Pass the result of a payment to the listener and store the new order status.
     */
    static void handlePayResult(Specification specification, ResponseStatus payResult, Order order, ResultListener listener) {
        try {
            BillingLog.debug("payResult=" + payResult.getCode());
            // The listener gets a copy with status 1 or 2, while the stored order goes on to
            // status 3 below.
            Order clone = order.cloneMe();
            switch (payResult.getCode()) {
                case 0:
                    clone.setStatus(1);
                    BillingLog.debug("set Order Status:" + clone.getStatus());
                    listener.handleResult(200, "Success!!!", new Order[]{clone});
                    BillingLog.debug("processPayResult Pay Success!!! Calling listener!");
                    break;
                // Code 256 is what AlipayChannel reports for a known failure code or an exception.
                case 256:
                    clone.setStatus(2);
                    listener.handleResult(200, SdkUtils.getLocalizedError(494), new Order[]{clone});
                    break;
                case 448:
                    BillingLog.debug("Get Unkown Status From Play Plugin");
                    BillingLog.debug("Response:" + SdkUtils.getLocalizedError(407));
                    break;
                // Code 1792 is AlipayChannel's mapping of resultStatus 6000; the order is stored
                // with status 4 and the listener is not called.
                case 1792:
                    order.setStatus(4);
                    specification.orderStore.save(order);
                    break;
                default:
                    listener.handleResult(500, SdkUtils.getLocalizedError(500), null);
                    break;
            }
            // Only a definite success or failure is marked as passed to the cp and reported to the
            // server; code 448 leaves the order as it is.
            if (payResult.getCode() == 0 || payResult.getCode() == 256) {
                order.setStatus(3);
                specification.orderStore.save(order);
                specification.orderService.notifyOrdersAsync(new Order[]{order}, new PayNotifyCallback(specification));
            }
        } catch (ServerException aEx) {
            BillingLog.debugWithError("Catched BillingException: ErrorCode:" + aEx.getErrorCode() + " ErrorMsg:" + SdkUtils.getErrorMessage(aEx.getErrorCode()), aEx);
        }
    }

    /**
     * Show a progress dialog with the given message, replacing a shown one.
     */
    static void showProgressDialog(Specification specification, String msg) {
        if (specification.progressDialog != null) {
            try {
                specification.progressDialog.dismiss();
            } catch (Exception e) {
                // do nothing
            }
        }
        if (!specification.activity.isFinishing()) {
            specification.progressDialog = ProgressDialog.show(specification.activity, null, msg);
            specification.progressDialog.setCancelable(false);
            specification.progressDialog.show();
        }
    }

    /**
     * Start the payment through the plugin for an order created by the server.
     */
    static void continuePayment(Specification specification, String methodId, ResultListener listener, PayParams payParams, Order order)
            throws ServerException {
        OrderInfo info = new OrderInfo();
        info.setBody(payParams.cpId);
        info.setTradeNo(payParams.orderId);
        info.setSubject(payParams.productData);
        specification.currentTask = specification.billingFactory.createHandler(methodId, new PostPayCallback(specification, order, listener));
        boolean started = specification.currentTask.verify(info);
        // Message 2562 is sent whether or not the payment started; the start-up message used
        // elsewhere is 2561.
        specification.handler.sendEmptyMessage(2562);
        if (!started) {
            BillingLog.debug("Pay Failed By Error Parameters");
            // When the plugin rejects the order info, the stored order is deleted so that it is
            // not found again by item.
            specification.orderStore.delete(payParams.orderId);
            String msg = SdkUtils.getLocalizedError(500);
            if (listener != null) {
                listener.handleResult(500, msg, null);
            }
        }
    }

    /**
     * Continue paying according to whether the server allows a new order.
     */
    static void handleOrderState(Specification specification, String itemId, String product, String body, double price,
            Map<String, String> params, ResultListener listener, String cpId, String productId, Order[] cachedOrders,
            OrderCreationState state, String[] channels, Order[] serverOrders, int code) {
        if (state == OrderCreationState.CANNOT_CREATE_ORDER) {
            specification.handler.sendEmptyMessage(2562);
            BillingLog.debug("error Code:" + code);
            if (serverOrders != null) {
                int length = serverOrders.length;
                int index = 0;
                // Every order is passed to the listener with 200 until the first one with status
                // 0; that order is reported as 407 and the loop stops without notifying the
                // server. Only when no order has status 0 is the server notified.
                while (true) {
                    if (index >= length) {
                        specification.orderService.notifyOrdersAsync(serverOrders, new UnknownOrderNotifyCallback(specification));
                        break;
                    }
                    Order order = serverOrders[index];
                    if (order.getStatus() == 0) {
                        listener.handleResult(407, SdkUtils.getLocalizedError(407), new Order[]{order});
                        break;
                    }
                    listener.handleResult(200, null, new Order[]{order});
                    index++;
                }
            } else {
                BillingLog.debug("Fata Error!! Not got the Unkown Status Order From Server");
                listener.handleResult(code, SdkUtils.getLocalizedError(code), null);
            }
            BillingLog.debug("exit pay() for not allowed new order");
        } else if (state == OrderCreationState.CAN_CREATE_NORMAL_ORDER) {
            // Cached orders must be deleted before a new order is made; if deleting fails, the
            // listener has already got 420, and payment stops.
            boolean failed = specification.deleteCachedOrders(serverOrders, listener);
            specification.handler.sendEmptyMessage(2562);
            if (!failed) {
                if (channels != null && channels.length != 0) {
                    // With more than one channel the user chooses one; with exactly one, it is
                    // used straight away.
                    if (channels.length > 1) {
                        specification.showChoicePayMentDialogAndPay(cpId, productId, itemId, product, body, price, params, listener, channels);
                    } else {
                        specification.payByPlugin(cpId, productId, itemId, product, body, price, params, listener, channels);
                    }
                } else {
                    BillingLog.debug("FataError!!! No Payment Get From Server");
                    String msg = SdkUtils.getLocalizedError(492);
                    if (listener != null) {
                        listener.handleResult(492, msg, null);
                    }
                }
            }
        } else if (state == OrderCreationState.ALREADY_CREATED_ORDER) {
            new PaymentSelector(specification.activity)
                    .showConfirm(promptTitle, promptMessage,
                    new CreateNewOrderListener(specification, serverOrders, cpId, productId, itemId, product, body, price, params, listener, channels),
                    new RepayOrderListener(specification, serverOrders, cpId, productId, cachedOrders, itemId, product, body, price, params, listener));
        }
    }

    /**
     * Start plugin payment or switch to plugin installation.
     * 
     * @param product
     *            product name
     * @param body
     *            product body
     * @param itemId
     *            item ID
     * @param orderId
     *            order ID
     * @param productId
     *            product ID
     * @param price
     *            price
     * @param params
     *            custom information
     * @param listener
     *            result callback listener
     * @param plugins
     *            plugin ids
     */
    final void payByPlugin(String product, String body, String itemId, String orderId, String productId, double price, Map<String, String> params, ResultListener listener,
            String[] plugins)
    {
        // Only the first plugin id is used.
        if (!this.isPluginInstalled(plugins[0])) {
            // install payment plugin
            this.installPayPlugAndPay(plugins[0], product, body, itemId, orderId, productId, price, params, listener, false, null);
        } else {
            // plugin installed, go pay
            this.startPayment(plugins[0], product, body, itemId, orderId, productId, price, params, listener, false, null);
        }
    }

    /**
     * process payment
     * 
     * @param methodId
     *            payment method id
     * @param product
     *            product name
     * @param body
     *            product body
     * @param itemId
     *            product id
     * @param orderId
     *            order id
     * @param productId
     *            product ID
     * @param price
     *            price
     * @param params
     *            custom info
     * @param listener
     *            result callback listener
     */
    final void startPayment(String methodId, String product, String body, String itemId, String orderId, String productId, double price, Map<String, String> params, ResultListener listener,
            boolean orderServiceRequested, Order orderServiceOrder)
    {
        // is paying, send message
        Message.obtain(handler, 2561, payingMessage).sendToTarget();

        // create order
        orderService.createOrderAsync(product, body, itemId, orderId, productId, price, params, methodId,
                new PayDirectlyHandler(this, orderServiceRequested, orderServiceOrder, price, productId, product, itemId, methodId, body, orderId, listener));
    }

    /**
     * Update order array status
     * 
     * @param container
     *            order array
     * @param value
     *            order
     */
    private static void updateOrderStatus(Order[] container, Order value) {
        if (value != null) {
            // Every order with the same trade number gets the new status, and each trade number in
            // the container must be non-null.
            for (Order temp : container) {
                if (temp.getTradeNo().equals(value.getTradeNo())) {
                    temp.setStatus(value.getStatus());
                }
            }
        }
    }

    /**
     * Clear order
     * 
     * @param cached
     *            order array
     * @param listener
     *            result callback listener
     * @return true:if there are orders,and error.false:no order,or no error
     */
    private boolean deleteCachedOrders(Order[] cached, ResultListener listener) {
        boolean ret = false;
        if ((cached != null) && (cached.length > 0)) {
            try {
                for (Order order : cached) {
                    if (order != null) {
                        orderStore.delete(order.getTradeNo());
                    }
                }
            } catch (ServerException aEx) {
                // The first failed delete stops the loop, so later orders stay cached.
                ret = true;
                BillingLog.debug("FataError, delete Client Cached Failed Order error");
                listener.handleResult(420, SdkUtils.getLocalizedError(420), null);
            }
        }
        return ret;
    }

    /**
     * Forget the plugin installation receiver.
     */
    static void clearPluginReceiver(Specification specification) {
        specification.pluginReceiver = null;
    }

    /**
     * Method checkPluginInstalledAndPayDirectly
     * 
     * @param product
     * @param body
     * @param itemId
     * @param orderId
     * @param productId
     * @param price
     * @param params
     * @param listener
     * @param methodId
     * @param order
     */
    protected final void checkPluginInstalledAndPayDirectly(String product, String body, String itemId, String orderId, String productId, double price, Map<String, String> params,
            ResultListener listener, String methodId,
            Order order)
    {
        // query plugin installation status
        if (!this.isPluginInstalled(methodId)) {
            // install payment plugin, and pay
            installPayPlugAndPay(methodId, product, body, itemId, orderId, productId, price, params, listener, true, order);
        } else {
            // plugin installed, go pay
            startPayment(methodId, product, body, itemId, orderId, productId, price, params, listener, true, order);
        }
    }

    /**
     * Release resource
     */
    @Override
    protected final void finalize() {
        BillingLog.debug("calling Specification.finalize()");

        BillingLog.debug("calling Specification.destory()");

        releaseReceiver();

        BillingLog.debug("called Specification.destory()");

        // This mirrors dismissProgressDialog and also checks for a null activity.
        if ((progressDialog != null) && (activity != null) && (!activity.isFinishing()) && (progressDialog.isShowing())) {
        	try {
        		progressDialog.dismiss();
			} catch (Exception e) {
				// do nothing
			}
        }

        progressDialog = null;

        try {
            super.finalize();
        } catch (Throwable e) {
        	// do nothing
        }
    }

    /**
     * Install plugin
     * 
     * @param methodId
     *            payment method id
     * @param product
     *            product name
     * @param body
     *            product body
     * @param itemId
     *            item id
     * @param orderId
     *            order id
     * @param productId
     *            product ID
     * @param price
     *            price
     * @param params
     *            custom info
     * @param listener
     *            result callback listener
     * @param isDirectly
     *            whether an already received order is paid
     * @param order
     *            already received order
     */
    protected final void installPayPlugAndPay(String methodId, String product, String body, String itemId, String orderId, String productId, double price, Map<String, String> params, ResultListener listener, boolean isDirectly,
            Order order)
    {
        BillingLog.debug("1.0.1 no alipay installed,will install now ");

        PluginInfo pluginInfo = ServiceFinder.findPlugin(methodId);
        if (null == pluginInfo) {
            BillingLog.debug("Fata Error!!! No pay plugin found in Local");
        } else {
            if (BillingLog.isDebugging()) {
                BillingLog.debug("receiver == null [" + (this.pluginReceiver == null) + "] itemId=" + itemId);
            }

            // Any earlier receiver is unregistered first, so only one install receiver is
            // registered at a time.
            if (pluginReceiver != null) {
                this.releaseReceiver();
            }

            // register listener to keep track of plugin's installation status
            if (this.pluginReceiver == null) {
                if (BillingLog.isDebugging()) {
                    BillingLog.debug("will create receiver for itemId: " + itemId);
                }

                this.pluginReceiver = new PluginInstallReceiver(this, pluginInfo, methodId, product, body, itemId, orderId, productId, price, params,
                        listener, isDirectly, order);
            }

            IntentFilter filter = new IntentFilter();
            filter.addAction(Intent.ACTION_PACKAGE_ADDED);
            filter.addAction(Intent.ACTION_PACKAGE_REPLACED);

            // Without the package scheme, a filter for package actions matches no broadcasts.
            filter.addDataScheme("package");
            this.activity.registerReceiver(this.pluginReceiver, filter);

            BillingLog.debug("registered pay Plugin installation listener");

            BillingLog.debug("will invoke alipay installation");

            try {
                pluginManager.fetchPlugin(methodId);
                BillingLog.debug("alipay installation called ");
            } catch (ServerException aEx1) {
                BillingLog.debugWithError("", aEx1);

                int code = aEx1.getErrorCode();
                String msg = aEx1.getMessage();
                if (listener != null) {
                    listener.handleResult(code, msg, null);
                }
            } catch (Throwable aEx2) {
                BillingLog.debugWithError("", aEx2);

                String message = SdkUtils.getLocalizedError(500);

                if (listener != null) {
                    listener.handleResult(500, message, null);
                }
            }

            BillingLog.debug("calling install payment");
        }
    }

    /**
     * query plugin installation status
     * 
     * @param payMethodId
     *            method id
     */
    protected final boolean isPluginInstalled(String payMethodId) {
        return pluginManager.isInstalled(payMethodId);
    }

    /**
     * <p>
     * pay method, pay for an item with a given item id, product name, body,
     * price, custom info and listener.
     * </p>
     * 
     * @param itemId
     *            item id
     * @param product
     *            product name
     * @param body
     *            product body
     * @param price
     *            price
     * @param params
     *            custom info
     * @param listener
     *            pay result listener
     */
    
    public final void pay(String itemId, String product, String body, double price, Map<String, String> params, ResultListener listener) {
        BillingLog.debug("calling Specification.pay()");

        if (listener == null) {
        	Log.d("Sony", "resultListener=null,return directly.");
            BillingLog.debug("resultListener=null,return directly.");
            return;
        }

        // check params
		 if (!(OrderValidator.getInstance().validate(this.cpId, this.productId, itemId, product, body, price, listener))) {
			Log.d("Sony", "params not valid,return directly.");
            BillingLog.debug("params not valid,return directly.");
            return;
		}

        // pay() is refused with 9999 until query() has run once for this cp and product.
        if (!configured) {
            listener.handleResult(9999, SdkUtils.getLocalizedError(9999), null);
            return;
        }

        // Paying is refused while a query is running, so order statuses are not changed by both at
        // once.
        if (querying.get()) {
            listener.handleResult(480,
                    SdkUtils.getLocalizedError(480), null);

            BillingLog.debug("in querying, exit paying");
            return;
        }
        // is processing, send message
        Message.obtain(handler, 2561, processingMessage).sendToTarget();

        String cpIdTemp = this.cpId;
        String productIdTemp = this.productId;
        
        Order[] currentOrders = orderStore.findOrdersByItem2(itemId);
        if (BillingLog.isDebugging()) {
            BillingLog.debug("get orders' number for same itemId: " + ((currentOrders == null) ? 0 : currentOrders.length));
        }

        // query found order
        this.orderService.prepareOrderAsync(cpIdTemp, productIdTemp, currentOrders, itemId, 
        		new PayAfterQueryCallback(this, itemId, product, body, price, params, listener, cpIdTemp, productIdTemp, currentOrders));
    }

    /**
     * query PlayNow orders
     * 
     * @param listener
     *            result callback listener
     */
    public final void query(ResultListener listener) {
        BillingLog.debug("calling Specification.query()");

        if (listener == null) {
            BillingLog.debug("resultListener==null,return directly.");
            return;
        }

        if (this.cpId == null || this.productId == null) {
            BillingLog.debug("product ID OR mCpId is NULL");
            return;
        }

        if (!configured) {
            // The flag is set and stored before the account check, so the check starts at most
            // once for this cp and product, and only when isFirstUsed returns false.
            configured = true;
            orderStore.setFlag(this.cpId, this.productId);

            final boolean isUsed = orderStore.isFirstUsed();

            if (!isUsed) {
                new ValidateAccountThread(this.orderService, this.queryCallback, this.cpId, this.productId, this.billingFactory
                        .getSdkUtils()).start();
            }
        }

        if (querying.get()) {
            BillingLog.debug("still in querying,return directly.");
            return;
        }

        // The flag is cleared outside this method; if it were never cleared, every later query and
        // pay would be refused.
        querying.set(true);

        Order[] orders = orderStore.findOrders();

        this.orderService.queryOrdersAsync(orders, new QueryCallback(this, listener, orders));
    }

    /**
     * Show payment method list dialog to user for him to select payment method
     * 
     * @param product
     *            product name
     * @param body
     *            product body
     * @param itemId
     *            product id
     * @param orderId
     *            order id
     * @param productId
     *            product ID
     * @param price
     *            price
     * @param params
     *            custom info
     * @param listener
     *            result callback listener
     * @param supportChannels
     *            supported payment methods
     */
    protected final void showChoicePayMentDialogAndPay(String product, String body, String itemId, String orderId, String productId, double price, Map<String, String> params, ResultListener listener,
            String[] supportChannels)
    {
        PaymentSelector paymentSelector = new PaymentSelector(this.activity);

        PluginInfo[] plugins = ServiceFinder.findPlugins(supportChannels);

        if ((plugins == null) || (plugins.length == 0)) {
            String msg = SdkUtils.getLocalizedError(492);
            if (listener != null) {
                listener.handleResult(492, msg, null);
            }

            return;
        }

        paymentSelector.showSelector(plugins, orderId, price, new PaymentRequest(this, product, body, itemId,
                orderId, productId, price, params, listener));
    }
}
