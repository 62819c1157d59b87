package com.dradevik;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import com.dradevik.pdownloaderapp.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void launcherEndsOnMainScreen() throws InterruptedException {
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", "9");
        Activity screen = AppStart.start(AppStart.launcherIntent(null), 12000);
        assertEquals(MainActivity.class, screen.getClass());
    }
}
