/*
 * Checks AmazonPayActivity. After the gateway's init answer it opens a gateway page in a browser
 * and puts the bearer token in a headers bundle. Once the browser returns, it reports the
 * gateway's status for the transaction id carried in the URL. Other tests check when the launch
 * becomes a custom tab, and that a faulty init answer ends the payment before any browser starts.
 */
package com.dorlera.cashfreesdk.ui.amazonpay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.PackageInfo;

import androidx.browser.customtabs.CustomTabsIntent;

import com.dorlera.cashfreesdk.PaymentFlowTest;
import com.dorlera.cashfreesdk.state.CheckoutConstants;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.util.Map;

public class AmazonPayActivityTest extends PaymentFlowTest {

    /**
     * Registers com.android.chrome with only a versionName set, which is the field the custom-tab
     * test varies.
     */
    private static void installChrome(String versionName) {
        PackageInfo chrome = new PackageInfo();
        chrome.packageName = "com.android.chrome";
        chrome.versionName = versionName;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(chrome);
    }

    /**
     * Starts a fresh AmazonPayActivity on each call, so each launch sees whichever browser version
     * is installed at that moment.
     */
    private ShadowActivity.IntentForResult launchedBrowser() {
        return nextStarted(start(CheckoutConstants.PaymentMode.AMAZON_PAY, AmazonPayActivity.class));
    }

    @Test
    public void amazonPayPageSettlesAndTheGatewaysStatusReachesTheMerchant() throws Exception {
        installChrome("86.0.4240.99");
        AmazonPayActivity screen = start(CheckoutConstants.PaymentMode.AMAZON_PAY, AmazonPayActivity.class);

        ShadowActivity.IntentForResult launched = nextStarted(screen);
        assertEquals(1010, launched.requestCode);
        // The activity generates the transaction id itself. The test reads it back from the
        // launched URL and then expects it both in the URL and as the result's referenceId.
        String transactionId = launched.intent.getData().getQueryParameter("transactionId");
        assertEquals("http://gateway.test/amazonpay?appId=APP1&transactionId=" + transactionId, launched.intent.getDataString());
        assertEquals("Bearer TOKEN1", launched.intent.getBundleExtra("com.android.browser.headers").getString("Authorization"));
        openInBrowser(launched.intent);
        // The SUCCESS below comes from the gateway after openInBrowser, not from this
        // RESULT_CANCELED.
        shadowOf(screen).receiveResult(launched.intent, Activity.RESULT_CANCELED, null);

        Map<String, String> result = resultOf(screen);
        assertEquals("SUCCESS", result.get("txStatus"));
        assertEquals(transactionId, result.get("referenceId"));
    }

    @Test
    public void customTabOnlyWithChrome45OrLater() {
        // No browser, version 44.0.1 and the non-numeric version beta all get a plain intent,
        // while 86.0.4240.99 gets a custom-tab session extra.
        assertFalse(launchedBrowser().intent.hasExtra(CustomTabsIntent.EXTRA_SESSION));
        installChrome("44.0.1");
        assertFalse(launchedBrowser().intent.hasExtra(CustomTabsIntent.EXTRA_SESSION));
        installChrome("beta");
        assertFalse(launchedBrowser().intent.hasExtra(CustomTabsIntent.EXTRA_SESSION));
        installChrome("86.0.4240.99");
        assertTrue(launchedBrowser().intent.hasExtra(CustomTabsIntent.EXTRA_SESSION));
    }

    @Test
    public void initAnswerWithoutMerchantNameFailsWithoutBrowser() {
        // For appId APP2 the gateway's init answer has no merchant name, so the activity fails at
        // once and never starts the browser.
        order.put("appId", "APP2");
        AmazonPayActivity screen = start(CheckoutConstants.PaymentMode.AMAZON_PAY, AmazonPayActivity.class);

        assertEquals("FAILED", resultOf(screen).get("txStatus"));
        assertNull(shadowOf(screen).getNextStartedActivityForResult());
    }
}
