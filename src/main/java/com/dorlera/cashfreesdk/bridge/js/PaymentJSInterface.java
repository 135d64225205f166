/*
 * Turns the checkout page's JSON result into a string map and passes it to a PaymentJSListener on
 * the main thread.
 */
package com.dorlera.cashfreesdk.bridge.js;

import android.os.Handler;
import android.os.Looper;
import android.webkit.JavascriptInterface;

import com.dorlera.cashfreesdk.api.client.request.ApiRequest;
import com.dorlera.cashfreesdk.state.CashfreeLogger;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Map;

/**
 * Called by the checkout page as PaymentJSInterface.onPaymentResult(json) with the result fields
 * (txStatus, orderId, orderAmount, referenceId, txMsg, ...). The listener gets them on the main
 * thread.
 */
public class PaymentJSInterface {
    private final PaymentJSListener listener;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public PaymentJSInterface(PaymentJSListener listener) {
        this.listener = listener;
    }

    @JavascriptInterface
    public void onPaymentResult(String resultJson) {
        try {
            // Parsing happens on the page's bridge thread before the post, so only a readable
            // result is ever delivered.
            final Map<String, String> result = ApiRequest.toMap(new JSONObject(resultJson));
            mainHandler.post(() -> listener.onPaymentResult(result));
        } catch (JSONException e) {
            CashfreeLogger.log("PaymentJSInterface", "Unreadable payment result: " + e.getMessage());
        }
    }
}
