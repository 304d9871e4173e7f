/*
 * Seeds four sessions and two days of steps for a nine-year-old user, then opens
 * DashboardActivity. It waits for the comparison figures, the walking chart and the suggestions to
 * load. It then checks the weekly figures, the walking summary and where each suggestion leads,
 * and after switching tabs it checks the monthly figures.
 */
package com.example.tarbiatbadani;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.github.mikephil.charting.charts.LineChart;
import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.LocalDate;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class DashboardActivityTest {

    @Test
    public void progressAgainstPreviousPeriodWalkingChartAndSuggestions() throws Exception {
        TestSupport.online();
        String user = TestSupport.registerUser("secret1", LocalDate.now().minusYears(9).toString());
        // This week: 2 sessions, 500 points, 15 minutes; the week before: 1, 250, 20.
        TestSupport.saveSession(user, "child_1", 1, 200, 300, 2, 5);
        TestSupport.saveSession(user, "child_2", 2, 300, 600, 3, 5);
        TestSupport.saveSession(user, "child_3", 8, 250, 1200, 3, 5);
        // The month before the last 30 days: 1 session, 1500 points, 30 minutes.
        TestSupport.saveSession(user, "child_4", 40, 1500, 1800, 5, 5);
        Application app = RuntimeEnvironment.getApplication();
        TestSupport.logIn(app, user);
        // Steps go to the local repository, not the server; the read guarded by the latch waits up
        // to 10 s for the repository to answer before the dashboard opens.
        StepStatsRepository steps = new StepStatsRepository(app);
        steps.saveSteps(5000, LocalDate.now().toString());
        steps.saveSteps(3000, LocalDate.now().minusDays(2).toString());
        CountDownLatch saved = new CountDownLatch(1);
        steps.getWeeklySteps(list -> saved.countDown());
        assertTrue(saved.await(10, TimeUnit.SECONDS));

        DashboardActivity activity = Robolectric.buildActivity(DashboardActivity.class).setup().get();
        TextView workouts = activity.findViewById(R.id.workoutsComparisonTextView);
        TextView score = activity.findViewById(R.id.scoreComparisonTextView);
        TextView minutes = activity.findViewById(R.id.minutesComparisonTextView);
        LineChart walking = activity.findViewById(R.id.walkingStepsChart);
        LinearLayout suggestions = activity.findViewById(R.id.suggestionsContainer);
        // The three parts load asynchronously; "--" is the comparison text until data arrives.
        TestSupport.waitUntil(() -> !workouts.getText().toString().equals("--")
                && walking.getData() != null && suggestions.getChildCount() > 0);

        // 2 against 1 sessions and 500 against 250 points both give +100%; 15 against 20 minutes
        // gives (15 − 20) / 20 = −25%, shown in red.
        assertEquals("+100.0%", workouts.getText().toString());
        assertEquals("+100.0%", score.getText().toString());
        assertEquals("-25.0%", minutes.getText().toString());
        assertEquals(ContextCompat.getColor(activity, R.color.error_red), minutes.getCurrentTextColor());
        TextView walkingSummary = activity.findViewById(R.id.walkingChartSummaryTextView);
        TextView activeDays = activity.findViewById(R.id.walkingActiveDaysTextView);
        // Two stored days this week: 8000 steps at the default stride.
        assertEquals("8,000 قدم، مسافت ≈ 5.76 کیلومتر (تقریبی)", walkingSummary.getText().toString());
        // 5.76 km for 8000 steps is 0.72 m a step; both stored days fall in this week, giving 2
        // active days.
        assertEquals("روزهای فعال: 2", activeDays.getText().toString());

        // No session today, a badge 4/5 done, fewer minutes than last week, and a rank.
        assertEquals(4, suggestions.getChildCount());
        // The third suggestion, about minutes, opens nothing, so its click must start no activity.
        Class<?>[] opens = {GameBasedWorkoutListActivity.class, BadgesActivity.class, null, RankingActivity.class};
        for (int i = 0; i < opens.length; i++) {
            suggestions.getChildAt(i).performClick();
            // Each call takes the started intent off the queue, so every click is checked on its
            // own.
            Intent started = shadowOf(activity).getNextStartedActivity();
            if (opens[i] == null) {
                assertNull(started);
            } else {
                assertEquals(opens[i].getName(), started.getComponent().getClassName());
            }
        }

        TabLayout tabs = activity.findViewById(R.id.periodTabLayout);
        // Tab 1 switches to the monthly period.
        tabs.getTabAt(1).view.performClick();
        TestSupport.waitUntil(() -> workouts.getText().toString().equals("+200.0%")
                && walking.getData() != null);
        // Both step days also lie within the month, so the count stays 2.
        assertEquals("روزهای فعال: 2", activeDays.getText().toString());
        assertEquals("-50.0%", score.getText().toString());
        // The last 30 days hold 3 sessions, 750 points and 35 minutes against 1, 1500 and 30,
        // giving +200%, −50% and (35 − 30) / 30 = +16.7%.
        assertEquals("+16.7%", minutes.getText().toString());
        assertEquals("دوره ماهانه", ((TextView) activity.findViewById(R.id.periodInfoTextView)).getText().toString());
    }
}
