package com.velrorio.yicfjmmy.activity.base;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the activities that are open, in the order they were created. BaseActivity adds each
 * activity in onCreate and removes it in onDestroy.
 */
public class ActivityStackManager {

    private static ActivityStackManager mInstance;

    private final List<Activity> mActivities = new ArrayList<>();

    public static ActivityStackManager getScreenManager() {
        if (mInstance == null) {
            mInstance = new ActivityStackManager();
        }
        return mInstance;
    }

    public void pushActivity(Activity activity) {
        if (activity != null && !mActivities.contains(activity)) {
            mActivities.add(activity);
        }
    }

    public void popActivity(Activity activity) {
        mActivities.remove(activity);
    }

    /**
     * Finishes every open activity whose class is not cls; a null cls finishes them all.
     */
    public void popAllActivityExceptOne(Class<?> cls) {
        // A copy is walked, because finishing may remove entries from the list.
        List<Activity> activities = new ArrayList<>(mActivities);
        for (Activity activity : activities) {
            if (cls != null && activity.getClass().equals(cls)) {
                continue;
            }
            mActivities.remove(activity);
            if (!activity.isFinishing()) {
                activity.finish();
            }
        }
    }
}
