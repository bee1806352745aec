/*
 * Hosts one WebView with JavaScript and DOM storage on and file and content access off, and routes
 * its navigations through UrlFilterClient. The starting URL comes from the "url" extra, at launch
 * or through onNewIntent, and must pass UrlFilter.filter or the activity finishes. The view's
 * pause, resume, back navigation, state saving and teardown follow the activity lifecycle.
 */
package com.selvivia.dst;

import android.content.Intent;
import android.os.Bundle;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.WebView;
import android.widget.Toast;

import app.settings.BaseActivity;
import app.web.UrlFilter;

/** In-app WebView that only loads URLs accepted by UrlFilter. */
public final class WebpageActivity extends BaseActivity {
    /**
     * Null before onCreate sets it, when creation throws, and after onDestroy; every use checks
     * for null.
     */
    public WebView webView;

    @Override public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            WebView view = new WebView(this);
            webView = view;
            view.getSettings().setJavaScriptEnabled(true);
            view.getSettings().setDomStorageEnabled(true);
            view.getSettings().setAllowFileAccess(false);
            view.getSettings().setAllowContentAccess(false);
            view.setWebViewClient(new UrlFilterClient());
            setContentView(view);
            // restoreState returns null when the bundle holds no usable WebView state, and the
            // intent's URL is then loaded afresh.
            if (savedInstanceState == null || view.restoreState(savedInstanceState) == null) loadUrlFromIntent(getIntent());
        } catch (Exception exception) {
            Toast.makeText(this, R.string.webpage_open_failed, Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    public final void loadUrlFromIntent(Intent intent) {
        UrlFilter filter = UrlFilter.instance;
        String raw = intent.getStringExtra("url");
        // A missing extra becomes an empty string, which still goes through the filter.
        if (raw == null) raw = "";
        String url = filter.filter(raw);
        if (url == null) {
            finish();
            return;
        }
        WebView view = webView;
        if (view != null) view.loadUrl(url);
    }

    @Override public final void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes later getIntent calls return this newer intent.
        setIntent(intent);
        loadUrlFromIntent(intent);
    }

    @Override public final void onResume() {
        super.onResume();
        WebView view = webView;
        if (view != null) view.onResume();
    }

    @Override public final void onPause() {
        WebView view = webView;
        if (view != null) view.onPause();
        super.onPause();
    }

    @Override public final void onBackPressed() {
        WebView view = webView;
        if (view != null && view.canGoBack()) view.goBack();
        else super.onBackPressed();
    }

    @Override public final void onDestroy() {
        WebView view = webView;
        if (view != null) {
            // The view is detached and stopped before destroy, and the field is then cleared so
            // later callbacks skip it.
            ViewParent parent = view.getParent();
            ViewGroup group = parent instanceof ViewGroup ? (ViewGroup) parent : null;
            if (group != null) group.removeView(view);
            view.stopLoading();
            view.destroy();
        }
        webView = null;
        super.onDestroy();
    }

    @Override public final void onSaveInstanceState(Bundle outState) {
        WebView view = webView;
        // Saves the back/forward history that restoreState reads in onCreate.
        if (view != null) view.saveState(outState);
        super.onSaveInstanceState(outState);
    }
}
