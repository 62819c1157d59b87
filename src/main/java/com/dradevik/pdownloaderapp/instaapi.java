/*
 * Takes a page URL from the text field, the clipboard or a shared intent, fetches the page in a
 * background task, and pulls og:video and og:image meta contents and a caption out of the HTML.
 * loadUrl clears the old results, hides the keyboard, keeps the first http or https URL found in
 * the field and starts DownloadPageTask. onPostExecute fills the lists and hands them to
 * showResults, which drops non-http entries and opens an InfoDialog with the lists and a caption
 * cut to 200 characters. Static fields carry state across activity instances: isStarted and
 * startedInstance track the started activity, and resultPending holds a finished load until
 * onResume when no activity is started.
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

import util.StringUtils;
import util.UrlUtils;

public class instaapi extends AppCompatActivity {

    EditText urlInput;
    Button downloadButton, showButton;

    /**
     * pageHtml keeps the last fetched page. urlText is overwritten from the field by loadUrl
     * before each fetch.
     */
    String pageHtml = "", urlText = "";

    /**
     * Filled by onPostExecute and filtered by showResults, which replaces each list with a new
     * one; m3u8Urls is cleared and filtered here and passed on as m3u8list.
     */
    ArrayList<String> videoUrls = new ArrayList<>();
    ArrayList<String> imageUrls = new ArrayList<>();
    ArrayList<String> m3u8Urls = new ArrayList<>();
    String caption = "";
    ProgressDialog progressDialog;
    /**
     * Both the download and show buttons share this field, so a click on either one blocks both
     * for 2000 ms.
     */
    private long lastClickTime = 0;

    static boolean isStarted, resultPending;
    // The instance between onStart and onStop. After a rotation it is a new one, not the one
    // whose load is running.
    static instaapi startedInstance;
    static int retryCount = 5;
    TextView exampleView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.insta);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle(getResources().getString(R.string.mn_instaapi));
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            ColorDrawable colorDrawable
                    = new ColorDrawable(ContextCompat.getColor(this, R.color.insta));
            getSupportActionBar().setBackgroundDrawable(colorDrawable);

        }
        exampleView = (TextView) findViewById(R.id.example);
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            exampleView.setText(Html.fromHtml("<b><font>Example:</font></b> https://www.instagram.com/p/XXXXXXXX", Html.FROM_HTML_MODE_LEGACY));
        } else {
            exampleView.setText(Html.fromHtml("<b><font>Example:</font></b> https://www.instagram.com/p/XXXXXXXX"));
        }
        urlInput = (EditText) findViewById(R.id.webobo);
        downloadButton = (Button) findViewById(R.id.btndl);
        showButton = (Button) findViewById(R.id.btnshow);
        progressDialog = new ProgressDialog(instaapi.this);
        // Because the dialog is not cancelable, it stays up until loadUrl rejects the URL or
        // showResults dismisses it.
        progressDialog.setCancelable(false);
        urlInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

                // An empty field starts nothing. Returning false lets the editor's default action
                // run as well.
                if (!v.getText().toString().isEmpty()) {
                    urlText = v.getText().toString();
                    urlText = UrlUtils.cleanUrl(urlText);
                    progressDialog.setMessage("Loading...");
                    progressDialog.show();
                    loadUrl();
                }

                return false;
            }
        });

        downloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // mis-clicking prevention, using threshold of 2 seconds
                if (SystemClock.elapsedRealtime() - lastClickTime < 2000) {
                    return;
                }
                lastClickTime = SystemClock.elapsedRealtime();
                // The cleaned clipboard text is put into the field first because loadUrl reads the
                // URL from the field, not from urlText.
                urlInput.setText(UrlUtils.cleanUrl(StringUtils.getClipboardText(instaapi.this)));
                urlText = urlInput.getText().toString();
                progressDialog.setMessage("Loading...");
                progressDialog.show();

                loadUrl();
            }
        });

        showButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // mis-clicking prevention, using threshold of 2 seconds
                if (SystemClock.elapsedRealtime() - lastClickTime < 2000) {
                    return;
                }
                lastClickTime = SystemClock.elapsedRealtime();
                urlText = urlInput.getText().toString();
                urlText = UrlUtils.cleanUrl(urlText);
                progressDialog.setMessage("Loading...");
                progressDialog.show();
                loadUrl();
            }
        });

        // A shared URL arrives as the sharedurl extra. Removing the extra after loading keeps
        // onResume, which checks the same extra, from loading it a second time.
        if (getIntent().hasExtra("sharedurl")) {
            urlInput.setText(UrlUtils.cleanUrl(getIntent().getStringExtra("sharedurl")));
            urlText = urlInput.getText().toString();
            progressDialog.setMessage("Loading...");
            progressDialog.show();
            loadUrl();
            getIntent().removeExtra("sharedurl");
        }


    }

    /**
     * Clears the previous results, then either rejects the field text with a toast or starts one
     * DownloadPageTask for the first URL in it.
     */
    void loadUrl() {
        videoUrls.clear();
        imageUrls.clear();
        m3u8Urls.clear();
        caption = "";
        View view = getCurrentFocus();

        if (view != null) {

            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);

        }

        urlText = urlInput.getText().toString();
        if (StringUtils.extractFirst(urlText, "(http(s)?:\\/\\/[^\\s\"']+)").isEmpty()) {
            if (progressDialog != null) {
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            }
            Toast.makeText(getApplicationContext(), "Please Check Url. if correct!", Toast.LENGTH_LONG).show();
        } else {

            urlText = StringUtils.extractFirst(urlText, "(http(s)?:\\/\\/[^\\s\"']+)");
            // The arguments are the URL, the method and the body; with get, the body is not sent.
            new DownloadPageTask().execute(new String[]{urlText, "get", ""});


        }
    }

    void showResults() {
        // Arrays.asList(null, "") makes removeAll drop every null and every empty entry, so the
        // toLowerCase calls below never see null.
        imageUrls.removeAll(Arrays.asList(null, ""));
        videoUrls.removeAll(Arrays.asList(null, ""));
        m3u8Urls.removeAll(Arrays.asList(null, ""));
        ArrayList<String> temp = new ArrayList<>();
        if (imageUrls.size() > 0) {
            for (int a = 0; a < imageUrls.size(); a++) {
                // Only entries starting with "http", in any case, survive. Image URLs also pass
                // through normalizeUrl.
                if (imageUrls.get(a).toLowerCase().startsWith("http")) {
                    temp.add(StringUtils.normalizeUrl(imageUrls.get(a)));
                }
            }
        }
        // The field is pointed at the new filtered list, so the bundle below gets that list rather
        // than the one onPostExecute built.
        imageUrls = temp;
        temp = new ArrayList<>();
        // Video URLs pass through the same case-insensitive http filter but not through
        // normalizeUrl.
        for (int a = 0; a < videoUrls.size(); a++) {
            if (videoUrls.get(a).toLowerCase().startsWith("http")) {
                temp.add(videoUrls.get(a));
            }
        }
        videoUrls = temp;

        temp = new ArrayList<>();
        for (int a = 0; a < m3u8Urls.size(); a++) {
            if (m3u8Urls.get(a).toLowerCase().startsWith("http")) {
                temp.add(m3u8Urls.get(a));
            }
        }
        m3u8Urls = temp;
        // The loading dialog closes before the result dialog or the no-result toast appears.
        if (progressDialog != null) {
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        }
        if (videoUrls.size() > 0 || imageUrls.size() > 0 || m3u8Urls.size() > 0) {
            FragmentManager fragmentManager = getSupportFragmentManager();
            InfoDialog gotodialog = new InfoDialog();
            Bundle args = new Bundle();
            args.putStringArrayList("imagelist", imageUrls);
            args.putStringArrayList("videolist", videoUrls);
            args.putStringArrayList("m3u8list", m3u8Urls);
            // The caption field itself is cut, so the stored caption also stays at 200 characters
            // at most afterwards.
            if (caption.length() > 200) {
                caption = caption.substring(0, 200);
            }
            args.putString("desc", caption);
            gotodialog.setArguments(args);
            // show throws once the fragment manager has saved its state. The fallback commits an
            // empty transaction with commitAllowingStateLoss and tries show once more, and shows a
            // toast if that also fails.
            try {
                gotodialog.show(fragmentManager, "fragment_info");
            } catch (Exception e) {
                try {
                    fragmentManager.beginTransaction().commitAllowingStateLoss();
                    gotodialog.show(fragmentManager, "fragment_info");


                } catch (Exception e2) {
                    Toast.makeText(instaapi.this, "something going wrong. please try again!", Toast.LENGTH_LONG).show();
                }

            }

        } else {
            Toast.makeText(getApplicationContext(), "There is No result to show. please try Other Link!", Toast.LENGTH_LONG).show();
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.instagram_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Handle item selection
        switch (item.getItemId()) {
            case R.id.go:
                // Hands the app's package name to StringUtils.openApp.
                StringUtils.openApp("com.instagram.android", getApplicationContext());
                return true;
            case android.R.id.home:
                // The keyboard is hidden before finish so that it does not stay open over the
                // previous screen.
                View view = getCurrentFocus();

                if (view != null) {

                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

                    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);

                }
                finish();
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

        // Handles the sharedurl extra in the same way as onCreate; any exception here is dropped.
        try {
            if (getIntent().hasExtra("sharedurl")) {
                urlInput.setText(UrlUtils.cleanUrl(getIntent().getStringExtra("sharedurl")));
                urlText = urlInput.getText().toString();
                progressDialog.setMessage("Loading...");
                progressDialog.show();
                loadUrl();
                getIntent().removeExtra("sharedurl");
            }
        } catch (Exception e) {
            e.getStackTrace();
        }


        // The non-short-circuit & evaluates both flags and gives the same result as &&.
        // resultPending is cleared before showResults so that a later resume does not show the
        // same results again.
        if (instaapi.isStarted & instaapi.resultPending) {
            instaapi.resultPending = false;
            showResults();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // InfoDialog receives the permission result together with this activity.
        InfoDialog.handOnPermissionResult(this, requestCode, permissions, grantResults);
    }

    @Override
    protected void onStart() {
        super.onStart();
        instaapi.isStarted = true;
        instaapi.startedInstance = this;

    }

    @Override
    protected void onStop() {
        super.onStop();
        instaapi.isStarted = false;
        instaapi.startedInstance = null;
    }

    private class DownloadPageTask extends AsyncTask<String, String, String> {
        @Override
        protected String doInBackground(String... strings) {
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
            String result = "";
            StringBuilder receiveString = new StringBuilder("");
            BufferedReader bufferedReader;
            try {
                URL url = new URL(strings[0]);
                HttpURLConnection httpURLConnection = (HttpURLConnection) url.openConnection();
                // The 5500 ms limit applies separately to connecting and to each read.
                int TIMEOUT = 5500;
                httpURLConnection.setReadTimeout(TIMEOUT);
                httpURLConnection.setConnectTimeout(TIMEOUT);
                httpURLConnection.setRequestMethod(strings[1].toUpperCase());
                httpURLConnection.setRequestProperty("User-Agent", "Mozilla/5.0 (Macintosh; Intel Mac OS X 10_11_6) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/56.0.2924.87 Safari/537.36");
                httpURLConnection.setUseCaches(false);
                httpURLConnection.setInstanceFollowRedirects(true);
                // setFollowRedirects is static and affects every HttpURLConnection created
                // afterwards in the process.
                HttpURLConnection.setFollowRedirects(true);
                int response = httpURLConnection.getResponseCode();
                boolean redirect = false;
                // Only 301, 302 and 303 lead to one manual retry on the Location header. Other
                // non-200 codes fall through, and for error codes the body read below throws,
                // which gives an empty result.
                if (response != HttpURLConnection.HTTP_OK) {
                    if (response == HttpURLConnection.HTTP_MOVED_TEMP
                            || response == HttpURLConnection.HTTP_MOVED_PERM
                            || response == HttpURLConnection.HTTP_SEE_OTHER)
                        redirect = true;
                }
                if (redirect) {
                    // A missing or relative Location makes new URL throw MalformedURLException, an
                    // IOException caught below, so the result stays empty.
                    String newUrl = httpURLConnection.getHeaderField("Location");

                    url = new URL(newUrl);
                    httpURLConnection = (HttpURLConnection) url.openConnection();
                    httpURLConnection.setRequestMethod(strings[1].toUpperCase());
                    // The second connection takes the same 5500 ms read and connect timeouts.
                    httpURLConnection.setReadTimeout(TIMEOUT);
                    httpURLConnection.setConnectTimeout(TIMEOUT);
                    httpURLConnection.setRequestProperty("User-Agent", "Mozilla/5.0 (Macintosh; Intel Mac OS X 10_11_6) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/56.0.2924.87 Safari/537.36");
                    httpURLConnection.setUseCaches(false);
                    httpURLConnection.setInstanceFollowRedirects(true);
                    HttpURLConnection.setFollowRedirects(true);
                }

                // post writes strings[2] as the body and joins the response lines with no
                // separator; get keeps a newline after each line.
                if (strings[1].toLowerCase().equals("post")) {
                    try {
                        httpURLConnection.setDoOutput(true); // Allow Outputs
                        DataOutputStream wr = new DataOutputStream(httpURLConnection.getOutputStream());
                        wr.writeBytes(strings[2]);
                        wr.flush();
                        wr.close();

                        bufferedReader = new BufferedReader(new InputStreamReader(httpURLConnection.getInputStream()));
                        String line = "";
                        while ((line = bufferedReader.readLine()) != null) {
                            receiveString.append(line);
                        }
                        bufferedReader.close();
                    } catch (Exception e) {
                        return "";
                    } finally {
                        httpURLConnection.disconnect();
                    }

                } else {
                    try {
                        bufferedReader = new BufferedReader(new InputStreamReader(httpURLConnection.getInputStream()));
                        String line = "";
                        while ((line = bufferedReader.readLine()) != null) {
                            receiveString.append(line).append("\n");
                        }
                        bufferedReader.close();
                    } catch (Exception e) {
                        return "";
                    } finally {
                        httpURLConnection.disconnect();
                    }
                }
                result = receiveString.toString();

            } catch (IOException e) {
                e.printStackTrace();
            }


            // Connection and read failures leave the result as an empty string, so onPostExecute
            // gets an empty page and finds no matches.
            return result;

        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            pageHtml = result;
            // Each regex captures the content attribute of a meta tag written exactly as
            // property="og:..." content="..."; tags with the attributes in another order or in
            // single quotes do not match.
            videoUrls = StringUtils.findAll(pageHtml, "property=\"og:video\" content=\"([^\"]+)\"");
            imageUrls = StringUtils.findAll(pageHtml, "property=\"og:image\" content=\"([^\"]+)\"");
            // Matches a "caption" key with one space after the colon, and the capture stops at the
            // first double quote, escaped or not.
            caption = StringUtils.extractFirst(pageHtml, "\"caption\": \"([^\"]+)\"");
            // isStarted is static and is set in onStart and cleared in onStop. A page that
            // finishes while the activity is stopped is not shown now: resultPending is set and
            // onResume shows it later. A page that finishes after a rotation is shown on the
            // started instance, which takes the results.
            if (instaapi.isStarted) {
                if (retryCount != 5) {
                    retryCount++;
                }

                // startedInstance is non-null here because onStart sets it together with
                // isStarted, and onStop clears both.
                startedInstance.videoUrls = videoUrls;
                startedInstance.imageUrls = imageUrls;
                startedInstance.caption = caption;
                startedInstance.showResults();

            } else {
                // The results stay in this instance's fields until onResume sees resultPending and
                // calls showResults.
                instaapi.resultPending = true;
            }

        }
    }
}
