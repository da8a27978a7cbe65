/*
 * Sends GCM pushes, the install referrer and registration through the receivers in the manifest
 * and checks what follows. A payload with msg shows a notification; tapping it runs
 * newMsgNotification in a running page, or on a fresh launch passes it to the page as pending
 * script. Other payloads show nothing. Registration and referrer IDs are kept in the ToSyncIds
 * preferences with a pending flag, posted to the backend on a signed-in start, and not posted
 * again once the flag is cleared.
 */
package com.dalrevik.mod_near_pie;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import backend.BackendServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PushTest extends AppTest {

    private NotificationManager notifications() {
        return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /** GCM's broadcast, then the host's part: running the service that the receiver started. */
    private void push(String payload) {
        // The payload goes in the extra m, as a GCM message would carry it.
        broadcast(new Intent("com.google.android.c2dm.intent.RECEIVE")
                .addCategory(app.getPackageName()).putExtra("m", payload));
        // Robolectric records startService instead of running the service, so the test builds the
        // service and calls onHandleIntent itself.
        Intent started = shadowOf((android.app.Application) app).getNextStartedService();
        assertEquals(GCMNotificationIntentService.class.getName(), started.getComponent().getClassName());
        Robolectric.buildService(GCMNotificationIntentService.class, started).create().get().onHandleIntent(started);
    }

    private SharedPreferences ids() {
        return app.getSharedPreferences("ToSyncIds", 0);
    }

    @Test
    public void pushMessageNotifiesAndItsTapRunsTheScriptInThePage() throws Exception {
        signIn("push@example.com");
        launch();
        push("{\"msg\":\"New offer nearby\"}");

        // notifyID is the id the service posts its notification under, so this finds the one just
        // shown.
        Notification shown = shadowOf(notifications()).getNotification(GCMNotificationIntentService.notifyID);
        assertEquals("NearPie - New offer nearby", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(R.drawable.ic_launcher, shown.getSmallIcon().getResId());

        // getSavedIntent shows the intent wrapped in the notification's PendingIntent, that is,
        // what a tap would deliver.
        Intent tap = shadowOf(shown.contentIntent).getSavedIntent();
        // Delivered to the activity that is already running, the tap runs the script in the page
        // straight away.
        controller.newIntent(tap);
        assertEquals("javascript:newMsgNotification();", page().getLastLoadedUrl());

        // Delivered as a new launch, the same intent keeps the script until the page asks for it
        // through the bridge.
        launch(tap);
        assertEquals("newMsgNotification();", bridge().getPendingJS());
    }

    @Test
    public void payloadWithoutMsgOrNotJsonNotifiesNothing() {
        push("{\"note\":\"quiet\"}");
        // Input that isn't JSON must not throw out of the service; both payloads end without a
        // notification.
        push("not json");
        assertTrue(shadowOf(notifications()).getAllNotifications().isEmpty());
    }

    @Test
    public void registrationStoresTheIdOnceWithThePendingFlag() throws Exception {
        launch();
        // Registration happens in the background after launch, so this polls until regId is
        // stored.
        await("the registration", () -> ids().contains("regId"));
        String regId = ids().getString("regId", null);
        assertTrue(regId.startsWith(app.getPackageName()));
        assertTrue(ids().getBoolean("pending", false));

        // Clearing pending shows whether a second start registers again, since a new registration
        // would set it back to true.
        ids().edit().putBoolean("pending", false).commit();
        awaitDelayedStart();
        launch();
        awaitDelayedStart();
        assertEquals(regId, ids().getString("regId", null));
        assertFalse(ids().getBoolean("pending", false));
    }

    @Test
    public void installReferrerIsStoredAsPending() {
        // The referrer is stored from the broadcast alone, with no activity launched.
        broadcast(new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", "utm_source=friend"));
        assertEquals("utm_source=friend", ids().getString("refId", null));
        assertTrue(ids().getBoolean("pending", false));
    }

    @Test
    public void pendingIdsArePostedOnceOnASignedInStart() throws Exception {
        // Acts as IDs left over from an earlier run that had nobody signed in.
        ids().edit().putString("refId", "utm_source=friend").putString("regId", "reg-42").putBoolean("pending", true).commit();
        signIn("ids@example.com");
        launch();
        await("the pending ids", () -> !ids().getBoolean("pending", true));
        assertEquals("[utm_source=friend]", BackendServer.held("ids@example.com", "/api/users/setRefParam").toString());
        assertEquals("[reg-42]", BackendServer.held("ids@example.com", "/api/users/setGcmId").toString());

        awaitDelayedStart();
        launch();
        awaitDelayedStart();
        // The second start posts nothing more, because the first one cleared pending.
        assertEquals(1, BackendServer.held("ids@example.com", "/api/users/setGcmId").size());
    }
}
