/*
 * Inherits everything from WBShareCallBackActivity and adds no members of its own.
 */
package com.dralevik.xdd_10.umeng.Callback;

import com.umeng.socialize.media.WBShareCallBackActivity;

public class WBShareActivity extends WBShareCallBackActivity {
}
