/*
 * Application subclass that handles whatever a finished firmware update leaves behind when the
 * process starts. onCreate sets up StrictMode, preference defaults, the crash handler and
 * lifecycle tracking, and publishes itself through getApp. It then forces the ActionBar overflow
 * menu, runs checkStatus and seeds or logs default settings. When checkStatus finds a finished
 * update, it clears the saved update state and reports the result three ways: a notification,
 * FotaReportActivity and ReportUtil. The lifecycle callbacks keep one flag that tells whether
 * FotaClientActivity is visible.
 */
package com.ralsadex.fota;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.StrictMode;
import android.preference.PreferenceManager;
import android.view.ViewConfiguration;

import com.ralsadex.fota.utils.AlarmUtil;
import com.ralsadex.fota.utils.FotaLog;
import com.ralsadex.fota.utils.FotaPref;
import com.ralsadex.fota.utils.FotaUtil;
import com.ralsadex.fota.utils.ReportUtil;

import java.lang.reflect.Field;

public class FotaApp extends Application implements
        Application.ActivityLifecycleCallbacks {
    public static String TAG = FotaApp.class.getSimpleName();
    /**
     * True while a FotaClientActivity is between onStart and onStop; only the lifecycle callbacks
     * below write it.
     */
    private boolean mMainActivityActive;
    /**
     * Assigned in onCreate, so getApp returns null before then.
     */
    private static FotaApp sInstance;
    private static final boolean DEBUG = true;

    @Override
    public void onCreate() {
        // StrictMode comes before setDefaultValues so that call's disk access is already checked;
        // with readAgain true it reads the XML defaults on every start but only fills keys not yet
        // stored, so user choices survive.
        if (DEBUG) {
            enableStrictMode();
        }
        // Load the preference default values
        PreferenceManager.setDefaultValues(getApplicationContext(),
                R.xml.fota_setting, true);
        AppCrashHandler.getInstance().init(this);
        mMainActivityActive = false;
        registerActivityLifecycleCallbacks(this);
        // Assigned only after the crash handler and callbacks are registered.
        sInstance = this;

        showOverFlowMenu();
        //Send the start_upgrade result to server
        checkStatus(this);
        // Runs on every start, whether or not an update was found.
        dumpDefSettings();
    }

    /**
     * Show "overflow" menu in ActionBar
     */
    private void showOverFlowMenu() {
        // Setting ViewConfiguration's private sHasPermanentMenuKey to false makes
        // hasPermanentMenuKey report false, so the ActionBar draws an overflow button even on
        // devices with a menu key; if the field is missing or inaccessible, the exception is
        // swallowed and startup goes on.
        try {
            ViewConfiguration config = ViewConfiguration.get(this);
            Field menuKeyField = ViewConfiguration.class
                    .getDeclaredField("sHasPermanentMenuKey");
            if (menuKeyField != null) {
                menuKeyField.setAccessible(true);
                menuKeyField.setBoolean(config, false);
            }
        } catch (Exception ex) {
            // Ignore
        }
    }

    /**
     * Checks the status left by a performed update and reports its result.
     *
     * @param context
     */
    private void checkStatus(Context context) {
        // The status is read once and passed to both isUpdateDone and isUpdateSuccess, so both
        // tests see the same value even though clearStatus runs in between.
        String status = FotaUtil.getStatus();
        if (FotaUtil.isUpdateDone(status)) {
            FotaLog.d(TAG, "checkStatus: update performed");
            // Cancel all the clock alarm.
            AlarmUtil alarm = new AlarmUtil(getApplicationContext());
            alarm.cancelPostponeAlarm();

            // Folder and status are cleared before the notification, dialog and report steps, so
            // they are gone even if one of those throws.
            FotaUtil.clearUpdateFolder();
            FotaUtil.clearStatus();
            if (FotaUtil.isUpdateSuccess(status)) {
                FotaLog.d(TAG, "checkStatus: update success");
                showNotification(true);
                showUpgradeResultDialog(true);
                ReportUtil.sendUpdateResult(context,
                        "2000", true);
            } else {
                FotaLog.d(TAG, "checkStatus: update fail");
                showNotification(false);
                showUpgradeResultDialog(false);
                // Send the start_upgrade fail to the server.
                ReportUtil.sendUpdateResult(context,
                        "2000", false);
            }
            // Runs in both branches, and only after sendUpdateResult has been called.
            FotaPref.getInstance(getApplicationContext()).clear();
        }
    }

    /**
     * Show upgrade result dialog
     *
     * @param isSuccessfull
     */
    private void showUpgradeResultDialog(boolean isSuccessfull) {
        // Starting an activity from the Application context, not an Activity, requires
        // FLAG_ACTIVITY_NEW_TASK.
        Intent intent = new Intent(this, FotaReportActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra(FotaReportActivity.EXTRA_RESULT, isSuccessfull);
        startActivity(intent);
    }

    /**
     * Show notification
     *
     * @param isSuccessfull
     */
    private void showNotification(boolean isSuccessfull) {
        Intent notificationIntent = new Intent(this, FotaClientActivity.class);

        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent for this target and
        // updates it in place.
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
                notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        Resources res = getResources();
        // The content text starts as the success message and is replaced below on failure;
        // setAutoCancel removes the notification once tapped.
        Notification.Builder builder = new Notification.Builder(this)
                .setSmallIcon(R.drawable.fota_notify_icon)
                .setWhen(System.currentTimeMillis())
                .setTicker(
                        res.getString(R.string.notification_title_update_result))
                .setContentTitle(
                        res.getString(R.string.notification_title_update_result))
                .setContentText(
                        res.getString(R.string.notification_title_update_result_success))
                .setContentIntent(contentIntent).setAutoCancel(true);

        if (!isSuccessfull) {
            builder.setContentText(res
                    .getString(R.string.notification_title_update_result_fail));
        }
        NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // The string resource id doubles as the notification id, so a later result replaces this
        // entry instead of adding one.
        nm.notify(R.string.notification_title_update_result, builder.build());

    }

    public static FotaApp getApp() {
        return sInstance;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
        if (activity instanceof FotaClientActivity) {
            mMainActivityActive = true;
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        if (activity instanceof FotaClientActivity) {
            mMainActivityActive = false;
        }
    }

    /**
     * True from FotaClientActivity's onStart to its onStop, that is, while it is visible.
     */
    public boolean isMainActivityActive() {
        return mMainActivityActive;
    }

    private void enableStrictMode() {
        if (DEBUG) {
            // The thread policy logs every violation and also flashes the screen; the VM policy
            // only logs.
            StrictMode.ThreadPolicy.Builder threadPolicyBuilder = new StrictMode.ThreadPolicy.Builder()
                    .detectAll().penaltyLog();
            StrictMode.VmPolicy.Builder vmPolicyBuilder = new StrictMode.VmPolicy.Builder()
                    .detectAll().penaltyLog();

            threadPolicyBuilder.penaltyFlashScreen();

            StrictMode.setThreadPolicy(threadPolicyBuilder.build());
            StrictMode.setVmPolicy(vmPolicyBuilder.build());
        }

    }

    private void dumpDefSettings() {
        SharedPreferences preferences = PreferenceManager
                .getDefaultSharedPreferences(getApplicationContext());
        // -1 marks the key as never stored; the first start seeds it from
        // def_jrdfota_auto_remind_count, so if that were 3, 3 is saved and later starts skip this
        // branch.
        int maxpostponetimes = preferences.getInt(
                "max_postponetimes", -1);
        if (maxpostponetimes == -1) {
            FotaLog.d(TAG, "init postponetimes from sdm");
            Resources resources = getResources();
            preferences
                    .edit()
                    .putInt("max_postponetimes",
                            resources
                                    .getInteger(R.integer.def_jrdfota_auto_remind_count))
                    .apply();
        }
        // These lines log resource defaults, not the values now stored in preferences.
        Resources resources = getResources();
        // Dump all.
        FotaLog.d(
                TAG,
                "defSettings def_jrdfota_is_enable_querry_only_when_wifi:"
                        + resources
                                .getBoolean(R.bool.def_jrdfota_is_enable_querry_only_when_wifi));
        FotaLog.d(TAG,
                "defSettings def_jrdfota_auto_check_interval:"
                        + resources
                                .getString(R.string.def_jrdfota_auto_check_interval));
        FotaLog.d(
                TAG,
                "defSettings def_jrdfota_is_enable_download_only_when_wifi:"
                        + resources
                                .getBoolean(R.bool.def_jrdfota_is_enable_download_only_when_wifi));
        FotaLog.d(TAG, "defSettings def_jrdfota_is_auto_download:"
                + resources.getBoolean(R.bool.def_jrdfota_is_auto_download));
        FotaLog.d(TAG, "defSettings def_jrdfota_is_auto_install:"
                + resources.getBoolean(R.bool.def_jrdfota_is_auto_install));
        FotaLog.d(
                TAG,
                "defSettings def_jrdfota_auto_remind_interval:"
                        + resources
                                .getString(R.string.def_jrdfota_auto_remind_interval));
        FotaLog.d(TAG, "defSettings def_jrdfota_is_clear_status:"
                + resources.getBoolean(R.bool.def_jrdfota_is_clear_status));
        FotaLog.d(
                TAG,
                "defSettings def_jrdfota_threshold_download_size_need_wifi:"
                        + resources
                                .getInteger(R.integer.def_jrdfota_threshold_download_size_need_wifi));
        FotaLog.d(TAG, "defSettings def_jrdfota_root_upgrade:"
                + resources.getBoolean(R.bool.def_jrdfota_root_upgrade));
        FotaLog.d(TAG, "defSettings def_jrdfota_auto_remind_count:"
                + resources.getInteger(R.integer.def_jrdfota_auto_remind_count));

    }
}
