/*
 * Shows the help topics as a preference screen and turns a run of taps on the first topic into the
 * advanced-mode switch. The fragment counts taps down from TAPS_TO_ADVANCED_MODE. Each tap before
 * the last shows a toast with the taps left, the last writes the flag to the default shared
 * preferences, and any tap after that only says the mode is already on.
 */
package com.ralsadex.fota;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.widget.Toast;

import com.ralsadex.fota.utils.FotaLog;

/**
 * The help topics. It is also the way into advanced mode: tapping the first topic
 * TAPS_TO_ADVANCED_MODE times in a row sets "userinadvancedmode", which the menus read.
 */
public class FotaHelpActivity extends Activity {
    public static final String KEY_ADVANCED_MODE = "userinadvancedmode";
    public static final int TAPS_TO_ADVANCED_MODE = 5;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getFragmentManager().beginTransaction()
                .replace(android.R.id.content, new HelpFragment()).commit();
    }

    public static class HelpFragment extends PreferenceFragment {
        /**
         * The count lives in the fragment instance, so a newly created fragment starts again from
         * TAPS_TO_ADVANCED_MODE; partial progress is never stored.
         */
        private int mTapsLeft = TAPS_TO_ADVANCED_MODE;
        /**
         * The last toast is kept so that a quick tap replaces it rather than queueing behind it.
         */
        private Toast mToast;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.help_setting);
        }

        @Override
        public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen,
                Preference preference) {
            // The click is matched by identity with the screen's first preference; returning true
            // consumes it, so the default handling does not run for that topic.
            if (preference == preferenceScreen.getPreference(0)) {
                onFirstTopicTapped();
                return true;
            }
            return super.onPreferenceTreeClick(preferenceScreen, preference);
        }

        private void onFirstTopicTapped() {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
            String msg;
            if (prefs.getBoolean(KEY_ADVANCED_MODE, false)) {
                msg = getString(R.string.show_advanced_mode_already);
            } else if (--mTapsLeft > 0) {
                // mTapsLeft is passed both as the quantity and as the format argument, so the
                // plural form matches the number shown.
                msg = getResources().getQuantityString(R.plurals.show_advanced_mode_countdown,
                        mTapsLeft, mTapsLeft);
            } else {
                prefs.edit().putBoolean(KEY_ADVANCED_MODE, true).apply();
                FotaLog.d("advanced mode on");
                msg = getString(R.string.show_advanced_mode_on);
            }
            if (mToast != null) {
                // Cancelled first so that only the newest message stays on screen.
                mToast.cancel();
            }
            mToast = Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT);
            mToast.show();
        }
    }
}
