/*
 * Stand-in for the SDK server, the game's backend (not rebuilt here): a small HTTP server on
 * loopback that answers the pay and QR-code APIs that the SDK posts to, from what it is sent.
 * Each answer is {"code":1000,"msg":...,"data":{...}} on success, another code and msg otherwise,
 * and a body whose sign does not match (the values in key order and the shared constant, MD5, as
 * HttpRequest makes it) is refused. It keeps every request it receives, for whoever started it.
 * Start it from code with new SdkServer(port) (0 for any free port) and put url() into the init
 * json's srvUrl, or alone with: mvn -q exec:java -Dexec.mainClass=sdkserver.SdkServer -Dexec.args=8765
 */
package sdkserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

public class SdkServer {
    private static final String SIGN_KEY = "SIGN_SECRET_PLACEHOLDER";

    /** One request as it arrived: method, path, query, Authorization header and JSON body. */
    public static class Request {
        public final String method;
        public final String path;
        public final String query;
        public final String authorization;
        public final JsonObject body;

        Request(String method, String path, String query, String authorization, JsonObject body) {
            this.method = method;
            this.path = path;
            this.query = query;
            this.authorization = authorization;
            this.body = body;
        }

        @Override
        public String toString() {
            return method + " " + path + (query == null ? "" : "?" + query) + " " + body;
        }
    }

    private static class Order {
        final String productId;
        final String payload;
        boolean verified;

        Order(String productId, String payload) {
            this.productId = productId;
            this.payload = payload;
        }
    }

    private final HttpServer server;
    private final List<Request> received = new CopyOnWriteArrayList<>();
    private final Map<String, Order> orders = new ConcurrentHashMap<>();
    /** payload (the game's item uid) of each verified order, with that order's id */
    private final Map<String, String> paidPayloads = new ConcurrentHashMap<>();
    private final Set<String> scannedCodes = ConcurrentHashMap.newKeySet();
    private final AtomicLong orderCount = new AtomicLong();

    public SdkServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public static void main(String[] args) throws IOException {
        SdkServer sdkServer = new SdkServer(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("SDK server stand-in at " + sdkServer.url());
    }

    public String url() {
        return "http://localhost:" + server.getAddress().getPort() + "/";
    }

    public List<Request> received() {
        return received;
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String text = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        JsonObject body = text.isEmpty() ? new JsonObject() : JsonParser.parseString(text).getAsJsonObject();
        String path = exchange.getRequestURI().getPath().replaceFirst("^/+", "");
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        Request request = new Request(exchange.getRequestMethod(), path, exchange.getRequestURI().getRawQuery(), authorization, body);
        received.add(request);
        System.out.println("SDK server received " + request);

        int status = 200;
        JsonObject answer;
        if (!"POST".equals(request.method) || !path.startsWith("api/v1/")) {
            status = 404;
            answer = answer(404, "no such api: " + path, null);
        } else if (!signed(body)) {
            answer = answer(1001, "bad sign", null);
        } else if (!path.endsWith("/verify") && (authorization == null || !authorization.matches("Bearer \\S+"))) {
            answer = answer(1002, "unauthorized", null);
        } else {
            answer = answer(path, body);
        }
        byte[] bytes = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json;charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private JsonObject answer(String path, JsonObject body) {
        JsonObject data = new JsonObject();
        switch (path) {
            case "api/v1/pay/google/order": {
                String productId = string(body, "product_id");
                if (productId.isEmpty() || string(body, "price").isEmpty() || string(body, "currency").isEmpty()) {
                    return answer(1003, "missing product_id, price or currency", null);
                }
                String payload = string(body, "payload");
                String paidOrder = paidPayloads.get(payload);
                if (!payload.isEmpty() && paidOrder != null) {
                    data.addProperty("order_id", paidOrder);
                    data.addProperty("can_pay", false);
                    return answer(1000, "already paid", data);
                }
                String orderId = "GP" + System.currentTimeMillis() + "-" + orderCount.incrementAndGet();
                orders.put(orderId, new Order(productId, payload));
                data.addProperty("order_id", orderId);
                data.addProperty("can_pay", true);
                return answer(1000, "ok", data);
            }
            case "api/v1/pay/google/verify": {
                String orderId = string(body, "order_id");
                Order order = orders.get(orderId);
                if (order == null || string(body, "token").isEmpty() || !order.productId.equals(string(body, "product_id"))) {
                    return answer(1004, "no such order", null);
                }
                synchronized (order) {
                    if (order.verified) {
                        return answer(1029, "order already verified", null);
                    }
                    order.verified = true;
                }
                if (!order.payload.isEmpty()) {
                    paidPayloads.put(order.payload, orderId);
                }
                data.addProperty("order_id", orderId);
                return answer(1000, "ok", data);
            }
            case "api/v1/qrCode/scan":
            case "api/v1/qrCode/login":
            case "api/v1/qrCode/cancel": {
                String qrCode = string(body, "qrCode");
                if (qrCode.isEmpty()) {
                    return answer(1003, "missing qrCode", null);
                }
                if (path.endsWith("/scan")) {
                    scannedCodes.add(qrCode);
                } else if (!scannedCodes.remove(qrCode)) {
                    return answer(1005, "qrCode was not scanned", null);
                }
                data.addProperty("qrCode", qrCode);
                return answer(1000, "ok", data);
            }
            default:
                return answer(404, "no such api: " + path, null);
        }
    }

    private static JsonObject answer(int code, String msg, JsonObject data) {
        JsonObject answer = new JsonObject();
        answer.addProperty("code", code);
        answer.addProperty("msg", msg);
        if (data != null) {
            answer.add("data", data);
        }
        return answer;
    }

    private static String string(JsonObject body, String key) {
        JsonElement element = body.get(key);
        return element == null || element.isJsonNull() ? "" : element.getAsString();
    }

    private static boolean signed(JsonObject body) {
        if (!body.has("sign")) {
            return false;
        }
        TreeMap<String, String> values = new TreeMap<>();
        for (String key : body.keySet()) {
            if (!key.equals("sign")) {
                values.put(key, body.get(key).getAsString());
            }
        }
        StringBuilder sb = new StringBuilder();
        values.values().forEach(sb::append);
        sb.append(SIGN_KEY);
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(sb.toString().getBytes(StandardCharsets.UTF_8));
            return String.format("%032x", new BigInteger(1, digest)).equals(body.get("sign").getAsString());
        } catch (Exception e) {
            return false;
        }
    }
}
