/*
 * Exercises the OTP bottom sheet by calling the SMSBridge JavaScript interface the way the
 * checkout page would, then advancing Robolectric's main looper so the posted work runs. Each test
 * starts the payment activity in NORMAL mode and checks whether a fragment tagged OtpFragment is
 * attached. It also reads the script the web view last evaluated to see what went back to the
 * page.
 */
package com.dorlera.cashfreesdk.ui.web_checkout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.EditText;

import com.dorlera.cashfreesdk.PaymentFlowTest;
import com.dorlera.cashfreesdk.R;
import com.dorlera.cashfreesdk.bridge.js.SMSBridge;
import com.dorlera.cashfreesdk.state.CheckoutConstants;

import org.junit.Before;
import org.junit.Test;

import java.time.Duration;

public class OtpBottomSheetTest extends PaymentFlowTest {
    private CFPaymentActivity screen;
    private CFWebView webView;
    private SMSBridge page;

    @Before
    public void openCheckout() {
        screen = start(CheckoutConstants.PaymentMode.NORMAL, CFPaymentActivity.class);
        webView = screen.findViewById(R.id.web_view_main);
        // The object the activity registered on its web view under the name SMSBridge.
        page = (SMSBridge) shadowOf(webView).getJavascriptInterface("SMSBridge");
    }

    private OtpBottomSheet shownSheet() {
        // Moves the main looper's clock forward 100 ms so delayed posts run; the result is null if
        // no sheet is attached by then.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return (OtpBottomSheet) screen.getSupportFragmentManager().findFragmentByTag("OtpFragment");
    }

    @Test
    public void submittedOtpGoesToThePage() {
        page.showOTPUI(30, 1);
        // One millisecond short of that delay the sheet must still be absent, so showing it is
        // deferred.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(99));
        assertNull(screen.getSupportFragmentManager().findFragmentByTag("OtpFragment"));
        OtpBottomSheet sheet = shownSheet();
        assertTrue(sheet.getDialog().isShowing());

        ((EditText) sheet.getDialog().findViewById(R.id.otp_field)).setText("123456");
        sheet.getDialog().findViewById(R.id.submit_otp).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // The OTP reaches the page as a handleOTP call with the digits as a quoted string.
        assertEquals("handleOTP(\"123456\")", shadowOf(webView).getLastEvaluatedJavascript());
        assertNull(screen.getSupportFragmentManager().findFragmentByTag("OtpFragment"));
    }

    @Test
    public void secondShowOpensNoSecondSheetAndHideClosesIt() {
        page.showOTPUI(30, 1);
        OtpBottomSheet sheet = shownSheet();
        page.showOTPUI(30, 1);
        shownSheet();
        assertEquals(1, screen.getSupportFragmentManager().getFragments().size());

        page.hideActionUI();
        shadowOf(Looper.getMainLooper()).idle();

        // A DialogFragment drops its dialog when its view is destroyed, so null here together with
        // an empty fragment list shows the sheet was removed rather than hidden.
        assertNull(sheet.getDialog());
        assertTrue(screen.getSupportFragmentManager().getFragments().isEmpty());
    }
}
