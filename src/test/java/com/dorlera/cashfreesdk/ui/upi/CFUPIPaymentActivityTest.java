/*
 * Checks CFUPIPaymentActivity. It lists installed UPI apps in a bottom-sheet chooser, or goes
 * straight to the app named by upiClientPackage. It launches the picked app with a URI built from
 * the order, then turns the app's response string and the gateway's status into the merchant
 * result. Tests cover the chooser's rows and their order, direct launch, missing apps, a dismissed
 * chooser, responses with and without txnId, and the analytics events sent to the gateway.
 */
package com.dorlera.cashfreesdk.ui.upi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;
import android.widget.ListView;

import com.dorlera.cashfreesdk.PaymentFlowTest;
import com.dorlera.cashfreesdk.R;
import com.dorlera.cashfreesdk.state.CheckoutConstants;
import com.google.android.material.bottomsheet.BottomSheetDialog;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.Map;

public class CFUPIPaymentActivityTest extends PaymentFlowTest {
    private static final String GPAY = "com.google.android.apps.nbu.paisa.user";

    private CFUPIPaymentActivity startUpi() {
        CFUPIPaymentActivity screen = start(CheckoutConstants.PaymentMode.UPI, CFUPIPaymentActivity.class);
        // The activity reaches one of three states asynchronously: the chooser shows, the activity
        // finishes with a failure, or an app is launched directly. Idling until any of them holds
        // lets each test inspect whichever one applies.
        idleUntil(() -> ShadowDialog.getLatestDialog() != null || screen.isFinishing()
                || shadowOf(screen).peekNextStartedActivityForResult() != null);
        return screen;
    }

    private static ListView chooser() {
        // Only valid after startUpi has shown the chooser. Otherwise getLatestDialog is null and
        // this throws.
        return ShadowDialog.getLatestDialog().findViewById(R.id.listViewBtmSheet);
    }

    /** Picks the chooser's first app and answers with its response. */
    private Map<String, String> payWithFirstApp(String response) {
        CFUPIPaymentActivity screen = startUpi();
        // A click with a null view at position 0 picks the first row. Idling the main looper lets
        // work posted by the click run before the launch is read.
        chooser().performItemClick(null, 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult launched = shadowOf(screen).getNextStartedActivityForResult();
        shadowOf(screen).receiveResult(launched.intent, Activity.RESULT_OK, new Intent().putExtra("response", response));
        return resultOf(screen);
    }

    @Test
    public void chosenUpiAppPaysAndTheGatewaysStatusReachesTheMerchant() {
        // The com.whatsapp package is installed but is not among the two rows. The GPAY package is
        // listed first although it was installed last.
        installApp("in.org.npci.upiapp", "BHIM", 1);
        installApp("com.whatsapp", "WhatsApp", 1);
        installApp(GPAY, "Google Pay", 1);
        CFUPIPaymentActivity screen = startUpi();

        ListView list = chooser();
        assertEquals(2, list.getAdapter().getCount());
        // Row labels carry leading spaces before the app name, and the assertion pins them
        // exactly.
        assertEquals("       Google Pay", ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.appName)).getText().toString());
        assertEquals("       BHIM", ((TextView) list.getAdapter().getView(1, null, list).findViewById(R.id.appName)).getText().toString());
        list.performItemClick(null, 0, 0);
        shadowOf(Looper.getMainLooper()).idle();

        ShadowActivity.IntentForResult launched = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(GPAY, launched.intent.getComponent().getPackageName());
        // am carries the order amount, and pa starts with the appId APP1 in lower case followed by
        // @.
        assertEquals("100.00", launched.intent.getData().getQueryParameter("am"));
        assertTrue(launched.intent.getData().getQueryParameter("pa").startsWith("app1@"));
        // The status comes from the gateway after settle. The response still needs a txnId,
        // because without one the payment is taken as cancelled.
        settle(launched.intent.getData(), "SUCCESS");
        shadowOf(screen).receiveResult(launched.intent, Activity.RESULT_OK,
                new Intent().putExtra("response", "txnId=AB1&Status=SUCCESS"));

        Map<String, String> result = resultOf(screen);
        assertEquals("SUCCESS", result.get("txStatus"));
        assertEquals(launched.intent.getData().getQueryParameter("tr"), result.get("referenceId"));
        // The first analytics event recorded by the gateway carries the appId.
        assertEquals("APP1", gateway.analytics.get(0).get("appId"));
    }

    @Test
    public void knownAppWithoutTxnIdIsCancelled() {
        installApp(GPAY, "Google Pay", 1);
        // For this app, a response without txnId counts as cancelled even though Status says
        // FAILURE.
        assertEquals("CANCELLED", payWithFirstApp("Status=FAILURE").get("txStatus"));
    }

    @Test
    public void knownAppFailureWithTxnIdFails() {
        installApp(GPAY, "Google Pay", 1);
        // Counting events beforehand lets the test pick out the two events this payment sends.
        int analyticsBefore = gateway.analytics.size();

        Map<String, String> result = payWithFirstApp("txnId=AB2&Status=FAILURE");

        assertEquals("FAILED", result.get("txStatus"));
        assertEquals("Payment failed in UPI app", result.get("txMsg"));
        // The events arrive asynchronously, so the test idles until both are recorded. The second
        // one names the chosen package.
        idleUntil(() -> gateway.analytics.size() == analyticsBefore + 2);
        assertEquals(GPAY, gateway.analytics.get(analyticsBefore + 1).get("selectedApp"));
    }

    @Test
    public void installedPreselectedAppSkipsTheChooser() {
        installApp("in.org.npci.upiapp", "BHIM", 1);
        installApp(GPAY, "Google Pay", 1);
        // Because the preselected package is installed, no dialog exists and the launch uses
        // request code 1001.
        order.put("upiClientPackage", "in.org.npci.upiapp");

        CFUPIPaymentActivity screen = startUpi();

        assertNull(ShadowDialog.getLatestDialog());
        ShadowActivity.IntentForResult launched = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals("in.org.npci.upiapp", launched.intent.getComponent().getPackageName());
        assertEquals(1001, launched.requestCode);
    }

    @Test
    public void missingPreselectedAppFails() {
        installApp(GPAY, "Google Pay", 1);
        // Only the GPAY package is installed, so the named package is missing and the payment
        // fails with its own message.
        order.put("upiClientPackage", "in.org.npci.upiapp");
        assertEquals("Upi client not found", resultOf(startUpi()).get("txMsg"));
    }

    @Test
    public void noUpiAppFails() {
        Map<String, String> result = resultOf(startUpi());
        assertEquals("FAILED", result.get("txStatus"));
        assertEquals("No UPI Apps found.", result.get("txMsg"));
    }

    @Test
    public void dismissedChooserIsCancelled() {
        installApp(GPAY, "Google Pay", 1);
        CFUPIPaymentActivity screen = startUpi();
        ((BottomSheetDialog) ShadowDialog.getLatestDialog()).dismiss();
        // Dismissing the sheet without picking a row ends the payment as CANCELLED.
        assertEquals("CANCELLED", resultOf(screen).get("txStatus"));
    }
}
