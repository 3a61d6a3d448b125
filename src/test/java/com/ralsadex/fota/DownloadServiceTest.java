/*
 * Drives DownloadService by intents, as the app does, and checks the result through broadcasts,
 * the task stored by DownloadEngine, the package file on disk, started activities and services,
 * and notifications. Where a test needs control over how bytes arrive, it points the stored task
 * at a local HttpServer whose handler decides the reply. The mRest latch is shared between the
 * test body and the halfServed handler, so the test chooses when the second half of the package is
 * sent relative to a pause, a network change or a reset. Several tests hold the task database in a
 * transaction to freeze the download thread at its next write.
 */
package com.ralsadex.fota;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.preference.PreferenceManager;

import com.ralsadex.fota.downloadengine.DownloadEngine;
import com.ralsadex.fota.downloadengine.DownloadTask;
import com.ralsadex.fota.downloadengine.SqlLiteTaskManager;
import com.ralsadex.fota.misc.State;
import com.ralsadex.fota.service.DownloadService;
import com.ralsadex.fota.service.FotaUpdateService;
import com.ralsadex.fota.utils.FotaPref;
import com.ralsadex.fota.utils.FotaUtil;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The download jobs through DownloadService, as the screens and receivers start it, against the
 * server stand-in: download, pause and resume, the network rules, reset, and the refusals.
 */
public class DownloadServiceTest extends FotaTestBase {
    /**
     * Set by downloadFrom or by a test itself; stopServer stops it after each test so the port is
     * released.
     */
    private HttpServer mServer;
    /**
     * Counts down once: a single countDown releases every halfServed handler waiting on it, and
     * handlers started afterwards no longer wait.
     */
    private final CountDownLatch mRest = new CountDownLatch(1);

    /**
     * Builds the full action from the short name, e.g. "PAUSE_DOWNLOAD" becomes
     * "com.ralsadex.fota.action.PAUSE_DOWNLOAD", then calls runStartedServices so the intent
     * reaches the service.
     */
    private void send(String action) throws Exception {
        app.startService(new Intent(app, DownloadService.class)
                .setAction("com.ralsadex.fota.action." + action));
        runStartedServices();
    }

    /**
     * Initialises the engine before reading, then gives the first stored task, or null when none
     * is stored; the tests work with one task.
     */
    private DownloadTask storedTask() {
        DownloadEngine engine = DownloadEngine.getInstance();
        engine.init(app);
        return engine.getAllDownloadTask().isEmpty() ? null : engine.getAllDownloadTask().get(0);
    }


    /** Points the stored task at a server of the test's own answering with the handler. */
    private void downloadFrom(HttpHandler handler) throws Exception {
        // Port 0 lets the system pick a free port, which is read back from getAddress() for the
        // task's server list.
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        mServer.createContext("/", handler);
        mServer.start();
        DownloadTask task = storedTask();
        // The info names one server, host and port, and one file path; saving the task makes the
        // service download from this server and not from the one set by checked.
        task.setDownlaodInfoJson("{\"mServers\":[\"127.0.0.1:" + mServer.getAddress().getPort()
                + "\"],\"mFiles\":[{\"mUrl\":\"/files/x\"}]}");
        DownloadEngine.getInstance().saveDownloadTask(task);
    }

    @After
    public void stopServer() {
        if (mServer != null) {
            mServer.stop(0);
        }
    }

    /**
     * Starts the download of the package, of which the server sends the first half at once and
     * the rest only on mRest: a pause or a network change sent before lands while the package is
     * still coming.
     */
    private void startHalfServed(final byte[] bytes) throws Exception {
        downloadFrom(halfServed(bytes));
        send("START_DOWNLOAD");
        // Waits for the first progress broadcast, so the download is under way with only the first
        // half received when startHalfServed returns.
        waitForBroadcast("PUBLISH_PROGRESS");
    }

    private HttpHandler halfServed(final byte[] bytes) {
        return ex -> {
            // The full length goes in the header, so the client expects every byte and keeps
            // reading; the wait is bounded at 10 seconds, after which the rest is sent even
            // without countDown.
            ex.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(bytes, 0, bytes.length / 2);
                out.flush();
                mRest.await(10, TimeUnit.SECONDS);
                out.write(bytes, bytes.length / 2, bytes.length - bytes.length / 2);
            } catch (InterruptedException e) {
                // HttpHandler.handle may only throw IOException, so the interruption is wrapped in
                // one.
                throw new IOException(e);
            }
        };
    }

    @Test
    public void downloadsThePackageAndPromptsForInstall() throws Exception {
        byte[] bytes = checked(300000);
        send("START_DOWNLOAD");
        waitForBroadcast("DOWNLOAD_COMPLETE");
        assertArrayEquals(bytes, Files.readAllBytes(FotaUtil.updateZip().toPath()));
        assertTrue(broadcasts.contains("com.ralsadex.fota.action.PUBLISH_PROGRESS"));
        assertEquals(State.DOWNLOADED.name(), storedTask().getState());
        // The install prompt starts after the complete broadcast, so the test polls for it.
        waitUntil(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent prompt = shadowOf(app).getNextStartedActivity();
        assertEquals(DialogActivity.class.getName(), prompt.getComponent().getClassName());
        assertEquals(2, prompt.getIntExtra(DialogActivity.EXTRA_DIALOG_TYPE, -1));
    }

    @Test
    public void autoInstallStartsTheUpdate() throws Exception {
        checked(1000);
        // With auto_install on, completion must start FotaUpdateService with ACTION_DO_UPDATE, and
        // no dialog activity must be started.
        app.getSharedPreferences("fota_update", 0).edit().putBoolean("auto_install", true).commit();
        send("START_DOWNLOAD");
        waitForBroadcast("DOWNLOAD_COMPLETE");
        waitUntil(() -> startedServices.contains(".service.FotaUpdateService "
                + FotaUpdateService.ACTION_DO_UPDATE));
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void pauseAndResumeCompleteTheWholeFile() throws Exception {
        // 1 << 20 is 1048576 bytes, of which 524288 are sent at once; countDown comes after the
        // pause is sent, so the pause is in before the rest arrives.
        byte[] bytes = checked(1 << 20);
        startHalfServed(bytes);
        send("PAUSE_DOWNLOAD");
        mRest.countDown();
        waitForBroadcast("DOWNLOAD_PAUSED");
        DownloadTask paused = storedTask();
        assertEquals(State.PAUSED.name(), paused.getState());
        // A user pause is expected to store reason 3, which CHECK_NEED_RESUME does not resume.
        assertEquals(3, paused.getPausedReason());
        assertTrue(paused.getCurrentBytes() < bytes.length);
        send("RESUME_DOWNLOAD");
        waitForBroadcast("DOWNLOAD_COMPLETE");
        assertArrayEquals(bytes, Files.readAllBytes(FotaUtil.updateZip().toPath()));
    }

    @Test
    public void wifiOnlyPausesOnMobileDataAndResumesOnWifi() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean("download_wifi_only", true).commit();
        byte[] bytes = checked(1 << 20);
        startHalfServed(bytes);
        // On mobile data with wifi-only set, the running download is expected to pause with reason
        // 1, and moving back to wifi resumes it.
        setNetwork(ConnectivityManager.TYPE_MOBILE, 0, false);
        send("CHECK_NEED_RESUME");
        mRest.countDown();
        waitForBroadcast("DOWNLOAD_PAUSED");
        assertEquals(1, storedTask().getPausedReason());
        setNetwork(ConnectivityManager.TYPE_WIFI, 0, false);
        send("CHECK_NEED_RESUME");
        waitForBroadcast("DOWNLOAD_COMPLETE");
        assertArrayEquals(bytes, Files.readAllBytes(FotaUtil.updateZip().toPath()));
    }

    /** A task left paused with part of the file saved, as after a network loss and a restart. */
    private byte[] pausedTask(int reason) throws Exception {
        // Stores the task as PAUSED with 200000 of 500000 bytes counted and writes exactly those
        // bytes into the package file, so the saved count and the file length agree.
        byte[] bytes = checked(500000);
        DownloadTask task = storedTask();
        task.setState(State.PAUSED.name());
        task.setPausedReason(reason);
        task.setCurrentBytes(200000);
        DownloadEngine.getInstance().saveDownloadTask(task);
        // The update folder has to exist before RandomAccessFile can create the file inside it.
        FotaUtil.makeUpdateFolder(FotaUtil.chooseSaveLocation(app, task));
        try (RandomAccessFile raf = new RandomAccessFile(FotaUtil.updateZip(), "rw")) {
            raf.write(bytes, 0, 200000);
        }
        return bytes;
    }

    @Test
    public void connectivityChangeResumesANetworkPauseFromTheSavedBytes() throws Exception {
        // No local server here: the download goes to the server set up by checked.
        byte[] bytes = pausedTask(1);
        send("CHECK_NEED_RESUME");
        waitForBroadcast("DOWNLOAD_COMPLETE");
        // A plain request instead of "Range: bytes=200000-" would write the file from the start
        // at offset 200000.
        assertArrayEquals(bytes, Files.readAllBytes(FotaUtil.updateZip().toPath()));
    }

    @Test
    public void resumeFromAServerThatIgnoresTheRangeWritesThePackageFromItsStart() throws Exception {
        // The local server ignores Range and answers 200 with the whole body; if it were written
        // at the saved offset 200000 the file would be 700000 bytes, so the equal arrays show it
        // was written from its start.
        byte[] bytes = pausedTask(1);
        downloadFrom(ex -> {
            ex.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(bytes);
            }
        });
        send("CHECK_NEED_RESUME");
        waitForBroadcast("DOWNLOAD_COMPLETE");
        assertArrayEquals(bytes, Files.readAllBytes(FotaUtil.updateZip().toPath()));
    }

    @Test
    public void aServiceDestroyedWhileItsDownloadIsDeadStartsItAgain() throws Exception {
        byte[] bytes = pausedTask(1);
        // a process killed in the middle of the download leaves the task DOWNLOADING
        DownloadTask task = storedTask();
        task.setState(State.DOWNLOADING.name());
        DownloadEngine.getInstance().saveDownloadTask(task);
        // Started with no action and then destroyed: the test expects the task left DOWNLOADING to
        // be downloaded to the end all the same.
        Robolectric.buildService(DownloadService.class, new Intent(app, DownloadService.class))
                .create().startCommand(0, 0).destroy();
        waitForBroadcast("DOWNLOAD_COMPLETE");
        assertArrayEquals(bytes, Files.readAllBytes(FotaUtil.updateZip().toPath()));
    }

    @Test
    public void anotherObjectOfTheTaskResumesAndPausesItsDownload() throws Exception {
        byte[] bytes = checked(1 << 20);
        downloadFrom(halfServed(bytes));
        // The port is kept and the server stopped, so START_DOWNLOAD meets a refused connection; a
        // new server is then opened on the same port.
        int port = mServer.getAddress().getPort();
        mServer.stop(0);
        send("START_DOWNLOAD");
        // the connection is refused, and the download thread ends
        waitForBroadcast("DOWNLOAD_PAUSED");
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        mServer.createContext("/", halfServed(bytes));
        mServer.start();
        // Clearing makes the DOWNLOAD_PAUSED wait below match only the new pause, not the one from
        // the refused connection.
        broadcasts.clear();
        // the task as read back from storage is another object than the one the engine holds
        DownloadEngine engine = DownloadEngine.getInstance();
        // Each storedTask() call reads a separate object, so the engine is expected to find its
        // running download from an object other than the one passed to addDownloadTask.
        engine.addDownloadTask(storedTask());
        waitForBroadcast("PUBLISH_PROGRESS");
        engine.pauseDownloadTask(storedTask(), null);
        mRest.countDown();
        waitForBroadcast("DOWNLOAD_PAUSED");
        assertEquals(State.PAUSED.name(), storedTask().getState());
        assertTrue(storedTask().getCurrentBytes() < bytes.length);
    }

    @Test
    public void connectivityChangeLeavesAUserPauseToTheUsersResume() throws Exception {
        // Reason 3 is a user pause: CHECK_NEED_RESUME must neither start the download nor change
        // the saved 200000 bytes; the 300 ms sleep gives a download started by mistake time to
        // broadcast.
        byte[] bytes = pausedTask(3);
        send("CHECK_NEED_RESUME");
        Thread.sleep(300);
        waitUntil(() -> true);
        assertFalse(broadcasts.contains("com.ralsadex.fota.action.DOWNLOAD_STARTED"));
        assertEquals(200000, storedTask().getCurrentBytes());
        send("RESUME_DOWNLOAD");
        waitForBroadcast("DOWNLOAD_COMPLETE");
        assertArrayEquals(bytes, Files.readAllBytes(FotaUtil.updateZip().toPath()));
    }

    @Test
    public void serverErrorPausesWithReasonTwo() throws Exception {
        checked(1000);
        downloadFrom(ex -> {
            // A 503 with length -1 sends no body; the task is expected to end PAUSED with reason
            // 2.
            ex.sendResponseHeaders(503, -1);
            ex.close();
        });
        send("START_DOWNLOAD");
        waitForBroadcast("DOWNLOAD_PAUSED");
        assertEquals(2, storedTask().getPausedReason());
        assertEquals(State.PAUSED.name(), storedTask().getState());
    }

    @Test
    public void resetRemovesPackageTaskAndSettings() throws Exception {
        checked(1000);
        send("START_DOWNLOAD");
        waitForBroadcast("DOWNLOAD_COMPLETE");
        assertTrue(FotaUtil.updateZip().exists());
        // The file is taken before the reset, so the check after the reset looks at the package
        // path that was downloaded to.
        java.io.File zip = FotaUtil.updateZip();
        send("RESET_STATUS");
        waitForBroadcast("STATUS_RESET");
        assertFalse(zip.exists());
        assertNull(storedTask());
        assertEquals("", FotaPref.getInstance(app).getString("download_id", ""));
    }

    /**
     * Holds the task database in a transaction of the test's: the download thread's next write of
     * its task waits until the test ends it.
     */
    private SQLiteDatabase holdTaskDatabase() throws Exception {
        // The private mDb field of the SqlLiteTaskManager singleton is read by reflection; a
        // transaction begun on the test thread makes writes from other threads wait until
        // endTransaction.
        Field mDb = SqlLiteTaskManager.class.getDeclaredField("mDb");
        mDb.setAccessible(true);
        SQLiteDatabase db = (SQLiteDatabase) mDb.get(SqlLiteTaskManager.getInstance(null, app));
        db.beginTransaction();
        return db;
    }

    /**
     * The downloading notification is looked up under the id
     * notification_title_update_downloading.
     */
    private Notification downloadingNotification() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(R.string.notification_title_update_downloading);
    }

    /** Resets while the held database keeps the download thread back, and lets it go on after. */
    private void resetBeforeTheThreadGoesOn(SQLiteDatabase db) throws Exception {
        // Order matters: the reset is sent and handled, seen by the notification going away, while
        // the download thread is held; only then is the database released so the thread goes on,
        // and the checks show it posted no notification again and stored no task.
        broadcasts.clear();
        send("RESET_STATUS");
        waitUntil(() -> downloadingNotification() == null);
        db.endTransaction();
        waitForBroadcast("STATUS_RESET");
        // bPrepare is a static flag of DownloadService; waiting for it to clear lets the released
        // thread finish before the asserts.
        waitUntil(() -> !DownloadService.bPrepare);
        assertNull(downloadingNotification());
        assertNull(storedTask());
    }

    @Test
    public void resetOfAUserPauseEndsTheDownloadAndTheUpdateDownloadsAnew() throws Exception {
        byte[] bytes = checked(1 << 20);
        startHalfServed(bytes);
        send("PAUSE_DOWNLOAD");
        mRest.countDown();
        waitForBroadcast("DOWNLOAD_PAUSED");
        File zip = FotaUtil.updateZip();
        // The reset's cancel wakes the paused thread, which goes on only after the reset.
        resetBeforeTheThreadGoesOn(holdTaskDatabase());
        assertFalse(broadcasts.contains("com.ralsadex.fota.action.DOWNLOAD_STARTED"));
        assertFalse(zip.exists());

        // A new check and START_DOWNLOAD after the reset must download the whole package again, so
        // the reset leaves nothing that stops a fresh download.
        checked(1 << 20);
        send("START_DOWNLOAD");
        waitForBroadcast("DOWNLOAD_COMPLETE");
        assertArrayEquals(bytes, Files.readAllBytes(FotaUtil.updateZip().toPath()));
    }

    @Test
    public void resetOfARunningDownloadLeavesNoDownloadingNotification() throws Exception {
        startHalfServed(checked(1 << 20));
        // The database is held before the rest of the package is released, so the thread's next
        // progress write has to wait.
        SQLiteDatabase db = holdTaskDatabase();
        mRest.countDown();
        // The thread reads on and waits at its next progress write: the reset comes in between.
        Thread download = null;
        // Picks the thread whose name starts with "download-"; with several, the last one met in
        // the iteration is kept.
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            download = t.getName().startsWith("download-") ? t : download;
        }
        // Copied into a final local so the lambda below can use it.
        Thread thread = download;
        waitUntil(() -> thread.getState() == Thread.State.TIMED_WAITING);
        resetBeforeTheThreadGoesOn(db);
    }

    @Test
    public void storageRefusalsAndAMissingTaskAreReported() throws Exception {
        // No task is stored yet, so the first START_DOWNLOAD is expected to report TASK_MISSING;
        // the next two are refused for unmounted storage and for too little free space.
        send("START_DOWNLOAD");
        waitForBroadcast("TASK_MISSING");
        checked(1000);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        send("START_DOWNLOAD");
        waitForBroadcast("STORAGE_NOT_FOUND");
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Registers 100 blocks with 10 free and 10 available for the storage directory, which the
        // service is expected to judge too small; the task stays CHECKED after all three refusals.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100, 10, 10);
        send("START_DOWNLOAD");
        waitForBroadcast("STORAGE_NOT_ENOUGH");
        assertEquals(State.CHECKED.name(), storedTask().getState());
    }
}
