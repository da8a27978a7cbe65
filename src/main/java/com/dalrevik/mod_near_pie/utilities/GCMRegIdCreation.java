/*
 * Obtains a push registration id once and caches it in the ToSyncIds preferences.
 * registerInBackground first calls checkREGId, and if an id is already stored it is loaded into
 * regId and nothing more happens. Otherwise an AsyncTask registers with GoogleCloudMessaging off
 * the main thread. Its onPostExecute, back on the main thread, stores a non-empty id together with
 * pending=true, which SyncPendingIds later reads to send the id to the server.
 */
package com.dalrevik.mod_near_pie.utilities;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.webkit.WebView;

import com.dalrevik.mod_near_pie.AppConstants;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;

public class GCMRegIdCreation implements AppConstants {

    GoogleCloudMessaging gcmObj;
    Context applicationContext;
    String regId = "";
    WebView webView;
    boolean webAppReady;

    public GCMRegIdCreation(Context context, WebView webView) {
        applicationContext = context;
        this.webView = webView;
    }

    public boolean checkREGId() {
        boolean done = false;
        SharedPreferences toSyncIds = applicationContext.getSharedPreferences("ToSyncIds", 0);
        // The key's presence alone counts as done, even if the stored value is empty.
        if (toSyncIds.contains("regId")) {
            regId = toSyncIds.getString("regId", "");
            done = true;
        }
        return done;
    }

    public void registerInBackground() {

        boolean done = checkREGId();
        if (done) {
            return;
        }

        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                String msg = "";
                try {
                    if (gcmObj == null) {
                        gcmObj = GoogleCloudMessaging
                                .getInstance(applicationContext);
                    }
                    // register performs blocking network I/O, which is why it runs on the worker
                    // thread.
                    regId = gcmObj.register("YOUR_GCM_SENDER_ID");
                    msg = "Registration ID :" + regId;

                } catch (IOException ex) {
                    // On failure regId stays empty, because checkREGId found no stored id; nothing
                    // is saved and the next call retries.
                    msg = "Error :" + ex.getMessage();
                }
                return msg;
            }

            @Override
            protected void onPostExecute(String msg) {
                // The decision reads the regId field, not msg, which only describes the outcome.
                if (!TextUtils.isEmpty(regId)) {
                    storeRegIdinSharedPref();
                }
            }
        }.execute(null, null, null);
    }


    private void storeRegIdinSharedPref() {
        SharedPreferences toSyncIds = applicationContext.getSharedPreferences("ToSyncIds", 0);
        SharedPreferences.Editor editor = toSyncIds.edit();
        editor.putString("regId", regId);
        // pending=true queues the id for upload by SyncPendingIds.
        editor.putBoolean("pending", true);
        editor.commit();
    }

}
