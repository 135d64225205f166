/*
 * Acts as the merchant app in tests. pay hands the order, token and mode to a PaymentSession in
 * the TEST environment, and onActivityResult copies every returned extra into result.
 */
package com.dorlera.cashfreesdk.example;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.dorlera.cashfreesdk.PaymentSession;
import com.dorlera.cashfreesdk.state.CheckoutConstants;

import java.util.Map;
import java.util.TreeMap;

/**
 * A merchant's screen: starts a payment through PaymentSession and prints the result it gets back.
 */
public class MerchantActivity extends Activity {
    /**
     * TreeMap keeps the keys sorted, so the printed result lists its fields in a stable order.
     */
    public final Map<String, String> result = new TreeMap<>();

    public void pay(Map<String, String> order, String token, CheckoutConstants.PaymentMode mode) {
        new PaymentSession(order, token, "TEST").start(this, mode);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Answers with another request code, or with no data, are ignored. Every extra is read as
        // a string.
        if (requestCode == CheckoutConstants.requestCode && data != null) {
            Bundle extras = data.getExtras();
            for (String key : extras.keySet()) {
                result.put(key, extras.getString(key));
            }
            System.out.println("Payment result: " + result);
        }
    }
}
