/*
 * Fills the toolbar's order ID and amount views and colours the toolbar from the merchant's
 * settings. The toolbar must contain views with the ids order_id and order_amount.
 */
package com.dorlera.cashfreesdk.ui.web_checkout;

import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.dorlera.cashfreesdk.R;

/**
 * Shows the order in the web checkout toolbar, in the merchant's colours.
 */
public class ToolbarHelper {
    private final Toolbar toolbar;
    private final TextView orderId;
    private final TextView orderAmount;

    public ToolbarHelper(Toolbar toolbar) {
        this.toolbar = toolbar;
        orderId = toolbar.findViewById(R.id.order_id);
        orderAmount = toolbar.findViewById(R.id.order_amount);
    }

    /**
     * color1 is the toolbar colour and color2 its text colour. An empty colour keeps the default.
     */
    public void applyColors(String color1, String color2, boolean hideOrderId) {
        // Color.parseColor accepts forms such as #RRGGBB and #AARRGGBB; other text throws
        // IllegalArgumentException.
        if (!color1.isEmpty()) {
            toolbar.setBackgroundColor(Color.parseColor(color1));
        }
        if (!color2.isEmpty()) {
            orderId.setTextColor(Color.parseColor(color2));
            orderAmount.setTextColor(Color.parseColor(color2));
        }
        // Only the ID can be hidden; the amount always stays visible.
        orderId.setVisibility(hideOrderId ? View.GONE : View.VISIBLE);
    }

    public void setOrderDetails(Bundle params) {
        // A missing extra shows as the text null, giving "Order ID: null".
        orderId.setText("Order ID: " + params.getString("orderId"));
        orderAmount.setText("Amount: " + params.getString("orderAmount"));
    }
}
