/*
 * Identical to its parent except that the page comes from the "mycenter" extra, which
 * MyCenterSecure inherits.
 */
package com.dralevik.xdd_10.controller;

/**
 * Shows the page of its "mycenter" extra, as IndexWebViewC does.
 */
public class MyCenterWebViewC extends IndexWebViewC {

    @Override
    protected String pageUrl() {
        return getIntent().getStringExtra("mycenter");
    }
}
