package jp.garlaria.application;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

/**
 * The app's Application: knows whether one of its activities is started, and sends analytics
 * events. Screen events are sent from fresh instances, so they use the context passed in.
 */
public class AnalyticsApplication extends Application {

    private int mStartedActivities = 0;

    /**
     * Set when a FIDO login push arrives.
     */
    public boolean isFidofPushNotification = false;

    @Override
    public void onCreate() {
        super.onCreate();
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityStarted(Activity activity) {
                mStartedActivities++;
            }

            @Override
            public void onActivityStopped(Activity activity) {
                mStartedActivities--;
            }

            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityResumed(Activity activity) {
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
            }
        });
    }

    /**
     * True while at least one of the app's activities is started.
     */
    public boolean isForeground() {
        return mStartedActivities > 0;
    }

    public void sendGAScreen(Activity activity, String screenName) {
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.SCREEN_NAME, screenName);
        bundle.putString(FirebaseAnalytics.Param.SCREEN_CLASS, activity.getClass().getSimpleName());
        FirebaseAnalytics.getInstance(activity).logEvent(FirebaseAnalytics.Event.SCREEN_VIEW, bundle);
    }

    /**
     * Where the caller of this method stands in the code, as "Class.method:line".
     */
    public static String getLogLocation() {
        StackTraceElement caller = Thread.currentThread().getStackTrace()[3];
        return caller.getClassName() + "." + caller.getMethodName() + ":" + caller.getLineNumber();
    }

    public static void sendGA4CustomDebugLog(Context context, String event, String location, String message, String url, String title) {
        Bundle bundle = new Bundle();
        bundle.putString("location", location);
        bundle.putString("message", message);
        bundle.putString("url", url);
        bundle.putString("title", title);
        FirebaseAnalytics.getInstance(context).logEvent(event, bundle);
    }
}
