/*
 * Stores the daily step goal and the date of the last goal celebration in private shared
 * preferences. Goals are clamped to 2,000–50,000 both when written and when read, so callers never
 * get a stored out-of-range value. shouldCelebrate returns true at most once per calendar day
 * after the goal is met, provided callers call markCelebrated after celebrating.
 */
package com.example.tarbiatbadani;

import android.content.Context;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Stores user daily step goals and helpers for goal completion / celebration.
 */
public final class StepGoalHelper {

    public static final int MIN_GOAL = 2_000;
    public static final int MAX_GOAL = 50_000;
    public static final int DEFAULT_GOAL = 8_000;

    public static final int[] PRESET_GOALS = new int[]{5_000, 6_000, 8_000, 10_000, 12_000, 15_000};

    private static final String PREFS = "step_goal_prefs";
    private static final String KEY_DAILY_GOAL = "daily_step_goal";
    private static final String KEY_LAST_CELEBRATED_DATE = "last_celebrated_date";

    private StepGoalHelper() {}

    public static int getDailyGoal(Context context) {
        int saved = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .getInt(KEY_DAILY_GOAL, DEFAULT_GOAL);
        return clamp(saved);
    }

    public static void setDailyGoal(Context context, int goal) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .edit()
                .putInt(KEY_DAILY_GOAL, clamp(goal))
                .apply();
    }

    /**
     * Compared against the clamped goal, which is 8,000 when nothing has been saved.
     */
    public static boolean isGoalMet(long todaySteps, Context context) {
        return todaySteps >= getDailyGoal(context);
    }

    public static boolean shouldCelebrate(Context context, long todaySteps) {
        if (!isGoalMet(todaySteps, context)) {
            return false;
        }
        String today = todayDate();
        String last = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .getString(KEY_LAST_CELEBRATED_DATE, "");
        // With no date stored, the default never equals today's date, so the first met goal
        // triggers a celebration.
        return !today.equals(last);
    }

    public static void markCelebrated(Context context) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .edit()
                .putString(KEY_LAST_CELEBRATED_DATE, todayDate())
                .apply();
    }

    private static int clamp(int goal) {
        return Math.max(MIN_GOAL, Math.min(MAX_GOAL, goal));
    }

    private static String todayDate() {
        // Uses the device's current date and default time zone, so the celebration day changes at
        // local midnight.
        return new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(new Date());
    }
}
