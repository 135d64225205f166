/*
 * Hosts the web checkout. onCreate calls setUpWebCheckout, which wires the toolbar, enables
 * JavaScript and registers three JS bridges that call back into this activity, and then the page
 * is loaded from params. Through these callbacks the page asks for a native OTP bottom sheet
 * (showOTPUI) or a customer-ID fragment (showCustIdUI). The user's input goes back into the page
 * through submitOTP and navFromCustIDScr, and hideActionUI removes both overlays. The otpShown and
 * custIdShown flags record which overlay is up, and onPaymentResult passes the final result to the
 * notifier and to handleTxStatus.
 */
package com.dorlera.cashfreesdk.ui.web_checkout;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.ProgressBar;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.dorlera.cashfreesdk.R;
import com.dorlera.cashfreesdk.bridge.js.NBBridge;
import com.dorlera.cashfreesdk.bridge.js.NBBridgeListener;
import com.dorlera.cashfreesdk.bridge.js.PaymentJSInterface;
import com.dorlera.cashfreesdk.bridge.js.PaymentJSListener;
import com.dorlera.cashfreesdk.bridge.js.SMSBridge;
import com.dorlera.cashfreesdk.bridge.js.SMSBridgeListener;
import com.dorlera.cashfreesdk.core.CFBaseActivity;
import com.dorlera.cashfreesdk.core.PaymentNotifier;
import com.dorlera.cashfreesdk.state.CashfreeLogger;
import com.dorlera.cashfreesdk.state.CheckoutConstants;

import org.json.JSONObject;

import java.util.Map;

/**
 * Activity that handles the web checkout routine, including OTP and customer ID prompts.
 */
public class CFPaymentActivity extends CFBaseActivity
        implements PaymentJSListener, NBBridgeListener, SMSBridgeListener,
        CustomerIdFragment.CustomerIdListener, OtpBottomSheet.OtpListener {


    protected ToolbarHelper toolbarHelper;
    /**
     * Guards showOtpSheet so only one OTP sheet exists at a time. It is cleared by hideActionUI
     * and onActivityResult.
     */
    boolean otpShown;
    /**
     * Tells hideActionUI that the customer-ID fragment and bottom_layout need removing.
     */
    boolean custIdShown;
    private OtpBottomSheet otpSheet;
    private CustomerIdFragment custIdFragment;
    private CFWebView webView;
    private ProgressBar progressBar;

    /**
     * Method to set up the webview for payment routine
     */
    private void setUpWebCheckout() {
        Toolbar toolbar = findViewById(R.id.cf_toolbar);
        // The toolbar must be set as the support action bar before getSupportActionBar() is used,
        // or the calls below have no bar to act on.
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        View cancelButton = toolbar.findViewById(R.id.cancel_button);
        webView = findViewById(R.id.web_view_main);
        progressBar = findViewById(R.id.progress_web_view);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                cancelPayment();
            }
        });


        progressBar.setVisibility(View.VISIBLE);

        // params is replaced by the launch extras here. setOrderDetails and loadPayment in
        // onCreate both read it.
        params = getIntent().getExtras();
        // Enabling JavaScript on our WebView
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        PaymentJSInterface paymentInterface = new PaymentJSInterface(this);

        // The names given here are the global object names the page's JavaScript uses to call each
        // bridge.
        webView.addJavascriptInterface(paymentInterface, "PaymentJSInterface");


        SMSBridge smsInterface = new SMSBridge(this);
        webView.addJavascriptInterface(smsInterface, "SMSBridge");

        NBBridge nbInterface = new NBBridge(this);
        webView.addJavascriptInterface(nbInterface, "NBBridge");
        // At 100 percent the bar and loader are hidden, and any lower value shows them again, so
        // each new page load shows the loader.
        webView.setWebChromeClient(new WebChromeClient() {
            public void onProgressChanged(WebView view, int progress) {
                progressBar.setProgress(progress);
                if (progress == 100) {
                    progressBar.setVisibility(View.GONE);
                    findViewById(R.id.loader).setVisibility(View.GONE);
                } else {
                    if (progressBar.getVisibility() == View.GONE) {
                        progressBar.setVisibility(View.VISIBLE);
                    }
                    if (CFPaymentActivity.this.findViewById(R.id.loader).getVisibility() != View.VISIBLE) {
                        CFPaymentActivity.this.findViewById(R.id.loader).setVisibility(View.VISIBLE);
                    }
                }

            }
        });

        toolbarHelper = new ToolbarHelper(toolbar);

        // Missing colors default to empty strings and hideOrderId defaults to true. The cast fails
        // if hideOrderId is stored as something other than a Boolean.
        toolbarHelper.applyColors(paramStore.get("color1", "").toString(), paramStore.get("color2", "").toString(), (Boolean) paramStore.get("hideOrderId", true));
        toolbarHelper.setOrderDetails(params);

    }

    @Override
    public void showOTPUI(int timeout, int timer) {
        CashfreeLogger.log("CFPaymentActivity","showOTPUI called");
        // The sheet is shown only when the web view allows action UI. ShowOtpTask runs after 100
        // ms and moves to the UI thread before showing it.
        if (webView.canShowActionUI()) new Handler().postDelayed(new ShowOtpTask(timeout, timer), 100);
    }

    @Override
    public void setCustomerID(String customerID, String loginID) {
        CashfreeLogger.log("CFPaymentActivity","setCustomerID called : " + loginID);

        webView.setCustomerId(customerID, loginID);
    }

    @Override
    public void onPaymentResult(Map<String, String> map) {
        // The result map goes to the notifier before handleTxStatus acts on its txStatus value.
        notifier.notifyResult(this, map);
        handleTxStatus(map.get("txStatus"));
    }

    void showOtpSheet(int timeout, int timer) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        if (!otpShown) {

            otpSheet = new OtpBottomSheet(timeout, timer);
            otpSheet.setListener(CFPaymentActivity.this);
            otpSheet.setAnalytics(analytics);
            otpSheet.show(fragmentManager, "OtpFragment");
            otpShown = true;
        }
    }

    @Override
    public void submitOTP(String otp) {
        CashfreeLogger.log("CFPaymentActivity","submitOTP called");

        // Overlays are hidden before the OTP goes to the page. JSONObject.quote turns 123456 into
        // handleOTP("123456") and escapes any quotes, and evaluateJavascript needs API 19, so
        // nothing is sent on older devices.
        hideActionUI();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
            webView.evaluateJavascript("handleOTP(" + JSONObject.quote(otp) + ")", null);
    }

    @Override
    public void navFromCustIDScr(String id) {
        CashfreeLogger.log("CFPaymentActivity","navFromCustIDScr called : " + id );

        webView.navigateFromCustomerId(id);
    }

    @Override
    public boolean onSupportNavigateUp()
    {
        onBackPressed();
        return true;
    }
    @Override
    public void hideActionUI() {
        CashfreeLogger.log("CFPaymentActivity","hideActionUI called");

        if (otpShown) {
            // Flags are cleared before teardown, so a second call does nothing.
            otpShown = false;
            if (otpSheet != null)
                otpSheet.dismiss();
        }
        if (custIdShown) {
            custIdShown = false;
            if (custIdFragment != null) {
                FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
                fragmentTransaction.remove(custIdFragment);
                fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_CLOSE);
                fragmentTransaction.commit();
            }


            // bottom_layout is hidden only when the customer-ID UI was marked shown.
            this.findViewById(R.id.bottom_layout).setVisibility(View.GONE);
        }
    }

    @Override
    public void loginTriggered() {

        CashfreeLogger.log("CFPaymentActivity","loginTriggered called : ");

        // showCustIdUI must have run first, because custIdFragment is created there.
        custIdFragment.onLoginTriggered();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // otpSheet must exist, which means showOtpSheet must have run before any activity result
        // arrives. The flag reset then allows a new sheet.
        otpSheet.onActivityResult(requestCode, resultCode, data);
        otpShown = false;
    }

    @Override
    public void onBackPressed() {
        // On gateway pages, back goes one page back only if two steps back are possible. With
        // history [A,B,C] at C it goes to B, but at B with [A,B] the activity's own back handling
        // runs. Pages on other hosts ask for confirmation first.
        if (webView != null && webView.getUrl() != null) {
            if (webView.getUrl().contains("cashfree.com")) {
                if (webView.canGoBackOrForward(-2))
                    webView.goBack();
                else
                    super.onBackPressed(); // invokes finish() if cannot go back any further
            } else {
                confirmCancelPayment();
                analytics.logEvent(CheckoutConstants.CheckoutEvent.NAV_BACK_PRESS);
            }
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cashfree_payment);
        setUpWebCheckout();

        // Log Analytics
        analytics.logEvent(CheckoutConstants.CheckoutEvent.WEBVIEW_CHECKOUT_OPENED);

        // Initialize SDK helper for sending notify commands
        notifier = new PaymentNotifier();

        // The listener and analytics are attached before loadPayment, so early page callbacks
        // reach this activity.
        webView.setListener(this);
        webView.setAnalytics(analytics);

        if (findViewById(R.id.loader).getVisibility() != View.VISIBLE) {
            findViewById(R.id.loader).setVisibility(View.VISIBLE);
        }

        webView.loadPayment(params);

    }

    @Override
    public void onCustIDValueChange(String customerID) {
        CashfreeLogger.log("CFPaymentActivity","onCustIDValueChange called " + customerID);

        custIdFragment.onCustomerIdChanged(customerID);
    }

    @Override
    public void showCustIdUI(final String customerID) {

        // The flag is set before the canShowActionUI check.
        custIdShown = true;
        if (webView.canShowActionUI()) new Handler().post(new Runnable() {
            @Override
            public void run() {

                CFPaymentActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        CFPaymentActivity.this.findViewById(R.id.bottom_layout).setVisibility(View.VISIBLE);
                        CashfreeLogger.log("CFPaymentActivity","showCustIdUI called");
                        FragmentManager fragmentManager = CFPaymentActivity.this.getSupportFragmentManager();
                        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                        // An existing fragment found by tag is reused and added only when absent.
                        // The setters below run on every call, so each call refreshes the URL,
                        // prefs, listener and customer ID.
                        custIdFragment = (CustomerIdFragment) fragmentManager.findFragmentByTag("CustIdFragment");
                        if (custIdFragment == null) {
                            custIdFragment = new CustomerIdFragment();
                            fragmentTransaction.add(R.id.bottom_layout, custIdFragment, "CustIdFragment");
                        }
                        fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                        custIdFragment.setPageUrl(webView.getUrl());
                        custIdFragment.setPrefs(paramStore);
                        custIdFragment.setAnalytics(analytics);
                        custIdFragment.setListener(CFPaymentActivity.this);
                        custIdFragment.setCustomerId(customerID);
                        fragmentTransaction.commit();
                        analytics.logEvent(CheckoutConstants.CheckoutEvent.CUST_ID_UI_SHOWN);
                    }
                });

            }
        });
    }

    protected void confirmCancelPayment() {
        new AlertDialog.Builder(this)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle("Cancel payment")
                .setMessage("Are you sure you want to cancel payment?")
                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Jumps back to the first history entry. With four entries the offset is
                        // -(4-1) = -3, which lands on entry 0.
                        webView.goBackOrForward( -(webView.copyBackForwardList().getSize() - 1));
                        analytics.logEvent(CheckoutConstants.CheckoutEvent.NAV_BACK_HOME);
                        if (otpSheet != null)
                            otpSheet.dismiss();
                    }

                })
                .setNegativeButton("No", null).show();
    }


    /**
     * Carries the timeout and timer values to showOtpSheet, which it runs on the UI thread after
     * the delay set in showOTPUI.
     */
    private class ShowOtpTask implements Runnable {
        int timeout;
        int timer;

        ShowOtpTask(int timeout, int timer) {
            this.timeout = timeout;
            this.timer = timer;
        }

        @Override
        public void run() {
            CFPaymentActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showOtpSheet(timeout, timer);
                }
            });
        }

    }
}
