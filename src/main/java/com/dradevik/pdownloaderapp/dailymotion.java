/*
 * Turns a pasted, shared or typed page link into lists of downloadable media and hands them to
 * InfoDialog. Every entry point (keyboard action, paste button, show button, the "sharedurl"
 * extra) shows the progress dialog and calls fetchPage. fetchPage pulls the first http(s) link out
 * of the text and starts PageFetchTask. The task fetches the page off the main thread, then in
 * onPostExecute collects an image, a description and mp4 links into shared fields. showResults
 * filters those fields and opens the dialog. If the activity is not started when results arrive,
 * the isStarted and resultPending flags defer showResults to onResume.
 */
package com.dradevik.pdownloaderapp;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.os.SystemClock;
import android.text.Html;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;

import util.StringUtils;
import util.UrlUtils;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

public class dailymotion extends AppCompatActivity {


    EditText urlField;
    Button downloadButton, showButton;
    TextView exampleText;
    /**
     * Raw text of the last fetched page. onPostExecute sets it, and it is only read there.
     */
    String pageHtml = "";
    String description = "";
    String url = "";
    /**
     * These three lists and description are filled by onPostExecute and read by showResults.
     * fetchPage clears them so results from one link never mix with the previous one.
     */
    ArrayList<String> videoUrls = new ArrayList<>();
    ArrayList<String> imageUrls = new ArrayList<>();
    ArrayList<String> m3u8Urls = new ArrayList<>();
    /**
     * Shared by both buttons, so a tap on either one blocks the other for 2000 ms as well.
     */
    private long lastClickTime = 0;


    ProgressDialog progressDialog;
    /**
     * Static, so its value is kept across instances of this activity. onPostExecute raises it by
     * one only when it is not already 5.
     */
    static int retryCount = 5;

    /**
     * Callers show the progress dialog before calling this. Because of that, the no-link branch
     * below must dismiss the dialog itself.
     */
    void fetchPage() {
        videoUrls.clear();
        imageUrls.clear();
        m3u8Urls.clear();
        description = "";

        // Hides the soft keyboard of whichever view has focus, if any, before loading starts.
        View view = this.getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }

        url = urlField.getText().toString();
        if (StringUtils.extractFirst(url, "(http(s)?:\\/\\/[^\\s\"']+)").isEmpty()) {
            if (progressDialog != null) {
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            }
            Toast.makeText(getApplicationContext(), "Please Check Url. if correct!", Toast.LENGTH_LONG).show();
        } else {
            url = StringUtils.extractFirst(url, "(http(s)?:\\/\\/[^\\s\"']+)");
            // The task takes the link, the method "get" and an empty body, in that order.
            new PageFetchTask().execute(new String[]{url, "get", ""});
        }
    }

    void showResults() {

        // Drops every null and empty entry. For example, onPostExecute adds an empty image string
        // when the page has no og:image tag.
        imageUrls.removeAll(Arrays.asList(new String[]{null, ""}));
        videoUrls.removeAll(Arrays.asList(new String[]{null, ""}));
        m3u8Urls.removeAll(Arrays.asList(new String[]{null, ""}));

        ArrayList<String> tmpimageurls = new ArrayList<>();
        if (imageUrls.size() > 0) {
            for (int i = 0; i < imageUrls.size(); i++) {
                // Only entries starting with "http" in any letter case are kept. Image links are
                // also passed through normalizeUrl, while video and m3u8 links are kept as they
                // are.
                if (imageUrls.get(i).toLowerCase().startsWith("http")) {
                    tmpimageurls.add(StringUtils.normalizeUrl(imageUrls.get(i)));
                }
            }
        }
        imageUrls = tmpimageurls;

        ArrayList<String> tmpvideourls = new ArrayList<>();
        for (int i = 0; i < videoUrls.size(); i++) {
            if (videoUrls.get(i).toLowerCase().startsWith("http")) {
                tmpvideourls.add(videoUrls.get(i));
            }
        }
        videoUrls = tmpvideourls;

        ArrayList<String> tmpm3u8urls = new ArrayList<>();
        for (int i = 0; i < m3u8Urls.size(); i++) {
            if (m3u8Urls.get(i).toLowerCase().startsWith("http")) {
                tmpm3u8urls.add(m3u8Urls.get(i));
            }
        }
        m3u8Urls = tmpm3u8urls;

        // The dialog is dismissed whether or not there is anything to show.
        if (progressDialog != null) {
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        }

        if (videoUrls.size() > 0 || imageUrls.size() > 0 || m3u8Urls.size() > 0) {
            FragmentManager fm = getSupportFragmentManager();
            InfoDialog infoDialog = new InfoDialog();
            Bundle bundle = new Bundle();
            bundle.putStringArrayList("imagelist", imageUrls);
            bundle.putStringArrayList("videolist", videoUrls);
            bundle.putStringArrayList("m3u8list", m3u8Urls);
            // The description is cut to its first 200 characters before it goes into the bundle.
            if (description.length() > 200) {
                description = description.substring(0, 200);
            }
            // The bundle keys imagelist, videolist, m3u8list and desc are the names InfoDialog
            // reads its arguments under.
            bundle.putString("desc", description);
            infoDialog.setArguments(bundle);
            // If showing the dialog throws, one more attempt follows fm.beginTransaction().commitAllowingStateLoss(). A second failure
            // only shows a toast.
            try {
                infoDialog.show(fm, "fragment_info");
            } catch (Exception e) {
                try {
                    fm.beginTransaction().commitAllowingStateLoss();
                    infoDialog.show(fm, "fragment_info");
                } catch (Exception e2) {
                    Toast.makeText(this, "something going wrong. please try again!", Toast.LENGTH_LONG).show();
                }
            }
        } else {
            Toast.makeText(getApplicationContext(), "There is No result to show. please try Other Link!", Toast.LENGTH_LONG).show();
        }

    }

    /**
     * Runs the HTTP request on a worker thread and returns the response body. On any failure it
     * returns an empty string, which onPostExecute then treats as a page with no matches.
     */
    private class PageFetchTask extends AsyncTask<String, String, String> {
        // params: url, request method, request body
        @Override
        protected String doInBackground(String... params) {
            // Relaxes StrictMode checks for the worker thread this task runs on.
            StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().permitAll().build());
            StringBuilder result = new StringBuilder("");
            URL url = null;
            HttpURLConnection connection = null;
            String urlParameters;
            try {
                url = new URL(params[0]);
                connection = (HttpURLConnection) url.openConnection();
                connection.setRequestMethod(params[1].toUpperCase());
                // Both the read and the connect timeout are 5500 ms, so a stalled server ends in
                // an exception and the result is "".
                connection.setReadTimeout(5500);
                connection.setConnectTimeout(5500);
                connection.setRequestProperty("User-Agent", "Mozilla/5.0 (Macintosh; Intel Mac OS X 10_11_6) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/56.0.2924.87 Safari/537.36");

                connection.setUseCaches(false);
                connection.setInstanceFollowRedirects(true);
                // This static call changes the redirect default for every HttpURLConnection
                // created afterwards in the process, not just this one.
                HttpURLConnection.setFollowRedirects(true);
                int status = connection.getResponseCode();

                // A redirect is only 302, 301 or 303. Any other status falls through and its body
                // is read, or the read fails.
                boolean redirect = status != HttpURLConnection.HTTP_OK && (status == HttpURLConnection.HTTP_MOVED_TEMP
                        || status == HttpURLConnection.HTTP_MOVED_PERM || status == HttpURLConnection.HTTP_SEE_OTHER);

                // Follow one redirect by hand
                if (redirect) {
                    String newUrl = connection.getHeaderField("Location");
                    // The new connection is not opened here. It connects on its first stream
                    // access below, using the same method and headers.
                    connection = (HttpURLConnection) new URL(newUrl).openConnection();
                    connection.setRequestMethod(params[1].toUpperCase());
                    connection.setReadTimeout(5500);
                    connection.setConnectTimeout(5500);
                    connection.setRequestProperty("User-Agent", "Mozilla/5.0 (Macintosh; Intel Mac OS X 10_11_6) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/56.0.2924.87 Safari/537.36");
                    connection.setUseCaches(false);
                    connection.setInstanceFollowRedirects(true);
                    HttpURLConnection.setFollowRedirects(true);
                }

                // POST writes params[2] as the raw body, then joins response lines with no
                // separator. GET keeps the line breaks by adding "\n" after each line.
                if (params[1].toLowerCase().equals("post")) {
                    try {
                        connection.setDoOutput(true);
                        DataOutputStream dataoutputstream = new DataOutputStream(connection.getOutputStream());
                        urlParameters = params[2];
                        dataoutputstream.writeBytes(urlParameters);
                        dataoutputstream.flush();
                        dataoutputstream.close();
                        BufferedReader rd = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                        String line;
                        while ((line = rd.readLine()) != null) {
                            result.append(line);
                        }
                        rd.close();
                    } catch (Exception e) {
                        // A failure while writing or reading returns "" at once. finally still
                        // disconnects before the return completes.
                        return "";
                    } finally {
                        connection.disconnect();
                    }
                } else {
                    try {
                        BufferedReader rd = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                        String line;
                        while ((line = rd.readLine()) != null) {
                            result.append(line);
                            result.append("\n");
                        }
                        rd.close();
                    } catch (Exception e) {
                        return "";
                    } finally {
                        connection.disconnect();
                    }
                }
            } catch (IOException ioe) {
                // An IOException from building or opening the connection, or from the redirect
                // step, ends up here. The method then returns whatever was collected, which is
                // empty, since reading only starts inside the inner try blocks.
                ioe.printStackTrace();
            }
            return result.toString();
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            pageHtml = result;

            // May add an empty string when the og:image tag is missing. showResults removes such
            // entries.
            imageUrls.add(StringUtils.extractFirst(pageHtml, "property=\"og:image\" content=\"([^\"]+)\""));

            description = StringUtils.extractFirst(pageHtml, "property=\"og:description\" content=\"([^\"]+)\"");

            // The pattern stops lazily at the first "}]}", and that closing text is not part of
            // the capture, so it is added back below to make the JSON parse. For example,
            // "qualities":{"auto":[{"url":"a.mp4"}]} yields {"auto":[{"url":"a.mp4" plus }]},
            // which gives {"auto":[{"url":"a.mp4"}]}.
            String videostrings = StringUtils.extractFirst(pageHtml, "\"qualities\":((.+?))\\}\\]\\}");

            if (!videostrings.isEmpty()) {
                videostrings = videostrings + "}]}";
            }

            JSONObject videojson;

            // Collect the mp4 urls of every quality entry
            try {
                // An empty string, or text the lazy match cut short, throws JSONException here and
                // skips straight to the fallback below.
                videojson = new JSONObject(videostrings);

                for (int i = 0; i < videojson.length(); i++) {
                    // Each top-level value must be an array of objects that each have a "url"
                    // field. The first value that is not throws, and any links gathered before
                    // that point are kept.
                    for (int j = 0; j < videojson.getJSONArray(videojson.names().get(i).toString()).length(); j++) {
                        String finalvideourl = videojson.getJSONArray(videojson.names().get(i).toString()).getJSONObject(j).getString("url");

                        // Only links that contain ".mp4" are added. Other formats listed under
                        // qualities are ignored.
                        if (finalvideourl.contains(".mp4")) {
                            videoUrls.add(finalvideourl);
                        }
                    }
                }
            } catch (JSONException e) {
                e.getStackTrace();
            }

            // Fall back to any quoted mp4 url in the page
            if (videoUrls.size() == 0) {
                videoUrls = StringUtils.findAll(StringUtils.normalizeUrl(pageHtml), "\"(http([^\\s\"]+)?\\.mp4([^\\s\"]+)?)\"");
                for (int i = 0; i < videoUrls.size(); i++) {
                    videoUrls.set(i, videoUrls.get(i).replace("\\", ""));
                }
            }


            // Show now if visible, otherwise onResume shows the pending result
            if (isStarted) {
                if (retryCount != 5) {
                    retryCount++;
                }
                showResults();
            } else {
                resultPending = true;
            }
        }
    }

    /**
     * Set in onStart and cleared in onStop. It tells onPostExecute whether opening the dialog now
     * is allowed.
     */
    boolean isStarted;
    /**
     * Set when results arrive while the activity is stopped. onResume clears it and shows them.
     */
    boolean resultPending;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dailymotion);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle(getResources().getString(R.string.mn_dailymotion));
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            getSupportActionBar().setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(this, R.color.daily)));
        }
        exampleText = findViewById(R.id.example);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // The two-argument Html.fromHtml call only exists from API 24 (N). Older versions use
            // the one-argument form.
            exampleText.setText(Html.fromHtml("<b><font>Example:</font></b> http://www.dailymotion.com/video/XXXX", Html.FROM_HTML_MODE_LEGACY));
        } else {
            exampleText.setText(Html.fromHtml("<b><font>Example:</font></b> http://www.dailymotion.com/video/XXXX"));
        }
        urlField = findViewById(R.id.webobo);
        downloadButton = findViewById(R.id.btndl);
        showButton = findViewById(R.id.btnshow);

        progressDialog = new ProgressDialog(this);
        progressDialog.setCancelable(false);

        urlField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
                // An empty field is ignored. Returning false leaves the default editor action
                // handling in place.
                if (!textView.getText().toString().isEmpty()) {
                    url = UrlUtils.cleanUrl(textView.getText().toString());
                    progressDialog.setMessage("Loading...");
                    progressDialog.show();
                    fetchPage();
                }
                return false;
            }

        });
        downloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A tap less than 2000 ms after the last accepted tap on either button is dropped.
                // The time comes from elapsedRealtime, so changing the wall clock does not affect
                // it.
                if (SystemClock.elapsedRealtime() - lastClickTime < 2000) {
                    return;
                }
                lastClickTime = SystemClock.elapsedRealtime();

                // Puts the cleaned clipboard text into the field first, because fetchPage reads
                // the link from the field and not from url.
                urlField.setText(UrlUtils.cleanUrl(StringUtils.getClipboardText(dailymotion.this)));
                url = urlField.getText().toString();
                progressDialog.setMessage("Loading...");
                progressDialog.show();
                fetchPage();
            }
        });
        showButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (SystemClock.elapsedRealtime() - lastClickTime < 2000) {
                    return;
                }
                lastClickTime = SystemClock.elapsedRealtime();

                // Only url is cleaned here. fetchPage still takes its link from the raw field
                // text.
                url = UrlUtils.cleanUrl(urlField.getText().toString());

                progressDialog.setMessage("Loading...");
                progressDialog.show();
                fetchPage();
            }
        });


        // Removing the extra after the fetch stops onResume, which runs right after onCreate, from
        // fetching the same shared link a second time.
        if (getIntent().hasExtra("sharedurl")) {
            urlField.setText(UrlUtils.cleanUrl(getIntent().getStringExtra("sharedurl")));
            url = urlField.getText().toString();
            progressDialog.setMessage("Loading...");
            progressDialog.show();
            fetchPage();
            getIntent().removeExtra("sharedurl");
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.dailymotion_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.go:
                // Launches the app with the package name given here, through the StringUtils
                // helper.
                StringUtils.openApp("com.dailymotion.dailymotion", getApplicationContext());
                return true;
            case android.R.id.home:
                View view = this.getCurrentFocus();
                if (view != null) {
                    InputMethodManager imm = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                }
                this.finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        try {
            // Handles a "sharedurl" extra that is still present on the intent when the activity
            // resumes. It uses the same steps as onCreate and removes the extra afterwards.
            if (getIntent().hasExtra("sharedurl")) {
                urlField.setText(UrlUtils.cleanUrl(getIntent().getStringExtra("sharedurl")));
                url = urlField.getText().toString();
                progressDialog.setMessage("Loading...");
                progressDialog.show();
                fetchPage();
                getIntent().removeExtra("sharedurl");
            }
        } catch (Exception e) {
            e.getStackTrace();
        }
        // onStart has always run before onResume, so in practice this depends on resultPending.
        // The flag is cleared before the call, so the pending result is shown only once.
        if (isStarted & resultPending) {
            resultPending = false;
            showResults();
        }

    }

    @Override
    protected void onStart() {
        super.onStart();
        isStarted = true;
    }

    @Override
    protected void onStop() {
        super.onStop();
        isStarted = false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Passes every permission result on to InfoDialog's static handler, with this activity as
        // the context.
        InfoDialog.handOnPermissionResult(this, requestCode, permissions, grantResults);
    }
}
