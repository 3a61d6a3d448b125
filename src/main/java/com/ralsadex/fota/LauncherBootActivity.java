/*
 * Trampoline activity that opens FotaClientActivity in a new task.
 */
package com.ralsadex.fota;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Launches FotaClientActivity and finishes.
 */
public class LauncherBootActivity extends Activity {
    private static final String TAG = "FotaBootACT";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent clientIntent = new Intent(this, FotaClientActivity.class);
        clientIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(clientIntent);
        // Finishing at once keeps this activity out of the back stack.
        finish();
    }

}
