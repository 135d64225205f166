/*
 * Stand-in for the Google Pay in-app client, which no registry here serves: see PaymentsClient.
 */
package com.google.android.apps.nbu.paisa.inapp.client.api;

public class Wallet {
    public static PaymentsClient getPaymentsClient() {
        return new PaymentsClient();
    }
}
