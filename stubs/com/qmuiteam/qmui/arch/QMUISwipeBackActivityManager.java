package com.qmuiteam.qmui.arch;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

/**
 * Stands in for QMUI's com.qmuiteam.qmui.arch.QMUISwipeBackActivityManager (QMUI's arch module,
 * which Maven Central does not serve). Only what App calls: init(Application), which starts
 * keeping the stack of live activities (oldest first) that QMUI's swipe-back reads to draw the
 * screen below the one being swiped away.
 */
public final class QMUISwipeBackActivityManager implements Application.ActivityLifecycleCallbacks {
    private static QMUISwipeBackActivityManager sInstance;
    private final List<Activity> mActivityStack = new ArrayList<>();

    public static void init(Application application) {
        if (sInstance == null) {
            sInstance = new QMUISwipeBackActivityManager();
        }
        application.unregisterActivityLifecycleCallbacks(sInstance);
        application.registerActivityLifecycleCallbacks(sInstance);
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        mActivityStack.add(activity);
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        mActivityStack.remove(activity);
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
