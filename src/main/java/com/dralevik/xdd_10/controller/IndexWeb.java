/*
 * Home tab activity that reuses the parent's web view setup but loads the fixed index URL instead
 * of an intent extra, and publishes its view in a static field.
 */
package com.dralevik.xdd_10.controller;

import android.os.Bundle;
import android.webkit.WebView;

/**
 * The home tab. Its view is static so that other screens can load pages into it.
 */
public class IndexWeb extends IndexWebViewC {
    public static WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Assigned after super.onCreate because the parent creates the view there; before that
        // call the field would still be null.
        webView = view;
    }

    @Override
    protected String pageUrl() {
        return MyCenterWeb.index_url;
    }
}
