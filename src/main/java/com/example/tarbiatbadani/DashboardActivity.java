/*
 * Shows a user's training progress for a weekly or monthly period: three charts built from a
 * server progress response, percentage changes against the previous period, a walking-steps chart
 * from a local step repository, and a list of server suggestions. onCreate finds the views, styles
 * the charts and wires the listeners, then loadData starts three independent loads. Two of them
 * are background threads making HTTP GET requests, and the third is a repository callback; each
 * one posts its results to the UI thread through runOnUiThread. currentPeriod is the shared state
 * all three read, and a tab change rewrites it, dims the cards and reloads. Only the chart load,
 * or loadData when no identifier exists, ends that dimmed transition.
 */
package com.example.tarbiatbadani;

import android.content.Intent;
import android.content.res.ColorStateList;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.animation.OvershootInterpolator;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.example.tarbiatbadani.database.StepCountEntity;
import com.github.mikephil.charting.animation.Easing;
import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.formatter.ValueFormatter;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.tabs.TabLayout;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Dashboard Activity - progress charts, period comparison, walking stats and smart suggestions.
 */
public class DashboardActivity extends AppCompatActivity {

    private static final String TAG = "DashboardActivity";
    /**
     * Prefix for both server endpoints. The script names are appended by plain concatenation, so
     * this value must end with a slash.
     */
    private static final String BASE_URL = "https://app-server.example/api/";

    private View headerCard;
    private TabLayout periodTabLayout;
    private TextView periodInfoTextView;
    private View comparisonCard;
    private TextView workoutsComparisonTextView;
    private TextView scoreComparisonTextView;
    private TextView minutesComparisonTextView;
    private View scoreChartCard;
    private LineChart scoreChart;
    private View workoutsChartCard;
    private BarChart workoutsChart;
    private View durationChartCard;
    private LineChart durationChart;

    private View suggestionsCard;
    private LinearLayout suggestionsContainer;
    private ProgressBar periodSwitchProgressBar;
    private MaterialButton backButton;

    private View walkingChartCard;
    private LineChart walkingStepsChart;
    private TextView walkingChartSummaryTextView;
    private TextView walkingActiveDaysTextView;
    private TextView scoreChartSummaryTextView;
    private TextView workoutsChartSummaryTextView;
    private TextView durationChartSummaryTextView;
    /**
     * Created in initializeViews. loadWalkingData returns without doing anything while this is
     * null.
     */
    private StepStatsRepository stepStatsRepository;
    /**
     * Loaded in initializeViews and loaded again in updateWalkingSection if it is still null
     * there. Its heightCm and weightKg feed the walking summary.
     */
    private WalkingStatsHelper.Physique walkingPhysique;

    /**
     * Set once in onCreate by getUserInfo. A null or empty value stops loadData before any request
     * is made.
     */
    private String userIdentifier;
    /**
     * Holds either "weekly" or "monthly". It is written on the UI thread by the tab listener and
     * read inside the chart thread when the URL is built. It also picks between weekly and monthly
     * steps in loadWalkingData.
     */
    private String currentPeriod = "weekly"; // default: weekly period
    /**
     * True from beginPeriodTransition until endPeriodTransition. While it is true, selecting the
     * period already stored in currentPeriod still triggers a new load.
     */
    private boolean isLoadingPeriod = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The order matters. Views must be found before anything touches them, the identifier must
        // be read before loadData checks it, and chart styles are applied before data arrives. On
        // this first load no transition has begun, yet the chart load still calls
        // endPeriodTransition, which only clears the flag, hides the bar and animates the cards to
        // full opacity.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dashboard);

        setupFullscreen();
        initializeViews();
        getUserInfo();
        setupClickListeners();
        setupBackPressedCallback();
        setupCharts();
        setupTabs();
        loadData();
    }

    /**
     * On API 30 and later, both system bars are hidden and a swipe shows them only transiently.
     * Older versions only get FLAG_LAYOUT_NO_LIMITS, which lets the window lay out past the screen
     * edges; that call on its own does not hide the bars.
     */
    private void setupFullscreen() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // Lets the content draw behind the system bars instead of being inset by them.
            getWindow().setDecorFitsSystemWindows(false);
            final WindowInsetsController controller = getWindow().getInsetsController();
            if (controller != null) {
                controller.hide(WindowInsets.Type.statusBars()
                        | WindowInsets.Type.navigationBars());
                controller.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
            }
        } else {
            getWindow().setFlags(
                    android.view.WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                    android.view.WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        }
    }

    /**
     * Must run after setContentView, because findViewById searches the inflated layout. It also
     * creates the step repository, loads the physique and starts the entry animations, so those
     * are in place before loadData runs.
     */
    private void initializeViews() {
        headerCard = findViewById(R.id.headerCard);
        periodTabLayout = findViewById(R.id.periodTabLayout);
        periodInfoTextView = findViewById(R.id.periodInfoTextView);
        comparisonCard = findViewById(R.id.comparisonCard);
        workoutsComparisonTextView = findViewById(R.id.workoutsComparisonTextView);
        scoreComparisonTextView = findViewById(R.id.scoreComparisonTextView);
        minutesComparisonTextView = findViewById(R.id.minutesComparisonTextView);
        scoreChartCard = findViewById(R.id.scoreChartCard);
        scoreChart = findViewById(R.id.scoreChart);
        workoutsChartCard = findViewById(R.id.workoutsChartCard);
        workoutsChart = findViewById(R.id.workoutsChart);
        durationChartCard = findViewById(R.id.durationChartCard);
        durationChart = findViewById(R.id.durationChart);
        walkingChartCard = findViewById(R.id.walkingChartCard);
        walkingStepsChart = findViewById(R.id.walkingStepsChart);
        walkingChartSummaryTextView = findViewById(R.id.walkingChartSummaryTextView);
        walkingActiveDaysTextView = findViewById(R.id.walkingActiveDaysTextView);
        scoreChartSummaryTextView = findViewById(R.id.scoreChartSummaryTextView);
        workoutsChartSummaryTextView = findViewById(R.id.workoutsChartSummaryTextView);
        durationChartSummaryTextView = findViewById(R.id.durationChartSummaryTextView);
        suggestionsCard = findViewById(R.id.suggestionsCard);
        suggestionsContainer = findViewById(R.id.suggestionsContainer);
        periodSwitchProgressBar = findViewById(R.id.periodSwitchProgressBar);
        backButton = findViewById(R.id.backButton);
        stepStatsRepository = new StepStatsRepository(this);
        walkingPhysique = WalkingStatsHelper.loadPhysique(this);

        setupAnimations();
    }

    /**
     * Each card starts transparent and 50 px lower, then fades and slides up over 400 ms. The
     * start is staggered by 100 ms per index, so the header starts at 0 ms and the suggestions
     * card, the seventh, starts at 600 ms. Unlike setDashboardContentAlpha, this method does no
     * null check, so every one of these seven views must exist in the layout.
     */
    private void setupAnimations() {
        List<View> cards = new ArrayList<>();
        cards.add(headerCard);
        cards.add(comparisonCard);
        cards.add(scoreChartCard);
        cards.add(workoutsChartCard);
        cards.add(durationChartCard);
        cards.add(walkingChartCard);
        cards.add(suggestionsCard);

        for (int i = 0; i < cards.size(); i++) {
            View card = cards.get(i);
            card.setAlpha(0f);
            card.setTranslationY(50f);
            // The overshoot interpolator carries the slide slightly past its final position before
            // it settles.
            card.animate()
                    .alpha(1f)
                    .translationY(0f)
                    .setDuration(400)
                    .setStartDelay(i * 100)
                    .setInterpolator(new OvershootInterpolator())
                    .start();
        }
    }

    private void getUserInfo() {
        userIdentifier = UserIdentifierHelper.getIdentifier(this);
    }

    private void setupClickListeners() {
        // Closes with the same slide transition as system back, so both exits look the same.
        backButton.setOnClickListener(v -> {
            finish();
            overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
        });
    }

    private void setupBackPressedCallback() {
        // Registered as enabled (true), so system back runs this callback instead of the default
        // finish, and the slide animation is applied.
        OnBackPressedCallback callback = new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                finish();
                overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
            }
        };
        getOnBackPressedDispatcher().addCallback(this, callback);
    }

    private void setupCharts() {
        ChartStyleHelper.applyLineChartStyle(scoreChart, this);
        ChartStyleHelper.applyBarChartStyle(workoutsChart, this);
        ChartStyleHelper.applyLineChartStyle(durationChart, this);
        // Only the walking chart is null-checked; the other three charts must exist in the layout.
        if (walkingStepsChart != null) {
            ChartStyleHelper.applyLineChartStyle(walkingStepsChart, this);
        }
    }

    private void setupTabs() {
        periodTabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // Position 0 maps to weekly and any other position maps to monthly, so the tab
                // order in the layout must match this mapping.
                String newPeriod = tab.getPosition() == 0 ? "weekly" : "monthly";
                // Reselecting the period already shown does nothing when no load is running. While
                // a load is running, the same period starts a new transition and a fresh load.
                if (newPeriod.equals(currentPeriod) && !isLoadingPeriod) {
                    return;
                }

                currentPeriod = newPeriod;
                // The period label is chosen by the new period and shown before any data arrives.
                periodInfoTextView.setText(currentPeriod.equals("weekly")
                        ? "\u062f\u0648\u0631\u0647 \u0647\u0641\u062a\u06af\u06cc"
                        : "\u062f\u0648\u0631\u0647 \u0645\u0627\u0647\u0627\u0646\u0647");
                // The transition dims the cards and disables the tabs. loadChartData ends it on
                // every path: success, a non-success status, a non-200 response and an exception;
                // without an identifier loadData ends it at once.
                beginPeriodTransition();
                loadData();
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });
    }

    /**
     * The three loads are started in this order but finish in no fixed order. Only the chart load
     * touches the transition; the walking and suggestion loads never end it.
     */
    private void loadData() {
        if (userIdentifier == null || userIdentifier.isEmpty()) {
            Log.e(TAG, "User identifier is null");
            // A tab switch has begun a transition that no load will end.
            endPeriodTransition();
            return;
        }
        loadChartData();
        loadWalkingData();
        loadSuggestions();
    }

    /**
     * Dims the content cards to 38% opacity over 160 ms, shows the progress bar and disables the
     * tab layout, so the user cannot start another switch.
     */
    private void beginPeriodTransition() {
        isLoadingPeriod = true;
        if (periodSwitchProgressBar != null) {
            periodSwitchProgressBar.setVisibility(View.VISIBLE);
        }
        if (periodTabLayout != null) {
            periodTabLayout.setEnabled(false);
        }
        setDashboardContentAlpha(0.38f, 160);
    }

    /**
     * Reverses beginPeriodTransition, fading the cards back to full opacity over 300 ms. It can be
     * called when no transition was begun, and then it only restores the same visible state.
     */
    private void endPeriodTransition() {
        isLoadingPeriod = false;
        if (periodSwitchProgressBar != null) {
            periodSwitchProgressBar.setVisibility(View.GONE);
        }
        if (periodTabLayout != null) {
            periodTabLayout.setEnabled(true);
        }
        setDashboardContentAlpha(1f, 300);
    }

    private void setDashboardContentAlpha(float alpha, long durationMs) {
        // The header card is left out of this list, so it stays fully visible while the rest of
        // the content is dimmed.
        View[] cards = new View[]{
                comparisonCard, scoreChartCard, workoutsChartCard, durationChartCard,
                walkingChartCard, suggestionsCard
        };
        for (View card : cards) {
            if (card != null) {
                card.animate().alpha(alpha).setDuration(durationMs).start();
            }
        }
    }

    private void loadChartData() {
        // The request runs on a plain background thread, because network I/O is not allowed on the
        // main thread. Every exit from this thread, whether success, a non-success status, a
        // non-200 code or an exception, posts endPeriodTransition back to the UI thread.
        new Thread(() -> {
            try {
                // appendQueryParameter encodes the identifier and period values. The compare
                // parameter is always sent with the value "1".
                Uri.Builder uriBuilder = Uri.parse(BASE_URL + "get_progress_chart.php").buildUpon();
                uriBuilder.appendQueryParameter("identifier", userIdentifier);
                uriBuilder.appendQueryParameter("period", currentPeriod);
                uriBuilder.appendQueryParameter("compare", "1");

                // Converts the Android Uri into a java.net.URL so that HttpURLConnection can open
                // it.
                URL url = new URL(uriBuilder.build().toString());
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("GET");
                // Each timeout is 15 s, so a stalled server can delay the failure path by up to
                // about 30 s before the catch block ends the transition.
                conn.setConnectTimeout(15000);
                conn.setReadTimeout(15000);
                conn.setUseCaches(false);

                // getResponseCode sends the request. A network failure throws here and reaches the
                // outer catch.
                int responseCode = conn.getResponseCode();
                if (responseCode == 200) {
                    InputStream is = conn.getInputStream();
                    BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
                    StringBuilder sb = new StringBuilder();
                    String line;
                    // readLine strips line breaks, so the lines are joined without them; JSON
                    // allows that between tokens.
                    while ((line = reader.readLine()) != null) {
                        sb.append(line);
                    }
                    reader.close();

                    String responseBody = sb.toString();
                    // A malformed body throws a JSONException, which goes to the outer catch and
                    // still ends the transition.
                    JSONObject jsonResponse = new JSONObject(responseBody);
                    // The status check is case-insensitive, so "Success" is accepted as well. A
                    // missing status becomes "" and takes the failure branch.
                    String status = jsonResponse.optString("status", "");

                    if ("success".equalsIgnoreCase(status)) {
                        // Parsing happens on the background thread, while chart and text updates
                        // are posted to the UI thread. Inside these lambdas,
                        // this::endPeriodTransition still refers to the activity, because lambdas
                        // do not rebind this.
                        runOnUiThread(() -> {
                            try {
                                // If updateCharts throws, updateComparison is skipped, but the
                                // catch below still ends the transition, so the dimmed state never
                                // sticks.
                                updateCharts(jsonResponse);
                                updateComparison(jsonResponse);
                                endPeriodTransition();
                            } catch (Exception e) {
                                Log.e(TAG, "Error updating charts: " + e.getMessage());
                                endPeriodTransition();
                            }
                        });
                    } else {
                        runOnUiThread(this::endPeriodTransition);
                    }
                } else {
                    runOnUiThread(this::endPeriodTransition);
                }

                conn.disconnect();

            } catch (Exception e) {
                Log.e(TAG, "Error loading chart data: " + e.getMessage());
                runOnUiThread(this::endPeriodTransition);
            }
        }).start();
    }

    private void updateCharts(JSONObject jsonResponse) throws Exception {
        // getJSONObject and getJSONArray throw if current_period or its data array is missing. The
        // caller catches that and ends the transition without changing the charts. previous_period
        // is optional: optJSONObject gives null when it is absent.
        JSONArray currentData = jsonResponse.getJSONObject("current_period").getJSONArray("data");

        // Update Score Chart - Line Chart with 2 series
        updateScoreChart(currentData, jsonResponse.optJSONObject("previous_period"));

        // Update Workouts Chart - Bar Chart with 2 series
        updateWorkoutsChart(currentData, jsonResponse.optJSONObject("previous_period"));

        // Update Duration Chart - Line Chart with 2 series
        updateDurationChart(currentData, jsonResponse.optJSONObject("previous_period"));
    }

    /**
     * The position in the array becomes the x value, so chart order follows the server's array
     * order. Previous-period day i is plotted at the same x as current day i; for example, two
     * 7-day weeks overlay day by day at x = 0 to 6.
     */
    private void updateScoreChart(JSONArray currentData, JSONObject previousPeriod) throws Exception {
        List<Entry> currentEntries = new ArrayList<>();
        List<Entry> previousEntries = new ArrayList<>();

        // The date format parses the server's year-month-day strings, and the display format
        // renders them as month/day. Both use the device's default locale.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        SimpleDateFormat displayFormat = new SimpleDateFormat("MM/dd", Locale.getDefault());

        // Data for current period
        for (int i = 0; i < currentData.length(); i++) {
            JSONObject day = currentData.getJSONObject(i);
            // getInt throws if total_score is missing or cannot be converted to an int. That
            // aborts this chart and the ones after it.
            float score = day.getInt("total_score");
            currentEntries.add(new Entry(i, score));
        }

        // Data for previous period (if exists)
        if (previousPeriod != null) {
            JSONArray previousData = previousPeriod.getJSONArray("data");
            for (int i = 0; i < previousData.length(); i++) {
                JSONObject day = previousData.getJSONObject(i);
                float score = day.getInt("total_score");
                previousEntries.add(new Entry(i, score));
            }
        }

        List<LineDataSet> dataSets = new ArrayList<>();
        dataSets.add(ChartStyleHelper.buildFilledLineDataSet(this, currentEntries, 
                "\u062f\u0648\u0631\u0647 \u0641\u0639\u0644\u06cc", R.color.primary_blue, true, false));
        // hasPrevious is false when previous_period is absent or its data array is empty. In that
        // case the chart shows a single series and the legend is told there is no comparison.
        boolean hasPrevious = !previousEntries.isEmpty();
        if (hasPrevious) {
            dataSets.add(ChartStyleHelper.buildFilledLineDataSet(this, previousEntries, 
                    "\u062f\u0648\u0631\u0647 \u0642\u0628\u0644", R.color.accent_orange, false, true));
        }

        scoreChart.setData(new LineData(dataSets.toArray(new ILineDataSet[0])));
        ChartStyleHelper.showComparisonLegend(scoreChart, this, hasPrevious);
        if (scoreChartSummaryTextView != null) {
            // The summary total sums the current period only; the previous series is ignored here.
            int total = ChartStyleHelper.sumIntFromJsonArray(currentData, "total_score");
            scoreChartSummaryTextView.setText(ChartStyleHelper.buildPeriodSummary("\u062c\u0645\u0639 \u0627\u0645\u062a\u06cc\u0627\u0632 \u062f\u0648\u0631\u0647", total, "\u0627\u0645\u062a\u06cc\u0627\u0632"));
        }
        // Axis labels always come from the current period's dates, looked up by x index, and the
        // previous series shares those labels.
        scoreChart.getXAxis().setValueFormatter(buildDateAxisFormatter(currentData, dateFormat, displayFormat));
        scoreChart.invalidate();
        // animateX draws the lines from left to right over 1.2 s.
        scoreChart.animateX(1200, Easing.EaseInOutCubic);
    }

    /**
     * Follows the same mapping as updateScoreChart but reads workout_count into bars. The two
     * series sit side by side when a previous period exists and use a wider single bar otherwise.
     */
    private void updateWorkoutsChart(JSONArray currentData, JSONObject previousPeriod) throws Exception {
        List<BarEntry> currentEntries = new ArrayList<>();
        List<BarEntry> previousEntries = new ArrayList<>();

        // Data for current period
        for (int i = 0; i < currentData.length(); i++) {
            JSONObject day = currentData.getJSONObject(i);
            // getInt throws if workout_count is missing or cannot be converted. The caller's catch
            // then ends the transition, and updateDurationChart is never reached.
            float count = day.getInt("workout_count");
            currentEntries.add(new BarEntry(i, count));
        }

        // Data for previous period (if exists)
        if (previousPeriod != null) {
            JSONArray previousData = previousPeriod.getJSONArray("data");
            for (int i = 0; i < previousData.length(); i++) {
                JSONObject day = previousData.getJSONObject(i);
                float count = day.getInt("workout_count");
                previousEntries.add(new BarEntry(i, count));
            }
        }

        List<BarDataSet> dataSets = new ArrayList<>();
        dataSets.add(ChartStyleHelper.buildBarDataSet(this, currentEntries, "\u062f\u0648\u0631\u0647 \u0641\u0639\u0644\u06cc",
                R.color.primary_blue, true));
        boolean hasPrevious = !previousEntries.isEmpty();
        if (hasPrevious) {
            dataSets.add(ChartStyleHelper.buildBarDataSet(this, previousEntries, "\u062f\u0648\u0631\u0647 \u0642\u0628\u0644",
                    R.color.accent_orange, false));
        }

        // The bar width is a fraction of one x unit, which here is one day.
        BarData barData = new BarData(dataSets.toArray(new IBarDataSet[0]));
        if (hasPrevious) {
            barData.setBarWidth(0.32f);
            workoutsChart.setData(barData);
            // groupBars only runs when a previous series exists, because MPAndroidChart refuses to
            // group fewer than two bar data sets. It must come after setData since it shifts the
            // chart's own data. Each group spans (0.32 + 0.04) * 2 + 0.28 = 1 x unit, one day,
            // starting at x = 0.
            workoutsChart.groupBars(0f, 0.28f, 0.04f);
        } else {
            // With one series, each bar takes 55% of a day's width and stays centred on its
            // integer x.
            barData.setBarWidth(0.55f);
            workoutsChart.setData(barData);
        }
        // Unlike the line charts, the legend is set after the data, and grouping has already
        // shifted the bar positions at this point.
        ChartStyleHelper.showComparisonLegend(workoutsChart, this, hasPrevious);
        if (workoutsChartSummaryTextView != null) {
            int total = ChartStyleHelper.sumIntFromJsonArray(currentData, "workout_count");
            workoutsChartSummaryTextView.setText(
                    ChartStyleHelper.buildPeriodSummary("\u062c\u0645\u0639 \u062a\u0645\u0631\u06cc\u0646\u0627\u062a \u062f\u0648\u0631\u0647", total, "\u062c\u0644\u0633\u0647"));
        }

        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        SimpleDateFormat displayFormat = new SimpleDateFormat("MM/dd", Locale.getDefault());
        workoutsChart.getXAxis().setValueFormatter(
                buildDateAxisFormatter(currentData, dateFormat, displayFormat));
        workoutsChart.invalidate();
        // animateY grows the bars upward instead of sweeping across, which suits a bar chart.
        workoutsChart.animateY(1200, Easing.EaseInOutCubic);
    }

    /**
     * Mirrors updateScoreChart but plots total_minutes, uses the green colour for the current
     * series and sums minutes for the summary.
     */
    private void updateDurationChart(JSONArray currentData, JSONObject previousPeriod) throws Exception {
        List<Entry> currentEntries = new ArrayList<>();
        List<Entry> previousEntries = new ArrayList<>();

        // Data for current period
        for (int i = 0; i < currentData.length(); i++) {
            JSONObject day = currentData.getJSONObject(i);
            // getInt throws if total_minutes is missing or cannot be converted. By this point the
            // score and workouts charts are already updated.
            float minutes = day.getInt("total_minutes");
            currentEntries.add(new Entry(i, minutes));
        }

        // Data for previous period (if exists)
        if (previousPeriod != null) {
            JSONArray previousData = previousPeriod.getJSONArray("data");
            for (int i = 0; i < previousData.length(); i++) {
                JSONObject day = previousData.getJSONObject(i);
                float minutes = day.getInt("total_minutes");
                previousEntries.add(new Entry(i, minutes));
            }
        }

        List<LineDataSet> dataSets = new ArrayList<>();
        dataSets.add(ChartStyleHelper.buildFilledLineDataSet(this, currentEntries, 
                "\u062f\u0648\u0631\u0647 \u0641\u0639\u0644\u06cc", R.color.success_green, true, false));
        boolean hasPrevious = !previousEntries.isEmpty();
        if (hasPrevious) {
            dataSets.add(ChartStyleHelper.buildFilledLineDataSet(this, previousEntries, 
                    "\u062f\u0648\u0631\u0647 \u0642\u0628\u0644", R.color.accent_orange, false, true));
        }

        durationChart.setData(new LineData(dataSets.toArray(new ILineDataSet[0])));
        ChartStyleHelper.showComparisonLegend(durationChart, this, hasPrevious);
        if (durationChartSummaryTextView != null) {
            int total = ChartStyleHelper.sumIntFromJsonArray(currentData, "total_minutes");
            durationChartSummaryTextView.setText(
                    ChartStyleHelper.buildPeriodSummary("\u062c\u0645\u0639 \u0632\u0645\u0627\u0646 \u062f\u0648\u0631\u0647", total, "\u062f\u0642\u06cc\u0642\u0647"));
        }

        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        SimpleDateFormat displayFormat = new SimpleDateFormat("MM/dd", Locale.getDefault());
        durationChart.getXAxis().setValueFormatter(
                buildDateAxisFormatter(currentData, dateFormat, displayFormat));
        durationChart.invalidate();
        durationChart.animateX(1200, Easing.EaseInOutCubic);
    }

    /**
     * Casting to int truncates, so any x in [i, i+1) shows day i. That covers the grouped workout
     * bars, which sit inside their day's unit. An index out of range, or a date that fails to
     * parse, gives an empty label instead of throwing. The formatter keeps the array it was built
     * with, so labels match the last update.
     */
    private ValueFormatter buildDateAxisFormatter(final JSONArray currentData,
                                                  final SimpleDateFormat dateFormat,
                                                  final SimpleDateFormat displayFormat) {
        return new ValueFormatter() {
            @Override
            public String getFormattedValue(float value) {
                int index = (int) value;
                if (index >= 0 && index < currentData.length()) {
                    try {
                        String dateStr = currentData.getJSONObject(index).getString("date");
                        Date date = dateFormat.parse(dateStr);
                        return displayFormat.format(date);
                    } catch (Exception e) {
                        return "";
                    }
                }
                return "";
            }
        };
    }

    /**
     * Missing change values default to 0.0, which shows as "0.0%" in green, because zero counts as
     * non-negative. When there is no comparison object, the texts become "--" but keep whatever
     * colour they had before.
     */
    private void updateComparison(JSONObject jsonResponse) {
        try {
            JSONObject comparison = jsonResponse.optJSONObject("comparison");
            if (comparison != null) {
                double workoutsChange = comparison.optDouble("workouts_change", 0.0);
                double scoreChange = comparison.optDouble("score_change", 0.0);
                double minutesChange = comparison.optDouble("minutes_change", 0.0);

                String workoutsText = formatChange(workoutsChange) + "%";
                String scoreText = formatChange(scoreChange) + "%";
                String minutesText = formatChange(minutesChange) + "%";

                workoutsComparisonTextView.setText(workoutsText);
                scoreComparisonTextView.setText(scoreText);
                minutesComparisonTextView.setText(minutesText);

                // Set colors based on change direction
                int workoutsColor = workoutsChange >= 0 ?
                        ContextCompat.getColor(this, R.color.success_green) :
                        ContextCompat.getColor(this, R.color.error_red);
                workoutsComparisonTextView.setTextColor(workoutsColor);

                int scoreColor = scoreChange >= 0 ?
                        ContextCompat.getColor(this, R.color.success_green) :
                        ContextCompat.getColor(this, R.color.error_red);
                scoreComparisonTextView.setTextColor(scoreColor);

                int minutesColor = minutesChange >= 0 ?
                        ContextCompat.getColor(this, R.color.success_green) :
                        ContextCompat.getColor(this, R.color.error_red);
                minutesComparisonTextView.setTextColor(minutesColor);
            } else {
                workoutsComparisonTextView.setText("--");
                scoreComparisonTextView.setText("--");
                minutesComparisonTextView.setText("--");
            }
        } catch (Exception e) {
            Log.e(TAG, "Error updating comparison: " + e.getMessage());
        }
    }

    /**
     * Only positive values get an explicit "+". Negatives already carry "-" from the format, and
     * zero has no sign. For example, 12.345 becomes "+12.3" and -4.06 becomes "-4.1". The default
     * locale decides the digits and the decimal separator.
     */
    private String formatChange(double change) {
        if (change > 0) {
            return "+" + String.format(Locale.getDefault(), "%.1f", change);
        }
        return String.format(Locale.getDefault(), "%.1f", change);
    }

    /**
     * The period is read once at call time. runOnUiThread makes sure the view updates run on the
     * UI thread, whichever thread the repository calls back on.
     */
    private void loadWalkingData() {
        if (stepStatsRepository == null) {
            return;
        }
        boolean weekly = "weekly".equals(currentPeriod);
        if (weekly) {
            // The weekly flag is captured when the request is made, not when the data arrives, so
            // the chart layout always matches the data that was actually fetched.
            stepStatsRepository.getWeeklySteps(steps -> runOnUiThread(() -> updateWalkingSection(steps, true)));
        } else {
            stepStatsRepository.getMonthlySteps(steps -> runOnUiThread(() -> updateWalkingSection(steps, false)));
        }
    }

    /**
     * Builds the text summary from the step list and the user's height and weight, fills the
     * active-days text, then draws the chart. Both text views are optional.
     */
    private void updateWalkingSection(List<StepCountEntity> steps, boolean weekly) {
        // Covers the case where initializeViews did not set a physique. The height and weight are
        // read from it right after this.
        if (walkingPhysique == null) {
            walkingPhysique = WalkingStatsHelper.loadPhysique(this);
        }
        WalkingStatsHelper.PeriodSummary summary = WalkingStatsHelper.summarize(
                steps,
                walkingPhysique.heightCm,
                walkingPhysique.weightKg);

        if (walkingChartSummaryTextView != null) {
            walkingChartSummaryTextView.setText(
                    WalkingStatsHelper.formatReportSummary(this, summary, walkingPhysique));
        }
        if (walkingActiveDaysTextView != null) {
            // The active-day count is formatted by formatFaInt and placed into a string-resource
            // format.
            walkingActiveDaysTextView.setText(getString(R.string.walking_active_days_format,
                    ChartStyleHelper.formatFaInt(summary.activeDays)));
        }
        updateWalkingChart(steps, weekly);
    }

    /**
     * Does nothing when the layout has no walking chart. Labels come from the same series object
     * as the entries, so index i of the labels matches point i.
     */
    private void updateWalkingChart(List<StepCountEntity> steps, boolean weekly) {
        if (walkingStepsChart == null) {
            return;
        }
        WalkingStatsHelper.DailySeries series = WalkingStatsHelper.buildDailySeries(steps, weekly);
        // Clearing the chart on an empty series stops the previous period's steps from staying on
        // screen after a switch.
        if (series.stepEntries.isEmpty()) {
            walkingStepsChart.clear();
            walkingStepsChart.invalidate();
            return;
        }

        LineDataSet dataSet = ChartStyleHelper.buildFilledLineDataSet(this, series.stepEntries,
                getString(R.string.walking_chart_legend), R.color.success_green, true, false);
        // These are set after the helper builds the set, so they replace its line width and circle
        // radius with a thicker line for this chart only.
        dataSet.setLineWidth(3f);
        dataSet.setCircleRadius(4f);
        LineData lineData = new LineData(dataSet);
        walkingStepsChart.setData(lineData);

        XAxis xAxis = walkingStepsChart.getXAxis();
        xAxis.setValueFormatter(new ValueFormatter() {
            @Override
            public String getFormattedValue(float value) {
                // Rounds instead of truncating, so a value of 2.6 shows label 3. An index outside
                // the label list shows an empty label.
                int index = Math.round(value);
                if (index >= 0 && index < series.labels.size()) {
                    return series.labels.get(index);
                }
                return "";
            }
        });
        walkingStepsChart.invalidate();
        walkingStepsChart.animateX(1000, Easing.EaseInOutCubic);
    }

    private void loadSuggestions() {
        // Uses the same request pattern as loadChartData but sends only the identifier, so a
        // period switch fetches the same suggestions again. Failures are only logged: the
        // container keeps its previous content, and the transition is not touched.
        new Thread(() -> {
            try {
                Uri.Builder uriBuilder = Uri.parse(BASE_URL + "get_smart_suggestions.php").buildUpon();
                uriBuilder.appendQueryParameter("identifier", userIdentifier);

                URL url = new URL(uriBuilder.build().toString());
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("GET");
                conn.setConnectTimeout(15000);
                conn.setReadTimeout(15000);
                conn.setUseCaches(false);

                int responseCode = conn.getResponseCode();
                if (responseCode == 200) {
                    InputStream is = conn.getInputStream();
                    BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
                    StringBuilder sb = new StringBuilder();
                    String line;
                    while ((line = reader.readLine()) != null) {
                        sb.append(line);
                    }
                    reader.close();

                    String responseBody = sb.toString();
                    JSONObject jsonResponse = new JSONObject(responseBody);
                    String status = jsonResponse.optString("status", "");

                    if ("success".equalsIgnoreCase(status)) {
                        // The array is read on the background thread. A missing suggestions key
                        // throws into the outer catch, and nothing is shown.
                        JSONArray suggestions = jsonResponse.getJSONArray("suggestions");
                        runOnUiThread(() -> {
                            try {
                                displaySuggestions(suggestions);
                            } catch (Exception e) {
                                Log.e(TAG, "Error displaying suggestions: " + e.getMessage());
                            }
                        });
                    }
                }

                conn.disconnect();

            } catch (Exception e) {
                Log.e(TAG, "Error loading suggestions: " + e.getMessage());
            }
        }).start();
    }

    /**
     * The container is cleared first, so each reload replaces the suggestions instead of adding to
     * them. An empty array shows a single placeholder text laid out right to left.
     */
    private void displaySuggestions(JSONArray suggestions) {
        suggestionsContainer.removeAllViews();

        if (suggestions.length() == 0) {
            TextView noSuggestions = new TextView(this);
            noSuggestions.setText("\u0647\u06cc\u0686 \u067e\u06cc\u0634\u0646\u0647\u0627\u062f\u06cc \u062f\u0631 \u062d\u0627\u0644 \u062d\u0627\u0636\u0631 \u0648\u062c\u0648\u062f \u0646\u062f\u0627\u0631\u062f");
            // setTextSize with a single argument uses sp, while setPadding takes raw pixels, so
            // the padding does not scale with screen density.
            noSuggestions.setTextSize(14);
            noSuggestions.setTextColor(ContextCompat.getColor(this, R.color.text_secondary));
            noSuggestions.setPadding(16, 16, 16, 16);
            noSuggestions.setTextDirection(View.TEXT_DIRECTION_RTL);
            suggestionsContainer.addView(noSuggestions);
            return;
        }

        for (int i = 0; i < suggestions.length(); i++) {
            // Each item has its own try, so a malformed entry is logged and skipped while the rest
            // still appear.
            try {
                JSONObject suggestion = suggestions.getJSONObject(i);

                // Inflating with the container as parent and attachToRoot set to false applies the
                // container's layout params. The view is added later by addView.
                View suggestionView = LayoutInflater.from(this)
                        .inflate(R.layout.item_suggestion, suggestionsContainer, false);

                TextView iconTextView = suggestionView.findViewById(R.id.suggestionIcon);
                TextView titleTextView = suggestionView.findViewById(R.id.suggestionTitle);
                TextView messageTextView = suggestionView.findViewById(R.id.suggestionMessage);

                // A missing icon falls back to a fixed icon, and a missing title or message falls
                // back to an empty string.
                iconTextView.setText(suggestion.optString("icon", "\ud83d\udca1"));
                titleTextView.setText(suggestion.optString("title", ""));
                messageTextView.setText(suggestion.optString("message", ""));

                // Set background color based on priority
                String priority = suggestion.optString("priority", "low");
                // "high" gives red and "medium" gives orange. Any other value, including a missing
                // priority, gives blue. The match is case-sensitive.
                int bgColor;
                if (priority.equals("high")) {
                    bgColor = ContextCompat.getColor(this, R.color.error_red);
                } else if (priority.equals("medium")) {
                    bgColor = ContextCompat.getColor(this, R.color.accent_orange);
                } else {
                    bgColor = ContextCompat.getColor(this, R.color.primary_blue);
                }
                // The colour is applied as a tint, so the background shape from the item layout is
                // kept.
                suggestionView.setBackgroundTintList(ColorStateList.valueOf(bgColor));

                // Add click listener for actionable suggestions
                String action = suggestion.optString("action", "");
                // Each listener keeps its own item's action string. An empty or unknown action
                // matches no case in handleSuggestionAction.
                suggestionView.setOnClickListener(v -> {
                    handleSuggestionAction(action);
                });

                suggestionsContainer.addView(suggestionView);

                // Animate suggestion
                suggestionView.setAlpha(0f);
                suggestionView.setTranslationY(20f);
                // The entry animation is staggered by 100 ms per index, so the fourth suggestion
                // starts 300 ms after the first.
                suggestionView.animate()
                        .alpha(1f)
                        .translationY(0f)
                        .setDuration(300)
                        .setStartDelay(i * 100)
                        .start();

            } catch (Exception e) {
                Log.e(TAG, "Error displaying suggestion: " + e.getMessage());
            }
        }
    }

    /**
     * The action comes from optString with a fallback, so it is never null when it reaches the
     * switch. Each matched case starts a new activity without finishing this one, so back returns
     * to the dashboard.
     */
    private void handleSuggestionAction(String action) {
        switch (action) {
            case "start_workout":
                Intent workoutIntent = new Intent(this, GameBasedWorkoutListActivity.class);
                startActivity(workoutIntent);
                break;
            case "view_badges":
                Intent badgesIntent = new Intent(this, BadgesActivity.class);
                startActivity(badgesIntent);
                break;
            case "view_ranking":
                Intent rankingIntent = new Intent(this, RankingActivity.class);
                startActivity(rankingIntent);
                break;
            case "view_stats":
                // Already on stats page
                break;
            default:
                // Do nothing
                break;
        }
    }
}
