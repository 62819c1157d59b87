/*
 * Robolectric tests for the screens that look up media behind shared links: dailymotion, tweetapi
 * and vine. A MockWebServer serves bodies from the pages map by path and answers 404 for any path
 * not in it, and the tests build their links on that server. The twitter4j REST and token
 * addresses point at the same server, and HTTPS proxy properties send HTTPS requests to port 9 on
 * the loopback address. LoopbackHttps objects handle requests for the HTTPS hosts they are given.
 * Each screen reports what it found through a fragment tagged fragment_info, whose arguments
 * dialogArgs waits for and assertLists compares.
 */
package com.dradevik.pdownloaderapp;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.view.inputmethod.EditorInfo;

import static com.dradevik.AppStart.waitFor;

import com.dradevik.LoopbackHttps;

import java.time.Duration;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.logging.Level;
import java.util.logging.Logger;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MediaSitesTest {
    /**
     * Kept in a static field so the logger, and the WARNING level set on it, stays in place, since
     * java.util.logging holds loggers only weakly.
     */
    static final Logger QUIET = Logger.getLogger(MockWebServer.class.getName());
    MockWebServer web = new MockWebServer();
    /**
     * Maps request path to response body; the dispatcher reads it on every request, so tests can
     * add pages after the server has started.
     */
    HashMap<String, String> pages = new HashMap<>();
    /**
     * u is the mock server's base address; seen holds the last path a LoopbackHttps handler
     * received.
     */
    String u, seen;

    @Before
    public void setUp() throws Exception {
        QUIET.setLevel(Level.WARNING);
        MainActivity.prefs = RuntimeEnvironment.getApplication().getSharedPreferences(RuntimeEnvironment.getApplication().getString(R.string.pref_appname), 0);
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", "9");
        web.setDispatcher(new Dispatcher() {
            public MockResponse dispatch(RecordedRequest r) {
                // The query is cut off before lookup, so a request for /q?x=1 is served the page
                // stored under /q.
                String b = pages.get(r.getPath().split("\\?")[0]);
                return b == null ? new MockResponse().setResponseCode(404) : new MockResponse().setBody(b);
            }
        });
        web.start();
        u = "http://127.0.0.1:" + web.getPort();
        pages.put("/oauth2/token", "{\"token_type\":\"bearer\",\"access_token\":\"tok\"}");
        // twitter4j reads these properties, so its REST calls and its bearer-token request go to
        // the mock server, where /oauth2/token returns the token tok.
        System.setProperty("twitter4j.restBaseURL", u + "/");
        System.setProperty("twitter4j.oauth2.tokenURL", u + "/oauth2/token");
    }

    @After
    public void tearDown() throws Exception {
        web.shutdown();
    }

    static Bundle dialogArgs(Activity a) throws InterruptedException {
        // The screens fetch in the background, so this waits until the info fragment has been
        // added before reading its arguments.
        waitFor(() -> a.getFragmentManager().findFragmentByTag("fragment_info") != null);
        return a.getFragmentManager().findFragmentByTag("fragment_info").getArguments();
    }

    static <T extends Activity> T open(Class<T> c, String text) {
        return Robolectric.buildActivity(c, new Intent().putExtra("sharedurl", text)).setup().get();
    }

    /**
     * Lists are compared as sets, so order and duplicates are ignored; leaving out m3u8 expects an
     * empty playlist list.
     */
    static void assertLists(Bundle b, String desc, String[] images, String[] videos, String... m3u8) {
        assertEquals(desc, b.getString("desc"));
        assertEquals(new HashSet<>(Arrays.asList(images)), new HashSet<>(b.getStringArrayList("imagelist")));
        assertEquals(new HashSet<>(Arrays.asList(videos)), new HashSet<>(b.getStringArrayList("videolist")));
        assertEquals(new HashSet<>(Arrays.asList(m3u8)), new HashSet<>(b.getStringArrayList("m3u8list")));
    }

    static String[] a(String... s) {
        return s;
    }

    static Bundle again(tweetapi t, String link) throws InterruptedException {
        // The previous info fragment is removed synchronously first; otherwise dialogArgs would
        // find it at once instead of waiting for the new link's result.
        t.getFragmentManager().beginTransaction().remove(t.getFragmentManager().findFragmentByTag("fragment_info")).commitNow();
        t.urlInput.setText(link);
        t.urlInput.onEditorAction(EditorInfo.IME_ACTION_GO);
        return dialogArgs(t);
    }

    @Test
    public void dailymotionQualitiesAndEscapedLink() throws Exception {
        // The page has an image and a description in meta tags, plus a qualities object with one
        // URL per height; both video URLs are expected.
        pages.put("/q", "<meta property=\"og:image\" content=\"http://127.0.0.1/i.jpg\"><meta property=\"og:description\" content=\"Clip\">\n"
                + "{\"qualities\":{\"480\":[{\"url\":\"http://127.0.0.1/a.mp4\"}],\"720\":[{\"url\":\"http://127.0.0.1/b.mp4\"}]}}");
        // The slashes in this link are escaped in the page and must come out unescaped; with no
        // meta tags the description is empty and there are no images.
        pages.put("/e", "var v = {\"src\":\"http:\\/\\/127.0.0.1\\/c.mp4\"};");
        assertLists(dialogArgs(open(dailymotion.class, "see " + u + "/q")), "Clip", a("http://127.0.0.1/i.jpg"), a("http://127.0.0.1/a.mp4", "http://127.0.0.1/b.mp4"));
        assertLists(dialogArgs(open(dailymotion.class, u + "/e")), "", a(), a("http://127.0.0.1/c.mp4"));
    }

    @Test
    public void twitterApi() throws Exception {
        // The status has one video in two variants; only the video/mp4 URL may reach videolist,
        // and the application/x-mpegURL one appears in no list, since m3u8list is expected to be
        // empty.
        pages.put("/statuses/show/5.json", "{\"id\":5,\"text\":\"Hi there\",\"extended_entities\":{\"media\":[{\"id\":7,\"indices\":[0,1],"
                + "\"url\":\"\",\"expanded_url\":\"\",\"display_url\":\"\",\"media_url\":\"\",\"sizes\":{},\"media_url_https\":\"https://127.0.0.1/p.jpg\",\"type\":\"video\","
                + "\"video_info\":{\"aspect_ratio\":[1,1],\"variants\":[{\"content_type\":\"video/mp4\",\"url\":\"http://127.0.0.1/v.mp4\"},"
                + "{\"content_type\":\"application/x-mpegURL\",\"url\":\"http://127.0.0.1/v.m3u8\"}]}}]}}");
        tweetapi t = Robolectric.buildActivity(tweetapi.class).setup().get();
        // The status id 5 is taken from the link's path, which the request /statuses/show/5.json
        // confirms below.
        t.urlInput.setText("look " + u + "/m.twitter.com/u/status/5");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        t.findViewById(R.id.btnshow).performClick();
        assertLists(dialogArgs(t), "Hi there", a("https://127.0.0.1/p.jpg"), a("http://127.0.0.1/v.mp4"));
        // The token request comes first, then the status lookup, which carries the token returned
        // by the token page.
        assertEquals("/oauth2/token", web.takeRequest().getPath());
        RecordedRequest status = web.takeRequest();
        assertTrue(status.getPath().startsWith("/statuses/show/5.json"));
        assertEquals("Bearer tok", status.getHeader("Authorization"));
    }

    @Test
    public void twitterPageFallback() throws Exception {
        // Start of a status page marked as video, with a poster image and a video address on the
        // mock server; each case appends its own path.
        String video = "<meta property=\"og:type\" content=\"video\"><meta property=\"og:image\" content=\"http://127.0.0.1/t.jpg\"><meta property=\"og:video:url\" content=\"" + u;
        // No /statuses/show/6.json page is registered, so an API lookup gets 404; the mobile host
        // in the shared link must be requested as /twitter.com/u/status/6.
        pages.put("/twitter.com/u/status/6", video + "/p1\">");
        // The player config is HTML-escaped JSON with escaped slashes, which must be decoded to
        // the plain mp4 URL.
        pages.put("/p1", "<div data-config=\"{&quot;video_url&quot;:&quot;http:\\/\\/127.0.0.1\\/v.mp4&quot;}\">");
        assertLists(dialogArgs(open(tweetapi.class, u + "/mobile.twitter.com/u/status/6")), "", a("http://127.0.0.1/t.jpg"), a("http://127.0.0.1/v.mp4"));

        pages.put("/twitter.com/u/status/7", video + "/p2\">");
        pages.put("/p2", "<div data-config=\"{&quot;video_url&quot;:&quot;" + u + "/pl&quot;}\">");
        // The relative entry must come out with the playlist's scheme and host but without its
        // port, while the absolute entry is kept as it is.
        pages.put("/pl", "#EXTM3U\n/s/a.m3u8\nhttp://127.0.0.1/b.m3u8\n");
        // This HTTPS host, built by UrlBuilder, is also asked about the status link; it answers
        // with no video, and seen records the path it was asked for.
        LoopbackHttps https = new LoopbackHttps(r -> {
            seen = r.getPath();
            return new MockResponse().setBody("<p>no video</p>");
        }, Uri.parse(UrlBuilder.buildUrl("")).getHost());
        Bundle b = dialogArgs(open(tweetapi.class, u + "/twitter.com/u/status/7"));
        https.close();
        assertTrue(seen.endsWith(u + "/twitter.com/u/status/7"));
        assertLists(b, "", a("http://127.0.0.1/t.jpg"), a(), "http://127.0.0.1/s/a.m3u8", "http://127.0.0.1/b.m3u8");

        // A page without og:type video yields only images, and the :large suffix of the picture
        // address must be dropped.
        pages.put("/twitter.com/u/status/8", "<meta property=\"og:description\" content=\"Pic\"><img src=\"https://pbs.twimg.com/media/Ab.jpg:large\">");
        assertLists(dialogArgs(open(tweetapi.class, u + "/twitter.com/u/status/8")), "Pic", a("https://pbs.twimg.com/media/Ab.jpg"), a());
    }

    @Test
    public void twitterLinksInTurnKeepTheirOwnMedia() throws Exception {
        String host = Uri.parse(UrlBuilder.buildUrl("")).getHost();
        String video = "<meta property=\"og:type\" content=\"video\"><meta property=\"og:image\" content=\"http://127.0.0.1/t.jpg\"><meta property=\"og:video:url\" content=\"" + u;
        pages.put("/twitter.com/u/status/9", video + "/p3\">");
        pages.put("/p3", "<div data-config=\"{&quot;vmap_url&quot;:&quot;" + u + "/vm&quot;}\">");
        // Status 9 leads through vmap_url to a vmap whose MediaFile names an HTTPS playlist, with
        // a newline before the closing tag that has to be trimmed.
        pages.put("/vm", "<MediaFile>https://" + host + "/hp\n</MediaFile>");
        pages.put("/twitter.com/u/status/7", video + "/p2\">");
        pages.put("/p2", "<div data-config=\"{&quot;video_url&quot;:&quot;" + u + "/pl&quot;}\">");
        pages.put("/pl", "#EXTM3U\n/s/a.m3u8\n");
        pages.put("/twitter.com/u/status/10", video + "/none\">");
        // Only /hp gets a playlist; every other path on this host answers with no video.
        LoopbackHttps https = new LoopbackHttps(r -> new MockResponse().setBody(r.getPath().equals("/hp") ? "#EXTM3U\n/s/h.m3u8\n" : "<p>no video</p>"), host);
        try {
            tweetapi t = open(tweetapi.class, u + "/twitter.com/u/status/9");
            assertLists(dialogArgs(t), "", a("http://127.0.0.1/t.jpg"), a(), "https://" + host + "/s/h.m3u8");
            // One screen is reused for each link, and each result must hold only that link's
            // playlist, with nothing left over from the link before.
            assertLists(again(t, u + "/twitter.com/u/status/7"), "", a("http://127.0.0.1/t.jpg"), a(), "http://127.0.0.1/s/a.m3u8");
            // /none is not registered and so gets 404, which leaves only the poster image.
            assertLists(again(t, u + "/twitter.com/u/status/10"), "", a("http://127.0.0.1/t.jpg"), a());
        } finally {
            https.close();
        }
    }

    @Test
    public void vineEmbedPageAndSite() throws Exception {
        // A first try through the closed proxy port gives the embed page address vine builds.
        vine v = open(vine.class, "watch http://127.0.0.1/v/Ab1?x=1");
        // The first attempt fails and shows a toast; waiting for the toast makes sure v.url
        // already holds the embed address.
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        String host = Uri.parse(v.url).getHost();
        LoopbackHttps https = new LoopbackHttps(r -> {
            seen = r.getPath();
            return new MockResponse().setBody("{\"thumbnailUrl\":\"https:\\/\\/127.0.0.1\\/t.jpg\",\"videoUrl\":\"https:\\/\\/127.0.0.1\\/v.mp4\",\"description\":\"Cat\"}");
        }, host);
        v.startFetch();
        Bundle b = dialogArgs(v);
        // The id from the link's path, without its query string, must appear as a path segment of
        // the embed request.
        assertTrue(seen, seen.contains("/Ab1/"));
        assertLists(b, "Cat", a("https://127.0.0.1/t.jpg"), a("https://127.0.0.1/v.mp4"));
        // A new link typed before other words and sent with GO must start a fetch for its own id.
        v.urlInput.setText("http://127.0.0.1/v/Cd2 now");
        v.urlInput.onEditorAction(EditorInfo.IME_ACTION_GO);
        waitFor(() -> seen.contains("/Cd2/"));
        https.close();
        // With the HTTPS host closed, the go menu item opens the site through an ACTION_VIEW
        // intent for the same host.
        shadowOf(v).clickMenuItem(R.id.go);
        Intent site = shadowOf(v).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, site.getAction());
        assertEquals(host, site.getData().getHost());
    }

    @Test
    public void menusOpenAppsAndStoppedResultShowsOnReturn() throws Exception {
        // Registers a launcher activity under the Twitter app's package, so the package manager
        // can resolve a launch intent for it.
        ComponentName main = new ComponentName("com.twitter.android", "com.twitter.android.Main");
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(main);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(main, filter);
        shadowOf(Robolectric.buildActivity(tweetapi.class).setup().get()).clickMenuItem(R.id.go);
        assertEquals(main, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent());

        pages.put("/d", "\"http://127.0.0.1/d.mp4\"");
        // The screen is stopped before the fetch, so the result arrives while its UI is not
        // showing.
        ActivityController<dailymotion> c = Robolectric.buildActivity(dailymotion.class).setup();
        c.pause().stop();
        c.get().urlField.setText(u + "/d");
        c.get().fetchPage();
        // resultPending marks a finished lookup that is held back while stopped, and no info
        // fragment may be added until the screen restarts.
        waitFor(() -> c.get().resultPending);
        assertNull(c.get().getFragmentManager().findFragmentByTag("fragment_info"));
        // After restart and resume the held result is shown: the single quoted mp4 address found
        // in the page.
        c.restart().resume();
        assertLists(dialogArgs(c.get()), "", a(), a("http://127.0.0.1/d.mp4"));
    }
}
