/*
 * Subclasses the SDK's ShareActivity editor page without adding or overriding anything.
 */
package com.dralevik.xdd_10.umeng.Callback;

import com.umeng.socialize.editorpage.ShareActivity;

public class myShareActivity extends ShareActivity{
}
