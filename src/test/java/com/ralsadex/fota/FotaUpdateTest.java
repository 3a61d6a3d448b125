/*
 * Runs the install path: a package is checked and downloaded through the app's services, the main
 * screen reaches VERIFIED, and its button starts verification and the hand-off to
 * RecoverySystem.installPackage. The nested shadow replaces that call so the test can see which
 * file arrived. Battery level comes from a sticky ACTION_BATTERY_CHANGED broadcast, the recovery
 * outcome from FotaUtil.setStatus, and a new process from restartApp followed by calling the
 * application's onCreate directly. The postpone test presses the prompt's negative button
 * repeatedly and follows the alarms it schedules.
 */
package com.ralsadex.fota;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.RecoverySystem;

import com.ralsadex.fota.misc.State;
import com.ralsadex.fota.service.DownloadService;
import com.ralsadex.fota.utils.AlarmUtil;
import com.ralsadex.fota.utils.FotaPref;
import com.ralsadex.fota.utils.FotaUtil;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlarmManager;

import java.io.File;
import java.io.RandomAccessFile;

/**
 * Install, its refusals, the update result after the reboot, and postpone. A shadow of
 * RecoverySystem stands in for recovery and records the package it is handed.
 */
@Config(shadows = FotaUpdateTest.ShadowRecoverySystem.class)
public class FotaUpdateTest extends FotaTestBase {

    /**
     * Replaces the static installPackage so nothing reboots; the handed file is kept in a static
     * field the tests read.
     */
    @Implements(RecoverySystem.class)
    public static class ShadowRecoverySystem {
        /**
         * Static because installPackage is static; reset before each test.
         */
        static File installed;

        @Implementation
        protected static void installPackage(Context context, File packageFile) {
            installed = packageFile;
        }
    }

    @Before
    public void noInstallYet() {
        ShadowRecoverySystem.installed = null;
    }

    /** A package checked and downloaded through the app, as the install prompt finds it. */
    private void downloaded() throws Exception {
        // 5000 bytes are published as v1.1 and the CHECKED task is stored before the download is
        // started.
        checked(5000);
        app.startService(new Intent(app, DownloadService.class)
                .setAction(DownloadService.ACTION_START_DOWNLOAD));
        waitForBroadcast("DOWNLOAD_COMPLETE");
        // The condition takes the started activity from the queue, so the prompt that follows the
        // download is consumed here.
        waitUntil(() -> shadowOf(app).getNextStartedActivity() != null);
    }

    private void setBattery(int level) {
        // With a scale of 100 the level is the charge in percent; being sticky, it is what a later
        // registration for battery changes receives.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, level).putExtra(BatteryManager.EXTRA_SCALE, 100));
    }

    /** The main screen shows the verified package; its button starts the install. */
    private void tapInstall() throws Exception {
        FotaClientActivity activity = Robolectric.buildActivity(FotaClientActivity.class).setup()
                .get();
        // The screen loads its state asynchronously; the button is tapped only once it shows the
        // verified package.
        waitUntil(() -> FotaClientActivity.mState == State.VERIFIED);
        activity.findViewById(R.id.btn_download).performClick();
    }

    @Test
    public void installVerifiesThePackageAndHandsItToRecovery() throws Exception {
        setBattery(80);
        downloaded();
        tapInstall();
        waitForBroadcast("PACKAGE_PACKAGE_VERIFIED");
        waitUntil(() -> ShadowRecoverySystem.installed != null);
        // Recovery is handed the same file the download wrote.
        assertEquals(FotaUtil.updateZip(), ShadowRecoverySystem.installed);
        assertEquals(FotaUtil.STATUS_UPDATE_STARTED, FotaUtil.getStatus());
    }

    @Test
    public void packageWithOtherBytesIsRefusedAndReset() throws Exception {
        downloaded();
        try (RandomAccessFile raf = new RandomAccessFile(FotaUtil.updateZip(), "rw")) {
            // Overwrites the first byte with 1, keeping the size but changing the bytes, so
            // verification must compare content.
            raf.write(1);
        }
        tapInstall();
        waitForBroadcast("PACKAGE_VERIFY_FAILED");
        waitForBroadcast("STATUS_RESET");
        assertEquals(State.IDLE, FotaClientActivity.mState);
        // The reset deletes the refused package as well as returning the screen to IDLE.
        assertFalse(FotaUtil.updateZip().exists());
        assertNull(ShadowRecoverySystem.installed);
    }

    @Test
    public void checkAfterAFailedUpdateDownloadsThePackageAnewAndItVerifies() throws Exception {
        setBattery(80);
        downloaded();
        tapInstall();
        waitUntil(() -> ShadowRecoverySystem.installed != null);
        // Recovery leaves its failure, and the app starts again.
        FotaUtil.setStatus(FotaUtil.STATUS_UPDATE_FAILED);
        restartApp();
        ShadowRecoverySystem.installed = null;
        ((FotaApp) app).onCreate();
        downloaded();
        tapInstall();
        waitForBroadcast("PACKAGE_PACKAGE_VERIFIED");
        waitUntil(() -> ShadowRecoverySystem.installed != null);
    }

    @Test
    public void lowBatteryRefusesTheInstall() throws Exception {
        setBattery(20);
        downloaded();
        tapInstall();
        waitForBroadcast("BATTERY_TOO_LOW");
        assertFalse(broadcasts.contains("com.ralsadex.fota.action.VERIFY_PACKAGE"));
        assertNull(ShadowRecoverySystem.installed);
        assertEquals(State.VERIFIED, FotaClientActivity.mState);
    }

    @Test
    public void updateResultIsShownAndReportedAtTheNextStart() throws Exception {
        // The reports log is shared across tests, so the new line is found by counting from here.
        int before = reports().size();
        FotaUtil.setStatus(FotaUtil.STATUS_UPDATE_SUCCESS);
        ((FotaApp) app).onCreate();
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The result notification is looked up by the id the app posts it under.
        assertNotNull(shadowOf(nm).getNotification(R.string.notification_title_update_result));
        Intent report = shadowOf(app).getNextStartedActivity();
        assertEquals(FotaReportActivity.class.getName(), report.getComponent().getClassName());
        assertTrue(report.getBooleanExtra(FotaReportActivity.EXTRA_RESULT, false));
        // Reading the result at start-up clears the status, so it is handled once.
        assertEquals("", FotaUtil.getStatus());
        waitUntil(() -> reports().size() > before);
        assertTrue(reports().get(before).contains("type=update_result"));
    }

    @Test
    public void postponeRemindsAgainUpToTheMaximum() throws Exception {
        downloaded();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        // The loop presses postpone max times; each press but the last must schedule a reminder.
        int max = FotaUtil.getMaxPostponeTimes(app);
        for (int i = 0; i < max; i++) {
            Intent prompt = new Intent(app, DialogActivity.class).putExtra(DialogActivity.EXTRA_DIALOG_TYPE, 2);
            DialogActivity dialog = Robolectric.buildActivity(DialogActivity.class, prompt).setup().get();
            dialog.findViewById(R.id.negative).performClick();
            // getNextScheduledAlarm removes the alarm it returns, so each pass sees only the one
            // its own press set.
            ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
            if (i < max - 1) {
                assertEquals(AlarmUtil.ACTION_POSTPONE, shadowOf(alarm.operation).getSavedIntent().getAction());
                alarm.operation.send();
                // Lets the alarm's delivery run on the main looper, which brings the prompt back.
                shadowOf(android.os.Looper.getMainLooper()).idle();
                Intent again = shadowOf(app).getNextStartedActivity();
                assertEquals(2, again.getIntExtra(DialogActivity.EXTRA_DIALOG_TYPE, -1));
            } else {
                // The last press within the maximum schedules nothing.
                assertNull(alarm);
            }
        }
        assertEquals(max, FotaPref.getInstance(app).getPostponeTimes());
    }
}
