/*
 * Uploads the ids queued in the ToSyncIds preferences on an AsyncTask worker thread. When the
 * pending flag is set, it posts refId and regId each to its own server endpoint, skipping any that
 * is absent, and then clears the flag. GCMRegIdCreation is one writer that sets the flag.
 */
package com.dalrevik.mod_near_pie.utilities;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;

import com.dalrevik.mod_near_pie.AppConstants;

public class SyncPendingIds extends AsyncTask<Void, String, String>  implements AppConstants {

    Context context;

    public SyncPendingIds(Context context) {
        this.context = context;
    }

    @Override
    protected String doInBackground(Void... params) {
        try {
            SharedPreferences toSyncIds = context.getSharedPreferences("ToSyncIds", 0);
            if(toSyncIds.getBoolean("pending" , false)) {

                String refID = toSyncIds.getString("refId" , null);
                String gcmID = toSyncIds.getString("regId" , null);

                // Each id is sent as the raw request body with no content type.
                if(refID!=null) {
                    Utils.postData(context, "https://www.sample-app.example/api/users/setRefParam", refID, null);
                }
                if(gcmID!=null) {
                    Utils.postData(context, "https://www.sample-app.example/api/users/setGcmId", gcmID, null);
                }

                // Reached only if neither post throws, so an exception leaves pending set for a
                // later run; otherwise the flag is cleared whatever postData returned.
                SharedPreferences.Editor editor = toSyncIds.edit();
                editor.putBoolean("pending", false);
                editor.commit();

                Log.d("Near Pie", "sent pending ids");
            }

        }catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    protected void onPostExecute(String temp) {
    }
}
