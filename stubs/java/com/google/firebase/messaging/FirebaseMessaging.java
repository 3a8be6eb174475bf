// Stand-in for Firebase Cloud Messaging's com.google.firebase.messaging.FirebaseMessaging: hands
// out this device's token, made once (a random UUID) and kept in the app's SharedPreferences; the
// real library needs a FirebaseApp and a reachable Firebase server, so getToken() can only fail here.
package com.google.firebase.messaging;

import android.app.ActivityThread;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.util.UUID;

public class FirebaseMessaging {

    private static final String PREFERENCES = "com.google.firebase.messaging.stand_in";
    private static final String KEY_TOKEN = "token";
    private static final FirebaseMessaging INSTANCE = new FirebaseMessaging();

    // Used only when no application is running to keep the token in.
    private String processToken;

    private FirebaseMessaging() {
    }

    public static FirebaseMessaging getInstance() {
        return INSTANCE;
    }

    /** A task already completed with the token; its listeners run on the main thread. */
    public Task<String> getToken() {
        TaskCompletionSource<String> source = new TaskCompletionSource<>();
        source.setResult(token());
        return source.getTask();
    }

    private synchronized String token() {
        // getInstance() takes no Context: like the real library, which gets one when the app
        // starts, this reaches the running application through the platform.
        Application application = ActivityThread.currentApplication();
        if (application == null) {
            if (processToken == null) {
                processToken = UUID.randomUUID().toString();
            }
            return processToken;
        }
        SharedPreferences preferences = application.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        String token = preferences.getString(KEY_TOKEN, null);
        if (token == null) {
            token = UUID.randomUUID().toString();
            preferences.edit().putString(KEY_TOKEN, token).apply();
        }
        return token;
    }
}
