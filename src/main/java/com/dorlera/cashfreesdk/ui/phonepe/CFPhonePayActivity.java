/*
 * Runs a PhonePe payment. onCreate uses PhonePeHelper to confirm that a suitable PhonePe build is
 * installed, copies its version code into params and initiates. onInitResponse opens the nested
 * redirect URL inside that PhonePe package under request code 300. The returned txnResult is
 * stored. OK or CANCELED then leads to verifyPayment, and any other result code reports an error.
 * resultCancelled links the two phases: it decides how onPaymentResponse treats the verified
 * response.
 */
package com.dorlera.cashfreesdk.ui.phonepe;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.dorlera.cashfreesdk.R;
import com.dorlera.cashfreesdk.base.CashfreeBaseActivity;
import com.dorlera.cashfreesdk.data.api.model.PaymentMethodCatalog;
import com.dorlera.cashfreesdk.state.CashfreeLogger;
import com.dorlera.cashfreesdk.state.CheckoutConstants;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class CFPhonePayActivity extends CashfreeBaseActivity {
    private boolean resultCancelled = false;

    @Override
    protected void onPaymentResponse(Map<String, String> params) {
        if (this.resultCancelled) {
            super.onPaymentResponse(params);
        } else {
            this.setTxStatus(params.get("txStatus"));
            sendResult(CFPhonePayActivity.this, params);
        }
    }

    @Override
    protected void onInitResponse(JSONObject jsonResponse) throws JSONException {
        // The redirect URL sits two levels deep, at data.data.redirectURL. With org.json a missing
        // key makes the getters throw JSONException, which this method declares.
        if (jsonResponse.getJSONObject("data") == null || jsonResponse.getJSONObject("data").getJSONObject("data") == null || jsonResponse.getJSONObject("data").getJSONObject("data").getString("redirectURL") == null) {
            this.handleError("Unable to process payment.", false);
            return;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(jsonResponse.getJSONObject("data").getJSONObject("data").getString("redirectURL")));
        // Bound to com.phonepe.app.preprod only for exact "TEST", otherwise to com.phonepe.app, so
        // only that app can handle the URL.
        intent.setPackage(PhonePeHelper.packageForEnvironment(CFPhonePayActivity.this.getEnvironment()));
        startActivityForResult(intent, 300);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent result) {
        String response;
        boolean resultOk = false;
        super.onActivityResult(requestCode, resultCode, result);
        if (requestCode == 300) {
            this.dismissLoader();
            this.paymentStarted = false;
            // response is "" when there is no result intent or no extras. It is null only when
            // extras exist but lack txnResult.
            if (result != null) {
                Bundle extras = result.getExtras();
                if (extras != null) {
                    response = extras.getString("txnResult");
                    this.params.putString("phonePeResponse", extras.getString("txnResult"));
                } else {
                    response = "";
                }
            } else {
                response = "";
            }
            // Any code other than OK or CANCELED reports response as the error, with null replaced
            // by a generic message. It then returns without verifying. resultOk is still false
            // there.
            switch (resultCode) {
                case Activity.RESULT_OK:
                    resultOk = true;
                    break;
                case Activity.RESULT_CANCELED:
                    // Read later by onPaymentResponse to decide how the verified result is
                    // returned.
                    this.resultCancelled = true;
                    break;
                default:
                    if (response == null) {
                        response = "Unable to process payment.";
                    }
                    this.handleError(response, resultOk);
                    return;
            }
            if (resultOk) {
                CashfreeLogger.log(CFPhonePayActivity.TAG, "Payment RESULT_OK");
                CashfreeLogger.log(CFPhonePayActivity.TAG, "Payment Data " + response);
            } else {
                CashfreeLogger.log(CFPhonePayActivity.TAG, "RESULT_CANCELED");
            }
            this.verifyPayment();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cfupipayment);
        CashfreeBaseActivity.applyConfig(this, getConfig());
        extractBankPackageName();
        this.paymentMethod = PaymentMethodCatalog.PaymentMethod.PHONE_PE;
        this.analytics.logEvent(CheckoutConstants.CheckoutEvent.PHONEPE_OPENED);
        if (!this.paymentStarted) {
            // isPhonePeAvailable also writes phonePeVersionCode into paramStore, and the next line
            // reads it back, with "" as the default.
            if (PhonePeHelper.isPhonePeAvailable(this, this.getEnvironment(), this.paramStore)) {
                this.params.putString("phonePeVersionCode", (String) this.paramStore.get("phonePeVersionCode", ""));
                initiatePayment(this.paymentMethod);
                return;
            }
            this.handleError("Valid PhonePe app doesn't exist.", false);
        }
    }
}
