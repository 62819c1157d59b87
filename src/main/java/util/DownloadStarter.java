/*
 * Hands one URL to the system DownloadManager. The download goes to an exact file path and is
 * titled with the file's name. The manager's id is returned so callers can track the download.
 */
package util;

import android.app.DownloadManager;
import android.content.Context;
import android.net.Uri;

import java.io.File;

public class DownloadStarter {

    /** Enqueues a download of url into the file at path and returns its DownloadManager id. */
    public static long start(Context context, String url, String path, boolean showNotification) {
        File file = new File(path);
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url))
                .setTitle(file.getName())
                .setDestinationUri(Uri.fromFile(file))
                .setNotificationVisibility(showNotification
                        ? DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED
                        : DownloadManager.Request.VISIBILITY_HIDDEN);
        return ((DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE)).enqueue(request);
    }
}
