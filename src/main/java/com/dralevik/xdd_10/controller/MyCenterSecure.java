/*
 * Secure-settings web screen that keeps the inherited page loading but replaces the link handling.
 * Every navigation is intercepted: the two gesture URLs start a gesture activity, chosen by
 * whether the current user already has a stored gesture, and any other link is loaded into the
 * same view by hand.
 */
package com.dralevik.xdd_10.controller;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.dralevik.xdd_10.gesture.GestureEditActivity;
import com.dralevik.xdd_10.gesture.GestureVerifyActivity;

/**
 * The secure settings page. Its gesture on and off links open the gesture screens: "on" changes
 * an existing gesture ("set") or sets a first one, "off" verifies the gesture before turning it off.
 */
public class MyCenterSecure extends MyCenterWebViewC {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This client replaces the one set in super.onCreate after the first page has already been
        // requested, so it governs the links followed from that page.
        view.setWebViewClient(new WebViewClient() {
            @Override
            @SuppressWarnings("deprecation")
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                SharedPreferences mySharedPreferences = getSharedPreferences("test", MODE_PRIVATE);
                String userId = mySharedPreferences.getString("userId", "");
                // A stored gesture counts only if it is longer than three characters, matching the
                // four-point minimum in GestureEditActivity; for example, "1236" stored under key
                // "7" counts when userId is "7".
                boolean hasGesture = mySharedPreferences.getString(userId, "").length() > 3;
                Intent intent = new Intent();
                // Links are compared with the whole gesture URLs, so a URL with an added query or
                // fragment falls through to the plain-link branch.
                if (url.contentEquals(MyCenterWeb.gestrue_on)) {
                    intent.setClass(MyCenterSecure.this, hasGesture ? GestureVerifyActivity.class : GestureEditActivity.class);
                    intent.putExtra("gestureSet", hasGesture ? "set" : "firstSet");
                } else if (url.contentEquals(MyCenterWeb.gestrue_off)) {
                    if (!hasGesture) {
                        // Turning the gesture off when none is stored swallows the link and starts
                        // nothing.
                        return true;
                    }
                    intent.setClass(MyCenterSecure.this, GestureVerifyActivity.class);
                    intent.putExtra("gestureSet", "off");
                } else {
                    view.loadUrl(url);
                    return true;
                }
                // All gesture screens use request code 1. Every branch returns true, so the
                // WebView never loads the gesture URLs itself.
                startActivityForResult(intent, 1);
                return true;
            }
        });
    }
}
