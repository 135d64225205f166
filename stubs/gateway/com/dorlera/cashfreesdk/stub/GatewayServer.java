/*
 * Stand-in for the payment gateway server, which can't be had here: a small HTTP server on a free
 * loopback port that keeps orders and transactions in memory and computes every answer from the
 * request. The test build's resources point the TEST endpoints at http://gateway.test/..., and
 * start() makes this server the HTTP proxy that reaches it.
 */
package com.dorlera.cashfreesdk.stub;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

public class GatewayServer {
    /** The gateway's merchant accounts: appId to the merchant's name. */
    public final Map<String, String> merchantNames = new ConcurrentHashMap<>();
    /** transactionId to the init request, its token and txStatus. */
    public final Map<String, Map<String, String>> transactions = new ConcurrentHashMap<>();
    public final List<Map<String, String>> analytics = new CopyOnWriteArrayList<>();
    private final AtomicInteger nextId = new AtomicInteger();
    private final HttpServer server;

    interface Endpoint {
        String answer(Map<String, String> form, String token) throws Exception;
    }

    private GatewayServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        route("/init", this::init);
        route("/verify", (form, token) -> verify(form));
        route("/analytics", (form, token) -> {
            analytics.add(form);
            return "{}";
        });
        route("/amazonpay", this::amazonPay);
        server.start();
    }

    public static GatewayServer start() throws IOException {
        GatewayServer gateway = new GatewayServer();
        System.setProperty("http.proxyHost", gateway.server.getAddress().getHostString());
        System.setProperty("http.proxyPort", String.valueOf(gateway.server.getAddress().getPort()));
        return gateway;
    }

    /** What the payer's app does: settles the transaction SUCCESS or FAILED. */
    public void settle(String transactionId, String status) {
        transactions.get(transactionId).put("txStatus", status);
    }

    private void route(String path, Endpoint endpoint) {
        server.createContext(path, exchange -> {
            int code = 200;
            String body;
            try {
                String query = exchange.getRequestURI().getRawQuery();
                String form = query != null ? query : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                String auth = exchange.getRequestHeaders().getFirst("Authorization");
                body = endpoint.answer(parse(form), auth == null ? null : auth.replaceFirst("^Bearer ", ""));
            } catch (IllegalArgumentException e) {
                code = 400;
                body = e.getMessage();
            } catch (Exception e) {
                code = 500;
                body = e.toString();
            }
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(code, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
    }

    private String init(Map<String, String> form, String token) throws Exception {
        String appId = required(form, "appId");
        String amount = required(form, "orderAmount");
        required(form, "orderId");
        if (token == null) throw new IllegalArgumentException("Missing token");
        if (!amount.matches("\\d+(\\.\\d\\d?)?") || Double.parseDouble(amount) <= 0) {
            throw new IllegalArgumentException("Invalid orderAmount: " + amount);
        }
        String id = "TX" + nextId.incrementAndGet();
        Map<String, String> transaction = new HashMap<>(form);
        transaction.put("token", token);
        transaction.put("txStatus", "PENDING");
        transactions.put(id, transaction);

        String name = merchantNames.get(appId);
        String payee = appId.toLowerCase() + "@gateway";
        String payLink = "upi://pay?pa=" + payee + "&am=" + amount + "&tr=" + id + "&cu=INR";
        JSONObject answer = new JSONObject().put("transactionId", id);
        switch (form.getOrDefault("paymentMode", "")) {
            case "UPI":
                return answer.put("payLink", payLink).toString();
            case "GPAY":
                JSONObject upi = new JSONObject().put("type", "UPI").put("parameters", new JSONObject()
                        .put("payeeVpa", payee).put("payeeName", name).put("transactionReferenceId", id));
                return answer.put("gpay", new JSONObject().put("apiVersion", 2).put("apiVersionMinor", 0)
                        .put("allowedPaymentMethods", new JSONArray().put(upi))
                        .put("transactionInfo", new JSONObject().put("totalPrice", amount).put("currencyCode", "INR"))
                        .toString()).toString();
            case "PHONE_PE":
                return answer.put("data", new JSONObject().put("data", new JSONObject().put("redirectURL", payLink))).toString();
            case "AMAZON":
                // Without a merchant account for the appId the answer has no merchantName.
                return answer.put("merchantName", name).toString();
            default:
                throw new IllegalArgumentException("Unsupported paymentMode");
        }
    }

    private String verify(Map<String, String> form) throws Exception {
        Map<String, String> transaction = transaction(form);
        String status = transaction.get("txStatus");
        return new JSONObject().put("txStatus", status).put("orderId", transaction.get("orderId"))
                .put("orderAmount", transaction.get("orderAmount")).put("referenceId", form.get("transactionId"))
                .put("paymentMode", transaction.get("paymentMode")).put("txMsg", "Transaction " + status.toLowerCase())
                .toString();
    }

    /** The Amazon Pay page: settles the transaction SUCCESS for the order's own appId and token. */
    private String amazonPay(Map<String, String> form, String token) {
        Map<String, String> transaction = transaction(form);
        boolean authorised = transaction.get("appId").equals(form.get("appId")) && transaction.get("token").equals(token);
        transaction.put("txStatus", authorised ? "SUCCESS" : "FAILED");
        return "<html><body>Amazon Pay: " + transaction.get("txStatus") + "</body></html>";
    }

    private Map<String, String> transaction(Map<String, String> form) {
        Map<String, String> transaction = transactions.get(required(form, "transactionId"));
        if (transaction == null) throw new IllegalArgumentException("Unknown transaction");
        return transaction;
    }

    private static String required(Map<String, String> form, String key) {
        String value = form.get(key);
        if (value == null || value.isEmpty()) throw new IllegalArgumentException("Missing " + key);
        return value;
    }

    private static Map<String, String> parse(String form) {
        Map<String, String> fields = new HashMap<>();
        for (String pair : form.split("&")) {
            String[] parts = pair.split("=", 2);
            if (parts.length == 2) {
                fields.put(URLDecoder.decode(parts[0], StandardCharsets.UTF_8), URLDecoder.decode(parts[1], StandardCharsets.UTF_8));
            }
        }
        return fields;
    }
}
