/*
 * Checks GooglePayActivity. With the app installed, it sends a JSON paymentDataRequest built from
 * the order to that package. After the app answers, the result is the gateway's status for the
 * request's transactionReferenceId. Other tests cover a missing app, RESULT_CANCELED, and the
 * txMsg chosen for RESULT_FIRST_USER answers.
 */
package com.dorlera.cashfreesdk.ui.gpay;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.dorlera.cashfreesdk.PaymentFlowTest;
import com.dorlera.cashfreesdk.state.CheckoutConstants;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

import java.util.Map;

public class GooglePayActivityTest extends PaymentFlowTest {

    /** Starts a Google Pay payment with the app installed and answers with the app's result. */
    private Map<String, String> payAndAnswer(int resultCode, Intent data) {
        // Each call installs the app and starts a fresh activity, so one test can compare several
        // answers.
        installApp("com.google.android.apps.nbu.paisa.user", "Google Pay", 1);
        GooglePayActivity screen = start(CheckoutConstants.PaymentMode.GPAY, GooglePayActivity.class);
        ShadowActivity.IntentForResult launched = nextStarted(screen);
        shadowOf(screen).receiveResult(launched.intent, resultCode, data);
        return resultOf(screen);
    }

    @Test
    public void googlePayPaysAndTheGatewaysStatusReachesTheMerchant() throws Exception {
        installApp("com.google.android.apps.nbu.paisa.user", "Google Pay", 1);
        GooglePayActivity screen = start(CheckoutConstants.PaymentMode.GPAY, GooglePayActivity.class);

        ShadowActivity.IntentForResult launched = nextStarted(screen);
        assertEquals("com.google.android.apps.nbu.paisa.user", launched.intent.getPackage());
        // This launch uses request code 0.
        assertEquals(0, launched.requestCode);
        JSONObject request = new JSONObject(launched.intent.getStringExtra("paymentDataRequest"));
        assertEquals("100.00", request.getJSONObject("transactionInfo").getString("totalPrice"));
        // The UPI parameters sit in the first allowedPaymentMethods entry. Its
        // transactionReferenceId is the id the activity later asks the gateway about.
        JSONObject upi = request.getJSONArray("allowedPaymentMethods").getJSONObject(0).getJSONObject("parameters");
        assertEquals("Demo Store", upi.getString("payeeName"));
        // Settling before the app answers makes the gateway report SUCCESS. The paymentData extra
        // is only an empty JSON object, so the status cannot come from it.
        gateway.settle(upi.getString("transactionReferenceId"), "SUCCESS");
        shadowOf(screen).receiveResult(launched.intent, Activity.RESULT_OK, new Intent().putExtra("paymentData", "{}"));

        Map<String, String> result = resultOf(screen);
        assertEquals("SUCCESS", result.get("txStatus"));
        assertEquals(upi.getString("transactionReferenceId"), result.get("referenceId"));
    }

    @Test
    public void googlePayMissingFails() {
        // No package is installed here, so the activity fails before launching anything and passes
        // its fixed message through as txMsg.
        Map<String, String> result = resultOf(start(CheckoutConstants.PaymentMode.GPAY, GooglePayActivity.class));
        assertEquals("FAILED", result.get("txStatus"));
        assertEquals("Either you don't have gpay app or it has not been configure with your bank", result.get("txMsg"));
    }

    @Test
    public void cancelInGooglePayIsCancelled() {
        assertEquals("CANCELLED", payAndAnswer(Activity.RESULT_CANCELED, null).get("txStatus"));
    }

    @Test
    public void errorCodesGiveTheirMessages() {
        // errorCode 409 maps to the buyer-account message. A RESULT_FIRST_USER answer with no
        // errorCode falls back to the internal-error message.
        Intent buyerError = new Intent().putExtra("errorCode", 409);
        assertEquals("Buyer account error.", payAndAnswer(Activity.RESULT_FIRST_USER, buyerError).get("txMsg"));
        assertEquals("GPay Internal error. Unable to process payment.",
                payAndAnswer(Activity.RESULT_FIRST_USER, new Intent()).get("txMsg"));
    }
}
