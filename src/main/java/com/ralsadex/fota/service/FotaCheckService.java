package com.ralsadex.fota.service;

import android.app.IntentService;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.ralsadex.fota.DialogActivity;
import com.ralsadex.fota.FotaApp;
import com.ralsadex.fota.FotaClientActivity;
import com.ralsadex.fota.downloadengine.DownloadEngine;
import com.ralsadex.fota.downloadengine.DownloadTask;
import com.ralsadex.fota.misc.State;
import com.ralsadex.fota.misc.UpdatePackageInfo;
import com.ralsadex.fota.utils.FotaLog;
import com.ralsadex.fota.utils.FotaPref;
import com.ralsadex.fota.utils.FotaUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Asks the FOTA server, on the IntentService worker thread, whether a newer package exists for
 * this device's CU reference and version. A package found is stored as a CHECKED DownloadTask
 * (with its id, change log, version and size in FotaPref); a task already stored for it and still
 * named by FotaPref's "download_id" is left as it is. A manual check (check_type "2", from
 * FotaClientActivity) always ends with the local broadcast UPDATE_CHECK_FINISHED; a scheduled one
 * (check_type "1", from the alarm FotaUtil.scheduleUpdateService sets) downloads or prompts by
 * itself when the main screen is not shown. With auto-download on, an update the download rules
 * allow is downloaded at once either way.
 */
public class FotaCheckService extends IntentService {
    private static final String TAG = FotaCheckService.class.getSimpleName();

    public static final String ACTION_CHECK = "com.ralsadex.fota.action.CHECK";
    public static final String ACTION_UPDATE_CHECK_FINISHED = "com.ralsadex.fota.action.UPDATE_CHECK_FINISHED";
    public static final String EXTRA_CHECK_TYPE = "check_type";
    public static final String EXTRA_CHECK_RESULT = "check_result";
    /**
     * These are strings because they go into the check URL as the cktp parameter.
     */
    public static final String CHECK_TYPE_AUTO = "1";
    public static final String CHECK_TYPE_MANUAL = "2";

    /** The codes FotaClientActivity.checkFinished reads. */
    public static final int RESULT_UPDATE_FOUND = 0;
    public static final int RESULT_UP_TO_DATE = 1;
    public static final int RESULT_VERSION_NOT_FOUND = 2;
    public static final int RESULT_NO_CONNECTION = 3;
    public static final int RESULT_WIFI_REQUIRED = 4;
    public static final int RESULT_ROAMING = 5;
    public static final int RESULT_SIZE_LIMIT = 6;

    /**
     * True from the start request until the check has an answer; FotaClientActivity reads it to
     * avoid firing a second check.
     */
    public static volatile boolean isChecking = false;

    /** The id of the task the last check found, "" when it found none. */
    private String mTaskId = "";
    private DownloadTask mTask;

    public FotaCheckService() {
        super(TAG);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Set on the main thread as the request arrives, before the queued work runs, so the
        // screen sees it at once.
        isChecking = true;
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Both are set on every path that leaves the try without returning; an early return sends
        // no result at all.
        String type;
        int result;
        try {
            if (intent == null || !ACTION_CHECK.equals(intent.getAction())) {
                return;
            }
            // Anything other than "2", a missing extra included, counts as a scheduled check.
            type = CHECK_TYPE_MANUAL.equals(intent.getStringExtra(EXTRA_CHECK_TYPE))
                    ? CHECK_TYPE_MANUAL : CHECK_TYPE_AUTO;
            if (CHECK_TYPE_AUTO.equals(type)) {
                // Only scheduled checks obey the check-over-Wi-Fi-only setting; a manual check
                // uses any network.
                if (FotaUtil.isCheckWifiOnly(this) && !FotaUtil.isWifiOnline(this)) {
                    FotaLog.d(TAG, "scheduled check skipped: check over Wi-Fi only, no Wi-Fi");
                    return;
                }
                // NetworkReceiver.checkExpiredTime reads it.
                PreferenceManager.getDefaultSharedPreferences(this).edit()
                        .putLong("pref_last_auto_update_check", System.currentTimeMillis())
                        .apply();
            }
            result = check(type);
        } finally {
            // Cleared before the result goes out, so the screen may check again at once.
            isChecking = false;
        }
        FotaLog.d(TAG, "check type " + type + " result " + result + " task " + mTaskId);
        // A manual result always reaches the screen. A scheduled one goes through
        // onScheduledCheckDone, which may stay silent.
        if (CHECK_TYPE_MANUAL.equals(type)) {
            sendResult(result);
        } else {
            onScheduledCheckDone(result);
        }
    }

    /**
     * GET {server}/check?curef=C&fv=V&cktp=T: 200 an update (stored here), 204 up to date, 404
     * unknown CU reference or version; anything else, or no answer, counts as no connection.
     */
    private int check(String type) {
        // Reset first, so an early return never reports the previous check's task.
        mTaskId = "";
        mTask = null;
        if (!FotaUtil.isOnline(this)) {
            FotaLog.d(TAG, "check: no network");
            return RESULT_NO_CONNECTION;
        }
        String updateJson;
        String downloadJson;
        UpdatePackageInfo info;
        try {
            // Each parameter is URL-encoded, and a null value is sent empty.
            String url = FotaUtil.serverUrl(this) + "/check?curef=" + encode(FotaUtil.getCuref())
                    + "&fv=" + encode(FotaUtil.currentVersion()) + "&cktp=" + encode(type);
            FotaLog.v(TAG, "check url: " + url);
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            // 30 s each for connect and read. A timeout is an IOException and so ends as no
            // connection.
            conn.setConnectTimeout(30000);
            conn.setReadTimeout(30000);
            String body;
            try {
                // Throws on an unreachable host; the catch below turns that into no connection.
                int code = conn.getResponseCode();
                FotaLog.d(TAG, "check answer: " + code);
                if (code == HttpURLConnection.HTTP_NO_CONTENT) {
                    return RESULT_UP_TO_DATE;
                } else if (code == HttpURLConnection.HTTP_NOT_FOUND) {
                    return RESULT_VERSION_NOT_FOUND;
                } else if (code != HttpURLConnection.HTTP_OK) {
                    return RESULT_NO_CONNECTION;
                }
                body = read(conn.getInputStream());
            } finally {
                // Runs on every return, including the early ones for 204 and 404.
                conn.disconnect();
            }
            // getAsJsonObject throws IllegalStateException when the body is not an object, which
            // is why the catch lists it.
            JsonObject answer = JsonParser.parseString(body).getAsJsonObject();
            if (!answer.has("updateInfo") || !answer.has("downloadInfo")) {
                throw new JsonParseException("updateInfo or downloadInfo missing");
            }
            // Both parts are kept as raw JSON text, which the task stores and parses again on
            // demand.
            updateJson = answer.get("updateInfo").toString();
            downloadJson = answer.get("downloadInfo").toString();
            info = new Gson().fromJson(updateJson, UpdatePackageInfo.class);
            // storeTask reads mSvn and the first file, so an answer without them is rejected here.
            if (info.mSvn == null || info.mFiles == null || info.mFiles.isEmpty()) {
                throw new JsonParseException("no version or no file in updateInfo");
            }
        } catch (IOException | JsonParseException | IllegalStateException e) {
            FotaLog.w(TAG, "check failed: " + e);
            return RESULT_NO_CONNECTION;
        }
        // Stored before the rules run, so a check blocked by Wi-Fi, size or roaming still records
        // the package.
        storeTask(info, updateJson, downloadJson);
        return downloadRule();
    }

    /**
     * The task id is the CU reference and the new version, so a check that finds the same package
     * again finds its task and leaves it (and its progress) alone while "download_id" names it.
     * After a reset or a finished update, which clear that setting, the package is a new task.
     */
    private void storeTask(UpdatePackageInfo info, String updateJson, String downloadJson) {
        // Only the first file's size counts as the package size.
        long size = info.mFiles.get(0).mFileSize;
        // Example: CU reference "AB12" and version "v3" give the id "AB12_v3".
        String taskId = FotaUtil.getCuref() + "_" + info.mSvn;
        DownloadEngine engine = DownloadEngine.getInstance();
        engine.init(this);
        // The stored task is looked up only while download_id still names this id; otherwise a new
        // CHECKED task is saved.
        DownloadTask task = taskId.equals(FotaPref.getInstance(this).getString("download_id", ""))
                ? engine.findDownloadTaskByTaskId(taskId) : null;
        if (task == null) {
            task = new DownloadTask();
            task.setId(taskId);
            task.setState(State.CHECKED.name());
            task.setUpdateInfoJson(updateJson);
            task.setDownlaodInfoJson(downloadJson);
            // The total comes from the check answer; the download fills in the current bytes.
            task.setTotalBytes(size);
            engine.saveDownloadTask(task);
        } else {
            FotaLog.d(TAG, "task " + taskId + " already stored, state " + task.getState());
        }
        // Written for every update found, so the screens show the latest change log, version and
        // size even for a kept task.
        FotaPref pref = FotaPref.getInstance(this);
        pref.setString("download_id", taskId);
        pref.setString("package_desc", info.mDescription);
        pref.setString("package_svn", info.mSvn);
        // Kept as a string. FotaUtil.getPackageSize parses it back, and downloadRule reads it
        // right after this call.
        pref.setString("package_size", String.valueOf(size));
        mTaskId = taskId;
        mTask = task;
    }

    /**
     * The rules, in their order, of DialogActivity.startDownload: Wi-Fi only needs Wi-Fi; off
     * Wi-Fi the package must fit a nonzero size limit, then the device must not roam. (Its
     * no-network rule is met: the server just answered.)
     */
    private int downloadRule() {
        // Wi-Fi only decides alone: on Wi-Fi the size and roaming rules are skipped.
        if (FotaUtil.isDownloadWifiOnly(this)) {
            return FotaUtil.isWifiOnline(this) ? RESULT_UPDATE_FOUND : RESULT_WIFI_REQUIRED;
        }
        if (!FotaUtil.isWifiOnline(this)) {
            int max = FotaUtil.getMaxWifiDownloadSize();
            // Example: a 100 MB limit and a 150 MB package give RESULT_SIZE_LIMIT. A limit of 0
            // never blocks.
            if (max != 0 && max < FotaUtil.getPackageSize()) {
                return RESULT_SIZE_LIMIT;
            } else if (FotaUtil.isRoaming(this)) {
                return RESULT_ROAMING;
            }
        }
        return RESULT_UPDATE_FOUND;
    }

    /**
     * Only a package not yet being downloaded (task still CHECKED) is offered. With the main
     * screen shown, the screen is told when it sits in IDLE; otherwise the download starts at once
     * when auto-download allows it, else DialogActivity asks (Download / Ignore).
     */
    private void onScheduledCheckDone(int result) {
        // A task that is already past CHECKED is not announced again.
        if (mTask == null || !State.CHECKED.name().equals(mTask.getState())) {
            return;
        }
        // A shown screen handles the result itself. It is told only when IDLE, so a screen that is
        // busy is not interrupted.
        if (FotaApp.getApp().isMainActivityActive()) {
            if (FotaClientActivity.mState == State.IDLE) {
                sendResult(result);
            }
        } else if (!autoDownload(result)) {
            FotaLog.d(TAG, "scheduled check: prompt for " + mTaskId);
            Intent i = new Intent(this, DialogActivity.class);
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            i.putExtra(DialogActivity.EXTRA_DIALOG_TYPE, 1);
            i.putExtra(DownloadService.EXTRA_DOWNLOAD_TASK_ID, mTaskId);
            startActivity(i);
        }
    }

    /**
     * With auto-download on, an update the rules allow and not yet under way is downloaded at
     * once; the main screen, told of it, waits in PREPARE. True when the download was started.
     */
    private boolean autoDownload(int result) {
        // The state is tested again because sendResult calls this for manual checks too.
        if (result != RESULT_UPDATE_FOUND || !FotaUtil.isAutoDownload(this)
                || !State.CHECKED.name().equals(mTask.getState())) {
            return false;
        }
        FotaLog.d(TAG, "auto download " + mTaskId);
        Intent i = new Intent(this, DownloadService.class);
        i.setAction(DownloadService.ACTION_START_DOWNLOAD);
        i.putExtra(DownloadService.EXTRA_DOWNLOAD_TASK_ID, mTaskId);
        startService(i);
        return true;
    }

    private void sendResult(int result) {
        Intent i = new Intent(ACTION_UPDATE_CHECK_FINISHED);
        i.putExtra(EXTRA_CHECK_RESULT, result);
        i.putExtra(DownloadService.EXTRA_DOWNLOAD_TASK_ID, mTaskId);
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(i);
        // A manual check can also start the download, under the same conditions as a scheduled
        // one.
        autoDownload(result);
    }

    private static String encode(String s) throws UnsupportedEncodingException {
        // UTF-8 is always supported by Java, so the declared exception does not occur with this
        // name.
        return URLEncoder.encode(s == null ? "" : s, "UTF-8");
    }

    private static String read(InputStream in) throws IOException {
        // The stream is closed even on a read error. Bytes are decoded only once all are read, so
        // characters split across buffers stay whole.
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            while ((n = in.read(buf)) != -1) {
                out.write(buf, 0, n);
            }
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }
}
