/*
 * Hosts the settings screen. On creation it loads the fota_setting defaults, swaps a
 * SettingsFragment into the content view and turns on the up arrow. The options menu is rebuilt
 * from the "userinadvancedmode" preference and FotaUtil.isTestMode(): the settings entry is always
 * hidden, advanced mode shows when the preference is true, and reset shows only when both hold.
 * Menu choices either start other activities or send a reset action to DownloadService.
 */
package com.ralsadex.fota;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;

import com.ralsadex.fota.service.DownloadService;
import com.ralsadex.fota.utils.FotaUtil;
import com.ralsadex.fota.utils.ReportUtil;

public class SettingsActivity extends Activity {
    ActionBar actionBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With readAgain set to true, every default in fota_setting is applied to keys that have
        // no stored value, while values the user already chose are kept. This runs before the
        // fragment is attached, so the fragment sees those defaults.
        PreferenceManager.setDefaultValues(getApplicationContext(), R.xml.fota_setting, true);
        getFragmentManager().beginTransaction().replace(android.R.id.content, new SettingsFragment()).commit();
        this.actionBar = getActionBar();
        // Passing DISPLAY_HOME_AS_UP as both options and mask turns only that flag on and leaves
        // the others untouched, so the home arrow routes to onOptionsItemSelected as
        // android.R.id.home.
        this.actionBar.setDisplayOptions(ActionBar.DISPLAY_HOME_AS_UP, ActionBar.DISPLAY_HOME_AS_UP);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem advance = menu.findItem(R.id.menu_advancedmode);
        if (isAdvancedMode()) {
            advance.setVisible(true);
        } else {
            advance.setVisible(false);
        }
        MenuItem reset = menu.findItem(R.id.menu_reset);
        MenuItem setting = menu.findItem(R.id.menu_setting);
        setting.setVisible(false);
        boolean testmode = FotaUtil.isTestMode();
        if (isAdvancedMode() && testmode) {
            reset.setVisible(true);
            return true;
        }
        reset.setVisible(false);
        return true;
    }

    /**
     * The preference is read fresh on each call, so a change takes effect the next time the menu
     * is prepared. A missing key counts as false.
     */
    private boolean isAdvancedMode() {
        return PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean(
                "userinadvancedmode", false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int menu = item.getItemId();
        switch (menu) {
            case android.R.id.home:
                Intent i = new Intent(this, FotaClientActivity.class);
                // An existing FotaClientActivity is brought forward and the activities above it are
                // closed instead of stacking a new copy.
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(i);
                finish();
                return true;
            case R.id.menu_setting:
                Intent intentSettings = new Intent(this, SettingsActivity.class);
                startActivity(intentSettings);
                break;
            case R.id.menu_help:
                Intent help = new Intent(this, FotaHelpActivity.class);
                startActivity(help);
                break;
            case R.id.menu_advancedmode:
                Intent advance = new Intent(this, AdvancedModeActivity.class);
                startActivity(advance);
                break;
            case R.id.menu_reset:
                // Reset is handed to DownloadService as the RESET_STATUS action. The operation is
                // then reported through ReportUtil with the codes exactly as given.
                Intent intent = new Intent(this, DownloadService.class);
                intent.setAction("com.ralsadex.fota.action.RESET_STATUS");
                startService(intent);
                ReportUtil.sendUserOperation(getApplicationContext(), "56", "999");
                break;
        }
        // Cases that break, and unmatched ids, end here and return whatever the superclass
        // returns. The home case returns true earlier, right after finish().
        return super.onOptionsItemSelected(item);
    }
}
