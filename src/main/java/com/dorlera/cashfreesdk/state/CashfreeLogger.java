/*
 * Writes SDK messages to the Android debug log under the given tag.
 */
package com.dorlera.cashfreesdk.state;

import android.util.Log;

public class CashfreeLogger {
    public static void log(String tag, String message) {
        Log.d(tag, message);
    }
}
