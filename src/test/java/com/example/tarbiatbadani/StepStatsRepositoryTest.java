package com.example.tarbiatbadani;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

@RunWith(RobolectricTestRunner.class)
public class StepStatsRepositoryTest {

    @Test
    public void savedStepsComeBackFromRoomDatabase() throws Exception {
        String today = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(new Date());
        StepStatsRepository repository = new StepStatsRepository(RuntimeEnvironment.getApplication());
        repository.saveSteps(1200, today);
        // The second save for the same day updates the row instead of adding one.
        repository.saveSteps(4321, today);

        AtomicLong steps = new AtomicLong(-1);
        CountDownLatch done = new CountDownLatch(1);
        repository.getTodaySteps(loaded -> { steps.set(loaded); done.countDown(); });
        assertTrue(done.await(10, TimeUnit.SECONDS));
        assertEquals(4321, steps.get());
    }
}
