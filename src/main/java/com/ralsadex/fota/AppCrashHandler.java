package com.ralsadex.fota;

import android.content.Context;

import com.ralsadex.fota.utils.FotaLog;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;

/**
 * Writes the stack trace of an uncaught exception to the log folder, then hands the exception on
 * to the handler that was installed before.
 */
public class AppCrashHandler implements Thread.UncaughtExceptionHandler {
    private static final String TAG = "AppCrashHandler";
    private static AppCrashHandler sInstance;
    private Thread.UncaughtExceptionHandler mDefaultHandler;
    private Context mContext;

    private AppCrashHandler() {
    }

    /**
     * Created on first use, one per process; synchronized so that two threads cannot make two
     * instances.
     */
    public static synchronized AppCrashHandler getInstance() {
        if (sInstance == null) {
            sInstance = new AppCrashHandler();
        }
        return sInstance;
    }

    public static File logFolder(Context context) {
        return new File(context.getFilesDir(), "log");
    }

    public void init(Context context) {
        // Keeps the application context, so the process-wide handler does not hold an activity
        // alive.
        mContext = context.getApplicationContext();
        Thread.UncaughtExceptionHandler current = Thread.getDefaultUncaughtExceptionHandler();
        // A second init keeps the handler that was there before the first one.
        if (current != this) {
            mDefaultHandler = current;
            Thread.setDefaultUncaughtExceptionHandler(this);
        }
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        // mkdirs creates the folder when it is missing. The millisecond stamp gives each crash its
        // own file.
        File folder = logFolder(mContext);
        folder.mkdirs();
        File log = new File(folder, "crash_" + System.currentTimeMillis() + ".log");
        try (PrintWriter writer = new PrintWriter(new FileWriter(log))) {
            ex.printStackTrace(writer);
        } catch (IOException e) {
            FotaLog.w(TAG, "cannot write " + log + ": " + e.getMessage());
        }
        // The previous handler, normally the platform's, ends the process. Without one, the
        // exception stops here.
        if (mDefaultHandler != null) {
            mDefaultHandler.uncaughtException(thread, ex);
        }
    }
}
