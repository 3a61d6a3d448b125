/*
 * Reacts to connectivity broadcasts by asking DownloadService whether an interrupted download
 * should resume. It then reschedules periodic update checks from the stored interval, which is
 * kept in seconds in default shared preferences and falls back to FotaUtil's default.
 * checkExpiredTime compares that interval with the timestamp of the last automatic check.
 */
package com.ralsadex.fota.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.preference.PreferenceManager;
import android.util.Log;

import com.ralsadex.fota.service.DownloadService;
import com.ralsadex.fota.utils.FotaLog;
import com.ralsadex.fota.utils.FotaUtil;

public class NetworkReceiver extends BroadcastReceiver {
    private static final String TAG = "NetworkReceiver";
    public static final String ACTION_POSTPONE = "com.ralsadex.fota.action.POSTPONE";

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        Log.d(TAG, action);

        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

        // Only connectivity broadcasts are handled; every other action is logged and then dropped.
        if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
            Intent serviceIntent = new Intent(context, DownloadService.class);
            serviceIntent.setAction("com.ralsadex.fota.action.CHECK_NEED_RESUME");
            context.startService(serviceIntent);
            boolean bootCheckCompleted = prefs.getBoolean("boot_check_completed", false);
            Log.i(TAG, "NetworkReceiver bootCheckCompleted:"+bootCheckCompleted+",  "+action);

            // The interval is stored in seconds and multiplied by 1000 below, so 3600 becomes a
            // 3,600,000 ms period.
            int updateFrequency = prefs.getInt("pref_update_check_interval", FotaUtil.getDefaultAutoCheckVal());
            if (updateFrequency > 0) {
                FotaLog.d(TAG, "Scheduling future, repeating update checks.");
                FotaUtil.scheduleUpdateService(context, updateFrequency * 1000L);
            } else if (checkExpiredTime(context, updateFrequency)) {
                if (FotaUtil.isOnline(context)) {
                    Log.i(TAG, "Start an expired check");
                    FotaUtil.scheduleUpdateService(context, updateFrequency * 1000L);
                }
            }
        }
    }

    /*
     * Returns true when the check interval is positive and has elapsed since
     * the last automatic update check.
     */
    boolean checkExpiredTime(Context context, int updateFrequency) {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // When no check has been recorded, this is 0, so any positive interval counts as expired.
        long last = prefs.getLong("pref_last_auto_update_check", 0);
        long now = System.currentTimeMillis();
        Log.d(TAG, " checkPiredTime :" + last + "|" + updateFrequency + "|" + now);
        // For example, with last = 1,000,000 and updateFrequency = 60, this returns true once now
        // reaches 1,060,000 ms.
        if ((updateFrequency > 0) && (last + updateFrequency * 1000 <= now)) {
            return true;
        } else {
            return false;
        }
    }
}
