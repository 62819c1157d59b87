/*
 * Static helpers for scraped text, file naming, the clipboard and intents. The regex helpers
 * extract values and unescape page text. Files are passed to other apps as FileProvider content
 * URIs with read permission granted. Each file's MIME type comes from its extension through
 * isImage and isVideo.
 */
package util;

import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StringUtils {

    /** First capture group of pattern in text, or "". */
    public static String extractFirst(String text, String pattern) {
        Matcher m = Pattern.compile(pattern).matcher(text);
        // find() moves to the first match only. If group 1 took no part in that match, it is null
        // and the method also gives "".
        return m.find() && m.group(1) != null ? m.group(1) : "";
    }

    /** First capture group of every match of pattern in text. */
    public static ArrayList<String> findAll(String text, String pattern) {
        ArrayList<String> list = new ArrayList<>();
        Matcher m = Pattern.compile(pattern).matcher(text);
        while (m.find()) {
            // If group 1 took no part in a match, null is added to the list. The pattern needs at
            // least one group, or group(1) throws.
            list.add(m.group(1));
        }
        return list;
    }

    /** Unescapes a URL taken from page text. */
    public static String normalizeUrl(String url) {
        return url.replace("\\/", "/").replace("\\u0026", "&").replace("&amp;", "&");
    }

    /** The string value of key in the HTML-escaped JSON of a data-config attribute, or "". */
    public static String findValue(String dataConfig, String key) {
        // &amp; is replaced last, so the text &amp;quot; becomes &quot; rather than a quote mark.
        String json = dataConfig.replace("&quot;", "\"").replace("&#39;", "'")
                .replace("&lt;", "<").replace("&gt;", ">").replace("&amp;", "&");
        // Pattern.quote keeps any regex characters in key literal. The group takes escaped pairs
        // or non-quote characters, so for "url":"a\"b" it stops at the unescaped closing quote and
        // yields a\"b.
        return normalizeUrl(extractFirst(json, "\"" + Pattern.quote(key) + "\"\\s*:\\s*\"((\\\\.|[^\"\\\\])*)\""));
    }

    /** Timestamp prefix for a saved file name, e.g. "20240131_235959_". */
    public static String fileNamePrefix() {
        return new SimpleDateFormat("yyyyMMdd_HHmmss_", Locale.US).format(new Date());
    }

    public static String randomName() {
        // Keeps the first eight hex characters of a random UUID, which come before its first dash.
        return UUID.randomUUID().toString().substring(0, 8);
    }

    public static String getClipboardText(Context context) {
        ClipData clip = ((ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip();
        // Each null or empty case returns "", so callers only need to check for an empty string.
        if (clip == null || clip.getItemCount() == 0 || clip.getItemAt(0).getText() == null) {
            return "";
        }
        return clip.getItemAt(0).getText().toString();
    }

    public static void copyToClipboard(Context context, String text) {
        ((ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText("text", text));
    }

    /** Launches the installed app with this package, or shows a toast when it is not installed. */
    public static void openApp(String packageName, Context context) {
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(packageName);
        if (intent == null) {
            Toast.makeText(context, "App is not installed.", Toast.LENGTH_SHORT).show();
            return;
        }
        // NEW_TASK lets this start from a context that is not an activity.
        context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    public static void openUrl(String url, Context context) {
        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    public static void scanFile(File file, Context context) {
        MediaScannerConnection.scanFile(context, new String[]{file.getAbsolutePath()}, null, null);
    }

    /** A scan of a path whose file is gone drops its media store entry. */
    public static void removeFromMediaStore(File file, Context context) {
        scanFile(file, context);
    }

    public static void openFile(String path, Context context) {
        // The content URI and the read grant let the viewer open the file without access to its
        // path. getUriForFile throws IllegalArgumentException for a path outside the provider's
        // configured roots.
        Intent intent = new Intent(Intent.ACTION_VIEW)
                .setDataAndType(providerUri(path, context), mimeType(path))
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(context, "No app can open this file.", Toast.LENGTH_SHORT).show();
        }
    }

    public static void shareFile(String path, Context context) {
        Intent intent = new Intent(Intent.ACTION_SEND)
                .setType(mimeType(path))
                .putExtra(Intent.EXTRA_STREAM, providerUri(path, context))
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        context.startActivity(Intent.createChooser(intent, "Share"));
    }

    public static boolean isImage(String path) {
        // Lowercasing with Locale.US makes the test case-insensitive, and only the final extension
        // counts. For example, photo.JPG matches, but photo.jpg.txt does not.
        return path.toLowerCase(Locale.US).matches(".*\\.(jpe?g|png|gif|webp|bmp)$");
    }

    public static boolean isVideo(String path) {
        return path.toLowerCase(Locale.US).matches(".*\\.(mp4|3gp|mkv|webm|mov|ts)$");
    }

    /** "downloaded MB / total MB" from the percent done and the total size in bytes. */
    public static String formatSize(int percent, long totalBytes) {
        double total = totalBytes / (1024.0 * 1024.0);
        // For example, percent 50 with totalBytes 10485760 gives a total of 10.0 and the text 5.00
        // MB / 10.00 MB. The downloaded size is derived from the percent, not counted.
        return String.format(Locale.US, "%.2f MB / %.2f MB", total * percent / 100, total);
    }

    private static Uri providerUri(String path, Context context) {
        return FileProvider.getUriForFile(context, context.getPackageName() + ".provider", new File(path));
    }

    private static String mimeType(String path) {
        return isImage(path) ? "image/*" : isVideo(path) ? "video/*" : "*/*";
    }
}
