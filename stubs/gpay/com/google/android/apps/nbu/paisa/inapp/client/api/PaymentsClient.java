/*
 * Stand-in for the Google Pay in-app client, which no registry here serves: only the members that
 * GooglePayActivity calls. The Google Pay app is reached with a UPI intent for its package.
 */
package com.google.android.apps.nbu.paisa.inapp.client.api;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.security.NoSuchAlgorithmException;

public class PaymentsClient {
    public static final String GOOGLE_PAY_PACKAGE = "com.google.android.apps.nbu.paisa.user";

    /**
     * Ready when the Google Pay app is installed and resolves the request.
     */
    public Task<Boolean> isReadyToPay(Activity activity, String request) throws NoSuchAlgorithmException {
        return Tasks.forResult(!activity.getPackageManager().queryIntentActivities(payIntent(request), 0).isEmpty());
    }

    /**
     * Starts the Google Pay app with the payment data request; its answer comes to the activity's
     * onActivityResult under requestCode.
     */
    public void loadPaymentData(Activity activity, String paymentDataRequest, int requestCode) {
        activity.startActivityForResult(payIntent(paymentDataRequest), requestCode);
    }

    private static Intent payIntent(String request) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse("upi://pay"))
                .setPackage(GOOGLE_PAY_PACKAGE)
                .putExtra("paymentDataRequest", request);
    }
}
