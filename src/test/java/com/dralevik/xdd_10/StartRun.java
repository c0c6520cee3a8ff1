/*
 * Serves launch settings and a launch image from a local Hosts server and puts the device on WiFi.
 * It then builds the launcher from LaunchTest's launcher intent and follows every activity that
 * each screen starts, printing each screen through show and collect. The answers are registered
 * before main is built, so they are in place when it starts. The walk ends at the first screen
 * that starts nothing, and only then is the server stopped.
 */
package com.dralevik.xdd_10;

import android.app.Activity;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.dralevik.xdd_10.controller.IndexWeb;
import com.dralevik.xdd_10.controller.MyCenterWeb;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start, kept out of the test run: starts the launcher in Robolectric on WiFi, with launch
 * settings served locally, follows each screen it starts and prints what the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartRun {

    @Test
    public void start() throws Exception {
        Hosts hosts = new Hosts();
        // Paths.get with a relative path resolves against the working directory, so the run must
        // start in the module folder that holds src/main/res.
        hosts.answers.put("/launch.png", Files.readAllBytes(Paths.get("src/main/res/drawable/left.png")));
        // The img field points at this same server's /launch.png, so fetching the launch image
        // stays local too.
        hosts.answers.put(LaunchTest.LAUNCH, ("{\"img\":\"" + hosts.url("/launch.png")
                + "\",\"url\":\"https://www.app-host.example/event\"}").getBytes());
        LaunchTest.network(ConnectivityManager.TYPE_WIFI, 0);
        LaunchTest.topActivity(main.class);
        Activity screen = Robolectric.buildActivity(main.class, LaunchTest.launcher()).setup().get();
        show(screen);
        // The launcher's first started intent is taken before the tab screens below are built.
        Intent next = shadowOf(screen).getNextStartedActivity();
        // Robolectric does not create the tabs' activities: build the two the start shows
        show(Robolectric.buildActivity(IndexWeb.class).setup().get());
        show(Robolectric.buildActivity(MyCenterWeb.class).setup().get());
        // Each started intent is handed to the next build, so its extras reach that screen.
        while (next != null) {
            System.out.println("  started " + next.getComponent().getShortClassName());
            // asSubclass throws ClassCastException if the started component is not an Activity.
            screen = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName())
                    .asSubclass(Activity.class), next).setup().get();
            show(screen);
            // Runs main-looper tasks that fall due within three seconds of Robolectric's clock. A
            // screen that finishes or starts another after a delay has therefore done so before it
            // is checked.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
            System.out.println("  finished: " + screen.isFinishing());
            next = shadowOf(screen).getNextStartedActivity();
        }
        System.out.println("  started nothing more");
        hosts.stop();
    }

    /**
     * Prints one line: the simple class name, then what collect finds. For example, a visible
     * label reading Hi beside a picture gives "X: [Hi] (image)".
     */
    static void show(Activity screen) {
        StringBuilder shown = new StringBuilder(screen.getClass().getSimpleName() + ":");
        collect(screen.getWindow().getDecorView(), shown);
        System.out.println(shown);
    }

    /**
     * Walks depth-first in child order, and an INVISIBLE or GONE view is skipped with everything
     * under it. WebView is tested before ViewGroup because a WebView is itself a ViewGroup, so its
     * own children are never walked.
     */
    static void collect(View view, StringBuilder shown) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof WebView) {
            // A WebView that has loaded nothing prints "page null".
            shown.append(" page ").append(shadowOf((WebView) view).getLastLoadedUrl());
        } else if (view instanceof TextView && ((TextView) view).length() > 0) {
            shown.append(" [").append(((TextView) view).getText()).append(']');
        } else if (view instanceof ImageView && ((ImageView) view).getDrawable() != null) {
            shown.append(" (image)");
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), shown);
            }
        }
    }
}
