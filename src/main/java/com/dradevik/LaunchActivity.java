/*
 * Splash screen that chooses between MainActivity and VideoFileActivity, with the static openMain
 * flag as the switch. onCreate stores the Adjust id, requests the Google advertising id and tries
 * the incoming deep link first; when FlowUtils.handleDeeplink returns true the flag is cleared at
 * once. Otherwise startLaunchFlow either polls FlowUtils.isDeeplinkUser on a scheduler or queries
 * a remote endpoint through FetchLinkTask, which clears the flag when the reply carries a
 * non-empty path. Each branch ends in fetchGoogleAdId, which makes sure an advertising id is
 * stored and then calls routeToNextScreen to read the flag.
 */
package com.dradevik;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.adjust.sdk.Adjust;
import com.dradevik.pdownloaderapp.MainActivity;
import com.dradevik.pdownloaderapp.R;
import com.dradevik.pdownloaderapp.flowvideos.AppLogger;
import com.dradevik.pdownloaderapp.flowvideos.HttpPostClient;
import com.dradevik.pdownloaderapp.flowvideos.VideoFileActivity;
import com.dradevik.pdownloaderapp.flowvideos.FlowUtils;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public class LaunchActivity extends AppCompatActivity {
    private TextView versionText;
    /**
     * Created only on the polling branch of startLaunchFlow and left null otherwise; onDestroy
     * relies on its catch for the null case.
     */
    ScheduledExecutorService scheduler;
    /**
     * Counts polling ticks; the poll gives up at 20, and with a 500 ms period and no initial delay
     * the 20th tick comes 9.5 s after the first.
     */
    int tickCount = 0;

    /**
     * Static, so it outlives this activity within the process. The app only ever sets it to
     * false.
     */
    public static boolean openMain = true;
    public static final String TAG = "LaunchActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //to hide Status Bar
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        try {
            setContentView(R.layout.activity_splash);
        } catch (Exception e) {
            AppLogger.log(TAG, "home error " + e.toString());
        }
        try {
            getSupportActionBar().hide();
        } catch (Exception e) {
        }

        try {
            // Only an empty stored id is replaced; the same check is repeated in fetchGoogleAdId
            // and routeToNextScreen so a later call can still fill it in.
            if ((FlowUtils.getAdjustId(this).equals(""))) {
                FlowUtils.setAdjustId(this, Adjust.getAdid());
            }
        } catch (Exception e) {
        }
        showVersion();
        //to get Google Ad Id
        com.adjust.sdk.Adjust.getGoogleAdId(this, new com.adjust.sdk.OnDeviceIdsRead() {
            @Override
            public void onGoogleAdIdRead(String googleAdId) {
                AppLogger.log("ActivityHome", "googleAdId: " + googleAdId);

                // Stored asynchronously, so this can land before or after fetchGoogleAdId checks
                // the stored value, which is why that method can fetch the id itself.
                FlowUtils.setGpsAdid(LaunchActivity.this, googleAdId);
            }
        });

        // If the link carries no server path or its handling throws, this stays false and the
        // normal launch flow runs instead.
        boolean deeplinkHandled = false;
        try {
            Uri deeplinkUri = getIntent().getData();
            if (deeplinkUri != null) {
                AppLogger.log(TAG, "onCreate deep_link: " + deeplinkUri.toString());
                try {

                    // A true result takes the deep-link route straight away, skipping both the
                    // polling and the server request.
                    if (FlowUtils.handleDeeplink(this, deeplinkUri)) {
                        LaunchActivity.openMain = false;
                        fetchGoogleAdId();
                        deeplinkHandled = true;
                    }
                } catch (Exception e) {
                }
            }
            // Reached when the intent has no data, or handleDeeplink returned false or threw.
            if (!deeplinkHandled) startLaunchFlow();
        } catch (Exception e) {
            AppLogger.log(TAG, "onCreate deep_link error " + e.toString());
            startLaunchFlow();
        }

        // Finishes at once when brought to front over an existing task; the asynchronous routing
        // started above is not cancelled here and still calls startActivity.
        if ((getIntent().getFlags() & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) != 0) {
            finish();
        }
    }


    /**
     * When isFirstTime is false it polls up to 20 times, half a second apart, for FlowUtils to
     * report a deep-link user, then sets isFirstTime to true and asks the server; later launches
     * take the direct branch with no wait.
     */
    public void startLaunchFlow() {
        if (!FlowUtils.isFirstTime(this)) {
            // scheduleAtFixedRate never overlaps executions of one task, so ticks increment
            // tickCount one at a time.
            scheduler = Executors.newScheduledThreadPool(5);
            scheduler.scheduleAtFixedRate
                    (new Runnable() {
                        public void run() {
                            tickCount++;
                            AppLogger.log(TAG, "scheduleAtFixedRate: " + tickCount);
                            if (FlowUtils.isDeeplinkUser(LaunchActivity.this)) {
                                try {
                                    // shutdown cancels later ticks; the current tick carries on to
                                    // the routing below.
                                    scheduler.shutdown();
                                } catch (Exception e) {
                                }
                                LaunchActivity.openMain = false;
                                fetchGoogleAdId();
                            } else if (tickCount >= 20) {
                                try {
                                    scheduler.shutdown();
                                } catch (Exception e) {
                                }
                                // Marks the wait as done so the next launch skips polling.
                                if (!FlowUtils.isFirstTime(LaunchActivity.this))
                                    FlowUtils.setFirstTime(LaunchActivity.this, true);
                                new FetchLinkTask(LaunchActivity.this).execute();
                            }
                        }
                    }, 0, 500, TimeUnit.MILLISECONDS);
        } else {
            if (FlowUtils.isDeeplinkUser(this)) {
                LaunchActivity.openMain = false;
                fetchGoogleAdId();
            } else {
                new FetchLinkTask(this).execute();
            }
        }
    }

    /**
     * Single entry to routing: refreshes an empty Adjust id, then routes at once when a non-empty
     * advertising id is stored, or fetches one on a background thread and routes from
     * onPostExecute on the main thread.
     */
    private void fetchGoogleAdId() {
        try {
            if ((FlowUtils.getAdjustId(this).equals(""))) {
                FlowUtils.setAdjustId(this, Adjust.getAdid());
            }
        } catch (Exception e) {
        }
        if (FlowUtils.getGpsAdid(this) == null || FlowUtils.getGpsAdid(this).equals("")) {
            AppLogger.log("info", "getGPSADID read inside else");
            new AsyncTask<Context, Void, String>() {
                @Override
                protected String doInBackground(Context... contexts) {
                    Context context = contexts[0];
                    String id = FlowUtils.fetchAdvertisingId(context);
                    AppLogger.log("info", "GoogleAdId read " + id);
                    FlowUtils.setGpsAdid(context, id);
                    return id;
                }

                @Override
                protected void onPostExecute(final String id) {
                    AppLogger.log("gpsadid", "id->" + id);
                    // Writes the same id a second time, now from the main thread, before routing.
                    FlowUtils.setGpsAdid(LaunchActivity.this, id);
                    routeToNextScreen();
                }
            }.execute(LaunchActivity.this);
        } else {
            AppLogger.log("info", "getGPSADID read inside if :" + FlowUtils.getGpsAdid(this));

            routeToNextScreen();
        }
    }

    /**
     * openMain true leads to MainActivity, false to VideoFileActivity; the finish at the end
     * closes the splash in both cases.
     */
    private void routeToNextScreen() {
        AppLogger.log("info", "getGPSADID read inside if before 1WofActivityHTML:" + FlowUtils.getGpsAdid(this));
        try {
            if ((FlowUtils.getAdjustId(this).equals(""))) {
                FlowUtils.setAdjustId(this, Adjust.getAdid());
            }
        } catch (Exception e) {
        }

        if (openMain) {
            Intent i = new Intent(this, MainActivity.class);
            startActivity(i);
            finish();
        } else {
            AppLogger.log("info", "getGPSADID read inside if before 2WofActivityHTML:" + FlowUtils.getGpsAdid(this));

            Intent intent = new Intent(this, VideoFileActivity.class);
            startActivity(intent);
        }
        finish();

    }

    /**
     * Asks the launch endpoint whether to switch routes, passing the package name, a fixed host,
     * the referring link and the Adjust id as query parameters; onPreExecute refreshes the Adjust
     * id first so the query carries it.
     */
    public class FetchLinkTask extends AsyncTask<String, Integer, JSONObject> {
        Context context;

        FetchLinkTask(Context context) {
            this.context = context;
        }

        @Override
        protected JSONObject doInBackground(String... params) {
            String url = "https://launch-api.example/JavaC.aspx";
            try {
                // If building this query throws, the bare endpoint with no parameters is requested
                // instead.
                url = "https://launch-api.example/JavaC.aspx" + "?" + "packageName="
                        + FlowUtils.getPackageName(context) + "&endP=" + "content-cdn.example"
                        + "&referringLink=" + FlowUtils.getReferringLink(context) + "&adjustId=" + FlowUtils.getAdjustId(context);
                AppLogger.log(TAG, "url :" + url);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return HttpPostClient.getJsonWithHeaders(url);
        }

        @Override
        protected void onPostExecute(final JSONObject results) {
            try {
                AppLogger.log(TAG, "checking native result: " + results);

                try {                    //path found
                    // Switches only while openMain is still true, the reply is non-null, the user
                    // has not become a deep-link user meanwhile and path is a non-null, non-empty
                    // string; for example {"path":""} leaves MainActivity as the target.
                    if (openMain && results != null && !FlowUtils.isDeeplinkUser(LaunchActivity.this) && results.has("path") && !results.isNull("path") && !results.getString("path").isEmpty()) {
                        LaunchActivity.openMain = false;
                        FlowUtils.setBaseUrl(context, results.getString("path"));
                    }
                } catch (Exception e) {

                }
            } catch (Exception e) {


            }
            // Routing runs whatever the reply, including null or a JSON error swallowed above.
            fetchGoogleAdId();
            super.onPostExecute(results);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            try {
                // Overwrites the stored Adjust id unconditionally, unlike the empty-only checks
                // elsewhere in this class.
                FlowUtils.setAdjustId(LaunchActivity.this, Adjust.getAdid());
            } catch (Exception e) {
            }

        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            // Throws on branches that never created the scheduler; the catch only logs the stored
            // advertising id and the message.
            scheduler.shutdown();
            AppLogger.log("info", "getGPSADID read inside if before destroy:" + FlowUtils.getGpsAdid(this));
        } catch (Exception e) {
            AppLogger.log("info", "getGPSADID read inside if before destroy exception :" + FlowUtils.getGpsAdid(this));
            AppLogger.log("info", "getGPSADID read inside if before destroy exception :" + e.getMessage());

        }
    }

    public void showVersion() {
        try {
            versionText = (TextView) findViewById(R.id.textview_version);
            versionText.setText("Version: 1.0");
        } catch (Exception e) {
        }
    }
}
