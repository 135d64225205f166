/*
 * Stand-in for the Google Pay in-app client, which no registry here serves: see PaymentsClient.
 */
package com.google.android.apps.nbu.paisa.inapp.client.api;

import android.content.Intent;

public class WalletUtils {
    /**
     * The payment data that the Google Pay app put in its result.
     */
    public static String getPaymentDataFromIntent(Intent data) {
        return data.getStringExtra("paymentData");
    }
}
