package com.dradevik;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.TextView;

import static org.junit.Assert.assertTrue;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

/**
 * Starts the app as Android does: the launcher intent (or, with -Dstart.link, a deep link) to
 * LaunchActivity, then each activity it starts in turn, and prints the screen it ends on.
 * Run by `mvn -q test -Dtest=AppStart`.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    /** Follows the started activities until none starts for quietMillis; returns the last. */
    public static Activity start(Intent intent, long quietMillis) throws InterruptedException {
        Activity activity = Robolectric.buildActivity(LaunchActivity.class, intent).setup().get();
        long lastStart = System.currentTimeMillis();
        while (System.currentTimeMillis() - lastStart < quietMillis) {
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            Intent next = Shadows.shadowOf(activity).getNextStartedActivity();
            if (next != null && next.getComponent() != null) {
                try {
                    Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
                    activity = Robolectric.buildActivity(type, next).setup().get();
                    lastStart = System.currentTimeMillis();
                } catch (ClassNotFoundException e) {
                    System.out.println("Opens outside the app: " + next);
                }
            }
            Thread.sleep(50);
        }
        return activity;
    }

    /** Runs the main looper, 25 ms of its clock at a time, until done holds; fails after 10 s. */
    public static void waitFor(BooleanSupplier done) throws InterruptedException {
        boolean ok;
        for (int i = 0; !(ok = done.getAsBoolean()) && i < 400; i++) {
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(25));
            Thread.sleep(25);
        }
        assertTrue(ok);
    }

    public static Intent launcherIntent(String link) {
        Intent intent = link == null ? new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                : new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        return intent.setClassName("com.dradevik.pdownloaderapp", LaunchActivity.class.getName());
    }

    /** The texts of a screen: every TextView (buttons too), every list row and each page a WebView loads. */
    public static void collectTexts(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof WebView) out.append("Loads: ").append(Shadows.shadowOf((WebView) view).getLastLoadedUrl()).append('\n');
        if (view instanceof AdapterView && ((AdapterView<?>) view).getAdapter() != null) {
            Adapter adapter = ((AdapterView<?>) view).getAdapter();
            for (int i = 0; i < adapter.getCount(); i++) out.append(adapter.getItem(i)).append('\n');
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collectTexts(((ViewGroup) view).getChildAt(i), out);
        }
    }

    @Test
    public void run() throws InterruptedException {
        if (System.getProperty("https.proxyHost") == null) {
            // No launch endpoint here: a closed loopback port answers for it.
            System.setProperty("https.proxyHost", "127.0.0.1");
            System.setProperty("https.proxyPort", "9");
        }
        Activity screen = start(launcherIntent(System.getProperty("start.link")), 12000);
        StringBuilder texts = new StringBuilder();
        collectTexts(screen.getWindow().getDecorView(), texts);
        System.out.println("Screen: " + screen.getClass().getSimpleName() + "\n" + texts);
    }
}
