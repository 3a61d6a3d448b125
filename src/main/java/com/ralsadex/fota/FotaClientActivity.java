/*
 * Drives the firmware-over-the-air update screen around a single DownloadButton whose state
 * decides what the text views show. Button actions (check, start, resume, stop, update) go through
 * network, Wi-Fi, size, roaming and 2G gates, then send action intents to FotaCheckService,
 * DownloadService or FotaUpdateService. Those services answer with local broadcasts, which
 * mReceiver turns into button states. The button reports each state to onButtonStateChanged, which
 * records it in mState and redraws. On resume, LoadDownloadTask looks the saved task up off the
 * main thread, and checkSavedFotaStatus restores the button from it. The dialogs share the
 * "dialog" tag and the mNewFragment slot, so a new one dismisses the one before it.
 */
package com.ralsadex.fota;

import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.text.style.ImageSpan;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.TextView;

import com.ralsadex.fota.downloadengine.DownloadEngine;
import com.ralsadex.fota.downloadengine.DownloadTask;
import com.ralsadex.fota.misc.State;
import com.ralsadex.fota.misc.UpdatePackageInfo;
import com.ralsadex.fota.service.DownloadService;
import com.ralsadex.fota.service.FotaCheckService;
import com.ralsadex.fota.service.FotaUpdateService;
import com.ralsadex.fota.utils.AlarmUtil;
import com.ralsadex.fota.utils.FotaLog;
import com.ralsadex.fota.utils.FotaPref;
import com.ralsadex.fota.utils.FotaUtil;
import com.ralsadex.fota.utils.ReportUtil;
import com.ralsadex.widget.DownloadButton;
import de.keyboardsurfer.android.widget.crouton.Configuration;
import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;
import com.ralsadex.widget.slidinglayer.SlidingLayer;

/**
 * The activity is its own button listener for actions, state changes and progress; onCreate
 * registers it for all three before any state is restored.
 */
public class FotaClientActivity extends BaseActivity implements DownloadButton.OnActionListener,
        DownloadButton.OnButtonStateChangedListener, DownloadButton.OnProgressChangedListener {

    private static String TAG = FotaClientActivity.class.getSimpleName();

    /**
     * Static, so it outlives a single activity instance in the process; onResume reads it to skip
     * reloading when already VERIFIED, and the postpone logic reads it to decide whether an
     * install is pending.
     */
    public static State mState = State.IDLE;

    /**
     * Copied from mState in onStop; checkSavedFotaStatus compares it on return to notice that a
     * download which was running when the screen left is now paused.
     */
    public static State mPreviousState = State.IDLE;

    /**
     * Owns the visible state machine; every setState call on it leads back into
     * onButtonStateChanged.
     */
    private DownloadButton mDownloadButton;

    /**
     * Status line, byte counter, percent and action hint, shown or hidden per state in
     * onButtonStateChanged.
     */
    private TextView mInfomation;
    private TextView mExtra;
    private TextView mProgressView;
    private TextView mAction;

    /**
     * Firmware detail views inside the sliding layer; mFirmwareVersion is also the view that
     * bounces to hint at the layer.
     */
    private TextView mFirmwareVersion;
    private TextView mFirmwareSize;
    private TextView mChangeLog;

    /**
     * Preference wrapper used here for the postpone counter.
     */
    private FotaPref mFotaPref;

    /**
     * Last percent drawn by onProgressChanged; saved with the state in onSaveInstanceState and
     * cleared by resetStatus.
     */
    private int mProgress;

    /**
     * Panel holding the firmware details; sliding is switched off in IDLE and on in the states
     * that have a package.
     */
    private SlidingLayer mSlidingLayer;
    /**
     * Set by onResume when launched with the POSTPONE action, and consumed once by
     * checkSavedFotaStatus, which clears it whether or not the crouton shows.
     */
    private boolean mShouldShowPostponeCrouton;
    /**
     * Warning flags copied from the launch intent's extras; each defaults to false when the extra
     * is absent.
     */
    private boolean mNetworkWarning;
    private boolean mBatteryWarning;

    /**
     * When true, checkSavedFotaStatus reruns the download checks for a CHECKED task, which can
     * bring up the mobile-data warning.
     */
    private boolean mDataConnectionWarning;

    /**
     * Byte counts from the service broadcasts or the stored task; a total of 0 blanks the size
     * text in showExtraInfo.
     */
    private long mTotalSize;

    private long mDownloadSize;

    /**
     * Task id from the check result, sent with every start or resume request; resetStatus sets it
     * to the empty string.
     */
    private String mDownloadTaskId;

    /**
     * Bundle keys written by onSaveInstanceState and read back in onCreate.
     */
    private static final String KEY_INSTANCE_STATE_FOTA_STATE = "fotastate";

    private static final String KEY_INSTANCE_STATE_DOWNLOAD_PROGRESS = "fotadownloadprogress";

    /**
     * The download action waiting on a warning dialog, START_DOWNLOAD or RESUME_DOWNLOAD;
     * doPositiveClick sends it and doNegativeClick uses it to choose the state to go back to.
     */
    private String mCacheAction;

    /**
     * The one dialog this screen tracks; each show method dismisses it before replacing it.
     */
    private DialogFragment mNewFragment;

    /**
     * Download task from DownloadEngine matching the stored "download_id"; null means there is
     * nothing to resume and checkSavedFotaStatus shows IDLE.
     */
    private DownloadTask mCurrentTask = null;

    /**
     * Static but rebuilt in every onCreate, so the bounce messages and runnables always go to the
     * handler of the newest instance.
     */
    private static MsgHandle mHandler = null;

    private Looper looper = null;

    public static final int MSG_SHOW_INSTALL_UPDATE_CRONTON = 1;

    /**
     * Created and registered in onStart, unregistered in onStop.
     */
    HomeKeyEventBroadCastReceiver mHomeReceiver;

    /**
     * Turns each download-service broadcast into a button state and any warning; it only receives
     * while the activity is between onStart and onStop, and the reload in onResume catches up on
     * anything missed.
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            FotaLog.v(TAG, "mReceiver action :" + action);
            // Sizes are stored before setState so the DOWNLOADING redraw, which calls
            // showExtraInfo, prints the new byte counts.
            if ("com.ralsadex.fota.action.DOWNLOAD_STARTED".equals(action)) {
                mTotalSize = intent.getLongExtra("download_total_size", 0);
                mDownloadSize = intent.getLongExtra("download_size", 0);
                mDownloadButton.setState(State.DOWNLOADING);
                dismissDialog();
            } else if ("com.ralsadex.fota.action.UPDATE_CHECK_FINISHED".equals(action)) {
                // A missing extra gives -1, which checkFinished handles in its default branch
                // unless it equals one of the listed codes.
                int result = intent.getIntExtra("check_result", -1);
                // Kept for the later start or resume request; it may be null when the broadcast
                // carries no id.
                mDownloadTaskId = intent.getStringExtra("download_task_id");
                FotaLog.d(TAG, "ACTION_CHECK_FINISHED : " + result);
                checkFinished(result);
            } else if ("com.ralsadex.fota.action.PUBLISH_PROGRESS".equals(action)) {
                // The button is forced to DOWNLOADING before the progress is set, so a progress
                // broadcast also recovers a button left in another state.
                int percent = intent.getIntExtra("download_progress", 0);
                mTotalSize = intent.getLongExtra("download_total_size", 0);
                mDownloadSize = intent.getLongExtra("download_size", 0);
                mDownloadButton.setState(State.DOWNLOADING);
                mDownloadButton.setProgress(percent);
                // At the maximum (for example percent 100 with a maximum of 100) the button passes
                // through DOWNLOADED to VERIFIED, so both redraws run and the screen ends on the
                // verified text.
                if (mDownloadButton.getMaxProgress() == percent) {
                    mDownloadButton.setState(State.DOWNLOADED);
                    mDownloadButton.setState(State.VERIFIED);
                }
                // Each progress update closes any warning or failure dialog still open from an
                // earlier attempt.
                dismissDialog();
            } else if ("com.ralsadex.fota.action.DOWNLOAD_PAUSED".equals(action)) {
                mDownloadButton.setState(State.PAUSED);
            } else if ("com.ralsadex.fota.action.DOWNLOAD_COMPLETE".equals(action)) {
                // The package is shown as ready first; with auto-install on, the button goes
                // straight on to PREPARE.
                mDownloadButton.setState(State.VERIFIED);
                if (checkAutoInstall()) {
                    mDownloadButton.setState(State.PREPARE);
                }
            } else if ("com.ralsadex.fota.action.VERIFY_PACKAGE".equals(action)) {
                mDownloadButton.setState(State.VERIFYING);
            } else if ("com.ralsadex.fota.action.NETWORK_REQUIRED".equals(action)) {
                showNetworkRequiredCrouton();
            } else if ("com.ralsadex.fota.action.STATUS_RESET".equals(action)) {
                resetStatus();
            } else if ("com.ralsadex.fota.action.DEVICE_ROOTED".equals(action)) {
                // The root dialog is shown before the reset, so the IDLE redraw happens under the
                // dialog.
                showRootCrouton();
                resetStatus();
            } else if ("com.ralsadex.fota.action.TASK_MISSING".equals(action)) {
                resetStatus();
                showTaskMissingCrouton();
            } else if ("com.ralsadex.fota.action.STORAGE_NOT_ENOUGH".equals(action)) {
                // Storage problems do not reset; the task is reloaded from the engine so the
                // button returns to whatever state the stored task holds.
                new LoadDownloadTask().execute();
                showStorageNotEnoughCrouton();
            } else if ("com.ralsadex.fota.action.STORAGE_NOT_FOUND".equals(action)) {
                new LoadDownloadTask().execute();
                showStorageNotFoundCrouton();
            } else if ("com.ralsadex.fota.action.BATTERY_TOO_LOW".equals(action)) {
                // The install attempt is refused, so the button goes back to VERIFIED to let the
                // user try again after charging.
                showBatteryNotEnoughCrouton();
                mDownloadButton.setState(State.VERIFIED);
            } else if ("com.ralsadex.fota.action.PACKAGE_VERIFY_FAILED".equals(action)) {
                resetStatus();
                showVerifyFailCrouton();
            } else if ("com.ralsadex.fota.action.PACKAGE_PACKAGE_VERIFIED".equals(action)) {
                mDownloadButton.setState(State.VERIFIED);
            } else if ("com.ralsadex.fota.action.DOWNLOAD_FAILED".equals(action)) {
                // A general failure discards the task and returns to IDLE, unlike the network
                // failure below.
                showDownloadFailDialog();
                resetStatus();
            } else if ("com.ralsadex.fota.action.DOWNLOAD_FAILED_NETWORK_KO".equals(action)) {
                String extra = getString(R.string.pop_msg_download_fail_network_ko);
                showDownloadFailDialog(extra);
                // After a network failure the partial download is kept and the button is left
                // resumable.
                mDownloadButton.setState(State.PAUSED);
            }
        }

    };

    /**
     * Clears the cached sizes, progress, task id and postpone count and shows IDLE. The IDLE
     * redraw runs before mCurrentTask is nulled, and the next state change looks the task up again
     * from the stored download id.
     */
    private void resetStatus() {
        FotaLog.v(TAG, "resetStatus");
        mProgress = 0;
        mDownloadSize = 0;
        mTotalSize = 0;
        mDownloadTaskId = "";
        mDownloadButton.setState(State.IDLE);
        mCurrentTask = null;
        // Starting from zero gives the next package the full postpone allowance that the postpone
        // checks compare against.
        mFotaPref.savePostponeTimes(0);
    }

    /**
     * Every crouton here goes through this builder, which takes the given style and sets 14 for
     * the text size and 16 pixels of padding.
     */
    private void showCrouton(int textId, Style style) {
        Style croutonStyle = new Style.Builder(style).setTextSize(14).setPaddingInPixels(16)
                .build();
        Crouton.makeText(FotaClientActivity.this, textId, croutonStyle).show();
    }

    private void showVerifyFailCrouton() {
        showCrouton(R.string.crouton_verify_ko, Style.CONFIRM);
    }

    private void showNetworkRequiredCrouton() {
        showCrouton(R.string.crouton_network_ko, Style.CONFIRM);
    }

    private void showSizeLimitionCrouton() {
        showCrouton(R.string.popup_text_warn_size_download, Style.CONFIRM);
    }

    private void show2GLimitionCrouton() {
        showCrouton(R.string.popup_text_warn_2G, Style.CONFIRM);
    }

    private void showWifiRequiredCrouton() {
        showCrouton(R.string.crouton_wifi_ko, Style.CONFIRM);
    }

    private void showRootCrouton() {
        showRootedDialog();
    }

    private void showBatteryNotEnoughCrouton() {
        // The battery message has a placeholder for FotaUpdateService.MIN_BATTERY_LEVEL, so the
        // shown text carries the required level.
        String msg = String.format(getString(R.string.pop_msg_battery_too_low),
                FotaUpdateService.MIN_BATTERY_LEVEL);
        Style croutonStyle = new Style.Builder(Style.CONFIRM).setTextSize(14).setPaddingInPixels(16)
                .build();
        Crouton.makeText(FotaClientActivity.this, msg, croutonStyle).show();
    }

    private void showStorageNotEnoughCrouton() {
        showStorageNotEnoughDialog();
    }

    private void showStorageNotFoundCrouton() {
        showStorageNotFoundDialog();
    }

    /**
     * Shown by mReceiver for TASK_MISSING, after resetStatus has already put the button back to
     * IDLE.
     */
    private void showTaskMissingCrouton() {
        showCrouton(R.string.crouton_task_missing, Style.CONFIRM);
    }

    /**
     * Shows the postpone reminder on its own by cancelling every other crouton first.
     */
    private void showPostponeCrouton() {
        FotaLog.v(TAG, "showPostponeCrouton");
        Crouton.cancelAllCroutons();
        Configuration.Builder configBuilder = new Configuration.Builder();
        // A duration of -1 is Crouton's infinite duration, so this crouton stays until it is
        // cancelled, for example by onStop.
        configBuilder.setDuration(-1);
        Configuration config = configBuilder.build();
        Style.Builder styleBuilder = new Style.Builder().setBackgroundColorValue(0xffffbb33);
        Style style = styleBuilder.setConfiguration(config).build();
        showCrouton(R.string.crouton_postpone_tip, style);
    }

    /**
     * Built like the postpone crouton, with a different message.
     */
    private void showForceUpdateCrouton() {
        Crouton.cancelAllCroutons();
        Configuration.Builder configBuilder = new Configuration.Builder();
        configBuilder.setDuration(-1);
        Configuration config = configBuilder.build();
        Style.Builder styleBuilder = new Style.Builder().setBackgroundColorValue(0xffffbb33);
        Style style = styleBuilder.setConfiguration(config).build();
        showCrouton(R.string.crouton_force_update_tip, style);
    }

    /**
     * The result codes come from the check service. The Wi-Fi, roaming and size results mean the
     * package exists but those rules block the download. Any other code is treated as up to date.
     */
    private void checkFinished(int result) {
        switch (result) {
            case FotaCheckService.RESULT_UPDATE_FOUND:
                // The task is looked up from the stored download id before CHECKED is set, because
                // the CHECKED redraw reads the task's version and file size.
                String downloadId = FotaPref.getInstance(FotaClientActivity.this).getString(
                        "download_id", "");
                DownloadEngine downloadEngine = DownloadEngine.getInstance();
                // The engine is initialised with this activity before each lookup, here and in
                // findCurrentDownloadTask.
                downloadEngine.init(FotaClientActivity.this);
                mCurrentTask = downloadEngine.findDownloadTaskByTaskId(downloadId);
                // CHECKED is set whatever the lookup returns; with a null task the CHECKED redraw
                // leaves the version text as it was and shows an empty file size.
                mDownloadButton.setState(State.CHECKED);
                // Auto-download moves straight to PREPARE after CHECKED, so the CHECKED UI is
                // drawn briefly first; the check service starts the download itself.
                if (checkAutoDownload()) {
                    mDownloadButton.setState(State.PREPARE);
                }
                break;
            case FotaCheckService.RESULT_NO_CONNECTION:
                // Without a connection the check itself failed, so the button goes back to IDLE
                // and not CHECKED.
                mDownloadButton.setState(State.IDLE);
                showCrouton(R.string.internet_connection_required, Style.CONFIRM);
                break;
            case FotaCheckService.RESULT_WIFI_REQUIRED:
                // These results leave the button on CHECKED so the user can start the download
                // once the blocking condition is gone.
                mDownloadButton.setState(State.CHECKED);
                showWifiRequiredDialog();
                break;
            case FotaCheckService.RESULT_ROAMING:
                mDownloadButton.setState(State.CHECKED);
                showRoamingRequiredDialog();
                break;
            case FotaCheckService.RESULT_SIZE_LIMIT:
                mDownloadButton.setState(State.CHECKED);
                showSizeLimitionCrouton();
                break;
            case FotaCheckService.RESULT_UP_TO_DATE:
                mDownloadButton.setState(State.IDLE);
                showCrouton(R.string.crouton_up_to_date, Style.CONFIRM);
                break;
            case FotaCheckService.RESULT_VERSION_NOT_FOUND:
                // Only users in advanced mode learn that the version was not found; everyone else
                // sees the same up-to-date crouton.
                if (isAdvancedMode()) {
                    showAttention(R.string.pop_msg_version_not_found);
                } else {
                    showCrouton(R.string.crouton_up_to_date, Style.CONFIRM);
                }
                mDownloadButton.setState(State.IDLE);
                break;
            default:
                mDownloadButton.setState(State.IDLE);
                showCrouton(R.string.crouton_up_to_date, Style.CONFIRM);
        }
    }

    /**
     * Shows the network crouton as a side effect when offline; callers only have to put the button
     * back to the right state.
     */
    private boolean checkIfOnline() {
        boolean online = FotaUtil.isOnline(FotaClientActivity.this);
        if (!online) {
            showNetworkRequiredCrouton();
        }
        return online;
    }

    /**
     * An empty or missing "download_id" means no task, and the engine is not touched. This runs on
     * the worker thread from LoadDownloadTask and on the main thread from onButtonStateChanged.
     */
    private void findCurrentDownloadTask() {
        String downloadId = FotaPref.getInstance(FotaClientActivity.this).getString(
                "download_id", "");
        if (TextUtils.isEmpty(downloadId)) {
            mCurrentTask = null;
        } else {
            DownloadEngine downloadEngine = DownloadEngine.getInstance();
            downloadEngine.init(FotaClientActivity.this);
            mCurrentTask = downloadEngine.findDownloadTaskByTaskId(downloadId);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Builds the views, the handler and the listeners, then restores a saved state if the
        // activity is being recreated.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fota);
        // The handler is bound to the looper of the thread running onCreate, which is the main
        // thread, so the bounce animation runs on the UI thread.
        looper = Looper.myLooper();
        mHandler = new MsgHandle(looper);
        mDownloadButton = (DownloadButton) findViewById(R.id.btn_download);

        mInfomation = (TextView) findViewById(R.id.information);
        mExtra = (TextView) findViewById(R.id.extra);
        mProgressView = (TextView) findViewById(R.id.progress);
        mAction = (TextView) findViewById(R.id.action);

        mFirmwareVersion = (TextView) findViewById(R.id.firmwareInfo);
        mFirmwareSize = (TextView) findViewById(R.id.firmwareSize);
        mChangeLog = (TextView) findViewById(R.id.changelog);
        // Lets the changelog scroll inside its own view.
        mChangeLog.setMovementMethod(new ScrollingMovementMethod());
        mSlidingLayer = (SlidingLayer) findViewById(R.id.slidingLayer);
        // The only callback with work records, in default preferences, that the user has opened
        // the layer once; onBounceFirmwareInfoView stops bouncing after that.
        mSlidingLayer.setOnInteractListener(new SlidingLayer.OnInteractListener() {

            @Override
            public void onOpen() {
            }

            @Override
            public void onOpened() {
                PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit()
                        .putBoolean("key_sliding_opened", true).apply();
            }

            @Override
            public void onClose() {
            }

            @Override
            public void onClosed() {
            }
        });

        // Listeners are set before the restored state is applied below, so that restore already
        // reaches onButtonStateChanged and onProgressChanged.
        mDownloadButton.setOnActionListener(this);
        mDownloadButton.setOnProgressChangedListener(this);
        mDownloadButton.setOnButtonStateChangedListener(this);
        mFotaPref = FotaPref.getInstance(this);
        if (savedInstanceState != null) {
            // Progress is applied before the state so the restored state's redraw shows the right
            // percent.
            int progress = savedInstanceState.getInt(KEY_INSTANCE_STATE_DOWNLOAD_PROGRESS);
            mDownloadButton.setProgress(progress);
            String state = savedInstanceState.getString(KEY_INSTANCE_STATE_FOTA_STATE);
            // The name was written by onSaveInstanceState from mState.name(), so valueOf maps it
            // back to the same constant.
            State sState = State.valueOf(state);
            FotaLog.v(TAG, "savedInstanceState sState:" + sState);
            mDownloadButton.setState(sState);
        }
    }

    /**
     * Runs on the main thread after LoadDownloadTask has looked the task up, and maps the task's
     * stored state string onto the button. It then handles the postpone reminder and the
     * network-failure notice that depend on the state reached.
     */
    private void checkSavedFotaStatus() {
        if (mCurrentTask != null) {
            // Sizes come from the task itself here, not from broadcasts, and feed the percent and
            // size text below.
            mTotalSize = mCurrentTask.getTotalBytes();
            mDownloadSize = mCurrentTask.getCurrentBytes();
            FotaLog.v(TAG, "checkSavedFotaStatus, mTotalSize:" + mTotalSize
                    + " , mDownloadSize :" + mDownloadSize);
            State state = State.valueOf(mCurrentTask.getState());
            FotaLog.v(TAG, " checkSavedFotaStatus state:" + state + ", " + mDataConnectionWarning);
            switch (state) {
                // A stored IDLE task leaves the button unchanged.
                case IDLE:
                    break;
                case CHECKED:
                    // CHECKED with bytes already on disk is really a partial download, so it is
                    // shown as PAUSED to offer resume.
                    if (mDownloadSize > 0) {
                        mDownloadButton.setState(State.PAUSED);
                    } else {
                        mDownloadButton.setState(State.CHECKED);
                        // In CHECKED with nothing downloaded yet, the bounce loop starts after 500
                        // ms, in place of one already queued. The inner message is sent with zero
                        // delay, and each handled message queues the next one 15 seconds later.
                        mHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                mHandler.removeMessages(1122);
                                Message m = mHandler.obtainMessage(1122,
                                        0, 0, null);
                                mHandler.sendMessageDelayed(m, 0);
                            }
                        }, 500);
                    }
                    // The flag is cleared first so the checks, and any warning dialog they open,
                    // run once per launch intent.
                    if (mDataConnectionWarning) {
                        mDataConnectionWarning = false;
                        checkDownloadDataSettings();
                    }
                    break;
                case PAUSED:
                    // Example: 30 MB of 120 MB gives percentFrom a quarter of the total, set
                    // before the state so the redraw shows it.
                    mDownloadButton
                            .setProgress(FotaUtil.percentFrom(mDownloadSize, mTotalSize));
                    mDownloadButton.setState(State.PAUSED);
                    break;
                case DOWNLOADING:
                    mDownloadButton
                            .setProgress(FotaUtil.percentFrom(mDownloadSize, mTotalSize));
                    // A task recorded as DOWNLOADING but not alive is shown as PAUSED, so the user
                    // can resume it.
                    if (mCurrentTask.mAlive) {
                        mDownloadButton.setState(State.DOWNLOADING);
                    } else {
                        mDownloadButton.setState(State.PAUSED);
                    }
                    break;
                case DOWNLOADED:
                    // As with the progress broadcast, DOWNLOADED is passed through to reach
                    // VERIFIED.
                    mDownloadButton
                            .setProgress(FotaUtil.percentFrom(mDownloadSize, mTotalSize));
                    mDownloadButton.setState(State.DOWNLOADED);
                    mDownloadButton.setState(State.VERIFIED);
                    break;
                case VERIFIED:
                    mDownloadButton
                            .setProgress(FotaUtil.percentFrom(mDownloadSize, mTotalSize));
                    mDownloadButton.setState(State.VERIFIED);
                    break;
                default:
                    // Any other stored state maps to CHECKED when nothing is downloaded and to
                    // IDLE otherwise.
                    if (mDownloadSize == 0) {
                        mDownloadButton.setState(State.CHECKED);
                    } else {
                        mDownloadButton.setState(State.IDLE);
                    }
                    break;
            }

            // The service's prepare flag wins over the mapping above and shows PREPARE.
            if (DownloadService.bPrepare == true) {
                mDownloadButton.setState(State.PREPARE);
            }
            FotaLog.d(TAG, "mShouldShowPostponeCrouton:" + mShouldShowPostponeCrouton);
            FotaLog.d(TAG, "mState:" + mState + ", mPreviousState:" + mPreviousState);
            // mState here is the state just reached through the setState calls above. Example with
            // a maximum of 3: postpone counts 0 to 3 show the reminder and 4 or more show nothing,
            // since the first two branches do the same thing.
            if ((mState == State.DOWNLOADED || mState == State.VERIFIED)
                    && mShouldShowPostponeCrouton) {
                int times = mFotaPref.getPostponeTimes();
                if (times >= 0 && times < FotaUtil.getMaxPostponeTimes(getApplicationContext())) {
                    showPostponeCrouton();
                } else if (times == FotaUtil.getMaxPostponeTimes(getApplicationContext())) {
                    showPostponeCrouton();
                } else if (times > FotaUtil.getMaxPostponeTimes(getApplicationContext())) {
                }
                // Cleared whatever the branch, so one POSTPONE launch gives at most one reminder.
                mShouldShowPostponeCrouton = false;
            }
            // A network warning from the launch intent is dropped if the device is online again.
            if (mNetworkWarning && FotaUtil.isOnline(this)) {
                mNetworkWarning = false;
            }
            if (mState == State.PAUSED) {
                // Paused reason 1: waiting for network
                if ((mPreviousState == State.DOWNLOADING || mNetworkWarning)
                        && mCurrentTask.getPausedReason() == 1) {
                    // The network-failure dialog is shown when the paused reason is 1 and either
                    // the download was running when the screen last stopped or the launch intent
                    // carried the network warning. mPreviousState is then updated so it is not
                    // shown again.
                    String extra = getString(R.string.pop_msg_download_fail_network_ko);
                    showDownloadFailDialog(extra);
                    mPreviousState = mState;
                    mNetworkWarning = false;
                }
            }
        } else {
            // Without a stored task there is nothing to restore, so the button goes back to IDLE.
            mDownloadButton.setState(State.IDLE);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        FotaLog.v(TAG, "onNewIntent");
        super.onNewIntent(intent);
        setIntent(intent);
        Intent i = getIntent();
        if (i != null) {
            String action = i.getAction();
            // With an install already verified, a POSTPONE launch shows the reminder at once,
            // using the same count range as checkSavedFotaStatus.
            if (action != null && action.equals("com.ralsadex.fota.action.POSTPONE")
                    && mState == State.VERIFIED) {
                int times = mFotaPref.getPostponeTimes();
                if (times >= 0 && times < FotaUtil.getMaxPostponeTimes(getApplicationContext())) {
                    showPostponeCrouton();
                } else if (times == FotaUtil.getMaxPostponeTimes(getApplicationContext())) {
                    showPostponeCrouton();
                } else if (times > FotaUtil.getMaxPostponeTimes(getApplicationContext())) {
                }
                mShouldShowPostponeCrouton = false;
            }
            // Each flag defaults to false when the extra is absent.
            mNetworkWarning = i.getBooleanExtra("network_warning", false);
            mBatteryWarning = i.getBooleanExtra("battery_warning", false);
            mDataConnectionWarning = i.getBooleanExtra("data_warning", false);
        }
    }

    @Override
    protected void onResume() {
        FotaLog.v(TAG, "onResume + current status is :" + mState);
        super.onResume();
        Intent i = getIntent();
        if (i != null) {
            String action = i.getAction();
            mNetworkWarning = i.getBooleanExtra("network_warning", false);
            mBatteryWarning = i.getBooleanExtra("battery_warning", false);
            mDataConnectionWarning = i.getBooleanExtra("data_warning", false);
            FotaLog.v(TAG, "onResume action:" + action);
            // Only a POSTPONE launch arms the reminder; checkSavedFotaStatus shows and clears it
            // after the reload.
            if (action != null && action.equals("com.ralsadex.fota.action.POSTPONE")) {
                mShouldShowPostponeCrouton = true;
            }
        }
        if (mShouldShowPostponeCrouton) {
        }

        // VERIFIED is held in the static mState, so the reload is skipped and the button just
        // redraws that state.
        if (mState != State.VERIFIED) {
            new LoadDownloadTask().execute();
        } else {
            mDownloadButton.setState(State.VERIFIED);
        }

        // The battery warning is shown once and cleared so it does not come back on a later
        // resume.
        if (mBatteryWarning) {
            showBatteryNotEnoughCrouton();
            mBatteryWarning = false;
        }
        // Clearing the intent stops a later resume, such as coming back from settings, from
        // replaying the same extras or postpone action.
        setIntent(null);
    }

    @Override
    protected void onStart() {
        // Registers the broadcasts mReceiver acts on; onStop removes both receivers.
        super.onStart();

        IntentFilter filter = new IntentFilter("com.ralsadex.fota.action.UPDATE_CHECK_FINISHED");

        filter.addAction("com.ralsadex.fota.action.DOWNLOAD_STARTED");
        filter.addAction("com.ralsadex.fota.action.PUBLISH_PROGRESS");
        filter.addAction("com.ralsadex.fota.action.DOWNLOAD_PAUSED");
        filter.addAction("com.ralsadex.fota.action.DOWNLOAD_COMPLETE");
        filter.addAction("com.ralsadex.fota.action.NETWORK_REQUIRED");
        filter.addAction("com.ralsadex.fota.action.DEVICE_ROOTED");
        filter.addAction("com.ralsadex.fota.action.VERIFY_PACKAGE");
        filter.addAction("com.ralsadex.fota.action.STATUS_RESET");
        filter.addAction("com.ralsadex.fota.action.STORAGE_NOT_ENOUGH");
        filter.addAction("com.ralsadex.fota.action.STORAGE_NOT_FOUND");
        filter.addAction("com.ralsadex.fota.action.BATTERY_TOO_LOW");
        filter.addAction("com.ralsadex.fota.action.PACKAGE_PACKAGE_VERIFIED");
        filter.addAction("com.ralsadex.fota.action.PACKAGE_VERIFY_FAILED");
        filter.addAction("com.ralsadex.fota.action.DOWNLOAD_FAILED");
        filter.addAction("com.ralsadex.fota.action.DOWNLOAD_FAILED_NETWORK_KO");
        // Local broadcasts stay inside this app's process, so only this app's services can send
        // them to this screen.
        LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(mReceiver,
                filter);

        mHomeReceiver = new HomeKeyEventBroadCastReceiver();
        // The system sends ACTION_CLOSE_SYSTEM_DIALOGS with a reason extra; this receiver uses it
        // to detect the home key.
        registerReceiver(mHomeReceiver, new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
    }

    /**
     * Only the "homekey" reason closes the screen; a missing reason or any other value, recentapps
     * included, is ignored.
     */
    class HomeKeyEventBroadCastReceiver extends BroadcastReceiver {
        static final String SYSTEM_REASON = "reason";
        static final String SYSTEM_HOME_KEY = "homekey";
        static final String SYSTEM_RECENT_APPS = "recentapps";

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)) {
                String reason = intent.getStringExtra(SYSTEM_REASON);
                if (reason != null) {
                    if (reason.equals(SYSTEM_HOME_KEY)) {
                        FotaLog.v(TAG, "onHomeKey pressed");
                        FotaClientActivity.this.finish();
                    }
                }
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(KEY_INSTANCE_STATE_FOTA_STATE, mState.name());
        outState.putInt(KEY_INSTANCE_STATE_DOWNLOAD_PROGRESS, mProgress);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The bounce, and its start if still waiting, stop while the screen is away; onResume
        // starts them again.
        mHandler.removeCallbacksAndMessages(null);
    }

    @Override
    protected void onStop() {
        super.onStop();
        LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(mReceiver);
        // Guarded because the field is only set once onStart has run.
        if (mHomeReceiver != null) {
            unregisterReceiver(mHomeReceiver);
        }
        mPreviousState = mState;
        Crouton.cancelAllCroutons();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem advance = menu.findItem(R.id.menu_advancedmode);
        if (isAdvancedMode()) {
            advance.setVisible(true);
        } else {
            advance.setVisible(false);
        }
        MenuItem reset = menu.findItem(R.id.menu_reset);
        boolean testMode = FotaUtil.isTestMode();
        if (isAdvancedMode() && testMode) {
            reset.setVisible(true);
        } else {
            reset.setVisible(false);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int menu = item.getItemId();
        Intent intent;
        switch (menu) {
            case R.id.menu_reset:
                intent = new Intent(FotaClientActivity.this, DownloadService.class);
                intent.setAction("com.ralsadex.fota.action.RESET_STATUS");
                startService(intent);
                ReportUtil.sendUserOperation(getApplicationContext(),
                        "56", "999");
                mDownloadButton.setState(State.IDLE);
                break;
            case R.id.menu_setting:
                Intent intentSettings = new Intent(FotaClientActivity.this, SettingsActivity.class);
                startActivity(intentSettings);
                break;
            case R.id.menu_help:
                Intent help = new Intent(FotaClientActivity.this, FotaHelpActivity.class);
                startActivity(help);
                break;
            case R.id.menu_advancedmode:
                Intent advance = new Intent(this, AdvancedModeActivity.class);
                startActivity(advance);
                break;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (mSlidingLayer.isOpened()) {
            mSlidingLayer.closeLayer(true);
        }
        return super.onTouchEvent(event);
    }

    @Override
    public void onChecking(DownloadButton btn) {
        if (!checkIfOnline()) {
            mDownloadButton.setState(State.IDLE);
            FotaLog.v(TAG, "onChecking no network go back to idle ");
            return;
        }
        if (FotaUtil.isCheckWifiOnly(getApplicationContext())) {
            if (!FotaUtil.isWifiOnline(getApplicationContext())) {
                showWifiRequiredDialog();
                mDownloadButton.setState(State.IDLE);
                return;
            }
        } else {
            if (FotaCheckService.isChecking) {
                FotaLog.v(TAG, "check is ongoing ignore ");
                return;
            }
        }
        fireCheck();
    }

    /**
     * Starts FotaCheckService with the CHECK action; the result comes back as the
     * UPDATE_CHECK_FINISHED broadcast, which mReceiver passes to checkFinished.
     */
    private void fireCheck() {
        Intent checkIntent = new Intent(FotaClientActivity.this, FotaCheckService.class);
        checkIntent.setAction("com.ralsadex.fota.action.CHECK");
        checkIntent.putExtra("check_type",
                "2");
        startService(checkIntent);
        ReportUtil.sendUserOperation(this, "50",
                "999");
        FotaLog.v(TAG, "fire checking service ");
    }

    @Override
    public void onStartDownload(DownloadButton btn) {
        // Set before the gates so a dialog opened by them can still tell which action was pending.
        mCacheAction = "com.ralsadex.fota.action.START_DOWNLOAD";
        if (FotaUtil.isDownloadWifiOnly(getApplicationContext())) {
            if (!FotaUtil.isWifiOnline(getApplicationContext())) {
                showWifiRequiredDialog();
                mDownloadButton.setState(State.CHECKED);
                return;
            }
        } else {
            if (!checkIfOnline()) {
                mDownloadButton.setState(State.CHECKED);
                FotaLog.v(TAG, "onStartDownload no network go back to checked ");
                return;
            }
            if (!FotaUtil.isWifiOnline(getApplicationContext())) {

                // A maximum of 0 means no limit, as in checkAutoDownload.
                if (FotaUtil.getMaxWifiDownloadSize() != 0
                        && FotaUtil.getMaxWifiDownloadSize() < FotaUtil.getPackageSize()) {
                    showSizeLimitionCrouton();
                    mDownloadButton.setState(State.CHECKED);
                    FotaLog.v(TAG, "onStartDownload size exceed,must enable wifi ");
                    return;
                }

                if (FotaUtil.isRoaming(getApplicationContext())) {
                    showRoamingRequiredDialog();
                    mDownloadButton.setState(State.CHECKED);
                    return;
                }

                // 2G is refused only when the setting forbids it and the current network is 2G.
                if (FotaUtil.isForbidDownloadwith2G(getApplicationContext())
                        && FotaUtil.is2GNetwork(getApplicationContext())) {
                    show2GLimitionCrouton();
                    mDownloadButton.setState(State.CHECKED);
                    FotaLog.v(TAG, "onStartDownload 2G limited,must enable wifi or 3/4G");
                    return;
                }
            }
        }

        fireStartOrResumeDownload();

    }

    private void fireStartOrResumeDownload() {
        // Sends the cached action and task id to DownloadService; progress and state come back
        // through mReceiver's broadcasts.
        Intent downloadintent = new Intent(FotaClientActivity.this, DownloadService.class);
        downloadintent.setAction(mCacheAction);
        downloadintent.putExtra("download_task_id", mDownloadTaskId);
        startService(downloadintent);
        // Closes any dialog activity that FotaActivityManager keeps track of, since the download
        // is now under way.
        FotaActivityManager.getFotaActivityManager().finishDialogActivity();
        ReportUtil.sendUserOperation(this, "52", "999");
        FotaLog.v(TAG, "fireStartOrResumeDownload mCacheAction " + mCacheAction);
    }

    /**
     * This mirrors onStartDownload's checks but never starts the download itself. On mobile data
     * within the size and roaming rules it shows the mobile-data warning, unless its "don't
     * remind" box was ticked ("networkwarn"); the warning's Continue starts the download.
     */
    private void checkDownloadDataSettings() {
        // Sets the cached action first so the mobile-data warning's buttons act on a fresh
        // download.
        mCacheAction = "com.ralsadex.fota.action.START_DOWNLOAD";
        if (FotaUtil.isDownloadWifiOnly(getApplicationContext())) {
            if (!FotaUtil.isWifiOnline(getApplicationContext())) {
                showWifiRequiredDialog();
                mDownloadButton.setState(State.CHECKED);
            }
        } else {
            if (!checkIfOnline()) {
                mDownloadButton.setState(State.CHECKED);
                FotaLog.v(TAG, "onStartDownload no network go back to checked ");
            } else {
                if (!FotaUtil.isWifiOnline(getApplicationContext())) {
                    if (FotaUtil.getMaxWifiDownloadSize() != 0
                            && FotaUtil.getMaxWifiDownloadSize() < FotaUtil.getPackageSize()) {
                        showSizeLimitionCrouton();
                        mDownloadButton.setState(State.CHECKED);
                        FotaLog.v(TAG, "onStartDownload size exceed,must enable wifi ");
                    } else if (FotaUtil.isRoaming(getApplicationContext())) {
                        showRoamingRequiredDialog();
                        mDownloadButton.setState(State.CHECKED);
                    } else if (!PreferenceManager.getDefaultSharedPreferences(
                                getApplicationContext()).getBoolean(
                                "networkwarn", false)) {
                        // Shown only while the "networkwarn" preference is false.
                        showNetworkWarnDialog();
                    }
                }

            }
        }
    }

    @Override
    public void onResumeDownload(DownloadButton btn) {
        mCacheAction = "com.ralsadex.fota.action.RESUME_DOWNLOAD";
        if (FotaUtil.isDownloadWifiOnly(getApplicationContext())) {
            if (!FotaUtil.isWifiOnline(getApplicationContext())) {
                showWifiRequiredDialog();
                mDownloadButton.setState(State.PAUSED);
                return;
            }
        } else {
            if (!checkIfOnline()) {
                mDownloadButton.setState(State.PAUSED);
                FotaLog.v(TAG, "onResumeDownload no network go back to paused ");
                return;
            }
            if (!FotaUtil.isWifiOnline(getApplicationContext())) {

                if (FotaUtil.getMaxWifiDownloadSize() != 0
                        && FotaUtil.getMaxWifiDownloadSize() < FotaUtil.getPackageSize()) {
                    showSizeLimitionCrouton();
                    mDownloadButton.setState(State.PAUSED);
                    FotaLog.v(TAG, "onResumeDownload size exceed,must enable wifi ");
                    return;
                }

                if (FotaUtil.isRoaming(getApplicationContext())) {
                    showRoamingRequiredDialog();
                    mDownloadButton.setState(State.CHECKED);
                    return;
                }

                if (FotaUtil.isForbidDownloadwith2G(getApplicationContext())
                        && FotaUtil.is2GNetwork(getApplicationContext())) {
                    show2GLimitionCrouton();
                    mDownloadButton.setState(State.PAUSED);
                    FotaLog.v(TAG, "onStartDownload 2G limited,must enable wifi or 3/4G");
                    return;
                }
            }
        }
        fireStartOrResumeDownload();
    }

    @Override
    public void onStopDownload(DownloadButton btn) {
        FotaLog.v(TAG, "onStopDownload startService ");
        Intent intent = new Intent(FotaClientActivity.this, DownloadService.class);
        intent.setAction("com.ralsadex.fota.action.PAUSE_DOWNLOAD");
        startService(intent);
        ReportUtil.sendUserOperation(this, "55", "999");
    }

    @Override
    public void onStartUpdate(DownloadButton btn) {
        FotaActivityManager.getFotaActivityManager().finishDialogActivity();
        Intent i = new Intent(FotaClientActivity.this, FotaUpdateService.class);
        i.setAction("com.ralsadex.fota.action.DO_UPDATE");
        startService(i);
    }

    @Override
    public void onError(DownloadButton btn) {

    }

    @Override
    public void onProgressChanged(int progress) {
        if (progress != mProgress || mProgress == 0) {
            mProgress = progress;
            // The formatted downloading text is shown only in DOWNLOADING; the percent and size
            // views are updated in every state.
            if (mState == State.DOWNLOADING) {
                String source = String.format(getString(R.string.info_downloading), progress);
                mInfomation.setText(Html.fromHtml(source));
            }
            mProgressView.setText(String.valueOf(progress) + "%");
            showExtraInfo();
        }
    }

    /**
     * A total of 0 means the size is not known yet and blanks the text; otherwise it shows
     * downloaded over total, for example 30 MB/120 MB as FotaUtil.formatSize writes them.
     */
    private void showExtraInfo() {
        if (mTotalSize == 0) {
            mExtra.setText("");
        } else {
            String sizeInfo = FotaUtil.formatSize(mDownloadSize) + "/"
                    + FotaUtil.formatSize(mTotalSize);
            FotaLog.v(TAG, "sizeInfo:" + sizeInfo);
            mExtra.setText(sizeInfo);
        }
    }

    /**
     * Fills the version, package size and changelog from the current task and stored preferences;
     * without a task the views stay as they are.
     */
    private void showNewFirmwareInfo() {
        if (mCurrentTask != null) {
            UpdatePackageInfo info = mCurrentTask.getUpdateInfo();
            String newVersion = String.format(getString(R.string.info_new_software),
                    FotaUtil.newVersion(info.mSvn));
            mFirmwareVersion.setText(newVersion);
            mFirmwareSize.setText(String.format(getString(R.string.pop_msg_size_info),
                    FotaUtil.formatSize(FotaUtil.getPackageSize())));
            mChangeLog.setText(FotaPref.getInstance(this).getPackageDesc());
        }
    }

    /**
     * Puts the drawable in place of the "@@" marker in the string; the span covers the marker's
     * two characters, so every string passed here must contain it.
     */
    private void showActionString(int stringId, int drawableId) {
        String action = getString(stringId);
        int index = action.indexOf("@@");
        SpannableString ss = new SpannableString(action);

        Drawable d = getResources().getDrawable(drawableId);
        // Bounds must be set for the ImageSpan to know the drawable's size; the intrinsic size is
        // used.
        d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
        ImageSpan span = new ImageSpan(d, ImageSpan.ALIGN_BOTTOM);

        ss.setSpan(span, index, index + 2, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        mAction.setText(ss);
    }

    @Override
    public void onButtonStateChanged(State state) {
        FotaLog.v(TAG, "onButtonStateChanged from : " + mState + " , to :" + state);
        mState = state;
        if (mCurrentTask == null) {
            findCurrentDownloadTask();
        }
        switch (state) {
            // IDLE shows the installed version and the check hint, and locks the sliding layer
            // because there is no package to describe.
            case IDLE:
                String version = String.format(getString(R.string.info_current_software),
                        FotaUtil.currentVersion());
                mFirmwareVersion.setText(version);
                mFirmwareSize.setVisibility(View.GONE);
                mSlidingLayer.setSlidingEnabled(false);
                mExtra.setVisibility(View.GONE);
                mInfomation.setVisibility(View.GONE);
                showActionString(R.string.info_action_check, R.drawable.small_check);
                mInfomation.setTextColor(this.getResources().getColor(R.color.progress_color_init));
                mExtra.setTextColor(this.getResources().getColor(R.color.progress_color_init));
                mAction.setTextColor(this.getResources().getColor(R.color.progress_color_init));
                mAction.setVisibility(View.VISIBLE);
                mProgressView.setVisibility(View.GONE);
                break;

            case CHECKED:
                mProgressView.setText("0%");
                mInfomation.setVisibility(View.GONE);
                mSlidingLayer.setSlidingEnabled(true);
                // Stays empty when there is no task, so the size text shows with an empty value.
                String fileSize = "";
                if (mCurrentTask != null) {
                    UpdatePackageInfo info = mCurrentTask.getUpdateInfo();
                    String newVersion = String.format(getString(R.string.info_new_software),
                            FotaUtil.newVersion(info.mSvn));
                    mFirmwareVersion.setText(newVersion);
                    mFirmwareSize.setVisibility(View.VISIBLE);
                    mFirmwareSize.setText(String.format(getString(R.string.pop_msg_size_info),
                            FotaUtil.formatSize(FotaUtil.getPackageSize())));
                    mChangeLog.setText(FotaPref.getInstance(this).getPackageDesc());
                    // The displayed file size is that of the package's first file entry.
                    fileSize = FotaUtil.formatSize(info.mFiles.get(0).mFileSize);
                }
                // Bounces the firmware info once on entering CHECKED, unless the user has already
                // opened the layer.
                onBounceFirmwareInfoView();
                mInfomation.setTextColor(this.getResources().getColor(
                        R.color.progress_color_downloading));
                mExtra.setTextColor(this.getResources().getColor(R.color.progress_color_downloading));
                mAction.setTextColor(this.getResources().getColor(
                        R.color.progress_color_downloading));
                mExtra.setText(String.format(getString(R.string.info_total_filesize), fileSize));
                mExtra.setVisibility(View.VISIBLE);
                mAction.setText(R.string.info_action_download);
                mAction.setVisibility(View.VISIBLE);
                showActionString(R.string.info_action_download, R.drawable.small_download);
                break;

            // PAUSED shows the resume hint and hides progress, byte count and status line.
            case PAUSED:
                mInfomation.setText(R.string.info_download_paused);
                mSlidingLayer.setSlidingEnabled(true);
                showNewFirmwareInfo();
                mProgressView.setVisibility(View.GONE);
                mExtra.setVisibility(View.GONE);
                mInfomation.setVisibility(View.GONE);
                mInfomation
                        .setTextColor(this.getResources().getColor(R.color.progress_color_resuming));
                mExtra.setTextColor(this.getResources().getColor(R.color.progress_color_resuming));
                mAction.setTextColor(this.getResources().getColor(R.color.progress_color_resuming));
                mAction.setVisibility(View.VISIBLE);
                showActionString(R.string.info_action_resume, R.drawable.small_pause);
                break;

            case DOWNLOADING:
                // Downloading stops the bounce loop started for CHECKED.
                mHandler.removeMessages(1122);
                mProgressView.setVisibility(View.VISIBLE);
                mInfomation.setVisibility(View.VISIBLE);
                mExtra.setVisibility(View.VISIBLE);
                mInfomation.setText(getString(R.string.info_downloading));
                mSlidingLayer.setSlidingEnabled(true);
                showNewFirmwareInfo();
                mInfomation.setTextColor(this.getResources().getColor(
                        R.color.progress_color_downloading));
                mProgressView.setTextColor(this.getResources().getColor(
                        R.color.progress_color_downloading));
                mExtra.setTextColor(this.getResources().getColor(R.color.progress_color_downloading));
                mAction.setVisibility(View.GONE);
                // Refreshes the byte counter right away instead of waiting for the next progress
                // update.
                showExtraInfo();
                break;

            // DOWNLOADED and VERIFIED both offer install; they differ in the status text and in
            // which views they hide.
            case DOWNLOADED:
                mProgressView.setVisibility(View.GONE);
                mExtra.setVisibility(View.GONE);
                mInfomation.setVisibility(View.VISIBLE);
                mInfomation.setText(R.string.info_download_complete);
                mSlidingLayer.setSlidingEnabled(true);
                showNewFirmwareInfo();
                mInfomation.setTextColor(this.getResources().getColor(
                        R.color.progress_color_installing));
                mExtra.setTextColor(this.getResources().getColor(R.color.progress_color_installing));
                mAction.setTextColor(this.getResources().getColor(R.color.progress_color_installing));
                showActionString(R.string.info_action_install, R.drawable.small_install);
                mAction.setVisibility(View.VISIBLE);
                break;

            case VERIFIED:
                mInfomation.setText(R.string.info_download_verified);
                mExtra.setVisibility(View.GONE);
                mSlidingLayer.setSlidingEnabled(true);
                showNewFirmwareInfo();
                mProgressView.setVisibility(View.GONE);
                mInfomation.setTextColor(this.getResources().getColor(
                        R.color.progress_color_installing));
                mExtra.setTextColor(this.getResources().getColor(R.color.progress_color_installing));
                mAction.setTextColor(this.getResources().getColor(R.color.progress_color_installing));
                showActionString(R.string.info_action_install, R.drawable.small_install);
                mAction.setVisibility(View.VISIBLE);
                break;

            // CHECKING shows only the checking text and leaves the firmware views as they were.
            case CHECKING:
                mInfomation.setText(R.string.info_checking);
                mInfomation.setVisibility(View.VISIBLE);
                mAction.setVisibility(View.GONE);
                mExtra.setVisibility(View.GONE);
                break;

            // PREPARE hides every status view.
            case PREPARE:
                mInfomation.setVisibility(View.GONE);
                mExtra.setVisibility(View.GONE);
                mAction.setVisibility(View.GONE);
                mProgressView.setVisibility(View.GONE);
                break;

            case VERIFYING:
                mInfomation.setText(R.string.info_download_verify);
                mSlidingLayer.setSlidingEnabled(true);
                mExtra.setVisibility(View.GONE);
                showNewFirmwareInfo();
                mProgressView.setVisibility(View.GONE);
                mAction.setVisibility(View.GONE);
                break;

            // ERROR only changes the status text.
            case ERROR:
                mInfomation.setText(R.string.info_download_verify_failed);
                break;

            default:
                break;
        }
    }

    /**
     * Drops the view in from one view height above with a bounce interpolator: 1000 ms per run,
     * 100 ms start offset, and a repeat count of 1, so it plays twice.
     */
    public void onBounce(View v) {
        Animation animation = new TranslateAnimation(0, 0, -v.getHeight(), 0);

        animation.setDuration(1000);
        animation.setStartOffset(100);
        animation.setRepeatCount(1);

        animation.setInterpolator(AnimationUtils.loadInterpolator(this,
                android.R.anim.bounce_interpolator));
        v.startAnimation(animation);
    }

    /**
     * Bounces only until the user has opened the sliding layer once, as recorded in default
     * preferences by onOpened.
     */
    private void onBounceFirmwareInfoView() {
        boolean opened = PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
                .getBoolean("key_sliding_opened", false);
        if (opened == false) {
            onBounce(mFirmwareVersion);
        }
    }

    /**
     * This returns true when auto-download is on, the device is online, and the wifi-only rule is
     * met. Off Wi-Fi, the size limit and roaming refuse first with their warnings and return false.
     */
    private boolean checkAutoDownload() {
        // Starts false, so every path that does not reach the final assignment refuses.
        boolean allowed = false;
        if (FotaUtil.isAutoDownload(getApplicationContext())) {
            if (!FotaUtil.isWifiOnline(getApplicationContext())) {
                // A maximum of 0 disables the size limit.
                if (FotaUtil.getMaxWifiDownloadSize() != 0
                        && FotaUtil.getMaxWifiDownloadSize() < FotaUtil.getPackageSize()) {
                    FotaLog.v(TAG, "onCheckDownload size exceed,must enable wifi ");
                    showSizeLimitionCrouton();
                    return allowed;
                } else if (FotaUtil.isRoaming(getApplicationContext())) {
                    FotaLog.v(TAG, "Auto download cancel by roaming");
                    showRoamingRequiredDialog();
                    return allowed;
                }
            }
            // Reached on Wi-Fi, or on mobile data within the size and roaming rules; the device
            // must also be online.
            if (FotaUtil.isOnline(FotaClientActivity.this)
                    && FotaUtil.isAutoDownload(FotaClientActivity.this)) {
                // Download-on-Wi-Fi-only without Wi-Fi shows the dialog and leaves the result
                // false.
                if (FotaUtil.isDownloadWifiOnly(FotaClientActivity.this)
                        && !FotaUtil.isWifiOnline(FotaClientActivity.this)) {
                    FotaLog.v(TAG, "Auto download cancel by wifi-only");
                    showWifiRequiredDialog();
                } else {
                    allowed = true;
                }
            }
        }
        return allowed;
    }

    /**
     * Reads the stored auto-install preference; a completed download goes on to PREPARE when it is
     * true.
     */
    private boolean checkAutoInstall() {
        return FotaPref.getInstance(FotaClientActivity.this).getAutoInstall();
    }

    /**
     * Only acts while an install is verified. It schedules the reminder when fewer postpones than
     * the maximum have been used, and reports the user operation in either case.
     */
    private void setPostponeAlarm() {
        FotaLog.v(TAG, "setPostponeAlarm mState : " + mState);
        if (mState == State.VERIFIED) {
            int times = FotaPref.getInstance(getApplicationContext()).getPostponeTimes();
            if (times >= 0 && times < FotaUtil.getMaxPostponeTimes(getApplicationContext())) {
                FotaLog.v(TAG, "setPostponeAlarm times : " + times);
                AlarmUtil alarm = new AlarmUtil(getApplicationContext());
                // The delay is ONE_HOUR times the stored remind period, for example a period of 3
                // gives 3 × ONE_HOUR.
                alarm.setPostponeAlarm(AlarmUtil.ONE_HOUR
                        * FotaPref.getInstance(FotaApp.getApp()).getRemindPeriod());
            }
            ReportUtil.sendUserOperation(this, "53",
                    "999");
        }

    }

    /**
     * Advanced mode is a boolean in default preferences, false until set.
     */
    private boolean isAdvancedMode() {
        return PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean(
                "userinadvancedmode", false);
    }

    /**
     * Dismisses the dialog last shown through mNewFragment, then shows a simple message dialog
     * under the shared "dialog" tag.
     */
    private void showAttention(int res) {
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        Fragment prev = getFragmentManager().findFragmentByTag("dialog");
        if (prev != null) {
            ft.remove(prev);
        }
        ft.addToBackStack(null);
        if (mNewFragment != null) {
            mNewFragment.dismiss();
        }
        mNewFragment = SimpleDialogFragment.newInstance(res);
        mNewFragment.show(getFragmentManager(), "dialog");
    }

    /**
     * Offers Continue and Cancel for downloading over mobile data; doPositiveClick and
     * doNegativeClick act on mCacheAction.
     */
    private void showNetworkWarnDialog() {
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        Fragment prev = getFragmentManager().findFragmentByTag("dialog");
        if (prev != null) {
            ft.remove(prev);
        }
        ft.addToBackStack(null);
        if (mNewFragment != null) {
            mNewFragment.dismiss();
        }

        mNewFragment = NetworkWarnDialogFragment.newInstance(R.string.pop_title_attention,
                R.string.pop_msg_network_warn, R.string.net_btn_continue, R.string.cancel);
        mNewFragment.show(getFragmentManager(), "dialog");
    }

    /**
     * The same dismiss-then-show pattern is repeated for each message; only the text resource
     * differs.
     */
    private void showRootedDialog() {
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        Fragment prev = getFragmentManager().findFragmentByTag("dialog");
        if (prev != null) {
            ft.remove(prev);
        }
        ft.addToBackStack(null);
        if (mNewFragment != null) {
            mNewFragment.dismiss();
        }
        mNewFragment = SimpleDialogFragment.newInstance(R.string.pop_msg_handset_rooted);
        mNewFragment.show(getFragmentManager(), "dialog");
    }

    private void showStorageNotEnoughDialog() {
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        Fragment prev = getFragmentManager().findFragmentByTag("dialog");
        if (prev != null) {
            ft.remove(prev);
        }
        ft.addToBackStack(null);
        if (mNewFragment != null) {
            mNewFragment.dismiss();
        }
        mNewFragment = SimpleDialogFragment.newInstance(R.string.pop_msg_storage_not_enough);
        mNewFragment.show(getFragmentManager(), "dialog");
    }

    private void showStorageNotFoundDialog() {
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        Fragment prev = getFragmentManager().findFragmentByTag("dialog");
        if (prev != null) {
            ft.remove(prev);
        }
        ft.addToBackStack(null);
        if (mNewFragment != null) {
            mNewFragment.dismiss();
        }
        mNewFragment = SimpleDialogFragment.newInstance(R.string.pop_msg_storage_not_found);
        mNewFragment.show(getFragmentManager(), "dialog");
    }

    private void showBatteryNotEnoughDialog() {
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        Fragment prev = getFragmentManager().findFragmentByTag("dialog");
        if (prev != null) {
            ft.remove(prev);
        }
        ft.addToBackStack(null);
        if (mNewFragment != null) {
            mNewFragment.dismiss();
        }
        mNewFragment = SimpleDialogFragment.newInstance(R.string.pop_msg_battery_too_low);
        mNewFragment.show(getFragmentManager(), "dialog");
    }

    /**
     * Shown when the Wi-Fi-only check or download rule is not met; the callers set the button
     * state themselves.
     */
    private void showWifiRequiredDialog() {
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        Fragment prev = getFragmentManager().findFragmentByTag("dialog");
        if (prev != null) {
            ft.remove(prev);
        }
        ft.addToBackStack(null);
        if (mNewFragment != null) {
            mNewFragment.dismiss();
        }
        mNewFragment = SimpleDialogFragment.newInstance(R.string.popup_text_warn_wifi_only);
        mNewFragment.show(getFragmentManager(), "dialog");
    }

    private void showRoamingRequiredDialog() {
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        Fragment prev = getFragmentManager().findFragmentByTag("dialog");
        if (prev != null) {
            ft.remove(prev);
        }
        ft.addToBackStack(null);
        if (mNewFragment != null) {
            mNewFragment.dismiss();
        }
        mNewFragment = SimpleDialogFragment.newInstance(R.string.popup_text_warning_roaming);
        mNewFragment.show(getFragmentManager(), "dialog");
    }

    private void showDownloadFailDialog() {
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        Fragment prev = getFragmentManager().findFragmentByTag("dialog");
        if (prev != null) {
            ft.remove(prev);
        }
        ft.addToBackStack(null);
        if (mNewFragment != null) {
            mNewFragment.dismiss();
        }
        mNewFragment = SimpleDialogFragment.newInstance(R.string.pop_msg_download_fail);
        mNewFragment.show(getFragmentManager(), "dialog");
    }

    /**
     * Closes the current dialog without opening another; mNewFragment keeps pointing at it, and
     * the next show method dismisses it again.
     */
    private void dismissDialog() {
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        Fragment prev = getFragmentManager().findFragmentByTag("dialog");
        if (prev != null) {
            ft.remove(prev);
        }
        ft.addToBackStack(null);
        if (mNewFragment != null) {
            mNewFragment.dismiss();
        }
    }

    /**
     * The dialog shows the fixed network-failure message resource.
     */
    private void showDownloadFailDialog(String extra) {
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        Fragment prev = getFragmentManager().findFragmentByTag("dialog");
        if (prev != null) {
            ft.remove(prev);
        }
        ft.addToBackStack(null);
        if (mNewFragment != null) {
            mNewFragment.dismiss();
        }
        mNewFragment = SimpleDialogFragment.newInstance(R.string.pop_msg_download_fail_network_ko);
        mNewFragment.show(getFragmentManager(), "dialog");
    }

    /**
     * Continue on the warning: shows PREPARE and sends the cached start or resume request.
     */
    public void doPositiveClick() {
        mDownloadButton.setState(State.PREPARE);
        fireStartOrResumeDownload();
    }

    /**
     * Cancel on the warning puts the button back to the state before the pending action: CHECKED
     * for a start, PAUSED for a resume; any other cached value leaves it unchanged.
     */
    public void doNegativeClick() {
        FotaLog.v(TAG, "doNegativeClick mCacheAction : " + mCacheAction);
        if (TextUtils.equals(mCacheAction, "com.ralsadex.fota.action.START_DOWNLOAD")) {
            mDownloadButton.setState(State.CHECKED);
        } else if (TextUtils.equals(mCacheAction, "com.ralsadex.fota.action.RESUME_DOWNLOAD")) {
            mDownloadButton.setState(State.PAUSED);
        }
    }

    /**
     * Runs on the looper from onCreate and handles only message 1122.
     */
    private class MsgHandle extends Handler {
        public MsgHandle(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {

            switch (msg.what) {

                // Message 1122 reschedules itself every 15 seconds, so the firmware info bounce
                // repeats until something removes it: entering DOWNLOADING, or the screen pausing.
                case 1122:
                    // Keep bouncing the firmware info every 15 seconds until removed
                    onBounceFirmwareInfoView();
                    // The next bounce is queued on the static mHandler, the same handler that
                    // posted this one in the newest instance.
                    Message m = mHandler.obtainMessage(1122, 0, 0, null);
                    mHandler.sendMessageDelayed(m, 15000);
                    break;
            }

        }
    }

    /**
     * Does the task lookup on a worker thread, then restores the button on the main thread in
     * onPostExecute; mCurrentTask is written from the worker thread.
     */
    private class LoadDownloadTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            findCurrentDownloadTask();
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // The restore runs only after the lookup, so checkSavedFotaStatus sees the task that
            // was just loaded.
            checkSavedFotaStatus();
        }
    }
}
