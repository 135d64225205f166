/*
 * Relays the OTP page's JavaScript calls to an SMSBridgeListener. Each call is posted to the main
 * looper, because the page calls in on a WebView background thread where views must not be
 * touched.
 */
package com.dorlera.cashfreesdk.bridge.js;

import android.os.Handler;
import android.os.Looper;
import android.webkit.JavascriptInterface;

/**
 * Called by the bank's OTP page as SMSBridge.showOTPUI(timeout, timer) and SMSBridge.hideActionUI().
 * The calls reach the listener on the main thread.
 */
public class SMSBridge {
    private final SMSBridgeListener listener;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public SMSBridge(SMSBridgeListener listener) {
        this.listener = listener;
    }

    @JavascriptInterface
    public void showOTPUI(final int timeout, final int timer) {
        mainHandler.post(() -> listener.showOTPUI(timeout, timer));
    }

    @JavascriptInterface
    public void hideActionUI() {
        mainHandler.post(() -> listener.hideActionUI());
    }
}
