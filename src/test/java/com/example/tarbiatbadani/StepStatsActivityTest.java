/*
 * Tests the step statistics screen's weekly and monthly tabs against days stored in Room. The
 * table is emptied first, then five days are saved through the repository. The test waits for the
 * saves on the repository's worker before building the activity. It then polls each figure while
 * advancing the main looper, so that the fade animations that swap the numbers can finish.
 */
package com.example.tarbiatbadani;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.widget.TextView;

import com.example.tarbiatbadani.database.AppDatabase;
import com.google.android.material.tabs.TabLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class StepStatsActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        TestSupport.online();
    }

    /**
     * Formats the date days days before today as yyyy-MM-dd in the default locale; a negative
     * count gives a future day.
     */
    private static String daysAgo(int days) {
        return new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
                .format(new Date(System.currentTimeMillis() - days * 86_400_000L));
    }

    private static void awaitText(StepStatsActivity activity, int id, String expected) {
        TextView view = activity.findViewById(id);
        // Each poll advances the main looper by 100 ms before reading, until the view's text
        // equals the expected string.
        TestSupport.waitUntil(() -> {
            // The figures change at the low point of a short fade, so let the animations run.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return expected.equals(view.getText().toString());
        });
    }

    @Test
    public void weeklyAndMonthlyTotalsAveragesBestDayAndDistanceComeFromTheStoredDays() throws Exception {
        // The database lives for the whole test JVM: start from an empty table.
        Thread clear = new Thread(() -> AppDatabase.getDatabase(app).stepCountDao().deleteOldRecords(daysAgo(-1)));
        clear.start();
        // The join makes the delete finish before any save is queued.
        clear.join();
        StepStatsRepository repository = new StepStatsRepository(app);
        repository.saveSteps(3000, daysAgo(0));
        repository.saveSteps(5000, daysAgo(1));
        repository.saveSteps(1000, daysAgo(3));
        // Ten days back falls outside the week but inside the month; forty days back falls inside
        // neither.
        repository.saveSteps(8000, daysAgo(10));  // in the month only
        repository.saveSteps(9999, daysAgo(40));  // in neither
        CountDownLatch saved = new CountDownLatch(1);
        repository.getTodaySteps(steps -> saved.countDown());  // same worker: runs after the saves
        assertTrue(saved.await(10, TimeUnit.SECONDS));

        StepStatsActivity stats = Robolectric.buildActivity(StepStatsActivity.class).setup().get();
        // Week: three stored days; the average is over the stored days; no height known, 0.72 m a step.
        awaitText(stats, R.id.totalStepsTextView, "9,000");
        awaitText(stats, R.id.averageStepsTextView, "3,000");
        awaitText(stats, R.id.maxStepsTextView, "5,000");
        // Distance at 0.72 m a step: 9000 → 6480 m, shown as 6.48 km, and the 3000 average → 2.16
        // km.
        awaitText(stats, R.id.totalDistanceTextView, "≈ 6.48 کیلومتر (تقریبی)");
        awaitText(stats, R.id.averageDistanceTextView, "≈ 2.16 کیلومتر (تقریبی)");
        assertEquals("روزهای فعال: 3",
                ((TextView) stats.findViewById(R.id.walkingChartSubtitleTextView)).getText().toString());

        ((TabLayout) stats.findViewById(R.id.tabLayout)).getTabAt(1).select();
        // Month: 9000 + 8000 = 17000 over 4 stored days gives an average of 4250 and a best day of
        // 8000. In metres that is 12240 m → 12.24 km, and the average 3060 m → 3.06 km.
        awaitText(stats, R.id.totalStepsTextView, "17,000");
        awaitText(stats, R.id.averageStepsTextView, "4,250");
        awaitText(stats, R.id.maxStepsTextView, "8,000");
        awaitText(stats, R.id.totalDistanceTextView, "≈ 12.24 کیلومتر (تقریبی)");
        awaitText(stats, R.id.averageDistanceTextView, "≈ 3.06 کیلومتر (تقریبی)");
        assertEquals("روزهای فعال: 4",
                ((TextView) stats.findViewById(R.id.walkingChartSubtitleTextView)).getText().toString());

        ((TabLayout) stats.findViewById(R.id.tabLayout)).getTabAt(0).select();
        // Selecting tab 0 again must bring back the weekly total.
        awaitText(stats, R.id.totalStepsTextView, "9,000");
    }
}
