// Stand-in for Capacitor's BridgeActivity: the real runtime needs AndroidX AppCompat, which can't
// be had here. It shows a WebView with JavaScript enabled and keeps it in a Bridge; it loads no page.
package com.getcapacitor;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

public class BridgeActivity extends Activity {
    private Bridge bridge;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // No Capacitor plugins or bridge script are set up in this WebView, unlike Capacitor's
        // BridgeActivity.
        WebView webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        setContentView(webView);
        bridge = new Bridge(webView);
    }

    public Bridge getBridge() {
        return bridge;
    }
}
