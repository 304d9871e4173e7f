/*
 * Starts the step counting service when the device finishes booting, but only for a logged-in user
 * who has granted the permissions the service needs. Every other broadcast or state is ignored.
 */
package com.example.tarbiatbadani;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * پس از ریبوت گوشی، سرویس شمارش قدم را خودکار بالا می‌آورد.
 */
public class StepCounterBootReceiver extends BroadcastReceiver {
    private static final String TAG = "StepCounterBootReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null || intent.getAction() == null) {
            return;
        }
        String action = intent.getAction();
        // Any other action delivered to this receiver is dropped.
        if (!Intent.ACTION_BOOT_COMPLETED.equals(action)) {
            return;
        }
        if (!StepCounterManager.isUserLoggedIn(context) || !StepCounterManager.canRunInBackground(context)) {
            return;
        }
        Log.d(TAG, "Boot completed — starting step counter service");
        StepCounterManager.startService(context);
    }
}
