/*
 * Hands each incoming push broadcast to GCMNotificationIntentService by pointing the same intent
 * at that service, so the service gets the broadcast's extras as they arrived.
 */
package com.dalrevik.mod_near_pie;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

/**
 * Receives GCM's push broadcasts and hands each message's intent to GCMNotificationIntentService.
 */
public class GCMBroadcastReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        ComponentName service = new ComponentName(context, GCMNotificationIntentService.class);
        // setComponent changes the received intent in place and returns it, so no copy is made and
        // every extra travels with it.
        context.startService(intent.setComponent(service));
    }
}
