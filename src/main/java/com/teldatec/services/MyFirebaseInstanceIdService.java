/*
 * Reacts to a refreshed push token in three steps. It logs only whether a token exists, sends an
 * implicit "fcm" broadcast with fcmkey set to "yes", and subscribes the device to the
 * friendly_engage topic. The broadcast itself carries no token.
 */
package com.teldatec.services;

import android.content.Intent;
import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;
import com.google.firebase.messaging.FirebaseMessaging;

public class MyFirebaseInstanceIdService extends FirebaseInstanceIdService {

    private static final String TAG = "MyFirebaseIIDService";
    private static final String FRIENDLY_ENGAGE_TOPIC = "friendly_engage";

    /**
     * Called when the InstanceID token is updated.
     */
    @Override
    public void onTokenRefresh() {
        // Get updated InstanceID token.
        String refreshedToken = FirebaseInstanceId.getInstance().getToken();
        // The token value stays out of the log; only whether it is null is written.
        Log.e(TAG, "FCM Token: " + (refreshedToken != null ? "received" : "null"));

        Intent intent = new Intent("fcm");
        intent.putExtra("fcmkey","yes");
        sendBroadcast(intent);

        FirebaseMessaging.getInstance().subscribeToTopic(FRIENDLY_ENGAGE_TOPIC);
    }
}
