/*
 * Relays the net banking page's JavaScript calls to an NBBridgeListener. The page calls in on a
 * WebView background thread, so each method only posts the call to the main looper, where the
 * listener may touch views. The calls run there in the order they were posted.
 */
package com.dorlera.cashfreesdk.bridge.js;

import android.os.Handler;
import android.os.Looper;
import android.webkit.JavascriptInterface;

/**
 * Called by a net banking login page as NBBridge.showCustIdUI(customerID),
 * NBBridge.onCustIDValueChange(customerID), NBBridge.loginTriggered() and NBBridge.hideActionUI().
 * The calls reach the listener on the main thread.
 */
public class NBBridge {
    private final NBBridgeListener listener;
    /**
     * The handler is bound to the main looper whatever thread builds the bridge.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public NBBridge(NBBridgeListener listener) {
        this.listener = listener;
    }

    @JavascriptInterface
    public void showCustIdUI(final String customerID) {
        mainHandler.post(() -> listener.showCustIdUI(customerID));
    }

    @JavascriptInterface
    public void onCustIDValueChange(final String customerID) {
        mainHandler.post(() -> listener.onCustIDValueChange(customerID));
    }

    @JavascriptInterface
    public void loginTriggered() {
        mainHandler.post(() -> listener.loginTriggered());
    }

    @JavascriptInterface
    public void hideActionUI() {
        mainHandler.post(() -> listener.hideActionUI());
    }
}
