/*
 * Broadcast receiver that handles two custom action strings. The postpone action opens
 * DialogActivity in its postpone dialog mode. The send-result action passes the update_result
 * extra to ReportUtil.sendUpdateResult. Any other action is ignored.
 */
package com.ralsadex.fota.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.ralsadex.fota.DialogActivity;
import com.ralsadex.fota.utils.FotaLog;
import com.ralsadex.fota.utils.ReportUtil;

public class ActionReceiver extends BroadcastReceiver {
    private static final String TAG = "ActionReceiver";
    public final static String ACTION_SEND_UPDATE_RESULT = "com.ralsadex.fota.action.SEND_UPDATE_RESULT";
    public final static String ACTION_POSTPONE = "com.ralsadex.fota.action.POSTPONE";
    public final static String EXTRA_UPDATE_RESULT = "update_result";

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        FotaLog.d(TAG, "action :" + action);
        if (ACTION_POSTPONE.equals(action)) {
            final Intent i = new Intent(context, DialogActivity.class);
            // A receiver's context is not an activity, so NEW_TASK is needed for startActivity to
            // succeed.
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // dialog type 2: postpone dialog
            i.putExtra("extra_dialog_type", 2);
            context.startActivity(i);
        } else if (ACTION_SEND_UPDATE_RESULT.equals(action)) {
            // This is null if the sender omitted the extra, and it is passed on without a check.
            String updateResult = intent.getStringExtra(EXTRA_UPDATE_RESULT);
            ReportUtil.sendUpdateResult(context, updateResult);
        }
    }
}
