/*
 * These are the calls a net banking page's bridge delivers, always on the main thread.
 */
package com.dorlera.cashfreesdk.bridge.js;

public interface NBBridgeListener {
    void showCustIdUI(String customerID);

    void onCustIDValueChange(String customerID);

    void loginTriggered();

    void hideActionUI();
}
