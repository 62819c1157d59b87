/*
 * Drives app start-up under Robolectric against a LoopbackHttps for launch-api.example, whose
 * handler logs each request path in asked and replies with the current answer, so a test can
 * change the reply between starts. The tests check where AppStart lands: MainActivity, or a flow
 * screen whose WebView loads a URL built from a server path, a deep link or a deferred Adjust
 * link. They also check values kept by FlowUtils, back-key and Welcome-page handling, and Adjust
 * lifecycle and push-token calls.
 */
package com.dradevik.pdownloaderapp.flowvideos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.adjust.sdk.Adjust;
import com.dradevik.AppStart;
import com.dradevik.LaunchActivity;
import com.dradevik.LoopbackHttps;
import com.dradevik.pdownloaderapp.MainActivity;
import com.dradevik.pdownloaderapp.R;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import okhttp3.mockwebserver.MockResponse;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class LaunchFlowTest {
    private final Context app = RuntimeEnvironment.getApplication();
    private final List<String> asked = new ArrayList<>();
    private String answer = "{}";
    private LoopbackHttps launchApi;

    @Before
    public void setUp() throws Exception {
        LaunchActivity.openMain = true; // a new process
        // r.getPath() includes the query string, which the first test parses, and answer is read
        // per request.
        launchApi = new LoopbackHttps(r -> { asked.add(r.getPath()); return new MockResponse().setBody(answer); }, "launch-api.example");
    }

    @After
    public void tearDown() throws Exception {
        launchApi.close();
    }

    private static WebView web(Activity flow) {
        return flow.findViewById(R.id.webview);
    }

    @Test
    public void firstStartPollsThenOpensMainScreen() throws Exception {
        LaunchActivity splash = Robolectric.buildActivity(LaunchActivity.class, AppStart.launcherIntent(null)).setup().get();
        assertEquals("Version: 1.0", ((TextView) splash.findViewById(R.id.textview_version)).getText().toString());
        long start = System.currentTimeMillis();
        Intent next = null;
        // Idles the main looper and sleeps 100 ms per round until the splash starts another
        // activity, giving up after 15 s.
        while (next == null && System.currentTimeMillis() - start < 15000) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
            next = shadowOf(splash).getNextStartedActivity();
        }
        // More than 9 s must pass before a first start leaves the splash for MainActivity.
        assertTrue(System.currentTimeMillis() - start > 9000);
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(FlowUtils.isFirstTime(app));
        Uri query = Uri.parse(asked.get(0));
        // Checks the exact names and order of the first request's query parameters.
        assertEquals("[packageName, endP, referringLink, adjustId]", query.getQueryParameterNames().toString());
        assertEquals("com.dradevik.pdownloaderapp", query.getQueryParameter("packageName"));
        // A second start asks at once; a non-JSON answer opens the main screen too.
        answer = "<html>";
        // A non-JSON reply also ends on MainActivity, and the count of 2 shows this start sent
        // exactly one more request.
        assertEquals(MainActivity.class, AppStart.start(AppStart.launcherIntent(null), 1500).getClass());
        assertEquals(2, asked.size());
    }

    @Test
    public void serverPathOpensFlow() throws Exception {
        FlowUtils.setFirstTime(app, true);
        answer = "{\"path\":\"flow.test/start\"}";
        Uri url = Uri.parse(shadowOf(web(AppStart.start(AppStart.launcherIntent(null), 1500))).getLastLoadedUrl());
        assertEquals("https://flow.test/start", FlowUtils.getBaseUrl(app));
        assertTrue(url.toString().startsWith("https://flow.test/start?flowName="));
        // The full list is compared as one string, so a renamed, missing, extra or reordered
        // parameter fails the test.
        assertEquals("[flowName, packageName, endP, osVersion, appVersionCode, typeOfBuild, model, platformId, lang, deviceId, "
                + "isPremium, gpsAdid, referringLink, trackingPlatform, utm_source, utm_medium, utm_campaign, adjustId]",
                url.getQueryParameterNames().toString());
        assertEquals("jvBA", url.getQueryParameter("flowName"));
        assertEquals("false", url.getQueryParameter("isPremium"));
        assertEquals("NoDeeplink", url.getQueryParameter("utm_medium"));
        assertEquals("", url.getQueryParameter("gpsAdid")); // no Play services here
    }

    @Test
    public void deepLinkOpensFlow() throws Exception {
        FlowUtils.setFirstTime(app, true);
        // The jvpathurl value, not the launch server's reply, which is still {}, gives the flow
        // address.
        String link = "https://app.test/open?jvpathurl=flow.test/deep";
        Uri url = Uri.parse(shadowOf(web(AppStart.start(AppStart.launcherIntent(link), 1500))).getLastLoadedUrl());
        assertTrue(url.toString().startsWith("https://flow.test/deep?flowName="));
        assertEquals("Deeplink", url.getQueryParameter("utm_medium"));
        // The stored referring link is the UTF-8 URL-encoded link, while the flow URL's parameter
        // decodes back to the raw link.
        assertEquals(URLEncoder.encode(link, "UTF-8"), FlowUtils.getReferringLink(app));
        assertEquals(link, url.getQueryParameter("referringLink"));
        assertTrue(FlowUtils.isDeeplinkUser(app));
    }

    @Test
    public void failedWelcomeOpensMainAndBackLeavesFlow() throws Exception {
        Activity flow = AppStart.start(AppStart.launcherIntent("https://app.test/?jvpathurl=flow.test/start"), 1000);
        WebView web = web(flow);
        WebViewClient client = shadowOf(web).getWebViewClient();
        // A Welcome page with result=Failed but no native=true keeps the flow screen open, as the
        // checks after the back key show.
        client.shouldOverrideUrlLoading(web, "https://flow.test/Welcome.html?result=Failed");
        // With WebView history reported, back must go back in the WebView rather than start or
        // finish anything.
        shadowOf(web).setCanGoBack(true);
        flow.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        assertNull(shadowOf(flow).getNextStartedActivity());
        assertFalse(flow.isFinishing());
        // Adding native=true makes the same failed result start MainActivity and finish the flow.
        client.shouldOverrideUrlLoading(web, "https://flow.test/Welcome.html?result=Failed&native=true");
        assertEquals(MainActivity.class.getName(), shadowOf(flow).getNextStartedActivity().getComponent().getClassName());
        assertTrue(flow.isFinishing());
        Activity fresh = Robolectric.buildActivity(VideoFileActivity.class).setup().get();
        // Its WebView reports no history, so the back key finishes the activity.
        fresh.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(fresh.isFinishing());
    }

    @Test
    public void deferredDeepLinkAndPushTokenReachTheApp() throws Exception {
        // Delivering a deferred link through Adjust sets the first-time and deep-link flags and
        // the base URL before any activity starts.
        Adjust.deliverDeeplink(Uri.parse("https://app.test/?jvpathurl=flow.test/deferred"));
        assertTrue(FlowUtils.isFirstTime(app));
        assertTrue(FlowUtils.isDeeplinkUser(app));
        assertEquals("https://flow.test/deferred", FlowUtils.getBaseUrl(app));
        Activity flow = AppStart.start(AppStart.launcherIntent(null), 1000);
        assertTrue(shadowOf(web(flow)).getLastLoadedUrl().startsWith("https://flow.test/deferred?flowName="));
        // The stored deferred address is used without any request to the launch server.
        assertTrue(asked.isEmpty());
        // Resuming and then pausing a VideoFileActivity must switch Adjust's resumed state on and
        // off.
        ActivityController<VideoFileActivity> other = Robolectric.buildActivity(VideoFileActivity.class).setup();
        assertTrue(Adjust.isResumed());
        other.pause();
        assertFalse(Adjust.isResumed());
        // A new token given to the Firebase messaging service must reach Adjust as its push token.
        Robolectric.setupService(MyFirebaseMessagingService.class).onNewToken("token-1");
        assertEquals("token-1", Adjust.getPushToken());
    }
}
