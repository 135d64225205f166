/*
 * Checks CFPhonePayActivity and PhonePeHelper. The activity launches the package chosen for the
 * environment with a URI whose tr parameter is the transaction id. Afterwards it asks the gateway
 * for that transaction's status, whatever code the app returned. Other tests cover success, a
 * missing or too old app, cancel, another result code, and the helper's rules on package, version
 * and resolving.
 */
package com.dorlera.cashfreesdk.ui.phonepe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

import com.dorlera.cashfreesdk.PaymentFlowTest;
import com.dorlera.cashfreesdk.data.local.prefs.ParamStore;
import com.dorlera.cashfreesdk.state.CheckoutConstants;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.util.Map;

public class CFPhonePayActivityTest extends PaymentFlowTest {
    /**
     * This is the package PhonePeHelper picks for the exact environment string TEST.
     */
    private static final String PREPROD = "com.phonepe.app.preprod";

    private Map<String, String> payAndAnswer(int resultCode, Intent data) {
        // 94034 is accepted, while the missing-app test below shows 94033 rejected.
        installApp(PREPROD, "PhonePe", 94034);
        CFPhonePayActivity screen = start(CheckoutConstants.PaymentMode.PHONE_PAY, CFPhonePayActivity.class);
        ShadowActivity.IntentForResult launched = nextStarted(screen);
        shadowOf(screen).receiveResult(launched.intent, resultCode, data);
        return resultOf(screen);
    }

    @Test
    public void phonePePaysAndTheGatewaysStatusReachesTheMerchant() {
        installApp(PREPROD, "PhonePe", 94034);
        CFPhonePayActivity screen = start(CheckoutConstants.PaymentMode.PHONE_PAY, CFPhonePayActivity.class);

        ShadowActivity.IntentForResult launched = nextStarted(screen);
        assertEquals(PREPROD, launched.intent.getPackage());
        assertEquals(300, launched.requestCode);
        String transactionId = launched.intent.getData().getQueryParameter("tr");
        // The installed version code reaches the gateway's record of the transaction as a string.
        assertEquals("94034", gateway.transactions.get(transactionId).get("phonePeVersionCode"));
        // settle marks the launched URI's transaction SUCCESS at the gateway, and the result below
        // comes from there.
        settle(launched.intent.getData(), "SUCCESS");
        shadowOf(screen).receiveResult(launched.intent, Activity.RESULT_OK, new Intent().putExtra("txnResult", "done"));

        Map<String, String> result = resultOf(screen);
        assertEquals("SUCCESS", result.get("txStatus"));
        assertEquals(transactionId, result.get("referenceId"));
    }

    @Test
    public void phonePeMissingOrTooOldFails() {
        // The first attempt has no package at all and the second has 94033. Both get the same
        // message, so the merchant cannot tell a missing app from an old one.
        assertEquals("Valid PhonePe app doesn't exist.",
                resultOf(start(CheckoutConstants.PaymentMode.PHONE_PAY, CFPhonePayActivity.class)).get("txMsg"));
        installApp(PREPROD, "PhonePe", 94033);
        assertEquals("Valid PhonePe app doesn't exist.",
                resultOf(start(CheckoutConstants.PaymentMode.PHONE_PAY, CFPhonePayActivity.class)).get("txMsg"));
    }

    @Test
    public void cancelStillVerifiesAndUnfinishedPaymentIsCancelled() {
        // The gateway is asked even on RESULT_CANCELED. A transaction that was never settled comes
        // back as CANCELLED.
        assertEquals("CANCELLED", payAndAnswer(Activity.RESULT_CANCELED, null).get("txStatus"));
    }

    @Test
    public void otherResultCodeFailsWithPhonePesMessage() {
        // A result code that is neither OK nor CANCELED, here 5, fails and uses the app's
        // txnResult text as txMsg.
        Map<String, String> result = payAndAnswer(5, new Intent().putExtra("txnResult", "Bank declined"));
        assertEquals("FAILED", result.get("txStatus"));
        assertEquals("Bank declined", result.get("txMsg"));
    }

    @Test
    public void helperRulesOnStageVersionAndResolving() {
        ParamStore store = new ParamStore(RuntimeEnvironment.getApplication());
        // The match is case sensitive: only TEST selects the preprod package, while test falls
        // through to com.phonepe.app.
        assertEquals(PREPROD, PhonePeHelper.packageForEnvironment("TEST"));
        assertEquals("com.phonepe.app", PhonePeHelper.packageForEnvironment("test"));
        installApp(PREPROD, "PhonePe", 94034);
        // isPhonePeAvailable accepts the preprod install for test, although packageForEnvironment
        // gives com.phonepe.app for test. It also writes the version code into the store. PROD
        // does not accept this install.
        assertTrue(PhonePeHelper.isPhonePeAvailable(RuntimeEnvironment.getApplication(), "test", store));
        assertEquals("94034", store.get("phonePeVersionCode", ""));
        assertFalse(PhonePeHelper.isPhonePeAvailable(RuntimeEnvironment.getApplication(), "PROD", store));

        // A com.phonepe.app entry with a high versionCode but nothing for an intent to resolve is
        // still rejected, so the version alone is not enough.
        PackageInfo notResolving = new PackageInfo();
        notResolving.packageName = "com.phonepe.app";
        notResolving.versionCode = 100000;
        notResolving.applicationInfo = new ApplicationInfo();
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(notResolving);
        assertFalse(PhonePeHelper.isPhonePeAvailable(RuntimeEnvironment.getApplication(), "PROD", store));
    }
}
