/*
 * Central names for the query-string keys and fixed values that VideoFileActivity joins into the
 * flow URL, plus the Adjust app token and the endpoint hosts.
 */
package com.dradevik.pdownloaderapp.flowvideos;

public class Constants {

    public static final String ADJUST_APP_TOKEN = "YOUR_ADJUST_APP_TOKEN";
    public static final String JAVA_ENDPOINT_URL = "https://flow-endpoint.example/JavaC.aspx";

    //Url param keys
    public static final String END_POINT_PARAM = "endP";
    /**
     * Each *_PARAM string is used verbatim as a query key in the flow URL, so renaming one changes
     * what the server receives.
     */
    public static final String FLOW_NAME_PARAM = "flowName";
    public static final String PLATFORM_ID_PARAM = "platformId";
    public static final String ADJUST_ID_PARAM = "adjustId";
    public static final String MODEL_PARAM = "model";
    public static final String OS_PARAM = "os";
    public static final String PACKAGE_NAME_PARAM = "packageName";
    public static final String OS_VERSION_PARAM = "osVersion";
    public static final String APP_VERSION_CODE_PARAM = "appVersionCode";
    public static final String BUILD_TYPE_PARAM = "typeOfBuild";
    public static final String DEVICE_ID_PARAM = "deviceId";
    public static final String PREMIUM_PARAM = "isPremium";
    public static final String LANG_PARAM = "lang";
    public static final String UTM_SOURCE_PARAM = "utm_source";
    public static final String UTM_MEDIUM_PARAM = "utm_medium";
    public static final String UTM_CAMPAIGN_PARAM = "utm_campaign";
    public static final String REFERRING_LINK_PARAM = "referringLink";
    public static final String GPS_ADID_PARAM = "gpsAdid";
    public static final String TRACKING_PLATFORM_PARAM = "trackingPlatform";
    public static final String PATH_VALUE="path";
    /**
     * Query key read from an incoming deep link by FlowUtils.handleDeeplink; its value becomes the
     * host and path of the stored base URL.
     */
    public static final String JVPATH_URL_PARAM="jvpathurl";

    //Url param values
    public static final int PLATFORM_ID_VALUE = 1;
    /**
     * Sent as the flowName value at the start of every flow query string.
     */
    public static final String FLOW_NAME_VALUE = "jvBA";
    /**
     * Sent as the endP value in the flow URL.
     */
    public static final String CLOUDFRONT_HOST = "flow-endpoint.example";
    public static final String ALT_CLOUDFRONT_HOST="flow-alt.example";
    /**
     * Sent as utm_source in every flow URL.
     */
    public static final String ADJUST_SOURCE = "Adjust";
    public static final String INTERNAL_MEDIUM = "Internal";
    /**
     * Sent as utm_medium when the stored deep-link flag is true; NO_DEEPLINK_STATUS is sent
     * otherwise.
     */
    public static final String DEEPLINK_STATUS = "Deeplink";
    public static final String NO_DEEPLINK_STATUS = "NoDeeplink";


}
