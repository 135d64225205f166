/*
 * Checks the web checkout in CFPaymentActivity. The order is posted as form fields to the TEST
 * checkout URL, and the colours and order fields are applied to the header. A JSON result pushed
 * by the page through PaymentJSInterface becomes the merchant result. The back-button test walks
 * the WebView history to show when a cancel confirmation appears and where confirming leads.
 */
package com.dorlera.cashfreesdk.ui.web_checkout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.dorlera.cashfreesdk.PaymentFlowTest;
import com.dorlera.cashfreesdk.R;
import com.dorlera.cashfreesdk.bridge.js.PaymentJSInterface;
import com.dorlera.cashfreesdk.state.CheckoutConstants;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Map;

/**
 * Registering PostRecordingWebView as the WebView shadow lets the tests read what was posted and
 * reach the JavaScript interfaces and the history without a real browser.
 */
@Config(shadows = PostRecordingWebView.class)
public class CFPaymentActivityTest extends PaymentFlowTest {

    @Test
    public void checkoutPageGetsTheOrderAndItsResultReachesTheMerchant() {
        order.put("color1", "#112233");
        order.put("color2", "#FFEEDD");
        order.put("hideOrderId", "false");
        CFPaymentActivity screen = start(CheckoutConstants.PaymentMode.NORMAL, CFPaymentActivity.class);

        CFWebView webView = screen.findViewById(R.id.web_view_main);
        PostRecordingWebView page = Shadow.extract(webView);
        // The body holds key=value pairs, so each field is checked with contains rather than by
        // position.
        assertEquals("https://test.cashfree.com/checkout/pay", page.postedUrl);
        assertTrue(page.postedBody.contains("orderId=ORDER1"));
        assertTrue(page.postedBody.contains("orderAmount=100.00"));
        assertTrue(page.postedBody.contains("customerName=Asha"));
        // color1 tints the toolbar background and color2 colours the order id text.
        assertEquals(Color.parseColor("#112233"), ((ColorDrawable) screen.findViewById(R.id.cf_toolbar).getBackground()).getColor());
        TextView orderId = screen.findViewById(R.id.order_id);
        assertEquals("Order ID: ORDER1", orderId.getText().toString());
        assertEquals(Color.parseColor("#FFEEDD"), orderId.getCurrentTextColor());
        // hideOrderId set to false shows the order id line, while the next test leaves it unset
        // and gets GONE.
        assertEquals(View.VISIBLE, orderId.getVisibility());
        assertEquals("Amount: 100.00", ((TextView) screen.findViewById(R.id.order_amount)).getText().toString());

        ((PaymentJSInterface) page.getJavascriptInterface("PaymentJSInterface"))
                .onPaymentResult("{\"txStatus\":\"SUCCESS\",\"orderId\":\"ORDER1\",\"referenceId\":\"R9\",\"txMsg\":\"Paid\"}");

        // onPaymentResult parses the JSON, and its txStatus, referenceId and txMsg are returned to
        // the merchant as they came.
        Map<String, String> result = resultOf(screen);
        assertEquals("SUCCESS", result.get("txStatus"));
        assertEquals("R9", result.get("referenceId"));
        assertEquals("Paid", result.get("txMsg"));
    }

    @Test
    public void backAsksToCancelOutsideCheckoutAndYesGoesToTheFirstPage() {
        CFPaymentActivity screen = start(CheckoutConstants.PaymentMode.NORMAL, CFPaymentActivity.class);
        assertEquals(View.GONE, screen.findViewById(R.id.order_id).getVisibility());
        CFWebView webView = screen.findViewById(R.id.web_view_main);
        PostRecordingWebView page = Shadow.extract(webView);
        // Three bank pages are pushed on top of the posted page, so back is pressed while away
        // from checkout and asks for confirmation.
        page.pushEntryToHistory("https://bank.test/login");
        page.pushEntryToHistory("https://bank.test/otp");
        page.pushEntryToHistory("https://bank.test/confirm");

        screen.onBackPressed();
        AlertDialog confirm = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // Confirming lands on bank.test/login, the oldest of the three pages, rather than the
        // previous one, and the activity stays open.
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("https://bank.test/login", webView.getUrl());
        assertFalse(screen.isFinishing());

        // With a checkout URL current, back finishes the activity, and assertSame proves no second
        // dialog appeared. This host differs from the posted one, yet it is still treated as
        // checkout.
        page.pushEntryToHistory("https://www.cashfree.com/checkout/pay");
        screen.onBackPressed();
        assertSame(confirm, ShadowAlertDialog.getLatestDialog());
        assertTrue(screen.isFinishing());
    }
}
