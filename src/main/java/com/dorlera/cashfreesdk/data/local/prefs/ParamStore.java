/*
 * Keeps key-value pairs in the private cf_param_store SharedPreferences file, so the values
 * outlive the screen and the process.
 */
package com.dorlera.cashfreesdk.data.local.prefs;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Values kept across screens in SharedPreferences. A value comes back with the type it was put
 * with: Booleans stay Booleans, anything else is kept as its String.
 */
public class ParamStore {
    private final SharedPreferences prefs;

    public ParamStore(Context context) {
        prefs = context.getSharedPreferences("cf_param_store", Context.MODE_PRIVATE);
    }

    public Object get(String key, Object defaultValue) {
        // getAll returns every stored type, so a key put as a Boolean comes back as a Boolean and
        // callers cast to what they stored.
        Object value = prefs.getAll().get(key);
        return value == null ? defaultValue : value;
    }

    public void put(String key, Object value) {
        if (value instanceof Boolean) {
            prefs.edit().putBoolean(key, (Boolean) value).apply();
        } else {
            // String.valueOf turns a null value into the text "null".
            prefs.edit().putString(key, String.valueOf(value)).apply();
        }
    }
}
