/*
 * Loads the checkout page by posting the start params, and drives the bank pages from native code.
 * setCustomerId and navigateFromCustomerId call page functions through evaluateJavascript and log
 * the matching event. setAnalytics must be called before either of them, while the listener is
 * optional.
 */
package com.dorlera.cashfreesdk.ui.web_checkout;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.AttributeSet;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.dorlera.cashfreesdk.PaymentSession;
import com.dorlera.cashfreesdk.R;
import com.dorlera.cashfreesdk.api.client.request.ApiRequest;
import com.dorlera.cashfreesdk.bridge.js.NBBridgeListener;
import com.dorlera.cashfreesdk.state.CheckoutConstants;

import org.json.JSONObject;

/**
 * The web view of the checkout page and the bank pages it leads to. Pages open inside it, and a
 * new page hides the native UI that the previous one asked for.
 */
public class CFWebView extends WebView {
    private NBBridgeListener listener;
    private PaymentSession analytics;

    public CFWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // Before setListener is called the listener is null, and page starts then hide
                // nothing.
                if (listener != null) listener.hideActionUI();
            }
        });
    }

    public void setListener(NBBridgeListener listener) {
        this.listener = listener;
    }

    public void setAnalytics(PaymentSession analytics) {
        this.analytics = analytics;
    }

    /**
     * Native UI may show over the page only while the page is on screen.
     */
    public boolean canShowActionUI() {
        // isShown is false while this view or any ancestor is not visible, or while the view is
        // detached.
        return isShown();
    }

    /**
     * Posts the start params, form-encoded, to the checkout page of the stage.
     */
    public void loadPayment(Bundle params) {
        String url = ApiRequest.endpoint(getContext(), params.getString("stage"),
                R.string.endpoint_checkout_prod, R.string.endpoint_checkout_test);
        // getBytes uses the platform charset, but encode's output is plain ASCII, so every charset
        // gives the same bytes.
        postUrl(url, ApiRequest.encode(ApiRequest.toMap(params)).getBytes());
    }

    public void setCustomerId(String customerID, String loginID) {
        analytics.logEvent(CheckoutConstants.CheckoutEvent.SET_SAVED_CUST_ID);
        // JSONObject.quote turns each ID into a quoted, escaped JavaScript string literal, so ab"c
        // becomes "ab\"c".
        evaluateJavascript("setCustomerId(" + JSONObject.quote(customerID) + ", " + JSONObject.quote(loginID) + ")", null);
    }

    public void navigateFromCustomerId(String id) {
        analytics.logEvent(CheckoutConstants.CheckoutEvent.CUST_ID_RESTORED);
        evaluateJavascript("navigateFromCustomerId(" + JSONObject.quote(id) + ")", null);
    }
}
