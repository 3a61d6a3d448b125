/*
 * Wraps one private SharedPreferences file as a process-wide singleton. It holds the offered
 * package's id, change log, version, size and folder, together with counters and install options.
 * Strings and counters are written with commit, which returns only after the write is stored, so a
 * value set on a service thread is in place before the next step reads it. Getters with no stored
 * value fall back to resource defaults.
 */
package com.ralsadex.fota.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.ralsadex.fota.R;

/**
 * The update's own preference file. clear() empties only this file; the default shared
 * preferences (the user's settings and the server address) are left alone.
 */
public class FotaPref {
    private static final String PREF_NAME = "fota_update";
    private static FotaPref sInstance;
    private final Context mContext;
    private final SharedPreferences mPrefs;

    private FotaPref(Context context) {
        // Uses the application context so the singleton never holds an activity; whichever caller
        // comes first supplies it.
        mContext = context.getApplicationContext();
        mPrefs = mContext.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    public static synchronized FotaPref getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new FotaPref(context);
        }
        return sInstance;
    }

    public String getString(String key, String defValue) {
        return mPrefs.getString(key, defValue);
    }

    public void setString(String key, String value) {
        mPrefs.edit().putString(key, value).commit();
    }

    public void clear() {
        // Removes every key, download_id included, so the next check stores the package as a new
        // task.
        mPrefs.edit().clear().commit();
    }

    public int getPostponeTimes() {
        return mPrefs.getInt("postpone_times", 0);
    }

    public void savePostponeTimes(int times) {
        mPrefs.edit().putInt("postpone_times", times).commit();
    }

    public int getUpdateResultTimes() {
        return mPrefs.getInt("update_result_times", 0);
    }

    public void saveUpdateResultTimes(int times) {
        mPrefs.edit().putInt("update_result_times", times).commit();
    }

    /**
     * The change log the last check stored.
     */
    public String getPackageDesc() {
        // Falls back to the resource's change log when no check has stored one.
        return mPrefs.getString("package_desc", mContext.getString(R.string.default_change_log));
    }

    /**
     * Hours between two install reminders.
     */
    public int getRemindPeriod() {
        return mPrefs.getInt("remind_period",
                Integer.parseInt(mContext.getString(R.string.def_jrdfota_auto_remind_interval)));
    }

    public boolean getAutoInstall() {
        return mPrefs.getBoolean("auto_install",
                mContext.getResources().getBoolean(R.bool.def_jrdfota_is_auto_install));
    }

    public boolean getClearStatus() {
        return mPrefs.getBoolean("clear_status",
                mContext.getResources().getBoolean(R.bool.def_jrdfota_is_clear_status));
    }
}
