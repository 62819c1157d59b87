/*
 * Robolectric tests for screens that show, save and open media files: the status viewer
 * whatsappapi, the settings panel with its folder picker, the image viewer dimageview and the GIF
 * screen gifanimate. setUp grants storage permission and mounts external storage for every test.
 * It also points MainActivity.prefs at a preferences file before any screen is built, because the
 * screens read their folder and switches from that static field. Files are created under
 * Robolectric's external storage directory, and results are read from started intents, toasts,
 * preferences and DownloadManager requests.
 */
package com.dradevik.pdownloaderapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;

import androidx.preference.Preference;

import com.macao.directorypicker.directoryPicker;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Base64;

@RunWith(RobolectricTestRunner.class)
public class MediaScreensTest {
    /**
     * folder is the default download folder below external storage; the settings summary and save
     * paths are compared with it.
     */
    File root = Environment.getExternalStorageDirectory();
    String folder = root + "/PDownloader";

    @Before
    public void setUp() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        MainActivity.prefs = RuntimeEnvironment.getApplication().getSharedPreferences("pdownloaderapp_prefs", 0);
    }

    @Test
    public void statusesNewestFirstOpenSaveAndEmptyFolder() throws Exception {
        File statuses = new File(root, "WhatsApp/Media/.Statuses");
        statuses.mkdirs();
        File image = new File(statuses, "a.jpg"), video = new File(statuses, "b.mp4");
        Files.write(image.toPath(), new byte[]{1, 2, 3});
        Files.write(video.toPath(), new byte[]{4});
        // Only the order of these times matters: the video is newer, so it must be listed first.
        image.setLastModified(1000000);
        video.setLastModified(2000000);
        whatsappapi screen = Robolectric.buildActivity(whatsappapi.class).setup().get();
        ListView list = screen.findViewById(R.id.my_recycler_view);
        assertEquals(2, list.getAdapter().getCount());
        // Rows are built straight from the adapter to check the video marker, which is VISIBLE on
        // the video row and INVISIBLE on the image row.
        View first = list.getAdapter().getView(0, null, list), second = list.getAdapter().getView(1, null, list);
        assertEquals(View.VISIBLE, first.findViewById(R.id.video).getVisibility());
        assertEquals(View.INVISIBLE, second.findViewById(R.id.video).getVisibility());
        // Clicking a row opens that file by path, and the save button on the image row copies it
        // into the download folder, checked by its length of 3 bytes.
        first.performClick();
        assertEquals(video.getPath(), shadowOf(screen).getNextStartedActivity().getData().getPath());
        second.findViewById(R.id.save).performClick();
        assertEquals(3, new File(folder, "a.jpg").length());

        // With the status folder emptied, a newly built screen must report that it has nothing to
        // list.
        image.delete();
        video.delete();
        Robolectric.buildActivity(whatsappapi.class).setup();
        assertEquals("No items to display", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void settingsStoreSwitchAndPickedFolder() {
        new File(root, "Pick").mkdirs();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView screens = main.findViewById(R.id.screens);
        // Position 7 of the screens list opens the settings, and idling the main looper lets the
        // fragment be attached.
        screens.performItemClick(null, 7, 7);
        shadowOf(Looper.getMainLooper()).idle();
        ListView prefsList = (ListView) main.settings.getView();
        Preference path = main.settings.findPreference("path");
        assertEquals(folder, path.getSummary());
        // Item 1 is the notification switch; the default of true in getBoolean makes a missing key
        // fail the check, so false must really be stored.
        prefsList.performItemClick(null, 1, 1);
        assertEquals(false, MainActivity.prefs.getBoolean("pref_notification", true));

        // Item 0 is the folder preference, which starts the directory picker for a result.
        prefsList.performItemClick(null, 0, 0);
        ShadowActivity.IntentForResult asked = shadowOf(main).getNextStartedActivityForResult();
        directoryPicker picker = Robolectric.buildActivity(directoryPicker.class, asked.intent).setup().get();
        // The picker's views are reached by position: child 1 of its root is the folder list and
        // child 0 confirms the choice; folder item 1 has to be Pick for the value asserted below.
        ViewGroup pickerRoot = (ViewGroup) ((ViewGroup) picker.findViewById(android.R.id.content)).getChildAt(0);
        ListView folders = (ListView) pickerRoot.getChildAt(1);
        folders.performItemClick(null, 1, 1);
        pickerRoot.getChildAt(0).performClick();
        // Robolectric does not pass results between activities, so the picker's result code and
        // intent are handed back to the main screen by hand.
        shadowOf(main).receiveResult(asked.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        assertEquals(root + "/Pick", MainActivity.prefs.getString("pref_dir", ""));
        assertEquals(root + "/Pick", path.getSummary());

        // A cancelled pick with no data must leave the stored folder as it was.
        shadowOf(main).receiveResult(asked.intent, Activity.RESULT_CANCELED, null);
        assertEquals(root + "/Pick", MainActivity.prefs.getString("pref_dir", ""));
    }

    @Test
    public void dimageviewDownloadsIntoFolderAndSaysWhenNothing() {
        // The source link carries a query string, which the saved file name must leave out.
        dimageview viewer = Robolectric.buildActivity(dimageview.class,
                new Intent().putExtra("src", "http://127.0.0.1:9/m/pic.jpg?s=1")).setup().get();
        viewer.findViewById(R.id.download).performClick();
        // The new download id is appended to the static downloadIds, so the last entry belongs to
        // this click.
        long id = MainActivity.downloadIds.get(MainActivity.downloadIds.size() - 1);
        DownloadManager manager = (DownloadManager) viewer.getSystemService(Activity.DOWNLOAD_SERVICE);
        String dest = shadowOf(shadowOf(manager).getRequest(id)).getDestination().getPath();
        // The destination is the download folder, then eight digits, an underscore, six digits,
        // another underscore and the last path segment of the link.
        assertTrue(dest, dest.matches(folder + "/\\d{8}_\\d{6}_pic\\.jpg"));
        assertTrue(viewer.isFinishing());

        // Without a src extra the viewer shows a toast when it starts and another when download is
        // pressed.
        dimageview empty = Robolectric.buildActivity(dimageview.class).setup().get();
        assertEquals("ops. nothing to show here!", ShadowToast.getTextOfLatestToast());
        empty.findViewById(R.id.download).performClick();
        assertEquals("ops. nothing to download here!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void gifanimateTitleAndProviderUri() throws Exception {
        new File(folder).mkdirs();
        String gif = folder + "/funny.gif";
        java.nio.file.Files.write(new File(gif).toPath(),
                Base64.getDecoder().decode("R0lGODlhAQABAIAAAAAAAP///yH5BAEAAAAALAAAAAABAAEAAAIBRAA7"));
        gifanimate screen = Robolectric.buildActivity(gifanimate.class, new Intent().putExtra("gif", gif)).setup().get();
        // The action bar title is the file name without its extension, and no error toast may
        // appear while the file loads.
        assertEquals("funny", screen.getActionBar().getTitle());
        assertNotNull(((ImageView) screen.findViewById(R.id.gif)).getDrawable());
        assertNull(ShadowToast.getLatestToast());
    }
}
