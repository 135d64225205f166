/*
 * Runs each gateway call on its own new thread with its own connection, so concurrent calls can
 * finish in any order and share no state. post writes the encoded params, reads either the input
 * stream or the error stream, and posts the outcome to the main looper. endpoint picks the URL by
 * stage, and the toMap helpers flatten Bundles and JSON into the string maps that encode writes.
 */
package com.dorlera.cashfreesdk.api.client.request;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.dorlera.cashfreesdk.R;

import lombok.SneakyThrows;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Scanner;

/**
 * Form-encoded POST to the payment gateway on a background thread. The answer is delivered on the
 * main thread: a body of a 2xx/3xx answer to the ResponseListener, anything else (the gateway's
 * message, or the connection's error) to the ErrorListener.
 */
public class ApiRequest {

    /**
     * Sends UPI analytics to the gateway's analytics endpoint for the environment.
     */
    public void send(Context context, String environment, Map<String, String> params,
                     ResponseListener responseListener, ErrorListener errorListener) {
        post(endpoint(context, environment, R.string.endpoint_analytics_prod, R.string.endpoint_analytics_test),
                params, null, responseListener, errorListener);
    }

    public void post(final String url, final Map<String, String> params, final String token,
                     final ResponseListener responseListener, final ErrorListener errorListener) {
        // The handler is created on the calling thread but bound to the main looper, so the
        // callbacks run on the main thread whichever thread called post.
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            boolean ok;
            String body;
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                if (token != null) {
                    connection.setRequestProperty("Authorization", "Bearer " + token);
                }
                OutputStream out = connection.getOutputStream();
                out.write(encode(params).getBytes("UTF-8"));
                out.close();
                // getResponseCode throws IOException when no answer arrives, and the catch below
                // reports that like a failed connect.
                ok = connection.getResponseCode() < 400;
                // getErrorStream can be null, for example when the error has no body; read turns
                // that into an empty message.
                body = read(ok ? connection.getInputStream() : connection.getErrorStream());
            } catch (IOException e) {
                ok = false;
                body = e.toString();
            }
            final boolean success = ok;
            final String answer = body;
            mainHandler.post(() -> {
                if (!success) {
                    errorListener.onError(answer);
                    return;
                }
                try {
                    responseListener.onResponse(answer);
                } catch (JSONException e) {
                    errorListener.onError(e.getMessage());
                }
            });
        }).start();
    }

    /**
     * PROD selects the production endpoint, and any other environment the test one.
     */
    public static String endpoint(Context context, String environment, int prodEndpoint, int testEndpoint) {
        // "PROD".equals also accepts a null environment, which then picks the test endpoint.
        return context.getString("PROD".equals(environment) ? prodEndpoint : testEndpoint);
    }

    /**
     * SneakyThrows rethrows the checked UnsupportedEncodingException without declaring it; Java
     * always supports UTF-8, so it does not arise.
     */
    @SneakyThrows
    public static String encode(Map<String, String> params) {
        StringBuilder body = new StringBuilder();
        for (Map.Entry<String, String> entry : params.entrySet()) {
            // The ampersand goes before every entry but the first, so {a=1, b=x y} gives
            // a=1&b=x+y; HashMap order may put b first.
            if (body.length() > 0) body.append('&');
            body.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=')
                    .append(URLEncoder.encode(entry.getValue() == null ? "" : entry.getValue(), "UTF-8"));
        }
        return body.toString();
    }

    public static Map<String, String> toMap(Bundle bundle) {
        Map<String, String> map = new HashMap<>();
        for (String key : bundle.keySet()) {
            Object value = bundle.get(key);
            // Null values are dropped and the others become their toString, so a Boolean extra
            // true becomes "true".
            if (value != null) map.put(key, value.toString());
        }
        return map;
    }

    public static Map<String, String> toMap(JSONObject json) throws JSONException {
        Map<String, String> map = new HashMap<>();
        for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
            String key = keys.next();
            map.put(key, json.getString(key));
        }
        return map;
    }

    private static String read(InputStream in) {
        if (in == null) return "";
        // The \A delimiter matches only at the start of input, so next returns the whole stream as
        // one token; an empty stream has no token and gives "".
        Scanner scanner = new Scanner(in, "UTF-8").useDelimiter("\\A");
        return scanner.hasNext() ? scanner.next() : "";
    }
}
