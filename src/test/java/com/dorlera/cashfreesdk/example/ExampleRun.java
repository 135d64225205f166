/*
 * Drives the merchant example from start to finish with no assertions, so it only checks that the
 * whole flow completes without an exception.
 */
package com.dorlera.cashfreesdk.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.dorlera.cashfreesdk.PaymentFlowTest;
import com.dorlera.cashfreesdk.state.CheckoutConstants;
import com.dorlera.cashfreesdk.ui.amazonpay.AmazonPayActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

/**
 * The example, run under Robolectric against the gateway stand-in: MerchantActivity pays an order
 * with Amazon Pay, the browser opens the Amazon Pay page, and the merchant prints the result.
 */
public class ExampleRun extends PaymentFlowTest {
    @Test
    public void merchantPaysWithAmazonPay() throws Exception {
        AmazonPayActivity screen = start(CheckoutConstants.PaymentMode.AMAZON_PAY, AmazonPayActivity.class);
        ShadowActivity.IntentForResult browser = nextStarted(screen);
        openInBrowser(browser.intent);
        // The browser's RESULT_CANCELED hands control back to AmazonPayActivity, which then takes
        // the outcome from the gateway rather than from this code.
        shadowOf(screen).receiveResult(browser.intent, Activity.RESULT_CANCELED, null);
        resultOf(screen);
    }
}
