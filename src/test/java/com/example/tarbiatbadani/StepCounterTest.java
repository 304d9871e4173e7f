/*
 * Tests step counting against a Robolectric step-counter sensor. Events are pushed with cumulative
 * since-boot values. The end-to-end test checks when the service is started, what reaches Room,
 * the notification and the home screen, and what the notification's exit action does. The smaller
 * tests drive the counting helper directly and cover the missing permission, the first-reading
 * baseline, a counter reset, and a helper that runs past midnight.
 */
package com.example.tarbiatbadani;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.widget.TextView;

import com.example.tarbiatbadani.database.AppDatabase;
import com.example.tarbiatbadani.database.StepCountEntity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

@RunWith(RobolectricTestRunner.class)
public class StepCounterTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private SensorManager sensorManager;
    private Sensor stepSensor;

    @Before
    public void setUp() {
        TestSupport.online();
        // Robolectric's sensor shadow stands in for the phone's step counter.
        sensorManager = app.getSystemService(SensorManager.class);
        // The shadow sensor is registered in setUp, so every test finds a step counter on the
        // shadow sensor manager.
        stepSensor = ShadowSensor.newInstance(Sensor.TYPE_STEP_COUNTER);
        shadowOf(sensorManager).addSensor(stepSensor);
    }

    /**
     * Sends one reading of the cumulative count since boot to every registered listener. It then
     * idles the main looper so that any work posted to the main thread runs before the test
     * asserts.
     */
    private void walk(float stepsSinceBoot) {
        shadowOf(sensorManager).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder().setSensor(stepSensor).setValues(new float[] {stepsSinceBoot})
                        .setTimestamp(System.nanoTime()).build());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Returns the date daysFromToday days away, as yyyy-MM-dd in the default locale, using
     * 86,400,000 ms per day; -1 gives yesterday.
     */
    private static String today(int daysFromToday) {
        return new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
                .format(new Date(System.currentTimeMillis() + daysFromToday * 86_400_000L));
    }

    /** Waits until the day's row in the Room database holds the steps (the helper saves on its own thread). */
    private void awaitStored(String date, long steps) {
        // Each poll reads the row on a new thread, because Room refuses queries on the main
        // thread. A missing row counts as -1 and so never matches.
        TestSupport.waitUntil(() -> {
            AtomicLong stored = new AtomicLong(-1);
            CountDownLatch done = new CountDownLatch(1);
            new Thread(() -> {
                StepCountEntity row = AppDatabase.getDatabase(app).stepCountDao().getByDate(date);
                stored.set(row == null ? -1 : row.steps);
                done.countDown();
            }).start();
            try {
                done.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            return stored.get() == steps;
        });
    }

    /**
     * Takes the next entry from the started-service queue and asserts it is StepCounterService, so
     * successive calls consume the starts in order.
     */
    private Intent nextServiceStart() {
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(StepCounterService.class.getName(), started.getComponent().getClassName());
        return started;
    }

    @Test
    public void stepsReachDatabaseNotificationAndHomeAndTheExitActionStopsTheService() throws Exception {
        TestSupport.logIn(app, TestSupport.uniqueUsername());
        // Without the two permissions neither the app's start nor the boot receiver starts the service.
        app.onCreate();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(app).getNextStartedService());

        shadowOf(app).grantPermissions(Manifest.permission.ACTIVITY_RECOGNITION, Manifest.permission.POST_NOTIFICATIONS);
        app.onCreate();
        // Once both permissions are granted, each of three triggers starts the service once:
        // application start, the boot broadcast and opening home.
        nextServiceStart();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        nextServiceStart();
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // The intent home started is the one the service is built with below.
        Intent start = nextServiceStart();

        StepCounterService service = Robolectric.buildService(StepCounterService.class, start).create()
                .startCommand(0, 1).get();
        shadowOf(Looper.getMainLooper()).idle();
        walk(1000);  // the first reading of the day is the baseline
        // 1250 − 1000 baseline = 250 steps today.
        walk(1250);

        awaitStored(today(0), 250);
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        Notification notification = shadowOf(nm).getNotification(2001);
        assertEquals("قدم‌های امروز: 250", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("250", ((TextView) home.findViewById(R.id.stepsCountTextView)).getText().toString());
        // The 250 steps at 0.72 m each give 180 m.
        assertEquals("≈ 180 متر (تقریبی)", ((TextView) home.findViewById(R.id.stepsDistanceTextView)).getText().toString());

        // The notification's exit action: the receiver stops the service and opens ExitActivity. The test
        // stops at ExitActivity's start, since that activity ends the process with System.exit(0).
        notification.actions[0].actionIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(StepCounterService.class.getName(),
                shadowOf(app).getNextStoppedService().getComponent().getClassName());
        Intent exit = shadowOf(app).getNextStartedActivity();
        assertEquals(ExitActivity.class.getName(), exit.getComponent().getClassName());
        // The exit activity is opened with both NEW_TASK and CLEAR_TASK, and with no other flag.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, exit.getFlags());
    }

    // --- rules the counting rests on ---

    @Test
    public void todayCountsFromTheFirstReadingAndStartsAgainAfterAReboot() {
        StepCounterHelper helper = new StepCounterHelper(app);
        List<Long> seen = new ArrayList<>();
        // Records each today-count the helper reports, in order.
        helper.setOnStepsUpdateListener((todaySteps, total) -> seen.add(todaySteps));

        helper.startCounting();
        // Without the permission the helper reports -2 once and counts nothing.
        assertEquals(Arrays.asList(-2L), seen);  // no ACTIVITY_RECOGNITION yet: nothing is counted

        shadowOf(app).grantPermissions(Manifest.permission.ACTIVITY_RECOGNITION);
        seen.clear();
        helper.startCounting();
        walk(5000);
        walk(5300);
        walk(200);  // the counter restarted with the phone
        walk(260);
        // 5000 sets the baseline (0), 5300 gives 300, and then 200 arrives below the previous
        // 5300. That drop restarts the count at 0, and 260 gives 60.
        assertEquals(Arrays.asList(0L, 300L, 0L, 60L), seen);
        assertEquals(60, helper.getTodaySteps());
    }

    @Test
    public void aHelperRunningPastMidnightStartsTheNewDayAtZero() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.ACTIVITY_RECOGNITION);
        // What yesterday's readings (1000, then 1500) left behind.
        app.getSharedPreferences("step_counter_prefs", 0).edit().putLong("baseline_steps", 1000)
                .putString("baseline_date", today(-1)).putLong("last_steps", 1500).apply();
        // The stored preferences say yesterday's baseline was 1000 and the last reading 1500.
        StepCounterHelper helper = new StepCounterHelper(app);
        // The service built its helper yesterday, so the helper holds yesterday's date and baseline.
        setField(helper, "todayDate", today(-1));
        setField(helper, "baselineSteps", 1000L);
        List<Long> seen = new ArrayList<>();
        helper.setOnStepsUpdateListener((todaySteps, total) -> seen.add(todaySteps));
        helper.startCounting();

        // After midnight, 1700 must start today at 0 rather than 1700 − 1000 = 700; 1740 then
        // gives 40, which is saved under today's date.
        walk(1700);  // after midnight
        walk(1740);
        assertEquals(Arrays.asList(0L, 40L), seen);
        awaitStored(today(0), 40);
    }

    /**
     * getDeclaredField looks only at fields declared on the runtime class itself, not on its
     * superclasses.
     */
    private static void setField(Object target, String name, Object value) throws Exception {
        Field field = target.getClass().getDeclaredField(name);
        field.setAccessible(true);
        field.set(target, value);
    }
}
