/*
 * Runs the update settings screen. onCreate loads the preference XML and wires the check-interval
 * list, which saves the chosen interval in seconds and reschedules the update service. It also
 * shows the delete entry only when a download id is stored and FotaClientActivity's shared state
 * is VERIFIED. Confirming a delete sets that shared state to IDLE, starts DownloadService with the
 * reset action, cancels the postpone alarm and zeroes the postpone count. A local broadcast
 * receiver, live only between onStart and onStop, reacts to a status reset by showing a
 * confirmation and checking the delete entry again.
 */
package com.ralsadex.fota;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceGroup;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;

import com.ralsadex.fota.misc.State;
import com.ralsadex.fota.service.DownloadService;
import com.ralsadex.fota.utils.AlarmUtil;
import com.ralsadex.fota.utils.FotaPref;
import com.ralsadex.fota.utils.FotaUtil;
import com.ralsadex.fota.utils.ReportUtil;
import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

public class SettingsFragment extends PreferenceFragment implements
		SharedPreferences.OnSharedPreferenceChangeListener {

	/**
	 * Handles the local status-reset broadcast; because it is registered only between onStart and
	 * onStop, a reset that happens while the fragment is stopped produces no message.
	 */
	private BroadcastReceiver mReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.ralsadex.fota.action.STATUS_RESET".equals(action)) {
				showCrouton(getActivity().getString(R.string.crouton_delete_ok), Style.CONFIRM);
				// Checks again whether the delete entry may stay on screen now that the status has
				// been reset.
				handleShowDelete();
			}
		}
	};

	FotaPref mFotaPref;

	SharedPreferences mPrefs;

	ListPreference mCheckFrequency;
	Preference mDeletePreference;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.fota_setting);

		mFotaPref = FotaPref.getInstance(getActivity());
		
		mPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
		mPrefs.registerOnSharedPreferenceChangeListener(this);

		mCheckFrequency = (ListPreference) getPreferenceScreen().findPreference("auto_check_frequency");
		// Reads the interval in seconds, falling back to FotaUtil's default; it must equal one of
		// the list's entry values, since the index from findIndexOfValue is used directly to pick
		// the summary text.
		int autoCheckTime = mPrefs.getInt("pref_update_check_interval", FotaUtil.getDefaultAutoCheckVal());
		int checkPos = mCheckFrequency.findIndexOfValue(String.valueOf(autoCheckTime));
		mCheckFrequency.setSummary(mCheckFrequency.getEntries()[checkPos]);
		mCheckFrequency.setValue(String.valueOf(autoCheckTime));

		mCheckFrequency
				.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

					@Override
					public boolean onPreferenceChange(Preference preference,
							Object newValue) {
						// newValue is the selected entry value as a string, e.g. "604800" is
						// stored as 604800 and scheduled as 604800000.
						int checkTime = Integer.valueOf((String) newValue);
						mPrefs.edit().putInt("pref_update_check_interval", checkTime).apply();
						// interval is stored in seconds, scheduling takes milliseconds
						FotaUtil.scheduleUpdateService(getActivity(), checkTime * 1000L);
						// Returning true lets the ListPreference also store the choice under its
						// own key, and onSharedPreferenceChanged refreshes the summary when that
						// key changes.
						return true;
					}
				});

		mDeletePreference = getPreferenceScreen().findPreference(
				"delete_current_task");
		handleShowDelete();
		PreferenceGroup pg = ((PreferenceGroup) findPreference("check_settings"));
		// The list is set up above and then taken out of the check_settings group, so it is not
		// shown on this screen.
		pg.removePreference(mCheckFrequency);
	}

	@Override
	public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen,
			Preference preference) {
		if ("delete_current_task".equals(preference.getKey())) {
			AlertDialog.Builder ab = new AlertDialog.Builder(getActivity());
			ab.setTitle(R.string.delete);
			ab.setMessage(R.string.pop_delete_downloaded_package);
			ab.setPositiveButton(R.string.delete,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							Intent i = new Intent(getActivity(),
									DownloadService.class);
							// The shared state is set to IDLE before the reset is requested, so a
							// later handleShowDelete sees a state other than VERIFIED and removes
							// the entry.
							FotaClientActivity.mState = State.IDLE;
							i.setAction("com.ralsadex.fota.action.RESET_STATUS");
							getActivity().startService(i);
							// cancel postpone alarm
							AlarmUtil alarm = new AlarmUtil(getActivity());
							alarm.cancelPostponeAlarm();
							// reset postpone time
							mFotaPref.savePostponeTimes(0);
							ReportUtil.sendUserOperation(getActivity(), "56", "999");
							// Asks FotaActivityManager to finish its dialog activity once the
							// reset has been requested.
							FotaActivityManager.getFotaActivityManager()
									.finishDialogActivity();
						}
					});
			ab.setNegativeButton(R.string.cancel, null);
			ab.show();
		}
		// Every click, including the delete entry, is still passed on to the superclass handler.
		return super.onPreferenceTreeClick(preferenceScreen, preference);
	}

	 @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        if(key.equals("auto_check_frequency")) {
            mCheckFrequency.setSummary(mCheckFrequency.getEntry());
        }
    }

	private void handleShowDelete() {
		String id = FotaPref.getInstance(getActivity()).getString(
				"download_id", "");
		// Both a stored download id and the VERIFIED state are required; nothing in this fragment
		// adds the entry back once it has been removed.
		if (TextUtils.isEmpty(id) || FotaClientActivity.mState != State.VERIFIED) {
			getPreferenceScreen().removePreference(mDeletePreference);
			return;
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.ralsadex.fota.action.STATUS_RESET");
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(
				mReceiver, filter);
	}

	@Override
	public void onStop() {
		super.onStop();
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(
				mReceiver);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Pairs with the registration in onCreate, so the listener does not outlive the fragment.
		mPrefs.unregisterOnSharedPreferenceChangeListener(this);
	}
	
	/**
	 * Maps the configured day count to seconds: "0" gives 0, "1" gives 86400, "7" gives 604800,
	 * and any string not listed keeps 86400.
	 */
	public int getDefaultAutoCheckVal(){
	    int checkInterval = 86400;
        String updateInterval = getString(R.string.def_jrdfota_auto_check_interval);
        Log.e("test",""+updateInterval);
        if(updateInterval.equals("0")) checkInterval = 0;
        else if(updateInterval.equals("1")) checkInterval = 86400;
        else if(updateInterval.equals("7")) checkInterval = 604800;
        else if(updateInterval.equals("18")) checkInterval = 1209600;
        else if(updateInterval.equals("14")) checkInterval = 1209600;
        else if(updateInterval.equals("30")) checkInterval = 2419200;
        return checkInterval;
	}
	
    private void showCrouton(String message, Style style) {
        Style customStyle =
                new Style.Builder(style).setTextSize(18).setPaddingInPixels(20).build();
        // Skips the message when the fragment is no longer attached to an activity.
        if (getActivity() != null) {
            Crouton.makeText(getActivity(), message, customStyle).show();
        }
    }
}
