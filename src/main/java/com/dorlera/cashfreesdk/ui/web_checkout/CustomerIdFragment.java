/*
 * Keeps one customer ID per bank host in ParamStore and offers it on the bank's login page. The
 * host screen must call setPageUrl, setPrefs, setAnalytics and setListener before the view is
 * created, because onCreateView reads all of them. After that it feeds onCustomerIdChanged with
 * the page field's value and calls onLoginTriggered on login, which needs the view because
 * remember is set there. The button's click goes back out through CustomerIdListener.
 */
package com.dorlera.cashfreesdk.ui.web_checkout;

import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;

import androidx.fragment.app.Fragment;

import com.dorlera.cashfreesdk.PaymentSession;
import com.dorlera.cashfreesdk.R;
import com.dorlera.cashfreesdk.data.local.prefs.ParamStore;
import com.dorlera.cashfreesdk.state.CheckoutConstants;

/**
 * Offers the customer ID saved for the bank's login page. On login it saves the ID the page last
 * reported when "remember" is checked, else it clears the saved one.
 */
public class CustomerIdFragment extends Fragment {
    private String pageUrl;
    private String customerId;
    private ParamStore prefs;
    private PaymentSession analytics;
    private CustomerIdListener listener;
    private CheckBox remember;

    public interface CustomerIdListener {
        void setCustomerID(String customerID, String loginID);

        void navFromCustIDScr(String id);
    }

    public void setPageUrl(String pageUrl) {
        this.pageUrl = pageUrl;
    }

    public void setPrefs(ParamStore prefs) {
        this.prefs = prefs;
    }

    public void setAnalytics(PaymentSession analytics) {
        this.analytics = analytics;
    }

    public void setListener(CustomerIdListener listener) {
        this.listener = listener;
    }

    public void setCustomerId(String customerId) {
        this.customerId = customerId;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.customer_id_layout, container, false);
        remember = view.findViewById(R.id.remember_cust_id);
        // The host part of pageUrl is the login ID passed to the listener.
        final String loginId = Uri.parse(pageUrl).getHost();
        // "" means no ID is saved, either because none was ever saved or because the last login
        // cleared it.
        final String saved = (String) prefs.get(savedKey(), "");
        Button useSaved = view.findViewById(R.id.use_saved_cust_id);
        useSaved.setVisibility(saved.isEmpty() ? View.GONE : View.VISIBLE);
        // The saved ID is read once when the view is built, so a save made later shows only in the
        // next view.
        useSaved.setText("Use saved ID " + saved);
        // An empty login field gets the saved ID; a typed one is replaced by it.
        useSaved.setOnClickListener(v -> {
            if (customerId == null || customerId.isEmpty()) {
                listener.setCustomerID(saved, loginId);
            } else {
                listener.navFromCustIDScr(saved);
            }
        });
        return view;
    }

    public void onCustomerIdChanged(String customerId) {
        this.customerId = customerId;
    }

    public void onLoginTriggered() {
        analytics.logEvent(CheckoutConstants.CheckoutEvent.NB_LOGIN_TRIG);
        // With remember checked and customerId "A1", A1 is saved for this host. When unchecked, or
        // when the field is empty, "" is stored, so the button is hidden next time.
        if (remember.isChecked() && customerId != null && !customerId.isEmpty()) {
            prefs.put(savedKey(), customerId);
            analytics.logEvent(CheckoutConstants.CheckoutEvent.CUST_ID_SAVED);
        } else {
            prefs.put(savedKey(), "");
            analytics.logEvent(CheckoutConstants.CheckoutEvent.CUST_ID_CLEAR);
        }
    }

    /**
     * The saved ID belongs to the bank: the host of its login page.
     */
    private String savedKey() {
        // Keys differ per host, so two banks on different hosts keep separate IDs, and two login
        // pages on one host share one.
        return "customerId:" + Uri.parse(pageUrl).getHost();
    }
}
