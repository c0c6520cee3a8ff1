// Stand-in for the Umeng share SDK, which no registry serves: the share panel is a list dialog of
// the platforms, and a pick sends the share through Android's ACTION_SEND chooser.
package com.umeng.socialize;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMImage;

public class ShareAction {
    private final Activity activity;
    private SHARE_MEDIA[] displayList = new SHARE_MEDIA[0];
    private String title = "";
    private String text = "";
    private String targetUrl = "";
    private UMImage media;
    private UMShareListener listener;

    public ShareAction(Activity activity) {
        this.activity = activity;
    }

    public ShareAction setDisplayList(SHARE_MEDIA... list) {
        displayList = list;
        return this;
    }

    public ShareAction withTitle(String title) {
        this.title = title;
        return this;
    }

    public ShareAction withText(String text) {
        this.text = text;
        return this;
    }

    public ShareAction withTargetUrl(String url) {
        targetUrl = url;
        return this;
    }

    public ShareAction withMedia(UMImage image) {
        media = image;
        return this;
    }

    public ShareAction setListenerList(UMShareListener... listeners) {
        listener = listeners[0];
        return this;
    }

    public void open() {
        String[] names = new String[displayList.length];
        for (int i = 0; i < names.length; i++) {
            names[i] = displayList[i].name();
        }
        new AlertDialog.Builder(activity).setItems(names, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                share(displayList[which]);
            }
        }).show();
    }

    private void share(SHARE_MEDIA platform) {
        Intent send = new Intent(Intent.ACTION_SEND);
        send.setType("text/plain");
        send.putExtra(Intent.EXTRA_SUBJECT, title);
        // The image goes along only as a URL line after the link, whereas Umeng attaches it as an
        // image.
        send.putExtra(Intent.EXTRA_TEXT, text + "\n" + targetUrl + (media == null ? "" : "\n" + media.getUrl()));
        try {
            activity.startActivity(Intent.createChooser(send, platform.name()));
        } catch (Exception e) {
            listener.onError(platform, e);
            return;
        }
        // onResult fires as soon as the chooser starts, before anything is sent, and onCancel is
        // never called. Umeng instead reports after the platform answers.
        listener.onResult(platform);
    }
}
