/*
 * onCreate takes the start extras as params and picks up the session last started through
 * CheckoutConstants.lastEvent for event logging. It also copies the merchant's colours and
 * hideOrderId into the shared ParamStore, where the later screens read them. Subclasses build
 * results with result, set them through notifier and close with handleTxStatus.
 */
package com.dorlera.cashfreesdk.core;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.dorlera.cashfreesdk.PaymentSession;
import com.dorlera.cashfreesdk.data.local.prefs.ParamStore;
import com.dorlera.cashfreesdk.state.CheckoutConstants;

import java.util.HashMap;
import java.util.Map;

/**
 * What every payment screen shares: the start params, the store, the session's event log and the
 * way a result reaches the merchant.
 */
public class CFBaseActivity extends AppCompatActivity {
    protected Bundle params;
    protected ParamStore paramStore;
    protected PaymentSession analytics;
    protected PaymentNotifier notifier = new PaymentNotifier();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        params = getIntent().getExtras();
        analytics = CheckoutConstants.lastEvent;
        paramStore = new ParamStore(this);
        // These are stored on every screen start, so a later order without colours resets them to
        // "" instead of keeping the previous order's colours.
        paramStore.put("color1", params.getString("color1", ""));
        paramStore.put("color2", params.getString("color2", ""));
        // This is stored as a Boolean so ParamStore gives it back as one. Text other than "true",
        // ignoring case, means false, and a missing value means true.
        paramStore.put("hideOrderId", Boolean.valueOf(params.getString("hideOrderId", "true")));
    }

    public String getEnvironment() {
        return params.getString("stage");
    }

    /**
     * Logs the final status as its CheckoutEvent, when there is one, and closes the screen.
     */
    protected void handleTxStatus(String status) {
        // The match is by exact name, so a status without an event of the same name logs nothing
        // but the screen still finishes.
        for (CheckoutConstants.CheckoutEvent event : CheckoutConstants.CheckoutEvent.values()) {
            if (event.name().equals(status)) analytics.logEvent(event);
        }
        finish();
    }

    protected void cancelPayment() {
        notifier.notifyResult(this, result(CheckoutConstants.PaymentStatus.CANCELLED.name(), "Payment cancelled"));
        handleTxStatus(CheckoutConstants.PaymentStatus.CANCELLED.name());
    }

    protected Map<String, String> result(String txStatus, String txMsg) {
        Map<String, String> result = new HashMap<>();
        result.put("orderId", params.getString("orderId"));
        result.put("orderAmount", params.getString("orderAmount"));
        result.put("txStatus", txStatus);
        result.put("txMsg", txMsg);
        return result;
    }
}
