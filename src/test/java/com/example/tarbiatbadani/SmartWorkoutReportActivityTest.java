/*
 * Tests the smart weekly report for an eight-year-old user. A 300-point session is saved before
 * the activity opens. The metrics card, the report text and the recommendation card are checked
 * once the card becomes visible. Then a second session is saved and the refresh button must reload
 * the figures.
 */
package com.example.tarbiatbadani;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.LocalDate;

@RunWith(RobolectricTestRunner.class)
public class SmartWorkoutReportActivityTest {

    @Test
    public void weeklyReportShowsMetricsAndIsRefreshedOnRequest() throws Exception {
        TestSupport.online();
        String user = TestSupport.registerUser("secret1", LocalDate.now().minusYears(8).toString());
        // This session shows as 10 minutes, 300 points and 60% completion in the metrics below.
        TestSupport.saveSession(user, "child_1", 0, 300, 600, 3, 5);
        TestSupport.logIn(RuntimeEnvironment.getApplication(), user);

        SmartWorkoutReportActivity activity = Robolectric.buildActivity(SmartWorkoutReportActivity.class).setup().get();
        TextView workouts = activity.findViewById(R.id.metricWorkoutsTextView);
        TextView report = activity.findViewById(R.id.reportTextView);
        // The report loads asynchronously, so the test waits until the metrics card is shown
        // before reading any figure.
        TestSupport.waitUntil(() -> activity.findViewById(R.id.metricsCard).getVisibility() == View.VISIBLE);
        assertEquals("1", workouts.getText().toString());
        assertEquals("10", text(activity, R.id.metricMinutesTextView));
        assertEquals("300", text(activity, R.id.metricScoreTextView));
        assertEquals("60%", text(activity, R.id.metricCompletionTextView));
        assertTrue(report.getText().toString().contains("✅ تعداد تمرین: 1 جلسه"));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.recommendationCard).getVisibility());

        // A second session today (completion 40%), then the refresh button.
        TestSupport.saveSession(user, "child_2", 0, 200, 300, 5, 5);
        // The new session is picked up only because refresh reloads the report; the test waits
        // until the workout count reads 2.
        activity.findViewById(R.id.refreshReportButton).performClick();
        TestSupport.waitUntil(() -> workouts.getText().toString().equals("2"));
        // Totals now add up: 10 + 5 = 15 minutes and 300 + 200 = 500 points. Completion is the
        // mean of 60% and 40%, which gives 50%.
        assertEquals("15", text(activity, R.id.metricMinutesTextView));
        assertEquals("500", text(activity, R.id.metricScoreTextView));
        assertEquals("50%", text(activity, R.id.metricCompletionTextView));
        assertTrue(report.getText().toString().contains("✅ تعداد تمرین: 2 جلسه"));
    }

    /**
     * Reads a text view of the activity by id as a plain string.
     */
    private static String text(SmartWorkoutReportActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
