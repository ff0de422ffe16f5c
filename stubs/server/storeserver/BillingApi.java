package storeserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for the store's billing server: the paths under /billing/ of m.store.example that the
 * payment library com.draratro.playnow.android.billing calls (create order, query orders, notify
 * orders, order relations, payments, first-use notice). It keeps its orders in memory. No payment
 * ever reaches it, so every order it creates stays unpaid and is reported with status 2.
 * Replies are {"retCode":200,"data":...}; a missing or bad parameter gives retCode 400.
 */
public class BillingApi implements HttpHandler {
    /** The payment methods offered for every product: "0", Alipay. */
    static final String PAYMENTS = "0";

    private final Map<String, Map<String, String>> orders = new LinkedHashMap<>();
    private final Set<String> notified = new HashSet<>();
    private final Set<String> firstUses = new HashSet<>();
    private final String runId = Long.toString(System.currentTimeMillis(), 36);

    public synchronized void handle(HttpExchange exchange) throws IOException {
        Map<String, String> p = new HashMap<>();
        String query = exchange.getRequestURI().getRawQuery();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                p.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        String path = exchange.getRequestURI().getPath().substring("/billing/".length());
        String data;
        if (path.equals("createOrder") && has(p, "cp", "product", "item", "subject", "body", "fee", "payment", "imei")) {
            data = createOrder(p);
        } else if (path.equals("queryOrders") && has(p, "out_trade_no")) {
            data = list(known(p.get("out_trade_no")));
        } else if (path.equals("notifyOrders") && has(p, "out_trade_no")) {
            List<String> tradeNos = known(p.get("out_trade_no"));
            notified.addAll(tradeNos);
            data = quote("out_trade_no=" + String.join(",", tradeNos));
        } else if (path.equals("queryOrderRelations") && has(p, "cp", "product", "item", "imei")) {
            List<String> related = new ArrayList<>();
            for (Map<String, String> order : orders.values()) {
                String tradeNo = order.get("out_trade_no");
                if (!notified.contains(tradeNo) && order.get("cp").equals(p.get("cp")) && order.get("product").equals(p.get("product"))
                        && order.get("item").equals(p.get("item")) && order.get("imei").equals(p.get("imei"))) {
                    related.add(tradeNo);
                }
            }
            data = list(related);
        } else if (path.equals("queryPayments") && has(p, "cp", "product")) {
            data = quote("payment=" + PAYMENTS);
        } else if (path.equals("notifyFirstUse") && has(p, "cp", "product", "imei")) {
            firstUses.add(p.get("cp") + "/" + p.get("product") + "/" + p.get("imei"));
            data = "\"\"";
        } else if (path.matches("createOrder|queryOrders|notifyOrders|queryOrderRelations|queryPayments|notifyFirstUse")) {
            data = null;
        } else {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        byte[] body = ("{\"retCode\":" + (data == null ? 400 : 200) + ",\"data\":" + data + "}").getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** The bill data the payment app is handed: key="value" pairs joined by '&'. */
    private String createOrder(Map<String, String> p) {
        double fee;
        try {
            fee = Double.parseDouble(p.get("fee"));
        } catch (NumberFormatException e) {
            return null;
        }
        if (!(fee > 0) || !List.of(PAYMENTS.split(",")).contains(p.get("payment"))) {
            return null;
        }
        String tradeNo = runId + "-" + (orders.size() + 1);
        Map<String, String> order = new LinkedHashMap<>(p);
        order.put("fee", String.valueOf(fee));
        order.put("out_trade_no", tradeNo);
        orders.put(tradeNo, order);
        return quote("out_trade_no=\"" + tradeNo + "\"&inner_trade_no=\"inner-" + tradeNo + "\"&subject=\"" + p.get("subject")
                + "\"&body=\"" + p.get("body") + "\"&total_fee=\"" + fee + "\"&payment=\"" + p.get("payment") + "\"");
    }

    private List<String> known(String tradeNos) {
        List<String> known = new ArrayList<>();
        for (String tradeNo : tradeNos.split(",")) {
            if (orders.containsKey(tradeNo)) {
                known.add(tradeNo);
            }
        }
        return known;
    }

    /** {"total":n,"orders":[...]}; no order has a payment, so each has status 2. */
    private String list(List<String> tradeNos) {
        List<String> items = new ArrayList<>();
        for (String tradeNo : tradeNos) {
            Map<String, String> order = orders.get(tradeNo);
            items.add("{\"cpId\":" + quote(order.get("cp")) + ",\"productId\":" + quote(order.get("product")) + ",\"itemId\":"
                    + quote(order.get("item")) + ",\"subject\":" + quote(order.get("subject")) + ",\"orderBody\":"
                    + quote(order.get("body")) + ",\"fee\":" + order.get("fee") + ",\"outTradeNo\":" + quote(tradeNo) + ",\"status\":2}");
        }
        return "{\"total\":" + items.size() + ",\"orders\":[" + String.join(",", items) + "]}";
    }

    private static boolean has(Map<String, String> p, String... names) {
        for (String name : names) {
            if (p.get(name) == null || p.get(name).isEmpty()) {
                return false;
            }
        }
        return true;
    }

    private static String quote(String s) {
        StringBuilder json = new StringBuilder("\"");
        for (char c : s.toCharArray()) {
            if (c == '"' || c == '\\') {
                json.append('\\').append(c);
            } else if (c < ' ') {
                json.append(String.format("\\u%04x", (int) c));
            } else {
                json.append(c);
            }
        }
        return json.append('"').toString();
    }
}
