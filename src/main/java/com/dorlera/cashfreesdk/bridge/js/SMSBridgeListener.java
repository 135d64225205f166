/*
 * These are the calls an OTP page's bridge delivers, on the main thread.
 */
package com.dorlera.cashfreesdk.bridge.js;

public interface SMSBridgeListener {
    void showOTPUI(int timeout, int timer);

    void hideActionUI();
}
