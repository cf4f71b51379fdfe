/*
 * Stand-in for the Firebase client's FirebaseInstanceId (the versions that have it are not served).
 * A token is issued on the first request and kept for the install; once it is issued the app's
 * FirebaseInstanceIdService is started with com.google.firebase.INSTANCE_ID_EVENT, as the real
 * client does.
 */
package com.google.firebase.iid;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import java.util.UUID;

public class FirebaseInstanceId {

    private static final FirebaseInstanceId instance = new FirebaseInstanceId();

    public static FirebaseInstanceId getInstance() {
        return instance;
    }

    /**
     * The install's token, or null while the first one is still being issued.
     */
    public String getToken() {
        final Context context = application();
        final SharedPreferences prefs = context.getSharedPreferences("firebase_iid", Context.MODE_PRIVATE);
        String token = prefs.getString("token", null);
        if (token == null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    if (!prefs.contains("token")) {
                        prefs.edit().putString("token", UUID.randomUUID().toString()).commit();
                        context.startService(new Intent("com.google.firebase.INSTANCE_ID_EVENT")
                                .setPackage(context.getPackageName()));
                    }
                }
            });
        }
        return token;
    }

    static Context application() {
        try {
            return (Context) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
