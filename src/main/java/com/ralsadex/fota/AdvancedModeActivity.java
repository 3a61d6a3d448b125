package com.ralsadex.fota;

import android.app.Activity;
import android.os.Bundle;
import android.preference.PreferenceFragment;

/**
 * The advanced mode options: the test mode switch ("test_mode" in the default preferences, read
 * by FotaUtil.isTestMode()), which together with advanced mode shows Reset in the menus.
 */
public class AdvancedModeActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The fragment fills the whole content area, so the activity needs no layout of its own.
        getFragmentManager().beginTransaction()
                .replace(android.R.id.content, new AdvancedModeFragment()).commit();
    }

    public static class AdvancedModeFragment extends PreferenceFragment {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // The switches save to the default shared preferences, where FotaUtil.isTestMode()
            // reads "test_mode".
            addPreferencesFromResource(R.xml.advancedmode_setting);
        }
    }
}
