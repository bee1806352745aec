/*
 * WebViewClient whose two shouldOverrideUrlLoading overloads, one for request objects and one for
 * plain strings, block navigation when UrlFilter.filter returns null and otherwise let the WebView
 * load the original URL.
 */
package com.selvivia.dst;

import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import app.web.UrlFilter;

public final class UrlFilterClient extends WebViewClient {
    @Override public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        UrlFilter filter = UrlFilter.instance;
        String url = request.getUrl().toString();
        return filter.filter(url) == null;
    }

    @Override public final boolean shouldOverrideUrlLoading(WebView view, String url) {
        return UrlFilter.instance.filter(url) == null;
    }
}
