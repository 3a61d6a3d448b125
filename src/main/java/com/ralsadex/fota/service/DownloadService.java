/*
 * Runs one update-package download through the shared DownloadEngine. It turns start, pause,
 * resume, reset and check commands into engine calls, and turns engine callbacks into local
 * broadcasts and a status-bar notification. Each command first reloads the current task from the
 * "download_id" preference and then branches on the action; a start picks and pre-allocates a save
 * location before handing the task to the engine. The static bPrepare flag is raised just before a
 * start, resume or pause request reaches the engine, and every listener callback except cancel
 * lowers it; while it is raised, new commands are dropped. mCurrentTask is shared by command
 * handling, the engine callbacks and the reset runnable, which runs on its own thread.
 */
package com.ralsadex.fota.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.ralsadex.fota.DialogActivity;
import com.ralsadex.fota.FotaApp;
import com.ralsadex.fota.FotaClientActivity;
import com.ralsadex.fota.R;
import com.ralsadex.fota.downloadengine.DownloadEngine;
import com.ralsadex.fota.downloadengine.DownloadListener;
import com.ralsadex.fota.downloadengine.DownloadTask;
import com.ralsadex.fota.misc.State;
import com.ralsadex.fota.utils.AlarmUtil;
import com.ralsadex.fota.utils.FotaLog;
import com.ralsadex.fota.utils.FotaPref;
import com.ralsadex.fota.utils.FotaUtil;
import com.ralsadex.fota.utils.ReportUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;

public class DownloadService extends Service {
    private static final String TAG = DownloadService.class.getSimpleName();
    /**
     * Task the commands act on. It is reloaded from the "download_id" preference when null or when
     * its id no longer matches, replaced by most engine callbacks, and set to null by the reset
     * runnable and by onDownloadCanceled.
     */
    DownloadTask mCurrentTask;
    /**
     * Raised before a request goes to the engine and lowered by the listener's callbacks, so
     * onStartCommand ignores any command that arrives between a request and the engine's first
     * answer; being static, it outlives a single service instance.
     */
    public static boolean bPrepare = false;

    /**
     * onStartCommand handles START_DOWNLOAD, PAUSE_DOWNLOAD, RESUME_DOWNLOAD, RESET_STATUS and
     * CHECK_NEED_RESUME; many of the other actions here are the names of local broadcasts this
     * service sends to report progress and outcome.
     */
    public static final String ACTION_START_DOWNLOAD = "com.ralsadex.fota.action.START_DOWNLOAD";
    public static final String ACTION_PAUSE_DOWNLOAD = "com.ralsadex.fota.action.PAUSE_DOWNLOAD";
    public static final String ACTION_RESUME_DOWNLOAD = "com.ralsadex.fota.action.RESUME_DOWNLOAD";
    public static final String ACTION_RESET_STATUS = "com.ralsadex.fota.action.RESET_STATUS";
    public static final String ACTION_STATUS_RESET = "com.ralsadex.fota.action.STATUS_RESET";
    public static final String ACTION_PACKAGE_VERIFY_FAILED = "com.ralsadex.fota.action.PACKAGE_VERIFY_FAILED";
    public static final String ACTION_STORAGE_NOT_FOUND = "com.ralsadex.fota.action.STORAGE_NOT_FOUND";
    public static final String ACTION_DOWNLOAD_STARTED = "com.ralsadex.fota.action.DOWNLOAD_STARTED";
    public static final String ACTION_DOWNLOAD_PAUSED = "com.ralsadex.fota.action.DOWNLOAD_PAUSED";
    public static final String ACTION_DOWNLOAD_COMPLETE = "com.ralsadex.fota.action.DOWNLOAD_COMPLETE";
    public static final String ACTION_PACKAGE_VERIFIED = "com.ralsadex.fota.action.PACKAGE_PACKAGE_VERIFIED";
    public static final String ACTION_PUBLISH_PROGRESS = "com.ralsadex.fota.action.PUBLISH_PROGRESS";
    public static final String ACTION_STORAGE_NOT_ENOUGH = "com.ralsadex.fota.action.STORAGE_NOT_ENOUGH";
    public static final String ACTION_DOWNLOAD_FAILED = "com.ralsadex.fota.action.DOWNLOAD_FAILED";
    public static final String ACTION_DOWNLOAD_FAILED_NETWORK_KO = "com.ralsadex.fota.action.DOWNLOAD_FAILED_NETWORK_KO";
    public static final String ACTION_VERIFY_PACKAGE = "com.ralsadex.fota.action.VERIFY_PACKAGE";
    /**
     * PROGRESS carries the 0 to 100 percentage, SIZE and TOTAL_SIZE the task's current and total
     * byte counts, and TASK_ID the task id given to the install dialog and to a rescheduled start.
     */
    public static final String EXTRA_DOWNLOAD_TASK_ID = "download_task_id";
    public static final String EXTRA_DOWNLOAD_PROGRESS = "download_progress";
    public static final String EXTRA_DOWNLOAD_SIZE = "download_size";
    public static final String EXTRA_DOWNLOAD_TOTAL_SIZE = "download_total_size";
    public static final String ACTION_ERROR_HAPPENED = "com.ralsadex.fota.action.ERROR_HAPPENED";
    public static final String ACTION_NOTIFICATION_PAUSE_DOWNLOAD = "com.ralsadex.fota.action.NOTIFICATION_PAUSE_DOWNLOAD";
    public static final String ACTION_NOTIFICATION_RESUME_DOWNLOAD = "com.ralsadex.fota.action.NOTIFICATION_RESUME_DOWNLOAD";
    public static final String ACTION_CHECK_NEED_RESUME = "com.ralsadex.fota.action.CHECK_NEED_RESUME";
    public static final String EXTRA_CHECK_NEED_RESUME_FROM_BOOT = "from_boot";
    public static final String ACTION_TASK_MISSING = "com.ralsadex.fota.action.TASK_MISSING";

    /**
     * Wipes all download state. It reads the task id, deletes the update and log folders, clears
     * every preference, asks the engine to cancel the task if one is found (else broadcasts
     * STATUS_RESET itself), then drops the notification and the postpone alarm. It is always
     * started on a new thread because it deletes folders.
     */
    private Runnable mResetTask = new Runnable() {
        @Override
        public void run() {
            DownloadEngine downloadEngine = DownloadEngine.getInstance();
            downloadEngine.init(DownloadService.this);
            // The id must be read before the preferences are cleared below; afterwards the lookup
            // would get the empty default and the engine task would never be cancelled.
            String taskId = FotaPref.getInstance(DownloadService.this).getString("download_id", "");
            FotaUtil.clearUpdateFolder();
            FotaUtil.clearLogFolder();
            FotaPref.getInstance(getApplicationContext()).clear();
            if (!TextUtils.isEmpty(taskId)) {
                mCurrentTask = downloadEngine.findDownloadTaskByTaskId(taskId);
            }
            // The listener passed here is where the engine reports the cancel; its
            // onDownloadCanceled sends STATUS_RESET, so that broadcast comes from that path or the
            // else branch.
            if (mCurrentTask != null) {
                // cancel in engine
                downloadEngine.cancelDownloadTask(mCurrentTask, mDownloadListener);
            } else {
                sendLocalBroadCast(ACTION_STATUS_RESET);
            }
            // With the field cleared and the preferences empty, the next onStartCommand looks up
            // the empty id and keeps the task null.
            mCurrentTask = null;
            FotaUtil.cancelNotification(getApplicationContext());

            AlarmUtil alarm = new AlarmUtil(getApplicationContext());
            alarm.cancelPostponeAlarm();
        }
    };

    /**
     * Translates engine callbacks into broadcasts and notifications. mProgress holds the last
     * published percentage; it is volatile because callbacks arrive on the engine's thread while
     * other threads may read it.
     */
    private DownloadListener mDownloadListener = new DownloadListener() {
        private volatile int mProgress = 0;

        @Override
        public void onDownloadUpdated(DownloadTask task) {
            bPrepare = false;
            FotaLog.v(TAG, "onDownloadUpdated mProgress:" + mProgress + ", FotaClientActivity.mState: "
                    + FotaClientActivity.mState);
            // Once 100% is reached and the client screen's state is VERIFIED, further byte updates
            // are ignored, so they cannot put a progress notification back over the result.
            if (mProgress != 100 || FotaClientActivity.mState != State.VERIFIED) {
                mCurrentTask = task;
                FotaLog.v(TAG, "onDownloadUpdated current bytes:" + task.getCurrentBytes());
                FotaLog.v(TAG, "TotalSize:" + task.getTotalBytes());
                // Multiplying before the integer division keeps whole percents: 52,428,800 of
                // 209,715,200 bytes gives 5,242,880,000 / 209,715,200 = 25.
                int p = (int) (100 * task.getCurrentBytes() / task.getTotalBytes());
                // Broadcast and notification go out only when the whole percentage changes, for
                // example from 25 to 26, which limits them to about one per percent.
                if (p != mProgress) {
                    // progress never goes backwards
                    if (mProgress <= p) {
                        mProgress = p;
                    }
                    // If p fell below mProgress, the broadcast still goes out but carries the
                    // higher stored percentage alongside the current byte counts.
                    Intent i = new Intent(ACTION_PUBLISH_PROGRESS);
                    i.putExtra(EXTRA_DOWNLOAD_PROGRESS, mProgress);
                    i.putExtra(EXTRA_DOWNLOAD_SIZE, task.getCurrentBytes());
                    i.putExtra(EXTRA_DOWNLOAD_TOTAL_SIZE, task.getTotalBytes());
                    sendLocalBroadCast(i);
                    // At 100 the notification switches to the completion text; onDownloadSuccessed
                    // posts it again under the same notification id.
                    if (mProgress == 100) {
                        showDownloadCompleteNotification(R.string.notification_msg_download_complete);
                    } else {
                        DownloadService.this.showDownloadingNotification(ACTION_PAUSE_DOWNLOAD, mProgress);
                    }
                }
            }
        }

        // Broadcasts completion, replaces the progress notification with the completion one,
        // reports the operation with fixed codes, then either starts installing or asks the user,
        // as checkAutoInstall decides.
        @Override
        public void onDownloadSuccessed(DownloadTask task) {
            bPrepare = false;
            mCurrentTask = task;
            sendLocalBroadCast(ACTION_DOWNLOAD_COMPLETE);
            FotaUtil.cancelNotification(getApplicationContext());
            DownloadService.this.showDownloadCompleteNotification(R.string.notification_msg_download_complete);
            ReportUtil.sendUserOperation(getApplicationContext(), "1000",
                    "999");
            checkAutoInstall(task);
        }

        // Seeds mProgress from the bytes already on disk, so a start at 40% keeps reporting from
        // 40 and later updates at the same percent are skipped. Clearing the paused reason matters
        // because checkNeedResume refuses to auto-resume only for reason 3.
        @Override
        public void onDownloadStart(DownloadTask task) {
            bPrepare = false;
            mCurrentTask = task;
            mProgress = (int) (100 * task.getCurrentBytes() / task.getTotalBytes());
            Intent i = new Intent(ACTION_DOWNLOAD_STARTED);
            i.putExtra(DownloadService.EXTRA_DOWNLOAD_SIZE, task.getCurrentBytes());
            i.putExtra(DownloadService.EXTRA_DOWNLOAD_TOTAL_SIZE, task.getTotalBytes());
            sendLocalBroadCast(i);
            DownloadService.this.showDownloadingNotification(ACTION_PAUSE_DOWNLOAD, mProgress);
            mCurrentTask.setPausedReason(0);

        }

        // Records the task only; a retry produces no broadcast or notification.
        @Override
        public void onDownloadRetry(DownloadTask task) {
            bPrepare = false;
            mCurrentTask = task;
        }

        // Mirrors onDownloadStart and sends the same DOWNLOAD_STARTED broadcast, so receivers
        // cannot tell a fresh start from a resume.
        @Override
        public void onDownloadResumed(DownloadTask task) {
            bPrepare = false;
            mProgress = (int) (100 * task.getCurrentBytes() / task.getTotalBytes());
            mCurrentTask = task;
            FotaLog.v(TAG, "onDownloadResumed");
            Intent i = new Intent(ACTION_DOWNLOAD_STARTED);
            i.putExtra(DownloadService.EXTRA_DOWNLOAD_SIZE, task.getCurrentBytes());
            i.putExtra(DownloadService.EXTRA_DOWNLOAD_TOTAL_SIZE, task.getTotalBytes());
            sendLocalBroadCast(i);
            DownloadService.this.showDownloadingNotification(ACTION_PAUSE_DOWNLOAD, mProgress);
            mCurrentTask.setPausedReason(0);

        }

        // mProgress is recomputed from the bytes on disk so the paused notification shows the true
        // percent.
        @Override
        public void onDownloadPaused(DownloadTask task) {
            bPrepare = false;
            mCurrentTask = task;
            mProgress = (int) (100 * task.getCurrentBytes() / task.getTotalBytes());

            // Reasons 1 and 2 show a network or server toast through showToast, since this runs on
            // the engine thread; reason 3, set by a user pause, and any other reason stay silent.
            switch (task.getPausedReason()) {
                case 1:
                    showToast(R.string.show_network_ko_for_download);
                    break;
                case 2:
                    showToast(R.string.show_server_ko_for_download);
                    break;
                case 3:
                    break;
                default:
                    break;
            }
            FotaLog.d(TAG, "onDownloadPaused");
            sendLocalBroadCast(ACTION_DOWNLOAD_PAUSED);
            DownloadService.this.showDownloadingNotification(ACTION_RESUME_DOWNLOAD, mProgress);
        }

        // Reasons 1 and 2 report a network failure and 5 a storage shortage, leaving the task, its
        // partial file and the preferences in place. Any other reason reports a plain failure and
        // starts a full reset, which deletes the update folder and clears every preference.
        @Override
        public void onDownloadFailed(DownloadTask task) {
            bPrepare = false;
            mCurrentTask = task;
            Log.v("test", "onDownloadFailed" + task.getPausedReason());
            // Passing the failure string makes showDownloadCompleteNotification add the
            // network_warning extra and make the notification dismissible.
            DownloadService.this.showDownloadCompleteNotification(R.string.notification_msg_download_failed);
            if (task.getPausedReason() == 1
                    || task.getPausedReason() == 2) {
                sendLocalBroadCast(ACTION_DOWNLOAD_FAILED_NETWORK_KO);
            } else if (task.getPausedReason() == 5) {
                sendLocalBroadCast(ACTION_STORAGE_NOT_ENOUGH);
            } else {
                sendLocalBroadCast(ACTION_DOWNLOAD_FAILED);
                new Thread(mResetTask).start();
            }
        }

        @Override
        public void onDownloadCanceled(DownloadTask task) {
            // The reset has cleared the task; a progress notification the cancelled thread posted
            // after the reset's own cancel goes too.
            mCurrentTask = null;
            FotaUtil.cancelNotification(getApplicationContext());
            sendLocalBroadCast(ACTION_STATUS_RESET);
        }

    };

    /**
     * Engine callbacks come on the download thread, which has no looper for a toast.
     */
    private void showToast(final int resId) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getApplicationContext(), resId, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * A true auto-install preference starts FotaUpdateService with the DO_UPDATE action; otherwise
     * the install dialog is shown for this task.
     */
    private void checkAutoInstall(DownloadTask task) {
        FotaPref pref = FotaPref.getInstance(getApplicationContext());
        boolean autoInstall = pref.getAutoInstall();
        if (autoInstall) {
            Intent i = new Intent(this, FotaUpdateService.class);
            i.setAction("com.ralsadex.fota.action.DO_UPDATE");
            startService(i);
        } else {
            showInstallUpdateDialog(task);
        }
    }

    /**
     * FLAG_ACTIVITY_NEW_TASK is required when a Service context starts an activity, because it has
     * no task of its own; the task id lets the dialog identify the finished download.
     */
    private void showInstallUpdateDialog(DownloadTask task) {
        Intent i = new Intent(this, DialogActivity.class);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        i.putExtra("extra_dialog_type", 2);
        i.putExtra(EXTRA_DOWNLOAD_TASK_ID, task.getId());
        startActivity(i);
    }

    /**
     * Wraps a bare action in an Intent for the overload below.
     */
    private void sendLocalBroadCast(String action) {
        Intent i = new Intent(action);
        sendLocalBroadCast(i);
    }

    /**
     * LocalBroadcastManager delivers only to receivers registered with it in this app's process.
     */
    private void sendLocalBroadCast(Intent intent) {
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
    }

    /**
     * Builds the progress notification. The bar's maximum of 100 matches the percentage, and being
     * ongoing and not auto-cancelled keeps the user from swiping it away while the download is in
     * progress or paused.
     */
    private void showDownloadingNotification(String action, int progress) {
        FotaLog.v(TAG, "progress:" + progress);
        Intent i = new Intent(this, FotaClientActivity.class);
        // Request code 0 with FLAG_UPDATE_CURRENT: both notifications build the same PendingIntent
        // identity for FotaClientActivity, and each call replaces the extras of the previous one.
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, i, PendingIntent.FLAG_UPDATE_CURRENT);

        Notification.Builder builder = new Notification.Builder(this)
                // Set Icon
                .setSmallIcon(R.drawable.fota_notify_icon)
                .setWhen(System.currentTimeMillis())
                // Set Title
                .setContentTitle(getString(R.string.app_name))
                // Set Text
                .setContentInfo(String.valueOf(progress) + "%").setContentText("").setProgress(100, progress, false)
                .setOngoing(true).setContentIntent(contentIntent).setAutoCancel(false);
        NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // The id is the same one the completion notification uses, so progress and result replace
        // each other instead of stacking.
        nm.notify(R.string.notification_title_update_downloading, builder.build());
    }

    /**
     * result is a string resource id, used both as ticker and as body text; comparing it with the
     * failure string selects the failure behaviour.
     */
    private void showDownloadCompleteNotification(int result) {
        Intent i = new Intent(this, FotaClientActivity.class);
        // The clear-status preference true means the result notification can be dismissed
        // (auto-cancel, not ongoing). A failure forces dismissible too.
        boolean autoCancel = FotaPref.getInstance(FotaApp.getApp()).getClearStatus();
        // Failure adds network_warning to the activity intent and forces auto-cancel, whatever the
        // clear-status preference says.
        if (R.string.notification_msg_download_failed == result) {
            i.putExtra("network_warning", true);
            autoCancel = true;
        }
        // Because extras are not part of PendingIntent identity, FLAG_UPDATE_CURRENT here also
        // replaces any extras left by an earlier progress notification.
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, i, PendingIntent.FLAG_UPDATE_CURRENT);
        Resources res = getResources();

        Notification.Builder builder = new Notification.Builder(this)
                // Set Icon
                .setSmallIcon(R.drawable.fota_notify_icon)
                // Set Ticker Message
                .setWhen(System.currentTimeMillis()).setTicker(res.getString(result))
                // Set Title
                .setContentTitle(res.getString(R.string.notification_title_update_result))
                // Set Text
                .setContentText(res.getString(result)).setContentInfo("").setContentIntent(contentIntent)
                .setOngoing(!autoCancel).setAutoCancel(autoCancel);

        NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        nm.notify(R.string.notification_title_update_downloading, builder.build());
    }

    /**
     * Initialises the engine singleton with this service before any command is handled.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        DownloadEngine downloadEngine = DownloadEngine.getInstance();
        downloadEngine.init(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mCurrentTask != null) {
            // When the service is destroyed while the engine still reports DOWNLOADING but every
            // worker thread has stopped, a fresh START_DOWNLOAD hands the task to the engine again.
            if (State.valueOf(mCurrentTask.getState()) == State.DOWNLOADING) {
                if (DownloadEngine.getInstance().checkAllThreadsPaused(mCurrentTask)) {
                    FotaLog.d(TAG, "restart download when service killed while low memory");
                    Intent sevice = new Intent(this, DownloadService.class);
                    sevice.setAction(ACTION_START_DOWNLOAD);
                    startService(sevice);
                }
            }
        }
    }

    /**
     * Started-only service; binding is not supported.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * An empty stored id means no task; otherwise the engine is initialised and asked for the task
     * with that id.
     */
    private void findCurrentDownloadTask() {
        String taskId = FotaPref.getInstance(this).getString("download_id", "");
        if (TextUtils.isEmpty(taskId)) {
            mCurrentTask = null;
        } else {
            DownloadEngine downloadEngine = DownloadEngine.getInstance();
            downloadEngine.init(this);
            mCurrentTask = downloadEngine.findDownloadTaskByTaskId(taskId);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Reloads only when nothing is cached or the stored id changed, for example after a new
        // check saved a different download_id.
        String taskId = FotaPref.getInstance(this).getString("download_id", "");
        if (mCurrentTask == null || !TextUtils.equals(mCurrentTask.getId(), taskId)) {
            findCurrentDownloadTask();
        }
        // A null intent arrives when the system restarts the service after the sticky default
        // return below. A DOWNLOADING task whose threads have all stopped gets a synthesized
        // START_DOWNLOAD; anything else ends without asking to be restarted.
        if (intent == null) {
            if (mCurrentTask != null && State.valueOf(mCurrentTask.getState()) == State.DOWNLOADING
                    && DownloadEngine.getInstance().checkAllThreadsPaused(mCurrentTask)) {
                FotaLog.d(TAG, "onStartCommand reschedule start download ");
                intent = new Intent(this, DownloadService.class);
                intent.setAction(ACTION_START_DOWNLOAD);
                intent.putExtra(EXTRA_DOWNLOAD_TASK_ID, taskId);
            } else {
                return START_NOT_STICKY;
            }
        }
        
        String action = intent.getAction();
        FotaLog.d(TAG, "onStartCommand action :" + action);
        if (action == null) {
            return START_NOT_STICKY;
        }
        // Any command, pause and reset included, is dropped while an engine request is still
        // unanswered.
        if (bPrepare) {
            return START_NOT_STICKY;
        }
        if (action.equals(ACTION_START_DOWNLOAD)) {
            // No task to start: the user is told and listeners get TASK_MISSING.
            if (mCurrentTask == null) {
                Toast.makeText(getApplicationContext(), "Download task is not exist , go check ", Toast.LENGTH_SHORT)
                        .show();
                sendLocalBroadCast(ACTION_TASK_MISSING);
                return START_NOT_STICKY;
            }

            // choose Location first
            String folderPath = FotaPref.getInstance(getApplicationContext()).getString(
                    "path_saving_update_package", "");
            // The save location is chosen only once; with a saved path, a later start goes
            // straight to the engine.
            if (TextUtils.isEmpty(folderPath)) {
                // chooseSaveLocation returns either a folder or one of three marker strings; two
                // of them map to STORAGE_NOT_FOUND and the third to STORAGE_NOT_ENOUGH.
                String folder = FotaUtil.chooseSaveLocation(getApplicationContext(), mCurrentTask);
                if (folder.equals("no_available_storage")) {
                    sendLocalBroadCast(ACTION_STORAGE_NOT_FOUND);
                    return START_NOT_STICKY;
                } else if ("storage_not_available".equals(folder)) {
                    sendLocalBroadCast(ACTION_STORAGE_NOT_FOUND);
                    return START_NOT_STICKY;
                } else if ("storage_space_not_enough".equals(folder)) {
                    sendLocalBroadCast(ACTION_STORAGE_NOT_ENOUGH);
                    return START_NOT_STICKY;
                }

                // pre-malloc space
                long packageSize = mCurrentTask.getUpdateInfo().mFiles.get(0).mFileSize;
                // The reserve size comes from the first file in the task's update info.
                FotaUtil.makeUpdateFolder(folder);
                File file = FotaUtil.updateZip();
                // An existing package file is deleted and no space is reserved on this pass; a
                // missing one is created and extended to the package size.
                if (file.exists()) {
                    file.delete();
                } else {
                    try {
                        file.createNewFile();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                    // setLength grows the file to packageSize bytes, for example 209,715,200 for a
                    // 200 MiB package, so the space is claimed before downloading;
                    // try-with-resources closes the file, and errors are only printed.
                    try (RandomAccessFile raf = new RandomAccessFile(file, "rw")) {
                        raf.setLength(packageSize);
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

                // The path is stored even when allocation failed, so later starts skip location
                // selection.
                FotaPref.getInstance(getApplicationContext()).setString("path_saving_update_package",
                        folder);
            }
            // Clears any earlier paused reason before the engine takes the task, so it cannot
            // steer checkNeedResume later.
            mCurrentTask.setPausedReason(0);
            handleRealDownload(mCurrentTask);
        } else if (action.equals(ACTION_PAUSE_DOWNLOAD)) {
            // paused by the user
            pauseDownload(3);
        } else if (action.equals(ACTION_RESUME_DOWNLOAD)) {
            // The reason is cleared even if resumeDownload then returns early on its network
            // checks.
            if (mCurrentTask != null) {
                mCurrentTask.setPausedReason(0);
            }
            resumeDownload();
        } else if (action.equals(ACTION_RESET_STATUS)) {
            // Runs on a new thread because the reset deletes folders, and onStartCommand runs on
            // the main thread.
            new Thread(mResetTask).start();
        } else if (action.equals(ACTION_CHECK_NEED_RESUME)) {
            intent.getBooleanExtra(EXTRA_CHECK_NEED_RESUME_FROM_BOOT, false);
            // checkTaskState must normalise the stored state first, since checkNeedResume decides
            // from it.
            checkTaskState();
            checkNeedResume();
        }
        // The default Service return value is sticky, so the system may restart the service with
        // the null intent handled above.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * bPrepare is raised before the task is queued, so commands are dropped until the engine's
     * first callback.
     */
    private void handleRealDownload(DownloadTask task) {
        bPrepare = true;
        DownloadEngine downloadEngine = DownloadEngine.getInstance();
        downloadEngine.addDownloadTask(task, mDownloadListener);
    }

    /**
     * Resumes only when the network allows it; each early return leaves bPrepare untouched.
     */
    private void resumeDownload() {
        // In Wi-Fi-only mode the resume is refused only when Wi-Fi is down and the client screen
        // last moved from DOWNLOADING to PAUSED; otherwise it proceeds.
        if (FotaUtil.isDownloadWifiOnly(this)) {
            if (!FotaUtil.isWifiOnline(getApplicationContext())
                    && FotaClientActivity.mPreviousState == State.DOWNLOADING
                    && FotaClientActivity.mState == State.PAUSED) {
                Toast.makeText(getApplicationContext(), R.string.crouton_wifi_ko, Toast.LENGTH_SHORT).show();
                return;
            }
        } else {
            // Outside Wi-Fi-only mode some connection is required, and the size check below
            // decides.
            if (FotaUtil.isOnline(this)) {
                // On mobile data a resume is allowed when Wi-Fi is up, when the limit is 0 (no
                // limit), or when the package fits under the mobile-size limit.
                if (FotaUtil.isWifiOnline(this)
                        || FotaUtil.getMaxWifiDownloadSize() == 0
                        || FotaUtil.getMaxWifiDownloadSize() >= FotaUtil.getPackageSize()) {
                } else {
                    return;
                }
            } else {
                return;
            }
        }

        // Raised only after every network check passed, just before the engine call.
        bPrepare = true;
        if (mCurrentTask != null) {
            FotaLog.d(TAG, "resume download");
            DownloadEngine.getInstance().resumeDownloadTask(mCurrentTask, mDownloadListener);
        } else {
            // With no cached task, the id stored in preferences is looked up and that task is
            // resumed.
            String taskId = FotaPref.getInstance(this).getString("download_id", "");
            mCurrentTask = DownloadEngine.getInstance().findDownloadTaskByTaskId(taskId);
            DownloadEngine.getInstance().resumeDownloadTask(mCurrentTask, mDownloadListener);
        }
    }

    /**
     * With no task a pause is impossible, so the user is told and a full reset runs instead.
     */
    private void pauseDownload(int reason) {
        if (mCurrentTask == null) {
            FotaLog.d(TAG, "pause download for mCurrentTask null");
            Toast.makeText(getApplicationContext(), R.string.crouton_task_missing, Toast.LENGTH_SHORT).show();
            new Thread(mResetTask).start();
        } else {
            FotaLog.d(TAG, "pause download reason:" + reason);
            // The reason is stored before the engine call so onDownloadPaused and checkNeedResume
            // can read it; 3 comes from a user pause and 1 from the network checks below.
            mCurrentTask.setPausedReason(reason);
            bPrepare = true;
            DownloadEngine.getInstance().pauseDownloadTask(mCurrentTask, mDownloadListener);
        }
    }

    /**
     * Normalises the task state, for example after boot. A DOWNLOADING task whose threads have all
     * stopped is marked PAUSED first.
     */
    private void checkTaskState() {
        if (mCurrentTask != null) {
            boolean paused = DownloadEngine.getInstance().checkAllThreadsPaused(mCurrentTask);
            // State.valueOf throws IllegalArgumentException for a name that is not a State
            // constant.
            State state = State.valueOf(mCurrentTask.getState());
            if (paused && state == State.DOWNLOADING) {
                mCurrentTask.setState(State.PAUSED.name());
            }
            long totalSize = mCurrentTask.getTotalBytes();
            long downloadSize = mCurrentTask.getCurrentBytes();
            FotaLog.v(TAG, "onResume action, mTotalSize:" + totalSize + " , mDownloadSize :" + downloadSize);
            // The switch uses the state read before that change, so for a DOWNLOADING task mAlive
            // alone decides between DOWNLOADING and PAUSED.
            switch (state) {
                case IDLE:
                    break;
                case CHECKED:
                	// Any bytes already on disk, even one, turn CHECKED into PAUSED so the partial
                	// file is resumed instead of started again.
                	if (downloadSize > 0) {
                		mCurrentTask.setState(State.PAUSED.name());
                	} else {
                	    mCurrentTask.setState(State.CHECKED.name());
                	}
                    break;
                case PAUSED:
                    mCurrentTask.setState(State.PAUSED.name());
                    break;
                case DOWNLOADING:
                    if (mCurrentTask.mAlive) {
                        mCurrentTask.setState(State.DOWNLOADING.name());
                    } else {
                        mCurrentTask.setState(State.PAUSED.name());
                    }
                    break;
                // A finished download is promoted to VERIFIED.
                case DOWNLOADED:
                    mCurrentTask.setState(State.VERIFIED.name());
                    break;
                case VERIFIED:
                    mCurrentTask.setState(State.VERIFIED.name());
                    break;
                default:
                    // For any other state, 0 bytes gives CHECKED and a partial download gives
                    // IDLE.
                    if (downloadSize == 0) {
                        mCurrentTask.setState(State.CHECKED.name());
                    } else {
                        mCurrentTask.setState(State.IDLE.name());
                    }
                    break;
            }
        }
    }

    /**
     * Resumes or pauses according to the active network, but only for DOWNLOADING or PAUSED tasks,
     * and never resumes a task the user paused.
     */
    private void checkNeedResume() {
        if (mCurrentTask != null) {
            String taskstate = mCurrentTask.getState();
            // taskstate is read once, after checkTaskState has normalised it.
            if (State.DOWNLOADING.name().equals(taskstate) || State.PAUSED.name().equals(taskstate)) {
                boolean wifiOnly = FotaUtil.isDownloadWifiOnly(this);
                // reason 3: paused by the user
                if (mCurrentTask.getPausedReason() == 3) {
                    FotaLog.d(TAG, "User paused the task ,do not resume.");
                } else {
                    FotaLog.d(TAG, "Fota paused reason is : " + mCurrentTask.getPausedReason());
                    // Resumes go through resumeDownload, which repeats its own network and size
                    // checks; every pause here uses reason 1, which later shows the network toast.
                    ConnectivityManager connMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
                    if (connMgr != null) {
                        NetworkInfo net = connMgr.getActiveNetworkInfo();
                        if (net != null) {
                            int netType = net.getType();
                            NetworkInfo.State state = net.getState();
                            // A network that is present but not yet connected changes nothing.
                            if (state == NetworkInfo.State.CONNECTED) {
                                FotaLog.d(TAG, "[NetworkReceiver]->state == CONNECTED");
                                // Mobile and Wi-Fi mode: a paused task resumes on Wi-Fi or on
                                // mobile data, except while roaming, where nothing is done.
                                if (!wifiOnly) {// Download in Mobile and Wi-Fi
                                    if (netType == ConnectivityManager.TYPE_MOBILE) {
                                        if (FotaUtil.isRoaming(this)) {
                                            // do nothing
                                        } else {
                                            if (State.PAUSED.name().equals(taskstate)) {
                                                FotaLog.d(TAG,
                                                        "current  in mobile network. if status is pause ,we should resume");
                                                resumeDownload();
                                            }
                                        }
                                    } else if (netType == ConnectivityManager.TYPE_WIFI) {
                                        if (State.PAUSED.name().equals(taskstate)) {
                                            FotaLog.d(TAG,
                                                    "[WIFI only][mNetworkIntentReceiver] current in wifi. if status is pause ,we should resume");
                                            resumeDownload();
                                        }
                                    }
                                } else {// Download only in Wi-Fi
                                    // Wi-Fi-only mode: mobile data pauses a running download, and
                                    // Wi-Fi resumes a paused one.
                                    if (netType == ConnectivityManager.TYPE_MOBILE) {
                                        if (State.DOWNLOADING.name().equals(taskstate)) {
                                            FotaLog.d(TAG,
                                                    "[WIFI only][mNetworkIntentReceiver] current  in mobile network. if status is downloading ,we should pause");
                                            pauseDownload(1);
                                        }
                                    } else if (netType == ConnectivityManager.TYPE_WIFI) {
                                        if (State.PAUSED.name().equals(taskstate)) {
                                            FotaLog.d(TAG,
                                                    "[WIFI only][mNetworkIntentReceiver] current in wifi. if status is pause ,we should resume");
                                            resumeDownload();
                                        }
                                    } else {
                                        // Any other network type in Wi-Fi-only mode also pauses a
                                        // running download and logs the type as unexpected.
                                        if (State.DOWNLOADING.name().equals(taskstate)) {
                                            pauseDownload(1);
                                        }
                                        FotaLog.w(TAG, "[ERROR] invalid network type:" + netType + "."
                                                + net.getTypeName());
                                    }
                                }
                            }
                        } else {// net == null
                            // With no active network a running download is paused; a paused one
                            // stays paused.
                            if (State.DOWNLOADING.name().equals(taskstate)) {
                                pauseDownload(1);
                            }
                        }
                    } else {
                        // connmgr == null
                        if (State.DOWNLOADING.name().equals(taskstate)) {
                            FotaLog.d(TAG, "no active network , pause download");
                            pauseDownload(1);
                        }
                    }
                }
            } else {
                FotaLog.d(TAG, "Fota state is : " + taskstate + " , return");
            }
        }

    }
}
