/*
 * Shows a weekly workout report that is fetched on a background thread and bound to text views,
 * metric tiles, a bar chart, a feedback pie chart, a walking summary and a next-workout card.
 * onCreate binds the views, styles both charts, starts the card entry animation and requests the
 * report once, and the refresh button requests it again with the refresh flag set. While a request
 * is in flight, a main-looper Handler rotates loading messages in the report text, and the
 * isLoadingReport flag blocks a second request. When the response arrives, everything runs on the
 * UI thread: the flag is cleared, the spinner is stopped, and the report sections are filled in.
 */
package com.example.tarbiatbadani;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.animation.OvershootInterpolator;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.github.mikephil.charting.animation.Easing;
import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieEntry;
import com.github.mikephil.charting.formatter.ValueFormatter;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

/**
 * گزارش هوشمند هفتگی بر اساس تعداد تمرین، زمان و بازخورد کاربر.
 */
public class SmartWorkoutReportActivity extends AppCompatActivity {

    private TextView reportTextView;
    private TextView reportNoteTextView;
    private TextView recommendationTextView;
    private MaterialCardView recommendationCard;
    private ProgressBar reportProgressBar;
    private MaterialButton refreshReportButton;

    private MaterialCardView headerCard;
    private MaterialCardView metricsCard;
    private MaterialCardView reportContentCard;
    private TextView reportPeriodTextView;
    private TextView metricWorkoutsTextView;
    private TextView metricMinutesTextView;
    private TextView metricScoreTextView;
    private TextView metricCompletionTextView;
    private MaterialCardView walkingInfoCard;
    private TextView walkingSummaryTextView;
    private TextView walkingDistanceTextView;
    private TextView feedbackChartTitle;
    private View feedbackChartFrame;
    private BarChart weeklyMetricsChart;
    private PieChart feedbackPieChart;

    /**
     * Read once in onCreate; loadReport shows a sign-in message instead of requesting anything
     * when it is null or empty.
     */
    private String userIdentifier;
    /**
     * Created on the main looper by startAiLoadingAnimation and set back to null by
     * stopAiLoadingAnimation; the loading runnable only reposts itself while this is non-null.
     */
    private Handler aiLoadingHandler;
    private Runnable aiLoadingRunnable;
    /**
     * Index into aiLoadingMessages of the message currently shown; it advances by one every 2500
     * ms and wraps around after the last entry.
     */
    private int aiLoadingStep = 0;
    private final String[] aiLoadingMessages = {
            "🤖 هوش مصنوعی در حال تحلیل اطلاعات شماست...",
            "🧠 GapGPT در حال پردازش آمار تمرینات شما...",
            "⏳ لطفاً صبور باشید — هوش مصنوعی در حال تفکر...",
            "📊 تحلیل عملکرد هفتگی با هوش مصنوعی...",
            "⚙️ در حال شخصی‌سازی گزارش با GapGPT...",
            "🤖 تقریباً آماده شد... لحظاتی دیگر"
    };

    /** جلوگیری از درخواست همزمان گزارش */
    private boolean isLoadingReport = false;

    /**
     * Null-checked before use, so the badge view may be absent from the layout.
     */
    private TextView aiBadgeTextView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_smart_workout_report);

        // The identifier is cached for the whole activity, so a report request always uses the
        // value read here.
        userIdentifier = UserIdentifierHelper.getIdentifier(this);

        reportTextView = findViewById(R.id.reportTextView);
        reportNoteTextView = findViewById(R.id.reportNoteTextView);
        recommendationTextView = findViewById(R.id.recommendationTextView);
        recommendationCard = findViewById(R.id.recommendationCard);
        reportProgressBar = findViewById(R.id.reportProgressBar);
        refreshReportButton = findViewById(R.id.refreshReportButton);

        headerCard = findViewById(R.id.headerCard);
        metricsCard = findViewById(R.id.metricsCard);
        reportContentCard = findViewById(R.id.reportContentCard);
        reportPeriodTextView = findViewById(R.id.reportPeriodTextView);
        metricWorkoutsTextView = findViewById(R.id.metricWorkoutsTextView);
        metricMinutesTextView = findViewById(R.id.metricMinutesTextView);
        metricScoreTextView = findViewById(R.id.metricScoreTextView);
        metricCompletionTextView = findViewById(R.id.metricCompletionTextView);
        walkingInfoCard = findViewById(R.id.walkingInfoCard);
        walkingSummaryTextView = findViewById(R.id.walkingSummaryTextView);
        walkingDistanceTextView = findViewById(R.id.walkingDistanceTextView);
        feedbackChartTitle = findViewById(R.id.feedbackChartTitle);
        feedbackChartFrame = findViewById(R.id.feedbackChartFrame);
        weeklyMetricsChart = findViewById(R.id.weeklyMetricsChart);
        feedbackPieChart = findViewById(R.id.feedbackPieChart);
        MaterialButton backButton = findViewById(R.id.backButton);
        aiBadgeTextView = findViewById(R.id.aiBadgeTextView);

        // تنظیم نمودارها
        ChartStyleHelper.applyBarChartStyle(weeklyMetricsChart, this);
        // The charts are styled once here; later updates only replace their data.
        ChartStyleHelper.applyPieChartStyle(feedbackPieChart, this);

        backButton.setOnClickListener(v -> finish());
        // Unlike the first load in onCreate, the refresh button passes true, and that flag is
        // forwarded to WorkoutAPIHelper.getAiReport.
        refreshReportButton.setOnClickListener(v -> loadReport(true));

        // انیمیشن ورود کارت‌ها
        setupEntryAnimations();

        // The first load passes false; if a load is already running, later calls return early
        // until the response handler clears the flag.
        loadReport(false);
    }

    /**
     * Fades and slides in only the header and report-content cards; the other cards animate later
     * through animateCardIn, once their data is bound.
     */
    private void setupEntryAnimations() {
        // همه‌ی کارت‌ها را مخفی و آماده برای انیمیشن کن
        java.util.List<View> cards = new java.util.ArrayList<>();
        cards.add(headerCard);
        cards.add(reportContentCard);

        int delay = 0;
        for (View card : cards) {
            card.setAlpha(0f);
            card.setTranslationY(40f);
            card.animate()
                    .alpha(1f)
                    .translationY(0f)
                    .setDuration(400)
                    .setStartDelay(delay)
                    .setInterpolator(new OvershootInterpolator(0.8f))
                    .start();
            // Each card starts 80 ms after the previous one, so the header starts at 0 ms and the
            // report card at 80 ms.
            delay += 80;
        }
    }

    /**
     * Plays a short fade-and-rise on a card that has just been filled. Callers must make the card
     * VISIBLE first, because a hidden or null card is skipped without animating.
     */
    private void animateCardIn(View card) {
        if (card == null || card.getVisibility() != View.VISIBLE) return;
        card.setAlpha(0f);
        card.setTranslationY(30f);
        card.animate()
                .alpha(1f)
                .translationY(0f)
                .setDuration(350)
                .setInterpolator(new OvershootInterpolator(0.8f))
                .start();
    }

    /**
     * Requests the report off the main thread and then renders the result on the UI thread. The
     * response takes one of three paths: null shows a connection error, a true _error field shows
     * the server's _api_message, and anything else is rendered in full.
     */
    private void loadReport(boolean refresh) {
        if (userIdentifier == null || userIdentifier.isEmpty()) {
            reportTextView.setText("لطفاً ابتدا وارد حساب کاربری شوید.");
            return;
        }

        if (isLoadingReport) {
            return;
        }
        // The flag is set before the thread starts and cleared first thing in the UI callback, so
        // the refresh button and this guard together allow only one request at a time.
        isLoadingReport = true;

        reportProgressBar.setVisibility(View.VISIBLE);
        refreshReportButton.setEnabled(false);
        reportTextView.setText("");

        // This overwrites the text cleared just above with the first loading message.
        startAiLoadingAnimation();

        new Thread(() -> {
            // A blocking network call, so it has to stay on this worker thread; all view work is
            // posted back with runOnUiThread.
            JSONObject report = WorkoutAPIHelper.getAiReport(userIdentifier, refresh);
            runOnUiThread(() -> {
                isLoadingReport = false;
                reportProgressBar.setVisibility(View.GONE);
                refreshReportButton.setEnabled(true);
                // The rotating loading text must stop before the real text is set, or the next
                // tick would overwrite the report.
                stopAiLoadingAnimation();

                if (report == null) {
                    reportTextView.setText("خطا در دریافت گزارش. اتصال اینترنت را بررسی کنید "
                            + "یا چند لحظه بعد دوباره تلاش کنید.");
                    Toast.makeText(this, "خطا در دریافت گزارش", Toast.LENGTH_SHORT).show();
                    return;
                }

                // A non-null response can still be an error object; the server message is shown in
                // both the text view and a toast, and the rest of the UI is left as it was.
                if (report.optBoolean("_error", false)) {
                    String apiMsg = report.optString("_api_message",
                            "خطا در دریافت گزارش");
                    reportTextView.setText(apiMsg);
                    Toast.makeText(this, apiMsg, Toast.LENGTH_SHORT).show();
                    return;
                }

                String reportText = report.optString("report_text", "");
                // جلوگیری از نمایش "null" خام
                if ("null".equalsIgnoreCase(reportText)) {
                    reportText = "";
                }
                String note = report.optString("note", "");
                JSONObject metrics = report.optJSONObject("metrics");
                boolean aiEnhanced = report.optBoolean("ai_enhanced", false);

                // در حالت خروجی AI، متن مدل را دقیق نمایش می‌دهیم (بدون تغییر آمار)
                if (!aiEnhanced && metrics != null) {
                    // Only text that was not produced by the AI has its figures rewritten to match
                    // the metrics object; AI text is shown exactly as received.
                    reportText = syncReportTextWithMetrics(reportText, metrics);
                }

                // Text that is empty or whitespace-only after syncing is replaced with a hint to
                // press refresh.
                if (reportText == null || reportText.trim().isEmpty()) {
                    reportText = "هنوز گزارشی آماده نیست.\n\n"
                            + "اگر این هفته تمرین کرده‌اید، دکمه «بروزرسانی گزارش» را بزنید.\n"
                            + "اگر باز هم خالی بود، اتصال GapGPT را از پنل ادمین تست کنید.";
                }
                reportTextView.setText(reportText);

                if (!note.isEmpty()) {
                    reportNoteTextView.setText(note);
                }

                // نمایش badge هوش مصنوعی
                String aiModel = report.optString("ai_model", null);
                if (aiBadgeTextView != null) {
                    if (aiEnhanced) {
                        aiBadgeTextView.setVisibility(View.VISIBLE);
                        String badgeText = "🤖 تولید شده با " + (aiModel != null ? aiModel : "هوش مصنوعی");
                        aiBadgeTextView.setText(badgeText);
                        // انیمیشن
                        aiBadgeTextView.setAlpha(0f);
                        // The badge starts at half size and transparent, then overshoots to full
                        // size over 500 ms.
                        aiBadgeTextView.setScaleX(0.5f);
                        aiBadgeTextView.setScaleY(0.5f);
                        aiBadgeTextView.animate()
                                .alpha(1f).scaleX(1f).scaleY(1f)
                                .setDuration(500)
                                .setInterpolator(new OvershootInterpolator(1.2f))
                                .start();
                    } else {
                        aiBadgeTextView.setVisibility(View.GONE);
                    }
                }

                // Metrics come from the same response, but the walking info is loaded on its own
                // from the step repository and does not use the report.
                bindMetrics(report);
                bindWalkingInfo();

                JSONObject rec = report.optJSONObject("next_workout_recommendation");
                // A recommendation is shown only when it has a non-empty workout_id; the name is
                // quoted on the first line, then the reason and an optional personalization note
                // follow on new lines.
                if (rec != null && !rec.optString("workout_id", "").isEmpty()) {
                    recommendationCard.setVisibility(View.VISIBLE);
                    String recText = "«" + rec.optString("workout_name", "") + "»\n"
                            + rec.optString("reason_fa", "");
                    String pNote = rec.optString("personalization_note", "");
                    if (!pNote.isEmpty()) {
                        recText += "\n" + pNote;
                    }
                    recommendationTextView.setText(recText);
                    // انیمیشن ورود کارت پیشنهاد
                    animateCardIn(recommendationCard);
                } else {
                    recommendationCard.setVisibility(View.GONE);
                }

            });
        }).start();
    }

    /**
     * Fills the metric tiles, the period line and both charts from report.metrics, or hides the
     * metrics card when that object is missing. Missing numeric keys default to 0.
     */
    private void bindMetrics(JSONObject report) {
        JSONObject metrics = report.optJSONObject("metrics");
        if (metrics == null) {
            metricsCard.setVisibility(View.GONE);
            return;
        }

        int workouts = metrics.optInt("workout_count", 0);
        int minutes = metrics.optInt("total_minutes", 0);
        int seconds = metrics.optInt("total_seconds", 0);
        // Minutes fall back to rounded-up seconds; for example, total_minutes 0 and total_seconds
        // 150 give ceil(2.5) = 3 minutes.
        if (minutes <= 0 && seconds > 0) {
            minutes = (int) Math.ceil(seconds / 60.0);
        }
        int score = metrics.optInt("total_score", 0);
        int completion = metrics.optInt("avg_completion", 0);
        int streak = metrics.optInt("streak", 0);
        int easyCount = metrics.optInt("easy_feedback_count", 0);
        int hardCount = metrics.optInt("hard_feedback_count", 0);
        int painCount = metrics.optInt("pain_feedback_count", 0);

        String periodStartFa = report.optString("period_start_fa", "");
        String periodEndFa = report.optString("period_end_fa", "");
        // Preformatted Persian dates are preferred; otherwise the ISO period_start and period_end
        // are converted with PersianCalendar.formatIsoDate.
        if (periodStartFa.isEmpty()) {
            periodStartFa = PersianCalendar.formatIsoDate(report.optString("period_start", ""));
        }
        if (periodEndFa.isEmpty()) {
            periodEndFa = PersianCalendar.formatIsoDate(report.optString("period_end", ""));
        }
        // A date range is shown only when both ends are non-empty; otherwise a generic
        // weekly-period label is used.
        if (!periodStartFa.isEmpty() && !periodEndFa.isEmpty()) {
            reportPeriodTextView.setText("از " + periodStartFa + " تا " + periodEndFa);
        } else {
            reportPeriodTextView.setText("دوره هفتگی");
        }

        metricWorkoutsTextView.setText(ChartStyleHelper.formatFaInt(workouts));
        metricMinutesTextView.setText(ChartStyleHelper.formatFaInt(minutes));
        metricScoreTextView.setText(ChartStyleHelper.formatFaInt(score));
        // Completion is shown as the raw integer from the JSON followed by a percent sign, with no
        // digit conversion, unlike the other tiles.
        metricCompletionTextView.setText(completion + "%");

        if (streak > 0) {
            // Appended after the period text has been set, so the streak follows either the date
            // range or the fallback label; for example, a streak of 4 adds a bullet and "4 days"
            // in Persian digits.
            reportPeriodTextView.append("  •  " + PersianCalendar.toPersianDigits(String.valueOf(streak))
                    + " روز استمرار");
        }

        // The card must be VISIBLE before animateCardIn, which skips hidden views.
        metricsCard.setVisibility(View.VISIBLE);
        animateCardIn(metricsCard);

        // نمودار ستونی
        updateWeeklyBarChart(workouts, minutes, score);

        // نمودار دایره‌ای بازخوردها
        updateFeedbackPieChart(easyCount, hardCount, painCount);
    }

    /**
     * Loads this week's step records and the saved height and weight, summarizes them, and shows
     * total steps, distance and active days. The card is hidden when the week has no steps.
     */
    private void bindWalkingInfo() {
        if (walkingInfoCard == null) return;
        StepStatsRepository repository = new StepStatsRepository(this);
        WalkingStatsHelper.Physique physique = WalkingStatsHelper.loadPhysique(this);

        // The callback is wrapped in runOnUiThread so the view updates run on the main thread,
        // whatever thread the repository calls back on.
        repository.getWeeklySteps(steps -> runOnUiThread(() -> {
            WalkingStatsHelper.PeriodSummary summary = WalkingStatsHelper.summarize(
                    steps, physique.heightCm, physique.weightKg);

            // A total of zero or fewer steps hides the card and skips the animation.
            if (summary.totalSteps <= 0) {
                walkingInfoCard.setVisibility(View.GONE);
                return;
            }

            walkingInfoCard.setVisibility(View.VISIBLE);
            if (walkingSummaryTextView != null) {
                walkingSummaryTextView.setText(
                        WalkingStatsHelper.formatStepsLabel(this, summary.totalSteps));
            }
            if (walkingDistanceTextView != null) {
                String distance = WalkingStatsHelper.formatDistanceLabel(
                        summary.totalDistanceMeters, physique.heightCm);
                String days = getString(R.string.walking_active_days_format,
                        ChartStyleHelper.formatFaInt(summary.activeDays));
                walkingDistanceTextView.setText(distance + "  •  " + days);
            }
            animateCardIn(walkingInfoCard);
        }));
    }

    /**
     * Draws three single-bar data sets at x = 0, 1 and 2 for workouts, minutes and score, each
     * with its own color, so each bar gets its own legend entry.
     */
    private void updateWeeklyBarChart(int workouts, int minutes, int score) {
        List<BarEntry> wEntries = new ArrayList<>();
        wEntries.add(new BarEntry(0, workouts));
        List<BarEntry> mEntries = new ArrayList<>();
        mEntries.add(new BarEntry(1, minutes));
        List<BarEntry> sEntries = new ArrayList<>();
        sEntries.add(new BarEntry(2, score));

        BarData barData = new BarData(
                ChartStyleHelper.buildBarDataSet(this, wEntries, "تمرین", R.color.primary_blue, true),
                ChartStyleHelper.buildBarDataSet(this, mEntries, "دقیقه", R.color.success_green, true),
                ChartStyleHelper.buildBarDataSet(this, sEntries, "امتیاز", R.color.accent_orange, true)
        );
        // A bar width of 0.45 x-units leaves gaps between the bars, which sit one unit apart.
        barData.setBarWidth(0.45f);

        weeklyMetricsChart.setData(barData);

        final String[] labels = {"تمرین", "دقیقه", "امتیاز"};
        weeklyMetricsChart.getXAxis().setLabelCount(labels.length);
        weeklyMetricsChart.getXAxis().setValueFormatter(new ValueFormatter() {
            @Override
            public String getFormattedValue(float value) {
                // Axis values are rounded to the nearest bar index; for example, 1.0 maps to the
                // minutes label, and anything outside 0..2 gets an empty label.
                int idx = Math.round(value);
                if (idx >= 0 && idx < labels.length) return labels[idx];
                return "";
            }
        });
        weeklyMetricsChart.invalidate();
        weeklyMetricsChart.animateY(900, Easing.EaseOutCubic);
    }

    /**
     * Shows the shares of easy, hard and pain feedback. Only categories with a positive count get
     * a slice, and the total is shown in the center; for example, easy 3, hard 0 and pain 1 give
     * two slices with "4" in the middle.
     */
    private void updateFeedbackPieChart(int easy, int hard, int pain) {
        int total = easy + hard + pain;
        // With no feedback at all, both the chart title and its frame are hidden, and the chart
        // keeps whatever data it had before.
        if (total <= 0) {
            // نمودار دایره‌ای فقط وقتی داده داشته باشد
            feedbackChartTitle.setVisibility(View.GONE);
            feedbackChartFrame.setVisibility(View.GONE);
            return;
        }

        List<PieEntry> entries = new ArrayList<>();
        if (easy > 0) entries.add(new PieEntry(easy, "آسان"));
        if (hard > 0) entries.add(new PieEntry(hard, "سخت"));
        if (pain > 0) entries.add(new PieEntry(pain, "ناراحتی"));

        PieData pieData = new PieData(ChartStyleHelper.buildPieDataSet(this, entries, "بازخورد"));
        pieData.setDrawValues(true);
        feedbackPieChart.setData(pieData);
        feedbackPieChart.setCenterText(String.format(Locale.getDefault(), "%d", total));
        feedbackPieChart.setCenterTextSize(16f);
        feedbackPieChart.setCenterTextColor(ContextCompat.getColor(this, R.color.text_primary));

        feedbackChartTitle.setVisibility(View.VISIBLE);
        feedbackChartFrame.setVisibility(View.VISIBLE);
        feedbackPieChart.invalidate();
        feedbackPieChart.animateY(900, Easing.EaseOutCubic);
    }

    // ============================================
    // AI Loading Animation
    // ============================================

    private void startAiLoadingAnimation() {
        // The first message is shown right away without dots; the runnable first fires after 2500
        // ms and shows message 1.
        aiLoadingStep = 0;
        reportTextView.setText(aiLoadingMessages[0]);
        aiLoadingHandler = new Handler(Looper.getMainLooper());
        aiLoadingRunnable = new Runnable() {
            @Override
            public void run() {
                // The step cycles through 0 to 5 across the six messages, and the dot count is
                // step mod 4; for example, step 5 shows one dot and step 4 shows none.
                aiLoadingStep = (aiLoadingStep + 1) % aiLoadingMessages.length;
                // Add animated dots below message
                String dots = "";
                for (int i = 0; i < (aiLoadingStep % 4); i++) dots += ".";
                reportTextView.setText(aiLoadingMessages[aiLoadingStep] + "\n\n" + dots);
                // Stopping sets the handler to null, so a tick that is already running does not
                // schedule another one.
                if (aiLoadingHandler != null) {
                    aiLoadingHandler.postDelayed(this, 2500);
                }
            }
        };
        aiLoadingHandler.postDelayed(aiLoadingRunnable, 2500);
    }

    /**
     * Removes any pending tick and drops both references; calling it when nothing is running is
     * harmless.
     */
    private void stopAiLoadingAnimation() {
        if (aiLoadingHandler != null && aiLoadingRunnable != null) {
            aiLoadingHandler.removeCallbacks(aiLoadingRunnable);
        }
        aiLoadingHandler = null;
        aiLoadingRunnable = null;
    }

    /**
     * اعداد تمرین، دقیقه، امتیاز و درصد تکمیل در متن reportText را با JSON metrics هم‌راستا می‌کند.
     */
    private String syncReportTextWithMetrics(String reportText, JSONObject metrics) {
        // Null or empty text, or missing metrics, is returned unchanged.
        if (reportText == null || reportText.isEmpty() || metrics == null) return reportText;

        int workouts = metrics.optInt("workout_count", 0);
        int minutes = metrics.optInt("total_minutes", 0);
        int seconds = metrics.optInt("total_seconds", 0);
        // Uses the same seconds fallback as bindMetrics, so the rewritten text matches the minutes
        // tile.
        if (minutes <= 0 && seconds > 0) {
            minutes = (int) Math.ceil(seconds / 60.0);
        }
        // The score is formatted with locale grouping separators; for example, 12345 becomes
        // "12,345" in a locale that uses commas.
        String scoreText = String.format(Locale.getDefault(), "%,d",
                metrics.optInt("total_score", 0));
        int completion = metrics.optInt("avg_completion", 0);

        String out = reportText;
        // Each pattern finds one fixed emoji label followed by ASCII digits and replaces the
        // number with the value from the metrics; lines that do not match this exact wording are
        // left as they are.
        out = out.replaceAll("✅ تعداد تمرین: \\d+ جلسه", "✅ تعداد تمرین: " + workouts + " جلسه");
        out = out.replaceAll("⏱️ مجموع زمان: \\d+ دقیقه", "⏱️ مجموع زمان: " + minutes + " دقیقه");
        out = out.replaceAll("🏆 مجموع امتیاز: [\\d,]+", "🏆 مجموع امتیاز: " + scoreText);
        out = out.replaceAll("📈 میانگین تکمیل: [\\d.]+%", "📈 میانگین تکمیل: " + completion + "%");
        return out;
    }

}
