/*
 * Hosts the user-center web page in a WebView and bridges it to native screens. onCreate sets up
 * pull-to-refresh and reads the device id, then setWebView restores the cookie string saved in the
 * "test" preferences, configures the WebView and loads the center page. Link taps go through
 * webViewClient, which switches tabs on main, reloads site login and user pages in place, or opens
 * MyCenterSecure or MyCenterWebViewC. Page scripts call user_login to store the user and sync
 * gesture-lock state and device binding with the server, and call inviteCopy to open sharing. The
 * static webView is shared by onclick4, the bridges and the clients.
 */
package com.dralevik.xdd_10.controller;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import cn.jpush.android.api.JPushInterface;
import cn.jpush.android.api.TagAliasCallback;

import com.dralevik.xdd_10.CustomSwipeToRefresh;
import com.dralevik.xdd_10.R;
import com.dralevik.xdd_10.download.UpdateInfo;
import com.dralevik.xdd_10.gesture.GestureEditActivity;
import com.dralevik.xdd_10.main;
import com.dralevik.xdd_10.umeng.Callback.ShareClass;
import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.utils.Log;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class MyCenterWeb extends Activity {
    private CustomSwipeToRefresh swipeLayout;
    private String share_title;
    private String share_text;
    private String share_image;
    private String share_url;
    /**
     * Uses main's simple name, so log lines written from this activity carry main's tag.
     */
    private static final String TAG = main.class.getSimpleName();
    /**
     * Static so onclick4 and the inner classes can reach it; it holds the view of the most
     * recently created instance and stays null until onCreate runs.
     */
    public static WebView webView;
    /**
     * Same address as user_url; the saved cookie is attached to this URL before the first load.
     */
    private static final String mycenterURL = "https://www.lender.example/user/info";
    static final String index_url="https://www.lender.example";
    public static final String borrow_url="https://www.lender.example/borrow";
    static final String user_url="https://www.lender.example/user/info";
    static final String secure_url="https://www.lender.example/secure";
    public static final String shop_url="https://www.lender.example/coin/mall";
    public static final String gestrue_on="https://www.lender.example/appsetting/gestrue_on";
    static final String gestrue_off="https://www.lender.example/appsetting/gestrue_off";
    /**
     * The device id is appended directly after "token=", with no encoding.
     */
    static final String login="https://www.lender.example/appsetting/login?token=";
    InputStream is;
    private UpdateInfo info;
    private String errorHtml = "";
    /**
     * Shared by the secure-page and generic-page launches; results only reach UMShareAPI in
     * onActivityResult.
     */
    private static final int REQUEST_CODE = 2;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mycenter);

        swipeLayout = (CustomSwipeToRefresh) findViewById(R.id.swipe_container_mycenter);
        swipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Reloads whatever page is current; the spinner is hidden again when
                // onProgressChanged reports 100.
                webView.loadUrl(webView.getUrl());
            }
        });
        swipeLayout.setColorSchemeResources(R.color.holo_blue_bright, R.color.holo_green_light,
                R.color.holo_orange_light, R.color.holo_red_light);
        webView = (WebView) findViewById(R.id.mycenterView);
//设备标识符
        TelephonyManager TelephonyMgr = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        // getDeviceId needs the phone-state permission; the value is kept in the static szImei.
        szImei = TelephonyMgr.getDeviceId();
        // Must run after webView is looked up above, since setWebView dereferences it immediately.
        setWebView();
    }

    /**
     * Static entry point that reloads the center page in the last created instance; onCreate must
     * have run first or webView is null.
     */
    public static void onclick4() {
        webView.loadUrl(mycenterURL);
    }


    private void setWebView() {
        SharedPreferences mySharedPreferences = getSharedPreferences(
                "test", Activity.MODE_PRIVATE);
        // Empty string when no cookie has been saved, in which case the page loads without a
        // session.
        String cookieStr=mySharedPreferences.getString("cookieStr", "");
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        // Set before the loadUrl below so the very first request already carries the saved
        // session.
        cookieManager.setCookie(mycenterURL, cookieStr);
        // The same GetVersion string is sent by the native requests in user_login, so page and
        // native calls present one user agent.
        webView.getSettings().setUserAgentString(GetVersion.getVersion(this));
        webView.loadUrl(mycenterURL);
        webView.setHorizontalScrollBarEnabled(false);
        webView.setVerticalScrollBarEnabled(false);
        webView.getSettings().setBuiltInZoomControls(false);
        webView.getSettings().setSupportZoom(false);// 关闭缩放
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setAllowFileAccess(true);
        webView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
        webView.getSettings().setJavaScriptEnabled(true);


        // Exposed to page scripts as window.user_login and window.inviteCopy; JavaScript must be
        // enabled, as done just above.
        webView.addJavascriptInterface(new user_login(), "user_login");
        webView.addJavascriptInterface(new inviteCopy(), "inviteCopy");


        // Anonymous subclass keeps webViewClient's URL routing and error page and only adds
        // certificate handling.
        webView.setWebViewClient(new webViewClient() {
            @Override
            public void onReceivedSslError(
                    WebView view, final SslErrorHandler handler,
                    SslError error) {
                // Any certificate error aborts the load instead of proceeding.
                handler.cancel();
            }
        });
        webView.setWebChromeClient(new
                                           WebChromeClient() {
                                               @Override
                                               public void onProgressChanged(WebView view, int newProgress) {
                                                   // Shows the spinner once while a load runs and hides
                                                   // it at completion, e.g. progress 10 turns it on, 60
                                                   // leaves it on, 100 turns it off.
                                                   if (newProgress == 100) {
                                                       swipeLayout.setRefreshing(false);
                                                   } else if (!swipeLayout.isRefreshing()) {
                                                       swipeLayout.setRefreshing(true);
                                                   }
                                                   super.onProgressChanged(view, newProgress);
                                               }

                                           }
        );

    }

    //读取assets中文件的内容，失败时返回空串
    private String getFromAssets(String fileName) {
        // Line breaks are dropped, so "a\nb" in the file comes back as "ab".
        String result = "";
        try {
            InputStreamReader inputReader = new InputStreamReader(getResources().getAssets()
                    .open(fileName));
            BufferedReader bufReader = new BufferedReader(inputReader);
            String line = "";
            while ((line = bufReader.readLine()) != null) {
                result += line;
            }
            bufReader.close();
        } catch (Exception e) {
            e.printStackTrace();
            result = "";
        }
        return result;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The settings item is consumed and does nothing.
        if (id == R.id.action_settings) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // With web history present, false is returned without calling super, so this activity
        // neither finishes nor calls goBack itself; the menu key is swallowed.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
            return false;
        } else if (keyCode == KeyEvent.KEYCODE_MENU) {
            return true;
        } else
            return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwarded so the sharing library can finish share and login callbacks.
        UMShareAPI.get(this).onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Bridge the page calls with a string to share; the string is passed to ShareClass.shareSDK
     * unchanged.
     */
    public class inviteCopy {
        @JavascriptInterface
        @TargetApi(Build.VERSION_CODES.HONEYCOMB)
        public void toastMessage(final String jsCopyMessage) {
            // Bridge methods run off the UI thread, so the share dialog is started through a post
            // to the WebView's thread.
            webView.post(new Runnable() {
                @Override
                public void run() {
                    Log.i("json:--------", jsCopyMessage);
                    ShareClass.shareSDK(MyCenterWeb.this, jsCopyMessage);
                }
            });
        }
    }

    //接收js传过来的uid
    public class user_login {

        /**
         * Expects JSON with "i" as user id and "u" as user name, e.g. {"i":"42","u":"amy"}.
         */
        @JavascriptInterface
        public void toastMessage(String message) {
            JSONObject jsonObject = null;
            try {
                jsonObject = new JSONObject(message);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            String userid = null, username = null;
            try {
                userid = jsonObject.getString("i");
                username = jsonObject.getString("u");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            SharedPreferences mySharedPreferences = getSharedPreferences("test",
                    Activity.MODE_PRIVATE);
            SharedPreferences.Editor editor = mySharedPreferences.edit();
            final String cookieStr = mySharedPreferences.getString("cookieStr", "");

            editor.putString("userName", username);
            editor.putString("userId", userid);
            // The gesture password is stored under the user id itself as key; an empty result
            // means none has been set.
            String gesturePasswd = mySharedPreferences.getString(userid, "");
            // commit writes synchronously, so the name and id are saved before the requests below
            // run.
            editor.commit();

            // No stored gesture yet: opens GestureEditActivity in first-set mode with request code
            // 1.
            if (gesturePasswd.length() < 1) {
                android.util.Log.i("22222", "22222");
                Intent intent = new Intent();
                intent.setClass(MyCenterWeb.this, GestureEditActivity.class);
                intent.putExtra("gestureSet", "firstSet");
                startActivityForResult(intent, 1);
            } else {
                // Length over 3 counts as enabled and reports gestrue_on; lengths 1 to 3 report
                // gestrue_off, e.g. "1234" sends on and "12" sends off.
                if (gesturePasswd.length() > 3) {//更新状态
                    // Fire-and-forget thread; cookieStr is final so the thread can capture it for
                    // the Cookie header.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                URL url = new URL(
                                        gestrue_on);
                                HttpURLConnection urlConnection = (
                                        HttpURLConnection) url.openConnection();
                                urlConnection.setRequestMethod("GET");
                                urlConnection.setReadTimeout(5000);
                                urlConnection.setConnectTimeout(5000);//设置超时为5秒
                                urlConnection.setRequestProperty("User-Agent", GetVersion
                                        .getVersion(MyCenterWeb.this));
                                urlConnection.setRequestProperty("Cookie", cookieStr);
                                // Opening the input stream is what sends the request; the body is
                                // ignored and the stream closed.
                                final InputStream inStrm = urlConnection.getInputStream();
                                inStrm.close();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }).start();

                } else {
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                URL url = new URL(
                                        gestrue_off);
                                HttpURLConnection urlConnection = (
                                        HttpURLConnection) url.openConnection();
                                urlConnection.setRequestMethod("GET");
                                urlConnection.setReadTimeout(5000);
                                urlConnection.setConnectTimeout(5000);//设置超时为5秒
                                urlConnection.setRequestProperty("User-Agent", GetVersion
                                        .getVersion(MyCenterWeb.this));
                                urlConnection.setRequestProperty("Cookie", cookieStr);
                                final InputStream inStrm = urlConnection.getInputStream();
                                inStrm.close();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }).start();
                }
            }
            //设备标识符
            TelephonyManager TelephonyMgr = (TelephonyManager) MyCenterWeb.this
                    .getSystemService(Context
                            .TELEPHONY_SERVICE);
            // Local copy read again here, separate from the static szImei.
            final String szImei = TelephonyMgr.getDeviceId();
            try {
                android.util.Log.i("-------------", "登录绑定唯一标识符"
                        + szImei + "-------");
                // The device id goes both in the query string and in the "token" header below.
                URL url = new URL(
                        login + szImei);

                HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setRequestMethod("GET");
                urlConnection.setReadTimeout(5000);
                urlConnection.setConnectTimeout(5000);//设置超时为5秒
                urlConnection.setRequestProperty("User-Agent", GetVersion.getVersion
                        (MyCenterWeb.this));
                urlConnection.setRequestProperty("token", szImei);
                urlConnection.setRequestProperty("Cookie", cookieStr);
                InputStream inStrm = urlConnection.getInputStream();
                inStrm.close();
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Registers the device id as the push alias so pushes can target this device; the
            // callback only logs.
            JPushInterface.setAlias(MyCenterWeb.this, szImei, new
                    TagAliasCallback() {
                        @Override
                        public void gotResult(int i, String s, Set<String> set) {
                            android.util.Log.d("alias", "set alias result is" + szImei);
                        }
                    });

        }

    }

    /**
     * Registered only by onReceivedError, so the offline page's script can reload the center page;
     * the load is posted to the WebView's thread.
     */
    private class onclickwifi {
        @JavascriptInterface
        public void onclickw() {
            webView.post(new Runnable() {
                @Override
                public void run() {
                    webView.loadUrl(mycenterURL);
                }
            });
        }
    }

    private class webViewClient extends WebViewClient {
        private String jsInterfaceName = "onclickwifi";


        @Override
        @SuppressWarnings("deprecation")
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            if (url.contentEquals(index_url)) {
                main.index.setChecked(true);
            } else if (url.contentEquals(borrow_url)) {
                main.project.setChecked(true);
            } else if (url.contains("/index/login") && isSiteUrl(url)) {
                view.loadUrl(url);
            } else if (url.contentEquals(user_url)) {
                view.loadUrl(url);
            } else if (url.contentEquals(secure_url)) {
                Intent intent = new Intent();
                intent.setClass(MyCenterWeb.this, MyCenterSecure.class);
                intent.putExtra("mycenter", url);
                // The tapped URL is passed under "mycenter" for MyCenterSecure to load.
                startActivityForResult(intent, REQUEST_CODE);
            } else if (url.contentEquals(shop_url)) {
                main.shop.setChecked(true);
            } else {
                android.util.Log.i(TAG, url);
                Intent intent = new Intent();
                intent.setClass(MyCenterWeb.this, MyCenterWebViewC.class);
                intent.putExtra("mycenter", url);
                // Every unmatched URL, including other hosts, opens in MyCenterWebViewC.
                startActivityForResult(intent, REQUEST_CODE);
            }
            return true;
        }

        @Override
        public void onReceivedError(WebView view, int errorCode,
                                    String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            // Wide viewport is turned off for the local error page and nothing here turns it back
            // on, so later loads keep it off.
            webView.getSettings().setUseWideViewPort(false);
            // Returns an empty string if the asset cannot be read, which renders a blank page.
            String err = getFromAssets("nowifi.html");
            // Loaded with a null base URL, so relative links in the error page do not resolve to
            // the site.
            view.loadDataWithBaseURL(null, err,
                    "text/html", "utf-8", null);
            //添加js交互接口类
            view.addJavascriptInterface(new onclickwifi(), jsInterfaceName);

        }

    }

    /**
     * Written by onCreate with the device id.
     */
    private static String szImei = "";

    /**
     * True only for https URLs whose host equals index_url's host ignoring case; an http URL on
     * the same host returns false, and a null site host returns false.
     */
    private static boolean isSiteUrl(String url) {
        Uri uri = Uri.parse(url);
        String siteHost = Uri.parse(index_url).getHost();
        return siteHost != null && siteHost.equalsIgnoreCase(uri.getHost())
                && "https".equalsIgnoreCase(uri.getScheme());
    }

}
