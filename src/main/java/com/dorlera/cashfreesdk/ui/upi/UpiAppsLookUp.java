/*
 * Static lookup data for the UPI screens, visible only inside that package.
 */
package com.dorlera.cashfreesdk.ui.upi;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The popular UPI apps: their chooser order, their packages, and the txnId values they give back
 * when the payer cancels.
 */
class UpiAppsLookUp {
    /**
     * Upper-cased app label to priority, lower first.
     */
    static final Map<String, Integer> APP_PRIORITY = new HashMap<>();

    static {
        // The keys are upper-cased labels, so a label "PhonePe" matches PHONEPE with priority 2.
        APP_PRIORITY.put("GOOGLE PAY", 1);
        APP_PRIORITY.put("PHONEPE", 2);
        APP_PRIORITY.put("PAYTM", 3);
        APP_PRIORITY.put("BHIM", 4);
    }

    /**
     * Arrays.asList gives a fixed-size list, so entries cannot be added at run time.
     */
    static final List<String> KNOWN_UPI_APPS = Arrays.asList(
            "com.google.android.apps.nbu.paisa.user",
            "com.phonepe.app",
            "net.one97.paytm",
            "in.org.npci.upiapp");

    static final List<String> CANCELLED_TXN_IDS = Arrays.asList("null", "undefined");
}
