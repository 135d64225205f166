/*
 * Receives the checkout page's result fields on the main thread.
 */
package com.dorlera.cashfreesdk.bridge.js;

import java.util.Map;

public interface PaymentJSListener {
    void onPaymentResult(Map<String, String> result);
}
