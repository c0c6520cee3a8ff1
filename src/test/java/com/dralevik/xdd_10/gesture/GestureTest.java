/*
 * Robolectric tests of the gesture lock: setting a gesture in GestureEditActivity, checking it in
 * GestureVerifyActivity, and the gesture links on MyCenterSecure's page. setUp logs in user 7,
 * amy, with gesture 1236 stored under key 7, and starts Hosts. Each test draws through draw and
 * reads the outcome from the tip, the stored gesture, the GestureConuts counter, whether the
 * screen finishes, started intents and requests that reached Hosts. Tests whose outcome loads a
 * page on the static IndexWeb.webView build IndexWeb first so that view exists.
 */
package com.dralevik.xdd_10.gesture;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.dralevik.xdd_10.Hosts;
import com.dralevik.xdd_10.R;
import com.dralevik.xdd_10.controller.IndexWeb;
import com.dralevik.xdd_10.controller.MyCenterSecure;
import com.dralevik.xdd_10.main;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class GestureTest {
    /**
     * Points 1, 2, 3 then 6: the top row, then down to the middle of the right column.
     */
    static final String CORRECT = "1236";
    SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("test", 0);
    Hosts hosts;

    @Before
    public void setUp() throws Exception {
        hosts = new Hosts();
        prefs.edit().putString("userId", "7").putString("userName", "amy").putString("7", CORRECT).commit();
    }

    @After
    public void tearDown() {
        hosts.stop();
    }

    /**
     * The gestureSet extra picks the screen's mode; these tests use firstSet, set and verify.
     */
    static <T extends Activity> T open(Class<T> screen, String mode) {
        return Robolectric.buildActivity(screen, new Intent().putExtra("gestureSet", mode)).setup().get();
    }

    /** Drags a finger over the grid's points, numbered 1 to 9 row by row, then lets go. */
    static void draw(Activity screen, String points) {
        // Relies on the grid being the first child of the first child of gesture_container, so any
        // change to that nesting breaks every drawing.
        View grid = ((ViewGroup) ((ViewGroup) screen.findViewById(R.id.gesture_container)).getChildAt(0)).getChildAt(0);
        long now = SystemClock.uptimeMillis();
        for (int i = 0; i < points.length(); i++) {
            // For example, "6" gives index 5, so column 5 % 3 = 2 and row 5 / 3 = 1. On a 300 by
            // 300 grid the touch lands at x = 2.5 * 300 / 3 = 250 and y = 1.5 * 300 / 3 = 150, the
            // centre of that cell.
            int point = points.charAt(i) - '1';
            float x = (point % 3 + 0.5f) * grid.getWidth() / 3;
            float y = (point / 3 + 0.5f) * grid.getHeight() / 3;
            // All events share one time. The first point is ACTION_DOWN and the rest are
            // ACTION_MOVE, and an empty string sends nothing at all.
            grid.dispatchTouchEvent(MotionEvent.obtain(now, now, i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE, x, y, 0));
            if (i == points.length() - 1) {
                // The finger lifts at the last point, which ends the gesture.
                grid.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
            }
        }
    }

    static String tip(Activity screen) {
        return ((TextView) screen.findViewById(R.id.text_tip)).getText().toString();
    }

    @Test
    public void editSetsGestureDrawnTwice() throws Exception {
        // No gesture is stored and the counter is at 3, so saving must bring the counter back to
        // 0.
        prefs.edit().remove("7").putInt("GestureConuts", 3).commit();
        GestureEditActivity edit = open(GestureEditActivity.class, "firstSet");
        // Three points are too few, and the tip asks for four.
        draw(edit, "123");
        assertTrue(tip(edit).contains("四个点"));
        draw(edit, "1236");
        // A second drawing unlike the first is rejected and the screen stays open. The pair of
        // 1478 drawings below is what gets saved.
        draw(edit, "1235");
        assertTrue(tip(edit).contains("不一致"));
        assertFalse(edit.isFinishing());
        draw(edit, "1478");
        draw(edit, "1478");
        assertEquals("1478", prefs.getString("7", ""));
        assertEquals(0, prefs.getInt("GestureConuts", -1));
        assertTrue(edit.isFinishing());
        // Saving also turns the gesture on at the server.
        hosts.await("/www.lender.example/appsetting/gestrue_on");

        // In set mode the cancel link closes the screen.
        edit = open(GestureEditActivity.class, "set");
        edit.findViewById(R.id.text_cancel).performClick();
        assertTrue(edit.isFinishing());
    }

    @Test
    public void verifyAcceptsGestureAndLogsOutAfterSixWrongTries() {
        // Built so that IndexWeb.webView exists for the page loaded on logout.
        Robolectric.buildActivity(IndexWeb.class).setup();
        prefs.edit().putInt("GestureConuts", 3).commit();
        SharedPreferences push = RuntimeEnvironment.getApplication().getSharedPreferences("jpush", 0);
        // A pending push link, which a correct drawing opens once and then clears to an empty
        // string.
        push.edit().putString("jpush_url", "https://www.lender.example/news/2").commit();
        GestureVerifyActivity verify = open(GestureVerifyActivity.class, "verify");
        assertEquals("欢迎回来，amy", ((TextView) verify.findViewById(R.id.text_phone_number)).getText().toString());
        draw(verify, CORRECT);
        assertTrue(verify.isFinishing());
        assertEquals(0, prefs.getInt("GestureConuts", -1));
        // the pending push link opens once
        assertEquals("https://www.lender.example/news/2", shadowOf(verify).getNextStartedActivity().getStringExtra("index"));
        assertEquals("", push.getString("jpush_url", "x"));

        verify = open(GestureVerifyActivity.class, "verify");
        // A drawing that is too short costs no try, so the counter stays 0.
        draw(verify, "12");
        assertTrue(tip(verify).contains("四个点"));
        assertEquals(0, prefs.getInt("GestureConuts", -1));
        // Each wrong drawing raises the counter by one, and the tip shows 6 minus the counter as
        // tries left: 5 after the first wrong drawing, 1 after the fifth.
        for (int wrong = 1; wrong <= 5; wrong++) {
            draw(verify, "1235");
            assertTrue(tip(verify).contains("还有" + (6 - wrong) + "次机会"));
            assertEquals(wrong, prefs.getInt("GestureConuts", -1));
        }
        assertFalse(verify.isFinishing());
        // The sixth wrong try logs out: userId is cleared, main starts and IndexWeb loads
        // gestrue_forget.
        draw(verify, "1235");
        assertTrue(verify.isFinishing());
        assertEquals("", prefs.getString("userId", "x"));
        assertEquals(main.class.getName(), shadowOf(verify).getNextStartedActivity().getComponent().getClassName());
        assertEquals("https://www.app-host.example/appsetting/gestrue_forget", shadowOf(IndexWeb.webView).getLastLoadedUrl());
    }

    @Test
    public void forgetAndOtherAccountLogOut() throws Exception {
        Robolectric.buildActivity(IndexWeb.class).setup();
        GestureVerifyActivity verify = open(GestureVerifyActivity.class, "verify");
        // Forgetting clears both the gesture and userId and tells the server the gesture is off.
        verify.findViewById(R.id.text_forget_gesture).performClick();
        assertEquals("", prefs.getString("7", "x"));
        assertEquals("", prefs.getString("userId", "x"));
        assertTrue(verify.isFinishing());
        hosts.await("/www.app-host.example/appsetting/gestrue_off");

        // Login and gesture are restored, since forgetting cleared both.
        prefs.edit().putString("userId", "7").putString("7", CORRECT).commit();
        verify = open(GestureVerifyActivity.class, "verify");
        // Another account clears only userId and keeps the gesture under key 7.
        verify.findViewById(R.id.text_other_account).performClick();
        assertEquals("", prefs.getString("userId", "x"));
        assertEquals(CORRECT, prefs.getString("7", ""));
        assertEquals(main.class.getName(), shadowOf(verify).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void secureLinksLeadToOffAndSetModes() throws Exception {
        MyCenterSecure secure = Robolectric.buildActivity(MyCenterSecure.class,
                new Intent().putExtra("mycenter", "https://www.lender.example/secure")).setup().get();
        // The secure page's WebView is taken as the first child of the content view.
        WebView page = (WebView) ((ViewGroup) secure.findViewById(android.R.id.content)).getChildAt(0);
        WebViewClient links = shadowOf(page).getWebViewClient();

        // With a gesture stored, the off link opens GestureVerifyActivity with top_layout shown. A
        // correct drawing then stores 1 in place of the gesture.
        links.shouldOverrideUrlLoading(page, "https://www.lender.example/appsetting/gestrue_off");
        GestureVerifyActivity off = Robolectric.buildActivity(GestureVerifyActivity.class,
                shadowOf(secure).getNextStartedActivity()).setup().get();
        assertEquals(View.VISIBLE, off.findViewById(R.id.top_layout).getVisibility());
        draw(off, CORRECT);
        assertEquals("1", prefs.getString("7", ""));
        assertTrue(off.isFinishing());
        hosts.await("/www.app-host.example/appsetting/gestrue_off");

        // Once the gesture is off, the off link starts nothing and the on link opens the editor in
        // firstSet mode.
        links.shouldOverrideUrlLoading(page, "https://www.lender.example/appsetting/gestrue_off");
        assertNull(shadowOf(secure).getNextStartedActivity());
        links.shouldOverrideUrlLoading(page, "https://www.lender.example/appsetting/gestrue_on");
        assertEquals("firstSet", shadowOf(secure).getNextStartedActivity().getStringExtra("gestureSet"));

        // With a gesture stored again, the on link first asks for the old gesture and then opens
        // the editor in set mode.
        prefs.edit().putString("7", CORRECT).commit();
        links.shouldOverrideUrlLoading(page, "https://www.lender.example/appsetting/gestrue_on");
        GestureVerifyActivity change = Robolectric.buildActivity(GestureVerifyActivity.class,
                shadowOf(secure).getNextStartedActivity()).setup().get();
        assertEquals("请输入原手势密码", tip(change));
        draw(change, CORRECT);
        Intent edit = shadowOf(change).getNextStartedActivity();
        assertEquals(GestureEditActivity.class.getName(), edit.getComponent().getClassName());
        assertEquals("set", edit.getStringExtra("gestureSet"));
    }
}
