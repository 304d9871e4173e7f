package com.example.tarbiatbadani;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * Workouts need birth date, height and weight in the profile. This checks them (from get_profile.php
 * or the local cache), tells the user what is missing, and keeps the cache in profile_prefs that
 * WalkingStatsHelper and the post-workout analysis read (height_cm and weight_kg as floats, gender,
 * birth_date, profile_complete).
 */
public final class ProfileCompletionHelper {

    private static final String TAG = "ProfileCompletion";
    private static final String PREFS_NAME = "profile_prefs";
    private static final String KEY_IDENTIFIER = "identifier";
    private static final String KEY_HEIGHT = "height_cm";
    private static final String KEY_WEIGHT = "weight_kg";
    private static final String KEY_GENDER = "gender";
    private static final String KEY_BIRTH_DATE = "birth_date";
    private static final String KEY_COMPLETE = "profile_complete";

    private ProfileCompletionHelper() {}

    /** Every method is called on the main thread. */
    public interface WorkoutGateCallback {
        void onAllowed();
        void onBlocked(List<String> missingFieldLabels);
        void onError(String message);
    }

    /**
     * Answers at once when the cache says this user's profile is complete; otherwise asks
     * get_profile.php on a worker thread and answers on the main thread.
     */
    public static void ensureProfileForWorkout(Activity activity, WorkoutGateCallback callback) {
        String identifier = UserIdentifierHelper.getIdentifier(activity);
        if (identifier.isEmpty()) {
            callback.onError("لطفاً ابتدا وارد حساب کاربری شوید");
            return;
        }
        SharedPreferences prefs = activity.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // Profile fields cannot be cleared on the server, so a complete profile stays complete.
        if (identifier.equals(prefs.getString(KEY_IDENTIFIER, null)) && prefs.getBoolean(KEY_COMPLETE, false)) {
            callback.onAllowed();
            return;
        }

        new Thread(() -> {
            HttpURLConnection conn = null;
            try {
                Uri.Builder b = new Uri.Builder()
                        .scheme("https")
                        .authority("backend.example")
                        .appendPath("api")
                        .appendPath("get_profile.php")
                        .appendQueryParameter("identifier", identifier);

                URL url = new URL(b.build().toString());
                conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("GET");
                conn.setConnectTimeout(10000);
                conn.setReadTimeout(10000);
                conn.setUseCaches(false);
                conn.setRequestProperty("Accept", "application/json");
                conn.setRequestProperty("User-Agent", "TarbiatBadani/1.0 (Android)");

                int code = conn.getResponseCode();
                InputStream is = (code >= 200 && code < 300) ? conn.getInputStream() : conn.getErrorStream();
                if (is == null) throw new Exception("No response from server");

                BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
                StringBuilder sb = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) sb.append(line);
                reader.close();

                JSONObject root = new JSONObject(sb.toString());
                if (!"success".equalsIgnoreCase(root.optString("status", ""))) {
                    // The server's own message (e.g. unknown user) is shown when it sends one.
                    String message = root.optString("message", "");
                    activity.runOnUiThread(() -> callback.onError(
                            message.isEmpty() ? "خطا در بررسی پروفایل" : message));
                    return;
                }
                JSONObject profile = root.getJSONObject("profile");
                cacheFromProfile(activity, profile);
                List<String> missing = getMissingFieldsFa(profile);
                activity.runOnUiThread(() -> {
                    if (missing.isEmpty()) {
                        callback.onAllowed();
                    } else {
                        callback.onBlocked(missing);
                    }
                });
            } catch (Exception e) {
                Log.e(TAG, "profile check failed: " + e.getMessage());
                activity.runOnUiThread(() ->
                        callback.onError("خطا در بررسی پروفایل؛ اتصال اینترنت را بررسی کنید"));
            } finally {
                if (conn != null) conn.disconnect();
            }
        }).start();
    }

    /**
     * Runs onAllowed on the main thread only when the profile is ready. Otherwise the missing
     * fields are shown, or a Toast on error, and the user stays on the current screen.
     */
    public static void gateWorkoutStart(Activity activity, Runnable onAllowed) {
        ensureProfileForWorkout(activity, new WorkoutGateCallback() {
            @Override
            public void onAllowed() {
                if (!activity.isFinishing()) onAllowed.run();
            }

            @Override
            public void onBlocked(List<String> missingFieldLabels) {
                showProfileRequiredDialog(activity, missingFieldLabels);
            }

            @Override
            public void onError(String message) {
                Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Lists the missing fields and offers to open ProfileActivity. The workout screens finish right
     * after calling this, which takes the dialog with them, so then the list is shown as a Toast.
     */
    public static void showProfileRequiredDialog(Activity activity, List<String> missingFieldLabels) {
        if (activity == null || activity.isFinishing() || activity.isDestroyed()) return;
        StringBuilder message = new StringBuilder();
        if (missingFieldLabels == null || missingFieldLabels.isEmpty()) {
            message.append("برای شروع تمرین، لطفاً پروفایل خود را تکمیل کنید.");
        } else {
            message.append("برای شروع تمرین، این موارد را در پروفایل تکمیل کنید:");
            for (String label : missingFieldLabels) {
                message.append("\n• ").append(label);
            }
        }
        String text = message.toString();
        new AlertDialog.Builder(activity)
                .setTitle("تکمیل پروفایل")
                .setMessage(text)
                .setPositiveButton("تکمیل پروفایل", (dialog, which) ->
                        activity.startActivity(new Intent(activity, ProfileActivity.class)))
                .setNegativeButton("بعداً", null)
                .show();
        new Handler(Looper.getMainLooper()).post(() -> {
            if (activity.isFinishing()) {
                Toast.makeText(activity.getApplicationContext(), text, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Merges the profile into profile_prefs: only present, valid values overwrite (the post-save
     * object carries no gender). Another user's cache is dropped first. Safe on any thread.
     */
    public static void cacheFromProfile(Context context, JSONObject profile) {
        if (context == null || profile == null) return;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String identifier = UserIdentifierHelper.getIdentifier(context);
        SharedPreferences.Editor editor = prefs.edit();
        if (!identifier.equals(prefs.getString(KEY_IDENTIFIER, identifier))) {
            editor.clear();
        }
        editor.putString(KEY_IDENTIFIER, identifier);

        double height = profile.optDouble(KEY_HEIGHT, 0);
        if (isValidHeight(height)) editor.putFloat(KEY_HEIGHT, (float) height);
        double weight = profile.optDouble(KEY_WEIGHT, 0);
        if (isValidWeight(weight)) editor.putFloat(KEY_WEIGHT, (float) weight);
        String birthDate = profile.optString(KEY_BIRTH_DATE, "");
        if (isValidBirthDate(birthDate)) editor.putString(KEY_BIRTH_DATE, birthDate.trim());
        String gender = profile.optString(KEY_GENDER, "").trim();
        if (!gender.isEmpty() && !gender.equals("null") && !gender.equalsIgnoreCase("unknown")) {
            editor.putString(KEY_GENDER, gender);
        }
        editor.apply();

        // apply() updates the in-memory values at once, so the merged state can be read back.
        boolean complete = isValidBirthDate(prefs.getString(KEY_BIRTH_DATE, ""))
                && isValidHeight(prefs.getFloat(KEY_HEIGHT, 0f))
                && isValidWeight(prefs.getFloat(KEY_WEIGHT, 0f));
        prefs.edit().putBoolean(KEY_COMPLETE, complete).apply();
    }

    public static boolean isProfileReady(JSONObject profile) {
        return getMissingFieldsFa(profile).isEmpty();
    }

    /** Persian labels of the missing required fields, in the profile form's order. */
    public static List<String> getMissingFieldsFa(JSONObject profile) {
        List<String> missing = new ArrayList<>();
        if (profile == null || !isValidBirthDate(profile.optString(KEY_BIRTH_DATE, ""))) {
            missing.add("تاریخ تولد");
        }
        if (profile == null || !isValidHeight(profile.optDouble(KEY_HEIGHT, 0))) {
            missing.add("قد");
        }
        if (profile == null || !isValidWeight(profile.optDouble(KEY_WEIGHT, 0))) {
            missing.add("وزن");
        }
        return missing;
    }

    /** The profile's height spinner range. */
    public static boolean isValidHeight(double cm) {
        return cm >= 80 && cm <= 220;
    }

    /** The profile's weight spinner range. */
    public static boolean isValidWeight(double kg) {
        return kg >= 15 && kg <= 150;
    }

    // "0000-00-00", "null" and raw text such as "1375/13/01" (a failed conversion at register) are
    // not dates.
    private static boolean isValidBirthDate(String date) {
        return date != null && date.trim().matches("\\d{4}-\\d{2}-\\d{2}.*") && !date.trim().startsWith("0000");
    }
}
