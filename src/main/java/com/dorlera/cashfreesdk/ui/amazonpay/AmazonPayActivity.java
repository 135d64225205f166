/*
 * Runs an Amazon Pay checkout by opening a hosted page in the browser. onCreate marks the method
 * as AMAZON, starts the payment unless one is already started, and logs the opened event.
 * onInitResponse stores the merchant name from the init JSON and opens the hosted page with the
 * bearer token in a header bundle. When that page returns under request code 1010, the payment is
 * verified.
 */
package com.dorlera.cashfreesdk.ui.amazonpay;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import androidx.browser.customtabs.CustomTabsIntent;

import com.dorlera.cashfreesdk.R;
import com.dorlera.cashfreesdk.base.CashfreeBaseActivity;
import com.dorlera.cashfreesdk.data.api.model.PaymentMethodCatalog;
import com.dorlera.cashfreesdk.state.CheckoutConstants;

import org.json.JSONException;
import org.json.JSONObject;

public class AmazonPayActivity extends CashfreeBaseActivity {

    /**
     * Reads the installed Chrome versionName, keeps only the text before the first dot, and needs
     * at least 45. For example "96.0.4664.45" becomes 96, which returns true. A missing package or
     * a non-numeric version throws, and the catch turns that into false.
     */
    private boolean isChromeSupported() {
        try {
            String pkgName = "com.android.chrome";

            String versionName = this.getApplicationContext().
                    getPackageManager().
                    getPackageInfo(pkgName, 0).versionName;

            // keep only the major version
            if(versionName.contains(".")) {
                int minorStartIndex = versionName.indexOf('.');
                versionName = versionName.substring(0, minorStartIndex);
            }

            int actualVersion = Integer.parseInt(versionName);
            return actualVersion >= 45;
        } catch (Exception e) {
            return false;
        }
    }

    @Override
    protected void onInitResponse(JSONObject jsonResponse) throws JSONException {
        // getString throws JSONException when merchantName is absent, and the method declares it,
        // so the launch is then skipped.
        this.params.putString("merchantName", jsonResponse.getString("merchantName"));
        launchAmazonPay();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the launch made in launchAmazonPay uses 1010. resultCode is not checked, so
        // verification runs even when the user just closes the page.
        if (requestCode != 1010) {
            return;
        }
        verifyPayment();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cfupipayment);
        this.paymentMethod = PaymentMethodCatalog.PaymentMethod.AMAZON;
        extractBankPackageName();
        // The payment is initiated only while the base-class paymentStarted flag is false.
        if (!paymentStarted) initiatePayment(this.paymentMethod);
        this.analytics.logEvent(CheckoutConstants.CheckoutEvent.AMAZON_PAY_OPENED);
    }

    public void launchAmazonPay() {
        // Uses the PROD endpoint only for the exact string "PROD" and the test endpoint for any
        // other environment. appId and transactionId are appended as raw query parameters.
        String url = getText(this.getEnvironment().equals("PROD") ? R.string.endpoint_amazon_init_prod : R.string.endpoint_amazon_init_test).toString() + "?appId=" + this.params.getString("appId") + "&transactionId=" + this.params.getString("transactionId");
        Intent customTabsIntent;
        // Both branches attach the same Authorization bundle under "com.android.browser.headers".
        // Only the Custom Tab branch needs Chrome 45 or later.
        if (this.isChromeSupported()) {
            CustomTabsIntent customTabIntent = new CustomTabsIntent.Builder().build();
            Bundle headerBundle = new Bundle();
            headerBundle.putString("Authorization", "Bearer ".concat(this.params.getString("token")));
            customTabIntent.intent.putExtra("com.android.browser.headers", headerBundle);
            customTabIntent.intent.setData(Uri.parse(url));
            customTabsIntent = customTabIntent.intent;
        } else {
            customTabsIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            Bundle headerBundle = new Bundle();
            headerBundle.putString("Authorization", "Bearer ".concat(this.params.getString("token")));
            customTabsIntent.putExtra("com.android.browser.headers", headerBundle);
        }

        startActivityForResult(customTabsIntent, 1010);
        Log.d("CFAmazonPayActivity", "URL Loaded : " + url);
    }

}
