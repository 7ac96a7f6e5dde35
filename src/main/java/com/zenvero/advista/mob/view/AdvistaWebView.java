package com.zenvero.advista.mob.view;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.AttributeSet;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.zenvero.advista.log.LogUtils;

import java.util.Locale;

/**
 * Shows ad content with JavaScript on and mixed content in compatibility mode. Link handling goes
 * through the client below.
 */
public class AdvistaWebView extends WebView {
    private static final String TAG = "AdvistaWebView";

    public AdvistaWebView(@NonNull Context context) {
        this(context, null);
    }

    public AdvistaWebView(@NonNull Context context, @Nullable AttributeSet attributeSet) {
        super(context, attributeSet);
        try {
            getSettings().setJavaScriptEnabled(true);
            getSettings().setLoadsImagesAutomatically(true);
            getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            setWebViewClient(new WebViewClient() {
                @Override
                public final boolean shouldOverrideUrlLoading(WebView webView, String url) {
                    String extension;
                    // Matches both http and https URLs.
                    if (url.indexOf("http") == 0) {
                        // The extension is the text after the last dot of the URL without its query
                        // and fragment, so ".../app.apk?v=2" gives "apk". When the dot is the last
                        // or second-to-last character, the last three characters are taken
                        // instead. That part starts with "http", so length - 3 is never negative.
                        String file = url.split("[?#]")[0];
                        int extensionStart = file.lastIndexOf(".") + 1;
                        int length = file.length();
                        if (extensionStart + 1 >= length) {
                            extension = file.substring(length - 3);
                        } else {
                            extension = file.substring(extensionStart);
                        }
                        // APK links are handed to an external app
                        if (extension.toLowerCase(Locale.getDefault()).equals("apk")) {
                            try {
                                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                                intent.addCategory(Intent.CATEGORY_BROWSABLE);
                                AdvistaWebView.this.getContext().startActivity(intent);
                                return true;
                            } catch (ActivityNotFoundException e) {
                                e.printStackTrace();
                            }
                        }
                        // The default returns false, so the WebView loads every other http URL
                        // itself, and an APK link no app took.
                        return super.shouldOverrideUrlLoading(webView, url);
                    }
                    // Non-http schemes are opened through a chooser when some app can handle them
                    try {
                        Intent viewIntent = new Intent(Intent.ACTION_VIEW);
                        viewIntent.setData(Uri.parse(url));
                        Intent chooser = Intent.createChooser(viewIntent, "");
                        // The check runs on the plain intent, since a chooser wrapper would always
                        // resolve. With no handler, the link is dropped without notice.
                        if (!AdvistaWebView.this.getContext().getPackageManager().queryIntentActivities(viewIntent, 0).isEmpty()) {
                            AdvistaWebView.this.getContext().startActivity(chooser);
                        }
                    } catch (ActivityNotFoundException e) {
                        e.printStackTrace();
                    }
                    // Returning true keeps the WebView from loading non-http URLs itself.
                    return true;
                }
            });
        } catch (Exception e) {
            LogUtils.logException(TAG, e);
        }
    }
}
