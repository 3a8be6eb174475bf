// Stand-in for Firebase's com.google.firebase.analytics.FirebaseAnalytics: writes each event with
// its parameters to the log (tag "FirebaseAnalytics") and keeps it for tests; the real library
// needs a FirebaseApp and a reachable Firebase server.
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.util.Pair;

import java.util.ArrayList;
import java.util.List;

public final class FirebaseAnalytics {

    public static class Event {
        public static final String SCREEN_VIEW = "screen_view";
    }

    public static class Param {
        public static final String SCREEN_NAME = "screen_name";
        public static final String SCREEN_CLASS = "screen_class";
    }

    private static final String TAG = "FirebaseAnalytics";
    private static final FirebaseAnalytics INSTANCE = new FirebaseAnalytics();
    private static final List<Pair<String, Bundle>> LOGGED_EVENTS = new ArrayList<>();

    private FirebaseAnalytics() {
    }

    public static FirebaseAnalytics getInstance(Context context) {
        return INSTANCE;
    }

    @SuppressWarnings("deprecation") // Bundle.get, for writing any value to the log
    public void logEvent(String name, Bundle params) {
        Bundle copy = params == null ? new Bundle() : new Bundle(params);
        StringBuilder text = new StringBuilder(name);
        for (String key : copy.keySet()) {
            text.append(' ').append(key).append('=').append(copy.get(key));
        }
        Log.i(TAG, text.toString());
        synchronized (LOGGED_EVENTS) {
            LOGGED_EVENTS.add(new Pair<>(name, copy));
        }
    }

    /** Stand-in only: every event logged in this process (name, params), oldest first, for tests. */
    public static List<Pair<String, Bundle>> getLoggedEvents() { synchronized (LOGGED_EVENTS) { return new ArrayList<>(LOGGED_EVENTS); } }
}
