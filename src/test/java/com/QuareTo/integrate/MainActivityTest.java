/*
 * Checks the launcher's start-up on Robolectric's paused main looper. The web app's WebView starts
 * hidden beside a second view, and a progress dialog shows midway. Once loading ends, the dialog
 * closes, the WebView shows and is the only child left. Destroying the activity empties the root.
 */
package com.QuareTo.integrate;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void launcherRunsTheWebAppInItsRootView() {
        ActivityController<MainActivity> launcher = Robolectric.buildActivity(MainActivity.class).setup();
        // The content frame's first child is the root that holds the WebView and the second view.
        ViewGroup root = (ViewGroup) ((ViewGroup) launcher.get().findViewById(android.R.id.content)).getChildAt(0);
        View page = root.getChildAt(0);
        assertTrue(page instanceof WebView);
        assertEquals(View.INVISIBLE, page.getVisibility());
        assertEquals(2, root.getChildCount());

        // The paused looper runs only what is due, so idling 200 ms stops loading midway, at 50 of
        // 100.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(200));
        ProgressDialog dialog = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("50/100", shadowOf(dialog).getMessage().toString());

        // A further 300 ms, 500 ms in all, lets loading finish.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(300));
        assertFalse(dialog.isShowing());
        assertEquals(View.VISIBLE, page.getVisibility());
        assertEquals(1, root.getChildCount());
        assertEquals(page, root.getChildAt(0));

        launcher.pause().stop().destroy();
        assertEquals(0, root.getChildCount());
    }
}
