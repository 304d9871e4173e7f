/*
 * Derives step and distance statistics from per-day StepCountEntity records for the walking
 * screens and the walking report. loadPhysique reads height and weight from preferences, and
 * summarize folds a list of days into a PeriodSummary, using StepDistanceCalculator for meters.
 * buildDailySeries lays the same records onto a fixed 7- or 30-day chart axis ending today. The
 * format methods turn the results into display strings, with formatReportSummary combining a
 * summary and a Physique.
 */
package com.example.tarbiatbadani;

import android.content.Context;
import android.content.SharedPreferences;

import com.example.tarbiatbadani.database.StepCountEntity;
import com.github.mikephil.charting.data.Entry;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * محاسبات مشترک برای صفحات Walking و گزارش پیاده‌روی.
 */
public final class WalkingStatsHelper {

    private WalkingStatsHelper() {
    }

    public static final class Physique {
        public final double heightCm;
        public final double weightKg;

        public Physique(double heightCm, double weightKg) {
            this.heightCm = heightCm;
            this.weightKg = weightKg;
        }
    }

    /**
     * Missing keys read as 0, which formatDistanceLabel treats as having no stored height.
     */
    public static Physique loadPhysique(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("profile_prefs", Context.MODE_PRIVATE);
        return new Physique(prefs.getFloat("height_cm", 0f), prefs.getFloat("weight_kg", 0f));
    }

    /**
     * All fields stay zero when summarize is given a null or empty list.
     */
    public static final class PeriodSummary {
        public long totalSteps;
        public double avgSteps;
        public long maxSteps;
        public double totalDistanceMeters;
        public double avgDailyDistanceMeters;
        public double maxDayDistanceMeters;
        public int activeDays;
    }

    /**
     * Example: steps 1000, 0 and 3000 give totalSteps 4000, maxSteps 3000, activeDays 2 and
     * avgSteps 1333.3. Both averages divide by the full list size, so null entries, though skipped
     * in the loop, still count as days.
     */
    public static PeriodSummary summarize(List<StepCountEntity> data, double heightCm, double weightKg) {
        PeriodSummary s = new PeriodSummary();
        if (data == null || data.isEmpty()) {
            return s;
        }
        long total = 0;
        long max = 0;
        int active = 0;
        double maxDist = 0;
        for (StepCountEntity e : data) {
            if (e == null) {
                continue;
            }
            total += e.steps;
            if (e.steps > 0) {
                active++;
            }
            if (e.steps > max) {
                max = e.steps;
            }
            // Per-day distance is computed only to find the longest day; the period total below
            // comes from a single call on the summed steps.
            double dayDist = StepDistanceCalculator.distanceMeters(e.steps, heightCm, weightKg);
            if (dayDist > maxDist) {
                maxDist = dayDist;
            }
        }
        s.totalSteps = total;
        s.maxSteps = max;
        s.avgSteps = data.size() > 0 ? (double) total / data.size() : 0;
        s.totalDistanceMeters = StepDistanceCalculator.distanceMeters(total, heightCm, weightKg);
        s.avgDailyDistanceMeters = data.size() > 0 ? s.totalDistanceMeters / data.size() : 0;
        s.maxDayDistanceMeters = maxDist;
        s.activeDays = active;
        return s;
    }

    public static final class DailySeries {
        public final List<Entry> stepEntries;
        public final List<String> labels;

        public DailySeries(List<Entry> stepEntries, List<String> labels) {
            this.stepEntries = stepEntries;
            this.labels = labels;
        }
    }

    /** سری گام + برچسب محور برای ۷ روز (هفتگی) یا ۳۰ روز (ماهانه) */
    public static DailySeries buildDailySeries(List<StepCountEntity> data, boolean weekly) {
        List<Entry> entries = new ArrayList<>();
        List<String> labels = new ArrayList<>();
        SimpleDateFormat labelFormat = weekly
                ? new SimpleDateFormat("E", Locale.getDefault())
                : new SimpleDateFormat("dd", Locale.getDefault());
        SimpleDateFormat dbFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        Calendar cal = Calendar.getInstance();
        int days = weekly ? 7 : 30;

        // Counts down so the oldest day gets x 0 and today gets the last index; in weekly mode x 0
        // is six days ago and x 6 is today.
        for (int i = days - 1; i >= 0; i--) {
            // The calendar is reset to now on every pass, so each offset is taken from today
            // instead of accumulating across iterations.
            cal.setTime(new Date());
            cal.add(Calendar.DAY_OF_YEAR, -i);
            String dateKey = dbFormat.format(cal.getTime());
            long daySteps = 0;
            if (data != null) {
                for (StepCountEntity e : data) {
                    // Dates match as yyyy-MM-dd text; the first matching record wins, and a day
                    // with no record plots as 0.
                    if (e != null && dateKey.equals(e.date)) {
                        daySteps = e.steps;
                        break;
                    }
                }
            }
            // x equals the list position, which keeps entries and labels index-aligned for the
            // chart axis.
            entries.add(new Entry(entries.size(), daySteps));
            labels.add(labelFormat.format(cal.getTime()));
        }
        return new DailySeries(entries, labels);
    }

    public static String formatStepsLabel(Context context, long steps) {
        // Step counts above Integer.MAX_VALUE are clamped before the int cast, so a huge total
        // cannot wrap to a negative number.
        return context.getString(
                R.string.walking_steps_count_format,
                ChartStyleHelper.formatFaInt((int) Math.min(steps, Integer.MAX_VALUE)));
    }

    public static String formatDistanceLabel(double meters, double heightCm) {
        String dist = StepDistanceCalculator.formatDistanceFa(meters);
        // An empty formatted distance shows as a dash; when the height is 0 or less, a fixed
        // parenthesised suffix is appended because no stored height went into the distance.
        if (dist.isEmpty()) {
            return "—";
        }
        return heightCm <= 0 ? dist + " (تقریبی)" : dist;
    }

    /**
     * Only the physique's height is used here; weight affects the text only through the distance
     * already stored in the summary.
     */
    public static String formatReportSummary(Context context, PeriodSummary summary, Physique physique) {
        return context.getString(
                R.string.walking_report_summary,
                formatStepsLabel(context, summary.totalSteps),
                formatDistanceLabel(summary.totalDistanceMeters, physique.heightCm));
    }
}
