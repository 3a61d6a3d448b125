package com.ralsadex.fota;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the live activities that BaseActivity registers, so open dialogs can be closed from
 * elsewhere.
 */
public class FotaActivityManager {
    private static FotaActivityManager sInstance;
    /**
     * Strong references: each activity stays listed until finishActivity removes it.
     */
    private final List<Activity> mActivities = new ArrayList<Activity>();

    private FotaActivityManager() {
    }

    public static synchronized FotaActivityManager getFotaActivityManager() {
        if (sInstance == null) {
            sInstance = new FotaActivityManager();
        }
        return sInstance;
    }

    public void addActivity(Activity activity) {
        mActivities.add(activity);
    }

    /**
     * Removes the activity from the list and finishes it if it is not finishing already.
     */
    public void finishActivity(Activity activity) {
        mActivities.remove(activity);
        // Activities that are already finishing are not finished a second time.
        if (!activity.isFinishing()) {
            activity.finish();
        }
    }

    public void finishDialogActivity() {
        // Iterates over a copy, because finishActivity removes entries from the live list during
        // the loop.
        for (Activity activity : new ArrayList<Activity>(mActivities)) {
            if (activity instanceof DialogActivity) {
                finishActivity(activity);
            }
        }
    }
}
