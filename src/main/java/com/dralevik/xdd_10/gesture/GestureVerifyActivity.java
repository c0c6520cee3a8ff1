/*
 * Shows a gesture-pattern screen whose behaviour depends on the mode in the "gestureSet" intent
 * extra: "verify" unlocks the app for a returning user, "off" turns the gesture lock off, and
 * "set" checks the old pattern before opening GestureEditActivity. onCreate reads the mode before
 * setUpViews runs, because the view setup and both gesture callbacks branch on it. The "test"
 * SharedPreferences file holds the shared state: the current userId, the pattern stored under that
 * userId, a failed-attempt counter, a time value and a cookie string. The forget and other-account
 * paths clear that user data, tell the server or load a page in the shared web view, and return to
 * main.
 */
package com.dralevik.xdd_10.gesture;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dralevik.xdd_10.R;
import com.dralevik.xdd_10.controller.GetVersion;
import com.dralevik.xdd_10.controller.IndexWeb;
import com.dralevik.xdd_10.controller.IndexWebViewC;
import com.dralevik.xdd_10.main;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 手势验证Activity
 */
public class GestureVerifyActivity extends Activity implements View.OnClickListener {
    /**
     * Intent extra keys read by ObtainExtraData; the intent code defaults to 0 when the extra is
     * absent.
     */
    public final static String PARAM_PHONE_NUMBER = "PARAM_PHONE_NUMBER";
    public final static String PARAM_INTENT_CODE = "PARAM_INTENT_CODE";

    private ImageView mImgUserLogo;
    private TextView mTextPhoneNumber;
    private TextView mTextForget;
    private TextView mTextOther;
    // 手势密码区
    private FrameLayout mGestureContainer;
    // 手势密码显示模块
    private GestureContentView mGestureContentView;
    // 提示
    private TextView mTextTip;
    //取消
    private TextView mTextCancel;
    private RelativeLayout mTopLayout;
    private TextView mTextTitle;
    // 要忘记的账户手机号码
    private String mParamPhoneNumber;
    // 获取上一个Activity传过来的意图标识
    private int mParamIntentCode;

    public  static boolean aa;

    /**
     * gestrue_forget is loaded in the shared web view by forgetother, and gestrue_off is requested
     * with a plain GET by both the off path and forget.
     */
    static final String gestrue_forget="https://www.app-host.example/appsetting/gestrue_forget";
    static final String gestrue_off="https://www.app-host.example/appsetting/gestrue_off";
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gesture_verfiy);
        Intent intent=getIntent();
        Bundle bundle=intent.getExtras();
        // The mode string every later branch compares against. Handled values are "verify", "off"
        // and "set"; any other value leaves the tip text as the layout sets it.
        gestures=bundle.getString("gestureSet");
        Log.i("",gestures);
        ObtainExtraData();
        setUpViews();
        setUpListeners();
    }


    private String gestures;
    private long mExitTime = 0;


    /**
     * 获取外部数据
     */
    private void ObtainExtraData() {
        mParamPhoneNumber = getIntent().getStringExtra(
                GestureVerifyActivity.PARAM_PHONE_NUMBER);
        mParamIntentCode = getIntent().getIntExtra(
                GestureVerifyActivity.PARAM_INTENT_CODE, 0);

    }

    /**
     * 初始化控件
     */
    private void setUpViews() {
        //标题栏布局，取消，手机号，他人登录
        mTopLayout = (RelativeLayout) findViewById(R.id.top_layout);
        mTextTitle = (TextView)findViewById(R.id.text_title);
        mTextCancel = (TextView)findViewById(R.id.text_cancel);
        mTextPhoneNumber = (TextView) findViewById(R.id.text_phone_number);
        Drawable drawable = getResources().getDrawable(R.drawable.left);
        drawable.setBounds(0, 0, 20, 40);
        mTextCancel.setCompoundDrawables(drawable, null, null, null);
        mTextTip = (TextView) findViewById(R.id.text_tip);
        // 手势的放置区域
        mGestureContainer = (FrameLayout) findViewById(R.id.gesture_container);
        // 忘记手势密码
        mTextForget = (TextView) findViewById(R.id.text_forget_gesture);
        // 其他账号登录
        mTextOther = (TextView) findViewById(R.id.text_other_account);
        // Only verify mode fills in the greeting and makes the forget and other-account links
        // clickable; every other mode disables them and shows the top bar with the cancel button.
        if(gestures.contentEquals("verify")){
            SharedPreferences mySharedPreferences = getSharedPreferences("test",
                    Context.MODE_PRIVATE);
            // Gives an empty string when no user name was saved, so the greeting shows only its
            // prefix.
            final String userName=mySharedPreferences.getString("userName","");
            Log.i("userName",userName);
            String str="欢迎回来，"+userName;
            Log.i("str",str);
            mTextPhoneNumber.setClickable(true);
            mTextPhoneNumber.setText(str);
            mTextForget.setClickable(true);
            mTextForget.setText("忘记手势密码");
            mTextOther.setClickable(true);
            mTextOther.setText("其他账号登录");
        }else{
            mTextForget.setClickable(false);
            mTextOther.setClickable(false);
            mTextPhoneNumber.setClickable(false);
            mTopLayout.setVisibility(View.VISIBLE);
        }

        if(gestures.contentEquals("off") ){
            mTextTip.setText("请输入手势密码");

        }else if(gestures.contentEquals("verify")){
            mTextTip.setText("请输入手势密码");


        }else if(gestures.contentEquals("set")){
            // 提示文字
            mTextTip.setText("请输入原手势密码");
        }


        SharedPreferences mySharedPreferences = getSharedPreferences("test",
                Context.MODE_PRIVATE);
        final String userId=mySharedPreferences.getString("userId","");
        // The expected pattern is stored with the userId itself as the preference key, so each
        // user keeps a separate pattern. An empty userId or a missing entry yields an empty
        // expected pattern.
        final String gesturePasswd=mySharedPreferences.getString(userId,"");
        // 初始化一个显示各个点的viewGroup
        mGestureContentView = new GestureContentView(this, true,
                gesturePasswd, new GestureDrawline.GestureCallBack() {
            @Override
            public void onGestureCodeInput(String inputCode) {

            }
            @Override
            public void checkedSuccess() {
                // A success clears the drawn line at once, whereas a failure waits 1000 or 1300 ms
                // so the user can see the wrong pattern.
                mGestureContentView.clearDrawlineState(0L);
                SharedPreferences mySharedPreferences = getSharedPreferences("test",
                        Context.MODE_PRIVATE);
                SharedPreferences.Editor editor= mySharedPreferences.edit();
                if(gestures.contentEquals("off") ){
                    String userId=mySharedPreferences.getString("userId","");
                    // In off mode the pattern stored under the userId is overwritten with "1", and
                    // this is the value setUpViews reads as the expected pattern.
                    editor.putString(userId,"1");
                    final String cookieStr=mySharedPreferences.getString("cookieStr","");
                    // The request runs on a separate thread because the main thread may not do
                    // network I/O. The response body is never read and any failure is only
                    // printed, so the local preference change is kept either way.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            final URL url ;
                            try {
                                url = new URL(gestrue_off);
                                HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                                urlConnection.setRequestMethod("GET");
                                urlConnection.setReadTimeout(5000);
                                urlConnection.setConnectTimeout(5000);
                                // The user agent from GetVersion and the saved cookie string let
                                // the server tie the request to the app and the session.
                                urlConnection.setRequestProperty("User-Agent", GetVersion.getVersion(GestureVerifyActivity.this));
                                urlConnection.setRequestProperty("Cookie", cookieStr);
                                InputStream inStrm = urlConnection.getInputStream();
                                inStrm.close();


                            } catch(Exception e) {
                                e.printStackTrace();
                            }

                        }
                    }).start();
                    GestureVerifyActivity.this.finish();
                }else if(gestures.contentEquals("verify")){
                    // finish only marks the activity to close after this callback returns, so the
                    // preference writes and the optional navigation below still run.
                    finish();
                    editor.putLong("time",0);
                    SharedPreferences jpushPreferences = getSharedPreferences("jpush",
                            Context.MODE_PRIVATE);
                    SharedPreferences.Editor jpushEditor= jpushPreferences.edit();
                    String jpush_url= jpushPreferences.getString("jpush_url","");
                    // A pending push URL longer than two characters is cleared before it is
                    // opened, so it opens only once after a successful unlock.
                    if(jpush_url.length()>2){
                        jpushEditor.putString("jpush_url","");
                        jpushEditor.commit();
                        Intent intent=new Intent();
                        intent.setClass(GestureVerifyActivity.this,IndexWebViewC.class);
                        intent.putExtra("index",jpush_url);
                        startActivityForResult(intent, 1);

                    }
                }else if(gestures.contentEquals("set")){
                    // In set mode the old pattern has matched, so GestureEditActivity opens with
                    // "set" to draw a new one; overridePendingTransition(0, 0) turns off the
                    // switch animation.
                    Intent intent=new Intent();
                    intent.setClass(GestureVerifyActivity.this,GestureEditActivity.class);
                    intent.putExtra("gestureSet","set");
                    startActivityForResult(intent, 1);
                    overridePendingTransition(0, 0);
                    GestureVerifyActivity.this.finish();
                }

                // Each successful check resets the failure counter. This single commit also saves
                // the editor changes made in the off and verify branches.
                editor.putInt("GestureConuts",0);
                editor.commit();

            }

            @Override
            public void checkedFail(String inputCode) {
                // Patterns shorter than four points count as input errors and do not add to the
                // failed-attempt limit.
                if (!isInputPassValidate(inputCode)) {
                    mTextTip.setText(Html.fromHtml("<font color='#ff0000'>密码最少连接四个点</font>"));
                    // 左右移动动画
                    Animation shakeAnimation = AnimationUtils.loadAnimation(GestureVerifyActivity.this, R.anim.shake);
                    mTextTip.startAnimation(shakeAnimation);
                    // 保持绘制的线，1秒后清除
                    mGestureContentView.clearDrawlineState(1000L);
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            mTextTip.setText("请重新绘制密码");
                        }
                    }, 1000);
                } else {
                    SharedPreferences mySharedPreferences = getSharedPreferences("test",
                            Context.MODE_PRIVATE);
                    // Worked trace from 0: wrong patterns store 1 through 5, and the message shows
                    // 5 minus the value read before the increment, so 5, 4, 3, 2, 1 chances. The
                    // sixth wrong pattern reads 5, which is above 4, and calls forgetother, which
                    // logs the user out.
                    int gestureCounts=mySharedPreferences.getInt("GestureConuts",0);
                    SharedPreferences.Editor editor=mySharedPreferences.edit();
                    if(gestureCounts>4){
                        forgetother();
                    }else{
                        editor.putInt("GestureConuts",gestureCounts+1);
                    }
                    editor.commit();

                    // 密码长度不少于4
                    mGestureContentView.clearDrawlineState(1300L);
                    String gesstr = "<font color='#ff0000'>密码输入错误，还有"+(5-gestureCounts)+"次机会</font>";
                    mTextTip.setText(Html.fromHtml(gesstr));
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            mTextTip.setText("请重新输入密码");
                        }
                    }, 1300);

                    // 左右移动动画
                    Animation shakeAnimation = AnimationUtils.loadAnimation(GestureVerifyActivity.this, R.anim.shake);
                    mTextTip.startAnimation(shakeAnimation);
                }
            }
        });
        // 设置手势解锁显示到哪个布局里面
        mGestureContentView.setParentView(mGestureContainer);
    }

    private void setUpListeners() {
        // Cancel uses this activity's onClick, while the two links use their own listeners. The
        // links only act in verify mode, because setUpViews makes them unclickable otherwise.
        mTextCancel.setOnClickListener(this);
        mTextForget.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                forget();
            }
        });
        mTextOther.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                forgetother();
            }
        });
    }
    /**
     * Clears the current user's stored pattern and sets a "forget" marker, committing both before
     * the background request starts. It then sends the same gesture-off request as the off path
     * and hands over to forgetother, which logs the user out.
     */
    public  void forget(){
        SharedPreferences mySharedPreferences = getSharedPreferences("test",
                Context.MODE_PRIVATE);
        String  userId=mySharedPreferences.getString("userId","");
        SharedPreferences.Editor editor= mySharedPreferences.edit();
        editor.putString(userId, "");
        editor.putString("forget","forget");
        editor.commit();
        final String cookieStr=mySharedPreferences.getString("cookieStr","");


        new Thread(new Runnable() {
            @Override
            public void run() {
                final URL url ;
                try {
                    url = new URL(gestrue_off);
                    HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                    urlConnection.setRequestMethod("GET");
                    urlConnection.setReadTimeout(5000);
                    urlConnection.setConnectTimeout(5000);
                    urlConnection.setRequestProperty("User-Agent", GetVersion.getVersion(GestureVerifyActivity.this));
                    urlConnection.setRequestProperty("Cookie", cookieStr);//发送cookie
                    InputStream inStrm = urlConnection.getInputStream();
                    inStrm.close();


                } catch(Exception e) {
                    e.printStackTrace();
                }

            }
        }).start();
        forgetother();
    }
    /**
     * Starts main, then blanks the user name and userId and resets the time and failure counter,
     * so the next screen finds no logged-in user. Finally it loads the forget page in the web view
     * and closes this screen.
     */
    public  void forgetother(){
        Intent intent=new Intent();
        intent.setClass(GestureVerifyActivity.this,main.class);
        startActivity(intent);
        SharedPreferences mySharedPreferences = getSharedPreferences("test",
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor= mySharedPreferences.edit();
        editor.putString("userName","");
        editor.putLong("time",0);
        editor.putString("userId","");
        editor.putInt("GestureConuts",0);
        editor.commit();

        // Works on IndexWeb's static webView directly, so that view must already exist; the user
        // agent is set before loading so the page request carries the app version.
        IndexWeb.webView.getSettings().setUserAgentString(GetVersion.getVersion(GestureVerifyActivity.this));
        IndexWeb.webView.loadUrl(gestrue_forget);
        finish();

    }
    /**
     * 手机号中间四位用*遮挡
     */
    private String getProtectedMobile(String mobile) {
        String protectedMobile;
        if (!TextUtils.isEmpty(mobile) && mobile.length() >= 11) {
            StringBuilder builder = new StringBuilder();
            builder.append(mobile.subSequence(0, 3));
            builder.append("****");
            builder.append(mobile.subSequence(7, 11));
            protectedMobile = builder.toString();
        } else {
            protectedMobile = "";
        }
        return protectedMobile;
    }

    /**
     * 手势至少连接四个点
     */
    private boolean isInputPassValidate(String inputPassword) {
        // Null or empty input fails, and any string of length 3 or less is rejected, while length
        // 4 passes.
        return !TextUtils.isEmpty(inputPassword) && inputPassword.length() >= 4;
    }

    @Override
    public void onClick(View v) {
        // Only the cancel text is registered with this listener, so other ids do nothing.
        switch (v.getId()) {
            case R.id.text_cancel:
                finish();
                break;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // 屏幕锁屏密码屏蔽 back和menu键
        if (keyCode == KeyEvent.KEYCODE_MENU || keyCode == KeyEvent.KEYCODE_BACK) {
            // 捕获back和menu点击事件
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
