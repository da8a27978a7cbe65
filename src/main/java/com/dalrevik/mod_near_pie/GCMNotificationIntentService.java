/*
 * Turns an incoming push message into a system notification. onHandleIntent reads a JSON string
 * from the MSG_KEY extra and, only when it parses and has a "msg" field, hands it to
 * sendNotification. That method parses it again, shows a notification whose text includes the msg
 * value and whose tap opens WebViewActivity with a "js" extra naming a script call. Errors in
 * either step are logged or printed, not rethrown.
 */
package com.dalrevik.mod_near_pie;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import org.json.JSONObject;

public class GCMNotificationIntentService extends IntentService implements  AppConstants {

    /**
     * Every notification is posted under this one id, so a new message replaces the one already
     * shown instead of adding another.
     */
    public static final int notifyID = 9001;
    NotificationCompat.Builder builder;

    public GCMNotificationIntentService(){
        super("GCMNotificationIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        Log.d(TAG_NAME,"Inside GCMNotificationIntentService");
        Bundle extras = intent.getExtras();
        // The extra is cast straight to String; a malformed value makes the JSONObject constructor
        // below throw, which the catch logs.
        String json = (String) extras.get(MSG_KEY);
        Log.d(TAG_NAME," json message = "+json);
        try {
            JSONObject jobj = new JSONObject(json);
            if( jobj.has("msg")){
                sendNotification(json);
            }
        }
        catch (Exception ex)
        {
            Log.d(TAG_NAME,"error in json message = "+ex.getMessage());
        }

    }

    private void sendNotification(String json)
    {
        try {

            Intent resultIntent = new Intent(this, WebViewActivity.class);
            // NEW_TASK is required to start an activity from a service context; SINGLE_TOP avoids
            // stacking a second WebViewActivity if one is already on top.
            resultIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            String jsCode = "newMsgNotification();";
            resultIntent.putExtra("js",jsCode);
            // Request code 0 with FLAG_ONE_SHOT yields a pending intent that can be sent only
            // once.
            PendingIntent resultPendingIntent = PendingIntent.getActivity(this, 0, resultIntent, PendingIntent.FLAG_ONE_SHOT);
            NotificationManager mNotificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
            JSONObject jobj = new JSONObject(json);

            NotificationCompat.Builder mNotifyBuilder = new NotificationCompat.Builder(this) .setContentTitle("NearPie")  .setContentText( "NearPie - " + jobj.getString("msg"));
            mNotifyBuilder.setContentIntent(resultPendingIntent);
            // Lights, vibration and sound flags are ORed into one bitmask so the system defaults
            // apply for all three.
            int defaults = 0;
            defaults = defaults | Notification.DEFAULT_LIGHTS;
            defaults = defaults | Notification.DEFAULT_VIBRATE ;
            defaults = defaults | Notification.DEFAULT_SOUND;
            mNotifyBuilder.setDefaults(defaults);
            mNotifyBuilder.setSmallIcon(R.drawable.ic_launcher);
            // Tapping the notification also removes it.
            mNotifyBuilder.setAutoCancel(true);
            mNotificationManager.notify(notifyID, mNotifyBuilder.build() );
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }

    }

}
