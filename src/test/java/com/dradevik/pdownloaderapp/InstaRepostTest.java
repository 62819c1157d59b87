/*
 * Tests instarepost_1 against a MockWebServer. Post paths return a page with an og:image meta, an
 * optional extra snippet and a script whose "text" field holds an escaped caption; any other path
 * returns "media:" plus the path, so saved files can be checked by content. setUp repoints
 * MainActivity.prefs at the app's preferences and grants storage write permission. The open
 * helpers put text on the clipboard before building the activity, which loads the link found
 * there. Tests cover the caption and copy button, typed-input errors, saving through
 * DownloadManager or with a name overlay, reposting a temp file through a content provider, and a
 * stalled server.
 */
package com.dradevik.pdownloaderapp;

import static com.dradevik.AppStart.waitFor;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.DownloadManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.time.Duration;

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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import util.StringUtils;

@RunWith(RobolectricTestRunner.class)
public class InstaRepostTest {
    /**
     * Started fresh in setUp and shut down after each test.
     */
    MockWebServer server = new MockWebServer();
    Application app = RuntimeEnvironment.getApplication();
    /**
     * The folder where saves and temp files are expected to land.
     */
    File dir = new File(Environment.getExternalStorageDirectory(), "PDownloader");
    /**
     * HTML inserted into the post page. openPost sets it before the activity fetches the page.
     */
    String extra = "";

    @Before
    public void setUp() throws Exception {
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest r) {
                // A body such as "media:/m/clip.mp4" lets a test compare a file read back with
                // what was served.
                if (!r.getPath().startsWith("/instagram.com/p/")) return new MockResponse().setBody("media:" + r.getPath());
                return new MockResponse().setBody("<meta property=\"og:image\" content=\"" + server.url("/m/pic.jpg") + "\" />\n"
                        + extra + "<script>{\"text\": \"Caf\\u00e9\\nnight\"}</script>");
            }
        });
        server.start();
        // MainActivity.prefs is a static field that tests read and write, so each test points it
        // at this application's preferences.
        MainActivity.prefs = app.getSharedPreferences(app.getString(R.string.pref_appname), 0);
        // Granted up front so saves and reposts never stop to ask for permission.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    instarepost_1 open(String clip) {
        ((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText("", clip));
        // The clipboard is set before the activity is built. After loading, the activity leaves it
        // empty, as the first test checks.
        return Robolectric.buildActivity(instarepost_1.class).setup().get();
    }

    instarepost_1 openPost(String more) throws InterruptedException {
        extra = more;
        instarepost_1 a = open("see " + server.url("/instagram.com/p/ABC/") + " now");
        // The frame layout turns visible once the post has loaded.
        waitFor(() -> a.frameLayout.getVisibility() == View.VISIBLE);
        return a;
    }

    instarepost_1 openVideoPost() throws InterruptedException {
        // The og:video meta makes the post a video, which shows the player icon and gives
        // "clip.mp4" as the file name.
        return openPost("<meta property=\"og:video\" content=\"" + server.url("/m/clip.mp4") + "\" />\n");
    }

    @Test
    public void clipboardPostShowsMediaAndUnescapedCaption() throws Exception {
        instarepost_1 a = openVideoPost();
        assertEquals(View.VISIBLE, a.findViewById(R.id.playericon).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.guide).getVisibility());
        assertEquals("Caf\u00e9\nnight", ((TextView) a.findViewById(R.id.textview)).getText().toString());
        // Empty after loading; the copy button then puts the unescaped caption back.
        assertEquals("", StringUtils.getClipboardText(a));
        a.findViewById(R.id.copycaption).performClick();
        assertEquals("Caf\u00e9\nnight", StringUtils.getClipboardText(a));
    }

    @Test
    public void typedInputLoadsOrTellsWhatIsWrong() throws Exception {
        instarepost_1 a = open("");
        // Advances the looper clock three seconds so delayed startup work has run before typing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        a.urlEditText.setText("no link here");
        a.findViewById(R.id.paste).performClick();
        assertEquals("Incorrect URL. please try to type Correct URL", ShadowToast.getTextOfLatestToast());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        a.urlEditText.setText("");
        a.findViewById(R.id.paste).performClick();
        // An empty field gets a different toast than text without a link.
        assertEquals("Sorry, try to copy share post from Instagram and back.", ShadowToast.getTextOfLatestToast());
        a.urlEditText.setText("go " + server.url("/instagram.com/p/ABC/"));
        a.urlEditText.onEditorAction(EditorInfo.IME_ACTION_GO);
        waitFor(() -> a.frameLayout.getVisibility() == View.VISIBLE);
        // The field is replaced by the bare link taken from the typed words.
        assertEquals(server.url("/instagram.com/p/ABC/").toString(), a.urlEditText.getText().toString());
    }

    @Test
    public void saveWithOverlayOffAsksDownloadManager() throws Exception {
        // The overlay preference is never set here, so saving goes through DownloadManager.
        instarepost_1 a = openVideoPost();
        a.findViewById(R.id.save).performClick();
        long id = MainActivity.downloadIds.get(MainActivity.downloadIds.size() - 1);
        DownloadManager dm = (DownloadManager) a.getSystemService(Context.DOWNLOAD_SERVICE);
        File dest = new File(shadowOf(shadowOf(dm).getRequest(id)).getDestination().getPath());
        assertEquals(dir, dest.getParentFile());
        // The file name is an eight-digit and a six-digit group joined by an underscore, then
        // "_clip.mp4" from the media URL.
        assertTrue(dest.getName(), dest.getName().matches("\\d{8}_\\d{6}_clip\\.mp4"));
        assertEquals(server.url("/m/clip.mp4").toString(), shadowOf(shadowOf(dm).getRequest(id)).getUri().toString());
        assertEquals("Download started ...", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void saveWithOverlayOnDrawsNameAndSavesFile() throws Exception {
        // Turns the name overlay on, so saving draws onto the image instead of queuing a download.
        MainActivity.prefs.edit().putBoolean(app.getString(R.string.pref_usernamesaved), true).commit();
        // The description and the profile script give the "@ann" label and the profile picture
        // URL. With no og:video, the player icon stays hidden.
        instarepost_1 a = openPost("<meta property=\"og:description\" content=\"9 likes - Ann (@ann) on Instagram\" />\n"
                + "<script>{\"profile_pic_url\": \"" + server.url("/m/ann.jpg") + "\", \"username\": \"ann\"}</script>\n");
        assertEquals(View.GONE, a.findViewById(R.id.playericon).getVisibility());
        assertEquals("@ann", ((TextView) a.findViewById(R.id.userprofilen)).getText().toString());
        assertEquals(server.url("/m/ann.jpg").toString(), a.userProfileUrl);
        // Counts the dialogs shown before saving, so exactly one new dialog, the progress dialog,
        // can be checked.
        int shown = ShadowDialog.getShownDialogs().size();
        a.findViewById(R.id.save).performClick();
        assertTrue(a.progressDialog.isShowing());
        waitFor(() -> "Saved successful.".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(shown + 1, ShadowDialog.getShownDialogs().size());
        assertEquals("Loading ... 100%", shadowOf(a.progressDialog).getMessage().toString());
        File[] files = dir.listFiles();
        // The folder starts empty in each test, so exactly one saved file is expected.
        assertEquals(1, files.length);
        assertTrue(files[0].getName().matches("\\d{8}_\\d{6}_pic\\.jpg"));
        // The served body "media:/m/pic.jpg" is 16 bytes. A different length shows the file was
        // redrawn, not copied as downloaded.
        assertNotEquals("media:/m/pic.jpg".length(), files[0].length());
    }

    @Test
    public void repostSharesTempFileToInstagram() throws Exception {
        instarepost_1 a = openVideoPost();
        // Makes starting an activity that nothing resolves fail, so the first repost gets the
        // missing-app toast.
        shadowOf(app).checkActivities(true);
        a.findViewById(R.id.repost).performClick();
        waitFor(() -> "please make sure you have instagram in your phone.".equals(ShadowToast.getTextOfLatestToast()));

        // A leftover temp file that the next repost must delete.
        File old = new File(dir, "tempfile@old.jpg");
        old.createNewFile();
        ComponentName share = new ComponentName("com.instagram.android", "com.instagram.share.Share");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(share);
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND, "video/*");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(share, filter);
        a.findViewById(R.id.repost).performClick();
        // A one-element array lets the waiting lambda store the intent it captured.
        Intent[] sent = new Intent[1];
        waitFor(() -> (sent[0] = shadowOf(a).getNextStartedActivity()) != null);
        assertFalse(old.exists());
        assertEquals("com.instagram.android", sent[0].getPackage());
        assertEquals("video/*", sent[0].getType());
        // The receiver can read the shared file only through this URI grant.
        assertTrue((sent[0].getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        Uri uri = sent[0].getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content://com.dradevik.pdownloaderapp.provider", uri.getScheme() + "://" + uri.getAuthority());
        assertTrue(new File(uri.getPath()).getName().matches("tempfile@\\d{8}_\\d{6}_clip\\.mp4"));
        // Reading through the content resolver returns the served media body, so the temp file
        // holds the downloaded video.
        assertEquals("media:/m/clip.mp4", new String(app.getContentResolver().openInputStream(uri).readAllBytes()));
    }

    @Test
    public void stalledPageEndsWithMessage() throws Exception {
        // Backlog 1 and no accept() call, so the page request never gets a reply.
        try (ServerSocket stall = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            instarepost_1 a = open("http://127.0.0.1:" + stall.getLocalPort() + "/instagram.com/p/ABC/");
            waitFor(() -> !a.progressDialog.isShowing());
            // Once the load gives up, the progress dialog closes and this toast follows.
            assertEquals("please try again!", ShadowToast.getTextOfLatestToast());
        }
    }
}
