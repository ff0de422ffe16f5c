package storeserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the store's server, which cannot be had: the app names it as m.store.example,
 * m.shop.example and m.musicstore.example, and stubs/hosts points these at 127.0.0.1. One server on
 * 127.0.0.1:80 answers all three: the store API at /ServerApi.ashx (POST with the body
 * HttpRequestManager.getParams writes, or GET with it as the query string), the sign-in and ad
 * pages, the help and news pages, and the files (images, APKs, music) with Range. Store computes
 * every answer from stubs/data and from what earlier requests stored.
 */
public final class StoreServer {

    /** The keys whose values HttpRequestManager.getParams URL-encodes; the others come raw. */
    private static final List<String> ENCODED = Arrays.asList("comment", "keyword", "Message",
            "SonySelectID", "userName", "SonySelectId", "UserName");

    private static final Pattern RANGE = Pattern.compile("bytes=(\\d+)-(\\d*)");

    private static HttpServer server;

    private static Store running;

    private StoreServer() {
    }

    /** Starts the server once per JVM (data from stubs/data under the working directory). */
    public static synchronized HttpServer start() {
        Object copy = callRunningCopy("start");
        if (copy != null) {
            return (HttpServer) copy;
        }
        if (server == null) {
            try {
                Store store = new Store(Paths.get("stubs/data"));
                running = store;
                HttpServer created = HttpServer.create(
                        new InetSocketAddress(InetAddress.getLoopbackAddress(), 80), 0);
                created.createContext("/", exchange -> handle(store, exchange));
                created.createContext("/billing/", new BillingApi());
                created.setExecutor(Executors.newCachedThreadPool(task -> {
                    Thread thread = new Thread(task, "storeserver");
                    thread.setDaemon(true);
                    return thread;
                }));
                created.start();
                server = created;
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        return server;
    }

    /** The logs the app sent (log.addInfo), oldest first: each its Type and its Message's fields. */
    @SuppressWarnings("unchecked")
    public static synchronized List<Map<String, String>> logs() {
        Object copy = callRunningCopy("logs");
        return copy != null ? (List<Map<String, String>>) copy : running.logs();
    }

    /**
     * Under Robolectric each sandbox loads its own copy of this class: the copy of the application
     * class loader runs the one server of the JVM. Calls the method there; null where this is it.
     */
    private static Object callRunningCopy(String method) {
        ClassLoader application = ClassLoader.getSystemClassLoader();
        if (StoreServer.class.getClassLoader() != application) {
            try {
                return application.loadClass(StoreServer.class.getName()).getMethod(method).invoke(null);
            } catch (ClassNotFoundException e) {
                // not on the application class path: this copy runs it
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
        return null;
    }

    /** Runs the server alone, e.g. to try it with curl. */
    public static void main(String[] args) {
        start();
        System.out.println("storeserver: listening on 127.0.0.1:80");
    }

    private static void handle(Store store, HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getRawPath();
            Object answer;
            if (path.equals("/ServerApi.ashx")) {
                boolean post = "POST".equals(exchange.getRequestMethod());
                String params = post ? new String(exchange.getRequestBody().readAllBytes(),
                        StandardCharsets.UTF_8) : exchange.getRequestURI().getRawQuery();
                answer = store.api(parse(params, !post));
            } else {
                answer = store.get(path);
            }
            if (answer == null) {
                send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
            } else if (answer instanceof Map) {
                send(exchange, 200, "application/json; charset=utf-8",
                        json(answer).getBytes(StandardCharsets.UTF_8));
            } else if (answer instanceof String) {
                send(exchange, 200, "text/html; charset=utf-8",
                        ((String) answer).getBytes(StandardCharsets.UTF_8));
            } else {
                sendFile(exchange, path, (byte[]) answer);
            }
        } catch (Exception e) {
            e.printStackTrace();
            send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        } finally {
            exchange.close();
        }
    }

    /**
     * Splits k=v&... on '&' and the first '='. A body decodes only the seven keys the client
     * encodes; a URL (GET) has had the others percent-encoded on the way, so all are decoded.
     */
    static Map<String, String> parse(String params, boolean all) {
        Map<String, String> map = new HashMap<String, String>();
        for (String pair : params == null ? new String[0] : params.split("&")) {
            int equals = pair.indexOf('=');
            if (equals > 0) {
                String key = pair.substring(0, equals);
                String value = pair.substring(equals + 1);
                if (all || ENCODED.contains(key)) {
                    value = URLDecoder.decode(value, StandardCharsets.UTF_8);
                }
                map.put(key, value);
            }
        }
        return map;
    }

    private static void sendFile(HttpExchange exchange, String path, byte[] file) throws IOException {
        String extension = path.substring(path.lastIndexOf('.') + 1);
        String type = extension.equals("png") ? "image/png" : extension.equals("apk")
                ? "application/vnd.android.package-archive" : extension.equals("html")
                ? "text/html; charset=utf-8" : "audio/wav";
        // The download service sends "RANGE: bytes=N-" to resume a file it has N bytes of.
        String range = exchange.getRequestHeaders().getFirst("Range");
        Matcher matcher = range == null ? null : RANGE.matcher(range);
        if (matcher == null || !matcher.matches()) {
            send(exchange, 200, type, file);
            return;
        }
        int from = Integer.parseInt(matcher.group(1));
        int to = matcher.group(2).isEmpty() ? file.length - 1
                : Math.min(Integer.parseInt(matcher.group(2)), file.length - 1);
        if (from > to) {
            exchange.getResponseHeaders().set("Content-Range", "bytes */" + file.length);
            send(exchange, 416, type, new byte[0]);
            return;
        }
        exchange.getResponseHeaders().set("Content-Range",
                "bytes " + from + "-" + to + "/" + file.length);
        send(exchange, 206, type, Arrays.copyOfRange(file, from, to + 1));
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body)
            throws IOException {
        // The length goes in Content-Length: the download service refuses a body without it.
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        exchange.getResponseBody().write(body);
    }

    /** Writes maps, collections, numbers, booleans and strings as JSON. */
    static String json(Object value) {
        StringBuilder out = new StringBuilder();
        write(out, value);
        return out.toString();
    }

    private static void write(StringBuilder out, Object value) {
        String separator = "";
        if (value instanceof Map) {
            out.append('{');
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                out.append(separator);
                write(out, String.valueOf(entry.getKey()));
                out.append(':');
                write(out, entry.getValue());
                separator = ",";
            }
            out.append('}');
        } else if (value instanceof Collection) {
            out.append('[');
            for (Object item : (Collection<?>) value) {
                out.append(separator);
                write(out, item);
                separator = ",";
            }
            out.append(']');
        } else if (value instanceof Number || value instanceof Boolean) {
            out.append(value);
        } else {
            out.append('"');
            for (char c : String.valueOf(value).toCharArray()) {
                if (c == '"' || c == '\\') {
                    out.append('\\').append(c);
                } else if (c < 0x20) {
                    out.append(String.format("\\u%04x", (int) c));
                } else {
                    out.append(c);
                }
            }
            out.append('"');
        }
    }
}
