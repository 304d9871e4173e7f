/*
 * Decides when the step counting service may run. It runs only when the login flag in shared
 * preferences is set and the activity recognition and notification permissions are held where the
 * Android version requires them. Activities call ensurePermissions to request anything missing and
 * forward the permission result to onPermissionsResult, which starts the service once everything
 * is granted. startIfLoggedIn and the boot receiver start it directly, and stopService ends it.
 */
package com.example.tarbiatbadani;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

/**
 * مدیریت شروع شمارش قدم — تنها وقتی کاربر لاگین کرده و مجوزها کامل هستند.
 */
public final class StepCounterManager {
    public static final int REQUEST_ACTIVITY_RECOGNITION = 1001;
    public static final int REQUEST_POST_NOTIFICATIONS = 1002;
    /**
     * Has the same value as REQUEST_ACTIVITY_RECOGNITION, so onPermissionsResult handles a result
     * for either code the same way.
     */
    public static final int REQUEST_STEP_PERMISSIONS = 1001;

    private static final String LOGIN_PREFS = "login_prefs";
    private static final String KEY_IS_LOGGED_IN = "is_logged_in";
    private static final String TAG = "StepCounterManager";

    private StepCounterManager() {}

    public static boolean isUserLoggedIn(Context context) {
        return context.getSharedPreferences(LOGIN_PREFS, Context.MODE_PRIVATE)
                .getBoolean(KEY_IS_LOGGED_IN, false);
    }

    public static boolean hasActivityRecognitionPermission(Context context) {
        // Before Android 10, step sensing needs no runtime grant, so it counts as held.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            return true;
        }
        return ContextCompat.checkSelfPermission(context, Manifest.permission.ACTIVITY_RECOGNITION)
                == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean hasNotificationPermission(Context context) {
        // Notification permission is a runtime grant only from Android 13.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            return true;
        }
        return ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS)
                == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * True only when both checks pass; either one failing blocks every start path in this class.
     */
    public static boolean canRunInBackground(Context context) {
        return hasActivityRecognitionPermission(context) && hasNotificationPermission(context);
    }

    /**
     * شروع فقط پس از لاگین و با همهٔ مجوزهای لازم.
     */
    public static void startIfLoggedIn(Context context) {
        if (!isUserLoggedIn(context)) {
            return;
        }
        if (!canRunInBackground(context)) {
            Log.w(TAG, "Skip starting step service — permissions not granted yet");
            return;
        }
        startService(context);
    }

    public static void startService(Context context) {
        if (context == null) {
            return;
        }
        // Rechecked here so a direct call cannot start the service without permissions; the login
        // flag is not checked here.
        if (!canRunInBackground(context)) {
            Log.w(TAG, "Cannot start foreground step service without permissions");
            return;
        }
        try {
            Intent serviceIntent = new Intent(context, StepCounterService.class);
            // From Android 8 the foreground variant is used. Any exception from the start call is
            // logged instead of thrown.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(serviceIntent);
            } else {
                context.startService(serviceIntent);
            }
        } catch (Exception e) {
            Log.e(TAG, "Failed to start StepCounterService: " + e.getMessage(), e);
        }
    }

    public static void stopService(Context context) {
        try {
            context.stopService(new Intent(context, StepCounterService.class));
        } catch (Exception e) {
            Log.w(TAG, "stopService: " + e.getMessage());
        }
    }

    /**
     * درخواست مجوزهای لازم؛ اگر همهٔ مجوزها از قبل داده شده باشند true برمی‌گرداند.
     */
    public static boolean ensurePermissions(Activity activity) {
        // Requests only the permissions that are runtime grants on this version and not yet
        // granted.
        List<String> needed = new ArrayList<>();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                && !hasActivityRecognitionPermission(activity)) {
            needed.add(Manifest.permission.ACTIVITY_RECOGNITION);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && !hasNotificationPermission(activity)) {
            needed.add(Manifest.permission.POST_NOTIFICATIONS);
        }

        if (needed.isEmpty()) {
            return true;
        }

        ActivityCompat.requestPermissions(
                activity,
                needed.toArray(new String[0]),
                REQUEST_STEP_PERMISSIONS);
        // False means a request dialog is pending; the answer arrives in the activity's permission
        // callback.
        return false;
    }

    /**
     * پس از دریافت نتیجه مجوز از اکتیویتی میزبان.
     */
    public static void onPermissionsResult(Activity activity, int requestCode) {
        // Grant results are not read. The current permission state is checked again instead, so a
        // partial grant does not start the service.
        if ((requestCode == REQUEST_STEP_PERMISSIONS
                || requestCode == REQUEST_ACTIVITY_RECOGNITION
                || requestCode == REQUEST_POST_NOTIFICATIONS)
                && isUserLoggedIn(activity)
                && canRunInBackground(activity)) {
            startService(activity);
        }
    }
}
