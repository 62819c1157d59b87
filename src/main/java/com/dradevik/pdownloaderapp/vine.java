/*
 * Lets the user fetch a vine.co post by its link and offer its video and thumbnail for download. A
 * link can come from the text field's editor action, either button (clipboard or typed text) or a
 * shared intent extra. Each of these cleans the link, shows the progress dialog and calls
 * startFetch, which rewrites the link into an embed address and runs PageFetchTask off the main
 * thread. The task scrapes the thumbnail, video and description out of the returned page into
 * shared fields, and showResults filters them and hands them to InfoDialog. A result that arrives
 * while the activity is stopped waits in pendingResult until onResume.
 */
package com.dradevik.pdownloaderapp;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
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

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import util.StringUtils;
import util.UrlUtils;

public class vine extends AppCompatActivity {

    EditText urlInput;
    Button downloadButton,showButton;
    ProgressDialog progressDialog;
    TextView exampleText;

    /**
     * This field is static, so every instance of this activity shares it.
     */
    static int retries = 5;
    /**
     * visible is true between onStart and onStop; pendingResult records that a fetch finished
     * while the activity was not visible, so onResume can show it then.
     */
    boolean visible, pendingResult;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.vine);
        if (getSupportActionBar() != null){
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle(getResources().getString(R.string.mn_vine));
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            getSupportActionBar().setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(this,R.color.vin)));
        }

        exampleText = (TextView)findViewById(R.id.example);
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            exampleText.setText(Html.fromHtml("<b><font>Example:</font></b> https://www.instagram.com/p/XXXXXXXX",Html.FROM_HTML_MODE_LEGACY));
        } else {
            exampleText.setText(Html.fromHtml("<b><font>Example:</font></b> https://www.instagram.com/p/XXXXXXXX"));
        }

        urlInput = (EditText)findViewById(R.id.webobo);
        downloadButton = (Button)findViewById(R.id.btndl);
        showButton = (Button)findViewById(R.id.btnshow);
        progressDialog = new ProgressDialog(this);
        progressDialog.setCancelable(false);

        urlInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

                // This runs on any editor action whose text is not empty, with no 2-second guard,
                // and returning false leaves the keyboard action to its default handling.
                if (!v.getText().toString().isEmpty()) {
                    url = UrlUtils.cleanUrl(v.getText().toString());
                    progressDialog.setMessage("Loading...");
                    progressDialog.show();
                    startFetch();
                }
                return false;

            }
        });

        downloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Both buttons share lastClickTime, so a tap on either one within 2000 ms of the
                // last accepted tap is ignored; a tap at 10500 ms after one accepted at 9000 ms is
                // dropped, since 1500 < 2000.
                if (SystemClock.elapsedRealtime() - lastClickTime < 2000){
                    return;
                }
                lastClickTime = SystemClock.elapsedRealtime();
                // The cleaned clipboard text is put into the field because startFetch reads the
                // field again rather than using url.
                urlInput.setText(UrlUtils.cleanUrl(StringUtils.getClipboardText(vine.this)));
                url = urlInput.getText().toString();
                progressDialog.setMessage("Loading...");
                progressDialog.show();
                startFetch();

            }
        });

        showButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (SystemClock.elapsedRealtime() - lastClickTime < 2000){
                    return;
                }
                lastClickTime = SystemClock.elapsedRealtime();
                url = UrlUtils.cleanUrl(urlInput.getText().toString());
                progressDialog.setMessage("Loading...");
                progressDialog.show();
                startFetch();

            }
        });

        // A link shared into the app arrives as the sharedurl extra; removing it after the fetch
        // keeps onResume, which checks the same extra, from fetching it a second time.
        if (getIntent().hasExtra("sharedurl")){

            urlInput.setText(UrlUtils.cleanUrl(getIntent().getStringExtra("sharedurl")));
            url = urlInput.getText().toString();
            progressDialog.setMessage("Loading...");
            progressDialog.show();
            startFetch();
            getIntent().removeExtra("sharedurl");

        }

    }

    /**
     * pageSource holds the last raw response and description the text scraped from it; both are
     * written in onPostExecute and read in showResults.
     */
    String pageSource = "",description = "";
    String url = "";

    /**
     * The result lists and description from any earlier fetch are cleared first, so results from
     * two links never mix.
     */
    void startFetch(){

        videoUrls.clear();
        thumbnailUrls.clear();
        m3u8Urls.clear();
        description = "";

        // This hides the soft keyboard from whichever view has focus; getCurrentFocus can return
        // null, hence the check.
        View view = this.getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }

        // The field is read again here and only its first link is kept, as every caller does, so
        // text around a typed link does not reach the embed address below.
        url = UrlUtils.cleanUrl(urlInput.getText().toString());

        // If no http or https link is found, the dialog the caller showed is dismissed here and a
        // toast is shown instead; otherwise the dialog stays up until showResults dismisses it.
        if (StringUtils.extractFirst(url, "(http(s)?:\\/\\/[^\\s\"']+)").isEmpty()) {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            Toast.makeText(getApplicationContext(), "Please Check Url. if correct!", Toast.LENGTH_LONG).show();
        }
        else {
            // These fixed pieces are joined in list order to form the embed address. The text
            // StringUtils.extractFirst returns for the /v/ pattern, which stops before any query
            // string, is placed right after the /v/ piece, and /embed/simple follows it.
            List<String> urlWords = new ArrayList<String>();
            urlWords.add("htt");
            urlWords.add("ps:");
            urlWords.add("//");
            urlWords.add("vin");
            urlWords.add("e");
            urlWords.add(".co");
            urlWords.add("/v/");
            urlWords.add("/");
            urlWords.add("em");
            urlWords.add("bed");
            urlWords.add("/");
            urlWords.add("sim");
            urlWords.add("ple");
            url = urlWords.get(0)
                    +urlWords.get(1)
                    +urlWords.get(2)
                    +urlWords.get(3)
                    +urlWords.get(4)
                    +urlWords.get(5)
                    +urlWords.get(6)
                    +StringUtils.extractFirst(url, "/v/([^\\?]+)")
                    +urlWords.get(7)
                    +urlWords.get(8)
                    +urlWords.get(9)
                    +urlWords.get(10)
                    +urlWords.get(11)
                    +urlWords.get(12);
            // The request runs off the main thread as a GET with an empty body.
            new PageFetchTask().execute(url,"get","");
        }
    }

    /**
     * The parameters are the address, the method name (get or post, in any case) and a body used
     * only for post. The result is the response text, or an empty string when writing or reading
     * fails.
     */
    class PageFetchTask extends AsyncTask<String,String,String> {

        @Override
        protected String doInBackground(String... params) {

            // StrictMode thread checks are lifted for the worker thread before any network call.
            StrictMode.ThreadPolicy threadPolicy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(threadPolicy);

            StringBuilder result = new StringBuilder("");

            try {

                URL url = new URL(params[0]);
                HttpURLConnection connection = (HttpURLConnection)url.openConnection();
                connection.setRequestMethod(params[1].toUpperCase());
                connection.setReadTimeout(5500);
                connection.setConnectTimeout(5500);
                connection.setRequestProperty("User-Agent", "Mozilla/5.0 (Macintosh; Intel Mac OS X 10_11_6) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/56.0.2924.87 Safari/537.36");

                connection.setUseCaches(false);
                connection.setInstanceFollowRedirects(true);
                HttpURLConnection.setFollowRedirects(true);

                // Only a 301, 302 or 303 status counts as a redirect, and its Location header is
                // opened once with the same settings; any other status other than 200 falls
                // through to reading the body.
                int status = connection.getResponseCode();
                boolean redirect = false;
                if (status != HttpURLConnection.HTTP_OK) {
                    if (status == HttpURLConnection.HTTP_MOVED_TEMP || status == HttpURLConnection.HTTP_MOVED_PERM
                            || status == HttpURLConnection.HTTP_SEE_OTHER) {
                        redirect = true;
                    }
                }

                if (redirect) {

                    String newUrl = connection.getHeaderField("Location");
                    connection = (HttpURLConnection)new URL(newUrl).openConnection();
                    connection.setRequestMethod(params[1].toUpperCase());
                    // The redirected connection gets the same 5.5 s timeouts as the first request.
                    connection.setReadTimeout(5500);
                    connection.setConnectTimeout(5500);
                    connection.setRequestProperty("User-Agent", "Mozilla/5.0 (Macintosh; Intel Mac OS X 10_11_6) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/56.0.2924.87 Safari/537.36");
                    connection.setUseCaches(false);
                    connection.setInstanceFollowRedirects(true);
                    HttpURLConnection.setFollowRedirects(true);
                }

                // For post the body is written before reading, and lines are joined with no
                // separator, while the get branch below adds a newline after each line.
                if (params[1].toLowerCase().equals("post")){
                    try{
                        connection.setDoOutput(true);
                        DataOutputStream wr = new DataOutputStream(connection.getOutputStream());
                        wr.writeBytes(params[2]);
                        wr.flush();
                        wr.close();
                        BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                        String inputLine;
                        while ((inputLine = reader.readLine()) != null) {
                            result.append(inputLine);
                        }
                        reader.close();
                    }
                    catch (Exception ex){
                        // A failure while writing or reading returns an empty string, and the
                        // finally block still disconnects.
                        return "";
                    }
                    finally {
                        connection.disconnect();
                    }
                }
                else {
                    try {
                        BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                        String inputLine;
                        while ((inputLine = reader.readLine()) != null) {
                            result.append(inputLine);
                            result.append("\n");
                        }
                        reader.close();
                    }
                    catch (Exception ex){
                        return "";
                    }
                    finally {
                        connection.disconnect();
                    }
                }

            } catch (IOException e) {
                // An IOException from opening the connection or reading the status ends here, and
                // the text collected so far is returned.
                e.printStackTrace();
            }

            return result.toString();
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            pageSource = result;

            try {
                // The thumbnailUrl and videoUrl values are pulled from the page and wrapped in a
                // small JSON object, so getString turns JSON escapes such as \/ into plain
                // characters. A value that is not found adds an empty entry, which showResults
                // later drops. A JSONException leaves both lists without an entry for this fetch.
                JSONObject j = new JSONObject("{\"thumbnailUrl\":\"" + StringUtils.extractFirst(pageSource, "\"thumbnailUrl\":\"([^\"]+)\"") + "\",\"videoUrl\":\"" + StringUtils.extractFirst(pageSource, "\"videoUrl\":\"([^\"]+)\"") + "\"}");
                videoUrls.add(j.getString("videoUrl"));
                thumbnailUrls.add(j.getString("thumbnailUrl"));
            } catch (JSONException e) {
                e.printStackTrace();
            }

            description = StringUtils.extractFirst(pageSource, "\"description\":\"([^\"]+)\"");

            // Only a visible activity shows the dialog now; otherwise the result is held for
            // onResume.
            if (visible){
                if (retries != 5){retries++;}
                showResults();
            }
            else {
                pendingResult = true;
            }

        }
    }

    /**
     * These lists are filled by onPostExecute and replaced with filtered copies in showResults;
     * startFetch clears them before each new fetch.
     */
    ArrayList<String> videoUrls = new ArrayList();
    ArrayList<String> thumbnailUrls = new ArrayList();
    ArrayList<String> m3u8Urls = new ArrayList();
    /**
     * This is the time of the last accepted button tap from SystemClock.elapsedRealtime, which
     * wall-clock changes do not affect.
     */
    private long lastClickTime = 0;

    void showResults() {

        // Null and empty entries are dropped. Each list is then rebuilt with only the entries that
        // start with http in any case, and thumbnails also pass through StringUtils.normalizeUrl.
        thumbnailUrls.removeAll(Arrays.asList(null, ""));
        videoUrls.removeAll(Arrays.asList(null, ""));
        m3u8Urls.removeAll(Arrays.asList(null, ""));

        ArrayList<String> imgLoc = new ArrayList();
        if (thumbnailUrls.size() > 0) {
            for (int rr = 0; rr < thumbnailUrls.size(); rr++) {
                if (thumbnailUrls.get(rr).toLowerCase().startsWith("http")) {
                    imgLoc.add(StringUtils.normalizeUrl(thumbnailUrls.get(rr)));
                }

            }
        }
        thumbnailUrls = imgLoc;

        ArrayList<String> videoLoc = new ArrayList();
        for (int y = 0; y < videoUrls.size(); y++) {
            if (videoUrls.get(y).toLowerCase().startsWith("http")) {
                videoLoc.add(videoUrls.get(y));
            }
        }
        videoUrls = videoLoc;

        ArrayList<String> m3u8Loc = new ArrayList();
        for (int y = 0; y < m3u8Urls.size(); y++) {
            if (m3u8Urls.get(y).toLowerCase().startsWith("http")) {
                m3u8Loc.add(m3u8Urls.get(y));
            }
        }
        m3u8Urls = m3u8Loc;

        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }

        // The dialog opens if any list has an entry, and the description is cut to its first 200
        // characters before it goes into the arguments.
        if (videoUrls.size() > 0 || thumbnailUrls.size() > 0 || m3u8Urls.size() > 0) {

            final FragmentManager fm = getSupportFragmentManager();
            InfoDialog fmFrag = new InfoDialog();
            Bundle itemList = new Bundle();
            itemList.putStringArrayList("imagelist", thumbnailUrls);
            itemList.putStringArrayList("videolist", videoUrls);
            itemList.putStringArrayList("m3u8list", m3u8Urls);
            if (description.length() > 200){
                description = description.substring(0,200);
            }
            itemList.putString("desc",description);
            fmFrag.setArguments(itemList);


            // If the first show fails, it is tried once more after fm.beginTransaction().commitAllowingStateLoss(). If that also fails,
            // a toast is shown.
            try{
                fmFrag.show(fm, "fragment_info");
            }
            catch (Exception e){
                try{
                    fm.beginTransaction().commitAllowingStateLoss();
                    fmFrag.show(fm, "fragment_info");
                }
                catch (Exception ee){
                Toast.makeText(this, "something going wrong. please try again!", Toast.LENGTH_LONG).show();}
            }

        } else {
            Toast.makeText(getApplicationContext(), "There is No result to show. please try Other Link!", Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.vine_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {

            // This opens the Vine site in whatever app handles a view intent for that address.
            case R.id.go:

                Intent browser = new Intent();
                browser.setAction(Intent.ACTION_VIEW);
                browser.setData(Uri.parse("https://vine.co"));
                startActivity(browser);
                return true;

            // The up arrow hides the keyboard first, then closes this screen.
            case android.R.id.home:

                View view = this.getCurrentFocus();
                if (view != null){
                    InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                }
                finish();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onPause(){
        super.onPause();

    }

    @Override
    public void onResume() {
        super.onResume();
        try {
            // The sharedurl extra is handled on resume too, for an intent that still carries it;
            // any exception here is swallowed.
            if (getIntent().hasExtra("sharedurl")) {

                urlInput.setText(UrlUtils.cleanUrl(getIntent().getStringExtra("sharedurl")));
                url = urlInput.getText().toString();
                progressDialog.setMessage("Loading...");
                progressDialog.show();
                startFetch();
                getIntent().removeExtra("sharedurl");

            }
        }
        catch (Exception e){e.getStackTrace();}
        // visible is already true here because onStart runs before onResume, so a result held
        // while stopped is shown once and the flag is cleared.
        if (visible & pendingResult){
            pendingResult = false;
            showResults();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        visible = true;
    }

    @Override
    protected void onStop() {
        super.onStop();
        visible = false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Permission answers are passed to InfoDialog.handOnPermissionResult together with this
        // activity.
        InfoDialog.handOnPermissionResult(this, requestCode, permissions, grantResults);
    }
}
