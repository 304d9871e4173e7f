/*
 * Checks programme rules through the real activities and the test server: the 90-day limit and the
 * level passed on to the workout, rest timing across a pause, the workout screen closing for an
 * incomplete profile, and how the server keeps phase feedback. profileChecked logs a user in and
 * caches a complete profile. tick advances the paused main looper so timers fire without real
 * waiting. feedback posts one hard rating for a given phase and note.
 */
package com.example.tarbiatbadani;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;

/** Rules under the classic programme: days and levels, sets and rests, the gate, and stored feedback. */
@RunWith(RobolectricTestRunner.class)
public class ClassicProgrammeRulesTest {

    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void online() {
        TestSupport.online();
    }

    @Test
    public void programmeStopsAtDay90AndStartsTheWorkoutWithTheChosenLevel() throws Exception {
        profileChecked("sara");
        // Day 84 closes week 12 and is a rest day, so the rest button shows and the start button
        // does not.
        app.getSharedPreferences("workout_prefs", Context.MODE_PRIVATE).edit()
                .putString("fitness_level", "intermediate").putInt("current_day", 84).apply();
        WorkoutProgramActivity program = Robolectric.buildActivity(WorkoutProgramActivity.class).setup().get();
        assertEquals(View.VISIBLE, program.findViewById(R.id.restButton).getVisibility());
        assertEquals(View.GONE, program.findViewById(R.id.startWorkoutButton).getVisibility());

        // Seven clicks from day 84 would reach 91; the day stays at 90 and Next is disabled there.
        for (int i = 0; i < 7; i++) program.findViewById(R.id.nextDayButton).performClick();
        assertEquals("روز 90", text(program, R.id.dayNumberTextView));
        // Day 90 falls in week 13, since 12 full weeks end at day 84.
        assertEquals("هفته 13", text(program, R.id.weekNumberTextView));
        assertEquals("100% کامل شده (90 از 90 روز)", text(program, R.id.progressTextView));
        assertFalse(program.findViewById(R.id.nextDayButton).isEnabled());

        program.findViewById(R.id.previousDayButton).performClick();
        program.findViewById(R.id.startWorkoutButton).performClick();
        Intent start = shadowOf(program).getNextStartedActivity();
        // The execution screen reads the level as a number: 1 beginner, 2 intermediate, 3 advanced.
        assertEquals(2, start.getIntExtra("fitness_level", 0));
        assertEquals(89, start.getIntExtra("day", 0));
    }

    @Test
    public void pausedRestResumesWithTheSecondsLeftAndExtraTapsCountNoSet() {
        profileChecked("sara");
        ArrayList<Exercise> exercises = new ArrayList<>();
        // 2 reps, 2 sets, no duration and a 30 s rest, in the argument order that ExerciseTest
        // checks.
        exercises.add(new Exercise("اسکوات", "", 2, 2, 0, 30, "squat", ""));
        WorkoutExecutionActivity run = Robolectric.buildActivity(WorkoutExecutionActivity.class,
                new Intent(app, WorkoutExecutionActivity.class).putExtra("fitness_level", 1).putExtra("day", 1)
                        .putParcelableArrayListExtra("exercises", exercises)).setup().get();
        tick(800);

        // Three taps on a two-rep set: the set ends on the second tap, and the third must neither
        // count toward set 2 nor end the exercise, so a rest shows and no dialog opens.
        for (int i = 0; i < 3; i++) run.findViewById(R.id.incrementRepButton).performClick();
        tick(500);
        assertEquals("استراحت", text(run, R.id.exerciseNameTextView));
        assertNull(ShadowDialog.getLatestDialog());
        tick(13_500);
        assertEquals("00:17", text(run, R.id.timerTextView));
        // The rest reads 17 s left at this point; after 60 s paused it is still a rest, and 17.1 s
        // after resuming set 2 has begun, so the pause kept the seconds that were left.
        run.findViewById(R.id.pauseButton).performClick();
        tick(60_000);
        assertEquals("استراحت", text(run, R.id.exerciseNameTextView));
        run.findViewById(R.id.pauseButton).performClick();
        tick(17_100);
        assertEquals("اسکوات", text(run, R.id.exerciseNameTextView));
        assertEquals("ست 2 از 2", text(run, R.id.setInfoTextView));
    }

    @Test
    public void workoutScreenOfABlockedProfileClosesWithoutTheWorkout() throws Exception {
        // Only a birth date reaches the server and no profile is cached, so the gate finds the
        // profile incomplete; the screen closes only after that check, hence the wait.
        TestSupport.logIn(app, TestSupport.registerUser("secret1", "1990-03-21"));
        WorkoutExecutionActivity run = Robolectric.buildActivity(WorkoutExecutionActivity.class).setup().get();
        TestSupport.waitUntil(run::isFinishing);
        assertNull(run.findViewById(R.id.timerTextView));
    }

    @Test
    public void serverKeepsOneClassicFeedbackPerExerciseWithoutAdaptation() throws Exception {
        String user = TestSupport.registerUser("secret1", "1990-03-21");
        JSONObject first = feedback(user, "0", "exercise:اسکوات");
        assertTrue(first.isNull("adaptation"));
        // Posting the same phase, session and note again returns the same feedback_id, so the
        // server updates its record rather than adding one.
        assertEquals(first.getInt("feedback_id"), feedback(user, "0", "exercise:اسکوات").getInt("feedback_id"));
        assertEquals("success", feedback(user, "0", "exercise:پلانک").getString("status"));
        assertEquals("error", feedback(user, "5", "exercise:پلانک").getString("status"));
        JSONObject metrics = TestSupport.post("get_ai_report.php", "identifier", user)
                .getJSONObject("report").getJSONObject("metrics");
        // 2 = one squat record, kept once despite two posts, plus one plank record; the refused
        // phase 5 post adds nothing.
        assertEquals(2, metrics.getInt("hard_feedback_count"));
    }

    private static JSONObject feedback(String user, String phaseId, String notes) throws Exception {
        // Workout and session are fixed, so records differ only by phase and note; the squat and
        // plank posts share phase 0 yet are kept apart.
        return TestSupport.post("submit_phase_feedback.php", "identifier", user,
                "workout_id", "local_program_L2_day_3", "phase_id", phaseId, "session_id", "s1",
                "difficulty", "hard", "pain_flag", "0", "notes", notes);
    }

    /** A logged-in user whose complete profile the gate has already checked and cached. */
    private void profileChecked(String user) {
        TestSupport.logIn(app, user);
        // Wrapping the JSON exception lets callers skip a throws clause, while a malformed literal
        // still fails the test.
        try {
            ProfileCompletionHelper.cacheFromProfile(app,
                    new JSONObject("{\"birth_date\":\"1990-03-21\",\"height_cm\":175,\"weight_kg\":70}"));
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private static void tick(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
