/*
 * Shared string keys, server settings, version numbers and request codes, pulled in unqualified by
 * classes that implement this interface, as GCMNotificationIntentService and NetworkChangeReciever
 * do for TAG_NAME, MSG_KEY, domain and MANIFEST_VERSION.
 */
package com.dalrevik.mod_near_pie;

public interface AppConstants {

    /**
     * Intent extra key under which GCMNotificationIntentService expects the push payload as a JSON
     * string.
     */
    public static final String MSG_KEY = "m";

    public static final String GOOGLE_PROJECT_NUMBER = "YOUR_GOOGLE_PROJECT_NUMBER";

    /**
     * Paths are appended directly, as in domain + "/rest/client/sync", so this value has no
     * trailing slash.
     */
    public static final String domain = "https://www.sample-app.example";

    public static final String PIN = "pin";
    public static final String REG_ID = "regId";
    public static final String REF_ID = "refId";
    public static final String INDEX_PAGE = "browse.html";
    public static final String LOGIN_PAGE = "login.html";
    /**
     * USERNAME and PASSWORD equal the literal preference keys and header names ("email",
     * "userKey") that PostTask reads and sends.
     */
    public static final String USERNAME = "email";
    public static final String GROUPID = "grId";
    public static final String PASSWORD = "userKey";


    public static final String PAGENAME = "pageName";


    public static final String TAG_NAME = "Near Pie";

    /**
     * Sent as the "ver" request header by the sync upload, as the text "29".
     */
    public static final Integer MANIFEST_VERSION = 29;

    public static final Integer APP_VERSION = 4;

    public static final String adMobAppID = "YOUR_ADMOB_APP_ID";

    public static final String bannerAdId = "YOUR_BANNER_AD_UNIT_ID";
    public static final String interstetialAdId = "YOUR_INTERSTITIAL_AD_UNIT_ID";

    public static final String VER = "ver";

    public static final String APP_KEY = "appKey";
    public static final String APP_KEY_VAL = "YOUR_APP_KEY";
    public static final String PURCHASE_JSON_KEY = "jsonData";


    public static final String appDir = "smApp";


    public static final int activityRequestFileSelect = 1;
    public static final int activityRequestAccountSelect = 2;
    public static final int locationPermissionRequest = 1001;

    public static final String APP_DOWNLOAD_URL = "https://play.google.com/store/apps/details?id=com.dalrevik.mod_near_pie";

}
