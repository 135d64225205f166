/*
 * Checks the customer-id helper shown over a bank page in CFPaymentActivity. The page drives it
 * through NBBridge calls, and an id typed at login is remembered for the page's host when the
 * remember box is ticked. Later offers show a use-saved button that fills in or navigates with the
 * saved id through JavaScript. Other tests cover clearing the saved id and the prompt opening
 * while the SMSBridge OTP UI is shown.
 */
package com.dorlera.cashfreesdk.ui.web_checkout;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;

import com.dorlera.cashfreesdk.PaymentFlowTest;
import com.dorlera.cashfreesdk.R;
import com.dorlera.cashfreesdk.bridge.js.NBBridge;
import com.dorlera.cashfreesdk.bridge.js.SMSBridge;
import com.dorlera.cashfreesdk.state.CheckoutConstants;

import org.junit.Before;
import org.junit.Test;

import java.time.Duration;

public class CustomerIdFragmentTest extends PaymentFlowTest {
    private CFPaymentActivity screen;
    private CFWebView webView;
    private NBBridge page;

    @Before
    public void openBankPage() {
        screen = start(CheckoutConstants.PaymentMode.NORMAL, CFPaymentActivity.class);
        webView = screen.findViewById(R.id.web_view_main);
        // The loaded URL's host, netbanking.bank.test, is what the saved id is later passed with.
        // NBBridge is taken from the WebView shadow so the tests can call it the way the page
        // would.
        webView.loadUrl("https://netbanking.bank.test/login");
        page = (NBBridge) shadowOf(webView).getJavascriptInterface("NBBridge");
    }

    /** The page shows the UI, the payer types the ID and logs in, and the page hides the UI. */
    private void logIn(String customerId, boolean remember) {
        // Shows the UI with no page id, sets the remember box, types the id and logs in. The idle
        // calls let the UI changes posted by the bridge take effect before views are read.
        page.showCustIdUI("");
        shadowOf(Looper.getMainLooper()).idle();
        ((CheckBox) screen.findViewById(R.id.remember_cust_id)).setChecked(remember);
        page.onCustIDValueChange(customerId);
        page.loginTriggered();
        page.hideActionUI();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Button offer(String customerId) {
        // The argument is the id the page reports. An empty one makes the button fill in the saved
        // id, while XY99 makes it navigate instead.
        page.showCustIdUI(customerId);
        shadowOf(Looper.getMainLooper()).idle();
        return screen.findViewById(R.id.use_saved_cust_id);
    }

    @Test
    public void rememberedIdIsOfferedOnTheSameBankPageAndFillsIt() {
        // Before any login nothing is saved, so the button stays hidden while the bottom sheet is
        // visible. hideActionUI then hides the sheet.
        assertEquals(View.GONE, offer("").getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.bottom_layout).getVisibility());
        page.hideActionUI();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, screen.findViewById(R.id.bottom_layout).getVisibility());

        logIn("AB1234", true);
        Button useSaved = offer("");
        assertEquals(View.VISIBLE, useSaved.getVisibility());
        useSaved.performClick();

        // With an empty page id, the saved id is filled in through setCustomerId together with the
        // page's host.
        assertEquals("setCustomerId(\"AB1234\", \"netbanking.bank.test\")", shadowOf(webView).getLastEvaluatedJavascript());
    }

    @Test
    public void typedIdIsReplacedBySavedOneAndLoginWithoutRememberClearsIt() {
        logIn("AB1234", true);
        offer("XY99").performClick();
        // When the page already holds another id, the button calls navigateFromCustomerId with the
        // saved id instead.
        assertEquals("navigateFromCustomerId(\"AB1234\")", shadowOf(webView).getLastEvaluatedJavascript());
        page.hideActionUI();
        shadowOf(Looper.getMainLooper()).idle();

        // Logging in again without remember drops the saved id, so the button is hidden
        // afterwards.
        logIn("AB1234", false);

        assertEquals(View.GONE, offer("").getVisibility());
    }

    @Test
    public void promptOpensWhileTheOtpSheetIsShown() {
        ((SMSBridge) shadowOf(webView).getJavascriptInterface("SMSBridge")).showOTPUI(30, 1);
        // The looper is advanced 100 ms so the OTP UI is up before the id prompt is asked for. The
        // prompt still opens, with no saved id to offer.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));

        assertEquals(View.GONE, offer("").getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.bottom_layout).getVisibility());
    }
}
