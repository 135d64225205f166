/*
 * Checks that starting a payment opens the activity that belongs to each payment mode, and that
 * the final result comes back to the merchant as a key/value map. Both tests use the inherited
 * start and resultOf helpers against the shared order map.
 */
package com.dorlera.cashfreesdk;

import static org.junit.Assert.assertEquals;

import com.dorlera.cashfreesdk.state.CheckoutConstants;
import com.dorlera.cashfreesdk.ui.amazonpay.AmazonPayActivity;
import com.dorlera.cashfreesdk.ui.gpay.GooglePayActivity;
import com.dorlera.cashfreesdk.ui.phonepe.CFPhonePayActivity;
import com.dorlera.cashfreesdk.ui.upi.CFUPIPaymentActivity;
import com.dorlera.cashfreesdk.ui.web_checkout.CFPaymentActivity;

import org.junit.Test;

import java.util.Map;

public class PaymentSessionTest extends PaymentFlowTest {

    @Test
    public void startOpensTheScreenOfTheModeAndTheResultReachesTheMerchant() {
        // The four non-web modes are only opened and then finished at once, so these lines check
        // the routing from mode to activity and nothing about paying.
        start(CheckoutConstants.PaymentMode.UPI, CFUPIPaymentActivity.class).finish();
        start(CheckoutConstants.PaymentMode.GPAY, GooglePayActivity.class).finish();
        start(CheckoutConstants.PaymentMode.PHONE_PAY, CFPhonePayActivity.class).finish();
        start(CheckoutConstants.PaymentMode.AMAZON_PAY, AmazonPayActivity.class).finish();
        CFPaymentActivity screen = start(CheckoutConstants.PaymentMode.NORMAL, CFPaymentActivity.class);
        assertEquals("TEST", screen.getEnvironment());

        // Pressing cancel on the web checkout produces the CANCELLED result below, and the order's
        // id and amount come back unchanged.
        screen.findViewById(R.id.cancel_button).performClick();

        Map<String, String> result = resultOf(screen);
        assertEquals("CANCELLED", result.get("txStatus"));
        assertEquals("ORDER1", result.get("orderId"));
        assertEquals("100.00", result.get("orderAmount"));
    }

    @Test
    public void refusedInitReachesTheMerchantAsFailedWithTheGatewaysMessage() {
        // A negative amount makes the gateway refuse the init call. Its refusal text must reach
        // the merchant word for word as txMsg.
        order.put("orderAmount", "-5");

        Map<String, String> result = resultOf(start(CheckoutConstants.PaymentMode.AMAZON_PAY, AmazonPayActivity.class));

        assertEquals("FAILED", result.get("txStatus"));
        assertEquals("Invalid orderAmount: -5", result.get("txMsg"));
    }
}
