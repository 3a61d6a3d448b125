/*
 * Exercises FotaUtil's rules both directly and through the main screen. downloadStartsOn seeds the
 * download preferences, forces the button into CHECKED and reports whether a tap queued a service
 * start, turning network type, roaming, package size and the Wi-Fi-only setting into a yes or no.
 * The storage test varies the shadowed storage state and free blocks and reads back the string
 * chooseSaveLocation returns. The status test walks the recovery status through its values, and
 * the report test sends an update result to an unused port, then lets its alarm resend it to the
 * local server.
 */
package com.ralsadex.fota;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;

import com.ralsadex.fota.downloadengine.DownloadTask;
import com.ralsadex.fota.misc.State;
import com.ralsadex.fota.utils.FotaPref;
import com.ralsadex.fota.utils.FotaUtil;
import com.ralsadex.fota.utils.ReportUtil;
import com.ralsadex.widget.DownloadButton;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;

/**
 * The rules the jobs rest on: the download network rules as the main screen applies them, the
 * choice of the storage, the update status recovery leaves, and the retry of an update result.
 */
public class FotaUtilTest extends FotaTestBase {

    /** The main screen in CHECKED, its button tapped on the given network. */
    private boolean downloadStartsOn(int type, int subtype, boolean roaming, int megabytes)
            throws Exception {
        // The screen finds its package size through these preferences; megabytes << 20 turns 50
        // into 52,428,800 bytes.
        FotaPref.getInstance(app).setString("download_id", "TEST-CU_v1.1");
        FotaPref.getInstance(app).setString("package_size", String.valueOf(megabytes << 20));
        FotaClientActivity activity = Robolectric.buildActivity(FotaClientActivity.class).setup()
                .get();
        waitUntil(() -> FotaClientActivity.mState == State.IDLE);
        setNetwork(type, subtype, roaming);
        DownloadButton button = activity.findViewById(R.id.btn_download);
        // The state is forced on the button, so no real check is needed to test the tap.
        button.setState(State.CHECKED);
        button.performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // Only whether a start was queued counts; the service is never run, and the queue is
        // cleared so the next call starts empty.
        boolean started = shadowOf(app).peekNextStartedService() != null;
        shadowOf(app).clearStartedServices();
        return started;
    }

    @Test
    public void downloadNetworkRules() throws Exception {
        int wifi = ConnectivityManager.TYPE_WIFI;
        int mobile = ConnectivityManager.TYPE_MOBILE;
        int lte = TelephonyManager.NETWORK_TYPE_LTE;
        // 50 MB on LTE is allowed, the 51 MB case below is not, which puts the limit at 50 MB
        // inclusive.
        assertTrue(downloadStartsOn(mobile, lte, false, 50));
        // Off Wi-Fi the package must not pass the 50 MB limit, and the device must not roam.
        assertFalse(downloadStartsOn(mobile, lte, false, 51));
        assertTrue(downloadStartsOn(wifi, 0, false, 51));
        // Roaming blocks even a 1 MB package.
        assertFalse(downloadStartsOn(mobile, lte, true, 1));
        // Type -1 means no active network.
        assertFalse(downloadStartsOn(-1, 0, false, 1));
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean("download_wifi_only", true).commit();
        // With download_wifi_only set, mobile data is refused whatever the size.
        assertFalse(downloadStartsOn(mobile, lte, false, 1));
        assertTrue(downloadStartsOn(wifi, 0, false, 1));
        setNetwork(mobile, TelephonyManager.NETWORK_TYPE_EDGE, false);
        // EDGE counts as 2G and UMTS does not.
        assertTrue(FotaUtil.is2GNetwork(app));
        setNetwork(mobile, TelephonyManager.NETWORK_TYPE_UMTS, false);
        assertFalse(FotaUtil.is2GNetwork(app));
    }

    @Test
    public void chooseSaveLocationRefusesOrKeepsTheReserveFree() {
        DownloadTask task = new DownloadTask();
        // 10 << 20 = 10,485,760 bytes, read from the task's update info.
        task.setUpdateInfoJson("{\"mFiles\":[{\"mFileSize\":" + (10 << 20) + "}]}");
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        // A removed card and an unmounted one give different refusals.
        assertEquals("no_available_storage", FotaUtil.chooseSaveLocation(app, task));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        assertEquals("storage_not_available", FotaUtil.chooseSaveLocation(app, task));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File root = Environment.getExternalStorageDirectory();
        // 40 MB free: the package's 10 MB and the 30 MB reserve do not fit.
        int blocks = (40 << 20) / ShadowStatFs.BLOCK_SIZE;
        // Exactly 40 MB is refused; one block more is accepted below, so free space must exceed
        // package plus reserve.
        ShadowStatFs.registerStats(root, blocks, blocks, blocks);
        assertEquals("storage_space_not_enough", FotaUtil.chooseSaveLocation(app, task));
        ShadowStatFs.registerStats(root, blocks + 1, blocks + 1, blocks + 1);
        // On success the folder is returned, not a code.
        assertEquals(new File(root, "fota").getPath(), FotaUtil.chooseSaveLocation(app, task));
    }

    @Test
    public void statusIsDoneOnlyWhenRecoveryLeftItsResult() {
        // Starts empty, as restartApp leaves no status behind.
        assertEquals("", FotaUtil.getStatus());
        FotaUtil.setStatus(FotaUtil.STATUS_UPDATE_STARTED);
        // STARTED is not yet a result; only FAILED or SUCCESS count as done.
        assertFalse(FotaUtil.isUpdateDone(FotaUtil.getStatus()));
        FotaUtil.setStatus(FotaUtil.STATUS_UPDATE_FAILED);
        assertTrue(FotaUtil.isUpdateDone(FotaUtil.getStatus()));
        assertFalse(FotaUtil.isUpdateSuccess(FotaUtil.getStatus()));
        FotaUtil.setStatus(FotaUtil.STATUS_UPDATE_SUCCESS);
        assertTrue(FotaUtil.isUpdateSuccess(FotaUtil.getStatus()));
        FotaUtil.clearStatus();
        assertEquals("", FotaUtil.getStatus());
    }

    @Test
    public void updateResultThatFailsIsSentAgainByItsAlarm() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("fota_server", "127.0.0.1:1").commit();
        int before = reports().size();
        ReportUtil.sendUpdateResult(app, "2000", true);
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        // The failed send sets the alarm, then counts the retry.
        waitUntil(() -> FotaPref.getInstance(app).getUpdateResultTimes() == 1);
        // The failed send left a retry alarm scheduled.
        assertNotNull(alarms.peekNextScheduledAlarm());
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("fota_server", "127.0.0.1:" + serverPort()).commit();
        alarms.getNextScheduledAlarm().operation.send();
        waitUntil(() -> reports().size() > before);
        String line = reports().get(before);
        assertTrue(line, line.contains("type=update_result") && line.contains("code=2000"));
        // A successful resend resets the retry count to zero and leaves no alarm scheduled.
        waitUntil(() -> FotaPref.getInstance(app).getUpdateResultTimes() == 0);
        assertNull(alarms.peekNextScheduledAlarm());
    }
}
