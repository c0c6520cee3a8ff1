/*
 * Base activity for the app's web screens: onCreate builds a WebView, restores the saved login
 * cookie for the page's URL, sets the app user agent and loads the page. Subclasses only override
 * pageUrl to choose which URL that is.
 */
package com.dralevik.xdd_10.controller;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Shows the page of its "index" extra with the saved cookie, the app's user agent and JavaScript,
 * as MyCenterWeb does. Links open in the same view.
 */
public class IndexWebViewC extends Activity {
    protected WebView view;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        view = new WebView(this);
        setContentView(view);
        String url = pageUrl();
        // The cookie is set for the URL before loadUrl, so the very first request already carries
        // it.
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        cookieManager.setCookie(url, getSharedPreferences("test", MODE_PRIVATE).getString("cookieStr", ""));
        view.getSettings().setUserAgentString(GetVersion.getVersion(this));
        view.getSettings().setDomStorageEnabled(true);
        view.getSettings().setJavaScriptEnabled(true);
        view.setWebViewClient(new WebViewClient());
        view.loadUrl(url);
    }

    /**
     * Hook that subclasses override; this default reads the "index" extra, which main fills for
     * the borrow and shop tabs.
     */
    protected String pageUrl() {
        return getIntent().getStringExtra("index");
    }
}
