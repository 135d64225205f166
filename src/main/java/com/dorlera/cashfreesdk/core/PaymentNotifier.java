/*
 * Copies each result entry into a string extra and sets the result with RESULT_OK, even for FAILED
 * or CANCELLED; the outcome itself is in txStatus.
 */
package com.dorlera.cashfreesdk.core;

import android.app.Activity;
import android.content.Intent;

import java.util.Map;

/**
 * Hands the payment result to the merchant's app as the screen's result extras.
 */
public class PaymentNotifier {
    public void notifyResult(Activity activity, Map<String, String> result) {
        Intent data = new Intent();
        for (Map.Entry<String, String> entry : result.entrySet()) {
            data.putExtra(entry.getKey(), entry.getValue());
        }
        activity.setResult(Activity.RESULT_OK, data);
    }
}
