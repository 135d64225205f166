/*
 * Receives the body of a successful gateway call, as raw text, on the main thread.
 */
package com.dorlera.cashfreesdk.api.client.request;

import org.json.JSONException;

public interface ResponseListener {
    /**
     * A JSONException thrown here is passed to the request's ErrorListener.
     */
    void onResponse(String response) throws JSONException;
}
