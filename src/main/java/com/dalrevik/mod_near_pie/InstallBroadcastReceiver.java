/*
 * Saves the referrer string delivered with an install broadcast into the "ToSyncIds" preferences
 * as "refId", with "pending" set true so other code can tell it has not been sent yet.
 */
package com.dalrevik.mod_near_pie;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

public class InstallBroadcastReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // Retrieving the Referrer Data
        String referrer = intent.getStringExtra("referrer");
        Log.d("JE", "Referrer is: "+ referrer); //Prints the referrer data
        SharedPreferences settings;
        settings = context.getSharedPreferences("ToSyncIds", 0);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("refId", referrer ) ;
        editor.putBoolean("pending", true);
        // commit writes synchronously, so the values are stored before onReceive returns.
        editor.commit();

    }
}
