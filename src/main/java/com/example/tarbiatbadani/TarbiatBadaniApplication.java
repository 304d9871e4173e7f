/*
 * Starts app-wide services when the process starts. It initialises the network status monitor,
 * then starts the step-counter service only if a user is logged in and background running is
 * allowed.
 */
package com.example.tarbiatbadani;

import android.app.Application;
import android.util.Log;

/**
 * Application class ورودی برنامه. در onCreate مانیتور شبکه و سرویس قدم‌شمار را راه‌اندازی می‌کند.
 */
public class TarbiatBadaniApplication extends Application {

    private static final String TAG = "TarbiatBadaniApp";

    @Override
    public void onCreate() {
        super.onCreate();
        try {
            NetworkStatusMonitor.init(this);
        } catch (Exception e) {
            Log.e(TAG, "NetworkStatusMonitor init failed: " + e.getMessage(), e);
        }
        // Separate try blocks keep a monitor failure from stopping the step counter.
        try {
            if (StepCounterManager.isUserLoggedIn(this) && StepCounterManager.canRunInBackground(this)) {
                StepCounterManager.startService(this);
            }
        } catch (Exception e) {
            Log.e(TAG, "StepCounter start on app create failed: " + e.getMessage(), e);
        }
    }
}
