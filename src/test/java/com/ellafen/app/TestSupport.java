/*
 * Launches MainActivity under Robolectric with the first-run flag already cleared, gets the
 * JavaScript bridge object that the activity put on its WebView, and runs the main looper until a
 * test condition holds. Call startAgreed before androidJs, because androidJs looks up the webview
 * of an activity that has already been set up.
 */
package com.ellafen.app;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.webkit.WebView;

import com.ellafen.app.client.JsInterface;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.function.BooleanSupplier;

/** Starts the app as a launcher would, past the first-run dialog, and waits on the main looper. */
final class TestSupport {
    private TestSupport() {
    }

    static ActivityController<MainActivity> startAgreed() {
        // commit writes the flag synchronously, so it is stored before setup() takes the activity
        // through create and resume.
        RuntimeEnvironment.getApplication().getSharedPreferences("share", Context.MODE_PRIVATE)
                .edit().putBoolean("firstRun", false).commit();
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    /** The object the home page's script reaches as androidJs. */
    static JsInterface androidJs(MainActivity activity) {
        WebView webview = activity.findViewById(R.id.webview);
        // The cast fails if something other than a JsInterface is registered under this name.
        return (JsInterface) shadowOf(webview).getJavascriptInterface("androidJs");
    }

    static void idleUntil(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            // Runs every task already due on the main looper, so callbacks posted from other
            // threads run here.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            // The 15-second deadline is checked only after the condition, so a condition met on
            // the last pass still passes.
            if (System.currentTimeMillis() > end) {
                fail("condition not reached in time");
            }
            Thread.sleep(20);
        }
    }
}
