/*
 * Robolectric base for the FOTA tests. Each test gets an app whose static singletons and states
 * are reset by reflection, system properties naming the device, a Wi-Fi connection, mounted
 * storage, and a fota_server preference aimed at a local FotaServer launched once per run on a
 * free port. Tests publish packages into that server's catalogue folder, then call waitUntil,
 * which repeatedly idles the main looper and hands each queued service start to one
 * ServiceController per service class. A receiver records the app's local broadcasts under
 * com.ralsadex.fota.action, so tests can wait for them by short action name.
 */
package com.ralsadex.fota;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;

import com.ralsadex.fota.downloadengine.DownloadEngine;
import com.ralsadex.fota.downloadengine.SqlLiteTaskManager;
import com.ralsadex.fota.misc.State;
import com.ralsadex.fota.service.DownloadService;
import com.ralsadex.fota.service.FotaCheckService;
import com.ralsadex.fota.utils.FotaPref;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowSystemProperties;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * What the tests share: a fresh app state per test (the app's singletons and static states
 * reset), a device on "TEST-CU" v1.0 with Wi-Fi and a mounted storage, the FOTA server stand-in
 * (stubs/fota-server) serving a catalogue folder, and the system's part of running the services
 * the app starts.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class FotaTestBase {
    /**
     * Used both as the ro.tct.curef property and as the catalogue subfolder that publish writes
     * into.
     */
    protected static final String CUREF = "TEST-CU";
    /**
     * Static, so the folder and the server built on it live for the whole test run; publish only
     * adds files to it, and nothing here removes them between tests.
     */
    private static File sCatalogue;
    /**
     * Picked once by startServer and reused by every test for the fota_server preference.
     */
    private static int sPort;

    protected Application app;
    /**
     * Full action strings in the order the recorder receives them; restartApp clears the list, and
     * waitForBroadcast matches any entry, not only new ones.
     */
    protected final List<String> broadcasts = new ArrayList<String>();
    protected final List<String> startedServices = new ArrayList<String>();
    /**
     * One controller per service class, so a second start of the same service reaches the instance
     * already created, with no second onCreate.
     */
    private final Map<Class<?>, ServiceController<? extends Service>> mServices =
            new HashMap<Class<?>, ServiceController<? extends Service>>();
    private final BroadcastReceiver mRecorder = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent.getAction());
        }
    };

    @Before
    public void setUpDevice() throws Exception {
        // Runs before app is read, so the singletons and static states are reset before anything
        // in the test touches them.
        restartApp();
        app = RuntimeEnvironment.getApplication();
        ShadowSystemProperties.override("ro.tct.curef", CUREF);
        ShadowSystemProperties.override("ro.tct.sys.ver", "v1.0");
        setNetwork(ConnectivityManager.TYPE_WIFI, 0, false);
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // 1 << 20 = 1,048,576 blocks each for total, free and available, enough for the packages
        // the tests publish.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1 << 20, 1 << 20, 1 << 20);
        startServer();
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("fota_server", "127.0.0.1:" + sPort).commit();
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {"UPDATE_CHECK_FINISHED", "DOWNLOAD_STARTED",
                "PUBLISH_PROGRESS", "DOWNLOAD_PAUSED", "DOWNLOAD_COMPLETE", "STATUS_RESET",
                "TASK_MISSING", "STORAGE_NOT_FOUND", "STORAGE_NOT_ENOUGH", "VERIFY_PACKAGE",
                "PACKAGE_PACKAGE_VERIFIED", "PACKAGE_VERIFY_FAILED", "BATTERY_TOO_LOW",
                "DEVICE_ROOTED", "DOWNLOAD_FAILED", "DOWNLOAD_FAILED_NETWORK_KO"}) {
            // Filters take full action names, so each short name gets the app's prefix.
            filter.addAction("com.ralsadex.fota.action." + action);
        }
        LocalBroadcastManager.getInstance(app).registerReceiver(mRecorder, filter);
    }

    /**
     * A new process, as after the reboot into recovery: the app's singletons, static states and
     * services start over.
     */
    protected void restartApp() throws Exception {
        // Destroys the running services before their controllers are forgotten, so a later start
        // builds fresh instances as a new process would.
        stopServices();
        mServices.clear();
        broadcasts.clear();
        // Each row is class, static field name and the value to set; nulling an sInstance field
        // makes the next getInstance build a new object.
        for (Object[] f : new Object[][] {{FotaPref.class, "sInstance", null},
                {DownloadEngine.class, "sInstance", null}, {SqlLiteTaskManager.class, "sInstance", null},
                {FotaActivityManager.class, "sInstance", null}, {DownloadService.class, "bPrepare", false},
                {FotaCheckService.class, "isChecking", false},
                {FotaClientActivity.class, "mState", State.IDLE},
                {FotaClientActivity.class, "mPreviousState", State.IDLE}}) {
            Field field = ((Class<?>) f[0]).getDeclaredField((String) f[1]);
            // Needed because these fields may be private; set(null, ...) works because each field
            // is static.
            field.setAccessible(true);
            field.set(null, f[2]);
        }
    }

    @After
    public void stopServices() {
        for (ServiceController<? extends Service> controller : mServices.values()) {
            // Destroys every service a test started, so none carries into the next test.
            controller.destroy();
        }
    }

    /** Starts the server stand-in once for all tests, on a free port, with an empty catalogue. */
    private static synchronized void startServer() throws Exception {
        // The null check, under the class lock, makes this run once however many tests call it.
        if (sCatalogue == null) {
            sCatalogue = Files.createTempDirectory("catalogue").toFile();
            // Port 0 lets the system choose a free port; the socket is closed at once so the
            // server can bind to that number.
            try (ServerSocket socket = new ServerSocket(0)) {
                sPort = socket.getLocalPort();
            }
            // Loaded by name from the test classpath and started with the port and the catalogue
            // path as its arguments.
            Class.forName("FotaServer").getMethod("main", String[].class)
                    .invoke(null, (Object) new String[] {String.valueOf(sPort), sCatalogue.getPath()});
        }
    }

    /** Puts a version of CUREF's package into the catalogue and returns its bytes. */
    protected static byte[] publish(String version, int size, String changeLog) throws IOException {
        File dir = new File(sCatalogue, CUREF);
        dir.mkdirs();
        byte[] bytes = new byte[size];
        for (int i = 0; i < size; i++) {
            // Byte i is the low 8 bits of i * 31 plus the version's hash, so the same version
            // always yields the same bytes and v1.0 differs from v1.1; for i = 1 the byte is 31
            // above the one for i = 0, modulo 256.
            bytes[i] = (byte) (i * 31 + version.hashCode());
        }
        // The server finds each version in the CUREF folder as a .zip package with a .txt
        // changelog beside it.
        Files.write(new File(dir, version + ".zip").toPath(), bytes);
        Files.write(new File(dir, version + ".txt").toPath(), changeLog.getBytes("UTF-8"));
        return bytes;
    }

    /** Publishes v1.1 and runs a manual check, which stores the CHECKED task. */
    protected byte[] checked(int size) throws Exception {
        publish("v1.0", 10, "");
        byte[] bytes = publish("v1.1", size, "Fixes");
        // The same start the manual check sends; the result is waited for but not inspected.
        app.startService(new Intent(app, FotaCheckService.class)
                .setAction("com.ralsadex.fota.action.CHECK").putExtra("check_type", "2"));
        waitForBroadcast("UPDATE_CHECK_FINISHED");
        return bytes;
    }

    protected static List<String> reports() throws IOException {
        File log = new File(sCatalogue, "reports.log");
        // Before the server writes its first report the file is absent, and an empty list is
        // returned.
        return log.exists() ? Files.readAllLines(log.toPath()) : new ArrayList<String>();
    }

    protected static int serverPort() {
        return sPort;
    }

    protected void setNetwork(int type, int subtype, boolean roaming) {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A negative type means no active network at all; otherwise the shadow reports a connected
        // network of the given type and subtype.
        NetworkInfo info = type < 0 ? null : ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, type, subtype, true, NetworkInfo.State.CONNECTED);
        if (info != null) {
            info.setRoaming(roaming);
        }
        shadowOf(cm).setActiveNetworkInfo(info);
    }

    /**
     * The system's part: runs each service start the app asked for in the service's one
     * instance, as Android would.
     */
    @SuppressWarnings("unchecked")
    protected void runStartedServices() throws Exception {
        Intent intent;
        // getNextStartedService is read again on each pass, so services started while handling a
        // start are run in the same loop until the queue is empty.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            startedServices.add(intent.getComponent().getShortClassName() + " " + intent.getAction());
            // The name is loaded as a class so the controller map can be keyed by class.
            Class<? extends Service> cls = (Class<? extends Service>) Class
                    .forName(intent.getComponent().getClassName());
            ServiceController<? extends Service> controller = mServices.get(cls);
            if (controller == null) {
                controller = Robolectric.buildService(cls, intent).create();
                mServices.put(cls, controller);
            }
            // Each start is delivered with the start's own intent, flags 0 and start id 0.
            controller.withIntent(intent).startCommand(0, 0);
        }
    }

    /** Lets the app's threads, main looper and started services run until the condition holds. */
    protected void waitUntil(Callable<Boolean> condition) throws Exception {
        // Ten seconds of wall time, since the app's download and network threads run for real.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            // Runs posted work on the main thread, which is where LocalBroadcastManager delivers
            // its broadcasts.
            shadowOf(Looper.getMainLooper()).idle();
            runStartedServices();
            if (condition.call()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                // The recorded broadcasts in the message show how far the app got before stalling.
                throw new AssertionError("timed out waiting; broadcasts: " + broadcasts);
            }
            // Gives background threads time before the next pass.
            Thread.sleep(10);
        }
    }

    protected void waitForBroadcast(final String action) throws Exception {
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Any earlier occurrence in the list satisfies the wait, since it is cleared only
                // by restartApp.
                return broadcasts.contains("com.ralsadex.fota.action." + action);
            }
        });
    }
}
