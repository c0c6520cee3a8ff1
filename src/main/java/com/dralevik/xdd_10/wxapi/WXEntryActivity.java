/*
 * Extends WXCallbackActivity with no members, so all of its callback handling is inherited.
 */
package com.dralevik.xdd_10.wxapi;

import com.umeng.socialize.weixin.view.WXCallbackActivity;

public class WXEntryActivity extends WXCallbackActivity {
}
