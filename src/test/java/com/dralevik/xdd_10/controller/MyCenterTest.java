/*
 * Robolectric tests of MyCenterWeb. setUp starts Hosts, stores a cookie string and a device id,
 * and only then builds the page, so the page finds both when it is created. Tests reach the page
 * through the static MyCenterWeb.webView and drive its WebViewClient and JavaScript interfaces
 * directly. They read the outcome from the view's shadow, started intents, preferences, dialogs,
 * toasts and requests that reached Hosts. tearDown stops the server after every test.
 */
package com.dralevik.xdd_10.controller;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.telephony.TelephonyManager;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TabHost;

import com.dralevik.xdd_10.Hosts;
import com.dralevik.xdd_10.LaunchTest;
import com.dralevik.xdd_10.R;
import com.dralevik.xdd_10.gesture.GestureEditActivity;
import com.dralevik.xdd_10.main;
import com.dralevik.xdd_10.umeng.Callback.WBShareActivity;
import com.dralevik.xdd_10.umeng.Callback.myShareActivity;
import com.dralevik.xdd_10.wxapi.WXEntryActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MyCenterTest {
    /**
     * The "test" preferences that are seeded here and read back. Robolectric resets application
     * state between tests, so each test starts from what setUp writes.
     */
    SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("test", 0);
    Hosts hosts;
    MyCenterWeb page;

    @Before
    public void setUp() throws Exception {
        hosts = new Hosts();
        prefs.edit().putString("cookieStr", "sid=1").commit();
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(TelephonyManager.class)).setDeviceId("imei1");
        page = Robolectric.buildActivity(MyCenterWeb.class).setup().get();
    }

    @After
    public void tearDown() {
        hosts.stop();
    }

    /**
     * webView is static, so this is the view of the MyCenterWeb built last.
     */
    static ShadowWebView web() {
        return shadowOf(MyCenterWeb.webView);
    }

    /** Calls a method of a JavaScript interface that the page was given, as the page's script would. */
    static void js(String name, String method, Object... args) throws Exception {
        // A name the page never registered gives null here, and the reflection below then throws
        // NullPointerException.
        Object target = web().getJavascriptInterface(name);
        // Every public method with this name is invoked with the same arguments, so an overload
        // with a different parameter list makes invoke throw IllegalArgumentException.
        for (Method m : target.getClass().getMethods()) {
            if (m.getName().equals(method)) {
                // Needed when the interface's class is not public: reflection from another package
                // refuses even its public methods without this.
                m.setAccessible(true);
                m.invoke(target, args);
            }
        }
        // Runs work the method posted to the main looper, so the assertions after a call see its
        // effect.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void userPageLoadsWithCookieRefreshesAndRecoversFromError() throws Exception {
        // On create, the page loads user_url, uses GetVersion's string as user agent and sets the
        // stored cookieStr as its cookie.
        assertEquals(MyCenterWeb.user_url, web().getLastLoadedUrl());
        assertEquals(GetVersion.getVersion(page), MyCenterWeb.webView.getSettings().getUserAgentString());
        assertEquals("sid=1", CookieManager.getInstance().getCookie(MyCenterWeb.user_url));

        // Makes the current history entry differ from user_url, so the assertion below shows that
        // a refresh loads the page being shown, not the start URL.
        web().pushEntryToHistory(MyCenterWeb.user_url + "?tab=2");
        // the listener a pull reaches once the spinner settles, which needs drawing that Robolectric does not do
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        // mListener is private in the support SwipeRefreshLayout, and a library that renames it
        // makes getDeclaredField throw NoSuchFieldException.
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(page.findViewById(R.id.swipe_container_mycenter))).onRefresh();
        assertEquals(MyCenterWeb.user_url + "?tab=2", web().getLastLoadedUrl());

        // After a load error, the page shows local HTML through loadDataWithBaseURL, and that
        // HTML's button calls onclickwifi.onclickw(). Calling that interface reloads user_url.
        web().getWebViewClient().onReceivedError(MyCenterWeb.webView, -2, "offline", MyCenterWeb.user_url);
        assertTrue(web().getLastLoadDataWithBaseURL().data.contains("onclickwifi.onclickw()"));
        js("onclickwifi", "onclickw");
        assertEquals(MyCenterWeb.user_url, web().getLastLoadedUrl());
    }

    @Test
    public void linksOpenTabsSecurePageOrNewScreen() {
        // main is built first so the links below have a TabHost to switch. The borrow, shop and
        // index links select the project, shop and index tabs.
        main home = Robolectric.buildActivity(main.class).setup().get();
        TabHost tabs = home.getTabHost();
        WebViewClient client = web().getWebViewClient();
        client.shouldOverrideUrlLoading(MyCenterWeb.webView, MyCenterWeb.borrow_url);
        assertEquals("project", tabs.getCurrentTabTag());
        client.shouldOverrideUrlLoading(MyCenterWeb.webView, MyCenterWeb.shop_url);
        assertEquals("shop", tabs.getCurrentTabTag());
        client.shouldOverrideUrlLoading(MyCenterWeb.webView, MyCenterWeb.index_url);
        assertEquals("index", tabs.getCurrentTabTag());

        // getNextStartedActivity removes the intent it returns, so each link's intent is read
        // right after that link.
        client.shouldOverrideUrlLoading(MyCenterWeb.webView, MyCenterWeb.secure_url);
        Intent secure = shadowOf(page).getNextStartedActivity();
        assertEquals(MyCenterSecure.class.getName(), secure.getComponent().getClassName());
        assertEquals(MyCenterWeb.secure_url, secure.getStringExtra("mycenter"));

        // A URL matching none of the page's fixed links opens MyCenterWebViewC. That screen loads
        // the URL from its intent with the same user agent.
        client.shouldOverrideUrlLoading(MyCenterWeb.webView, "https://www.lender.example/news/1");
        Intent other = shadowOf(page).getNextStartedActivity();
        assertEquals(MyCenterWebViewC.class.getName(), other.getComponent().getClassName());
        MyCenterWebViewC screen = Robolectric.buildActivity(MyCenterWebViewC.class, other).setup().get();
        assertEquals("https://www.lender.example/news/1", shadowOf(screen.view).getLastLoadedUrl());
        assertEquals(GetVersion.getVersion(page), screen.view.getSettings().getUserAgentString());
    }

    @Test
    public void loginSavesUserAsksForGestureAndBindsDevice() throws Exception {
        // The JSON's i and u become userId and userName. With no gesture stored under the key
        // named by that id, login opens the editor in firstSet mode. It also sends the device id
        // as token to the login path.
        js("user_login", "toastMessage", "{\"i\":\"7\",\"u\":\"amy\"}");
        assertEquals("amy", prefs.getString("userName", ""));
        assertEquals("7", prefs.getString("userId", ""));
        Intent edit = shadowOf(page).getNextStartedActivity();
        assertEquals(GestureEditActivity.class.getName(), edit.getComponent().getClassName());
        assertEquals("firstSet", edit.getStringExtra("gestureSet"));
        assertEquals("imei1", hosts.await("/www.lender.example/appsetting/login?token=imei1").getFirst("token"));

        // The user's gesture is stored under the key equal to userId. With one stored, login turns
        // the gesture on at the server with the session cookie and opens no screen.
        prefs.edit().putString("7", "1236").commit();
        js("user_login", "toastMessage", "{\"i\":\"7\",\"u\":\"amy\"}");
        assertEquals("sid=1", hosts.await("/www.lender.example/appsetting/gestrue_on").getFirst("Cookie"));
        assertNull(shadowOf(page).getNextStartedActivity());

        // The value 1 in place of a gesture marks it off, so login sends gestrue_off instead.
        prefs.edit().putString("7", "1").commit();
        js("user_login", "toastMessage", "{\"i\":\"7\",\"u\":\"amy\"}");
        hosts.await("/www.lender.example/appsetting/gestrue_off");
    }

    @Test
    public void inviteCopyOpensSharePanelAndSends() throws Exception {
        // With all four share keys present, a panel of five platforms opens.
        js("inviteCopy", "toastMessage", "{\"share_title\":\"T\",\"share_text\":\"Lend\",\"share_image\":\"https://www.lender.example/a.png\",\"share_url\":\"https://www.lender.example/invite\"}");
        AlertDialog panel = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(5, panel.getListView().getAdapter().getCount());
        // Picking the first platform goes through the stub ShareAction, which wraps an ACTION_SEND
        // intent in a chooser and reports success. That success gives the toast checked below.
        shadowOf(panel).clickOnItem(0);
        Intent chooser = shadowOf(page).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("T", send.getStringExtra(Intent.EXTRA_SUBJECT));
        // The text is share_text, a newline, then share_url, with the image URL on a further line.
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("Lend\nhttps://www.lender.example/invite"));
        assertEquals(" 分享成功", ShadowToast.getTextOfLatestToast());

        // a key missing: no panel with the last share's link
        js("inviteCopy", "toastMessage", "{\"share_title\":\"T2\",\"share_text\":\"Lend\",\"share_image\":\"https://www.lender.example/a.png\"}");
        // assertSame shows that no new dialog opened for the share without share_url.
        assertSame(panel, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void shareCallbacksAreRegisteredAndStart() throws Exception {
        // Each share callback activity must be declared in the manifest, or getActivityInfo throws
        // NameNotFoundException. Each must also finish as soon as it is created.
        for (Class<? extends Activity> callback : new Class[]{WXEntryActivity.class, WBShareActivity.class, myShareActivity.class}) {
            page.getPackageManager().getActivityInfo(new ComponentName(page, callback), 0);
            assertTrue(Robolectric.buildActivity(callback).setup().get().isFinishing());
        }
    }
}
