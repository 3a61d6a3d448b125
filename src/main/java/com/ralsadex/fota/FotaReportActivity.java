/*
 * Shows the result of a firmware upgrade in a dialog that cannot be cancelled and closes on its
 * own. onCreate picks the success or failure message from the EXTRA_RESULT boolean, opens the
 * managed dialog and schedules finish five seconds later.
 */
package com.ralsadex.fota;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

public class FotaReportActivity extends Activity {
    String mDisplayContext = "";
    boolean mIsUpdateSuccessfull;

    public static final String EXTRA_RESULT = "isUpdateSuccessfull";
    public static final String EXTRA_CONTEXT = "displayContext";

    private static final int DIALOG_REPORT = 0;
    private static int DIALOG_DISPLAY_LENGHT = 5000;
    private static final String TAG = "JrdFota/Report";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.i(TAG, "On create FotaReport activity");
        super.onCreate(savedInstanceState);

        // A missing extra reads as false, which shows the failure message.
        mIsUpdateSuccessfull = getIntent().getBooleanExtra(EXTRA_RESULT, false);

        if (mIsUpdateSuccessfull) {
            mDisplayContext = getString(R.string.msg_firmware_upgrade_success);
        } else {
            mDisplayContext = getString(R.string.msg_firmware_upgrade_fail);
        }

        showDialog(DIALOG_REPORT);
        // Finishing the activity also removes the managed dialog, so no button is needed to close
        // it.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                finish();
            }
        }, DIALOG_DISPLAY_LENGHT);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        AlertDialog dialog = null;

        // Any other id returns null.
        switch (id) {
            case DIALOG_REPORT: {
                String title = getString(R.string.title_firmware_upgrade);
                dialog = newAlert(this).setTitle(title)
                        .setMessage(mDisplayContext).create();
                break;
            }

        }

        return dialog;
    }

    private static AlertDialog.Builder newAlert(Context context) {
        return new AlertDialog.Builder(context, AlertDialog.THEME_HOLO_LIGHT)
                .setCancelable(false);
    }

}
