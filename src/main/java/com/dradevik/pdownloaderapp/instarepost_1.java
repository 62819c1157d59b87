/*
 * Loads a post page from an address taken from the clipboard or typed into a text field, and
 * previews its media, caption and, optionally, the poster's name and picture. PagePostTask fetches
 * the page on a worker thread and pulls those values out with regular expressions into shared
 * fields, which showPost then renders and wires to the buttons. Save and repost each go through a
 * PermissionRequester that onRequestPermissionsResult completes. Either the download manager takes
 * the file, or SaveDownloadTask and TempDownloadTask download it in-app and may stamp a captured
 * view onto images; the temporary copy is then sent to the com.instagram.android package. Results
 * that finish while the activity is stopped are parked in pending flags, which onResume applies
 * using the inForeground flag that onStart and onStop keep.
 */
package com.dradevik.pdownloaderapp;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.StrictMode;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import util.DownloadStarter;
import util.PermissionRequester;
import util.StringUtils;
import util.UrlUtils;

import com.squareup.picasso.Picasso;

import org.apache.commons.lang3.StringEscapeUtils;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

public class instarepost_1 extends AppCompatActivity {
    Button repostButton, saveButton, copyCaptionButton , pasteButton;
    EditText urlEditText;
    ImageView guideView,imageShow,playerIcon,userProfileImage;
    TextView captionView,userNameView;
    LinearLayout frameLayout, screenFrame;
    CardView cardView;
    ClipboardManager clipboardManager;
    ProgressDialog progressDialog;
    /**
     * Set by downloadMedia just before the matching task starts; the tasks and onResume read the
     * target from these fields, not from a parameter.
     */
    File savedFile,tempFile;

    /**
     * False until the first onResume, so the clipboard already read in onCreate is not read a
     * second time; each later resume reads the clipboard again.
     */
    boolean resumed = false;
    /**
     * Cleaned address of the post to load; empty means there is no usable address and
     * loadPostFromInput only shows an error.
     */
    String pageUrl = "";
    String pageHtml;
    /**
     * Reset to "" by loadPostFromInput and filled in PagePostTask.onPostExecute; showPost treats
     * both media addresses being empty as a failed load.
     */
    String imageUrl, videoUrl, caption;
    /**
     * Filled only when the pref_usernamesaved preference is on; showPost loads the picture only if
     * the address starts with "http".
     */
    String userName = "", userProfileUrl = "";
    /**
     * Only the latest request is kept, and onRequestPermissionsResult runs its onGranted or
     * onDenied, so a newer button click replaces an earlier one still waiting for an answer.
     */
    PermissionRequester pendingPermission;
    /**
     * Passed to each PermissionRequester and matched in onRequestPermissionsResult so other
     * request codes are ignored there.
     */
    final int storagePermissionRequestCode = 1988;
    /**
     * elapsedRealtime of the last accepted paste click; another click within 2000 ms of it is
     * dropped.
     */
    long lastClickTime = 0;

    // Set between onStart and onStop; results arriving while stopped are applied in onResume.
    static boolean inForeground;
    /**
     * Set by a task's onPostExecute while the activity is stopped and cleared when onResume acts
     * on it.
     */
    boolean pendingShare = false, pendingSaveToast = false;

    /**
     * Parsed from the media address in downloadMedia; shareToInstagram works from its own
     * parameter, not this field.
     */
    Uri uri;
    /**
     * Static, so a refresh deferred by one instance is seen by whichever instance resumes next.
     */
    static boolean pendingRefresh;

    public Bitmap captureView(View v) {
        // Turning the cache off and on again discards any old cache, so getDrawingCache renders
        // the view's current content.
        v.setDrawingCacheEnabled(false);
        v.setDrawingCacheEnabled(true);
        // A copy, which a worker thread can draw after the view rebuilds or drops its cache.
        Bitmap cache = v.getDrawingCache();
        return cache == null ? null : cache.copy(Bitmap.Config.ARGB_8888, false);
    }

    /**
     * Draws bmOverlay onto overlyed with its left edge at 0 and its bottom on overlyed's bottom
     * edge, then overwrites imageFile with the result as a JPEG. overlyed must be mutable for the
     * Canvas to draw on it, which the callers get by decoding with inMutable. If overlyed is null,
     * for example because the file could not be decoded, it returns without writing, so the
     * downloaded bytes stay as they are.
     */
    public void saveOverlayedJpeg(Bitmap bmOverlay ,  Bitmap overlyed , File imageFile) throws IOException {

        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        if (overlyed == null) {
            return;
        }
        // Draw the overlay at the bottom edge of the image
        Canvas canvas = new Canvas(overlyed);
        // Top of the overlay is the canvas height minus the overlay height; for a 1350 px tall
        // image and a 200 px overlay it is drawn at y = 1150, and an overlay taller than the image
        // gets a negative y and its top is clipped.
        canvas.drawBitmap(bmOverlay, 0f, canvas.getHeight() - bmOverlay.getHeight(), null);
        // Quality 40 on the 0 to 100 scale; the whole encoded image is held in memory before the
        // file is written.
        overlyed.compress(Bitmap.CompressFormat.JPEG, 40, stream);
        try {
            // createNewFile only returns false when the file exists; the FileOutputStream below
            // truncates it either way.
            imageFile.createNewFile();
            try (FileOutputStream fos = new FileOutputStream(imageFile)) {
                fos.write(stream.toByteArray());
            }
        } catch (Exception e) {
            e.printStackTrace();
            // The calling task then reports a failure, not success.
            throw e;
        }

    }

    /**
     * First removes leftover "tempfile@" files from the save folder, then branches on saveAs. A
     * "stored" save gets a permanent name in that folder and is downloaded in-app when the overlay
     * preference is on, so the overlay can be stamped. Otherwise DownloadStarter takes it.
     * "temporary" downloads to a tempfile@ name for sharing, and any other saveAs value does
     * nothing after the cleanup.
     */
    void downloadMedia(final String mediaURL,String saveAs) {

        // A failure in the cleanup is caught so the download still starts.
        try {
            deleteTempFiles(getSaveDirectory());
        } catch (Exception e) {
            e.getStackTrace();
        }
        uri = Uri.parse(mediaURL);



        // Any saveAs that contains "stored" takes this branch, while the temporary branch needs an
        // exact match.
        if (saveAs.contains("stored")) {
            // Folder path, separator, prefix, then the name taken from the media address, as in
            // "<folder>/" + prefix + name.
            String savePath = getSaveDirectory() + File.separator + StringUtils.fileNamePrefix() + UrlUtils.fileNameFromUrl(mediaURL);
            if (MainActivity.prefs.getBoolean(getResources().getString(R.string.pref_usernamesaved), false)) {
                savedFile = new File(savePath);
                new SaveDownloadTask().execute(mediaURL);
            } else {
                boolean shouldShowDownloadNotification = MainActivity.prefs.getBoolean(this.getResources().getString(R.string.pref_notificationdownloader), true);
                // The id returned by DownloadStarter is added to MainActivity.downloadIds; the
                // notification flag defaults to true when the preference is unset.
                MainActivity.downloadIds.add(DownloadStarter.start(this, mediaURL, savePath, shouldShowDownloadNotification));
            }
            // Shown for both branches as soon as the download is handed off, before any bytes
            // arrive.
            Toast.makeText(instarepost_1.this , "Download started ..." , Toast.LENGTH_LONG).show();

        } else if (saveAs.equals("temporary")) {
            // The "tempfile@" prefix is what deleteTempFiles matches, so this file is removed at
            // the start of the next downloadMedia call.
            tempFile = new File(getSaveDirectory() + File.separator + "tempfile@" + StringUtils.fileNamePrefix() + UrlUtils.fileNameFromUrl(mediaURL));
            new TempDownloadTask().execute(mediaURL);
        }
    }

    /**
     * Clears the previous results first so showPost cannot show stale media if the new page yields
     * nothing. Callers show progressDialog before calling; this method either starts PagePostTask,
     * whose onPostExecute leads to its dismissal, or dismisses it itself when pageUrl is empty.
     */
    void loadPostFromInput() {
        videoUrl = "";
        imageUrl = "";
        caption = "";
        View view = this.getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
        if (!pageUrl.isEmpty()) {
            // The field shows the address before it is narrowed below.
            urlEditText.setText(pageUrl);

            pageUrl = StringUtils.extractFirst(pageUrl, "(http(s)?:\\/\\/[^\\s\"']+)");


            // Arguments are the address, the request method and the request body, in the order
            // PagePostTask reads them.
            new PagePostTask().execute(pageUrl, "get", "");

        } else {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }

            Toast.makeText(instarepost_1.this , "PLease Check URL is Correct." , Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Returns the folder stored under pref_dir, creating it if missing. While the preference still
     * holds the "DEFAULT" sentinel, it builds a folder under external storage and stores that path
     * back into the preference. mkdir creates only the last level, so the parent folder must
     * already exist.
     */
    String getSaveDirectory() {
        String dir;
        if (!MainActivity.prefs.getString(getResources().getString(R.string.pref_dir), "DEFAULT").equals("DEFAULT")) {
            String path = MainActivity.prefs.getString(getResources().getString(R.string.pref_dir), "DEFAULT");
            File folder = new File(path);
            if (!folder.exists()) {
                folder.mkdir();
            }
            dir = path;
        } else {
            String path = Environment.getExternalStorageDirectory() + File.separator + getResources().getString(R.string.foldername);
            File folder = new File(path);
            if (!folder.exists()) {
                folder.mkdir();
            }
            dir = path;
            // After this is stored, later calls take the first branch with the same path.
            SharedPreferences.Editor e = MainActivity.prefs.edit();
            e.putString(getResources().getString(R.string.pref_dir), path);
            e.apply();
        }
        return dir;
    }


    /**
     * Looks only at regular files directly inside dir; listFiles returns null when the folder is
     * missing or cannot be listed, and then nothing is deleted. The result of each delete is not
     * checked.
     */
    void deleteTempFiles(String dir) {
        File path = new File(dir);
        File[] files = path.listFiles();
        if (files!=null) {
            for (File file : files) {
                if (file.isFile() && file.getName().startsWith("tempfile@")) {
                    file.delete();
                }
            }
        }
    }

    /**
     * Downloads the address in url[0] into memory and writes it to savedFile. When the file is an
     * image and the overlay preference is on, it rewrites the file with the captured view stamped
     * at the bottom. Returns "done" on success and "" on an IOException, and only "done" leads to
     * a message.
     */
    private class SaveDownloadTask extends AsyncTask<String, String, String> {
        // Captured in onPreExecute, on the UI thread, which alone may draw the views.
        Bitmap overlay;

        @Override
        protected String doInBackground(String... url) {

            int count;
            // permitAll is set on this worker thread's policy only.
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
            ByteArrayOutputStream outstr = null;
            InputStream is = null;
            try {
                URL url_ = new URL(url[0]);
                // The bytes are read from url_.openStream(), which opens its own connection;
                // conexion is connected only to read the Content-Length value.
                URLConnection conexion = url_.openConnection();
                is = new BufferedInputStream(url_.openStream());
                outstr = new ByteArrayOutputStream();
                conexion.connect();

                byte[] buffer = new byte[1024];
                int lenghtOfFile = conexion.getContentLength();
                int total = 0;
                // Cancellation ends the loop early, and the bytes read so far are still written to
                // the file below.
                while ((count = is.read(buffer)) != -1 && !isCancelled()) {
                    total += count;
                    outstr.write(buffer, 0, count);
                    // Percentage of the reported length, for example 51200 of 204800 bytes gives
                    // 25.
                    int progress = (int) ((double) total / lenghtOfFile * 100.0);
                    publishProgress(String.valueOf(progress));
                }
                outstr.close();
                is.close();
                byte[] response = outstr.toByteArray();

                // The whole download is written in one call, replacing any existing file of that
                // name.
                try (FileOutputStream fos = new FileOutputStream(savedFile)) {
                    fos.write(response);
                }

                // overlay was captured in onPreExecute under the same preference check.
                if (StringUtils.isImage(savedFile.getPath()) && MainActivity.prefs.getBoolean(getResources().getString(R.string.pref_usernamesaved), false)) {
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    // A mutable decode is what lets saveOverlayedJpeg draw onto the bitmap.
                    options.inMutable = true;
                    Bitmap overlyed = BitmapFactory.decodeFile(savedFile.getAbsolutePath(), options);
                    // The file keeps its name and extension while its content becomes the JPEG
                    // written by saveOverlayedJpeg.
                    saveOverlayedJpeg(overlay, overlyed, savedFile);
                }

                return "done";
            } catch (IOException e) {
                return "";
            } finally {
                try {
                    // Closing a stream that was already closed in the try block has no further
                    // effect.
                    if (is != null) is.close();
                } catch (IOException ignored) {
                }
            }

        }

        @Override
        protected void onProgressUpdate(String... progress) {
            super.onProgressUpdate(progress);
            progressDialog.setMessage("Loading ... " + progress[0] + "%");
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            progressDialog.setMessage("Loading...");
            // progressDialog was made non-cancelable in onCreate, so it stays up until
            // onPostExecute dismisses it.
            progressDialog.show();
            // Runs on the UI thread before doInBackground, and screenFrame is the strip showing
            // the poster's name and picture.
            if (MainActivity.prefs.getBoolean(getResources().getString(R.string.pref_usernamesaved), false))
                overlay = captureView(screenFrame);
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }

            // An empty result shows nothing, so a failed save is silent.
            if (result.equals("done")) {
                // While stopped, the message is deferred to onResume through pendingSaveToast.
                if (inForeground) {
                    try {
                        Toast.makeText(getApplicationContext(), "Saved successful.", Toast.LENGTH_LONG).show();
                    } catch (Exception e) {
                        Toast.makeText(getApplicationContext(), "Something going wrong.", Toast.LENGTH_LONG).show();
                    }
                } else {
                    pendingSaveToast = true;
                }
            }
        }
    }
    /**
     * Same in-memory download as SaveDownloadTask, but into tempFile, and on success the file is
     * shared. Its bytes come from url_.openStream() while conexion only reports the length. As
     * there, cancellation stops the loop and an IOException from the download or the overlay step
     * returns "".
     */
    private class TempDownloadTask extends AsyncTask<String, String, String> {
        Bitmap overlay;

        @Override
        protected String doInBackground(String... url) {
            int count;
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
            ByteArrayOutputStream outstr = null;

            InputStream is = null;
            try {
                URL url_ = new URL(url[0]);
                URLConnection conexion = url_.openConnection();
                is = new BufferedInputStream(url_.openStream());
                outstr = new ByteArrayOutputStream();
                conexion.connect();

                byte[] buffer = new byte[1024];
                int lenghtOfFile = conexion.getContentLength();
                int total = 0;
                while ((count = is.read(buffer)) != -1 && !isCancelled()) {
                    total += count;
                    outstr.write(buffer, 0, count);
                    int progress = (int) ((double) total / lenghtOfFile * 100.0);
                    publishProgress(String.valueOf(progress));
                }
                outstr.close();
                is.close();
                byte[] response = outstr.toByteArray();

                // Replaces any existing tempFile content with the full download.
                try (FileOutputStream fos = new FileOutputStream(tempFile)) {
                    fos.write(response);
                }

                // Images get the same overlay as saved files before they are shared.
                if (StringUtils.isImage(tempFile.getPath()) && MainActivity.prefs.getBoolean(getResources().getString(R.string.pref_usernamesaved), false) ) {
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inMutable = true;
                    Bitmap overlyed = BitmapFactory.decodeFile(tempFile.getAbsolutePath(), options);
                    saveOverlayedJpeg(overlay, overlyed, tempFile);
                }

                return "done";
            } catch (IOException e) {
                return "";
            } finally {
                try {
                    if (is != null) is.close();
                } catch (IOException ignored) {
                }
            }

        }

        @Override
        protected void onProgressUpdate(String... progress) {
            super.onProgressUpdate(progress);
            progressDialog.setMessage("Loading ... " + progress[0] + "%");
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            progressDialog.setMessage("Loading...");
            // Shown before the capture so the user cannot start another action while the download
            // runs.
            progressDialog.show();
            if (MainActivity.prefs.getBoolean(getResources().getString(R.string.pref_usernamesaved), false))
                overlay = captureView(screenFrame);
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }

            // Only a successful download is shared; "" from a failure shows nothing.
            if (result.equals("done")) {
                if (inForeground) {
                    try {
                        // startActivity throws ActivityNotFoundException when nothing in the
                        // target package handles the intent, and that lands in the catch.
                        shareToInstagram(Uri.fromFile(tempFile));
                    } catch (Exception e) {
                        Toast.makeText(getApplicationContext(), "please make sure you have instagram in your phone.", Toast.LENGTH_LONG).show();
                    }
                } else {
                    pendingShare = true;
                }
            }
        }

    }

    void shareToInstagram( Uri uri) {
        // The data set here is replaced by setDataAndType below.
        Intent shareIntent = new Intent(Intent.ACTION_SEND,Uri.parse(String.valueOf(uri)));
        File newFile = new File(uri.getPath());
        Uri contentUri = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? FileProvider.getUriForFile(instarepost_1.this, getApplicationContext().getPackageName() + ".provider", newFile) : Uri.fromFile(newFile);
        if (StringUtils.isVideo(uri.getPath())) {
            shareIntent.setDataAndType(contentUri, "video/*");
            shareIntent.putExtra(Intent.EXTRA_STREAM, contentUri);
            shareIntent.setPackage("com.instagram.android");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                // setFlags replaces any flags already set; NEW_TASK is added alongside the read
                // grant.
                shareIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
            }
        } else if (StringUtils.isImage(uri.getPath())) {
            shareIntent.setDataAndType(contentUri, "image/*");
            shareIntent.putExtra(Intent.EXTRA_STREAM, contentUri);
            shareIntent.setPackage("com.instagram.android");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                shareIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
            }
        } else {
            return;
        }

        startActivity(shareIntent);

    }




    /**
     * Dismisses the loading dialog and empties the clipboard so the link just loaded is not read
     * again on the next onResume. Then, if a media address was found, it shows the preview and
     * binds the buttons; otherwise it asks the user to retry.
     */
    void showPost() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        // android.content.ClipboardManager exists from Honeycomb on; older versions only have the
        // text-only android.text.ClipboardManager.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {

            ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
            ClipData clip = ClipData.newPlainText("", "");
            clipboard.setPrimaryClip(clip);

        } else {
            android.text.ClipboardManager clipboard = (android.text.ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
            clipboard.setText("");
        }
        // Either address is enough to show the post.
        if (!videoUrl.isEmpty() || !imageUrl.isEmpty()) {

            guideView.setVisibility(View.GONE);
            frameLayout.setVisibility(View.VISIBLE);


            // Always the og:image address, so a video post shows its image, with playerIcon (set
            // in PagePostTask) marking it as a video.
            Picasso.with(getApplicationContext()).load(imageUrl).into(imageShow);

            cardView.setVisibility(View.VISIBLE);
            captionView.setText(caption);

            // With the preference off, screenFrame is hidden, and it is also the view the download
            // tasks capture as the overlay.
            if (MainActivity.prefs.getBoolean(getResources().getString(R.string.pref_usernamesaved), false)) {
                if (userProfileUrl.startsWith("http")) {
                    try {
                        Picasso.with(getApplicationContext()).load(userProfileUrl).into(userProfileImage);
                    } catch (Exception e) {
                        e.getStackTrace();
                    }
                }
                userNameView.setText(userName);
            } else {
                screenFrame.setVisibility(View.GONE);
            }

            // Listeners are set again on each showPost, and they read videoUrl and imageUrl when
            // clicked, so they act on the most recently loaded post.
            saveButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    Runnable action = new Runnable() {
                        @Override
                        public void run() {
                            // A video address, when present, is used in place of the image.
                            downloadMedia(!videoUrl.isEmpty() ? videoUrl : imageUrl,"stored");
                        }
                    };

                    // action is run through pendingPermission.onGranted once
                    // onRequestPermissionsResult sees the storage permission granted.
                    pendingPermission = new PermissionRequester(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, action, storagePermissionRequestCode);
                    pendingPermission.request(instarepost_1.this);

                }
            });
            repostButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    Runnable action = new Runnable() {
                        @Override
                        public void run() {
                            downloadMedia(!videoUrl.isEmpty() ? videoUrl : imageUrl,"temporary");
                        }
                    };

                    pendingPermission = new PermissionRequester(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, action, storagePermissionRequestCode);
                    pendingPermission.request(instarepost_1.this);

                }
            });

            copyCaptionButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    StringUtils.copyToClipboard(instarepost_1.this, caption);
                    Toast.makeText(getApplicationContext(), "Text Copied!", Toast.LENGTH_LONG).show();
                }
            });

        } else {
            Toast.makeText(getApplicationContext(), "please try again!", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Fetches address[0] with the method in address[1] and, for POST, sends address[2] as the
     * body. Returns the response text, or "" when reading the body fails. An IOException while
     * opening the connection leaves the builder empty, so "" is returned then too.
     */
    private class PagePostTask extends AsyncTask<String, String, String> {

        @Override
        protected String doInBackground(String... address) {
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
            StringBuilder result = new StringBuilder("");

            URL webpage;
            try {
                webpage = new URL(address[0]);
                HttpURLConnection urlConnection = (HttpURLConnection) webpage.openConnection();

                // The method is upper-cased, so "get" becomes "GET".
                urlConnection.setRequestMethod(address[1].toUpperCase());
                // Both timeouts are 5500 ms.
                urlConnection.setReadTimeout(5500);
                urlConnection.setConnectTimeout(5500);
                // The request carries a desktop browser User-Agent header.
                urlConnection.setRequestProperty("User-Agent", "Mozilla/5.0 (Macintosh; Intel Mac OS X 10_11_6) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/56.0.2924.87 Safari/537.36");

                urlConnection.setUseCaches(false);
                urlConnection.setInstanceFollowRedirects(true);
                // This static setting applies to every HttpURLConnection created in the process
                // afterward, not just this one.
                HttpURLConnection.setFollowRedirects(true);
                // Reading the status sends the request.
                int status = urlConnection.getResponseCode();
                //handle redirect
                boolean redirect = status != HttpURLConnection.HTTP_OK && (status == HttpURLConnection.HTTP_MOVED_TEMP
                        || status == HttpURLConnection.HTTP_MOVED_PERM || status == HttpURLConnection.HTTP_SEE_OTHER);

                // HttpURLConnection does not follow a redirect between http and https by itself,
                // so a 301, 302 or 303 left here is followed once by hand, to the address in the
                // Location header.
                if (redirect) {
                    // get redirect url from "location" header field
                    String newUrl = urlConnection.getHeaderField("Location");
                    // open the new connection again
                    urlConnection = (HttpURLConnection) new URL(newUrl).openConnection();

                    urlConnection.setRequestMethod(address[1].toUpperCase());
                    // The redirected connection takes the same 5500 ms read and connect
                    // timeouts.
                    urlConnection.setReadTimeout(5500);
                    urlConnection.setConnectTimeout(5500);
                    urlConnection.setRequestProperty("User-Agent", "Mozilla/5.0 (Macintosh; Intel Mac OS X 10_11_6) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/56.0.2924.87 Safari/537.36");

                    urlConnection.setUseCaches(false);
                    urlConnection.setInstanceFollowRedirects(true);
                    HttpURLConnection.setFollowRedirects(true);
                }


                // Compared case-insensitively, so "post" and "POST" both send the body.
                if (address[1].toLowerCase().equals("post")) {
                    try {
                        urlConnection.setDoOutput(true);
                        DataOutputStream wr = new DataOutputStream(urlConnection.getOutputStream());
                        wr.writeBytes(address[2]);
                        wr.flush();
                        wr.close();

                        BufferedReader in = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                        String line;
                        while ((line = in.readLine()) != null) {
                            // POST response lines are joined without separators, while the GET
                            // branch below keeps a newline after each line.
                            result.append(line);
                        }
                        in.close();
                    } catch (Exception ex) {
                        return "";
                    } finally {
                        urlConnection.disconnect();
                    }
                } else {
                    try {
                        BufferedReader in = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                        String line;
                        while ((line = in.readLine()) != null) {
                            result.append(line).append("\n");
                        }
                        in.close();
                    } catch (Exception ex) {
                        return "";
                    } finally {
                        urlConnection.disconnect();
                    }
                }


            } catch (IOException e) {
                // Failures before the body is read only log; the method then returns the
                // still-empty result.
                e.printStackTrace();
            }
            return result.toString();
        }

        /**
         * Runs on the UI thread and parses the fetched HTML with regular expressions. The og:video
         * and og:image patterns need property to come before content in the meta tag. The caption
         * and, if the preference is on, the poster's name and picture address are read the same
         * way, then playerIcon and the preview are updated.
         */
        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            pageHtml = result;
            videoUrl = "";
            imageUrl = "";
            videoUrl = StringUtils.extractFirst(pageHtml, "property=\"og:video\" content=\"([^\"]+)\"");
            imageUrl = StringUtils.extractFirst(pageHtml, "property=\"og:image\" content=\"([^\"]+)\"");

            if (MainActivity.prefs.getBoolean(getResources().getString(R.string.pref_usernamesaved), false)) {
                try {
                    // Takes the text inside the first parentheses of the og:description content,
                    // so content="12 Likes - Name (@handle) on ..." gives "@handle".
                    userName = StringUtils.extractFirst(pageHtml, "property=\"og:description\" content=\".+?\\(([^\"]+)\\).+?\"");
                    if (userName.length() < 1) {
                        userName = "";
                    }
                    // substring(1) drops the first character, "@" in the example, then takes the
                    // quoted value that comes just before `, "username": "handle"`; on an empty
                    // userName substring throws, and the catch clears both fields.
                    userProfileUrl = StringUtils.extractFirst(pageHtml, "\"([^\"]+)\", \"username\": \"" + userName.substring(1) + "\"");

                } catch (Exception e) {
                    userName = "";
                    userProfileUrl = "";
                }
            }

            String encodedCaption = StringUtils.extractFirst(pageHtml, "\"text\": \"([^\"]+)\"");
            caption = StringEscapeUtils.unescapeJava(encodedCaption);

            // Spaces are removed before the check, so a value of only spaces counts as no video.
            if (videoUrl.replaceAll(" ", "").isEmpty()) {
                playerIcon.setVisibility(View.GONE);
            } else {
                playerIcon.setVisibility(View.VISIBLE);
            }

            // showPost touches views and the clipboard, so while stopped it is deferred to
            // onResume through pendingRefresh.
            if (inForeground) {
                showPost();
            } else {
                pendingRefresh = true;
            }

        }
    }

    /**
     * Binds the views and builds the non-cancelable progress dialog. It loads a post at once when
     * the clipboard holds text, then sets the paste button and the keyboard action to load
     * whatever address the field holds.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.instarepost_1);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle(getResources().getString(R.string.mn_instarepost));
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            getSupportActionBar().setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(this, R.color.insta)));
        }
        guideView = (ImageView) findViewById(R.id.guide);
        imageShow = (ImageView) findViewById(R.id.imageshow);
        playerIcon = (ImageView) findViewById(R.id.playericon);
        userProfileImage = (ImageView) findViewById(R.id.userprofilei);

        saveButton = (Button) findViewById(R.id.save);
        repostButton = (Button) findViewById(R.id.repost);
        copyCaptionButton = (Button) findViewById(R.id.copycaption);
        pasteButton = (Button) findViewById(R.id.paste);
        urlEditText = (EditText) findViewById(R.id.edittext);
        captionView = (TextView) findViewById(R.id.textview);
        userNameView = (TextView) findViewById(R.id.userprofilen);
        cardView = (CardView) findViewById(R.id.cardviewtextview);

        frameLayout = (LinearLayout) findViewById(R.id.framelayout);
        screenFrame = (LinearLayout) findViewById(R.id.screenframe);


        progressDialog = new ProgressDialog(this);
        progressDialog.setCancelable(false);

        if (!StringUtils.getClipboardText(instarepost_1.this).isEmpty()) {
            progressDialog.setMessage("Loading ...");
            progressDialog.show();
            // Only clipboard text containing "instagram.com" is used; other text leaves pageUrl
            // empty, so loadPostFromInput dismisses the dialog and shows its error.
            pageUrl = StringUtils.getClipboardText(instarepost_1.this).contains("instagram.com") ? StringUtils.getClipboardText(instarepost_1.this) : "";
            pageUrl = UrlUtils.cleanUrl(pageUrl);

            loadPostFromInput();

        }

        pasteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clicks at 10000 ms and 11500 ms are 1500 ms apart, so the second is ignored; one
                // at 12100 ms would be accepted.
                if (SystemClock.elapsedRealtime() - lastClickTime < 2000){
                    return;
                }
                lastClickTime = SystemClock.elapsedRealtime();



                // The field is filled from the clipboard only when it is empty, so typed text is
                // kept.
                if (urlEditText.getText().toString().isEmpty()) {
                    urlEditText.setText(StringUtils.getClipboardText(instarepost_1.this).contains("instagram.com") ? StringUtils.getClipboardText(instarepost_1.this) : "");
                }
                if (!urlEditText.getText().toString().isEmpty()) {
                    // An address that UrlUtils.cleanUrl reduces to empty is rejected with a
                    // message and nothing is loaded.
                    if (!UrlUtils.cleanUrl(urlEditText.getText().toString()).isEmpty()) {
                        progressDialog.setMessage("Loading ...");
                        progressDialog.show();
                        pageUrl = UrlUtils.cleanUrl(urlEditText.getText().toString());
                        loadPostFromInput();
                    } else {
                        Toast.makeText(instarepost_1.this, "Incorrect URL. please try to type Correct URL", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(getApplicationContext(), "Sorry, try to copy share post from Instagram and back.", Toast.LENGTH_LONG).show();
                }

            }
        });

        urlEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

                // Any editor action with text in the field starts a load; an empty field does
                // nothing.
                if (!v.getText().toString().isEmpty()) {
                    if (!UrlUtils.cleanUrl(v.getText().toString()).isEmpty()) {
                        progressDialog.setMessage("Loading ...");
                        progressDialog.show();
                        pageUrl = UrlUtils.cleanUrl(v.getText().toString());
                        loadPostFromInput();
                    } else {
                        Toast.makeText(instarepost_1.this, "Incorrect URL. please try to type Correct URL", Toast.LENGTH_SHORT).show();
                    }
                }


                // Returning false leaves the event unconsumed, so the default handling of the
                // action still runs.
                return false;
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.instagram_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            // The keyboard is hidden before the activity finishes.
            case  android.R.id.home:
                View view = this.getCurrentFocus();
                if (view != null) {
                    InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                }
                finish();
                return true;
            // Opens the app with package com.instagram.android.
            case R.id.go:
                StringUtils.openApp("com.instagram.android", getApplicationContext());
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode == storagePermissionRequestCode) {
            // Only the first result is checked, matching the single permission each request asks
            // for.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // The Handler is made on the UI thread here, so the stored action runs on that
                // thread 500 ms later.
                new Handler().postDelayed(new Runnable() {
                    public void run() {

                        pendingPermission.onGranted(instarepost_1.this);

                    }
                }, 500);


            } else {
                new Handler().postDelayed(new Runnable() {
                    public void run() {

                        pendingPermission.onDenied(instarepost_1.this);

                    }
                }, 500);


            }
        }

    }


    @Override
    public void onResume() {
        super.onResume();
        // The first resume follows onCreate, which already read the clipboard, so only later
        // resumes read it again.
        if (resumed) {
            if (!StringUtils.getClipboardText(instarepost_1.this).isEmpty()) {
                progressDialog.setMessage("Loading ...");
                progressDialog.show();
                pageUrl = StringUtils.getClipboardText(instarepost_1.this).contains("instagram.com") ? StringUtils.getClipboardText(instarepost_1.this) : "";
                pageUrl = UrlUtils.cleanUrl(pageUrl);

                loadPostFromInput();

            }
        } else {
            resumed = true;
        }

        // onStart sets inForeground before onResume runs.
        if (inForeground) {
            // A pending share wins over a pending save message; if both are set, the message waits
            // for a later resume.
            if (pendingShare) {
                pendingShare = false;
                try {
                    shareToInstagram(Uri.fromFile(tempFile));
                } catch (Exception e) {
                    Toast.makeText(getApplicationContext(), "please make sure you have instagram in your phone.", Toast.LENGTH_LONG).show();
                }
            } else if (pendingSaveToast) {
                pendingSaveToast = false;
                try {
                    Toast.makeText(getApplicationContext(), "Saved successful.", Toast.LENGTH_LONG).show();
                } catch (Exception e) {
                    Toast.makeText(getApplicationContext(), "Something going wrong.", Toast.LENGTH_LONG).show();
                }
            }
            // Shows a post whose page finished loading while the activity was stopped.
            if (pendingRefresh) {
                pendingRefresh = false;
                showPost();
            }
        }


    }

    @Override
    protected void onStart() {
        super.onStart();
        // Static, so the flag is shared by every instance of this activity.
        instarepost_1.inForeground = true;
    }

    @Override
    protected void onStop() {
        super.onStop();
        // From here until the next onStart, the tasks set pending flags instead of touching the
        // UI.
        instarepost_1.inForeground = false;
    }
}
