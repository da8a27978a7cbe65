/*
 * Holds process-wide static state shared across the utilities and applies the app's standard
 * request headers. saveCredentials writes email and userKey into the UserDetails preferences, and
 * setDefaultHeaders reads them back onto an HttpURLConnection. Headers can only be set before
 * connect(), so setDefaultHeaders must be called first. The uploader fields carry the upload path,
 * dialog title and JavaScript callback that UploaderDialog reads.
 */
package com.dalrevik.mod_near_pie.utilities;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.dalrevik.mod_near_pie.AppConstants;

import java.net.HttpURLConnection;

public class Global {

    public static boolean syncing = false;
    public static String currentUploaderUrl;
    public static String currentUploaderTitle;
    public static String  currentUploaderCallback;
    public static String selectedLang = "en";
    public static String pendingJS;
    private static HttpURLConnection con;

    public static HttpURLConnection getURLConnection() {
        return con;
    }

    public static void setDefaultHeaders(Context context , HttpURLConnection urlConnection) {
        SharedPreferences userDetails = context.getSharedPreferences("UserDetails", 0);
        urlConnection.setRequestProperty("email" , userDetails.getString("email", "") );
        urlConnection.setRequestProperty("userKey" , userDetails.getString("userKey", "") );
        urlConnection.setRequestProperty("appKey", "YOUR_APP_KEY");
        urlConnection.setRequestProperty("ver",  AppConstants.MANIFEST_VERSION+"");

        // Uses the platform's default agent string when that system property is set, and a fixed
        // app name otherwise.
        String userAgent = System.getProperty("http.agent");
        if(userAgent==null) {
            userAgent = "Near Pie Mobile App";
        }
        urlConnection.setRequestProperty("User-Agent", userAgent);
    }

    public static void saveCredentials(Context context, String userName, String pass) {
        SharedPreferences userDetails = context.getSharedPreferences("UserDetails", 0);
        SharedPreferences.Editor uD = userDetails.edit();
        uD.putString("email", userName);
        uD.putString("userKey", pass);
        // commit writes synchronously, so headers built right after this call see the new values.
        uD.commit();
                Log.d("ACT_HOME", "saved credentials " + userName);
    }
}
