/*
 * Tracks foreground state by counting activities between onActivityStarted and onActivityStopped;
 * the count is above zero exactly while one is started. The constructor stores the instance
 * statically so isApplicationVisible works from anywhere, and that method returns false while no
 * handler exists.
 */
package me.vallavel.app;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import me.vallavel.utils.BadgeUtils;
import me.vallavel.utils.NotificationUtils;

/**
 * Counts the started activities to tell whether the app is in the foreground. Coming to the
 * foreground clears the badge and the message notification.
 */
public class ActivityLifeCycleHandler implements Application.ActivityLifecycleCallbacks {

    private static ActivityLifeCycleHandler sInstance;

    private int mStartedActivities;

    public ActivityLifeCycleHandler() {
        sInstance = this;
    }

    public static boolean isApplicationVisible() {
        return sInstance != null && sInstance.mStartedActivities > 0;
    }

    @Override
    public void onActivityStarted(Activity activity) {
        // The post-increment tests the old value, so only the step from zero clears the badge and
        // notification. During a switch between screens the next one starts before the last one
        // stops, so the count does not reach zero.
        if (mStartedActivities++ == 0) {
            BadgeUtils.setBadge(0);
            NotificationUtils.cancelNotification(NotificationUtils.NOTIFICATION_ID);
        }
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
}
