package com.ralsadex.fota;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.Message;
import android.os.MessageQueue;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.view.Menu;
import android.widget.TextView;

import com.android.versionapi.VersionAPI;
import com.ralsadex.fota.misc.State;
import com.ralsadex.fota.receiver.NotificationClickReceiver;
import com.ralsadex.fota.service.DownloadService;
import com.ralsadex.fota.service.FotaCheckService;
import com.ralsadex.fota.utils.FotaPref;
import com.ralsadex.fota.utils.FotaUtil;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSystemProperties;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.time.Duration;

/** The screens' jobs: start, settings, help and advanced mode, the mobile-data warning, the
 * notification click, and VersionAPI's property and modem reads. */
public class ScreensTest extends FotaTestBase {
    private static final String ACTION = "com.ralsadex.fota.action.";

    /** Publishes v1.1 and runs a check of the given type, which stores the CHECKED task. */
    private void check(String type) throws Exception {
        publish("v1.0", 10, "");
        publish("v1.1", 1000, "Fixes");
        app.startService(new Intent(app, FotaCheckService.class)
                .setAction(ACTION + "CHECK").putExtra("check_type", type));
        if ("2".equals(type)) {
            waitForBroadcast("UPDATE_CHECK_FINISHED");
        } else {
            waitUntil(() -> shadowOf(app).peekNextStartedActivity() != null);
        }
    }

    private FotaClientActivity mainScreen(Intent intent) {
        return Robolectric.buildActivity(FotaClientActivity.class, intent).setup().get();
    }

    private PreferenceFragment prefs(Class<? extends Activity> cls) {
        Activity a = Robolectric.buildActivity(cls).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return (PreferenceFragment) a.getFragmentManager().findFragmentById(android.R.id.content);
    }

    private static Menu menu(Activity a) {
        Menu menu = new RoboMenu(a);
        a.onCreateOptionsMenu(menu);
        a.onPrepareOptionsMenu(menu);
        return menu;
    }

    @Test
    public void launcherOpensTheMainScreenInIdle() throws Exception {
        Robolectric.buildActivity(LauncherBootActivity.class).setup();
        Intent next = shadowOf(app).getNextStartedActivity();
        FotaClientActivity a = mainScreen(next);
        TextView info = a.findViewById(R.id.firmwareInfo);
        waitUntil(() -> info.getText().toString().contains("v1.0"));
        assertEquals(app.getString(R.string.info_current_software, "v1.0"), info.getText().toString());
        assertEquals(app.getString(R.string.info_action_check),
                ((TextView) a.findViewById(R.id.action)).getText().toString());
        assertEquals(State.IDLE, FotaClientActivity.mState);
    }

    @Test
    public void settingsOffersDeleteOnlyForAVerifiedPackageAndDeleteResets() throws Exception {
        check("2");
        PreferenceFragment settings = prefs(SettingsActivity.class);
        for (String key : new String[] {"check_wifi_only", "download_wifi_only", "auto_download"}) {
            assertNotNull(key, settings.findPreference(key));
        }
        assertNull(settings.findPreference("delete_current_task"));

        app.startService(new Intent(app, DownloadService.class)
                .setAction(ACTION + "START_DOWNLOAD"));
        waitForBroadcast("DOWNLOAD_COMPLETE");
        File zip = FotaUtil.updateZip();
        mainScreen(new Intent(app, FotaClientActivity.class));
        waitUntil(() -> FotaClientActivity.mState == State.VERIFIED);

        settings = prefs(SettingsActivity.class);
        PreferenceScreen screen = settings.getPreferenceScreen();
        settings.onPreferenceTreeClick(screen, settings.findPreference("delete_current_task"));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE)
                .performClick();
        waitForBroadcast("STATUS_RESET");
        assertTrue(startedServices.contains(".service.DownloadService " + ACTION + "RESET_STATUS"));
        assertFalse(zip.exists());
        assertNull(settings.findPreference("delete_current_task"));
    }

    @Test
    public void helpTapsTurnOnAdvancedModeWhoseTestModeShowsReset() throws Exception {
        check("2");
        PreferenceFragment help = prefs(FotaHelpActivity.class);
        for (int i = 0; i < 5; i++) {
            help.onPreferenceTreeClick(help.getPreferenceScreen(),
                    help.getPreferenceScreen().getPreference(0));
        }
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app)
                .getBoolean("userinadvancedmode", false));
        FotaClientActivity main = mainScreen(new Intent(app, FotaClientActivity.class));
        waitUntil(() -> FotaClientActivity.mState == State.CHECKED);
        Menu menu = menu(main);
        assertTrue(menu.findItem(R.id.menu_advancedmode).isVisible());
        assertFalse(menu.findItem(R.id.menu_reset).isVisible());

        PreferenceFragment advanced = prefs(AdvancedModeActivity.class);
        advanced.findPreference("test_mode").performClick(advanced.getPreferenceScreen());
        menu = menu(main);
        assertTrue(menu.findItem(R.id.menu_reset).isVisible());
        main.onOptionsItemSelected(menu.findItem(R.id.menu_reset));
        waitForBroadcast("STATUS_RESET");
        assertTrue(startedServices.contains(".service.DownloadService " + ACTION + "RESET_STATUS"));
        assertEquals(State.IDLE, FotaClientActivity.mState);
        assertEquals("", FotaPref.getInstance(app).getString("download_id", ""));
    }

    /** A scheduled check's update-available dialog, whose Download is refused while offline:
     * the main screen intent it starts. */
    private Intent refusedDownload() throws Exception {
        check("1");
        Intent dialog = shadowOf(app).getNextStartedActivity();
        assertEquals(1, dialog.getIntExtra(DialogActivity.EXTRA_DIALOG_TYPE, -1));
        Activity a = Robolectric.buildActivity(DialogActivity.class, dialog).setup().get();
        setNetwork(-1, 0, false);
        a.findViewById(R.id.positive).performClick();
        Intent main = shadowOf(app).getNextStartedActivity();
        assertTrue(main.getBooleanExtra("data_warning", false));
        setNetwork(ConnectivityManager.TYPE_MOBILE, 13, false);
        return main;
    }

    @Test
    public void mobileDataWarningAfterARefusedDownloadContinuesToDownload() throws Exception {
        FotaClientActivity main = mainScreen(refusedDownload());
        waitUntil(() -> main.getFragmentManager().findFragmentByTag("dialog") != null);
        DialogFragment warn = (DialogFragment) main.getFragmentManager().findFragmentByTag("dialog");
        assertTrue(warn instanceof NetworkWarnDialogFragment);
        ((AlertDialog) warn.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil(() -> startedServices.contains(".service.DownloadService " + ACTION + "START_DOWNLOAD"));
        waitForBroadcast("DOWNLOAD_COMPLETE");
    }

    @Test
    public void mobileDataWarningComesBackWithItsButtonsInANewProcess() throws Exception {
        ActivityController<FotaClientActivity> screen = Robolectric
                .buildActivity(FotaClientActivity.class, refusedDownload()).setup();
        waitUntil(() -> screen.get().getFragmentManager().findFragmentByTag("dialog") != null);
        Bundle state = new Bundle();
        screen.saveInstanceState(state).pause().stop().destroy();
        // a new process: the fragment's class starts over with its statics unset
        for (Field f : NetworkWarnDialogFragment.class.getDeclaredFields()) {
            if (Modifier.isStatic(f.getModifiers()) && !Modifier.isFinal(f.getModifiers())) {
                f.setAccessible(true);
                f.set(null, 0);
            }
        }
        FotaClientActivity restored = Robolectric.buildActivity(FotaClientActivity.class).setup(state).get();
        DialogFragment warn = (DialogFragment) restored.getFragmentManager().findFragmentByTag("dialog");
        assertEquals(app.getString(R.string.net_btn_continue), ((AlertDialog) warn.getDialog())
                .getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
    }

    /** The messages of the main screen's firmware info bounce waiting in the main queue. */
    private static int bounces() throws Exception {
        Field head = MessageQueue.class.getDeclaredField("mMessages");
        Field next = Message.class.getDeclaredField("next");
        head.setAccessible(true);
        next.setAccessible(true);
        int n = 0;
        for (Message m = (Message) head.get(Looper.getMainLooper().getQueue()); m != null;
                m = (Message) next.get(m)) {
            n += m.what == 1122 ? 1 : 0;
        }
        return n;
    }

    @Test
    public void checkedScreenBouncesItsInfoOnceAndOnlyWhileShown() throws Exception {
        check("2");
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        ActivityController<FotaClientActivity> screen = Robolectric
                .buildActivity(FotaClientActivity.class).setup();
        screen.pause().resume().pause().resume();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(State.CHECKED, FotaClientActivity.mState);
        assertEquals(1, bounces());
        screen.pause().stop();
        assertEquals(0, bounces());
    }

    @Test
    public void dontRemindKeepsTheMobileDataWarningAway() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("networkwarn", true).commit();
        FotaClientActivity main = mainScreen(refusedDownload());
        waitUntil(() -> FotaClientActivity.mState == State.CHECKED);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(main.getFragmentManager().findFragmentByTag("dialog"));
    }

    @Test
    public void packagePastTwoGigabytesIsHeldToTheMobileDataSizeLimit() throws Exception {
        check("1");
        Intent dialog = shadowOf(app).getNextStartedActivity();
        FotaPref.getInstance(app).setString("package_size", String.valueOf(3L << 30));
        setNetwork(ConnectivityManager.TYPE_MOBILE, 13, false);
        Robolectric.buildActivity(DialogActivity.class, dialog).setup().get()
                .findViewById(R.id.positive).performClick();
        Intent main = shadowOf(app).getNextStartedActivity();
        assertTrue(main.getBooleanExtra("data_warning", false));
        // the main screen's size rule refuses too, so no mobile-data warning offers the download
        FotaClientActivity screen = mainScreen(main);
        waitUntil(() -> FotaClientActivity.mState == State.CHECKED);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(screen.getFragmentManager().findFragmentByTag("dialog"));
    }

    @Test
    public void notificationClickBringsTheMainScreen() {
        new NotificationClickReceiver().onReceive(app, new Intent());
        assertEquals(FotaClientActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void versionApiReadsTheBootloaderProperty() {
        ShadowSystemProperties.override("ro.bootloader", "ABCDE0123");
        VersionAPI api = new VersionAPI();
        assertEquals("ABCDE0123", api.getBootloaderVer());
        assertEquals("ABCDEH123", api.getBootloaderHdVer());
        ShadowSystemProperties.override("ro.bootloader", "");
        assertEquals("", api.getBootloaderHdVer());
    }

    @Test
    public void versionApiModemReadsComeFromTheModemVersionList() throws Exception {
        VersionAPI api = new VersionAPI();
        File list = new File(app.getFilesDir(), "jrd_ver");
        Field file = VersionAPI.class.getDeclaredField("ModemDevVerFile");
        file.setAccessible(true);
        file.set(api, list.getPath());
        assertEquals("????????", api.getAMSSVer());
        StringBuilder lines = new StringBuilder();
        for (int i = 0; i < 13; i++) {
            lines.append("v").append(i).append('\n');
        }
        Files.write(list.toPath(), lines.toString().getBytes("UTF-8"));
        assertEquals("v0", api.getPTABLEVer());
        assertEquals("v5", api.getAMSSVer());
        assertEquals("v6", api.getAMSSHDVer());
        assertEquals("v9\nv10\nv12\n", api.getJRDParttionsVer());
        assertEquals("v0\nv5\nv6\nv9\nv10\nv11\nv12\n", api.getModemVer());
    }
}
