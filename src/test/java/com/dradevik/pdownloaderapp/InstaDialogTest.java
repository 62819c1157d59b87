/*
 * Drives the instaapi screen and its InfoDialog against a local MockWebServer. The server answers
 * from the pages map by exact path, with 404 for anything else, and each test starts with post
 * "/p/1" preloaded. Helpers open instaapi from MainActivity's first list row, type text and press
 * show, click dialog buttons while advancing the looper clock, and read the newest DownloadManager
 * request through MainActivity.downloadIds. Tests cover which rows show, download URIs and
 * destinations, viewer intents, the permission flow, joining m3u8 segments, clipboard paste, a
 * stalled connection and recreating the screen while it loads.
 */
package com.dradevik.pdownloaderapp;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static com.dradevik.AppStart.waitFor;
import static android.view.View.GONE;
import static android.view.View.VISIBLE;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

@RunWith(RobolectricTestRunner.class)
public class InstaDialogTest {
    /**
     * Started fresh before each test and shut down after it, so URLs from url() differ between
     * tests.
     */
    final MockWebServer server = new MockWebServer();
    /**
     * Maps a request path to its body. Tests may add entries before a page is fetched, because the
     * dispatcher reads the map on each request.
     */
    final Map<String, String> pages = new HashMap<>();
    instaapi insta;

    @Before
    public void serve() throws Exception {
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest r) {
                String body = pages.get(r.getPath());
                return body == null ? new MockResponse().setResponseCode(404) : new MockResponse().setBody(body);
            }
        });
        server.start();
        // The image meta for "/a.jpg" is repeated, so the dialog shows two image rows, not three.
        // The 250-character caption is shown cut to its first 200 characters.
        pages.put("/p/1", meta("image", "/a.jpg") + meta("image", "/a.jpg") + meta("image", "/b.png")
                + meta("video", "/v.mp4") + "\"caption\": \"" + "c".repeat(250) + "\"");
    }

    @After
    public void stop() throws Exception {
        server.shutdown();
    }

    String url(String path) {
        return server.url(path).toString();
    }

    /**
     * One Open Graph meta line whose content is an absolute URL on the mock server.
     */
    String meta(String tag, String path) {
        return "<meta property=\"og:" + tag + "\" content=\"" + url(path) + "\" />\n";
    }

    void open() {
        // Clicking row 0 makes MainActivity start the next screen. That intent is then used to
        // build instaapi, so any extras MainActivity put on it are carried over.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((ListView) main.findViewById(R.id.screens)).performItemClick(null, 0, 0);
        insta = Robolectric.buildActivity(instaapi.class, shadowOf(main).getNextStartedActivity()).setup().get();
    }

    /** From the main screen opens instaapi, types text and presses show; returns the dialog if one opens. */
    InfoDialog show(String text) throws InterruptedException {
        // Reuses the screen opened earlier in the same test, so every call types into the same
        // activity.
        if (insta == null) open();
        ((EditText) insta.findViewById(R.id.webobo)).setText(text);
        // Advances the main looper clock three seconds so delayed work posted at startup runs
        // before the click.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        insta.findViewById(R.id.btnshow).performClick();
        // Waits until the progress dialog closes, whether the load succeeded or failed. waitFor
        // fails the test after 10 s.
        waitFor(() -> !insta.progressDialog.isShowing());
        // Null when no dialog opened; the stalled-page test relies on this.
        return (InfoDialog) insta.getFragmentManager().findFragmentByTag("fragment_info");
    }

    static void click(InfoDialog d, int id) {
        // The click is followed by one second of looper time so posted work and toasts complete
        // before assertions.
        d.getView().findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    static int shown(InfoDialog d, int id) {
        return d.getView().findViewById(id).getVisibility();
    }

    DownloadManager.Request lastRequest() {
        // Takes the newest id. This throws if no download has been queued yet.
        long id = MainActivity.downloadIds.get(MainActivity.downloadIds.size() - 1);
        return shadowOf((DownloadManager) insta.getSystemService(Activity.DOWNLOAD_SERVICE)).getRequest(id);
    }

    File folder() {
        // The external storage root joined with the folder name from the string resource.
        return new File(Environment.getExternalStorageDirectory(), insta.getString(R.string.foldername));
    }

    @Test
    public void typedPostOpensDialogAndRowsDownload() throws Exception {
        // Words around the link check that the link is picked out of surrounding text.
        InfoDialog d = show("see " + url("/p/1") + " here");
        assertEquals(VISIBLE, shown(d, R.id.linearimage1));
        assertEquals(VISIBLE, shown(d, R.id.linearimage2));
        assertEquals(GONE, shown(d, R.id.linearimage3));
        assertEquals(VISIBLE, shown(d, R.id.linearvideo1));
        assertEquals(GONE, shown(d, R.id.linearvideo2));
        assertEquals("c".repeat(200), ((TextView) d.getView().findViewById(R.id.copytext)).getText().toString());

        // Granted before the first click so the download starts without a permission request.
        shadowOf(insta.getApplication()).grantPermissions(WRITE_EXTERNAL_STORAGE);
        ((EditText) d.getView().findViewById(R.id.editvideo1)).setText("clip");
        click(d, R.id.video1);
        assertEquals(Uri.parse(url("/v.mp4")), shadowOf(lastRequest()).getUri());
        assertEquals(Uri.fromFile(new File(folder(), "clip.mp4")), shadowOf(lastRequest()).getDestination());
        assertEquals(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED, shadowOf(lastRequest()).getNotificationVisibility());
        // The download folder's path is also stored under the pref_dir preference.
        assertEquals(folder().getPath(), MainActivity.prefs.getString(insta.getString(R.string.pref_dir), ""));
        // A row hides once its download has started.
        assertEquals(GONE, shown(d, R.id.linearvideo1));
        assertEquals("Download started ...", ShadowToast.getTextOfLatestToast());

        click(d, R.id.image1);
        // After video1 and image1 the dialog is still open.
        assertTrue(d.getDialog().isShowing());
        click(d, R.id.image2);
        // Image2 was the last of the three visible rows, and after its click the dialog is no
        // longer added.
        assertFalse(d.isAdded());
    }

    @Test
    public void viewAndWatchOpenTheViewers() throws Exception {
        InfoDialog d = show(url("/p/1"));
        shadowOf(insta.getApplication()).grantPermissions(WRITE_EXTERNAL_STORAGE);
        click(d, R.id.view1);
        Intent image = shadowOf(insta).getNextStartedActivity();
        assertEquals(imageview.class.getName(), image.getComponent().getClassName());
        // The image viewer receives the first entry of the dialog's "imagelist" argument as "src".
        assertEquals(d.getArguments().getStringArrayList("imagelist").get(0), image.getStringExtra("src"));
        click(d, R.id.watch1);
        Intent video = shadowOf(insta).getNextStartedActivity();
        assertEquals(dplayer.class.getName(), video.getComponent().getClassName());
        assertEquals(url("/v.mp4"), video.getStringExtra("vid"));
        // The player's own download button queues the same video URL.
        Robolectric.buildActivity(dplayer.class, video).setup().get().findViewById(R.id.download).performClick();
        assertEquals(Uri.parse(url("/v.mp4")), shadowOf(lastRequest()).getUri());
    }

    @Test
    public void downloadWaitsForPermission() throws Exception {
        InfoDialog d = show(url("/p/1"));
        // No permission is granted in this test, so the click must not queue a download.
        int before = MainActivity.downloadIds.size();
        click(d, R.id.video1);
        assertEquals(before, MainActivity.downloadIds.size());
        assertEquals(d.PERMISSION_REQUEST_CODE, shadowOf(insta).getLastRequestedPermission().requestCode);
        String[] perms = {WRITE_EXTERNAL_STORAGE};
        // Simulates the user granting the permission; the video download that was waiting then
        // goes ahead.
        insta.onRequestPermissionsResult(d.PERMISSION_REQUEST_CODE, perms, new int[]{PackageManager.PERMISSION_GRANTED});
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(Uri.parse(url("/v.mp4")), shadowOf(lastRequest()).getUri());

        click(d, R.id.image1);
        insta.onRequestPermissionsResult(d.PERMISSION_REQUEST_CODE, perms, new int[]{PackageManager.PERMISSION_DENIED});
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Only the video from before was added; the denied image download adds nothing.
        assertEquals(before + 1, MainActivity.downloadIds.size());
        assertEquals("Permission denied.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void m3u8RowsAppendSegmentsInOrder() throws Exception {
        // Entries relative to the playlist's folder and to its host; a playlist with a missing segment.
        pages.put("/hls/list.m3u8", "#EXTM3U\n#EXTINF:1,\ns1.ts\n#EXTINF:1,\n/hls/s2.ts\n");
        pages.put("/gap.m3u8", "#EXTM3U\n/hls/s1.ts\n/none.ts\n");
        pages.put("/hls/s1.ts", "first-");
        pages.put("/hls/s2.ts", "second");
        open();
        // The dialog is built directly with only the m3u8 list filled, so no page is loaded. It is
        // shown through the support fragment manager, unlike the dialog that show() finds.
        InfoDialog d = new InfoDialog();
        Bundle args = new Bundle();
        args.putStringArrayList("imagelist", new ArrayList<>());
        args.putStringArrayList("videolist", new ArrayList<>());
        args.putStringArrayList("m3u8list", new ArrayList<>(Arrays.asList(url("/hls/list.m3u8"), url("/gap.m3u8"))));
        args.putString("desc", "");
        d.setArguments(args);
        d.show(insta.getSupportFragmentManager(), "m3u8");
        // Runs the pending fragment transaction so the dialog's view exists before its buttons are
        // clicked.
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(insta.getApplication()).grantPermissions(WRITE_EXTERNAL_STORAGE);
        click(d, R.id.m3u81);
        click(d, R.id.m3u82);
        // Both rows were started; this waits until either row shows its finished layout.
        waitFor(() -> shown(d, R.id.finalleanerm3u81) == VISIBLE || shown(d, R.id.finalleanerm3u82) == VISIBLE);
        // The "/gap.m3u8" playlist hits the 404 for "/none.ts", which gives this toast.
        waitFor(() -> ShadowToast.showedToast("failed download."));
        // The test accepts either row as the finished one, then requires the other row to stay
        // hidden.
        int row = shown(d, R.id.finalleanerm3u81) == VISIBLE ? 1 : 2;
        assertEquals(GONE, shown(d, row == 1 ? R.id.finalleanerm3u82 : R.id.finalleanerm3u81));
        File saved = new File(row == 1 ? d.m3u8FilePath1 : d.m3u8FilePath2);
        // The segments are joined in playlist order: "first-" then "second".
        assertEquals("first-second", new String(Files.readAllBytes(saved.toPath())));
        TextView progress = d.getView().findViewById(row == 1 ? R.id.txtprogress1 : R.id.txtprogress2);
        assertEquals("Downloading ... 100%", progress.getText().toString());
        click(d, row == 1 ? R.id.deletem3u81 : R.id.deletem3u82);
        // The delete button removes the joined file from disk.
        assertFalse(saved.exists());
    }

    @Test
    public void pasteAndActionKeyGiveMessages() throws Exception {
        open();
        // A page with no meta tags gives no results.
        pages.put("/p/2", "<html>nothing</html>");
        ((ClipboardManager) insta.getSystemService(Activity.CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText("", "look: " + url("/p/2") + " !"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        insta.findViewById(R.id.btndl).performClick();
        // The paste button fills the field with just the link, dropping the words around it.
        assertEquals(url("/p/2"), insta.urlInput.getText().toString());
        waitFor(() -> ShadowToast.showedToast("There is No result to show. please try Other Link!"));
        insta.urlInput.setText("no link here");
        // The GO action on text without a link gives its toast at once, with no wait.
        insta.urlInput.onEditorAction(EditorInfo.IME_ACTION_GO);
        assertEquals("Please Check Url. if correct!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void stalledPageEndsWithMessage() throws Exception {
        // Backlog 1 and no accept() call: the connection is made but no reply ever comes, so the
        // load can only end by giving up.
        try (ServerSocket stall = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            // No dialog opens, and the no-result toast follows.
            assertNull(show("http://127.0.0.1:" + stall.getLocalPort() + "/p/1"));
            assertEquals("There is No result to show. please try Other Link!", ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void rotationWhileLoadingShowsDialogOnNewScreen() throws Exception {
        open();
        // A second instaapi built without an intent. The screen set up by open() is not the one
        // clicked here.
        ActivityController<instaapi> c = Robolectric.buildActivity(instaapi.class).setup();
        ((EditText) c.get().findViewById(R.id.webobo)).setText(url("/p/1"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        c.get().findViewById(R.id.btnshow).performClick();
        // Recreated while the page is still loading; the dialog must appear on the new instance's
        // fragment manager.
        instaapi rotated = c.recreate().get();
        waitFor(() -> rotated.getFragmentManager().findFragmentByTag("fragment_info") != null);
    }
}
