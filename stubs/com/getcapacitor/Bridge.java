// Stand-in for Capacitor's Bridge: the real runtime needs AndroidX AppCompat, which can't be had
// here. It only keeps the WebView that BridgeActivity shows.
package com.getcapacitor;

import android.webkit.WebView;

public class Bridge {
    private final WebView webView;

    Bridge(WebView webView) {
        this.webView = webView;
    }

    public WebView getWebView() {
        return webView;
    }
}
