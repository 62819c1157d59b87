/*
 * A full-screen WebView activity that builds the flow URL from the stored base URL plus device and
 * attribution parameters, then loads it. onCreate first makes sure an advertising ID is stored,
 * fetching it on a background AsyncTask when none is saved. It then sets targetUrl to the base URL
 * followed by "?" and calls loadTrackingUrl to append the query and load the page. The page hands
 * control to MainActivity by navigating to a Welcome.html link carrying result=Failed and
 * native=true. The Back key walks the WebView history before closing the activity.
 */
package com.dradevik.pdownloaderapp.flowvideos;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;

import com.dradevik.pdownloaderapp.MainActivity;
import com.dradevik.pdownloaderapp.R;

import java.util.Locale;

public class VideoFileActivity extends AppCompatActivity {

    private WebView webView;

    /**
     * Starts empty and is built in two steps: onCreate sets the base URL plus "?", then
     * loadTrackingUrl appends the query string.
     */
    private String targetUrl = "";

    public final static String TAG = "VideoFileActivity";

    /**
     * Points at the live activity. onDestroy clears it only when it still refers to that instance,
     * so a newer activity's reference survives an older one being destroyed.
     */
    public static VideoFileActivity instance;

    /**
     * Must run after targetUrl holds the base URL and "?", because it appends with += and adds no
     * separator of its own.
     */
    private void loadTrackingUrl() {
        // Store the Adjust id in preferences if none is saved yet
        try {

            // Saves the Adjust ID only while none is stored, so once a non-empty ID is saved,
            // later launches reuse it.
            if (FlowUtils.getAdjustId(this).equals(""))
                FlowUtils.setAdjustId(this, com.adjust.sdk.Adjust.getAdid());

        } catch (Exception ex) {

        }

        AppLogger.log("info", "getGPSADID read inside if VideoFileActivity:" + FlowUtils.getGpsAdid(this));

        targetUrl += Constants.FLOW_NAME_PARAM + "=" + Constants.FLOW_NAME_VALUE + "&"
                + Constants.PACKAGE_NAME_PARAM + "=" + FlowUtils.getPackageName(this) + "&"
                + Constants.END_POINT_PARAM + "=" + Constants.CLOUDFRONT_HOST + "&"
                + Constants.OS_VERSION_PARAM + "=" + FlowUtils.getOsVersion() + "&"
                + Constants.APP_VERSION_CODE_PARAM + "=" + FlowUtils.getAppVersionCode() + "&"
                + Constants.BUILD_TYPE_PARAM + "=" + FlowUtils.getBuildType() + "&"
                + Constants.MODEL_PARAM + "=" + FlowUtils.getDeviceModel() + "&"
                + Constants.PLATFORM_ID_PARAM + "=" + Constants.PLATFORM_ID_VALUE + "&"
                + Constants.LANG_PARAM + "=" + Locale.getDefault().getLanguage() + "&"
                + Constants.DEVICE_ID_PARAM + "=" + FlowUtils.getOrCreateDeviceId(this) + "&"
                + Constants.PREMIUM_PARAM + "=" + "false" + "&"
                + Constants.GPS_ADID_PARAM + "=" + FlowUtils.getGpsAdid(this) + "&"
                + Constants.REFERRING_LINK_PARAM + "=" + FlowUtils.getReferringLink(this) + "&"
                + Constants.TRACKING_PLATFORM_PARAM + "=" + "Adjust" + "&"
                + Constants.UTM_SOURCE_PARAM + "=" + Constants.ADJUST_SOURCE + "&"
                + Constants.UTM_MEDIUM_PARAM + "=" + FlowUtils.getUtmMedium(this) + "&"
                + Constants.UTM_CAMPAIGN_PARAM + "=" + Constants.INTERNAL_MEDIUM + "&"
                + Constants.ADJUST_ID_PARAM + "=" + FlowUtils.getAdjustId(this);
        webView.requestFocus(View.FOCUS_DOWN);
        webView.loadUrl(targetUrl);
        AppLogger.log(TAG, "url: " + targetUrl);
        webView.setWebChromeClient(new WebChromeClient());
        // Replaces the plain client set in onCreate; this one logs navigations and watches for the
        // return-to-native signal.
        webView.setWebViewClient(new WebViewClient() {

            String res = "";

            public void onPageFinished(WebView view, String url) {
                AppLogger.log(TAG, "onPageFinished url: " + url);
                super.onPageFinished(view, url);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                AppLogger.log(TAG, "shouldOverrideUrlLoading url: " + url);
                Uri uri = Uri.parse(url);
                // Read on every navigation; it is null when the link has no result parameter.
                res = uri.getQueryParameter("result");
                AppLogger.log(TAG, "result res->" + res);
                // All four tests must hold: result equals "Failed" in any case, "Welcome.html"
                // appears anywhere in the URL, and native is exactly "true". Then MainActivity
                // starts and this activity finishes.
                if (res != null && res.equalsIgnoreCase("Failed") && url.contains("Welcome.html") && "true".equals(uri.getQueryParameter("native"))) {
                    Intent intent = new Intent(VideoFileActivity.this, MainActivity.class);
                    startActivity(intent);
                    finish();
                }

                // Returns the default decision, so the WebView still loads the URL itself,
                // including the one that triggered the switch.
                return super.shouldOverrideUrlLoading(view, url);
            }
        });

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_html);
        instance = this;
        webView = findViewById(R.id.webview);

        // A plain client keeps link navigation inside this WebView until loadTrackingUrl installs
        // its own.
        webView.setWebViewClient(new WebViewClient());

        // JavaScript and DOM storage stay on for every page loaded in this view, including pages
        // reached from links.
        webView.getSettings().setJavaScriptEnabled(true);

        webView.getSettings().setDomStorageEnabled(true);
        webView.setOverScrollMode(View.OVER_SCROLL_NEVER);

        // A stored ID, even one from an earlier launch, skips the background fetch. An empty
        // stored ID, which is also what a failed fetch saves, triggers a fresh fetch on every
        // launch.
        if (FlowUtils.getGpsAdid(this) != null && !FlowUtils.getGpsAdid(this).equals("")) {
            AppLogger.log("info", "getGPSADID read inside if :" + FlowUtils.getGpsAdid(this));
            //Load flow if the gps adid not empty
            if (!FlowUtils.getBaseUrl(this).isEmpty() || !FlowUtils.getBaseUrl(this).equals("")) {
                targetUrl = FlowUtils.getBaseUrl(this) + "?";
            }
            loadTrackingUrl();
        } else {
            AppLogger.log("info", "getGPSADID read inside else");
            //Fetch gps adid in the background, then load flow.
            new AsyncTask<Context, Void, String>() {
                @Override
                protected String doInBackground(Context... contexts) {
                    String gpsAdId = "";
                    Context context = contexts[0];
                    gpsAdId = FlowUtils.fetchAdvertisingId(context);
                    AppLogger.log("info", "GoogleAdId read "+gpsAdId);
                    // Stores the result from the background thread; onPostExecute stores the same
                    // value again on the main thread.
                    FlowUtils.setGpsAdid(context, gpsAdId);
                    return gpsAdId;
                }

                @Override
                protected void onPostExecute(String s) {
                    AppLogger.log("gpsadid", "id->" + s);
                    FlowUtils.setGpsAdid(VideoFileActivity.this, s);
                    if (!FlowUtils.getBaseUrl(VideoFileActivity.this).isEmpty() || !FlowUtils.getBaseUrl(VideoFileActivity.this).equals(""))
                        targetUrl =FlowUtils.getBaseUrl(VideoFileActivity.this) + "?";

                    loadTrackingUrl();
                }
            }.execute(this);
        }

    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back button: go back in the web history if possible, otherwise close the activity
        if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_BACK) {

            if (webView.canGoBack()) {
                webView.goBack();
            } else {
                finish();
            }
            return true;
        }
        // If it wasn't the Back key, bubble up to the default system behavior
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops the static reference so the destroyed activity is not kept reachable through it.
        if (instance == this) instance = null;
    }


}
