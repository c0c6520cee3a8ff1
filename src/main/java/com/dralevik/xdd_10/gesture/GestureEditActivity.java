/*
 * Screen that sets a gesture password in two rounds. The drawline reports each code through
 * onGestureCodeInput, and the first valid code is kept in mFirstCode. A matching second code goes
 * to saveGesture, which writes the preferences, notifies the server on a background thread and
 * closes the screen. A code shorter than four points, or a mismatch, sends the user back to the
 * first round.
 */
package com.dralevik.xdd_10.gesture;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dralevik.xdd_10.R;
import com.dralevik.xdd_10.controller.GetVersion;
import com.dralevik.xdd_10.controller.MyCenterWeb;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 手势设置Activity: draw the gesture, then draw it again to confirm ("gestureSet" is "firstSet"
 * or "set"). The gesture is stored in prefs "test" under the userId.
 */
public class GestureEditActivity extends Activity {

    private TextView mTextTip;
    private GestureContentView mGestureContentView;
    // 第一次绘制的密码，未绘制时为null
    private String mFirstCode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The verify screen's layout is reused here, with top_layout made visible.
        setContentView(R.layout.activity_gesture_verfiy);
        findViewById(R.id.top_layout).setVisibility(View.VISIBLE);
        ((TextView) findViewById(R.id.text_title)).setText("设置手势密码");
        findViewById(R.id.text_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        mTextTip = (TextView) findViewById(R.id.text_tip);
        mTextTip.setText("请绘制手势密码");
        // isVerify is false, so the drawline only calls onGestureCodeInput and never compares the
        // empty password; the two check callbacks stay empty.
        mGestureContentView = new GestureContentView(this, false, "", new GestureDrawline.GestureCallBack() {
            @Override
            public void onGestureCodeInput(String inputCode) {
                // The drawing is cleared at once after every release, whatever the outcome.
                mGestureContentView.clearDrawlineState(0L);
                if (inputCode.length() < 4) {
                    // A short code also discards an accepted first round: "1236" followed by "12"
                    // restarts from the first prompt.
                    mFirstCode = null;
                    mTextTip.setText(Html.fromHtml("<font color='#ff0000'>密码最少连接四个点，请重新绘制</font>"));
                } else if (mFirstCode == null) {
                    mFirstCode = inputCode;
                    mTextTip.setText("请再次绘制手势密码");
                } else if (mFirstCode.equals(inputCode)) {
                    saveGesture(inputCode);
                } else {
                    mFirstCode = null;
                    mTextTip.setText(Html.fromHtml("<font color='#ff0000'>与上一次绘制不一致，请重新绘制</font>"));
                }
            }

            @Override
            public void checkedSuccess() {
            }

            @Override
            public void checkedFail(String inputCode) {
            }
        });
        mGestureContentView.setParentView((ViewGroup) findViewById(R.id.gesture_container));
    }

    /**
     * Stores the gesture, resets the wrong-attempt counter, tells the server and closes.
     */
    private void saveGesture(String inputCode) {
        SharedPreferences mySharedPreferences = getSharedPreferences("test", Context.MODE_PRIVATE);
        String userId = mySharedPreferences.getString("userId", "");
        final String cookieStr = mySharedPreferences.getString("cookieStr", "");
        // The gesture is keyed by the stored userId. commit writes synchronously, so the value is
        // in the file before finish runs.
        mySharedPreferences.edit().putString(userId, inputCode).putInt("GestureConuts", 0).commit();
        // The request runs off the main thread, where Android forbids network access. Opening the
        // input stream is what sends it, and the body is not read. A failure is only printed, and
        // the saved gesture stays in place.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    HttpURLConnection urlConnection = (HttpURLConnection) new URL(MyCenterWeb.gestrue_on).openConnection();
                    urlConnection.setRequestMethod("GET");
                    urlConnection.setReadTimeout(5000);
                    urlConnection.setConnectTimeout(5000);
                    urlConnection.setRequestProperty("User-Agent", GetVersion.getVersion(GestureEditActivity.this));
                    urlConnection.setRequestProperty("Cookie", cookieStr);
                    InputStream inStrm = urlConnection.getInputStream();
                    inStrm.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
        // finish does not wait for the request thread.
        finish();
    }
}
