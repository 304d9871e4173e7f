/*
 * Shows the user's step history for the last 7 or 30 days as a line chart, plus cards for total,
 * average and best day, walking distance and active days. onCreate builds the screen, creates the
 * repository and loads the body measurements, then adds the tabs and starts the weekly load.
 * Choosing a tab runs loadWeeklyData or loadMonthlyData. Each one reuses its cached list, or shows
 * the loading overlay and asks the repository, whose callback caches the list and posts it to the
 * UI thread. applyPeriodData then fades the content, redraws the chart and the stats, and ends the
 * loading state. The tab callbacks, the two loaders and the UI-thread runnables all share
 * currentTab, isLoadingPeriod and the two caches.
 */
package com.example.tarbiatbadani;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;

import com.example.tarbiatbadani.database.StepCountEntity;
import com.github.mikephil.charting.animation.Easing;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.formatter.ValueFormatter;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.tabs.TabLayout;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class StepStatsActivity extends AppCompatActivity {

    /**
     * These values match the tab positions in the order setupTabs adds the tabs, so onTabSelected
     * can compare tab.getPosition() with them directly.
     */
    private static final int TAB_WEEKLY = 0;
    private static final int TAB_MONTHLY = 1;

    private TextView totalStepsTextView;
    private TextView averageStepsTextView;
    private TextView maxStepsTextView;
    private TextView totalDistanceTextView;
    private TextView averageDistanceTextView;
    private TextView walkingChartSubtitleTextView;
    /**
     * Loaded once in onCreate. Its height and weight feed the distance summary and the distance
     * labels in updateStats.
     */
    private WalkingStatsHelper.Physique physique;
    private MaterialButton backButton;
    private LineChart lineChart;
    private TabLayout tabLayout;
    private View headerCard;
    private View totalCard;
    private View averageCard;
    private View maxCard;
    private View chartCard;
    private View statsContentGroup;
    private View periodLoadingOverlay;

    private StepStatsRepository repository;
    /**
     * Holds the tab whose data should be on screen. Load callbacks check it so that a late result
     * for the other tab does not overwrite the display.
     */
    private int currentTab = TAB_WEEKLY;
    /**
     * True from beginPeriodLoading until endPeriodLoading. onTabSelected reads it so that a
     * selection during a load is not skipped.
     */
    private boolean isLoadingPeriod;
    /**
     * Each cache list is filled from the first non-null repository result for its period and is
     * never cleared in this class. Its flag turns true at the same moment, so later visits to that
     * tab reuse the same data for the life of the activity.
     */
    private List<StepCountEntity> cachedWeekly;
    private List<StepCountEntity> cachedMonthly;
    private boolean hasWeeklyCache;
    private boolean hasMonthlyCache;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            setContentView(R.layout.activity_step_stats);

            setupFullscreen();
            initializeViews();
            repository = new StepStatsRepository(this);
            physique = WalkingStatsHelper.loadPhysique(this);

            setupClickListeners();
            setupBackPressedCallback();
            // setupTabs must run after repository and physique are assigned. It starts the first
            // weekly load, which returns early without a repository, and updateStats reads
            // physique.
            setupTabs();
            setupAnimations();
        } catch (Exception e) {
            Log.e("StepStatsActivity", "Error in onCreate: " + e.getMessage(), e);
            finish();
        }
    }

    private void setupFullscreen() {
        // On API 30 and above, the status and navigation bars are hidden through the insets
        // controller. A swipe from the edge shows them only for a moment.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            getWindow().setDecorFitsSystemWindows(false);
            final WindowInsetsController controller = getWindow().getInsetsController();
            if (controller != null) {
                controller.hide(WindowInsets.Type.statusBars() | WindowInsets.Type.navigationBars());
                controller.setSystemBarsBehavior(
                        WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
            }
        } else {
            // Older releases only let the window extend past the screen bounds. The bars are not
            // hidden on this path.
            getWindow().setFlags(
                    WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                    WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
            );
        }
    }

    private void initializeViews() {
        try {
            headerCard = findViewById(R.id.headerCard);
            tabLayout = findViewById(R.id.tabLayout);
            lineChart = findViewById(R.id.lineChart);
            totalStepsTextView = findViewById(R.id.totalStepsTextView);
            averageStepsTextView = findViewById(R.id.averageStepsTextView);
            maxStepsTextView = findViewById(R.id.maxStepsTextView);
            totalDistanceTextView = findViewById(R.id.totalDistanceTextView);
            averageDistanceTextView = findViewById(R.id.averageDistanceTextView);
            walkingChartSubtitleTextView = findViewById(R.id.walkingChartSubtitleTextView);
            backButton = findViewById(R.id.backButton);
            totalCard = findViewById(R.id.totalCard);
            averageCard = findViewById(R.id.averageCard);
            maxCard = findViewById(R.id.maxCard);
            chartCard = findViewById(R.id.chartCard);
            statsContentGroup = findViewById(R.id.statsContentGroup);
            periodLoadingOverlay = findViewById(R.id.periodLoadingOverlay);

            // The chart is styled only when the layout supplies it. Any view field here may stay
            // null, which is why later methods check each one before use.
            if (lineChart != null) {
                setupChart();
            }
        } catch (Exception e) {
            Log.e("StepStatsActivity", "Error initializing views: " + e.getMessage(), e);
        }
    }

    /**
     * Staggered entrance: the start delays rise from 0 to 150, 250, 350, 450, 550 and 700 ms, so
     * the header, tabs, cards, chart and back button appear one after another.
     */
    private void setupAnimations() {
        if (headerCard != null) {
            headerCard.setAlpha(0f);
            headerCard.setTranslationY(-50f);
            headerCard.animate()
                    .alpha(1f)
                    .translationY(0f)
                    .setDuration(600)
                    .setInterpolator(new DecelerateInterpolator())
                    .start();
        }

        if (tabLayout != null) {
            tabLayout.setAlpha(0f);
            tabLayout.setTranslationY(20f);
            tabLayout.animate()
                    .alpha(1f)
                    .translationY(0f)
                    .setDuration(500)
                    .setStartDelay(150)
                    .setInterpolator(new DecelerateInterpolator())
                    .start();
        }

        if (totalCard != null) {
            totalCard.setAlpha(0f);
            totalCard.setScaleX(0.8f);
            totalCard.setScaleY(0.8f);
            totalCard.animate()
                    .alpha(1f)
                    .scaleX(1f)
                    .scaleY(1f)
                    .setDuration(500)
                    .setStartDelay(250)
                    .setInterpolator(new OvershootInterpolator(1.2f))
                    .start();
        }

        if (averageCard != null) {
            averageCard.setAlpha(0f);
            averageCard.setScaleX(0.8f);
            averageCard.setScaleY(0.8f);
            averageCard.animate()
                    .alpha(1f)
                    .scaleX(1f)
                    .scaleY(1f)
                    .setDuration(500)
                    .setStartDelay(350)
                    .setInterpolator(new OvershootInterpolator(1.2f))
                    .start();
        }

        if (maxCard != null) {
            maxCard.setAlpha(0f);
            maxCard.setTranslationX(50f);
            maxCard.animate()
                    .alpha(1f)
                    .translationX(0f)
                    .setDuration(600)
                    .setStartDelay(450)
                    .setInterpolator(new DecelerateInterpolator())
                    .start();
        }

        if (chartCard != null) {
            chartCard.setAlpha(0f);
            chartCard.setTranslationY(50f);
            chartCard.animate()
                    .alpha(1f)
                    .translationY(0f)
                    .setDuration(700)
                    .setStartDelay(550)
                    .setInterpolator(new DecelerateInterpolator())
                    .start();
        }

        if (backButton != null) {
            backButton.setAlpha(0f);
            backButton.animate()
                    .alpha(1f)
                    .setDuration(400)
                    .setStartDelay(700)
                    .start();
        }
    }

    private void setupChart() {
        try {
            if (lineChart == null) {
                return;
            }

            ChartStyleHelper.applyLineChartStyle(lineChart, this);
            YAxis leftAxis = lineChart.getAxisLeft();
            // Compacts large step counts on the left axis: 1500 becomes "1.5k" and 999 stays
            // "999", with the decimal separator taken from the default locale.
            leftAxis.setValueFormatter(new ValueFormatter() {
                @Override
                public String getFormattedValue(float value) {
                    if (value >= 1000) {
                        return String.format(Locale.getDefault(), "%.1fk", value / 1000);
                    }
                    return String.format(Locale.getDefault(), "%.0f", value);
                }
            });
        } catch (Exception e) {
            Log.e("StepStatsActivity", "Error setting up chart: " + e.getMessage(), e);
        }
    }

    private void setupTabs() {
        if (tabLayout == null) {
            return;
        }

        try {
            tabLayout.addTab(tabLayout.newTab().setText("هفتگی"));
            tabLayout.addTab(tabLayout.newTab().setText("ماهیانه"));

            // The listener is added after both tabs exist, so adding them does not start a load.
            // The first load comes from the explicit call at the end of this method.
            tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
                @Override
                public void onTabSelected(TabLayout.Tab tab) {
                    final int newTab = tab.getPosition();
                    // A selection of the tab already shown is ignored, unless a load is still in
                    // progress.
                    if (newTab == currentTab && !isLoadingPeriod) {
                        return;
                    }
                    currentTab = newTab;

                    if (newTab == TAB_WEEKLY) {
                        loadWeeklyData();
                    } else {
                        loadMonthlyData();
                    }
                }

                @Override
                public void onTabUnselected(TabLayout.Tab tab) {
                }

                @Override
                public void onTabReselected(TabLayout.Tab tab) {
                }
            });

            // Shows the weekly period first, matching currentTab's initial TAB_WEEKLY.
            loadWeeklyData();
        } catch (Exception e) {
            Log.e("StepStatsActivity", "Error setting up tabs: " + e.getMessage(), e);
        }
    }

    private void loadWeeklyData() {
        if (repository == null || totalStepsTextView == null) {
            return;
        }
        // A cache hit redraws at once without the loading overlay. applyPeriodData still calls
        // endPeriodLoading, which fades an overlay that is already hidden.
        if (hasWeeklyCache && cachedWeekly != null) {
            applyPeriodData(cachedWeekly, true, true);
            return;
        }
        // Marks the load as started before the request, so the overlay and isLoadingPeriod are in
        // place whenever the callback arrives.
        beginPeriodLoading();
        try {
            repository.getWeeklySteps(new StepStatsRepository.OnWeeklyStepsLoadedListener() {
                @Override
                public void onLoaded(List<StepCountEntity> steps) {
                    // The cache is written in the callback's own thread. Only the view update is
                    // moved to the UI thread through runOnUiThread.
                    if (steps != null) {
                        cachedWeekly = steps;
                        hasWeeklyCache = true;
                        runOnUiThread(() -> {
                            try {
                                // A result that arrives after the user moved to the other tab is
                                // only cached.
                                if (currentTab == TAB_WEEKLY) applyPeriodData(steps, true, true);
                            } catch (Exception e) {
                                Log.e("StepStatsActivity", "Error updating chart: " + e.getMessage(), e);
                                endPeriodLoading();
                            }
                        });
                    } else {
                        // A null result leaves the cards and chart showing their previous values
                        // and only clears the loading state.
                        runOnUiThread(() -> endPeriodLoading());
                    }
                }
            });
        } catch (Exception e) {
            // This catches only exceptions thrown while making the request. The error text
            // replaces the total-steps value, and the loading state is cleared so the tabs work
            // again.
            Log.e("StepStatsActivity", "Error loading weekly data: " + e.getMessage(), e);
            runOnUiThread(() -> {
                if (totalStepsTextView != null) {
                    totalStepsTextView.setText("خطا در بارگذاری");
                }
                endPeriodLoading();
            });
        }
    }

    private void loadMonthlyData() {
        if (repository == null || totalStepsTextView == null) {
            return;
        }
        // Mirrors loadWeeklyData for the 30-day period. A monthly result that arrives after a
        // switch to the weekly tab is only cached. Ending the loading state is then left to the
        // weekly load's own apply step.
        if (hasMonthlyCache && cachedMonthly != null) {
            applyPeriodData(cachedMonthly, false, true);
            return;
        }
        beginPeriodLoading();
        try {
            repository.getMonthlySteps(new StepStatsRepository.OnMonthlyStepsLoadedListener() {
                @Override
                public void onLoaded(List<StepCountEntity> steps) {
                    if (steps != null) {
                        cachedMonthly = steps;
                        hasMonthlyCache = true;
                        runOnUiThread(() -> {
                            try {
                                if (currentTab == TAB_MONTHLY) applyPeriodData(steps, false, true);
                            } catch (Exception e) {
                                Log.e("StepStatsActivity", "Error updating chart: " + e.getMessage(), e);
                                endPeriodLoading();
                            }
                        });
                    } else {
                        runOnUiThread(() -> endPeriodLoading());
                    }
                }
            });
        } catch (Exception e) {
            Log.e("StepStatsActivity", "Error loading monthly data: " + e.getMessage(), e);
            runOnUiThread(() -> {
                if (totalStepsTextView != null) {
                    totalStepsTextView.setText("خطا در بارگذاری");
                }
                endPeriodLoading();
            });
        }
    }

    /**
     * Fades the overlay in from alpha 0 and dims the content to 0.45, so the old figures stay
     * visible but look inactive.
     */
    private void beginPeriodLoading() {
        isLoadingPeriod = true;
        if (tabLayout != null) {
            tabLayout.setEnabled(false);
        }
        if (periodLoadingOverlay != null) {
            periodLoadingOverlay.setAlpha(0f);
            periodLoadingOverlay.setVisibility(View.VISIBLE);
            periodLoadingOverlay.animate().alpha(1f).setDuration(180).start();
        }
        if (statsContentGroup != null) {
            statsContentGroup.animate()
                    .alpha(0.45f)
                    .setDuration(160)
                    .start();
        }
    }

    /**
     * The overlay is set to GONE only when its 180 ms fade finishes, so it does not vanish
     * abruptly. The field is checked again inside the end action because that action runs later.
     */
    private void endPeriodLoading() {
        isLoadingPeriod = false;
        if (tabLayout != null) {
            tabLayout.setEnabled(true);
        }
        if (periodLoadingOverlay != null) {
            periodLoadingOverlay.animate()
                    .alpha(0f)
                    .setDuration(180)
                    .withEndAction(() -> {
                        if (periodLoadingOverlay != null) {
                            periodLoadingOverlay.setVisibility(View.GONE);
                        }
                    })
                    .start();
        }
        if (statsContentGroup != null) {
            statsContentGroup.animate()
                    .alpha(1f)
                    .setDuration(260)
                    .start();
        }
    }

    /**
     * With animation, the content fades to 0.2 over 120 ms. The new chart and stats are applied at
     * that dim point, then faded back to full opacity over 240 ms. Both endPeriodLoading and the
     * later fade aim for alpha 1, so the content always ends fully visible. Every call in this
     * class passes animate as true, so the direct update runs only when statsContentGroup is null.
     */
    private void applyPeriodData(List<StepCountEntity> data, boolean isWeekly, boolean animate) {
        Runnable update = () -> {
            updateChart(data, isWeekly);
            updateStats(data);
            endPeriodLoading();
        };

        if (animate && statsContentGroup != null) {
            statsContentGroup.animate()
                    .alpha(0.2f)
                    .setDuration(120)
                    .withEndAction(() -> {
                        update.run();
                        if (statsContentGroup != null) {
                            statsContentGroup.animate()
                                    .alpha(1f)
                                    .setDuration(240)
                                    .start();
                        }
                    })
                    .start();
        } else {
            update.run();
        }
    }

    private void updateChart(List<StepCountEntity> data, boolean isWeekly) {
        if (lineChart == null) {
            return;
        }

        // An empty or null list clears the chart entirely, rather than drawing a flat line.
        if (data == null || data.isEmpty()) {
            lineChart.clear();
            lineChart.invalidate();
            return;
        }

        try {
            ArrayList<Entry> entries = new ArrayList<>();
            ArrayList<String> labels = new ArrayList<>();
            SimpleDateFormat displayFormat = new SimpleDateFormat("MM/dd", Locale.getDefault());
            SimpleDateFormat labelFormat = isWeekly
                    ? new SimpleDateFormat("E", Locale.getDefault())
                    : new SimpleDateFormat("dd", Locale.getDefault());

            Calendar calendar = Calendar.getInstance();
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
            // The number of plotted days comes only from the period, not from how many records the
            // repository returned.
            int days = isWeekly ? 7 : 30;

            // One entry per day, oldest first; days without a record count as zero steps
            for (int i = days - 1; i >= 0; i--) {
                // The calendar is reset to now on each pass before subtracting i days, so the
                // offsets do not build up. Weekly example: i = 6 gives the day six days ago at x =
                // 0, and i = 0 gives today at x = 6.
                calendar.setTime(new Date());
                calendar.add(Calendar.DAY_OF_YEAR, -i);
                String dateStr = dateFormat.format(calendar.getTime());

                long steps = 0;
                for (StepCountEntity entity : data) {
                    // The record's date must equal the yyyy-MM-dd string exactly. The first
                    // matching record wins, and a day with no match keeps the zero steps set
                    // above.
                    if (entity.date.equals(dateStr)) {
                        steps = entity.steps;
                        break;
                    }
                }

                // Using the list size as x keeps x equal to the index into labels, which is how
                // the x-axis formatter below finds each label.
                entries.add(new Entry(entries.size(), steps));
                labels.add(labelFormat.format(calendar.getTime()));
            }

            LineDataSet dataSet = ChartStyleHelper.buildFilledLineDataSet(
                    this, entries, "قدم\u200cها", R.color.primary_blue, true, false);
            dataSet.setLineWidth(4f);
            dataSet.setCircleRadius(6f);
            dataSet.setValueFormatter(new ValueFormatter() {
                @Override
                public String getFormattedValue(float value) {
                    // Zero-step days get no point label. Other values print as whole numbers with
                    // no grouping, so 1234 shows as "1234".
                    if (value <= 0f) return "";
                    return String.format(Locale.getDefault(), "%.0f", value);
                }
            });

            LineData lineData = new LineData(dataSet);
            lineChart.setData(lineData);

            XAxis xAxis = lineChart.getXAxis();
            // The formatter captures this call's labels list, so each redraw replaces the day
            // names or dates along with the data. An index outside the list gives an empty label.
            xAxis.setValueFormatter(new ValueFormatter() {
                @Override
                public String getFormattedValue(float value) {
                    try {
                        int index = (int) value;
                        if (index >= 0 && index < labels.size()) {
                            return labels.get(index);
                        }
                    } catch (Exception e) {
                        Log.e("StepStatsActivity", "Error formatting value: " + e.getMessage());
                    }
                    return "";
                }
            });

            lineChart.invalidate();
            // Redrawing first and then calling animateX reveals the new line from left to right
            // over 1.5 s. The chart card's short pop from 0.95 scale marks the change.
            lineChart.animateX(1500, Easing.EaseInOutCubic);

            if (chartCard != null) {
                chartCard.setScaleX(0.95f);
                chartCard.setScaleY(0.95f);
                chartCard.animate()
                        .scaleX(1f)
                        .scaleY(1f)
                        .setDuration(300)
                        .setInterpolator(new OvershootInterpolator())
                        .start();
            }

        } catch (Exception e) {
            Log.e("StepStatsActivity", "Error updating chart: " + e.getMessage(), e);
            if (lineChart != null) {
                lineChart.clear();
                lineChart.invalidate();
            }
        }
    }

    private void updateStats(List<StepCountEntity> data) {
        try {
            // No data resets the step cards to "0" and the distance cards and subtitle to a dash.
            if (data == null || data.isEmpty()) {
                animateTextUpdate(totalStepsTextView, "0");
                animateTextUpdate(averageStepsTextView, "0");
                animateTextUpdate(maxStepsTextView, "0");
                animateTextUpdate(totalDistanceTextView, "—");
                animateTextUpdate(averageDistanceTextView, "—");
                if (walkingChartSubtitleTextView != null) {
                    walkingChartSubtitleTextView.setText("—");
                }
                return;
            }

            // Totals cover every record in the list, not just the plotted days. Null entries are
            // skipped but still counted in data.size(). Example: records of 4000, 6000 and 2000
            // give a total of 12,000, a max of 6,000 and an average of 4,000.
            long total = 0;
            long max = 0;
            for (StepCountEntity entity : data) {
                if (entity != null) {
                    total += entity.steps;
                    if (entity.steps > max) {
                        max = entity.steps;
                    }
                }
            }

            // The average divides by the number of records, not by 7 or 30, so days with no record
            // do not lower it. The size check always passes here because the empty case has
            // already returned.
            double average = data.size() > 0 ? (double) total / data.size() : 0.0;
            WalkingStatsHelper.PeriodSummary walking = WalkingStatsHelper.summarize(
                    data, physique.heightCm, physique.weightKg);

            // %,d and %,.0f add the locale's grouping separator. The average is rounded to a whole
            // number of steps.
            animateTextUpdate(totalStepsTextView, String.format(Locale.getDefault(), "%,d", total));
            animateTextUpdate(averageStepsTextView, String.format(Locale.getDefault(), "%,.0f", average));
            animateTextUpdate(maxStepsTextView, String.format(Locale.getDefault(), "%,d", max));
            animateTextUpdate(totalDistanceTextView,
                    WalkingStatsHelper.formatDistanceLabel(walking.totalDistanceMeters, physique.heightCm));
            animateTextUpdate(averageDistanceTextView,
                    WalkingStatsHelper.formatDistanceLabel(walking.avgDailyDistanceMeters, physique.heightCm));
            if (walkingChartSubtitleTextView != null) {
                walkingChartSubtitleTextView.setText(
                        getString(R.string.walking_active_days_format,
                                ChartStyleHelper.formatFaInt(walking.activeDays)));
            }

            animateCardBounce(totalCard);
            animateCardBounce(averageCard);
            animateCardBounce(maxCard);

        } catch (Exception e) {
            Log.e("StepStatsActivity", "Error updating stats: " + e.getMessage(), e);
        }
    }

    private void animateTextUpdate(TextView textView, String newText) {
        if (textView == null) {
            return;
        }

        // Dims the text to 0.3 over 200 ms and back over 300 ms. The "alpha" name makes
        // ObjectAnimator drive the view's setAlpha.
        ObjectAnimator fadeOut = ObjectAnimator.ofFloat(textView, "alpha", 1f, 0.3f);
        fadeOut.setDuration(200);

        ObjectAnimator fadeIn = ObjectAnimator.ofFloat(textView, "alpha", 0.3f, 1f);
        fadeIn.setDuration(300);

        fadeIn.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                // The text is swapped when the fade-in starts, which is 200 ms after the call and
                // at the dimmest point, so the change is hidden by the fade.
                textView.setText(newText);
            }
        });

        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.playSequentially(fadeOut, fadeIn);
        animatorSet.start();
    }

    private void animateCardBounce(View card) {
        if (card == null) {
            return;
        }

        // Pulses the card to 105% and back on both axes together over 400 ms, with an overshoot
        // that adds a little bounce.
        ObjectAnimator scaleX = ObjectAnimator.ofFloat(card, "scaleX", 1f, 1.05f, 1f);
        ObjectAnimator scaleY = ObjectAnimator.ofFloat(card, "scaleY", 1f, 1.05f, 1f);

        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.playTogether(scaleX, scaleY);
        animatorSet.setDuration(400);
        animatorSet.setInterpolator(new OvershootInterpolator(1.5f));
        animatorSet.start();
    }

    private void setupClickListeners() {
        if (backButton != null) {
            // The pulse is started just before finish(), so the activity begins closing at once
            // instead of waiting for the pulse to end.
            backButton.setOnClickListener(v -> {
                try {
                    ObjectAnimator scaleX = ObjectAnimator.ofFloat(backButton, "scaleX", 1f, 1.05f, 1f);
                    ObjectAnimator scaleY = ObjectAnimator.ofFloat(backButton, "scaleY", 1f, 1.05f, 1f);
                    AnimatorSet animatorSet = new AnimatorSet();
                    animatorSet.playTogether(scaleX, scaleY);
                    animatorSet.setDuration(200);
                    animatorSet.start();

                    finish();
                    // overridePendingTransition is called right after finish(), so the slide
                    // animations apply to this activity's exit.
                    overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
                } catch (Exception e) {
                    Log.e("StepStatsActivity", "Error in back button: " + e.getMessage(), e);
                    finish();
                }
            });
        }
    }

    private void setupBackPressedCallback() {
        // The callback is registered enabled and tied to this activity's lifecycle. It replaces
        // the default back behaviour, so the system back action closes the screen with the same
        // slide animation as the back button.
        OnBackPressedCallback callback = new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                finish();
                overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
            }
        };
        getOnBackPressedDispatcher().addCallback(this, callback);
    }
}
