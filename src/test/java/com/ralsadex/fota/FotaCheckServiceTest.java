/*
 * Drives the update check end to end under Robolectric. Tests publish package versions into the
 * shared catalogue, then start a check by tapping the main screen's button or by firing the alarm
 * that scheduleUpdateService sets. The base class's waitUntil then pumps the main looper and the
 * queued service starts until the expected result, broadcast or activity start appears. A local
 * receiver collects each EXTRA_CHECK_RESULT code in arrival order, and check() returns the first
 * code added after its tap. Assertions read the static FotaClientActivity.mState, the screen's
 * text views, and the DownloadTask stored under the download_id preference.
 */
package com.ralsadex.fota;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.TextView;

import com.ralsadex.fota.downloadengine.DownloadEngine;
import com.ralsadex.fota.downloadengine.DownloadTask;
import com.ralsadex.fota.misc.State;
import com.ralsadex.fota.service.FotaCheckService;
import com.ralsadex.fota.utils.FotaPref;
import com.ralsadex.fota.utils.FotaUtil;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSystemProperties;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * The update check against the server stand-in, as the program starts it: the main screen's big
 * button (manual) and the alarm FotaUtil.scheduleUpdateService sets (scheduled).
 */
public class FotaCheckServiceTest extends FotaTestBase {
    /**
     * Codes from ACTION_UPDATE_CHECK_FINISHED broadcasts, in arrival order; the receiver is
     * registered by screen(), so the scheduled tests, which never build the screen, leave this
     * empty.
     */
    private final List<Integer> results = new ArrayList<Integer>();

    /** The main screen, built and settled in IDLE, with the check results recorded. */
    private FotaClientActivity screen() throws Exception {
        // Registered before the activity is built; a broadcast with no result code is recorded as
        // -1.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                results.add(intent.getIntExtra(FotaCheckService.EXTRA_CHECK_RESULT, -1));
            }
        }, new IntentFilter(FotaCheckService.ACTION_UPDATE_CHECK_FINISHED));
        FotaClientActivity a = Robolectric.buildActivity(FotaClientActivity.class).setup().get();
        // setup() returns before the screen's asynchronous start has finished; a non-empty action
        // label is taken as the sign it has settled, and waitUntil fails after ten seconds
        // otherwise.
        waitUntil(() -> text(a, R.id.action).length() > 0);
        return a;
    }

    /** Taps the big button in IDLE and returns the check's result code. */
    private int check(FotaClientActivity a) throws Exception {
        // Taking the size first makes the wait and the read pick the first result after this tap,
        // even when earlier checks in the same test already added codes.
        int before = results.size();
        a.findViewById(R.id.btn_download).performClick();
        waitUntil(() -> results.size() > before);
        // The first code after the tap is returned, even if more arrived during the same pass of
        // waitUntil.
        return results.get(before);
    }

    private static String text(android.app.Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * Looks the task up by the id kept in the download_id preference; the no-network case expects
     * null here.
     */
    private DownloadTask storedTask() {
        return DownloadEngine.getInstance().findDownloadTaskByTaskId(
                FotaPref.getInstance(app).getString("download_id", ""));
    }

    /** Starts the scheduled check as its alarm does. */
    private void fireAlarm() {
        // 3600000 ms is one hour; the alarm is fired at once below rather than waited for.
        FotaUtil.scheduleUpdateService(app, 3600000);
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        // fireAlarm sends the alarm's operation as the system would when it comes due, which
        // starts the check service through the app's own wiring.
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
    }

    private Intent waitForPrompt() throws Exception {
        // Peeking waits without taking the intent, then getNextStartedActivity removes it, so a
        // later getNextStartedActivity sees only activities started after this prompt.
        waitUntil(() -> shadowOf(app).peekNextStartedActivity() != null);
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void manualCheckFindsAnUpdate() throws Exception {
        publish("v1.0", 10, "");
        publish("v1.1", 3000, "Fixes the radio");
        FotaClientActivity a = screen();
        assertEquals(0, check(a));
        assertEquals(State.CHECKED, FotaClientActivity.mState);
        assertTrue(text(a, R.id.firmwareInfo).contains("v1.1"));
        // 3000 bytes / 1024 = 2.93, shown to one decimal as 2.9 KB.
        assertEquals("Size: 2.9 KB", text(a, R.id.firmwareSize));
        assertEquals("Fixes the radio", text(a, R.id.changelog));
        // The check itself stores the found update as a task in CHECKED state, with the package
        // size as its total bytes.
        assertEquals(State.CHECKED.name(), storedTask().getState());
        assertEquals(3000, storedTask().getTotalBytes());
    }

    @Test
    public void autoDownloadDownloadsTheUpdateAManualCheckFinds() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean("auto_download", true).commit();
        publish("v1.0", 10, "");
        byte[] bytes = publish("v1.1", 200000, "Fixes");
        FotaClientActivity a = screen();
        // The screen's state once it has taken the result (this receiver comes after the screen's).
        final List<State> checked = new ArrayList<State>();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                checked.add(FotaClientActivity.mState);
            }
        }, new IntentFilter(FotaCheckService.ACTION_UPDATE_CHECK_FINISHED));
        assertEquals(0, check(a));
        // PREPARE rather than CHECKED: with auto_download on, the screen has already moved on
        // towards the download while handling the result.
        assertEquals(State.PREPARE, checked.get(0));
        waitForBroadcast("DOWNLOAD_COMPLETE");
        // The downloaded file must equal the 200000 published bytes, and the package ends in
        // VERIFIED.
        assertArrayEquals(bytes, Files.readAllBytes(FotaUtil.updateZip().toPath()));
        assertEquals(State.VERIFIED, FotaClientActivity.mState);
    }

    @Test
    public void manualCheckWithoutAnUpdateReturnsToIdle() throws Exception {
        publish("v9.9", 10, "");
        FotaClientActivity a = screen();
        // The version is changed after the screen is built, so each following check reads the
        // overridden value.
        ShadowSystemProperties.override("ro.tct.sys.ver", "v9.9");
        // A device already on the newest published version gets code 1.
        assertEquals(1, check(a));
        assertEquals(State.IDLE, FotaClientActivity.mState);
        ShadowSystemProperties.override("ro.tct.sys.ver", "v0.5");
        // A device reporting v0.5 gets code 2 instead, and the screen also stays in IDLE.
        assertEquals(2, check(a));
        assertEquals(State.IDLE, FotaClientActivity.mState);
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("fota_server", "127.0.0.1:1").commit();
        assertEquals(3, check(a));
        assertEquals(State.IDLE, FotaClientActivity.mState);
        // No network: the screen refuses before asking the service.
        setNetwork(-1, 0, false);
        int started = startedServices.size();
        a.findViewById(R.id.btn_download).performClick();
        // A condition that holds at once runs exactly one pass of the main looper and of queued
        // service starts, enough for the click to be handled.
        waitUntil(() -> true);
        assertEquals(State.IDLE, FotaClientActivity.mState);
        // No new service start and still three results: the refusal happens in the screen, before
        // the check service runs.
        assertEquals(started, startedServices.size());
        assertEquals(3, results.size());
        // None of the four attempts stored a task under download_id.
        assertNull(storedTask());
    }

    @Test
    public void wifiOnlyOnMobileDataShowsTheUpdateWithTheWifiDialog() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean("download_wifi_only", true).commit();
        setNetwork(ConnectivityManager.TYPE_MOBILE, 0, false);
        publish("v1.0", 10, "");
        publish("v1.1", 1000, "Fixes");
        FotaClientActivity a = screen();
        // Code 4: an update exists but the active network is mobile data while download_wifi_only
        // is set; the screen still shows CHECKED, with the Wi-Fi-only warning in the latest
        // dialog.
        assertEquals(4, check(a));
        assertEquals(State.CHECKED, FotaClientActivity.mState);
        assertEquals(app.getString(R.string.popup_text_warn_wifi_only),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void scheduledCheckPromptsAndDownloadStartsTheDownload() throws Exception {
        publish("v1.0", 10, "");
        byte[] bytes = publish("v1.1", 200000, "Fixes");
        // No screen is built here; the service started by the alarm opens DialogActivity itself.
        fireAlarm();
        Intent prompt = waitForPrompt();
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app)
                .getLong("pref_last_auto_update_check", 0) > 0);
        assertEquals(DialogActivity.class.getName(), prompt.getComponent().getClassName());
        // Dialog type 1 is the prompt that shows the changelog and whose positive button starts
        // the download.
        assertEquals(1, prompt.getIntExtra(DialogActivity.EXTRA_DIALOG_TYPE, -1));
        DialogActivity dialog = Robolectric.buildActivity(DialogActivity.class, prompt).setup().get();
        assertEquals("Fixes", text(dialog, R.id.text));
        dialog.findViewById(R.id.positive).performClick();
        waitForBroadcast("DOWNLOAD_COMPLETE");
        // Each entry is the short class name and action of a start that runStartedServices handed
        // to a service.
        assertTrue(startedServices.contains(
                ".service.DownloadService com.ralsadex.fota.action.START_DOWNLOAD"));
        assertArrayEquals(bytes, Files.readAllBytes(FotaUtil.updateZip().toPath()));
    }

    @Test
    public void scheduledCheckLeavesATaskAlreadyUnderWay() throws Exception {
        publish("v1.0", 10, "");
        publish("v1.1", 1000, "Fixes");
        fireAlarm();
        waitForPrompt();
        DownloadTask task = storedTask();
        // The stored task is marked paused halfway, 500 of its 1000 bytes, so the second alarm
        // meets a task under way.
        task.setState(State.PAUSED.name());
        task.setCurrentBytes(500);
        DownloadEngine.getInstance().saveDownloadTask(task);
        fireAlarm();
        // The service handles one start at a time: the manual check's answer follows the alarm's.
        app.startService(new Intent(app, FotaCheckService.class)
                .setAction(FotaCheckService.ACTION_CHECK).putExtra("check_type", "2"));
        waitForBroadcast("UPDATE_CHECK_FINISHED");
        // waitForPrompt already took the first prompt, so null means the second alarm opened no
        // new one.
        assertNull(shadowOf(app).getNextStartedActivity());
        // State and byte count survive both checks: neither replaced the paused task.
        assertEquals(State.PAUSED.name(), storedTask().getState());
        assertEquals(500, storedTask().getCurrentBytes());
    }
}
