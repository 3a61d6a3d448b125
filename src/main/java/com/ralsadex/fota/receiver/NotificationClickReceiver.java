/*
 * Opens FotaClientActivity whenever its broadcast arrives, without reading anything from the
 * intent.
 */
package com.ralsadex.fota.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.ralsadex.fota.FotaClientActivity;

public class NotificationClickReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Intent startMainActivty = new Intent(context, FotaClientActivity.class);
        // NEW_TASK is required from a receiver context. SINGLE_TOP with CLEAR_TOP reuses an
        // existing instance instead of stacking a new one, and EXCLUDE_FROM_RECENTS keeps the task
        // out of the recents list.
        startMainActivty.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_SINGLE_TOP
                | Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        context.startActivity(startMainActivty);
    }

}
