/*
 * Receives the failure text of a gateway call on the main thread.
 */
package com.dorlera.cashfreesdk.api.client.request;

public interface ErrorListener {
    void onError(String error);
}
