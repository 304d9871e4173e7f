/*
 * Checks StepStatsRepository against the Room database of a Robolectric application. It checks
 * that the latest save for today is the value getTodaySteps reports, and that a row 350 days old
 * falls inside the yearly stats. It also checks that both queries still call back with zero when
 * the repository was built without a database. Each answer arrives through a callback, so each
 * test waits on a CountDownLatch for up to ten seconds before asserting.
 */
package com.example.tarbiatbadani;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.example.tarbiatbadani.database.AppDatabase;
import com.example.tarbiatbadani.database.StepCountEntity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

@RunWith(RobolectricTestRunner.class)
public class StepStatsRepositoryTest {

    @Test
    public void savedStepsComeBackFromRoomDatabase() throws Exception {
        // yyyy-MM-dd is the same shape LocalDate.toString gives in the yearly test, so both tests
        // store dates in one format.
        String today = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(new Date());
        StepStatsRepository repository = new StepStatsRepository(RuntimeEnvironment.getApplication());
        repository.saveSteps(1200, today);
        // The second save for the same day updates the row instead of adding one.
        repository.saveSteps(4321, today);

        // -1 only marks that no callback has run yet; whether one arrived is decided by the latch,
        // not by this value.
        AtomicLong steps = new AtomicLong(-1);
        CountDownLatch done = new CountDownLatch(1);
        repository.getTodaySteps(loaded -> { steps.set(loaded); done.countDown(); });
        assertTrue(done.await(10, TimeUnit.SECONDS));
        assertEquals(4321, steps.get());
    }

    @Test
    public void yearlyStatsCoverTheLast365Days() throws Exception {
        StepStatsRepository repository = new StepStatsRepository(RuntimeEnvironment.getApplication());
        // 350 days back is inside a 365-day window but near its far end, so a shorter window would
        // leave this row out.
        String elevenAndAHalfMonthsAgo = LocalDate.now().minusDays(350).toString();
        repository.saveSteps(700, elevenAndAHalfMonthsAgo);

        List<String> dates = new ArrayList<>();
        CountDownLatch done = new CountDownLatch(1);
        repository.getYearlyStats((days, sum, average, max) -> {
            for (StepCountEntity day : days) dates.add(day.date);
            done.countDown();
        });
        assertTrue(done.await(10, TimeUnit.SECONDS));
        // The collected dates are the failure message, so a miss shows which days came back.
        assertTrue(dates.toString(), dates.contains(elevenAndAHalfMonthsAgo));
    }

    @Test
    public void withoutADatabaseTodayAndYearlyStillAnswer() throws Exception {
        // The database could not be opened: the repository is left without its DAO.
        Field instance = AppDatabase.class.getDeclaredField("instance");
        instance.setAccessible(true);
        // The open database is kept so that the finally block can restore it for the tests that
        // run after this one in the same JVM.
        Object open = instance.get(null);
        instance.set(null, null);
        StepStatsRepository repository;
        try {
            // With the cached instance cleared and a null context, AppDatabase has nothing to
            // build a database from, which is the case described above.
            repository = new StepStatsRepository(null);
        } finally {
            instance.set(null, open);
        }

        AtomicLong today = new AtomicLong(-1);
        AtomicLong yearTotal = new AtomicLong(-1);
        // A count of two makes the wait cover both callbacks, not only the first to answer.
        CountDownLatch done = new CountDownLatch(2);
        repository.getTodaySteps(steps -> { today.set(steps); done.countDown(); });
        repository.getYearlyStats((days, sum, average, max) -> { yearTotal.set(sum); done.countDown(); });
        assertTrue(done.await(10, TimeUnit.SECONDS));
        // Zero, not the -1 marker, shows that each callback really ran and answered with an empty
        // result.
        assertEquals(0, today.get());
        assertEquals(0, yearTotal.get());
    }
}
