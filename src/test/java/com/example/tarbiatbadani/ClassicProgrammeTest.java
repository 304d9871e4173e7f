/*
 * Drives the classic programme screen by screen on a fixed 411 × 891 dp screen. Before each test a
 * fresh user is registered, given height and weight on the server, and logged in, so the profile
 * gate passes. Tests choose a level, move between days, and run a whole day, building each next
 * activity from the intent the previous one started. Helpers advance the main looper's clock,
 * answer the feedback dialog, read the "workout_prefs" preferences holding level, current day and
 * completed days, and read an exercise row's name.
 */
package com.example.tarbiatbadani;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

/** The classic programme's jobs: choose a level, move through the 90 days, run a day's workout. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class ClassicProgrammeTest {

    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Kept so that metric can query this user's report after the run.
     */
    private String user;

    @Before
    public void loggedInWithFullProfile() throws Exception {
        TestSupport.online();
        user = TestSupport.registerUser("secret1", "1990-03-21");
        // Height and weight complete the server profile, so the level screen's gate lets this user
        // through.
        TestSupport.post("update_profile.php", "identifier", user, "height_cm", "175", "weight_kg", "70");
        TestSupport.logIn(app, user);
    }

    @Test
    public void choosingALevelPassesTheProfileGateAndShowsThatLevelsProgramme() {
        FitnessLevelActivity levels = Robolectric.buildActivity(FitnessLevelActivity.class,
                new Intent(app, FitnessLevelActivity.class)).setup().get();
        levels.findViewById(R.id.advancedButton).performClick();
        tick(200);
        // The gate check is asynchronous; the level screen finishes only after it passes.
        TestSupport.waitUntil(levels::isFinishing);

        // getNextStartedActivity takes the intent off the queue; that same intent then builds the
        // programme screen.
        Intent next = shadowOf(levels).getNextStartedActivity();
        assertEquals(WorkoutProgramActivity.class.getName(), next.getComponent().getClassName());
        // The level is stored by name here; the start intent later carries it as a number.
        assertEquals("advanced", prefs().getString("fitness_level", null));
        WorkoutProgramActivity program = Robolectric.buildActivity(WorkoutProgramActivity.class, next)
                .setup().visible().get();
        tick(700);
        assertEquals("روز 1", text(program, R.id.dayNumberTextView));
        assertEquals("تمرینات پیشرفته - سطح حرفه‌ای", text(program, R.id.workoutDescriptionTextView));
        assertEquals("شنا سوئدی پا بالا", row(program, 1));
    }

    @Test
    public void movingBetweenDaysShowsRestDaysAndStartsTheDay() {
        prefs().edit().putString("fitness_level", "beginner").putInt("current_day", 6).apply();
        WorkoutProgramActivity program = Robolectric.buildActivity(WorkoutProgramActivity.class).setup().visible().get();

        program.findViewById(R.id.nextDayButton).performClick();
        tick(700);
        assertEquals("روز استراحت", text(program, R.id.workoutTitleTextView));
        assertEquals(View.GONE, program.findViewById(R.id.startWorkoutButton).getVisibility());
        assertEquals("پیاده‌روی سبک", row(program, 0));
        // The rest button marks day 7 completed and moves on to day 8, which opens week 2.
        program.findViewById(R.id.restButton).performClick();
        tick(700);
        assertTrue(prefs().getBoolean("day_7_completed", false));
        assertEquals("هفته 2", text(program, R.id.weekNumberTextView));
        assertEquals("لانگز", row(program, 3));
        // Previous shows day 7 and Next shows day 8 again, so the rest button left day 8 as the
        // current day.
        program.findViewById(R.id.previousDayButton).performClick();
        assertEquals("روز 7", text(program, R.id.dayNumberTextView));
        program.findViewById(R.id.nextDayButton).performClick();
        assertEquals("روز 8", text(program, R.id.dayNumberTextView));

        program.findViewById(R.id.startWorkoutButton).performClick();
        // peek leaves the intent queued until the asynchronous start has happened; the get below
        // then takes it.
        TestSupport.waitUntil(() -> shadowOf(program).peekNextStartedActivity() != null);
        Intent start = shadowOf(program).getNextStartedActivity();
        assertEquals(WorkoutExecutionActivity.class.getName(), start.getComponent().getClassName());
        assertEquals(1, start.getIntExtra("fitness_level", 0));
        assertEquals(8, start.getIntExtra("day", 0));
        // Beginner day 8 has six exercises, all passed in the intent.
        assertEquals(6, start.getParcelableArrayListExtra("exercises", Exercise.class).size());
    }

    @Test
    public void runningTheDayGoesThroughSetsRestsAndFeedbackToTheSummary() throws Exception {
        prefs().edit().putString("fitness_level", "beginner").putInt("current_day", 1).apply();
        WorkoutProgramActivity program = Robolectric.buildActivity(WorkoutProgramActivity.class).setup().get();
        program.findViewById(R.id.startWorkoutButton).performClick();
        TestSupport.waitUntil(() -> shadowOf(program).peekNextStartedActivity() != null);
        WorkoutExecutionActivity run = Robolectric.buildActivity(WorkoutExecutionActivity.class,
                shadowOf(program).getNextStartedActivity()).setup().get();
        // 800 ms lets start-up work posted to the main looper run before the warm-up is read.
        tick(800);

        // Warm-up, 5 minutes: the pause stops the clock; resuming goes on from the time it showed.
        assertEquals("گرم کردن", text(run, R.id.exerciseNameTextView));
        tick(60_000);
        run.findViewById(R.id.pauseButton).performClick();
        String shown = text(run, R.id.timerTextView);
        tick(60_000);
        assertEquals(shown, text(run, R.id.timerTextView));
        run.findViewById(R.id.pauseButton).performClick();
        // tick(0) runs posted work without moving the clock, so a redraw after resuming must still
        // show the paused time.
        tick(0);
        assertEquals(shown, text(run, R.id.timerTextView));
        // 60 s before the pause plus 240 s here make the warm-up's 300 s, which ends it and opens
        // the feedback dialog.
        tick(240_000);
        answer(R.id.feedbackHardButton);
        assertEquals("حرکت 2 از 5", text(run, R.id.exerciseNumberTextView));
        // Back to the warm-up and on again: its feedback is sent a second time, for the same session.
        run.findViewById(R.id.previousButton).performClick();
        // Previous shows the warm-up again and Next leaves it, asking for its feedback a second
        // time.
        tick(400);
        run.findViewById(R.id.nextButton).performClick();
        answer(R.id.feedbackHardButton);

        // Push-ups, 3 × 8 counted with the + button, 30 s rest after sets 1 and 2. A pause keeps the count.
        for (int set = 1; set <= 3; set++) {
            assertEquals("ست " + set + " از 3", text(run, R.id.setInfoTextView));
            for (int rep = 0; rep < 8; rep++) {
                if (set == 1 && rep == 5) {
                    run.findViewById(R.id.pauseButton).performClick();
                    run.findViewById(R.id.pauseButton).performClick();
                    // Five taps came before the pause, and the count survives pause and resume.
                    assertEquals("5 / 8", text(run, R.id.repsTextView));
                }
                run.findViewById(R.id.incrementRepButton).performClick();
            }
            // 500 ms after the eighth tap lets the set end and the rest begin.
            tick(500);
            if (set < 3) {
                assertEquals("استراحت", text(run, R.id.exerciseNameTextView));
                tick(30_000);
            }
        }
        answer(R.id.feedbackEasyButton);
        // Squats: Next ends each set, and Next during a rest skips it.
        for (int i = 0; i < 5; i++) run.findViewById(R.id.nextButton).performClick();
        answer(R.id.feedbackEasyButton);
        // Plank, 3 × 20 s timed, with 30 s rests. "No" in the exit dialog lets the set run on, and
        // so does closing the dialog with Back during the rest.
        assertEquals("پلانک", text(run, R.id.exerciseNameTextView));
        tick(10_000);
        run.findViewById(R.id.backButton).performClick();
        // The first Back press comes 10 s into set 1. The second, at 35 s, falls in the first rest
        // whether or not an open dialog stops the clock, since set 1 ends by 25 s either way and
        // its rest lasts 30 s.
        tick(5_000);
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog())
                .getButton(Dialog.BUTTON_NEGATIVE).performClick();
        tick(10_000 + 10_000);
        run.findViewById(R.id.backButton).performClick();
        tick(5_000);
        ShadowDialog.getLatestDialog().cancel();
        // The ticks total 130 s from the plank's start: three 20 s sets, two 30 s rests and the 10
        // s of open dialogs fit within it.
        tick(20_000 + 20_000 + 30_000 + 20_000);
        answer(R.id.feedbackOkButton);
        // One Next ends the last exercise's single set.
        run.findViewById(R.id.nextButton).performClick();
        answer(R.id.feedbackOkButton);

        Dialog summary = ShadowDialog.getLatestDialog();
        String message = ((TextView) summary.findViewById(android.R.id.message)).getText().toString();
        // 11 sets = 1 warm-up + 3 push-up + 3 squat + 3 plank + 1 last, so the repeated warm-up
        // counts once.
        assertTrue(message, message.contains("تعداد حرکات: 5") && message.contains("تعداد ست‌ها: 11"));
        assertTrue(prefs().getBoolean("day_1_completed", false));
        ((androidx.appcompat.app.AlertDialog) summary).getButton(Dialog.BUTTON_POSITIVE).performClick();
        TestSupport.waitUntil(run::isFinishing);
        // Stored on the server once per exercise: the warm-up's second answer replaced its first.
        TestSupport.waitUntil(() -> metric("easy_feedback_count") == 2 && metric("hard_feedback_count") == 1);
    }

    private int metric(String name) {
        // Exceptions become AssertionError so the lambda given to waitUntil can call this without
        // a throws clause.
        try {
            return TestSupport.post("get_ai_report.php", "identifier", user)
                    .getJSONObject("report").getJSONObject("metrics").getInt(name);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Answers the feedback dialog shown after an exercise, then lets the next exercise start. */
    private static void answer(int buttonId) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The dialog must be open here, or the exercise did not end where the test expects.
        assertTrue(dialog.isShowing());
        dialog.findViewById(buttonId).performClick();
        tick(400);
    }

    private static void tick(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private SharedPreferences prefs() {
        return app.getSharedPreferences("workout_prefs", Context.MODE_PRIVATE);
    }

    private static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static String row(android.app.Activity activity, int position) {
        RecyclerView list = activity.findViewById(R.id.exercisesRecyclerView);
        // Scrolling first gives the position a bound view holder; an off-screen row would return
        // null.
        list.scrollToPosition(position);
        tick(50);
        View item = list.findViewHolderForAdapterPosition(position).itemView;
        return ((TextView) item.findViewById(R.id.exerciseNameTextView)).getText().toString();
    }
}
