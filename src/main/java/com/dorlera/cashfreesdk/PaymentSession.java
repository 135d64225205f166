/*
 * Records this session in the static CheckoutConstants.lastEvent and then launches the screen for
 * the chosen mode. Each screen's CFBaseActivity.onCreate reads that field to log its events, so
 * start must run before the screen is created. screenFor picks the screen class from the mode.
 */
package com.dorlera.cashfreesdk;

import android.app.Activity;
import android.content.Intent;

import com.dorlera.cashfreesdk.state.CashfreeLogger;
import com.dorlera.cashfreesdk.state.CheckoutConstants;
import com.dorlera.cashfreesdk.ui.amazonpay.AmazonPayActivity;
import com.dorlera.cashfreesdk.ui.gpay.GooglePayActivity;
import com.dorlera.cashfreesdk.ui.phonepe.CFPhonePayActivity;
import com.dorlera.cashfreesdk.ui.upi.CFUPIPaymentActivity;
import com.dorlera.cashfreesdk.ui.web_checkout.CFPaymentActivity;

import java.util.Map;

/**
 * The merchant's entry to the SDK. The order params (appId, orderId, orderAmount, customer fields,
 * optional color1, color2, hideOrderId and upiClientPackage), the token and the stage (TEST or PROD)
 * reach the payment screen as its start extras. The outcome comes back to the merchant's
 * onActivityResult under CheckoutConstants.requestCode, as result extras (txStatus, orderId,
 * orderAmount, referenceId, txMsg, ...).
 */
public class PaymentSession {
    private static final String TAG = "PaymentSession";
    private final Map<String, String> params;
    private final String token;
    private final String stage;

    public PaymentSession(Map<String, String> params, String token, String stage) {
        this.params = params;
        this.token = token;
        this.stage = stage;
    }

    public void start(Activity activity, CheckoutConstants.PaymentMode mode) {
        // This must happen before the launch because the new screen reads the field in onCreate. A
        // later start overwrites it for the screens created after that.
        CheckoutConstants.lastEvent = this;
        Intent intent = new Intent(activity, screenFor(mode));
        for (Map.Entry<String, String> entry : params.entrySet()) {
            intent.putExtra(entry.getKey(), entry.getValue());
        }
        // These are put after the params, so a params entry named token or stage is overwritten by
        // the session's own values.
        intent.putExtra("token", token);
        intent.putExtra("stage", stage);
        activity.startActivityForResult(intent, CheckoutConstants.requestCode);
    }

    public void logEvent(CheckoutConstants.CheckoutEvent event) {
        CashfreeLogger.log(TAG, "Event: " + event + " for order " + params.get("orderId"));
    }

    private static Class<? extends Activity> screenFor(CheckoutConstants.PaymentMode mode) {
        switch (mode) {
            case UPI:
                return CFUPIPaymentActivity.class;
            case GPAY:
                return GooglePayActivity.class;
            case PHONE_PAY:
                return CFPhonePayActivity.class;
            case AMAZON_PAY:
                return AmazonPayActivity.class;
            // Every mode without its own case opens the web checkout screen.
            default:
                return CFPaymentActivity.class;
        }
    }
}
