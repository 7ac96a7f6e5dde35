/*
 * Shows a web page in an activity: onCreate inflates the layout, binds the web view and the back
 * and close buttons, then loads the URL from the "loadUrl" intent extra and reports the action.
 * The activity finishes itself when the web view or the URL is missing. Back steps through the web
 * view's history and closes the activity only when no history is left. onDestroy stops and
 * releases the web view.
 */
package com.zenvero.advista.web;

import android.os.Bundle;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import com.zenvero.advista.R;
import com.zenvero.advista.log.ALog;
import com.zenvero.advista.log.LogUtils;
import com.zenvero.advista.mob.view.AdvistaWebView;

import java.util.HashMap;
import java.util.Map;

public class WebActivity extends AppCompatActivity {
    
    public AdvistaWebView webView;
    public ImageView backButton;
    public ImageView closeButton;
    
    public static int instanceCount;
    
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.advista_activity_web);
        
        // Exceptions during setup are logged and not rethrown, so a failure leaves the activity
        // open rather than crashing it.
        try {
            // initViews has already called finish() when it returns false, so returning here only
            // skips loading the URL.
            if (!initViews()) {
                return;
            }
            loadInitialUrl();
        } catch (Exception e) {
            LogUtils.logException("WebActivity", e);
        }
    }
    
    // Initialize views and setup listeners; returns false if the activity was finished
    private boolean initViews() {
        backButton = findViewById(R.id.advista_iv_back);
        closeButton = findViewById(R.id.advista_iv_close);
        webView = findViewById(R.id.advista_web_view);
        
        if (webView == null) {
            ALog.error("WebActivity", "WebView is null");
            finish();
            return false;
        }
        
        // Setup back button listener
        if (backButton != null) {
            backButton.setOnClickListener(v -> {
                if (webView.canGoBack()) {
                    webView.goBack();
                } else {
                    finish();
                }
            });
        }
        
        // Setup close button listener
        if (closeButton != null) {
            closeButton.setOnClickListener(v -> finish());
        }
        return true;
    }
    
    // Load URL from intent extras
    private void loadInitialUrl() {
        String url = getIntent().getStringExtra("loadUrl");
        if (url == null || url.isEmpty()) {
            ALog.error("WebActivity", "URL is null or empty");
            finish();
            return;
        }
        
        Map<String, String> headers = new HashMap<>();
        // The map is empty, so the page is requested with no extra headers.
        webView.loadUrl(url, headers);
        
        LogUtils.reportAction(this, 8, 2, 0, "");
    }
    
    @Override
    public final void onDestroy() {
        try {
            // Cleanup WebView resources
            if (webView != null) {
                // Loading is stopped before the view is destroyed, and the field is then cleared
                // so later code does not reach a destroyed view.
                webView.stopLoading();
                webView.destroy();
                webView = null;
            }
        } catch (Exception e) {
            LogUtils.logException("WebActivity", e);
        }
        
        // This runs outside the try block, so the superclass is still torn down when the web view
        // cleanup throws.
        super.onDestroy();
    }
}
