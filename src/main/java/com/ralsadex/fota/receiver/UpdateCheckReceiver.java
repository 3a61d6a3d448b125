/*
 * Handles boot and connectivity broadcasts. On boot it reads the update status from FotaUtil. If
 * an update was performed, it resets DownloadService, clears the update folder and status, then
 * posts a success or failure notification and reports the result; otherwise it asks
 * DownloadService whether to resume. It then enables or disables LauncherBootActivity according to
 * a boolean resource. Unless the interval preference is -2, it schedules periodic checks on boot
 * when the active network is connected.
 */
package com.ralsadex.fota.receiver;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;
import android.util.Log;

import com.ralsadex.fota.FotaClientActivity;
import com.ralsadex.fota.FotaReportActivity;
import com.ralsadex.fota.R;
import com.ralsadex.fota.service.DownloadService;
import com.ralsadex.fota.utils.FotaLog;
import com.ralsadex.fota.utils.FotaUtil;
import com.ralsadex.fota.utils.ReportUtil;

public class UpdateCheckReceiver extends BroadcastReceiver {
    private static final String TAG = "UpdateCheckReceiver";
    /**
     * Assigned at the start of each onReceive call. Both private helpers read it, so they work
     * only after that assignment.
     */
    private Context mContext;

    private void showNotification(boolean success) {
        Intent intent = new Intent(mContext, FotaClientActivity.class);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses a single PendingIntent slot on each call
        // and updates it in place.
        PendingIntent pendingIntent = PendingIntent.getActivity(mContext,
                0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        Resources res = mContext.getResources();
        Notification.Builder builder = new Notification.Builder(mContext);
        builder.setSmallIcon(R.drawable.fota_notify_icon)
                .setWhen(System
                        .currentTimeMillis())
                .setTicker(
                        res.getString(R.string.notification_title_update_result))
                .setContentTitle(
                        res.getString(R.string.notification_title_update_result))
                .setContentText(
                        res.getString(R.string.notification_title_update_result_success))
                .setContentIntent(pendingIntent).setAutoCancel(true);

        // The content text defaults to the success string, and a failure overwrites it here
        // because the builder keeps the last value set.
        if (!success) {
            builder.setContentText(res
                    .getString(R.string.notification_title_update_result_fail));
        }

        NotificationManager notificationManager = (NotificationManager) mContext
                .getSystemService(Context.NOTIFICATION_SERVICE);

        // The title string id also serves as the notification id, so a later result replaces an
        // earlier one rather than adding a second notification.
        notificationManager.notify(
                R.string.notification_title_update_result,
                builder.build());
    }
    
    private void showUpgradeResultDialog(boolean isUpdateSuccessfull) {
        Intent activityIntent = new Intent(mContext, FotaReportActivity.class);
        activityIntent.putExtra("isUpdateSuccessfull", isUpdateSuccessfull);
        mContext.startActivity(activityIntent);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        mContext = context;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

        // The interval is in seconds, and the value -2 switches scheduling off further down.
        int updateFrequency = prefs.getInt("pref_update_check_interval", FotaUtil.getDefaultAutoCheckVal());
        String action = intent.getAction();
        if (Intent.ACTION_BOOT_COMPLETED.equals(action)) {
            // The status is read once, so isUpdateDone and isUpdateSuccess both judge the same
            // snapshot.
            String status = FotaUtil.getStatus();
            if (FotaUtil.isUpdateDone(status)) {
                FotaLog.d(TAG, "onReceive: update performed");

                Intent serviceIntent = new Intent(context, DownloadService.class);
                serviceIntent.setAction("com.ralsadex.fota.action.RESET_STATUS");
                context.startService(serviceIntent);

                FotaUtil.clearUpdateFolder();
                FotaUtil.clearStatus();

                if (FotaUtil.isUpdateSuccess(status)) {
                    FotaLog.d(TAG, "onReceive: update success");
                    showNotification(true);
                    // Both branches send the result code "2000"; only the success flag differs.
                    ReportUtil.sendUpdateResult(context, "2000", true);
                } else {
                    FotaLog.d(TAG, "onReceive: update fail");
                    showNotification(false);
                    ReportUtil.sendUpdateResult(context, "2000", false);
                }
            } else {
                FotaLog.d(TAG, "onReceive: no update performed");
                Intent serviceIntent = new Intent(context, DownloadService.class);
                serviceIntent.setAction("com.ralsadex.fota.action.CHECK_NEED_RESUME");
                // Marks this request as coming from boot, while NetworkReceiver sends the same
                // action without this extra.
                serviceIntent.putExtra("from_boot", true);
                context.startService(serviceIntent);
            }

            // This runs on every boot, and DONT_KILL_APP lets the component state change without
            // stopping the running process.
            boolean showFota = mContext.getResources().getBoolean(
                    R.bool.def_jrdfota_is_fota_show);
            if (!showFota) {
                ComponentName componentName = new ComponentName(
                        "com.ralsadex.fota",
                        "com.ralsadex.fota.LauncherBootActivity");
                context.getPackageManager().setComponentEnabledSetting(
                        componentName,
                        PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                        PackageManager.DONT_KILL_APP);
            } else {
                ComponentName componentName = new ComponentName(
                        "com.ralsadex.fota",
                        "com.ralsadex.fota.LauncherBootActivity");
                context.getPackageManager().setComponentEnabledSetting(
                        componentName,
                        PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                        PackageManager.DONT_KILL_APP);

            }
        }

        // The boot handling above runs whatever this setting is; only the scheduling below is
        // skipped when the value is -2.
        if (updateFrequency == -2) { // OFF
        } else if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
            // Connectivity changes are only logged here, and this receiver schedules nothing for
            // them.
            Log.i(TAG, "Got connectivity change, has connection: " +
                    !intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false));
        } else if (Intent.ACTION_BOOT_COMPLETED.equals(action)) {
            boolean bootCheckCompleted = prefs.getBoolean("boot_check_completed", false);

            // A zero interval, or a negative one other than -2, falls through without scheduling.
            if (updateFrequency > 0) {
                FotaLog.v(TAG, "ACTION_BOOT_COMPLETED setRandomTime 00000");
                // This is called before the network check, so it runs on every boot with a
                // positive interval, even without a connection.
                FotaUtil.setRandomTime("00000");

                ConnectivityManager connMgr = (ConnectivityManager) context
                        .getSystemService(Context.CONNECTIVITY_SERVICE);
                // Scheduling needs an active network in the CONNECTED state. A missing service or
                // no active network skips it silently, and any other state is only logged.
                if (connMgr != null) {
                    NetworkInfo net = connMgr.getActiveNetworkInfo();
                    if (net != null) {
                        NetworkInfo.State state = net.getState();
                        if (state == NetworkInfo.State.CONNECTED) {
                            FotaLog.v(TAG,
                                    "Scheduling future, repeating update checks.");
                            // Multiplying by 1000L forces long arithmetic, so 86,400 seconds
                            // becomes 86,400,000 ms.
                            FotaUtil.scheduleUpdateService(context,
                                    updateFrequency * 1000L);
                        } else {
                            FotaLog.v(TAG,
                                    "ACTION_BOOT_COMPLETED without net");
                        }

                    }
                }
            }
        }
    }
}
