/*
 * Static helpers that persist and return the values making up the flow URL, all backed by
 * AppPreferences. Two getters cache on first use: getPackageName and getOrCreateDeviceId store the
 * first real value and afterwards return it from preferences. handleDeeplink is the path by which
 * a deep link sets the base URL, the referring link and the deep-link flag together.
 * fetchAdvertisingId wraps the blocking AdvertisingIdClient call and falls back to an empty
 * string.
 */
package com.dradevik.pdownloaderapp.flowvideos;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Browser;
import android.provider.Settings;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class FlowUtils {


    public static void setPackageId(Context context,String packageId){
        AppPreferences.putString(AppPreferences.PACKAGE_ID_KEY,context,packageId);
    }
    public static String getPackageId(Context context){
        return AppPreferences.getString(AppPreferences.PACKAGE_ID_KEY,context);
    }

    /**
     * Prefers the stored package ID, so a value saved earlier through setPackageId overrides the
     * context's real package name.
     */
    public static String getPackageName(Context context) {
        String packageId = getPackageId(context);

        if (packageId != null && !packageId.isEmpty())
            return packageId;

        if(context!=null){
            try {
                String pckgId = context.getPackageName();
                // Caches the real name so later calls skip the context lookup.
                setPackageId(context,pckgId);
                return pckgId;
            } catch (Exception ex) {
                AppLogger.log("getPackageName error",ex.toString());
                return "";
            }
        }else{
            return "";
        }
    }

    public static boolean isFirstTime(Context context) {
        return AppPreferences.getBoolean(AppPreferences.IS_FIRST_TIME_KEY, context);
    }

    public static void setFirstTime(Context context, boolean isFirst) {
        AppPreferences.putBoolean(AppPreferences.IS_FIRST_TIME_KEY, context, isFirst);
    }

    public static String getAdjustId(Context context){
        return AppPreferences.getString(AppPreferences.ADJUST_ID_KEY,context);
    }

    public static void setAdjustId(Context context,String adjustId) {
        AppPreferences.putString(AppPreferences.ADJUST_ID_KEY,context,adjustId);
    }

    public static String getBaseUrl(Context context) {

        if(AppPreferences.getString(AppPreferences.BASE_URL_KEY,context).contains("https://")){
            return AppPreferences.getString(AppPreferences.BASE_URL_KEY,context);

        }else{
            return "https://"+AppPreferences.getString(AppPreferences.BASE_URL_KEY,context);
        }
    }

    public static void setBaseUrl(Context context,String baseUrl){
        AppPreferences.putString(AppPreferences.BASE_URL_KEY,context,baseUrl);
    }

    /**
     * Fixed at 1 rather than read from the build.
     */
    public static int getBuildType() {
        return 1;
    }

    /**
     * Fixed at 1 rather than read from the package info.
     */
    public static int getAppVersionCode() {
        return 1;
    }

    public static String getOsVersion() {
        return Build.VERSION.RELEASE;
    }

    public static String getDeviceModel() {
        try {
            // URL-encodes the model so spaces and symbols survive in the query string; for
            // example, "Pixel 7" becomes "Pixel+7".
            return URLEncoder.encode(Build.MODEL, "UTF-8");
        } catch (UnsupportedEncodingException ex) {
            // UTF-8 is always supported on Java, so this space-stripping branch is not reached in
            // practice.
            return Build.MODEL.replace(" ", "");
        }
    }

    public static String getDeviceId(Context context) {
        return AppPreferences.getString(AppPreferences.DEVICE_ID_KEY, context);
    }

    public static void setDeviceId(Context context, String deviceId) {
        AppPreferences.putString(AppPreferences.DEVICE_ID_KEY, context, deviceId);

    }

    public static String getReferringLink(Context context) {
        return AppPreferences.getString(AppPreferences.REFERRING_LINK_KEY, context);

    }

    public static void setReferringLink(Context context, String referringLink) {
        AppPreferences.putString(AppPreferences.REFERRING_LINK_KEY, context, referringLink);
    }
    public static String getGpsAdid(Context context){
        return AppPreferences.getString(AppPreferences.GPS_ADID_KEY,context);
    }

    public static void setGpsAdid(Context context, String gpsAdid) {
        AppPreferences.putString(AppPreferences.GPS_ADID_KEY,context,gpsAdid);
    }

    /**
     * Returns the stored ID if there is one; otherwise it reads ANDROID_ID and stores it, so the
     * value stays fixed for this install. A null or empty ANDROID_ID is returned as "" and nothing
     * is saved, so the next call reads it again.
     */
    public static String getOrCreateDeviceId(Context context) {

        String storedDeviceId = getDeviceId(context);
        if (storedDeviceId != null && !storedDeviceId.isEmpty())
            return storedDeviceId;

        String deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);

        if (deviceId == null || deviceId.isEmpty())
            return "";

        setDeviceId(context, deviceId);

        return deviceId;
    }

    public static boolean isDeeplinkUser(Context context) {
        return AppPreferences.getBoolean(AppPreferences.IS_DEEPLINK_USER_KEY, context);
    }

    public static void setDeeplinkUser(Context context, boolean isDeeplinkUser) {
        AppPreferences.putBoolean(AppPreferences.IS_DEEPLINK_USER_KEY, context, isDeeplinkUser);
    }

    /**
     * Maps the stored deep-link flag to the utm_medium value sent in the flow URL.
     */
    public static String getUtmMedium(Context context) {

        if (isDeeplinkUser(context))
            return Constants.DEEPLINK_STATUS;
        else
            return Constants.NO_DEEPLINK_STATUS;

    }

    /** Returns true only when the link carried a non-empty jvpathurl and it was stored. */
    public static boolean handleDeeplink(Context context, Uri uri) {

        // A link without jvpathurl makes getQueryParameter return null, so equals throws and the
        // outer catch returns false. An empty value also returns false. In both cases every stored
        // value is left unchanged.
        try {

            String jvpath=uri.getQueryParameter(Constants.JVPATH_URL_PARAM);
            if (!jvpath.equals("")) {
                FlowUtils.setBaseUrl(context, "https://" + jvpath);
                try{
                    // Stores the whole incoming link URL-encoded so it can later be appended as a
                    // single query value; if encoding fails, the previous referring link stays in
                    // place.
                    setReferringLink(context, URLEncoder.encode(uri.toString(), "UTF-8"));
                }catch (Exception ex){

                }
                setDeeplinkUser(context, true);//User will be treated as deep link user.
                return true;
            }
        } catch (Exception ex) {

        }
        return false;
    }


    /**
     * Blocks on the Play services binding, so it must run off the main thread. Any failure,
     * including a call from the main thread, yields "".
     */
    public static String fetchAdvertisingId(Context context) {
        try {
            AdvertisingIdClient.AdInfo adInfo = AdvertisingIdClient.getAdvertisingInfo(context);
            return adInfo.getId();
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    public static void openInExternalBrowser(Context context, String url){
        try {
            AppLogger.log("tag", "openExternal: " + url);
            // The cast throws for a non-Activity context, and the outer catch then does nothing,
            // so the URL is not opened.
            Activity activity = (Activity) context;
            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            int flags = Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_MULTIPLE_TASK | Intent.FLAG_ACTIVITY_NEW_DOCUMENT;
            i.addFlags(flags);
            i.putExtra(Browser.EXTRA_APPLICATION_ID, context.getPackageName());
            try {
                // Pins the intent to Chrome first. If no activity handles the pinned intent, the
                // package is cleared and the system picks any app able to view the URL.
                i.setPackage("com.android.chrome");
                activity.startActivity(i);
            } catch (Exception e) {
                i.setPackage(null);
                activity.startActivity(i);
            }
        } catch (Exception ignored) {

        }
    }
}
