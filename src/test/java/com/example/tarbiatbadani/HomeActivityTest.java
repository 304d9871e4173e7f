/*
 * Robolectric tests of HomeActivity. Each test logs a user in through TestSupport, starts Home
 * with the username extra, and reads its text views. The first test seeds workouts, a profile
 * height and the step count kept in StepCounterService's preferences. It then checks the greeting
 * for the current hour, today's workouts and score, the steps and distance, a refresh after ten
 * seconds of main-looper time, and the screen each button starts. The second test checks that
 * logout asks in a dialog, then finishes Home, clears the login, stops the step service and starts
 * the login screen.
 */
package com.example.tarbiatbadani;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.time.LocalTime;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {

    /**
     * Read by setUp, startHome and the assertions; Robolectric gives each test its own
     * Application.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        TestSupport.online();
        // Granted before any activity is built, so Home starts with both permissions already held.
        shadowOf(app).grantPermissions(Manifest.permission.ACTIVITY_RECOGNITION, Manifest.permission.POST_NOTIFICATIONS);
    }

    /** Starts Home as MainActivity does after a successful login. */
    private HomeActivity startHome(String username) {
        // The login is written before setup() runs create, start and resume, so Home sees a
        // logged-in user from its first lifecycle call.
        TestSupport.logIn(app, username);
        Intent intent = new Intent(app, HomeActivity.class).putExtra("username", username);
        return Robolectric.buildActivity(HomeActivity.class, intent).setup().get();
    }

    private static String text(HomeActivity home, int id) {
        // Values are compared as displayed strings, so the expected values below include
        // formatting such as the grouping comma.
        return ((TextView) home.findViewById(id)).getText().toString();
    }

    @Test
    public void homeShowsTodayRefreshesEveryTenSecondsAndLeadsToTheScreens() throws Exception {
        String user = TestSupport.registerUser("secret123", "2010-05-01");
        TestSupport.completeQuestionnaires(user);
        TestSupport.post("update_profile.php", "identifier", user, "height_cm", "170", "weight_kg", "65");
        // The 120 given here is the score the assertions below expect as both today's score and
        // the total.
        TestSupport.saveSession(user, "child_1", 0, 120, 300, 6, 6);
        // Today's count as the step service keeps it.
        app.getSharedPreferences(StepCounterService.PREFS_NAME, 0).edit()
                .putLong(StepCounterService.KEY_TODAY_STEPS, 4321).apply();

        HomeActivity home = startHome(user);
        // The hour is read at test time and mapped to one of three greetings: hours 0 to 11, 12 to
        // 17, and 18 onward.
        int hour = LocalTime.now().getHour();
        assertEquals(hour < 12 ? "صبح بخیر" : hour < 18 ? "ظهر بخیر" : "عصر بخیر", text(home, R.id.greetingTextView));
        assertEquals(user, text(home, R.id.userNameTextView));
        // Today's figures arrive asynchronously, so the test waits for the workout count before it
        // reads the score views.
        TestSupport.waitUntil(() -> text(home, R.id.todayWorkoutsCountTextView).equals("1"));
        assertEquals("120", text(home, R.id.todayScoreTextView));
        assertEquals("امتیاز کل: 120", text(home, R.id.totalScoreTextView));
        // 4321 is shown as 4,321, and the next view pairs it with a goal of 8,000.
        assertEquals("4,321", text(home, R.id.stepsCountTextView));
        assertEquals("4,321 / 8,000 قدم", text(home, R.id.stepsGoalTextView));
        // 170 cm from the profile: a stride of 0.414 × 1.70 m, 4,321 steps ≈ 3,041 m.
        TestSupport.waitUntil(() -> text(home, R.id.stepsDistanceTextView).equals("≈ 3.04 کیلومتر"));

        // A second workout appears with the next automatic refresh, ten seconds later.
        TestSupport.saveSession(user, "child_1", 0, 80, 300, 6, 6);
        // Moves the main looper's clock ahead ten seconds so the scheduled refresh runs; the
        // second session of 80 makes today's score 120 + 80 = 200.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        TestSupport.waitUntil(() -> text(home, R.id.todayWorkoutsCountTextView).equals("2"));
        assertEquals("200", text(home, R.id.todayScoreTextView));

        assertLeadsTo(home, R.id.profileButton, ProfileActivity.class);
        assertLeadsTo(home, R.id.viewStatsButton, DashboardActivity.class);
        assertLeadsTo(home, R.id.viewRankingButton, RankingActivity.class);
        assertLeadsTo(home, R.id.viewBadgesButton, BadgesActivity.class);
        assertLeadsTo(home, R.id.viewSmartReportButton, SmartWorkoutReportActivity.class);
        assertLeadsTo(home, R.id.stepsCard, StepStatsActivity.class);
        // The profile is complete (birth date, height, weight), so the workout gate lets it through.
        assertLeadsTo(home, R.id.startWorkoutProgramButton, GameBasedWorkoutListActivity.class);
    }

    /**
     * Clicks the view and waits until the shadow reports a started activity; the one-slot array
     * lets the lambda keep the intent it found. getNextStartedActivity consumes each intent, so
     * every call checks only the screen started by that click.
     */
    private static void assertLeadsTo(HomeActivity home, int buttonId, Class<?> screen) {
        home.findViewById(buttonId).performClick();
        Intent[] started = new Intent[1];
        TestSupport.waitUntil(() -> (started[0] = shadowOf(home).getNextStartedActivity()) != null);
        assertEquals(screen.getName(), started[0].getComponent().getClassName());
    }

    @Test
    public void logoutAsksThenReturnsToTheLoginScreen() {
        HomeActivity home = startHome(TestSupport.uniqueUsername());

        home.findViewById(R.id.logoutButton).performClick();
        // The click shows an androidx AlertDialog, whose message is read through the platform
        // message id.
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(home.getString(R.string.home_logout_confirm_message),
                ((TextView) confirm.findViewById(android.R.id.message)).getText().toString());
        // The positive button confirms, and idling the main looper runs whatever the click posted
        // before the state is checked.
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(home.isFinishing());
        // After confirming, the stored login state reads as logged out and the step service is the
        // next stopped service.
        assertFalse(StepCounterManager.isUserLoggedIn(home));
        assertEquals(StepCounterService.class.getName(),
                shadowOf(app).getNextStoppedService().getComponent().getClassName());
        Intent login = shadowOf(home).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), login.getComponent().getClassName());
        // The started intent is built into a real MainActivity to check that the login form shows
        // its button.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, login).setup().get();
        assertEquals(View.VISIBLE, main.findViewById(R.id.loginButton).getVisibility());
    }
}
