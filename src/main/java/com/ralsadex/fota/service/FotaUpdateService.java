package com.ralsadex.fota.service;

import android.app.IntentService;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.RecoverySystem;
import android.support.v4.content.LocalBroadcastManager;

import com.ralsadex.fota.R;
import com.ralsadex.fota.downloadengine.DownloadEngine;
import com.ralsadex.fota.downloadengine.DownloadTask;
import com.ralsadex.fota.utils.FotaLog;
import com.ralsadex.fota.utils.FotaPref;
import com.ralsadex.fota.utils.FotaUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Installs the downloaded package (DO_UPDATE): refuses on a low battery or a rooted device,
 * verifies the package's SHA-1 against the update info, marks the update as started and hands the
 * package to recovery, which reboots the device. Each outcome goes out as a local broadcast.
 */
public class FotaUpdateService extends IntentService {
    private static final String TAG = FotaUpdateService.class.getSimpleName();
    public static final String ACTION_DO_UPDATE = "com.ralsadex.fota.action.DO_UPDATE";
    public static final String ACTION_BATTERY_TOO_LOW = "com.ralsadex.fota.action.BATTERY_TOO_LOW";
    public static final String ACTION_DEVICE_ROOTED = "com.ralsadex.fota.action.DEVICE_ROOTED";
    /** The lowest battery level, in percent, at which an update may start. */
    public static final int MIN_BATTERY_LEVEL = 30;

    public FotaUpdateService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || !ACTION_DO_UPDATE.equals(intent.getAction())) {
            return;
        }
        // A null receiver returns the sticky battery intent without registering anything.
        Intent battery = registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        // Integer percent: level 29 of scale 100 gives 29 and refuses, as does 299 of 1000. With
        // no sticky intent the check is skipped.
        if (battery != null && 100 * battery.getIntExtra(BatteryManager.EXTRA_LEVEL, 0)
                / battery.getIntExtra(BatteryManager.EXTRA_SCALE, 100) < MIN_BATTERY_LEVEL) {
            sendLocalBroadCast(ACTION_BATTERY_TOO_LOW);
            return;
        }
        // A build may allow rooted devices through this resource; only then is the su lookup
        // skipped.
        if (!getResources().getBoolean(R.bool.def_jrdfota_root_upgrade) && isRooted()) {
            sendLocalBroadCast(ACTION_DEVICE_ROOTED);
            return;
        }
        // Sent before hashing, which can take a while on a large file.
        sendLocalBroadCast(DownloadService.ACTION_VERIFY_PACKAGE);
        DownloadEngine engine = DownloadEngine.getInstance();
        engine.init(this);
        DownloadTask task = engine.findDownloadTaskByTaskId(
                FotaPref.getInstance(this).getString("download_id", ""));
        File zip = FotaUtil.updateZip();
        // The comparison ignores case, so an upper-case checksum still matches sha1()'s lower-case
        // hex.
        if (task == null || !task.getUpdateInfo().mFiles.get(0).mCheckSum.equalsIgnoreCase(sha1(zip))) {
            FotaLog.w(TAG, "package verify failed: " + zip);
            sendLocalBroadCast(DownloadService.ACTION_PACKAGE_VERIFY_FAILED);
            // A bad package can't be installed: it is removed with the task, as a reset does.
            startService(new Intent(this, DownloadService.class)
                    .setAction(DownloadService.ACTION_RESET_STATUS));
            return;
        }
        sendLocalBroadCast(DownloadService.ACTION_PACKAGE_VERIFIED);
        // Marked before installPackage, which reboots on success and does not return; recovery
        // replaces the mark with its result.
        FotaUtil.setStatus(FotaUtil.STATUS_UPDATE_STARTED);
        try {
            RecoverySystem.installPackage(this, zip);
        } catch (IOException e) {
            FotaLog.w(TAG, "installPackage " + e.getMessage());
            // Recovery never got the package, so the mark is removed.
            FotaUtil.clearStatus();
        }
    }

    private static boolean isRooted() {
        // Only these two paths are looked at.
        return new File("/system/bin/su").exists() || new File("/system/xbin/su").exists();
    }

    /**
     * The file's SHA-1 in lower-case hex, or "" when it can't be read.
     */
    private static String sha1(File file) {
        try (InputStream in = new FileInputStream(file)) {
            MessageDigest digest = MessageDigest.getInstance("SHA-1");
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                digest.update(buffer, 0, count);
            }
            StringBuilder sb = new StringBuilder();
            for (byte b : digest.digest()) {
                // Two digits per byte, zero-padded: byte 0x0a gives "0a".
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (IOException | NoSuchAlgorithmException e) {
            return "";
        }
    }

    private void sendLocalBroadCast(String action) {
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(new Intent(action));
    }
}
