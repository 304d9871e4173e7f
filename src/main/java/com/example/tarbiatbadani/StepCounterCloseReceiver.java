/*
 * Handles the notification's full-exit action. It stops the step counting service, then opens
 * ExitActivity in a fresh task so the app's existing activities are cleared.
 */
package com.example.tarbiatbadani;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * عملیات «خروج کامل از برنامه» از نوتیفیکیشن — توقف سرویس و بستن اکتیویتی‌ها.
 */
public class StepCounterCloseReceiver extends BroadcastReceiver {
    private static final String TAG = "StepCounterCloseReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        // Only a non-null intent with a different action is ignored. A null intent goes on to the
        // exit.
        if (intent != null && !"com.example.tarbiatbadani.CLOSE_STEP_SERVICE".equals(intent.getAction())) {
            return;
        }
        Log.d(TAG, "Full exit requested from notification");
        StepCounterManager.stopService(context);

        Intent exitIntent = new Intent(context, ExitActivity.class);
        exitIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(exitIntent);
    }
}
