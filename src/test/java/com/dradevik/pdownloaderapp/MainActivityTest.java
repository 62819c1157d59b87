/*
 * Robolectric tests for MainActivity covering its list of screens, the settings panel, links
 * shared into the app, the download queue and the list of saved files. Each test builds the
 * activity and drives it through its views, then reads started intents, dialogs and toasts back
 * from Robolectric shadows. The queue test shares the static MainActivity.downloadIds list with
 * the activity. It also swaps in QueueCursor for DownloadManager queries, so the adapter reads
 * rows shaped as on a device, and it waits on background polling through waitFor.
 */
package com.dradevik.pdownloaderapp;

import static org.junit.Assert.*;
import static com.dradevik.AppStart.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashSet;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import util.DownloadStarter;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /** DownloadManager's cursor as on a device: byte counts readable by getInt, a query takes some ms. */
    @Implements(DownloadManager.class)
    public static class QueueCursor extends ShadowDownloadManager {
        /**
         * Sleeps 5 ms, then copies only the first row of the shadow's result into a MatrixCursor
         * with the five columns the queue reads, so a query yields at most one row, or none when
         * nothing matches.
         */
        @Implementation
        protected Cursor query(DownloadManager.Query q) {
            try { Thread.sleep(5); } catch (InterruptedException e) { throw new RuntimeException(e); }
            Cursor c = super.query(q);
            String[] cols = {DownloadManager.COLUMN_STATUS, DownloadManager.COLUMN_TITLE, DownloadManager.COLUMN_LOCAL_URI,
                    DownloadManager.COLUMN_TOTAL_SIZE_BYTES, DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR};
            MatrixCursor rows = new MatrixCursor(cols);
            // The status is stored as an int, the title and local URI as strings, and both byte
            // counts as longs, in the order of cols.
            if (c.moveToFirst()) rows.addRow(new Object[]{c.getInt(c.getColumnIndex(cols[0])), c.getString(c.getColumnIndex(cols[1])),
                    c.getString(c.getColumnIndex(cols[2])), c.getLong(c.getColumnIndex(cols[3])), c.getLong(c.getColumnIndex(cols[4]))});
            return rows;
        }
    }

    /**
     * Reads a TextView from the first row the list has laid out, which is the top queue entry in
     * the assertions below.
     */
    static String text(ListView list, int id) {
        return ((TextView) list.getChildAt(0).findViewById(id)).getText().toString();
    }

    /**
     * Counts live threads whose current stack has a frame from DownloadQueueAdapter, used as the
     * number of row pollers running at that moment.
     */
    static long pollers() {
        return Thread.getAllStackTraces().values().stream()
                .filter(stack -> Arrays.toString(stack).contains("DownloadQueueAdapter")).count();
    }

    static Intent share(String text) {
        return new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text);
    }

    @Test
    public void eachEntryOpensItsScreen() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView screens = (ListView) main.findViewById(R.id.screens);
        assertEquals(main.getString(R.string.mn_instarepost), screens.getItemAtPosition(1));
        // Positions 0 to 6 of the screens list must start these activities in this order; position
        // 7, the settings panel, is checked after the loop.
        Class<?>[] opened = {instaapi.class, instarepost_1.class, tweetapi.class, vine.class, dailymotion.class,
                whatsappapi.class, getaway.class};
        for (int i = 0; i < opened.length; i++) {
            screens.performItemClick(null, i, i);
            assertEquals(opened[i].getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        }
        screens.performItemClick(null, 7, 7);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(main.getFragmentManager().findFragmentById(R.id.settings) instanceof PreferencesFragment);
        assertEquals(View.VISIBLE, main.findViewById(R.id.settings).getVisibility());
        // The settings ask for storage through the activity, which hands the answer on to them.
        assertEquals(1920, shadowOf(main).getLastRequestedPermission().requestCode);
        // Result 0 is PackageManager.PERMISSION_GRANTED; within 600 ms of main-looper time the
        // activity must then start its own intent again, which assertSame checks by identity.
        main.onRequestPermissionsResult(1920, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, new int[]{0});
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertSame(main.getIntent(), shadowOf(main).getNextStartedActivity());
        // Back closes the settings, then the screen.
        main.onBackPressed();
        assertEquals(View.GONE, main.findViewById(R.id.settings).getVisibility());
        assertFalse(main.isFinishing());
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    @Test
    public void sharedLinkReachesItsScreen() throws Exception {
        MockWebServer server = new MockWebServer();
        server.enqueue(new MockResponse().setBody("<html></html>"));
        // The link follows another word, as in a real share, so the app has to find the URL inside
        // the text.
        String text = "see " + server.url("/instagram.com/p/ABC/");
        MainActivity main = Robolectric.buildActivity(MainActivity.class, share(text)).setup().get();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(instaapi.class.getName(), next.getComponent().getClassName());
        assertEquals(text, next.getStringExtra("sharedurl"));
        Robolectric.buildActivity(instaapi.class, next).setup();
        // The mock server records the path it was asked for, which shows instaapi fetched the
        // extracted link; the 10-second timeout fails the test if no request arrives.
        assertEquals("/instagram.com/p/ABC/", server.takeRequest(10, TimeUnit.SECONDS).getPath());
        server.shutdown();
    }

    @Test
    @Config(shadows = QueueCursor.class)
    public void queueRemovalKeepsBothListsInStep() throws Exception {
        File dir = new File(Environment.getExternalStorageDirectory(), "PDownloader");
        DownloadManager manager = RuntimeEnvironment.getApplication().getSystemService(DownloadManager.class);
        // downloadIds is static and read by the activity, so it is cleared first to hold only this
        // test's three ids.
        MainActivity.downloadIds.clear();
        for (String name : new String[]{"a_video_with_a_long_title.mp4", "b.mp4", "c.mp4"}) {
            // The DownloadManager shadow only records each request, so status and byte counts are
            // then set on it by hand.
            long id = DownloadStarter.start(RuntimeEnvironment.getApplication(), "http://127.0.0.1:9/" + name, dir + "/" + name, false);
            ShadowDownloadManager.ShadowRequest request = shadowOf(shadowOf(manager).getRequest(id));
            request.setStatus(DownloadManager.STATUS_RUNNING);
            // 2 << 20 is 2,097,152 bytes and 1 << 19 is 524,288, a quarter of that, so each row
            // should show 25% and, divided by 1,048,576, 0.50 MB / 2.00 MB.
            request.setTotalSize(2 << 20);
            request.setBytesSoFar(1 << 19);
            MainActivity.downloadIds.add(id);
        }
        long first = MainActivity.downloadIds.get(0), second = MainActivity.downloadIds.get(1), third = MainActivity.downloadIds.get(2);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        final ListView queue = (ListView) controller.get().findViewById(R.id.queue);
        // Rows are filled by background polling, so the test waits until all three are present and
        // the top one shows its percentage.
        waitFor(() -> queue.getCount() == 3 && "25%".equals(text(queue, R.id.percentage)));
        // The long name is expected cut to its first 19 characters, while short names such as
        // b.mp4 appear whole.
        assertEquals("a_video_with_a_long", text(queue, R.id.title));
        assertEquals("file://" + dir + "/a_video_with_a_long_title.mp4", text(queue, R.id.path));
        assertEquals("0.50 MB / 2.00 MB", text(queue, R.id.megabyte));
        // Rows bound again keep one polling thread each.
        long before = pollers();
        // Each notifyDataSetChanged rebinds the visible rows, and the 50 ms idle lets the main
        // looper carry that out before the count is taken again.
        for (int i = 0; i < 3; i++) {
            ((BaseAdapter) queue.getAdapter()).notifyDataSetChanged();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        assertEquals(before, pollers());

        // Removing the top row must drop its request from DownloadManager and its id from
        // downloadIds, leaving the other two in their order.
        queue.getChildAt(0).findViewById(R.id.remover).performClick();
        assertNull(shadowOf(manager).getRequest(first));
        assertEquals(Arrays.asList(second, third), MainActivity.downloadIds);
        waitFor(() -> queue.getCount() == 2 && "b.mp4".equals(text(queue, R.id.title)));

        // Back from another screen, then a finished download leaves the queue, and only it.
        controller.pause().resume();
        shadowOf(shadowOf(manager).getRequest(second)).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        waitFor(() -> queue.getCount() == 1);
        // The extra 200 ms gives the pollers more rounds, so the next check would catch the
        // still-running third entry being removed as well.
        Thread.sleep(200);
        assertEquals(Arrays.asList(third), MainActivity.downloadIds);
        shadowOf(shadowOf(manager).getRequest(third)).setStatus(DownloadManager.STATUS_FAILED);
        waitFor(() -> MainActivity.downloadIds.isEmpty() && queue.getCount() == 0);
    }

    @Test
    public void savedFilesOpenAndRename() throws Exception {
        File dir = new File(Environment.getExternalStorageDirectory(), "PDownloader");
        new File(dir, "folder").mkdirs();
        File gif = new File(dir, "anim.gif"), clip = new File(dir, "clip.mp4");
        gif.createNewFile();
        clip.createNewFile();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView files = (ListView) main.findViewById(R.id.files);
        assertEquals(2, files.getCount()); // files only
        // Directory order is not fixed, so the positions of the GIF and the clip are worked out
        // from the first item.
        int g = "anim.gif".equals(files.getItemAtPosition(0)) ? 0 : 1, c = 1 - g;
        files.performItemClick(null, g, g);
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(gifanimate.class.getName(), next.getComponent().getClassName());
        assertEquals(gif.getPath(), next.getStringExtra("gif"));
        files.performItemClick(null, c, c);
        next = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, next.getAction());
        // The clip goes to an outside viewer through ACTION_VIEW with a video MIME type, not to an
        // app screen.
        assertTrue(next.getType().startsWith("video/"));

        // The clip is first renamed to its current base name, which is expected to fail, and then
        // to renamed; position c stays valid because the failed rename leaves the list unchanged.
        for (String name : new String[]{"clip", "renamed"}) {
            files.getOnItemLongClickListener().onItemLongClick(files, null, c, c);
            shadowOf(Looper.getMainLooper()).idle();
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            ((EditText) shadowOf(dialog).getView()).setText(name);
            // Only the base name is typed, yet the file keeps its .mp4 extension after the rename.
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(new File(dir, "renamed.mp4").exists());
        assertFalse(clip.exists());
        // The latest toast is the success of the second rename, and the failure toast from the
        // first must also have been shown.
        assertEquals("Renamed Successful.", ShadowToast.getTextOfLatestToast());
        assertTrue(ShadowToast.showedToast("Sorry we aren't able to rename your file."));
        assertEquals(new HashSet<>(Arrays.asList("anim.gif", "renamed.mp4")),
                new HashSet<>(Arrays.asList(files.getItemAtPosition(0), files.getItemAtPosition(1))));
    }
}
