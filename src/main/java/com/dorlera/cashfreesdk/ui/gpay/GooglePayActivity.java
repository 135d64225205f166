/*
 * Runs a Google Pay UPI payment. onCreate applies config and obtains the PaymentsClient, then
 * checks readiness, which is asynchronous. If the device is ready, initiatePayment is called.
 * onInitResponse passes the "gpay" request string from the init JSON to loadPaymentData under
 * request code 0. onActivityResult maps that result to verify, cancel or an error message.
 * paymentsClient is shared by these methods, so onCreate must assign it before checkGPayReady or
 * onInitResponse use it.
 */
package com.dorlera.cashfreesdk.ui.gpay;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.dorlera.cashfreesdk.R;
import com.dorlera.cashfreesdk.base.CashfreeBaseActivity;
import com.dorlera.cashfreesdk.data.api.model.PaymentMethodCatalog;
import com.dorlera.cashfreesdk.state.CashfreeLogger;
import com.dorlera.cashfreesdk.state.CheckoutConstants;
import com.google.android.apps.nbu.paisa.inapp.client.api.PaymentsClient;
import com.google.android.apps.nbu.paisa.inapp.client.api.Wallet;
import com.google.android.apps.nbu.paisa.inapp.client.api.WalletUtils;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import java.security.NoSuchAlgorithmException;

import lombok.SneakyThrows;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GooglePayActivity extends CashfreeBaseActivity {
    private final static String LOG_TAG = GooglePayActivity.class.getName();
    private PaymentsClient paymentsClient;

    /**
     * Turns a result error code into a user message. Codes 409, 405 and 412 are compared as plain
     * literals. Any other code is logged with its number and gets the generic message. Every path
     * ends in handleError with false.
     */
    private void handleErrorCode(int errorCode) {
        String message;
        switch (errorCode) {
            case CommonStatusCodes.DEVELOPER_ERROR:
                CashfreeLogger.log(LOG_TAG, "DEVELOPER_ERROR");
                message = "Developer error.";
                break;
            case CommonStatusCodes.INTERNAL_ERROR:
                CashfreeLogger.log(LOG_TAG, "INTERNAL_ERROR");
                message = "GPay Internal error. Unable to process payment.";
                break;
            case 409:
                CashfreeLogger.log(LOG_TAG, "ERROR_CODE_BUYER_ACCOUNT_ERROR");
                message = "Buyer account error.";
                break;
            case 405:
                CashfreeLogger.log(LOG_TAG, "ERROR_CODE_MERCHANT_ACCOUNT_ERROR");
                message = "Merchant account error.";
                break;
            case 412:
                CashfreeLogger.log(LOG_TAG, "ERROR_CODE_UNSUPPORTED_API_VERSION");
                message = "Unsupported API version.";
                break;
            default:
                CashfreeLogger.log(LOG_TAG, "UNKNOWN_ERROR Status code : " + errorCode);
                message = "Unable to process payment.";
                break;
        }
        this.handleError(message, false);
    }

    private void checkGPayReady() {
        JSONObject isReadyToPayRequest = new JSONObject();
        try {
            // Builds
            // {"apiVersion":2,"apiVersionMinor":0,"allowedPaymentMethods":[{"type":"UPI"}]}, so
            // readiness is asked for UPI only.
            isReadyToPayRequest.put("apiVersion", 2);
            isReadyToPayRequest.put("apiVersionMinor", 0);

            JSONObject upiPayment = new JSONObject();
            JSONArray allowedPaymentMethods = new JSONArray();

            upiPayment.put("type", "UPI");
            allowedPaymentMethods.put(upiPayment);
            isReadyToPayRequest.put("allowedPaymentMethods", allowedPaymentMethods);

            // The task completes later, so the decision to initiate or fail is made only inside
            // onComplete and not when this method returns.
            Task<Boolean> readyToPay = this.paymentsClient.isReadyToPay(this, isReadyToPayRequest.toString());
            readyToPay.addOnCompleteListener(new OnCompleteListener<Boolean>() {

                @Override
                public void onComplete(Task<Boolean> task) {
                    try {
                        // getResult rethrows a failed task as a RuntimeException. A null result
                        // would also throw on unboxing. Either case ends in the "Unknown Error"
                        // branch below.
                        Boolean ready = task.getResult(RuntimeException.class);
                        if (ready) {
                            initiatePayment(paymentMethod);
                        } else {
                            handleError("Either you don't have gpay app or it has not been configure with your bank", false);
                        }

                    } catch (RuntimeException e) {
                        handleError("Unknown Error Occurred.", false);
                    }
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
            this.handleError(e.getMessage(), false);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            this.handleError(e.getMessage(), false);
        }
    }

    /**
     * SneakyThrows lets the JSONException from a missing "gpay" key leave the method without a
     * throws clause.
     */
    @SneakyThrows
    @Override
    protected void onInitResponse(JSONObject jsonResponse) {
        String paymentDataRequest = jsonResponse.getString("gpay");
        // Request code 0 is the only case onActivityResult acts on.
        this.paymentsClient.loadPaymentData(this, paymentDataRequest, 0);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The flag is cleared for every request code before dispatch, so a later onCreate guard
        // would allow a new start.
        this.paymentStarted = false;
        switch (requestCode) {
            case 0:
                switch (resultCode) {
                    case Activity.RESULT_OK:
                        CashfreeLogger.log(LOG_TAG, "Payment RESULT_OK");
                        // The payment data is only logged. The outcome comes from verifyPayment,
                        // not from this JSON.
                        String json = WalletUtils.getPaymentDataFromIntent(data);
                        CashfreeLogger.log(LOG_TAG, "Payment Data " + json);
                        this.verifyPayment();
                        break;

                    case Activity.RESULT_CANCELED:
                        CashfreeLogger.log(LOG_TAG, "RESULT_CANCELED");
                        this.cancelPayment();
                        break;

                    case Activity.RESULT_FIRST_USER:
                        // A missing errorCode extra defaults to INTERNAL_ERROR, which gives the
                        // "GPay Internal error" message.
                        int errorCode = data.getIntExtra("errorCode", CommonStatusCodes.INTERNAL_ERROR);
                        CashfreeLogger.log(LOG_TAG, "RESULT_FIRST_USER");
                        handleErrorCode(errorCode);
                        break;

                    default:
                        break;
                }
                break;
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.paymentMethod = PaymentMethodCatalog.PaymentMethod.GPAY;
        setContentView(R.layout.activity_cfupipayment);
        CashfreeBaseActivity.applyConfig(this, getConfig());
        paymentsClient = Wallet.getPaymentsClient();

        // The readiness check, and so initiation, is skipped while a payment is already marked as
        // started.
        if (!paymentStarted) {
            checkGPayReady();
        }
        this.analytics.logEvent(CheckoutConstants.CheckoutEvent.GPAY_OPENED);
    }


}
