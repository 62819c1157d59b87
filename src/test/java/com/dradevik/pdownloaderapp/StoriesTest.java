/*
 * Robolectric tests for the stories flow, which runs from the getaway gateway through login and
 * the user list to one user's story items. A LoopbackHttps handler for the Instagram web host
 * records each request as method and path and answers with fixed responses. Its root page sets a
 * csrftoken cookie, login succeeds only with that token and one exact form body, and the feed
 * paths need the session cookie that login issues. Each test reads the next started activity and
 * builds it from that intent, so the screens are walked in the order the app opens them. Session
 * data is kept in MainActivity.prefs.
 */
package com.dradevik.pdownloaderapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.dradevik.AppStart.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;

import com.dradevik.LoopbackHttps;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import okhttp3.mockwebserver.MockResponse;

/** The stories flow against a loopback stand-in for the Instagram web host. */
@RunWith(RobolectricTestRunner.class)
public class StoriesTest {
    Context context = RuntimeEnvironment.getApplication();
    /**
     * Each request as "METHOD path" in arrival order; tests compare its toString with the exact
     * sequence expected.
     */
    List<String> requests = new ArrayList<>();
    LoopbackHttps instagram;

    @Before
    public void setUp() throws Exception {
        MainActivity.prefs = context.getSharedPreferences(context.getString(R.string.pref_appname), 0);
        instagram = new LoopbackHttps(r -> {
            requests.add(r.getMethod() + " " + r.getPath());
            if (r.getPath().equals("/")) return new MockResponse().addHeader("Set-Cookie", "csrftoken=T1; Path=/");
            if (r.getPath().equals("/accounts/login/ajax/")) {
                // Login succeeds only when the CSRF header repeats the token from the root page
                // and the form body matches exactly, so a flow that skips GET / or sends other
                // fields fails.
                boolean ok = "T1".equals(r.getHeader("X-CSRFToken")) && r.getBody().readUtf8().equals("username=ana&password=right");
                return ok ? new MockResponse().addHeader("Set-Cookie", "sessionid=S1; Path=/").setBody("{\"authenticated\":true,\"userId\":\"42\"}")
                        : new MockResponse().setBody("{\"authenticated\":false}");
            }
            // Every remaining path needs the session cookie from a successful login; any other
            // session gets 403, which the rejected-session tests rely on.
            if (!String.valueOf(r.getHeader("Cookie")).contains("sessionid=S1")) return new MockResponse().setResponseCode(403);
            if (r.getPath().equals("/api/v1/feed/reels_tray/")) return new MockResponse().setBody("{\"tray\":[{\"user\":{\"pk\":7,\"username\":\"bob\"}}]}");
            // One story item has an image candidate and the other a video version, and the story
            // list must show both.
            if (r.getPath().equals("/api/v1/feed/user/7/reel_media/")) return new MockResponse().setBody("{\"items\":["
                    + "{\"image_versions2\":{\"candidates\":[{\"url\":\"http://127.0.0.1:9/1.jpg\"}]}},{\"video_versions\":[{\"url\":\"http://127.0.0.1:9/2.mp4\"}]}]}");
            return new MockResponse().setResponseCode(404);
        }, "www.instagram.com");
    }

    @After
    public void tearDown() throws Exception {
        instagram.close();
    }

    /**
     * A one-element array carries the intent out of the lambda, which can only capture effectively
     * final locals; waitFor repeats the check because the next screen may start after background
     * work.
     */
    static Intent next(Activity activity) throws Exception {
        Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return next[0];
    }

    static Activity open(Intent intent) throws Exception {
        // Builds whatever activity class the intent names, so tests follow the app's own
        // navigation.
        return Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
    }

    Intent gateway() throws Exception {
        return next(Robolectric.buildActivity(getaway.class).setup().get());
    }

    static ListView list(Activity activity) throws Exception {
        ListView list = activity.findViewById(R.id.list);
        // The adapter is set only once the list data has loaded, so the list is returned after
        // that.
        waitFor(() -> list.getAdapter() != null);
        return list;
    }

    void login(Activity page, String user, String password) throws Exception {
        // Toasts are reset first, so a message from an earlier attempt cannot satisfy the next
        // check.
        ShadowToast.reset();
        ((EditText) page.findViewById(R.id.username)).setText(user);
        ((EditText) page.findViewById(R.id.password)).setText(password);
        page.findViewById(R.id.login).performClick();
    }

    @Test
    public void loginToUserListAndStoryItems() throws Exception {
        Activity page = open(gateway());
        assertEquals(LoginPage.class, page.getClass());

        // An empty password is turned down on the page without any request, as the request log
        // below shows.
        login(page, "ana", "");
        assertEquals("Enter your user name and password", ShadowToast.getTextOfLatestToast());
        login(page, "ana", "wrong");
        waitFor(() -> "Login failed".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(shadowOf(page).getNextStartedActivity());
        // Only the wrong-password attempt reached the host: the root page for the token, then the
        // login post.
        assertEquals("[GET /, POST /accounts/login/ajax/]", requests.toString());

        login(page, "ana", "right");
        Activity users = open(next(page));
        assertEquals(userlist.class, users.getClass());
        // Credentials are stored as entered, the session id is taken from the sessionid cookie,
        // and the user id from the login reply.
        assertEquals("ana right S1 42", MainActivity.prefs.getString("uname", "") + " " + MainActivity.prefs.getString("passwd", "")
                + " " + MainActivity.prefs.getString("sessionID", "") + " " + MainActivity.prefs.getString("user_id", ""));

        ListView accounts = list(users);
        assertEquals("bob", accounts.getAdapter().getItem(0));
        accounts.performItemClick(null, 0, 0);
        Activity stories = open(next(users));
        ListView items = list(stories);
        assertEquals(2, items.getAdapter().getCount());
        // An image item opens dimageview with its URL in src, and a video item opens dplayer with
        // its URL in vid.
        items.performItemClick(null, 0, 0);
        Intent image = next(stories);
        assertEquals(dimageview.class.getName(), image.getComponent().getClassName());
        assertEquals("http://127.0.0.1:9/1.jpg", image.getStringExtra("src"));
        items.performItemClick(null, 1, 1);
        Intent video = next(stories);
        assertEquals(dplayer.class.getName(), video.getComponent().getClassName());
        assertEquals("http://127.0.0.1:9/2.mp4", video.getStringExtra("vid"));
    }

    /**
     * Writes a session and credentials as an earlier login would, so the gateway starts from
     * stored state.
     */
    void storeSession(String session, String password) {
        MainActivity.prefs.edit().putString("sessionID", session).putString("user_id", "42")
                .putString("uname", "ana").putString("passwd", password).apply();
    }

    @Test
    public void storedValidSessionSkipsLogin() throws Exception {
        storeSession("S1", "right");
        assertEquals(userlist.class.getName(), gateway().getComponent().getClassName());
        // A valid stored session is checked with a single feed request, with no root-page or login
        // request.
        assertEquals("[GET /api/v1/feed/reels_tray/]", requests.toString());
    }

    @Test
    public void rejectedSessionLogsInAgainWithStoredCredentials() throws Exception {
        // The stored session gets 403, so the gateway logs in again with the stored credentials
        // and replaces the session with S1.
        storeSession("OLD", "right");
        assertEquals(userlist.class.getName(), gateway().getComponent().getClassName());
        assertEquals("S1", MainActivity.prefs.getString("sessionID", ""));
    }

    @Test
    public void rejectedSessionWithBadCredentialsEndsOnLoginPageCleared() throws Exception {
        storeSession("OLD", "wrong");
        assertEquals(LoginPage.class.getName(), gateway().getComponent().getClassName());
        // The defaults of x would show if the keys were removed, so the empty result means both
        // are stored as empty strings.
        assertEquals("", MainActivity.prefs.getString("uname", "x") + MainActivity.prefs.getString("passwd", "x"));
    }

    @Test
    public void noNetworkAndIntro() throws Exception {
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        Robolectric.buildActivity(getaway.class).setup();
        assertEquals("NO CONNEXTION SERVICE", shadowOf(getaway.progressDialog).getMessage());
        assertTrue(getaway.progressDialog.isShowing());

        // With intro set to false the gateway opens the intro screen first; its start button sets
        // the flag and goes back to getaway.
        MainActivity.prefs.edit().putBoolean("intro", false).apply();
        Activity intro = open(gateway());
        intro.findViewById(R.id.start).performClick();
        assertTrue(MainActivity.prefs.getBoolean("intro", false));
        assertEquals(getaway.class.getName(), next(intro).getComponent().getClassName());
    }

    @Test
    public void storedSessionAfterIntroOpensUserListOnce() throws Exception {
        storeSession("S1", "right");
        MainActivity.prefs.edit().putBoolean("intro", true).apply();
        Activity gate = Robolectric.buildActivity(getaway.class).setup().get();
        assertEquals(userlist.class.getName(), next(gate).getComponent().getClassName());
        boolean[] drained = new boolean[1];
        // SERIAL_EXECUTOR runs tasks one at a time in order, so once this task has run, every task
        // queued before it has finished; idling the main looper then delivers their results.
        AsyncTask.SERIAL_EXECUTOR.execute(() -> drained[0] = true);
        waitFor(() -> drained[0]);
        shadowOf(Looper.getMainLooper()).idle();
        // No second start and a single feed request show that the gateway checked the session only
        // once.
        assertNull(shadowOf(gate).getNextStartedActivity());
        assertEquals("[GET /api/v1/feed/reels_tray/]", requests.toString());
    }
}
