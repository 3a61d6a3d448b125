/*
 * Shows one of two update prompts, chosen by the extra_dialog_type int: type 1 offers to download
 * the package, and type 2 offers to install a downloaded package or postpone it. The download path
 * checks the network in startDownload and then starts DownloadService; if the network is
 * unsuitable it opens FotaClientActivity with a data warning. Postponing goes through
 * setPostponeAlarm, which the postpone button, the back key and the home-key receiver all call,
 * but only for type 2. The static mAlertDialog tracks the single package-detail popup across
 * instances. The home receiver is registered in onStart and unregistered in onStop.
 */
package com.ralsadex.fota;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.util.Linkify;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.ralsadex.fota.downloadengine.DownloadEngine;
import com.ralsadex.fota.downloadengine.DownloadTask;
import com.ralsadex.fota.misc.State;
import com.ralsadex.fota.service.DownloadService;
import com.ralsadex.fota.service.FotaUpdateService;
import com.ralsadex.fota.utils.AlarmUtil;
import com.ralsadex.fota.utils.FotaLog;
import com.ralsadex.fota.utils.FotaPref;
import com.ralsadex.fota.utils.FotaUtil;
import com.ralsadex.fota.utils.ReportUtil;

public class DialogActivity extends BaseActivity {
	public static final String TAG = "DialogActivity";
	public static final String EXTRA_DIALOG_TYPE = "extra_dialog_type";

	/**
	 * Stays -1 when the extra is missing; the layout then shows with the default button text and
	 * no click listeners.
	 */
	private int mDialogType = -1;
	HomeKeyEventBroadCastReceiver mHomeReceiver;
	/**
	 * Static, so it is shared across all instances; showPopupDialog dismisses the previous popup
	 * before replacing it.
	 */
	public static AlertDialog mAlertDialog = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_activity);
		getWindow().setTitle(getString(R.string.app_name));

		// Keeps a touch outside the window from closing it, so only the buttons, the back key or
		// the home key end the prompt.
		getWindow().setCloseOnTouchOutside(false);
		Button positive = (Button) findViewById(R.id.positive);
		Button negative = (Button) findViewById(R.id.negative);
		TextView msg = (TextView) findViewById(R.id.text);

		TextView version = (TextView) findViewById(R.id.version);
		TextView size = (TextView) findViewById(R.id.size);

		Intent i = getIntent();
	    // When Intent is null, finish and return to home
        if(i == null) {
            finish();
            return;
        }
		mDialogType = i.getIntExtra(EXTRA_DIALOG_TYPE, -1);
		// Used only by type 1, which hands it to DownloadService as the task to start.
		final String taskId = i.getStringExtra("download_task_id");

		// The version and size lines are filled in for both dialog types before the type is
		// checked.
		String vStr = String.format(getString(R.string.pop_msg_version_info), FotaUtil.getPackageSvn());
        String packageSize =  FotaUtil.formatSize(FotaUtil.getPackageSize());
		String sizeStr = String.format(getString(R.string.pop_msg_size_info), packageSize);
		version.setText(vStr);
		size.setText(sizeStr);

		// 1: update available, 2: package downloaded
		if (mDialogType == 1) {
			positive.setText(getString(R.string.download));
			negative.setText(getString(R.string.ignore));
			msg.setText(FotaPref.getInstance(this).getPackageDesc());

			positive.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // If the network does not allow the download, FotaClientActivity is opened
                    // with a data warning; the dialog finishes either way.
                    if(!startDownload(taskId)){
                        notifyDataConctionNotRequired();
                    }
                    finish();         
                }
            });

			negative.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Ignore only closes the screen; it sets no alarm and sends no report.
					finish();
				}
			});

		} else if (mDialogType == 2) {
		    final String updateInfoString = FotaPref.getInstance(this).getPackageDesc();
			String info = getString(R.string.pop_install_msg_tmo_new);
			String link = getString(R.string.link_firmwareUpdateMsg_new);
			
            SpannableString ss = new SpannableString(info);
            // indexOf returns -1 when the link text is absent, and the span is then skipped; for
            // example, a 40-character message holding an 8-character link at index 30 makes
            // characters 30 to 38 clickable.
            int start = info.indexOf(link);
            int end = start + link.length();
          //Popup Update detail.
            if (start != -1 && ss.length() >= end) {

                 // The movement method is what makes the ClickableSpan respond to taps inside the
                 // TextView.
                 msg.setAutoLinkMask(Linkify.WEB_URLS);
                 msg.setMovementMethod(LinkMovementMethod.getInstance());
                 ss.setSpan(new ClickableSpan() {
                     @Override
                     public void onClick(View view) {

                         DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
                             @Override
                             public void onClick(DialogInterface dialog, int id) {
                                 return;
                             }
                         };

                         // Shows the package description with only an OK button, added as the
                         // neutral button because a neutral listener is given; the empty listener
                         // is enough, since clicking any button closes the dialog.
                         showPopupDialog(DialogActivity.this.getApplicationContext(),
                                 getString(R.string.app_name), updateInfoString, null, null, getString(R.string.ok),
                                 null, null, okListener);
                     }
                 }, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }

			positive.setText(getString(R.string.btn_continue));
			negative.setText(getString(R.string.postpone));
			// When the link text was not found, this is the plain message with no span.
			msg.setText(ss);

			positive.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Installing is handed to FotaUpdateService through the DO_UPDATE action, and
                    // the screen closes at once.
                    Intent i = new Intent(getApplicationContext(), FotaUpdateService.class);
                    i.setAction("com.ralsadex.fota.action.DO_UPDATE");
                    startService(i);
                    finish();
                }
            });

			negative.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Postpone arms the reminder (in the DOWNLOADED state) before closing.
                    setPostponeAlarm();
                    finish();
                }
            });

		}

	}

	/**
	 * The positive and negative buttons are added only when their labels are non-null, and the
	 * neutral button only when its listener is non-null; the dialog is not cancelable, so the back
	 * key does not close it.
	 */
	public void showPopupDialog(Context context, String title, String msg, String sPositiveButton,
	        String sNegativeButton, String sNeutralButton,
	        DialogInterface.OnClickListener yeslisten, DialogInterface.OnClickListener nolisten,
	        DialogInterface.OnClickListener neutralListen) {
	    if (mAlertDialog != null) {
	        mAlertDialog.dismiss();
	    }

	    AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this,
                R.style.HoloDialogTheme);
	    builder.setTitle(title);
	    builder.setMessage(msg)
	           .setCancelable(false);

	    if (sPositiveButton != null) {
	        builder.setPositiveButton(sPositiveButton, yeslisten);
	    }

	    if (sNegativeButton != null) {
	        builder.setNegativeButton(sNegativeButton, nolisten);
	    }

	    if (neutralListen != null) {
	        builder.setNeutralButton(sNeutralButton, neutralListen);
	    }

	    AlertDialog alert = builder.create();
	    // Clears the static field only if it still points at this dialog, so an older dialog
	    // dismissed after being replaced does not null out the newer one.
	    alert.setOnDismissListener(new DialogInterface.OnDismissListener() {

	        @Override
	        public void onDismiss(DialogInterface dialog) {
	            if (dialog == mAlertDialog) {
	                mAlertDialog = null;
	            }
	        }
	    });
	    alert.show();

	    // Recorded after show so that the next call, or onDestroy, can dismiss it.
	    mAlertDialog = alert;
	}

	@Override
	protected void onStop() {
		super.onStop();
		// mHomeReceiver is null only when onStart has never run for this instance.
		if (null != mHomeReceiver) {
			unregisterReceiver(mHomeReceiver);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// A detail popup still showing goes with the screen.
		if (mAlertDialog != null) {
			mAlertDialog.dismiss();
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		// A fresh receiver is registered on each start, paired with the unregister in onStop.
		mHomeReceiver = new HomeKeyEventBroadCastReceiver();
		IntentFilter homeFilter = new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
		registerReceiver(mHomeReceiver, homeFilter);

	}

	
	@Override
	public void onBackPressed() {
	    // Back on an install prompt counts as a postpone; on a download prompt it only closes the
	    // screen.
	    if (mDialogType == 2) {
	        setPostponeAlarm();
	    }
	    super.onBackPressed();
	}

	/**
	 * Sets a reminder only when the saved download task is in the DOWNLOADED state and fewer
	 * postpones than the configured maximum have been used. The delay is the remind period in
	 * hours; with a period of 2 it is 7,200,000 ms. The postpone report is sent
	 * whenever the task is in that state, even once the limit is reached.
	 */
	private void setPostponeAlarm() {
	    String downloadId = FotaPref.getInstance(this).getString(
	            "download_id", "");
	    DownloadEngine downloadEngine = DownloadEngine.getInstance();
	    // The engine is initialised with this context before the saved task id is looked up.
	    downloadEngine.init(this);

	    DownloadTask task = downloadEngine
	            .findDownloadTaskByTaskId(downloadId);
	    String state = task.getState();
	    FotaLog.v(TAG, "setPostponeAlarm state : " + state);

	    if (state.equals(State.DOWNLOADED.name())) {
	        int times = FotaPref.getInstance(getApplicationContext()).getPostponeTimes();
	        // With a maximum of 3, counts 0, 1 and 2 set the alarm and a count of 3 does not.
	        if (times >= 0
	                && times < FotaUtil
	                        .getMaxPostponeTimes(getApplicationContext())) {
	            FotaLog.v(TAG, "setPostponeAlarm times : " + times);
	            AlarmUtil alarm = new AlarmUtil(getApplicationContext());
	            // The remind period is read through the application object's preferences and
	            // scaled from hours to milliseconds.
	            alarm.setPostponeAlarm(AlarmUtil.ONE_HOUR * FotaPref.getInstance(FotaApp.getApp()).getRemindPeriod());
	        }
	        ReportUtil.sendUserOperation(this, "53", "999");
	    }

	}
	
	/**
     * Start download via download service.
     * @return false if the current network does not allow downloading
     */
    private boolean startDownload(String taskId) {
        // With a Wi-Fi-only setting, Wi-Fi is the sole requirement; the size and roaming checks
        // below do not apply.
        if (FotaUtil.isDownloadWifiOnly(getApplicationContext())) { // wifi only
            if (!FotaUtil.isWifiOnline(getApplicationContext())) {
                FotaLog.v(TAG, "startDownload no wifi go back to checked ");
                return false;
            }
        } else { // any network
            if (!FotaUtil.isOnline(this)) {
                FotaLog.v(TAG, "startDownload no network go back to checked ");
                return false;
            } else {
                // Off Wi-Fi the package size limit is checked before roaming; with a 50 MB limit,
                // an 80 MB package is refused.
                if (!FotaUtil.isWifiOnline(getApplicationContext())) {
                    // A limit of 0 means no size limit off Wi-Fi.
                    if ((FotaUtil.getMaxWifiDownloadSize() != 0)
                            && (FotaUtil.getMaxWifiDownloadSize() < FotaUtil
                                    .getPackageSize())) {
                        FotaLog.v(TAG, "startDownload size exceed,must enable wifi ");
                        return false;
                    } else if (FotaUtil.isRoaming(getApplicationContext())) {
                        FotaLog.v(TAG, "startDownload under romaing go back to checked ");
                        return false;
                    }
                }
            }
        }
        /* Start downloading */
        Intent downloadintent = new Intent(this, DownloadService.class);
        // The task id from the launching intent tells the service which download to start.
        downloadintent.setAction("com.ralsadex.fota.action.START_DOWNLOAD");
        downloadintent.putExtra("download_task_id", taskId);
        startService(downloadintent);

        // The report is sent only after the service has been asked to start, never on the refusal
        // paths.
        ReportUtil.sendUserOperation(this, "52",
                "999");

        FotaLog.v(TAG, "onStartDownload sendBroadcast ");

        return true;
    }
	
	/**
	 * NEW_TASK is needed because the activity is started from the application context, not from
	 * this activity.
	 */
	private void notifyDataConctionNotRequired() {
        Intent i = new Intent(getApplicationContext(), FotaClientActivity.class);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        i.putExtra("data_warning", true);
        getApplicationContext().startActivity(i);
    }
	
	
	
	/**
	 * Listens for the system-dialog close broadcast and, when its reason is the home key, treats
	 * it like the back key for type 2 and then finishes the screen.
	 */
	class HomeKeyEventBroadCastReceiver extends BroadcastReceiver {
		static final String SYSTEM_REASON = "reason";
		static final String SYSTEM_HOME_KEY = "homekey";
		static final String SYSTEM_RECENT_APPS = "recentapps";

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)) {
				String reason = intent.getStringExtra(SYSTEM_REASON);
				// Broadcasts with no reason, or with any reason other than the home key, are
				// ignored.
				if (reason != null) {
					if (reason.equals(SYSTEM_HOME_KEY)) {
						FotaLog.v(TAG, "onHomeKey pressed");
						
					    if (mDialogType == 2) {
	                        setPostponeAlarm();
	                    }
						finish();
					}
				}
			}
		}
	}	
}
