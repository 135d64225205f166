/*
 * initiatePayment posts the start params plus a paymentMode, stores the returned transactionId in
 * params and hands the JSON to the subclass. verifyPayment then posts params, now carrying that
 * transactionId, and turns the answer into the merchant's result. Every gateway error, and a
 * JSONException in either callback, ends the payment as FAILED through handleError. setTxStatus
 * must run before sendResult, because the event that handleTxStatus logs comes from the stored
 * txStatus, and the result is set before the screen finishes.
 */
package com.dorlera.cashfreesdk.base;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;

import com.dorlera.cashfreesdk.R;
import com.dorlera.cashfreesdk.api.client.request.ApiRequest;
import com.dorlera.cashfreesdk.api.client.request.ResponseListener;
import com.dorlera.cashfreesdk.core.CFBaseActivity;
import com.dorlera.cashfreesdk.data.api.model.PaymentMethodCatalog;
import com.dorlera.cashfreesdk.state.CashfreeLogger;
import com.dorlera.cashfreesdk.state.CheckoutConstants;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Map;

/**
 * The server-driven flow of the app payment screens: initiate the payment on the gateway, hand its
 * answer to the screen, verify, and send the result (or the error, or the cancel) to the merchant.
 */
public abstract class CashfreeBaseActivity extends CFBaseActivity {
    protected static final String TAG = CashfreeBaseActivity.class.getName();
    protected PaymentMethodCatalog.PaymentMethod paymentMethod;
    /**
     * Set when a payer app is launched, and kept in the saved state, so a re-created screen does
     * not start the payment again.
     */
    protected boolean paymentStarted;
    private String txStatus;

    /**
     * This is called on the main thread after transactionId is already in params; a JSONException
     * thrown here fails the payment.
     */
    protected abstract void onInitResponse(JSONObject jsonResponse) throws JSONException;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only a re-created screen has saved state; a fresh one starts with paymentStarted false.
        if (savedInstanceState != null) {
            paymentStarted = savedInstanceState.getBoolean("paymentStarted");
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("paymentStarted", paymentStarted);
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        // Every launch made from this screen marks the payment as started, whatever it launches.
        paymentStarted = true;
        super.startActivityForResult(intent, requestCode);
    }

    protected void initiatePayment(PaymentMethodCatalog.PaymentMethod method) {
        // This is a fresh map on each call, so paymentMode is never written into params itself.
        Map<String, String> request = ApiRequest.toMap(params);
        request.put("paymentMode", method.name());
        post(R.string.endpoint_init_prod, R.string.endpoint_init_test, request, response -> {
            JSONObject json = new JSONObject(response);
            // Storing it in params makes verifyPayment's request carry it.
            params.putString("transactionId", json.getString("transactionId"));
            onInitResponse(json);
        });
    }

    protected void verifyPayment() {
        post(R.string.endpoint_verify_prod, R.string.endpoint_verify_test, ApiRequest.toMap(params),
                response -> onPaymentResponse(ApiRequest.toMap(new JSONObject(response))));
    }

    private void post(int prodEndpoint, int testEndpoint, Map<String, String> request, ResponseListener listener) {
        // The token from the start extras is sent as the bearer token.
        new ApiRequest().post(ApiRequest.endpoint(this, getEnvironment(), prodEndpoint, testEndpoint), request,
                params.getString("token"), listener, error -> {
                    CashfreeLogger.log(TAG, "Gateway error: " + error);
                    // Passing false makes a gateway error final; with true, a failing verify would
                    // post verify again.
                    handleError(error, false);
                });
    }

    /**
     * A PENDING status means the payer never finished, so the merchant gets CANCELLED. Any other
     * status is sent as it is.
     */
    protected void onPaymentResponse(Map<String, String> response) {
        // For example, {txStatus=PENDING} reaches the merchant as CANCELLED, and setTxStatus below
        // stores CANCELLED rather than PENDING.
        if (CheckoutConstants.PaymentStatus.PENDING.name().equals(response.get("txStatus"))) {
            response.put("txStatus", CheckoutConstants.PaymentStatus.CANCELLED.name());
        }
        setTxStatus(response.get("txStatus"));
        sendResult(this, response);
    }

    protected void setTxStatus(String status) {
        txStatus = status;
    }

    protected void sendResult(Activity activity, Map<String, String> result) {
        // The result is set before handleTxStatus calls finish, so the merchant receives it when
        // the screen closes.
        notifier.notifyResult(activity, result);
        handleTxStatus(txStatus);
    }

    /**
     * Ends the payment as FAILED with the message. With verify true the app's answer could not be
     * read and the payment may have gone through, so the gateway's status decides instead.
     */
    protected void handleError(String message, boolean verify) {
        if (verify) {
            verifyPayment();
            return;
        }
        setTxStatus(CheckoutConstants.PaymentStatus.FAILED.name());
        sendResult(this, result(CheckoutConstants.PaymentStatus.FAILED.name(), message));
    }

    protected void dismissLoader() {
        findViewById(R.id.loader).setVisibility(View.GONE);
    }

    /**
     * The package of the app that started the payment, sent with the init request.
     */
    protected void extractBankPackageName() {
        params.putString("bankPackageName", getCallingPackage());
    }

    protected String getConfig() {
        // Returns the color1 that CFBaseActivity.onCreate stored, or "" when none was stored.
        return (String) paramStore.get("color1", "");
    }

    /**
     * The merchant's color1 tints the status bar. An empty colour keeps the default.
     */
    public static void applyConfig(Activity activity, String color) {
        // Color.parseColor throws IllegalArgumentException for text it cannot parse.
        if (!color.isEmpty()) {
            activity.getWindow().setStatusBarColor(Color.parseColor(color));
        }
    }
}
