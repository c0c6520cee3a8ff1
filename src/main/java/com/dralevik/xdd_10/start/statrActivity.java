/*
 * Shows a launch screen that, when the network check passes, fetches a launch configuration from
 * the home site and, if it names an image, shows that image for about three seconds with a skip
 * label. The skip tap, image tap, countdown, a missing image and any failure all end in goHome()
 * and then finish(). goHome() opens an in-app page for a VIEW intent whose web parameter stays on
 * the home host, then hands over to gest() for gesture verification. The requests run on the main
 * thread from onCreate and zhixing, each limited by 3 s connect and read timeouts.
 */
package com.dralevik.xdd_10.start;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.StrictMode;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.dralevik.xdd_10.R;
import com.dralevik.xdd_10.controller.GetVersion;
import com.dralevik.xdd_10.controller.IndexWebViewC;
import com.dralevik.xdd_10.gesture.GestureVerifyActivity;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class statrActivity extends Activity {

    private final String TAG = getClass().getName();
    private TextView textView;
    ImageView image;
    InputStream is;
    static final String indexURL = "https://www.app-host.example";//主页
    static final String borrow_url = indexURL + "/borrow";//分期
    static final String shop_url = indexURL + "/shop";//购物
    static final String user_url = indexURL + "/user/info";//个人
    static final String activity_url = "activity";
    /**
     * Endpoint fetched in onCreate; its response is parsed by startParser into the image address
     * and link used by zhixing.
     */
    String urlP = indexURL + "/appsetting/launch";
    private final static long SPLASH_DELAY_MILLIS = 1000;
    boolean handler = true;

    /**
     * Only seeds the first skip label; after that the countdown ticks write the label from
     * millisUntilFinished.
     */
    private int timer = 3;//停留时间
    private start start;
    /**
     * Set in zhixing before any click can be dispatched, because clicks arrive on the main thread
     * after zhixing returns, so the listeners can cancel it.
     */
    private CountDownTimer countDown;

    /**
     * Picks the path out of the splash: it fetches the launch configuration when the network type
     * is high enough and shows an image if one is named, otherwise it leaves at once.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_statr);
        //定义变量
        image = (ImageView) findViewById(R.id.satar_imageview);
        textView = (TextView) findViewById(R.id.statr_text);
        textView.setText("跳过" + timer);
        Intent intent = getIntent();

        String ta = intent.getExtras().getString("index");
        // Only a network type above 3 from GetVersion triggers the fetch; any other value skips
        // straight to goHome().
        if (GetVersion.getNetWorkType(this) > 3) {
            // With only penaltyLog, this replaced policy logs the main-thread disk and network
            // access below instead of failing on it.
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().detectDiskReads().detectDiskWrites()
                    .detectNetwork().penaltyLog().build();
            StrictMode.setThreadPolicy(policy);// 设置线程的策略
            InputStream is;
            try {
                // A missing cookie reads as "", so the request then carries an empty Cookie
                // header.
                SharedPreferences mySharedPreferences = getSharedPreferences("test", MODE_PRIVATE);
                String cookieStr = mySharedPreferences.getString("cookieStr", "");
                URL myurl = new URL(urlP);
                HttpURLConnection conn = (HttpURLConnection) myurl
                        .openConnection();
                conn.setConnectTimeout(3000);
                conn.setReadTimeout(3000);
                conn.setRequestMethod("GET");//设置请求方式
                conn.setRequestProperty("User-Agent", GetVersion.getVersion(this));
                conn.setRequestProperty("Cookie", cookieStr);
                is = conn.getInputStream();
                start = startParser.getstartParser(is);
                // An image value of two characters or fewer counts as no image.
                if (start.getImg().length() > 2) {
                    zhixing(start.getImg(), start.getUrl());
                } else {
                    goHome();
                    finish();
                }
            } catch (Exception e) {
                e.printStackTrace();
                goHome();
                finish();
            }
        } else {
            goHome();
            finish();
        }
    }

    /**
     * Downloads the image synchronously; a null bitmap leaves at once, otherwise it wires the skip
     * and image taps and starts the countdown.
     */
    public void zhixing(final String imgUrl, final String url) {

        Bitmap im = getBitmap(imgUrl);
        if (im != null) {
            image.setImageBitmap(im);
            textView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    countDown.cancel();
                    goHome();
                    finish();
                }
            });
            // The image becomes tappable only when the link is longer than two characters;
            // otherwise only skip and the countdown leave.
            if (url.length() > 2) {
                image.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent();
                        intent.setClass(statrActivity.this, IndexWebViewC.class);
                        intent.putExtra("index", url);
                        Log.i("---statr_url_u", url);
                        startActivityForResult(intent, 1);
                        countDown.cancel();
                        goHome();
                        finish();
                    }
                });

            }

            // The splash leaves on the tick where whole seconds remaining reach 1, for example
            // 1999 / 1000 = 1, which is about 3 s in. onFinish() is therefore left empty. A tap on
            // skip or the image cancels it, so goHome() runs once.
            countDown = new CountDownTimer(4000, 1000) {

                public void onTick(long millisUntilFinished) {
                    textView.setText("跳过" + (millisUntilFinished / 1000));
                    if (millisUntilFinished / 1000 == 1) {
                        goHome();
                        finish();
                    }
                }

                public void onFinish() {

                }
            }.start();
        } else {
            goHome();
            finish();
        }

    }

    /**
     * Reads the launching intent rather than a parameter, so a deep link survives whichever exit
     * path calls it.
     */
    private void goHome() {
        Intent i_getvalue = getIntent();
        String action = i_getvalue.getAction();
        if (Intent.ACTION_VIEW.equals(action)) {
            Uri uri = i_getvalue.getData();
            if (uri != null) {
                String web_url = uri.getQueryParameter("web");
                if (web_url != null) {
                    // The parameter is appended to the base, so web=/shop gives indexURL +
                    // "/shop"; the result is opened only if it stays on the home host.
                    String url_str = statrActivity.indexURL + web_url;
                    if (isIndexHostUrl(url_str)) {
                        Intent intent = new Intent(statrActivity.this,
                                IndexWebViewC.class);
                        intent.putExtra("index", url_str);
                        startActivityForResult(intent, 1);
                    }
                }
            }
        }

        // Runs whether or not a page was opened.
        gest(this);
    }

    private static boolean isIndexHostUrl(String url) {
        Uri base = Uri.parse(statrActivity.indexURL);
        Uri target = Uri.parse(url);
        return base.getScheme().equalsIgnoreCase(target.getScheme())
                && base.getEncodedAuthority().equalsIgnoreCase(target.getEncodedAuthority());
    }
    /**
     * Copies the stream in 1024-byte chunks until read returns -1, then closes both streams, so
     * the caller must not reuse inputStream.
     */
    public static byte[] readStream(InputStream inputStream) throws Exception {
        ByteArrayOutputStream bout = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int len = 0;
        while ((len = inputStream.read(buffer)) != -1) {
            bout.write(buffer, 0, len);
        }
        bout.close();
        inputStream.close();
        return bout.toByteArray();
    }
    /**
     * Returns null when any step throws or when BitmapFactory cannot decode the bytes; zhixing
     * treats null as no image.
     */
    public Bitmap getBitmap(String url){
        Bitmap bm = null;
        try {
            URL iconUrl = new URL(url);
            HttpURLConnection conn = (HttpURLConnection) iconUrl.openConnection();
            // Reading the content length already connects, so the timeouts are set before it.
            conn.setConnectTimeout(3000);
            conn.setReadTimeout(3000);
            int length = conn.getContentLength();

            conn.connect();
            // 获得图像的字节流
            InputStream is = conn.getInputStream();
            // 内容长度未知时使用默认缓冲区大小
            BufferedInputStream bis = length > 0 ? new BufferedInputStream(is,
                    length) : new BufferedInputStream(is);
            bm = BitmapFactory.decodeStream(bis);
            bis.close();
            is.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bm;
    }

    /**
     * Prompts for gesture verification only when UserFirstOn is "1"; otherwise it stores 0 under
     * time.
     */
    public void gest(Activity activity) {

        SharedPreferences mySharedPreferences = getSharedPreferences("test",
                Activity.MODE_PRIVATE);
        if (mySharedPreferences.getString("UserFirstOn", "").contentEquals("1")) {

            SharedPreferences.Editor editor = mySharedPreferences.edit();
            // The flag is cleared before the check, so one set flag yields at most one prompt.
            editor.putString("UserFirstOn", "");
            editor.commit();

            String userId = mySharedPreferences.getString("userId", "");
            // The gesture password is stored under the user id as its key; an empty id finds
            // whatever is stored under "".
            String gesturePasswd = mySharedPreferences.getString(userId, "");
            if (gesturePasswd.length() > 3) {
                Intent intent = new Intent();
                intent.setClass(this, GestureVerifyActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                // Skips the launch when the top activity is already the verify screen, so no
                // second copy stacks on it.
                if (!getRunningActivityName().contains("GestureVerifyActivity")) {
                    intent.putExtra("gestureSet", "verify");
                    activity.startActivityForResult(intent, 1);

                }
            }
        } else {
            Log.i("-------走进这里面-------", "");
            // 保存本地
            SharedPreferences.Editor editor = mySharedPreferences.edit();
            editor.putLong("time", 0);
            editor.commit();
        }
    }

    // ActivityManager
    public String getRunningActivityName() {
        // Takes the first entry of the running-task list and returns its top activity's class
        // name.
        return ((ActivityManager) getSystemService(Context.ACTIVITY_SERVICE)).getRunningTasks(1).get(0).topActivity.getClassName();
    }
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back and Menu are consumed, so the splash can only be left through its own exit paths.
        if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_MENU)
            return true;
        return super.onKeyDown(keyCode, event);
    }
}
