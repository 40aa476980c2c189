/*
 * Keeps the app's WebView on web pages. A certificate error aborts the load, and links with any
 * other scheme become intents started from the view's context, with a store-page fallback when no
 * app takes them.
 */
package kr.ne.pridania.WebClient;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.net.http.SslError;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import kr.ne.pridania.aar.LogHelper;

/**
 * WebViewClient of the app's web pages (sign-up, certification, payment, extra services). Pages
 * with a certificate error are not shown. http and https links stay in the view; other schemes
 * (intent:, tel:, market: ...) are handed to the app that handles them.
 */
public class SSLWebViewContect extends WebViewClient {
    private static final String TAG = SSLWebViewContect.class.getSimpleName();

    @Override
    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
        // Logs the primary error code and the failing URL, then cancels the request instead of
        // proceeding, so the page never loads.
        LogHelper.e(TAG, "onReceivedSslError " + error.getPrimaryError() + " " + error.getUrl());
        handler.cancel();
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        Uri uri = Uri.parse(url);
        String scheme = uri.getScheme();
        // A URL without a scheme, or an http/https one, returns false so the WebView loads it
        // itself.
        if (scheme == null || scheme.equalsIgnoreCase("http") || scheme.equalsIgnoreCase("https")) {
            return false;
        }
        try {
            // An intent: URL is turned back into the Intent it encodes; any other scheme becomes a
            // plain VIEW of the URI.
            Intent intent = scheme.equalsIgnoreCase("intent")
                    ? Intent.parseUri(url, Intent.URI_INTENT_SCHEME)
                    : new Intent(Intent.ACTION_VIEW, uri);
            intent.addCategory(Intent.CATEGORY_BROWSABLE);
            // Clearing the component and selector makes the system pick the activity by action,
            // data and the BROWSABLE category, not by a target carried in the URL.
            intent.setComponent(null);
            intent.setSelector(null);
            view.getContext().startActivity(intent);
        } catch (ActivityNotFoundException e) {
            LogHelper.e(TAG, "no app for " + scheme);
            try {
                // When no app handles the link, the URL is parsed as an intent URI, and a package
                // it names opens that app's store page.
                Intent intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
                if (intent.getPackage() != null) {
                    view.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + intent.getPackage())));
                }
            } catch (Exception ignore) {
                LogHelper.e(TAG, "no market for " + url);
            }
        } catch (Exception e) {
            LogHelper.e(TAG, "shouldOverrideUrlLoading " + e.getMessage());
        }
        // Non-web links are always consumed, even when starting them failed.
        return true;
    }
}
