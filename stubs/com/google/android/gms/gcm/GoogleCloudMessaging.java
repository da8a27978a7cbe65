/*
 * Stand-in for Google Cloud Messaging's client (play-services-gcm, not served here): register()
 * hands out a registration id for this app, the same one on every call in a process.
 */
package com.google.android.gms.gcm;

import android.content.Context;

import java.io.IOException;
import java.util.UUID;

public class GoogleCloudMessaging {

    private static GoogleCloudMessaging instance;
    private final String packageName;
    private String registrationId;

    private GoogleCloudMessaging(Context context) {
        packageName = context.getPackageName();
    }

    public static synchronized GoogleCloudMessaging getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleCloudMessaging(context);
        }
        return instance;
    }

    /**
     * Ignores the sender ids and asks no server, so it never throws, unlike the real client.
     */
    public synchronized String register(String... senderIds) throws IOException {
        if (registrationId == null) {
            registrationId = packageName + ":" + UUID.randomUUID().toString().replace("-", "");
        }
        return registrationId;
    }
}
