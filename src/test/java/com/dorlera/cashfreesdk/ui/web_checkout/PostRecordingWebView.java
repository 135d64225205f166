/*
 * Shadow for WebView; each postUrl call overwrites both package-visible fields, so only the last
 * post is kept.
 */
package com.dorlera.cashfreesdk.ui.web_checkout;

import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/** Robolectric's web view, which also keeps what postUrl sent. */
@Implements(WebView.class)
public class PostRecordingWebView extends ShadowWebView {
    String postedUrl;
    String postedBody;

    @Implementation
    protected void postUrl(String url, byte[] postData) {
        postedUrl = url;
        // Decoded with the platform default charset.
        postedBody = new String(postData);
    }
}
