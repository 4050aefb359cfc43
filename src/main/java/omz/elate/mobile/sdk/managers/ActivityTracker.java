/*
 * A singleton activity-lifecycle listener that keeps weak references to the application and to the
 * activity set last. When that activity is destroyed, it clears the reference and calls
 * ElateSDK.unbind for it. init must run first, because without it no callbacks arrive. setActivity
 * replaces any earlier activity, so only the latest one is watched.
 */
package omz.elate.mobile.sdk.managers;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import java.lang.ref.WeakReference;

import omz.elate.mobile.sdk.ElateSDK;

/**
 * unbinds the SDK from the bound activity when that activity is destroyed
 */
public class ActivityTracker implements Application.ActivityLifecycleCallbacks {
    private static ActivityTracker instance;
    /**
     * These references are weak so that this static singleton does not keep a destroyed activity
     * or application alive.
     */
    private WeakReference<Application> applicationRef;
    private WeakReference<Activity> activityRef;

    public static ActivityTracker getInstance() {
        if (instance == null) {
            instance = new ActivityTracker();
        }
        return instance;
    }

    public void init(Application application) {
        // Registering the same Application again would deliver every callback twice. A different
        // application, or one that has been collected, is registered anew.
        if (applicationRef != null && applicationRef.get() == application) {
            return;
        }
        applicationRef = new WeakReference<>(application);
        application.registerActivityLifecycleCallbacks(this);
    }

    public void setActivity(Activity activity) {
        activityRef = new WeakReference<>(activity);
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        // An activity other than the one set last is ignored when it is destroyed, so an older
        // screen going away leaves the current binding untouched.
        if (activityRef != null && activityRef.get() == activity) {
            activityRef = null;
            ElateSDK.getInstance().unbind(activity);
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }
}
