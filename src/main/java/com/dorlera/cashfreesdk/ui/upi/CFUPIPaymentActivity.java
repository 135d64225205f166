/*
 * Runs a UPI payment through the UPI apps installed on the device. onCreate selects the UPI method
 * and calls initiatePayment, and the init response reaches onInitResponse, which stores payLink in
 * params and calls startUpiPayment. That method either opens a preselected client directly or
 * shows a bottom-sheet chooser of every activity that can open the link, sorted by UpiAppsLookUp
 * priority. The chosen app is started for a result, and onActivityResult parses its reply to call
 * verifyPayment, cancelPayment or handleError. The inherited paymentStarted flag ties these steps
 * together: it is set when an app is launched and cleared by the dialog listeners and by the
 * result.
 */
package com.dorlera.cashfreesdk.ui.upi;

import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.dorlera.cashfreesdk.R;
import com.dorlera.cashfreesdk.api.client.request.ApiRequest;
import com.dorlera.cashfreesdk.api.client.request.ErrorListener;
import com.dorlera.cashfreesdk.data.api.model.PaymentMethodCatalog;
import com.dorlera.cashfreesdk.api.client.request.ResponseListener;
import com.dorlera.cashfreesdk.base.CashfreeBaseActivity;
import com.dorlera.cashfreesdk.state.CashfreeLogger;
import com.dorlera.cashfreesdk.state.CheckoutConstants;
import com.google.android.material.bottomsheet.BottomSheetDialog;

import java.net.URLDecoder;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class used to initiate payments from Supported UPI clients present in the device
 */
public class CFUPIPaymentActivity extends CashfreeBaseActivity {

    private static final String TAG = CFUPIPaymentActivity.class.getName();
    /**
     * Held in a field so the item click listener can dismiss the chooser after it launches the
     * chosen app.
     */
    private BottomSheetDialog bottomSheet;

    /**
     * Both up-navigation hooks route to onBackPressed, so the toolbar arrow behaves like the back
     * key.
     */
    @Override
    public boolean onNavigateUp() {
        onBackPressed();
        return true;
    }

    @Override
    public boolean onSupportNavigateUp()
    {
        onBackPressed();
        return true;
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cfupipayment);

        // paymentMethod is set before initiatePayment reads it. The call is skipped while
        // paymentStarted is already true, so a payment in progress is not started again.
        paymentMethod = PaymentMethodCatalog.PaymentMethod.UPI;
        if(!paymentStarted) {
            initiatePayment(paymentMethod);

        }

    }

    /**
     * Builds the chooser from every activity that resolves payLink, minus one excluded package, in
     * priority order. Selecting an app launches it, and closing the sheet without a selection
     * cancels the payment.
     */
    private void showUpiAppChooser() {
        analytics.logEvent(CheckoutConstants.CheckoutEvent.UPI_LIST_OPENED);
        Intent upiPaymentsIntent = new Intent(Intent.ACTION_VIEW);
        // payLink must already be in params, which onInitResponse guarantees. The same link is
        // queried here and set again on the launched intent, so the list only holds activities
        // able to open it.
        upiPaymentsIntent.setData(Uri.parse(params.getString("payLink")));
        List<ResolveInfo> appsList = this.getPackageManager().queryIntentActivities(upiPaymentsIntent, 0);

        // Entries whose lowercased package name contains the excluded string are dropped through
        // the iterator, which avoids a ConcurrentModificationException during removal.
        if (!appsList.isEmpty()) {
            Iterator<ResolveInfo> iterator = appsList.iterator();

            while (iterator.hasNext()) {
                ResolveInfo appInfo = iterator.next();

                if (appInfo.activityInfo.packageName.toLowerCase().contains("com.whatsapp")) {
                    iterator.remove();
                }
            }
        }

        // Known UPI apps come first, ordered by their priority
        Collections.sort(appsList, new Comparator<ResolveInfo>() {
            // Labels are uppercased before lookup, so APP_PRIORITY keys must be uppercase. With
            // priorities 1 and 3 the app with 1 sorts first. A known app sorts before an unknown
            // one, and two unknown apps compare equal, so Collections.sort, which is stable, keeps
            // their query order.
            public int compare(ResolveInfo resolveInfo1, ResolveInfo resolveInfo2) {
                String appLabel1 = getPackageManager().getApplicationLabel(resolveInfo1.activityInfo.applicationInfo).toString().toUpperCase();
                String appLabel2 = getPackageManager().getApplicationLabel(resolveInfo2.activityInfo.applicationInfo).toString().toUpperCase();

                if (UpiAppsLookUp.APP_PRIORITY.containsKey(appLabel1) && UpiAppsLookUp.APP_PRIORITY.containsKey(appLabel2)) {
                    return Integer.compare(UpiAppsLookUp.APP_PRIORITY.get(appLabel1), UpiAppsLookUp.APP_PRIORITY.get(appLabel2));
                } else if (UpiAppsLookUp.APP_PRIORITY.containsKey(appLabel1)) {
                    return -1;
                } else if (UpiAppsLookUp.APP_PRIORITY.containsKey(appLabel2)) {
                    return 1;
                }

                return 0;
            }
        });
        // The check runs after filtering, so a device whose only handlers were excluded also
        // reaches the "No UPI Apps found." error.
        if (appsList.size() > 0) {
            bottomSheet = new BottomSheetDialog(this);
            bottomSheet.setContentView(R.layout.bottomsheet_layout);
            ListView upiAppListView = bottomSheet.findViewById(R.id.listViewBtmSheet);
            // The adapter shows appsList in this sorted order, which lets the click handler use
            // the clicked position as an index into the same list.
            upiAppListView.setAdapter(new UpiAppListAdapter(this, appsList, params));

            // This also fires on the dismiss() call in the item click handler. paymentStarted is
            // true there, so the flag is reset instead of the payment being cancelled.
            bottomSheet.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    if (!paymentStarted) {
                        cancelPayment();
                    } else {
                        //we reach here if user selects UPi app and goes ahead in the payment process
                        paymentStarted = false;
                    }
                }
            });

            // Fires on back press or a touch outside the sheet. If no app has been chosen yet, the
            // payment is cancelled.
            bottomSheet.setOnCancelListener(new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface dialog) {
                    if (!paymentStarted) {
                         //this handles scenario where the user presses back button while in UPI list
                         cancelPayment();
                    } else {
                        //we reach here if user selects UPi app and goes ahead in the payment process
                        paymentStarted = false;
                    }
                }
            });

            // Builds an explicit intent to the exact activity behind the clicked row, so only that
            // app receives payLink.
            upiAppListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                public void onItemClick(AdapterView<?> parent, View itemView,
                                        int position, long id) {
                    Intent finalIntent = new Intent();
                    finalIntent.setAction(Intent.ACTION_VIEW);
                    finalIntent.setData(Uri.parse(params.getString("payLink")));
                    ComponentName comp = new ComponentName(appsList.get(position).activityInfo.packageName, appsList.get(position).activityInfo.name);
                    finalIntent.setClassName(comp.getPackageName(), comp.getClassName());
                    // onActivityResult reads selectedApp to decide how a non-success reply is
                    // treated.
                    params.putString("selectedApp", appsList.get(position).activityInfo.packageName);
                    CashfreeLogger.log(TAG, "Selected app package: " + CFUPIPaymentActivity.this.getPackageManager().getApplicationLabel(appsList.get(position).activityInfo.applicationInfo).toString());
                    CFUPIPaymentActivity.this.startActivityForResult(finalIntent, 1);
                    // This is set after the launch and before dismiss(), so the dismiss listener
                    // sees true and does not cancel the payment.
                    paymentStarted = true;


                 // hide the list once done with activity launch
                    CFUPIPaymentActivity.this.bottomSheet.dismiss();
                }
            });
            bottomSheet.show();
        } else {
            handleError("No UPI Apps found.", false);
        }
    }


    /**
     * The package is launched only if it is among the activities that resolve payLink, and the
     * first match wins. Otherwise the call ends in handleError("Upi client not found").
     */
    private void launchPreferredUpiApp(String packageName){
        analytics.logEvent(CheckoutConstants.CheckoutEvent.UPI_APP_OPENED);
        Intent finalIntent = new Intent();
        finalIntent.setAction(Intent.ACTION_VIEW);
        finalIntent.setData(Uri.parse(params.getString("payLink")));
        boolean verifiedApp = false;
        ResolveInfo foundApp = null;
        for(ResolveInfo appInfo: getPackageManager().queryIntentActivities(finalIntent, 0)){
            CashfreeLogger.log(TAG, appInfo.activityInfo.packageName);
            if (appInfo.activityInfo.packageName.equals(packageName)) {
                foundApp = appInfo;
                verifiedApp = true;
                break;
            }
        }

        if(verifiedApp){
            ComponentName comp = new ComponentName(foundApp.activityInfo.packageName, foundApp.activityInfo.name);
            finalIntent.setClassName(comp.getPackageName(), comp.getClassName());
            params.putString("selectedApp", foundApp.activityInfo.packageName);
            CashfreeLogger.log(TAG, "Pre Selected app package: " + CFUPIPaymentActivity.this.getPackageManager().getApplicationLabel(foundApp.activityInfo.applicationInfo).toString());
            paymentStarted = true;

            CFUPIPaymentActivity.this.startActivityForResult(finalIntent, 1001);

        } else{
            handleError("Upi client not found", false);
        }

    }

    /**
     * Sends the app id, the selected app and the mode "UPI" through ApiRequest. Both listeners are
     * empty, so the outcome never affects the payment flow.
     */
    private void sendUpiAnalytics(String selectedApp) {

        HashMap<String, String> requestParams = new HashMap<>();
        requestParams.put("appVersion", "1.4.9.4");
        requestParams.put("appId", params.getString("appId"));
        requestParams.put("selectedApp", selectedApp);
        requestParams.put("paymentMode", "UPI");

        ApiRequest apiRequest = new ApiRequest();
        apiRequest.send(this, getEnvironment(),
                requestParams,
                new ResponseListener() {
                    @Override
                    public void onResponse(String response) {

                    }
                },
                new ErrorListener() {
                    @Override
                    public void onError(String error) {

                    }
                });
    }

    /**
     * A null or empty upiClientPackage falls back to the chooser.
     */
    private void startUpiPayment() {
        String preSelectedUpiClient = params.getString("upiClientPackage");
        if(preSelectedUpiClient != null && !preSelectedUpiClient.isEmpty()){
            launchPreferredUpiApp(preSelectedUpiClient);
        } else {
            showUpiAppChooser();
        }


        // This runs right after either path starts, with an empty app name. A failed reply later
        // sends the name of the selected app.
        sendUpiAnalytics("");

    }

    /**
     * If payLink is missing, getString throws JSONException before params is changed, so the
     * chooser and launch paths never run without a link.
     */
    @Override
    protected void onInitResponse(JSONObject responseJson) throws JSONException {

        params.putString("payLink", responseJson.getString("payLink"));

        CashfreeLogger.log(TAG, "paylink = " + params.getString("payLink"));
        startUpiPayment();
    }

    /**
     * The request code is not checked, so replies from the chooser launch (code 1) and the
     * preferred launch (1001) are handled the same way.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The flag is cleared for every result, so a later onCreate or chooser dismissal treats
        // the payment as not in progress.
        paymentStarted = false;
        if(data != null && data.getExtras() != null && data.getExtras().get("response") != null){
            String response = (String) data.getExtras().get("response");
            String[] payloadResponse = new String[0];
            if (response != null) {
                // The reply is parsed as a query string. For example, "txnId=ab12&Status=SUCCESS"
                // gives the pairs txnId→ab12 and Status→SUCCESS.
                payloadResponse = response.split("\\&");
            } else {
                handleError("Unexpected Response", false);
            }
            // status starts as FAILED, so a reply with no Status key takes the non-success path.
            String status = "FAILED",txnID = null;
            try {
                for (String key : payloadResponse) {
                    // Keys are URL-decoded and matched case-insensitively, and a later duplicate
                    // overwrites an earlier one. A pair without '=' gets a null value.
                    String[] raw = key.split("=");
                    String attribute = URLDecoder.decode(raw[0],"UTF-8");
                    String value = raw.length > 1 ? URLDecoder.decode(raw[1],"UTF-8") : null;
                    if (attribute.equalsIgnoreCase("Status")) {
                        status = value;
                    }
                    if (attribute.equalsIgnoreCase("txnId")) {
                        txnID = value;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                CashfreeLogger.log(TAG,"Payment Failed");
                CashfreeLogger.log(TAG, "Scenario Unable to parse application response");
                handleError("Unable to parse application response", true);
                return;
            }
            // A Status key with no value leaves status null, which also lands in the non-success
            // branch.
            if(status != null && status.equalsIgnoreCase("SUCCESS")) {
                CashfreeLogger.log(TAG, "Handling success or no status");
                verifyPayment();
            } else {
                CashfreeLogger.log(TAG, "Handling all non success scenarios");
                String selectedApp = params.getString("selectedApp");
                sendUpiAnalytics(selectedApp);
                // For a package listed in KNOWN_UPI_APPS, a missing txnId or one found in
                // CANCELLED_TXN_IDS (compared in lowercase) counts as a user cancel, and any other
                // txnId counts as a failure. Replies from other apps are checked with
                // verifyPayment instead.
                if(selectedApp != null && !selectedApp.isEmpty() && UpiAppsLookUp.KNOWN_UPI_APPS.contains(selectedApp)) {
                    CashfreeLogger.log(TAG, "Known App package:"+ selectedApp);
                    if(txnID == null || UpiAppsLookUp.CANCELLED_TXN_IDS.contains(txnID.toLowerCase())) {
                        CashfreeLogger.log(TAG, "Cancelled in UPI app");
                        cancelPayment();
                    } else {
                        CashfreeLogger.log(TAG,"Payment failed in UPI app");
                        handleError("Payment failed in UPI app", false);
                    }
                }else{
                    CashfreeLogger.log(TAG, "Non popular app");
                    verifyPayment();
                }
            }
        }else{
            CashfreeLogger.log(TAG,"Cancelled from UPI app");
            CashfreeLogger.log(TAG, "Scenario response null");
            verifyPayment();
        }

    }
}
