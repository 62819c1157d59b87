/*
 * Process-wide setup that installs MultiDex, starts the Adjust SDK with a production config at
 * verbose logging and forwards each activity's resume and pause to Adjust. Deep links that Adjust
 * delivers are passed to FlowUtils instead of being opened, and the first-time flag is set so the
 * next LaunchActivity start skips its polling wait.
 */
package com.dradevik;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import androidx.multidex.MultiDex;
import androidx.multidex.MultiDexApplication;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustConfig;
import com.adjust.sdk.LogLevel;
import com.adjust.sdk.OnDeeplinkResponseListener;
import com.dradevik.pdownloaderapp.flowvideos.FlowUtils;

public class MyGlobApplication extends MultiDexApplication {
    private Context appContext;

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        MultiDex.install(base);
    }

    /**
     * Only resume and pause forward anything; Adjust.onResume and onPause mark when the app is in
     * the foreground for its sessions.
     */
    private static final class ActivityLifecycleListener implements ActivityLifecycleCallbacks {

        @Override
        public void onActivityCreated(Activity activity, Bundle bundle) { }

        @Override
        public void onActivityStarted(Activity activity) { }

        @Override
        public void onActivityResumed(Activity activity) {
            Adjust.onResume();
        }

        @Override
        public void onActivityPaused(Activity activity) {
            Adjust.onPause();
        }

        @Override
        public void onActivityStopped(Activity activity) { }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle bundle) { }

        @Override
        public void onActivityDestroyed(Activity activity) { }

    }

    @Override
    public void onCreate() {
        super.onCreate();

        // All setup shares one try, so an exception before registration leaves resume and pause
        // unforwarded, with nothing logged.
        try {

            appContext = this;

            String appToken = "YOUR_ADJUST_APP_TOKEN";
            String env = AdjustConfig.ENVIRONMENT_PRODUCTION;
            AdjustConfig config = new AdjustConfig(this, appToken, env);
            config.setLogLevel(LogLevel.VERBOSE);

            config.setOnDeeplinkResponseListener(new OnDeeplinkResponseListener() {
                @Override
                public boolean launchReceivedDeeplink(Uri deeplink) {
                    Log.e("MyGlobApplication", "deeplink: " + deeplink.toString());
                    FlowUtils.setFirstTime(appContext, true);
                    FlowUtils.handleDeeplink(appContext, deeplink);
                    return false;
                }
            });

            Adjust.onCreate(config);

            registerActivityLifecycleCallbacks(new ActivityLifecycleListener());
        } catch (Exception e) {
        }

    }
}
