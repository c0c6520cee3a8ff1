/*
 * Opens a share panel for five platforms from a JSON string holding a title, text, image and
 * target URL, and toasts the outcome that the SDK reports. The four values and the listener are
 * held in static fields that each call overwrites before opening the panel. The Context argument
 * is cast to Activity, so callers must pass an Activity.
 */
package com.dralevik.xdd_10.umeng.Callback;

import android.app.Activity;
import android.content.Context;
import android.widget.Toast;

import com.umeng.socialize.ShareAction;
import com.umeng.socialize.UMShareListener;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMImage;
import com.umeng.socialize.utils.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class ShareClass {

    /**
     * Replaced on every shareSDK call; each panel reports to the listener that was current when
     * that panel opened.
     */
    static UMShareListener umShareListener;

    private static String share_title;
    private static String share_text;
    private static String share_image;
    private static String share_url;


    public static void shareSDK(final Context activity, String json) {

        try {
            // getString throws if a key is missing. The panel then does not open, so no share uses
            // the previous call's values or null.
            JSONObject jsonObject = new JSONObject(json);
            share_title = jsonObject.getString("share_title");
            share_text = jsonObject.getString("share_text");
            share_image = jsonObject.getString("share_image");
            share_url = jsonObject.getString("share_url");

        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }
        // Sets the platforms the panel offers and their order.
        SHARE_MEDIA displaylist[] = new SHARE_MEDIA[]{SHARE_MEDIA.WEIXIN,SHARE_MEDIA.WEIXIN_CIRCLE,SHARE_MEDIA.SINA,SHARE_MEDIA.QQ,SHARE_MEDIA.QZONE};

        umShareListener = new UMShareListener() {
            @Override
            public void onResult(SHARE_MEDIA platform) {
                Log.d("101001010101","-------------"+platform);
                // A result reported as WEIXIN_FAVORITE shows a saved message; every other platform
                // shows a shared message.
                if (platform.name().equals("WEIXIN_FAVORITE")){
                    Toast.makeText(activity," 收藏成功",Toast.LENGTH_SHORT).show();
                }else {
                    Toast.makeText(activity," 分享成功",Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onError(SHARE_MEDIA platform, Throwable throwable) {
                Toast.makeText(activity," 分享失败",Toast.LENGTH_SHORT).show();
                if(throwable!=null){
                    Log.d("---throw---","throw:"+throwable.getMessage());
                }
            }

            @Override
            public void onCancel(SHARE_MEDIA platform) {
                Toast.makeText(activity," 取消分享",Toast.LENGTH_SHORT).show();


            }
        };
        // The image string becomes a UMImage, and the listener receives the result, error or
        // cancel callbacks.
        new ShareAction((Activity) activity).setDisplayList(displaylist).withTitle(share_title).withText(share_text).withTargetUrl(share_url).withMedia(new UMImage(activity, share_image)).setListenerList(umShareListener).open();
    }
}
