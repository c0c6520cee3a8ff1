/*
 * Robolectric tests of the launch path: main, the statrActivity splash it starts, the launch
 * settings request, deep links, the once-per-start gesture check, network ranking and tab
 * switching. Each test runs against a new Hosts server and starts on WiFi. Helpers set the active
 * network and the top task, and launch chains main into the splash so the splash sees exactly the
 * intent main sent.
 */
package com.dralevik.xdd_10;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.telephony.TelephonyManager;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TabHost;
import android.widget.TextView;

import com.dralevik.xdd_10.controller.GetVersion;
import com.dralevik.xdd_10.controller.IndexWebViewC;
import com.dralevik.xdd_10.gesture.GestureVerifyActivity;
import com.dralevik.xdd_10.start.statrActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    /**
     * Path of the launch settings request as Hosts sees it, with the real host as its first
     * segment.
     */
    static final String LAUNCH = "/www.app-host.example/appsetting/launch";
    Application app = RuntimeEnvironment.getApplication();
    /**
     * The same preferences file the app reads and writes, so tests seed userId, gestures and
     * cookies through it.
     */
    SharedPreferences prefs = app.getSharedPreferences("test", 0);
    Hosts hosts;

    @Before
    public void setUp() throws Exception {
        hosts = new Hosts();
        // WiFi ranks 4 in GetVersion.getNetWorkType; tests that need a slow network override it.
        network(ConnectivityManager.TYPE_WIFI, 0);
    }

    @After
    public void tearDown() {
        hosts.stop();
    }

    public static void network(int type, int subtype) {
        ConnectivityManager manager = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        // The network info is connected and available, so getNetWorkType reaches the type and
        // subtype checks.
        shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                type, subtype, true, NetworkInfo.State.CONNECTED));
    }

    public static void topActivity(Class<?> activity) {
        // Sets the running task list to a single task whose top activity is the given class.
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = new ComponentName(RuntimeEnvironment.getApplication(), activity);
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(ActivityManager.class))
                .setTasks(Collections.singletonList(task));
    }

    /** Starts main from the intent, then the splash that main starts. */
    static statrActivity launch(Intent intent) {
        // setup drives main through create, start and resume, so its preference write and the
        // splash intent both happen before the splash is built.
        main home = Robolectric.buildActivity(main.class, intent).setup().get();
        return Robolectric.buildActivity(statrActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
    }

    static Intent launcher() {
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
    }

    void launchSettings(String json) {
        hosts.answers.put(LAUNCH, json.getBytes());
    }

    @Test
    public void launcherStartsSplashThatOpensDeepLinks() {
        // EDGE ranks 2; main still starts the splash, and deep links still open.
        network(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_EDGE);
        main home = Robolectric.buildActivity(main.class, launcher()).setup().get();
        Intent splash = shadowOf(home).getNextStartedActivity();
        assertEquals(statrActivity.class.getName(), splash.getComponent().getClassName());
        assertNotNull(splash.getStringExtra("index"));
        assertEquals("1", prefs.getString("UserFirstOn", ""));

        // The web path is joined to the https app host, and the splash finishes once the page is
        // opened.
        statrActivity page = launch(new Intent(Intent.ACTION_VIEW, Uri.parse("xdd10://open?web=/borrow")));
        assertTrue(page.isFinishing());
        Intent opened = shadowOf(page).getNextStartedActivity();
        assertEquals(IndexWebViewC.class.getName(), opened.getComponent().getClassName());
        assertEquals("https://www.app-host.example/borrow", opened.getStringExtra("index"));

        // A web value that begins with "@" opens nothing.
        page = launch(new Intent(Intent.ACTION_VIEW, Uri.parse("xdd10://open?web=@other.example")));
        assertNull(shadowOf(page).getNextStartedActivity());
    }

    @Test
    public void splashShowsLaunchImageCountsDownAndOpensItsLink() throws Exception {
        // A real PNG from the app's drawables, so the splash can decode it into an ImageView
        // drawable.
        hosts.answers.put("/img.png", Files.readAllBytes(Paths.get("src/main/res/drawable/left.png")));
        launchSettings("{\"img\":\"" + hosts.url("/img.png") + "\",\"url\":\"https://www.app-host.example/event\"}");
        prefs.edit().putString("cookieStr", "sid=1").commit();
        statrActivity page = launch(launcher());
        // The saved cookie is sent as the Cookie header of the launch settings request.
        assertEquals("sid=1", hosts.requests.get("/www.app-host.example/appsetting/launch").getFirst("Cookie"));
        TextView skip = page.findViewById(R.id.statr_text);
        // The skip text counts down from 3; the test expects 2 after 1.5 s and the splash
        // finishing after 3 s.
        assertEquals("跳过3", skip.getText().toString());
        assertNotNull(((ImageView) page.findViewById(R.id.satar_imageview)).getDrawable());
        assertFalse(page.isFinishing());
        shadowOf(page.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertEquals("跳过2", skip.getText().toString());
        assertFalse(page.isFinishing());
        shadowOf(page.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertTrue(page.isFinishing());

        page = launch(launcher());
        // Tapping the image opens the settings link in IndexWebViewC and ends the splash.
        page.findViewById(R.id.satar_imageview).performClick();
        Intent opened = shadowOf(page).getNextStartedActivity();
        assertEquals(IndexWebViewC.class.getName(), opened.getComponent().getClassName());
        assertEquals("https://www.app-host.example/event", opened.getStringExtra("index"));
        assertTrue(page.isFinishing());

        // skip opens the deep link once: the countdown stops
        page = launch(new Intent(Intent.ACTION_VIEW, Uri.parse("xdd10://open?web=/borrow")));
        page.findViewById(R.id.statr_text).performClick();
        assertEquals("https://www.app-host.example/borrow", shadowOf(page).getNextStartedActivity().getStringExtra("index"));
        // Idling past the whole countdown shows no second start of the deep link.
        shadowOf(page.getMainLooper()).idleFor(Duration.ofMillis(4000));
        assertNull(shadowOf(page).getNextStartedActivity());

        // a missing "url" key reads as "": the image opens nothing
        launchSettings("{\"img\":\"" + hosts.url("/img.png") + "\"}");
        page = launch(launcher());
        assertFalse(page.findViewById(R.id.satar_imageview).hasOnClickListeners());
        assertFalse(page.isFinishing());
    }

    @Test
    public void splashGoesHomeWithoutImageOnSlowNetworkOrWithoutTimelyServer() {
        // Settings without an image end the splash at once.
        launchSettings("{\"url\":\"https://www.app-host.example/event\"}");
        assertTrue(launch(launcher()).isFinishing());

        // Cleared so that the emptiness check below proves the EDGE launch sent no request.
        hosts.requests.clear();
        network(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_EDGE);
        assertTrue(launch(launcher()).isFinishing());
        assertTrue(hosts.requests.isEmpty());

        network(ConnectivityManager.TYPE_WIFI, 0);
        // settings or image that come too late
        hosts.delays.put(LAUNCH, 4000L);
        assertTrue(launch(launcher()).isFinishing());
        hosts.delays.clear();
        hosts.delays.put("/img.png", 4000L);
        launchSettings("{\"img\":\"" + hosts.url("/img.png") + "\"}");
        assertTrue(launch(launcher()).isFinishing());

        // With the server stopped, the connection fails and the splash must still go home.
        hosts.stop();
        assertTrue(launch(launcher()).isFinishing());
    }

    @Test
    public void gestureCheckOpensVerifyOncePerStart() {
        // GPRS ranks 2, so the gesture check runs even where launch settings are skipped.
        network(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_GPRS);
        // User 7 has the four-point gesture "1236", enough for the splash to ask for verification.
        prefs.edit().putString("userId", "7").putString("7", "1236").commit();
        // With main as the top activity, the verify screen opens with "verify" as its gestureSet.
        topActivity(main.class);
        statrActivity page = launch(launcher());
        Intent verify = shadowOf(page).getNextStartedActivity();
        assertEquals(GestureVerifyActivity.class.getName(), verify.getComponent().getClassName());
        assertEquals("verify", verify.getStringExtra("gestureSet"));

        // A second splash with the same intent, not built through main, opens no verify screen:
        // the check runs once per start of main.
        page = Robolectric.buildActivity(statrActivity.class, page.getIntent()).setup().get();
        assertNull(shadowOf(page).getNextStartedActivity());

        // not over a verify screen that is already up
        prefs.edit().putString("UserFirstOn", "1").commit();
        topActivity(GestureVerifyActivity.class);
        page = Robolectric.buildActivity(statrActivity.class, page.getIntent()).setup().get();
        assertNull(shadowOf(page).getNextStartedActivity());
    }

    @Test
    public void networkTypeRanksConnections() {
        network(ConnectivityManager.TYPE_WIFI, 0);
        assertEquals(4, GetVersion.getNetWorkType(app));
        network(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_LTE);
        assertEquals(4, GetVersion.getNetWorkType(app));
        network(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_CDMA);
        assertEquals(2, GetVersion.getNetWorkType(app));
        // UMTS is neither LTE nor a listed slow subtype, so it falls to 3.
        network(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_UMTS);
        assertEquals(3, GetVersion.getNetWorkType(app));
        // No active network ranks 0.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        assertEquals(0, GetVersion.getNetWorkType(app));
    }

    @Test
    public void radioButtonsSwitchTabs() {
        main home = Robolectric.buildActivity(main.class, launcher()).setup().get();
        TabHost tabs = home.getTabHost();
        // The static buttons of main are used directly; the mycenter button is not static and is
        // found by its id.
        main.project.setChecked(true);
        assertEquals("project", tabs.getCurrentTabTag());
        main.shop.setChecked(true);
        assertEquals("shop", tabs.getCurrentTabTag());
        ((RadioButton) home.findViewById(R.id.radio_mycenter)).setChecked(true);
        assertEquals("mycenter", tabs.getCurrentTabTag());
        main.index.setChecked(true);
        assertEquals("index", tabs.getCurrentTabTag());
    }
}
