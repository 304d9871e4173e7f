/*
 * Stores the user's daily score goal in shared preferences, clamped to 50..50000 on both read and
 * write. It also records the last date on which a met goal was celebrated. shouldCelebrate is true
 * at most once per calendar date, provided the caller calls markCelebrated after celebrating.
 */
package com.example.tarbiatbadani;

import android.content.Context;
import android.content.SharedPreferences;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * مدیریت هدف روزانه امتیاز (قابل تنظیم توسط کاربر).
 */
public final class ScoreGoalHelper {
    private static final String PREFS = "score_goal_prefs";
    private static final String KEY_DAILY_GOAL = "daily_score_goal";
    private static final String KEY_LAST_CELEBRATED_DATE = "last_score_celebrated_date";

    public static final int DEFAULT_GOAL = 500;
    public static final int MIN_GOAL = 50;
    public static final int MAX_GOAL = 50000;
    /**
     * Every preset lies within MIN_GOAL and MAX_GOAL, so presets are stored unchanged.
     */
    public static final int[] PRESET_GOALS = {200, 300, 500, 750, 1000, 1500};

    private ScoreGoalHelper() {}

    public static int getDailyGoal(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        // Clamping on read as well covers values stored outside the range.
        return clamp(prefs.getInt(KEY_DAILY_GOAL, DEFAULT_GOAL));
    }

    public static void setDailyGoal(Context context, int goal) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        prefs.edit().putInt(KEY_DAILY_GOAL, clamp(goal)).apply();
    }

    public static boolean isGoalMet(int todayScore, Context context) {
        return todayScore >= getDailyGoal(context);
    }

    public static boolean shouldCelebrate(Context context, int todayScore) {
        if (!isGoalMet(todayScore, context)) {
            return false;
        }
        String today = todayDate();
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        // The empty default means no celebration has been recorded, so the first met goal counts.
        String last = prefs.getString(KEY_LAST_CELEBRATED_DATE, "");
        return !today.equals(last);
    }

    public static void markCelebrated(Context context) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .edit()
                .putString(KEY_LAST_CELEBRATED_DATE, todayDate())
                .apply();
    }

    private static int clamp(int goal) {
        // 10 becomes 50, 60000 becomes 50000, and 500 stays 500.
        return Math.max(MIN_GOAL, Math.min(MAX_GOAL, goal));
    }

    private static String todayDate() {
        // Writing and comparing use the same yyyy-MM-dd pattern, so the strings match within one
        // day.
        return new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(new Date());
    }
}
