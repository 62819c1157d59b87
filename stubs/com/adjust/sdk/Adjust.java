// Stand-in for the Adjust attribution SDK (ad service): no server, no ids; a run hands it deferred deep links.
package com.adjust.sdk;

import android.content.Context;
import android.net.Uri;

public class Adjust {
    private static AdjustConfig config;
    private static String pushToken;
    private static boolean resumed;

    public static void onCreate(AdjustConfig adjustConfig) {
        config = adjustConfig;
    }

    public static void onResume() {
        resumed = true;
    }

    public static void onPause() {
        resumed = false;
    }

    public static boolean isResumed() {
        return resumed;
    }

    /** No attribution server gives an id here. */
    public static String getAdid() {
        return null;
    }

    public static void getGoogleAdId(Context context, OnDeviceIdsRead onDeviceIdsRead) {
        onDeviceIdsRead.onGoogleAdIdRead(null);
    }

    public static void setPushToken(String token, Context context) {
        pushToken = token;
    }

    public static String getPushToken() {
        return pushToken;
    }

    /** Hands over a deferred deep link as the attribution server would. */
    public static void deliverDeeplink(Uri deeplink) {
        if (config != null && config.deeplinkListener != null) config.deeplinkListener.launchReceivedDeeplink(deeplink);
    }
}
