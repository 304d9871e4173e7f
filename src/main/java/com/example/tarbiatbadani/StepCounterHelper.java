/*
 * Turns the device's cumulative step counter, which counts from the last boot, into a count for
 * the current day. At the day's first sensor event, the reading is stored in shared preferences
 * with its date as a baseline. Each later reading minus that baseline gives today's steps, which
 * go to the stats repository and the listener. The last raw reading is also stored so that a drop
 * can be recognized as a reboot. Call startCounting to register for sensor events and stopCounting
 * to release them.
 */
package com.example.tarbiatbadani;

import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.util.Log;

import androidx.core.content.ContextCompat;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class StepCounterHelper implements SensorEventListener {

    private static final String TAG = "StepCounterHelper";
    private static final String PREFS_NAME = "step_counter_prefs";
    private static final String KEY_BASELINE_STEPS = "baseline_steps";
    private static final String KEY_BASELINE_DATE = "baseline_date";
    private static final String KEY_LAST_STEPS = "last_steps";

    /**
     * Kept for preference access and permission checks for as long as the helper lives.
     */
    private Context context;
    private SensorManager sensorManager;
    private Sensor stepCounterSensor;
    /**
     * Null when the repository could not be built; readings then reach only the listener.
     */
    private StepStatsRepository repository;
    private OnStepsUpdateListener listener;

    /**
     * Raw counter value at the start of today; 0 means it has not been set for today yet.
     */
    private long baselineSteps = 0;
    /**
     * Date string in yyyy-MM-dd form that the baseline and saved steps are keyed to.
     */
    private String todayDate;

    /**
     * Negative values signal errors rather than counts: -1 for no sensor, -2 for missing
     * permission.
     */
    public interface OnStepsUpdateListener {
        void onStepsUpdate(long todaySteps, long totalSteps);
    }

    public StepCounterHelper(Context context) {
        this.context = context;
        this.sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        this.stepCounterSensor = sensorManager != null
                ? sensorManager.getDefaultSensor(Sensor.TYPE_STEP_COUNTER)
                : null;

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        // Taken again on every reading, so a helper kept past midnight starts the new day.
        todayDate = sdf.format(new Date());

        try {
            // A failing repository must not stop step counting, so the error is logged and storage
            // is skipped.
            this.repository = new StepStatsRepository(context);
        } catch (Exception e) {
            Log.e(TAG, "StepStatsRepository unavailable: " + e.getMessage(), e);
            this.repository = null;
        }

        loadBaseline();
    }

    public boolean isAvailable() {
        return stepCounterSensor != null;
    }

    public void setOnStepsUpdateListener(OnStepsUpdateListener listener) {
        this.listener = listener;
    }

    public void startCounting() {
        if (stepCounterSensor == null) {
            Log.w(TAG, "Step counter sensor not available");
            if (listener != null) {
                listener.onStepsUpdate(-1, -1);
            }
            return;
        }

        // Activity recognition is a runtime permission only from Android 10; older versions
        // register straight away.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            if (ContextCompat.checkSelfPermission(context, android.Manifest.permission.ACTIVITY_RECOGNITION)
                    != android.content.pm.PackageManager.PERMISSION_GRANTED) {
                Log.w(TAG, "ACTIVITY_RECOGNITION permission not granted");
                if (listener != null) {
                    listener.onStepsUpdate(-2, -2);
                }
                return;
            }
        }

        // Readings arrive in onSensorChanged until stopCounting unregisters this listener.
        sensorManager.registerListener(this, stepCounterSensor, SensorManager.SENSOR_DELAY_UI);
        Log.d(TAG, "Step counter listener registered");
    }

    public void stopCounting() {
        if (sensorManager != null) {
            sensorManager.unregisterListener(this);
            Log.d(TAG, "Step counter listener unregistered");
        }
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        if (event.sensor.getType() == Sensor.TYPE_STEP_COUNTER) {
            // The counter reports a float total since boot, which is truncated to whole steps.
            long totalStepsSinceReboot = (long) event.values[0];
            todayDate = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(new Date());

            Log.d(TAG, "Total steps since reboot: " + totalStepsSinceReboot);

            // The baseline must be settled before subtracting. Otherwise the first reading of a
            // new day would be measured against yesterday's baseline.
            updateBaselineIfNeeded(totalStepsSinceReboot);

            long todaySteps = calculateTodaySteps(totalStepsSinceReboot);

            // Stored after the calculation so the next new-day check compares against this
            // reading.
            saveLastSteps(totalStepsSinceReboot);

            if (repository != null) {
                repository.saveSteps(todaySteps, todayDate);
            }

            if (listener != null) {
                listener.onStepsUpdate(todaySteps, totalStepsSinceReboot);
            }
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
        Log.d(TAG, "Sensor accuracy changed: " + accuracy);
    }

    /**
     * A baseline saved for another date is discarded, so the first reading today sets a new one.
     */
    private void loadBaseline() {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String savedDate = prefs.getString(KEY_BASELINE_DATE, "");

        if (!savedDate.equals(todayDate)) {
            baselineSteps = 0;
        } else {
            baselineSteps = prefs.getLong(KEY_BASELINE_STEPS, 0);
        }

        Log.d(TAG, "Loaded baseline: " + baselineSteps + " for date: " + savedDate);
    }

    private void updateBaselineIfNeeded(long currentSteps) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String savedDate = prefs.getString(KEY_BASELINE_DATE, "");

        // On a new day the current reading becomes the baseline, whether or not the counter
        // dropped, so today starts at 0 steps.
        if (!savedDate.equals(todayDate)) {
            long lastSteps = prefs.getLong(KEY_LAST_STEPS, 0);

            if (currentSteps < lastSteps) {
                baselineSteps = currentSteps;
                Log.d(TAG, "New day + reboot detected. Baseline reset to current steps: " + baselineSteps);
            } else {
                baselineSteps = currentSteps;
                Log.d(TAG, "New day detected. Baseline set to current steps: " + baselineSteps);
            }

            SharedPreferences.Editor editor = prefs.edit();
            editor.putLong(KEY_BASELINE_STEPS, baselineSteps);
            editor.putString(KEY_BASELINE_DATE, todayDate);
            editor.apply();
        } else {
            // Same day with no baseline yet: this reading becomes the baseline.
            if (baselineSteps == 0 && currentSteps > 0) {
                baselineSteps = currentSteps;
                SharedPreferences.Editor editor = prefs.edit();
                editor.putLong(KEY_BASELINE_STEPS, baselineSteps);
                editor.putString(KEY_BASELINE_DATE, todayDate);
                editor.apply();
                Log.d(TAG, "First reading today. Baseline set to: " + baselineSteps);
            } else if (baselineSteps > currentSteps) {
                baselineSteps = currentSteps;
                SharedPreferences.Editor editor = prefs.edit();
                editor.putLong(KEY_BASELINE_STEPS, baselineSteps);
                editor.apply();
                Log.d(TAG, "Reboot detected during same day. Baseline reset to: " + baselineSteps);
            }
        }
    }

    private long calculateTodaySteps(long totalStepsSinceReboot) {
        // With no baseline, the raw total counts as today's steps.
        if (baselineSteps == 0) {
            return totalStepsSinceReboot;
        }

        // For example, baseline 12000 and reading 12500 give 500; a negative difference is floored
        // to 0.
        long todaySteps = totalStepsSinceReboot - baselineSteps;
        return Math.max(0, todaySteps);
    }

    private void saveLastSteps(long steps) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong(KEY_LAST_STEPS, steps);
        editor.apply();
    }

    /**
     * Reads only saved values, without the sensor: a saved baseline of 4200 and a last reading of
     * 6900 give 2700. The date compared is the one from construction or the latest reading. A date
     * mismatch, or a last reading not above the baseline, gives 0.
     */
    public long getTodaySteps() {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String savedDate = prefs.getString(KEY_BASELINE_DATE, "");
        long savedBaseline = prefs.getLong(KEY_BASELINE_STEPS, 0);
        long lastSteps = prefs.getLong(KEY_LAST_STEPS, 0);

        if (!savedDate.equals(todayDate)) {
            return 0;
        } else if (lastSteps > savedBaseline) {
            return lastSteps - savedBaseline;
        }

        return 0;
    }
}
