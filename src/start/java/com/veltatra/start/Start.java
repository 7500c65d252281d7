/*
 * Boots the app under Robolectric through the launcher screen, then reads standard input line by
 * line. Each line either sleeps, clicks a view by its resource id name on the newest screen, or
 * calls a plug-in action through the application's execFeature with a JSON array of arguments.
 * Before and after every line, catchUp advances the main looper by the real time that has passed
 * and builds any screen that was started. Screens opened by plug-ins or presses therefore become
 * the target of later presses.
 */
package com.veltatra.start;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import com.QuareTo.integrate.MainActivity;

import host.Device;

import io.dcloud.application.DCloudApplication;
import io.dcloud.feature.internal.sdk.PageWebview;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * Starts the app on Robolectric as Android would (App from the manifest, then the launcher), with
 * the server on 127.0.0.1:51314, and runs the page's plug-in calls read from standard input, one a
 * line: `Feature Action [json args]`. Also `press <view id>` on the open screen and `sleep <ms>`.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    private Activity screen;
    /**
     * Wall time up to which the main looper has been advanced; it is set at construction, so the
     * first catchUp also covers the startup time.
     */
    private long clock = System.currentTimeMillis();

    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(Start.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        Device.setUp();
        ActivityController<MainActivity> launcher = Robolectric.buildActivity(MainActivity.class).setup();
        screen = launcher.get();
        // Half a second of real time passes first, and catchUp then advances the looper by the
        // same span so posted startup work can run.
        Thread.sleep(500);
        catchUp();
        // The content frame's first child is the FrameLayout the launcher set as its view, and
        // that layout's first child is whatever the SDK placed there.
        ViewGroup root = (ViewGroup) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
        View page = root.getChildAt(0);
        System.out.println("app started; server on http://127.0.0.1:51314; the launcher's root holds " + root.getChildCount()
                + " view: " + page.getClass().getSimpleName() + (page.getVisibility() == View.VISIBLE ? " (visible)" : " (hidden)")
                + "; progress dialog showing: " + ShadowDialog.getLatestDialog().isShowing());
        System.out.println("device sound: " + Device.sound);
        PageWebview webview = new PageWebview(screen, null, null);
        DCloudApplication app = (DCloudApplication) RuntimeEnvironment.getApplication();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null) {
            catchUp();
            // A limit of three keeps the JSON arguments whole even when they contain spaces: "F A
            // [1, 2]" gives F, A and "[1, 2]".
            String[] words = line.trim().split("\\s+", 3);
            try {
                // A blank line splits into one empty word and is skipped, while a line with only
                // one word fails on words[1] and is reported as an error.
                if (words[0].isEmpty()) {
                    continue;
                } else if (words[0].equals("sleep")) {
                    Thread.sleep(Long.parseLong(words[1]));
                } else if (words[0].equals("press")) {
                    // An unknown id name resolves to 0, so findViewById returns null and the
                    // resulting exception is printed as an error.
                    screen.findViewById(screen.getResources().getIdentifier(words[1], "id", screen.getPackageName())).performClick();
                    System.out.println("pressed " + words[1] + " on " + screen.getClass().getName());
                } else {
                    Object result = app.execFeature(webview, words[0], words[1], new JSONArray(words.length > 2 ? words[2] : "[]"));
                    System.out.println(words[0] + "." + words[1] + " -> " + result);
                }
            } catch (Exception e) {
                System.out.println("error: " + e);
            }
            catchUp();
        }
        launcher.destroy();
        System.out.println("launcher closed; its root holds " + root.getChildCount() + " views");
    }

    /** Android's clock keeps up with the wall clock, and a started screen opens. */
    private void catchUp() {
        long now = System.currentTimeMillis();
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(now - clock));
        clock = now;
        Intent started;
        while ((started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            // An intent without a component, such as a settings action, cannot be built as a
            // screen, so only its action is printed.
            if (started.getComponent() == null) {
                System.out.println("opened " + started.getAction());
                continue;
            }
            try {
                // The newest screen replaces the current one as the target of press commands.
                screen = Robolectric.buildActivity(Class.forName(started.getComponent().getClassName()).asSubclass(Activity.class), started).setup().get();
                System.out.println("opened " + started.getComponent().getClassName());
            } catch (ClassNotFoundException e) {
                System.out.println("error: " + e);
            }
        }
    }
}
