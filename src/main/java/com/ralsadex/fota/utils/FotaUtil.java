/*
 * Static helpers used across the app. They supply the device properties and server address for a
 * check, and user settings that fall back to resource defaults. They also test the active network,
 * expose the package's stored size, version and folder, and manage a status file that marks an
 * update as started and is read back after recovery. Package facts come from FotaPref and settings
 * from the default shared preferences. scheduleUpdateService arms the repeating alarm that starts
 * the scheduled check.
 */
package com.ralsadex.fota.utils;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.StatFs;
import android.os.SystemProperties;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.ralsadex.fota.AppCrashHandler;
import com.ralsadex.fota.FotaApp;
import com.ralsadex.fota.R;
import com.ralsadex.fota.downloadengine.DownloadTask;
import com.ralsadex.fota.service.FotaCheckService;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Static helpers shared by the screens, services and receivers: device facts, the user's settings
 * and limits, the network, the downloaded package and the status left for and by recovery. The
 * members without a context use the application's.
 */
public class FotaUtil {
    private static final String TAG = "FotaUtil";

    /** Written before the package is handed to recovery. */
    public static final String STATUS_UPDATE_STARTED = "update_started";
    /** What recovery leaves in the status file after installing. */
    public static final String STATUS_UPDATE_SUCCESS = "update_success";
    public static final String STATUS_UPDATE_FAILED = "update_failed";

    /** Kept free on the storage besides the package, as InstallAppService.checkStorageSize. */
    private static final long STORAGE_RESERVE = 30 * 1024 * 1024;
    /**
     * The package's file name inside the saved folder; updateZip joins the two.
     */
    private static final String UPDATE_ZIP = "update.zip";

    private static Context app() {
        return FotaApp.getApp();
    }

    private static SharedPreferences settings(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * The server's base address: the "fota_server" setting, else one of the master hosts.
     */
    public static String serverUrl(Context context) {
        String server = settings(context).getString("fota_server", "");
        // A missing or empty setting falls back to a host from the master list.
        if (TextUtils.isEmpty(server)) {
            // The list is shuffled on every call, so each fallback may pick a different one of the
            // seven hosts.
            server = initUrlList().get(0);
        }
        return server.startsWith("http") ? server : "http://" + server;
    }

    public static List<String> initUrlList() {
        List<String> list = new ArrayList<>();
        list.add("master-us-east.fota.example");
        list.add("master-us-west.fota.example");
        list.add("master-eu-west.fota.example");
        list.add("master-ap-south.fota.example");
        list.add("master-ap-north.fota.example");
        list.add("master-sa-east.fota.example");
        list.add("master-cn-north.fota.example");

        // Shuffled in place, so index 0 is a random one of the seven hosts.
        Collections.shuffle(list);
        return list;
    }

    public static String getCuref() {
        return SystemProperties.get("ro.tct.curef");
    }

    public static String currentVersion() {
        return SystemProperties.get("ro.tct.sys.ver");
    }

    public static String newVersion(String svn) {
        return svn;
    }

    public static boolean isTestMode() {
        return settings(app()).getBoolean("test_mode", false);
    }

    public static boolean isCheckWifiOnly(Context context) {
        // The user's setting wins; the resource default applies only when the key was never
        // stored.
        return settings(context).getBoolean("check_wifi_only", context.getResources()
                .getBoolean(R.bool.def_jrdfota_is_enable_querry_only_when_wifi));
    }

    public static boolean isDownloadWifiOnly(Context context) {
        return settings(context).getBoolean("download_wifi_only", context.getResources()
                .getBoolean(R.bool.def_jrdfota_is_enable_download_only_when_wifi));
    }

    public static boolean isAutoDownload(Context context) {
        return settings(context).getBoolean("auto_download",
                context.getResources().getBoolean(R.bool.def_jrdfota_is_auto_download));
    }

    public static boolean isForbidDownloadwith2G(Context context) {
        // Comes from the resource alone; no user setting overrides it.
        return context.getResources().getBoolean(R.bool.def_jrdfota_forbidDownloadwith2G_enable);
    }

    /**
     * The largest package, in bytes, that may be downloaded off Wi-Fi; 0 means no limit. The
     * resource gives it in MB.
     */
    public static int getMaxWifiDownloadSize() {
        // Converts MB to bytes: a resource value of 50 gives 52,428,800, and 0 stays 0, meaning no
        // limit.
        return app().getResources().getInteger(R.integer.def_jrdfota_threshold_download_size_need_wifi)
                * 1024 * 1024;
    }

    public static int getMaxPostponeTimes(Context context) {
        return settings(context).getInt("max_postponetimes",
                context.getResources().getInteger(R.integer.def_jrdfota_auto_remind_count));
    }

    /**
     * The check interval in seconds that the day-count resource stands for, as
     * SettingsFragment.getDefaultAutoCheckVal maps it.
     */
    public static int getDefaultAutoCheckVal() {
        String days = app().getString(R.string.def_jrdfota_auto_check_interval);
        // Traced mapping: "0" gives 0, "7" gives 604800, "14" or "18" gives 1209600 and "30" gives
        // 2419200; any other string gets the one-day default of 86400.
        if (days.equals("0")) return 0;
        if (days.equals("7")) return 604800;
        if (days.equals("14") || days.equals("18")) return 1209600;
        if (days.equals("30")) return 2419200;
        return 86400;
    }

    public static void setRandomTime(String time) {
        // Stored with apply, so the write completes asynchronously.
        settings(app()).edit().putString("random_time", time).apply();
    }

    private static NetworkInfo activeNetwork(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // Null when there is no connectivity service or no active network; each caller below
        // treats null as false.
        return cm == null ? null : cm.getActiveNetworkInfo();
    }

    public static boolean isOnline(Context context) {
        NetworkInfo net = activeNetwork(context);
        return net != null && net.isConnected();
    }

    public static boolean isWifiOnline(Context context) {
        NetworkInfo net = activeNetwork(context);
        // Only a connected Wi-Fi network counts; mobile or any other type gives false.
        return net != null && net.isConnected() && net.getType() == ConnectivityManager.TYPE_WIFI;
    }

    public static boolean isRoaming(Context context) {
        NetworkInfo net = activeNetwork(context);
        // Reports roaming for the active network only.
        return net != null && net.isRoaming();
    }

    public static boolean is2GNetwork(Context context) {
        NetworkInfo net = activeNetwork(context);
        // Wi-Fi, other non-mobile types and no network are never counted as 2G.
        if (net == null || net.getType() != ConnectivityManager.TYPE_MOBILE) {
            return false;
        }
        // These five subtypes count as 2G; every other mobile subtype falls to the default and
        // gives false.
        switch (net.getSubtype()) {
            case TelephonyManager.NETWORK_TYPE_GPRS:
            case TelephonyManager.NETWORK_TYPE_EDGE:
            case TelephonyManager.NETWORK_TYPE_CDMA:
            case TelephonyManager.NETWORK_TYPE_1xRTT:
            case TelephonyManager.NETWORK_TYPE_IDEN:
                return true;
            default:
                return false;
        }
    }

    public static String getPackageSvn() {
        return FotaPref.getInstance(app()).getString("package_svn", "");
    }

    public static long getPackageSize() {
        // FotaCheckService stores the size as a decimal string; "0" is used when no check has
        // stored one.
        return Long.parseLong(FotaPref.getInstance(app()).getString("package_size", "0"));
    }

    public static String formatSize(long bytes) {
        if (bytes < 1024 * 1024) {
            // 1536 bytes gives "1.5" with the kb string; 3145728 bytes reaches the next branch and
            // gives "3.0" with the mb string.
            return String.format("%.1f %s", bytes / 1024f, app().getString(R.string.kb));
        }
        return String.format("%.1f %s", bytes / (1024f * 1024f), app().getString(R.string.mb));
    }

    public static int percentFrom(long done, long total) {
        // A total of 0 returns 0 rather than dividing by zero. Integer division truncates, so 512
        // of 2048 gives 25 and 2047 of 2048 gives 99.
        return total == 0 ? 0 : (int) (100 * done / total);
    }

    /**
     * A folder on the mounted storage that holds the package and keeps the reserve free, or one of
     * "no_available_storage" (no storage), "storage_not_available" (not mounted) and
     * "storage_space_not_enough".
     */
    public static String chooseSaveLocation(Context context, DownloadTask task) {
        String state = Environment.getExternalStorageState();
        // Removed, badly removed or unknown storage counts as absent; any other state that is not
        // fully mounted, read-only included, counts as not available.
        if (Environment.MEDIA_REMOVED.equals(state) || Environment.MEDIA_BAD_REMOVAL.equals(state)
                || Environment.MEDIA_UNKNOWN.equals(state)) {
            return "no_available_storage";
        }
        if (!Environment.MEDIA_MOUNTED.equals(state)) {
            return "storage_not_available";
        }
        File root = Environment.getExternalStorageDirectory();
        StatFs statfs = new StatFs(root.getPath());
        // Free bytes minus the reserve: 4096-byte blocks times 51200 available is 200 MiB, which
        // leaves 170 MiB after the 30 MiB reserve.
        long free = statfs.getBlockSizeLong() * statfs.getAvailableBlocksLong() - STORAGE_RESERVE;
        // Only the first file's size is compared, and it must be strictly smaller: a 170 MiB
        // package with 170 MiB left is refused.
        if (free <= task.getUpdateInfo().mFiles.get(0).mFileSize) {
            return "storage_space_not_enough";
        }
        // The folder is not created here; makeUpdateFolder creates it and records it.
        return new File(root, "fota").getPath();
    }

    public static void makeUpdateFolder(String folder) {
        new File(folder).mkdirs();
        // Recorded so that updateZip and clearUpdateFolder later resolve the same folder.
        FotaPref.getInstance(app()).setString("path_saving_update_package", folder);
    }

    public static File updateZip() {
        return new File(FotaPref.getInstance(app()).getString("path_saving_update_package", ""),
                UPDATE_ZIP);
    }

    public static void clearUpdateFolder() {
        String folder = FotaPref.getInstance(app()).getString("path_saving_update_package", "");
        // Nothing is deleted when no folder has been recorded.
        if (!TextUtils.isEmpty(folder)) {
            deleteFolder(new File(folder));
        }
    }

    public static void clearLogFolder() {
        deleteFolder(AppCrashHandler.logFolder(app()));
    }

    private static void deleteFolder(File folder) {
        // listFiles returns null for a plain file or a missing path, which ends the recursion.
        // Children go first because a non-empty directory cannot be deleted, and failed deletes
        // are ignored.
        File[] files = folder.listFiles();
        if (files != null) {
            for (File f : files) {
                deleteFolder(f);
            }
        }
        folder.delete();
    }

    private static File statusFile() {
        return new File(app().getFilesDir(), "update_status");
    }

    /**
     * The status file's content, or "" when there is none.
     */
    public static String getStatus() {
        File file = statusFile();
        // A missing file reads as ""; only the first line is used, trimmed, so a trailing newline
        // still matches the status constants.
        if (!FileUtil.isFileExists(file.getPath())) {
            return "";
        }
        try (FileReader reader = new FileReader(file)) {
            List<String> lines = FileUtil.readLines(reader);
            return lines.isEmpty() ? "" : lines.get(0).trim();
        } catch (IOException e) {
            FotaLog.w(TAG, "getStatus " + e.getMessage());
            return "";
        }
    }

    public static void setStatus(String status) {
        // FileWriter truncates the file, so it holds only the latest status.
        try (FileWriter writer = new FileWriter(statusFile())) {
            writer.write(status);
        } catch (IOException e) {
            FotaLog.w(TAG, "setStatus " + e.getMessage());
        }
    }

    /**
     * Done once recovery has replaced the started mark with its result.
     */
    public static boolean isUpdateDone(String status) {
        // Both the started mark and "" give false; only a result written afterwards counts.
        return STATUS_UPDATE_SUCCESS.equals(status) || STATUS_UPDATE_FAILED.equals(status);
    }

    public static boolean isUpdateSuccess(String status) {
        return STATUS_UPDATE_SUCCESS.equals(status);
    }

    public static void clearStatus() {
        // Deleting a file that is not there just returns false, which is ignored.
        statusFile().delete();
    }

    /**
     * Repeats an automatic check every intervalMs; an interval of 0 or less cancels it.
     */
    public static void scheduleUpdateService(Context context, long intervalMs) {
        Intent intent = new Intent(context, FotaCheckService.class);
        // These literals must match FotaCheckService.ACTION_CHECK and CHECK_TYPE_AUTO, which that
        // service tests to treat the check as scheduled.
        intent.setAction("com.ralsadex.fota.action.CHECK");
        intent.putExtra("check_type", "1");
        // The same request code and intent give the same PendingIntent on each call, so cancel
        // removes the alarm set earlier and FLAG_UPDATE_CURRENT refreshes its extras.
        PendingIntent pi = PendingIntent.getService(context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        am.cancel(pi);
        if (intervalMs > 0) {
            // The first check runs one interval from now and then once per interval; RTC_WAKEUP
            // wakes the device for it. For example, 86400000 ms gives one check a day.
            am.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + intervalMs,
                    intervalMs, pi);
        }
    }

    public static void cancelNotification(Context context) {
        NotificationManager nm = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification id is this resource id's int value, so only a notification posted under
        // that same id is cancelled.
        nm.cancel(R.string.notification_title_update_downloading);
    }
}
