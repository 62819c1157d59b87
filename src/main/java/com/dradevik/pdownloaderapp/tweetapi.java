/*
 * Takes a post link that is typed, pasted or shared into the screen, gathers the image, MP4 and
 * playlist links behind it, and hands them to an InfoDialog. startProcessing resets the shared
 * lists and starts CachedLookupTask. If that finds no video, a chain of AsyncTasks fetches the
 * page, then a player config, a video page, a vmap document or a playlist. Each fetch task's
 * onPostExecute parses the shared pageHtml and chooses the next task. A chain ends in showResults,
 * or, while the activity is stopped, sets pendingResult so that onResume shows the results later.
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
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

import util.StringUtils;
import util.UrlUtils;

/**
 * Activity whose instance fields carry one lookup's state from each chained task to the next.
 * startProcessing clears the lists and most of the strings before a new chain starts.
 */
public class tweetapi extends AppCompatActivity {
    EditText urlInput;
    Button pasteButton;
    Button showButton;
    ProgressDialog progressDialog;
    TextView exampleView;
    /**
     * Playlist address taken from a config's video_url when that value is not an MP4.
     * VideoFetchTask falls back to it when it finds no MP4 and vmapUrl is empty. startProcessing
     * resets it to null.
     */
    String videoPageUrl;
    /**
     * Protocol-and-host prefix that PlaylistFetchTask puts in front of relative playlist entries.
     * It is set just before a PlaylistFetchTask is started.
     */
    String baseUrl;
    /**
     * Body of the most recent response. Each fetch task's onPostExecute overwrites it before
     * parsing, so a step only ever inspects its own page.
     */
    private String pageHtml = "";
    private String description = "";
    private String thumbnailUrl = "";
    private String inputUrl = "";
    /**
     * Address the current step fetches. ConfigFetchTask reads it to recognise a Vine embed page
     * and route it to parseVideoJson.
     */
    private String currentUrl = "";
    /**
     * True between onStart and onStop. A result that arrives while it is false is held back
     * through pendingResult, because showing a dialog fragment after the state is saved can throw.
     */
    boolean isStarted = false;
    /**
     * Set when a chain finishes while the activity is stopped. onResume clears it and calls
     * showResults once.
     */
    boolean pendingResult = false;
    /**
     * Non-empty only after a config carried vmap_url. It makes VideoFetchTask fetch that document
     * when no MP4 is found, instead of falling back to the video page.
     */
    String vmapUrl = "";
    ArrayList<String> videoList = new ArrayList<>();
    ArrayList<String> imageList = new ArrayList<>();
    ArrayList<String> m3u8List = new ArrayList<>();
    /**
     * Items returned by TweetMediaFetcher. CachedLookupTask copies their links, titles and label
     * into the lists one item after another.
     */
    ArrayList<LinkBundle> cachedItems = new ArrayList<>();
    /**
     * Scratch slot for one video or playlist address found while parsing. parseVideoJson empties
     * it again after adding the address to videoList.
     */
    String videoUrl = "";
    /**
     * Static, so it is shared by every instance of the activity and kept when the activity is
     * recreated. It starts at 5, and each result path adds one only when it is not 5.
     */
    static int retryCount = 5;
    /**
     * Time of the last accepted paste or show tap, in elapsedRealtime milliseconds. Both buttons
     * read and write it.
     */
    private long lastClickTime = 0L;

    /**
     * Cuts anything after a "jpg:" marker. For example, …/a.jpg:large splits into …/a. and large,
     * and becomes …/a.jpg. The list is changed in place and the same object is returned, so the
     * caller's list changes too.
     */
    private ArrayList<String> trimJpgSuffixes(ArrayList<String> list) {
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i).contains("jpg:")) {
                list.set(i, list.get(i).split("jpg:")[0] + "jpg");
            }
        }
        return list;
    }

    /**
     * Cleans the three lists and shows them. The thumbnail joins the images first, even when it is
     * empty, and removeAll then drops every null and empty entry. Only entries that start with
     * http, in any letter case, survive. Images also pass through StringUtils.normalizeUrl. The
     * spinner is closed before either outcome.
     */
    void showResults() {
        if (!imageList.contains(this.thumbnailUrl)) {
            imageList.add(this.thumbnailUrl);
        }
        imageList.removeAll(Arrays.asList(null, ""));
        videoList.removeAll(Arrays.asList(null, ""));
        m3u8List.removeAll(Arrays.asList(null, ""));
        ArrayList<String> readyImages = new ArrayList<>();
        if (imageList.size() > 0) {
            for (int i = 0; i < imageList.size(); i++) {
                if (imageList.get(i).toLowerCase().startsWith("http")) {
                    readyImages.add(StringUtils.normalizeUrl(imageList.get(i)));
                }
            }
        }
        imageList = readyImages;

        ArrayList<String> readyVideos = new ArrayList<>();
        for (int i = 0; i < videoList.size(); i++) {
            if (videoList.get(i).toLowerCase().startsWith("http")) {
                readyVideos.add(videoList.get(i));
            }
        }
        videoList = readyVideos;

        ArrayList<String> readyM3u8 = new ArrayList<>();
        for (int i = 0; i < m3u8List.size(); i++) {
            if (m3u8List.get(i).toLowerCase().startsWith("http")) {
                readyM3u8.add(m3u8List.get(i));
            }
        }
        m3u8List = readyM3u8;
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        Toast toast;
        // With all three lists empty, a toast takes the place of the dialog.
        if (videoList.size() <= 0 && imageList.size() <= 0 && m3u8List.size() <= 0) {
            toast = Toast.makeText(getApplicationContext(), "There is No result to show. please try Other Link!", Toast.LENGTH_LONG);
        } else {
            FragmentManager fragmentManager = getSupportFragmentManager();
            InfoDialog dialog = new InfoDialog();
            Bundle arg = new Bundle();
            // Only the image list is trimmed of jpg size suffixes on its way into the arguments.
            // The video and m3u8 lists go in as they are.
            arg.putStringArrayList("imagelist", trimJpgSuffixes(imageList));
            arg.putStringArrayList("videolist", videoList);
            arg.putStringArrayList("m3u8list", m3u8List);
            // A description longer than 200 characters is cut to its first 200; for example, 250
            // characters become 200. The field itself is changed, not just the argument.
            if (description.length() > 200) {
                description = description.substring(0, 200);
            }
            arg.putString("desc", description);
            dialog.setArguments(arg);
            try {
                // A successful show returns before toast.show, so the toast is only used when the
                // lists are empty or both show attempts threw.
                dialog.show(fragmentManager, "fragment_info");
                return;
            } catch (Exception ex) {
                // Retry once after flushing the fragment manager
                try {
                    fragmentManager.beginTransaction().commitAllowingStateLoss();
                    dialog.show(fragmentManager, "fragment_info");
                    return;
                } catch (Exception ex2) {
                    toast = Toast.makeText(this, "something going wrong. please try again!", Toast.LENGTH_LONG);
                }
            }
        }
        toast.show();
    }

    /**
     * Starts the page scrape for the cleaned input address as a GET with an empty body.
     * MetaFetchTask's onPostExecute then picks the next step.
     */
    void fetchInputUrl() {
        MetaFetchTask metaTask = new MetaFetchTask();
        metaTask.execute(this.inputUrl, "get", "");
    }

    /**
     * Entry point for every trigger. It resets the per-lookup lists and strings so that leftovers
     * from an earlier link cannot be shown again. currentUrl, pageHtml and baseUrl are not reset
     * here.
     */
    public void startProcessing() {
        thumbnailUrl = "";
        description = "";
        vmapUrl = "";
        videoPageUrl = null;
        imageList.clear();
        videoList.clear();
        m3u8List.clear();
        View view = getCurrentFocus();
        if (view != null) {
            InputMethodManager manager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            manager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
        // Aborts unless the text contains an http or https address. On abort the spinner is closed
        // here, because no task will run to close it.
        String extracted = StringUtils.extractFirst(this.inputUrl, "(http(s)?:\\/\\/[^\\s\"']+)");
        if (extracted.isEmpty()) {
            Toast.makeText(getApplicationContext(), "Please Check your URL if Correct ?.", Toast.LENGTH_LONG).show();
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            return;
        }
        try {
            // Mobile host names are rewritten to the plain host. For example, a mobile.twitter.com
            // address becomes a twitter.com address with the same path.
            if (inputUrl.contains("mobile.twitter.com") || inputUrl.contains("m.twitter.com")) {
                inputUrl = inputUrl.replace("mobile.twitter.com", "twitter.com").replace("m.twitter.com", "twitter.com");
            }
            // The second extraction drops any text around the address, such as words that were
            // shared along with the link.
            inputUrl = StringUtils.extractFirst(inputUrl, "(http(s)?:\\/\\/[^\\s\"']+)");
            CachedLookupTask cachedTask = new CachedLookupTask();
            cachedTask.execute();
        } catch (Exception ex) {
            ex.getStackTrace();
        }
    }

    public void parseVideoJson() {
        try {
            String thumb = StringUtils.extractFirst(pageHtml, "\"thumbnailUrl\":\"([^\"]+)\"");
            // This local videoUrl shadows the field. The assignment below writes the field through
            // this.videoUrl.
            String videoUrl = StringUtils.extractFirst(pageHtml, "\"videoUrl\":\"([^\"]+)\"");
            JSONObject root = new JSONObject("{\"thumbnailUrl\":\"" + thumb + "\",\"videoUrl\":\"" + videoUrl + "\"}");
            this.videoUrl = root.getString("videoUrl");
            if (!this.videoUrl.isEmpty()) {
                videoList.add(this.videoUrl);
                this.videoUrl = "";
            }
            thumbnailUrl = root.getString("thumbnailUrl");
            description = StringUtils.extractFirst(pageHtml, "\"description\":\"([^\"]+)\"");
        } catch (JSONException jsonException) {
            jsonException.printStackTrace();
        }
        // Same finish as the other tasks: show the results now if the activity is visible,
        // otherwise mark them pending for onResume.
        if (isStarted) {
            if (tweetapi.retryCount != 5) {
                tweetapi.retryCount = tweetapi.retryCount + 1;
            }
            showResults();
            return;
        }
        pendingResult = true;
    }


    /**
     * Wires the ways to start a lookup: a link shared into the activity, the keyboard action and
     * the two buttons. Each trigger sets inputUrl, shows the spinner and calls startProcessing.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tweetapi);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle(getResources().getString(R.string.mn_tweetapi));
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            getSupportActionBar().setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(this, R.color.tweet)));
        }
        exampleView = (TextView) findViewById(R.id.example);
        // API 24 and later take a flags argument. Older levels only have the one-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            exampleView.setText(Html.fromHtml("<b><font>Example:</font></b> https://twitter.com/XXX/status/XXXXXXX", Html.FROM_HTML_MODE_LEGACY));
        } else {
            exampleView.setText(Html.fromHtml("<b><font>Example:</font></b> https://twitter.com/XXX/status/XXXXXXX"));
        }
        urlInput = (EditText) findViewById(R.id.webeditor);
        pasteButton = (Button) findViewById(R.id.paste);
        showButton = (Button) findViewById(R.id.btnshow);
        progressDialog = new ProgressDialog(this);
        // Not cancelable, so the spinner stays until showResults or a failed URL check in
        // startProcessing dismisses it.
        progressDialog.setCancelable(false);
        try {
            // The extra is removed after use. onResume runs the same check right after onCreate,
            // and without the removal it would start a second lookup for the same link.
            if (getIntent().hasExtra("sharedurl")) {
                urlInput.setText(UrlUtils.cleanUrl(getIntent().getStringExtra("sharedurl")));
                inputUrl = urlInput.getText().toString();
                progressDialog.setMessage("Loading...");
                progressDialog.show();
                startProcessing();
                getIntent().removeExtra("sharedurl");
            }
        } catch (Exception ex) {
            ex.getStackTrace();
        }
        urlInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int i, KeyEvent v) {
                // Empty text is ignored. Returning false leaves the key event to default handling.
                // Unlike the buttons, this path has no two-second guard.
                if (!textView.getText().toString().isEmpty()) {
                    inputUrl = UrlUtils.cleanUrl(textView.getText().toString());
                    progressDialog.setMessage("Loading...");
                    progressDialog.show();
                    startProcessing();
                }
                return false;
            }
        });
        pasteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Ignore taps within two seconds of the previous one
                if (SystemClock.elapsedRealtime() - lastClickTime >= 2000) {
                    lastClickTime = SystemClock.elapsedRealtime();
                    // The clipboard text is cleaned and shown in the field, and inputUrl is then
                    // read back from the field.
                    urlInput.setText(UrlUtils.cleanUrl(StringUtils.getClipboardText(tweetapi.this)));
                    inputUrl = urlInput.getText().toString();
                    progressDialog.setMessage("Loading...");
                    progressDialog.show();
                    startProcessing();
                }
            }
        });
        showButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Shares lastClickTime with the paste button. For example, a paste at 10000 ms
                // followed by a show tap at 11500 ms is 1500 ms apart, so the show tap is ignored.
                if (SystemClock.elapsedRealtime() - lastClickTime >= 2000) {
                    lastClickTime = SystemClock.elapsedRealtime();
                    inputUrl = UrlUtils.cleanUrl(urlInput.getText().toString());
                    progressDialog.setMessage("Loading...");
                    progressDialog.show();
                    startProcessing();
                }
            }
        });
    }

 
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.twitter_menu, menu);
        return true;
    }

   
    /**
     * Home hides the keyboard before finishing. go launches the external app named by its package
     * string. Any other item goes to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                View view = getCurrentFocus();
                if (view != null) {
                    InputMethodManager manager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    manager.hideSoftInputFromWindow(view.getWindowToken(), 0);
                }
                finish();
                return true;
            case R.id.go:
                StringUtils.openApp("com.twitter.android", getApplicationContext());
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

 
    /**
     * Handles a link shared while the activity already existed, and shows a result that arrived
     * while the activity was stopped. onStart runs before onResume, so isStarted is already true
     * when the check below runs.
     */
    @Override
    public void onResume() {
        super.onResume();
        try {
            if (getIntent().hasExtra("sharedurl")) {
                urlInput.setText(UrlUtils.cleanUrl(getIntent().getStringExtra("sharedurl")));
                inputUrl = urlInput.getText().toString();
                progressDialog.setMessage("Loading...");
                progressDialog.show();
                startProcessing();
                getIntent().removeExtra("sharedurl");
            }
        } catch (Exception ex) {
            ex.getStackTrace();
        }
        // Clearing the flag before showing means a later resume does not show the same results
        // again.
        if (isStarted && pendingResult) {
            pendingResult = false;
            showResults();
        }
    }

  
    @Override
    protected void onStart() {
        super.onStart();
        // From here until onStop, a finishing task may call showResults directly.
        isStarted = true;
    }

    
    @Override
    protected void onStop() {
        super.onStop();
        // From here until the next onStart, finishing tasks only set pendingResult.
        isStarted = false;
    }

    /**
     * Fetches a player or embed page whose data-config attribute describes the video, then decides
     * which request comes next.
     */
    private class ConfigFetchTask extends AsyncTask<String, String, String> {

        /**
         * args are [url, method, body]. 301, 302 and 303 are followed by hand for exactly one hop,
         * because automatic redirects do not cross protocols, for example http to https. Both the
         * first and the redirected connection have 5500 ms read and connect timeouts.
         */
        @Override
        protected String doInBackground(String... args) {
            StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().permitAll().build());
            StringBuilder result = new StringBuilder("");
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(args[0]).openConnection();
                connection.setRequestMethod(args[1].toUpperCase());
                connection.setReadTimeout(5500);
                connection.setConnectTimeout(5500);
                connection.setRequestProperty("User-Agent", "Mozilla/5.0 (Macintosh; Intel Mac OS X 10_11_6) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/56.0.2924.87 Safari/537.36");
                connection.setUseCaches(false);
                connection.setInstanceFollowRedirects(true);
                HttpURLConnection.setFollowRedirects(true);
                int responseCode = connection.getResponseCode();
                // Only 301, 302 and 303 count as redirects. Any other status, including errors, is
                // read from the first connection, and a failed read there returns an empty string.
                boolean isRedirect = responseCode != 200 && (responseCode == 302 || responseCode == 301 || responseCode == 303);
                if (isRedirect) {
                    // A missing Location header gives new URL(null), which throws
                    // MalformedURLException. That is an IOException, so the outer catch leaves the
                    // result empty.
                    connection = (HttpURLConnection) new URL(connection.getHeaderField("Location")).openConnection();
                    connection.setRequestMethod(args[1].toUpperCase());
                    connection.setReadTimeout(5500);
                    connection.setConnectTimeout(5500);
                    connection.setRequestProperty("User-Agent", "Mozilla/5.0 (Macintosh; Intel Mac OS X 10_11_6) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/56.0.2924.87 Safari/537.36");
                    connection.setUseCaches(false);
                    connection.setInstanceFollowRedirects(true);
                    HttpURLConnection.setFollowRedirects(true);
                }
                // POST writes args[2] as the body and joins response lines with no separator. The
                // GET branch below keeps a newline after each line.
                if (args[1].toLowerCase().equals("post")) {
                    try {
                        connection.setDoOutput(true);
                        DataOutputStream outputStream = new DataOutputStream(connection.getOutputStream());
                        outputStream.writeBytes(args[2]);
                        outputStream.flush();
                        outputStream.close();
                        BufferedReader bf = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                        while (true) {
                            String inputLine = bf.readLine();
                            if (inputLine == null) {
                                break;
                            }
                            result.append(inputLine);
                        }
                        bf.close();
                    } catch (Exception ex) {
                        return "";
                    } finally {
                        connection.disconnect();
                    }
                } else {
                    try {
                        BufferedReader bf2 = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                        while (true) {
                            String inputLine2 = bf2.readLine();
                            if (inputLine2 == null) {
                                break;
                            }
                            result.append(inputLine2);
                            result.append("\n");
                        }
                        bf2.close();
                    } catch (Exception ex2) {
                        return "";
                    } finally {
                        connection.disconnect();
                    }
                }
            } catch (IOException ex3) {
                ex3.printStackTrace();
            }
            // After an IOException from the outer try, result holds nothing, so for the failures
            // caught here the caller gets an empty string.
            return result.toString();
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            pageHtml = result;
            // The lazy match stops at the first double quote after data-config=, and
            // StringUtils.findValue reads keys from that text.
            String json = StringUtils.extractFirst(pageHtml, "data-config=\"(.+?)\"");
            // Routes by what the page offers. A Vine address goes to parseVideoJson. A video_url
            // containing .mp4 is added and shown. A different video_url is kept as videoPageUrl. A
            // vmap_url is kept as vmapUrl. The last three cases all hand an address built from
            // inputUrl to VideoFetchTask.
            if (currentUrl.contains("vine.co")) {
                parseVideoJson();
            } else if (!StringUtils.findValue(json, "video_url").isEmpty()) {
                if (StringUtils.findValue(json, "video_url").contains(".mp4")) {
                    videoList.add(StringUtils.findValue(json, "video_url"));
                    if (isStarted) {
                        if (tweetapi.retryCount != 5) {
                            tweetapi.retryCount = tweetapi.retryCount + 1;
                        }
                        showResults();
                    } else {
                        pendingResult = true;
                    }
                } else {
                    // The non-MP4 value is kept only for VideoFetchTask's fallback. The next fetch
                    // uses an address built from inputUrl instead.
                    videoPageUrl = StringUtils.findValue(json, "video_url");
                    currentUrl = UrlBuilder.buildUrl(inputUrl);
                    new VideoFetchTask().execute(currentUrl, "get", "");
                }
            } else if (!StringUtils.findValue(json, "vmap_url").isEmpty()) {
                try {
                    currentUrl = StringUtils.findValue(json, "vmap_url");
                    if (!currentUrl.isEmpty()) {
                        // Remembered so that VideoFetchTask can fall back to this document if the
                        // built page has no MP4 links.
                        vmapUrl = currentUrl;
                        currentUrl = UrlBuilder.buildUrl(inputUrl);
                        new VideoFetchTask().execute(currentUrl, "get", "");
                    } else if (isStarted) {
                        if (tweetapi.retryCount != 5) {
                            tweetapi.retryCount = tweetapi.retryCount + 1;
                        }
                        showResults();
                    } else {
                        pendingResult = true;
                    }
                } catch (Exception ex) {
                    ex.getStackTrace();
                }
            } else {
                currentUrl = UrlBuilder.buildUrl(inputUrl);
                new VideoFetchTask().execute(currentUrl, "get", "");
            }
        }
    }

    /**
     * Scrapes the page at inputUrl for Open Graph tags and chooses between a video config, a
     * direct result and a Vine embed page.
     */
    private class MetaFetchTask extends AsyncTask<String, String, String> {

        @Override
        protected String doInBackground(String... args) {
            StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().permitAll().build());
            StringBuilder result = new StringBuilder("");
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(args[0]).openConnection();
                connection.setRequestMethod(args[1].toUpperCase());
                connection.setReadTimeout(5500);
                connection.setConnectTimeout(5500);
                connection.setRequestProperty("User-Agent", "Mozilla/5.0 (Macintosh; Intel Mac OS X 10_11_6) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/56.0.2924.87 Safari/537.36");
                connection.setUseCaches(false);
                connection.setInstanceFollowRedirects(true);
                HttpURLConnection.setFollowRedirects(true);
                // Uses the same request rules as ConfigFetchTask: one manual hop for 301, 302 or
                // 303, 5500 ms timeouts, then a POST or GET read.
                int responseCode = connection.getResponseCode();
                boolean isRedirect = responseCode != 200 && (responseCode == 302 || responseCode == 301 || responseCode == 303);
                if (isRedirect) {
                    connection = (HttpURLConnection) new URL(connection.getHeaderField("Location")).openConnection();
                    connection.setRequestMethod(args[1].toUpperCase());
                    connection.setReadTimeout(5500);
                    connection.setConnectTimeout(5500);
                    connection.setRequestProperty("User-Agent", "Mozilla/5.0 (Macintosh; Intel Mac OS X 10_11_6) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/56.0.2924.87 Safari/537.36");
                    connection.setUseCaches(false);
                    connection.setInstanceFollowRedirects(true);
                    HttpURLConnection.setFollowRedirects(true);
                }
                if (args[1].toLowerCase().equals("post")) {
                    try {
                        connection.setDoOutput(true);
                        DataOutputStream outputStream = new DataOutputStream(connection.getOutputStream());
                        outputStream.writeBytes(args[2]);
                        outputStream.flush();
                        outputStream.close();
                        BufferedReader bf = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                        while (true) {
                            String inputLine = bf.readLine();
                            if (inputLine == null) {
                                break;
                            }
                            result.append(inputLine);
                        }
                        bf.close();
                    } catch (Exception ex) {
                        return "";
                    } finally {
                        connection.disconnect();
                    }
                } else {
                    try {
                        BufferedReader bf2 = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                        while (true) {
                            String inputLine2 = bf2.readLine();
                            if (inputLine2 == null) {
                                break;
                            }
                            result.append(inputLine2);
                            result.append("\n");
                        }
                        bf2.close();
                    } catch (Exception ex2) {
                        return "";
                    } finally {
                        connection.disconnect();
                    }
                }
            } catch (IOException ex3) {
                ex3.printStackTrace();
            }
            return result.toString();
        }

        /**
         * Fills description from og:description and replaces imageList with every og:image value,
         * then takes one of three routes. Only the middle route can show results directly; the
         * other two start ConfigFetchTask.
         */
        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            pageHtml = result;
            String ogType = StringUtils.extractFirst(pageHtml, "property=\"og:type\" content=\"([^\"]+)\"");
            String vineCode = StringUtils.extractFirst(pageHtml, "data-expanded-url=\".+?://vine.co/v/([^\"\\?]+)\"");
            description = StringUtils.extractFirst(pageHtml, "property=\"og:description\" content=\"([^\"]+)\"");
            imageList = StringUtils.findAll(pageHtml, "property=\"og:image\" content=\"([^\"]+)\"");
            // Video route: og:video:url becomes the config page to fetch. It is skipped when
            // videoList already holds an entry.
            if (ogType.equals("video") && videoList.size() == 0) {
                currentUrl = StringUtils.extractFirst(pageHtml, "property=\"og:video:url\" content=\"([^\"]+)\"");
                if (isStarted) {
                    progressDialog.setMessage("in Progress ...");
                }
                new ConfigFetchTask().execute(currentUrl, "get", "");
                // Set after the task starts but before its onPostExecute, which also runs on the
                // main thread, so showResults later sees this thumbnail.
                thumbnailUrl = StringUtils.normalizeUrl(StringUtils.extractFirst(pageHtml, "property=\"og:image\" content=\"([^\"]+)\""));
            } else if (vineCode.isEmpty() || !StringUtils.extractFirst(pageHtml, "property=\"og:image\" content=\"([^\"]+)\"").contains("profile_images")) {
                // A Vine code on a page whose og:image is only a profile picture, so with no media
                // of its own, goes on to the embed page in the last branch instead.
                String photoThumb = StringUtils.extractFirst(pageHtml, "(https://pbs.twimg.com/media/[^\"]+)");
                String videoThumb = StringUtils.extractFirst(pageHtml, "(https://pbs.twimg.com/tweet_video_thumb/[^\"']+)");
                if (!videoThumb.isEmpty()) {
                    // Animated posts are read from the thumbnail name. For example, the text
                    // between tweet_video_thumb/ and the next dot, such as ABC in
                    // tweet_video_thumb/ABC.jpg, becomes tweet_video/ABC.mp4 under the same
                    // prefix.
                    videoList.add("https://pbs.twimg.com/tweet_video/" + StringUtils.extractFirst(videoThumb, "tweet_video_thumb/(.+?)\\.") + ".mp4");
                    thumbnailUrl = videoThumb;
                } else if (!photoThumb.isEmpty()) {
                    // Photo post: only the thumbnail is set here. The og:image values already in
                    // imageList are what get shown.
                    thumbnailUrl = photoThumb;
                }
                if (isStarted) {
                    if (tweetapi.retryCount != 5) {
                        tweetapi.retryCount = tweetapi.retryCount + 1;
                    }
                    showResults();
                    return;
                }
                pendingResult = true;
            } else {
                if (isStarted) {
                    progressDialog.setMessage("in Progress ...");
                }
                // Vine embed URL assembled from parts around the video code
                ArrayList<String> segments = new ArrayList<>();
                segments.add("htt");
                segments.add("ps:");
                segments.add("//");
                segments.add("vin");
                segments.add("e");
                segments.add(".co");
                segments.add("/v/");
                segments.add("/");
                segments.add("em");
                segments.add("bed");
                segments.add("/");
                segments.add("sim");
                segments.add("ple");
                // The Vine code goes between the seventh and eighth segments. ConfigFetchTask's
                // onPostExecute sends this Vine address on to parseVideoJson.
                currentUrl = segments.get(0) + segments.get(1) + segments.get(2) + segments.get(3) + segments.get(4) + segments.get(5) + segments.get(6) + vineCode + segments.get(7) + segments.get(8) + segments.get(9) + segments.get(10) + segments.get(11) + segments.get(12);
                new ConfigFetchTask().execute(currentUrl, "get", "");
            }
        }
    }

    /**
     * Reads an M3U8 playlist, adds its entries to m3u8List and then finishes the chain by showing
     * or deferring the results.
     */
    private class PlaylistFetchTask extends AsyncTask<String, String, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... args) {
            StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().permitAll().build());
            StringBuilder result = new StringBuilder("");
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(args[0]).openConnection();
                connection.setRequestMethod(args[1].toUpperCase());
                connection.setReadTimeout(5500);
                connection.setConnectTimeout(5500);
                connection.setRequestProperty("User-Agent", "Mozilla/5.0 (Macintosh; Intel Mac OS X 10_11_6) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/56.0.2924.87 Safari/537.36");
                connection.setUseCaches(false);
                connection.setInstanceFollowRedirects(true);
                HttpURLConnection.setFollowRedirects(true);
                int responseCode = connection.getResponseCode();
                // Same single redirect hop as the other tasks. The GET read keeps line breaks,
                // which UrlUtils.parsePlaylist receives along with the text.
                boolean isRedirect = responseCode != 200 && (responseCode == 302 || responseCode == 301 || responseCode == 303);
                if (isRedirect) {
                    connection = (HttpURLConnection) new URL(connection.getHeaderField("Location")).openConnection();
                    connection.setRequestMethod(args[1].toUpperCase());
                    connection.setReadTimeout(5500);
                    connection.setConnectTimeout(5500);
                    connection.setRequestProperty("User-Agent", "Mozilla/5.0 (Macintosh; Intel Mac OS X 10_11_6) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/56.0.2924.87 Safari/537.36");
                    connection.setUseCaches(false);
                    connection.setInstanceFollowRedirects(true);
                    HttpURLConnection.setFollowRedirects(true);
                }
                if (args[1].toLowerCase().equals("post")) {
                    try {
                        connection.setDoOutput(true);
                        DataOutputStream outputStream = new DataOutputStream(connection.getOutputStream());
                        outputStream.writeBytes(args[2]);
                        outputStream.flush();
                        outputStream.close();
                        BufferedReader bf = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                        while (true) {
                            String inputLine = bf.readLine();
                            if (inputLine == null) {
                                break;
                            }
                            result.append(inputLine);
                        }
                        bf.close();
                    } catch (Exception ex) {
                        return "";
                    } finally {
                        connection.disconnect();
                    }
                } else {
                    try {
                        BufferedReader bf2 = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                        while (true) {
                            String inputLine2 = bf2.readLine();
                            if (inputLine2 == null) {
                                break;
                            }
                            result.append(inputLine2);
                            result.append("\n");
                        }
                        bf2.close();
                    } catch (Exception ex2) {
                        return "";
                    } finally {
                        connection.disconnect();
                    }
                }
            } catch (IOException ex3) {
                ex3.printStackTrace();
            }
            return result.toString();
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            pageHtml = result;
            // Relative playlist entries are resolved against the page origin
            for (String link : UrlUtils.parsePlaylist(pageHtml)) {
                if (link.startsWith("http")) {
                    m3u8List.add(link);
                } else {
                    m3u8List.add(baseUrl + link);
                }
            }
            if (isStarted) {
                if (tweetapi.retryCount != 5) {
                    tweetapi.retryCount = tweetapi.retryCount + 1;
                }
                showResults();
                return;
            }
            pendingResult = true;
        }
    }

    /**
     * Fetches the address built from inputUrl and looks for quoted MP4 links. With none found, it
     * falls back to the vmap document or to the video_url playlist.
     */
    private class VideoFetchTask extends AsyncTask<String, String, String> {

        @Override
        protected String doInBackground(String... args) {
            StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().permitAll().build());
            StringBuilder result = new StringBuilder("");
            // Addresses containing this host are read with Jsoup using a 10 s timeout.
            // ignoreContentType(false) rejects non-HTML responses with an IOException, so they
            // yield an empty result.
            if (args[0].contains("savedeo.com")) {
                try {
                    result.append(org.jsoup.Jsoup.connect(args[0]).ignoreContentType(false).timeout(10000).get().html());
                } catch (IOException ex) {
                    return "";
                }
            } else {
                try {
                    HttpURLConnection connection = (HttpURLConnection) new URL(args[0]).openConnection();
                    connection.setRequestMethod(args[1].toUpperCase());
                    connection.setReadTimeout(5500);
                    connection.setConnectTimeout(5500);
                    connection.setRequestProperty("User-Agent", "Mozilla/5.0 (Macintosh; Intel Mac OS X 10_11_6) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/56.0.2924.87 Safari/537.36");
                    connection.setUseCaches(false);
                    connection.setInstanceFollowRedirects(true);
                    HttpURLConnection.setFollowRedirects(true);
                    int responseCode = connection.getResponseCode();
                    boolean isRedirect = responseCode != 200 && (responseCode == 302 || responseCode == 301 || responseCode == 303);
                    if (isRedirect) {
                        connection = (HttpURLConnection) new URL(connection.getHeaderField("Location")).openConnection();
                        connection.setRequestMethod(args[1].toUpperCase());
                        connection.setReadTimeout(5500);
                        connection.setConnectTimeout(5500);
                        connection.setRequestProperty("User-Agent", "Mozilla/5.0 (Macintosh; Intel Mac OS X 10_11_6) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/56.0.2924.87 Safari/537.36");
                        connection.setUseCaches(false);
                        connection.setInstanceFollowRedirects(true);
                        HttpURLConnection.setFollowRedirects(true);
                    }
                    if (args[1].toLowerCase().equals("post")) {
                        try {
                            connection.setDoOutput(true);
                            DataOutputStream outputStream = new DataOutputStream(connection.getOutputStream());
                            outputStream.writeBytes(args[2]);
                            outputStream.flush();
                            outputStream.close();
                            BufferedReader bf = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                            while (true) {
                                String inputLine = bf.readLine();
                                if (inputLine == null) {
                                    break;
                                }
                                result.append(inputLine);
                            }
                            bf.close();
                        } catch (Exception ex2) {
                            return "";
                        } finally {
                            connection.disconnect();
                        }
                    } else {
                        try {
                            BufferedReader bf2 = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                            while (true) {
                                String inputLine2 = bf2.readLine();
                                if (inputLine2 == null) {
                                    break;
                                }
                                result.append(inputLine2);
                                result.append("\n");
                            }
                            bf2.close();
                        } catch (Exception ex3) {
                            return "";
                        } finally {
                            connection.disconnect();
                        }
                    }
                } catch (IOException ex4) {
                    ex4.printStackTrace();
                }
            }
            return result.toString();
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            pageHtml = result;
            // Captures quoted http values ending in .mp4, with an optional query; for example,
            // "http…/clip.mp4?tag=1" yields the text between the quotes. This replaces videoList,
            // so any earlier entries are dropped.
            videoList = StringUtils.findAll(pageHtml, "\"(http.+?\\.mp4(\\?[^\"]+)?)\"");
            if (videoList.size() > 0) {
                if (!isStarted) {
                    pendingResult = true;
                } else {
                    if (tweetapi.retryCount != 5) {
                        tweetapi.retryCount = tweetapi.retryCount + 1;
                    }
                    showResults();
                }
            } else if (!vmapUrl.isEmpty()) {
                // The vmap document takes priority over videoPageUrl when both are known.
                new PageFetchTask().execute(vmapUrl, "get", "");
            } else {
                try {
                    // videoPageUrl is null unless a config supplied a non-MP4 video_url. new
                    // URL(null) throws MalformedURLException, so in that case the catch shows
                    // whatever is already collected.
                    baseUrl = UrlUtils.baseUrl(
                            new URL(videoPageUrl).getProtocol(),
                            new URL(videoPageUrl).getHost());
                    new PlaylistFetchTask().execute(videoPageUrl, "get", "");
                } catch (MalformedURLException e) {
                    if (isStarted) {
                        if (tweetapi.retryCount != 5) {
                            tweetapi.retryCount = tweetapi.retryCount + 1;
                        }
                        showResults();
                        return;
                    }
                    pendingResult = true;
                }
            }
        }
    }

    /**
     * Fetches the vmap document and takes its first https address as the playlist to read next.
     */
    private class PageFetchTask extends AsyncTask<String, String, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... args) {
            StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().permitAll().build());
            StringBuilder result = new StringBuilder("");
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(args[0]).openConnection();
                connection.setRequestMethod(args[1].toUpperCase());
                connection.setReadTimeout(5500);
                connection.setConnectTimeout(5500);
                connection.setRequestProperty("User-Agent", "Mozilla/5.0 (Macintosh; Intel Mac OS X 10_11_6) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/56.0.2924.87 Safari/537.36");
                connection.setUseCaches(false);
                connection.setInstanceFollowRedirects(true);
                HttpURLConnection.setFollowRedirects(true);
                int responseCode = connection.getResponseCode();
                boolean isRedirect = responseCode != 200 && (responseCode == 302 || responseCode == 301 || responseCode == 303);
                if (isRedirect) {
                    connection = (HttpURLConnection) new URL(connection.getHeaderField("Location")).openConnection();
                    connection.setRequestMethod(args[1].toUpperCase());
                    connection.setReadTimeout(5500);
                    connection.setConnectTimeout(5500);
                    connection.setRequestProperty("User-Agent", "Mozilla/5.0 (Macintosh; Intel Mac OS X 10_11_6) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/56.0.2924.87 Safari/537.36");
                    connection.setUseCaches(false);
                    connection.setInstanceFollowRedirects(true);
                    HttpURLConnection.setFollowRedirects(true);
                }
                if (args[1].toLowerCase().equals("post")) {
                    try {
                        connection.setDoOutput(true);
                        DataOutputStream outputStream = new DataOutputStream(connection.getOutputStream());
                        outputStream.writeBytes(args[2]);
                        outputStream.flush();
                        outputStream.close();
                        BufferedReader bf = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                        while (true) {
                            String inputLine = bf.readLine();
                            if (inputLine == null) {
                                break;
                            }
                            result.append(inputLine);
                        }
                        bf.close();
                    } catch (Exception ex) {
                        return "";
                    } finally {
                        connection.disconnect();
                    }
                } else {
                    try {
                        BufferedReader bf2 = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                        while (true) {
                            String inputLine2 = bf2.readLine();
                            if (inputLine2 == null) {
                                break;
                            }
                            result.append(inputLine2);
                            result.append("\n");
                        }
                        bf2.close();
                    } catch (Exception ex2) {
                        return "";
                    } finally {
                        connection.disconnect();
                    }
                }
            } catch (IOException ex3) {
                ex3.printStackTrace();
            }
            return result.toString();
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            pageHtml = result;
            // The match runs from https to the first newline, which the GET reader appends after
            // every line. The captured text keeps that newline.
            videoUrl = StringUtils.extractFirst(pageHtml, "(https.+?\\n)");
            if (!videoUrl.isEmpty()) {
                // Relative playlist entries are resolved against this playlist's own origin. An
                // unparsable address fails again in PlaylistFetchTask, which then adds nothing.
                try {
                    baseUrl = UrlUtils.baseUrl(new URL(videoUrl).getProtocol(), new URL(videoUrl).getHost());
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                }
                new PlaylistFetchTask().execute(videoUrl, "get", "");
            } else if (isStarted) {
                if (tweetapi.retryCount != 5) {
                    tweetapi.retryCount = tweetapi.retryCount + 1;
                }
                showResults();
            } else {
                pendingResult = true;
            }
        }
    }

    /**
     * First step of every lookup. It asks TweetMediaFetcher for the post's media by status id, off
     * the main thread.
     */
    private class CachedLookupTask extends AsyncTask<String, String, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... args) {
            String result = "";
            // An address without a status id skips the fetcher and goes straight to scraping.
            String statusId = TweetMediaFetcher.extractStatusId(inputUrl);
            if (!statusId.isEmpty()) {
                try {
                    TweetMediaFetcher fetcher = new TweetMediaFetcher();
                    cachedItems = fetcher.fetchTweetMedia(statusId);
                    // Each item overwrites the lists and the description, so the last item's
                    // values are the ones kept. With no items, the lists stay as startProcessing
                    // cleared them.
                    for (int i = 0; i < cachedItems.size(); i++) {
                        imageList = cachedItems.get(i).getLinks();
                        videoList = cachedItems.get(i).getTitles();
                        description = cachedItems.get(i).getLabel();
                    }
                    // Only videos count as a hit. Images alone still fall through to scraping,
                    // where MetaFetchTask replaces imageList with the og:image values.
                    if (videoList.size() > 0) {
                        return "show";
                    }
                    return result;
                } catch (Exception ex) {
                    // Falls back to scraping the page
                }
            }
            return result;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // "show" means the fetcher found video links. Anything else, including a fetch that
            // threw, starts fetchInputUrl.
            if (result.toLowerCase().equals("show")) {
                if (isStarted) {
                    if (tweetapi.retryCount != 5) {
                        tweetapi.retryCount = tweetapi.retryCount + 1;
                    }
                    showResults();
                    return;
                }
                pendingResult = true;
                return;
            }
            fetchInputUrl();
        }
    }

    /**
     * Passes the permission result, together with this activity, to
     * InfoDialog.handOnPermissionResult.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        InfoDialog.handOnPermissionResult(this, requestCode, permissions, grantResults);
    }
}
