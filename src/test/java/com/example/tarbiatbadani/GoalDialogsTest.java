/*
 * Checks the step and score goal dialogs on the home screen: a goal picked from a preset or typed
 * in is clamped to its range, stored, reflected in the progress bars and texts, and celebrated
 * with a dialog at most once a day per goal. Before home opens, the test seeds 6,000 steps in the
 * step counter's preferences and saves a session worth 300 points, so every progress figure
 * follows from those two numbers. chooseGoal opens a dialog, fills it, saves, then idles the
 * looper so the screen updates before the checks. dialogsSaying counts shown dialogs whose message
 * matches a celebration text, so repeated celebrations can be counted.
 */
package com.example.tarbiatbadani;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.GridLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.material.progressindicator.LinearProgressIndicator;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class GoalDialogsTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        TestSupport.online();
        // Both permissions are granted before any test, so the home screen is always built with
        // them already held.
        shadowOf(app).grantPermissions(Manifest.permission.ACTIVITY_RECOGNITION, Manifest.permission.POST_NOTIFICATIONS);
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** Opens a goal dialog, picks a preset (by its value) or types a goal, and saves. */
    private static void chooseGoal(HomeActivity home, int opener, Integer preset, String typed, int input, int save) {
        home.findViewById(opener).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (preset != null) {
            GridLayout presets = dialog.findViewById(R.id.presetGoalsGrid);
            // Each goal dialog offers six presets.
            assertEquals(6, presets.getChildCount());
            for (int i = 0; i < presets.getChildCount(); i++) {
                // Presets are matched by their tag with equals, so a tag must be an Integer equal
                // to the preset for the click to happen.
                if (preset.equals(presets.getChildAt(i).getTag())) presets.getChildAt(i).performClick();
            }
            // Clicking a preset writes its value into the input.
            assertEquals(String.valueOf(preset), text(dialog.getWindow().getDecorView(), input));
        } else {
            ((TextView) dialog.findViewById(input)).setText(typed);
        }
        dialog.findViewById(save).performClick();
        // Saving posts work to the main looper, which is idled so toasts, bars and dialogs are
        // updated.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static long dialogsSaying(String message) {
        // Counts every dialog shown so far, closed ones included, so one celebration stays counted
        // after it is dismissed.
        return ShadowDialog.getShownDialogs().stream().filter(d -> d.findViewById(android.R.id.message) != null
                && message.equals(text(d.getWindow().getDecorView(), android.R.id.message))).count();
    }

    @Test
    public void presetOrTypedGoalsAreSavedClampedShownAndCelebratedOnceADay() throws Exception {
        String user = TestSupport.registerUser("secret123", "2012-03-04");
        TestSupport.completeQuestionnaires(user);
        // This saved session supplies today's 300 points that the score checks use.
        TestSupport.saveSession(user, "child_1", 0, 300, 300, 6, 6);
        app.getSharedPreferences(StepCounterService.PREFS_NAME, 0).edit()
                .putLong(StepCounterService.KEY_TODAY_STEPS, 6000).apply();
        TestSupport.logIn(app, user);
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class,
                new Intent(app, HomeActivity.class).putExtra("username", user)).setup().get();
        TestSupport.waitUntil(() -> text(home.getWindow().getDecorView(), R.id.todayScoreTextView).equals("300"));
        View screen = home.getWindow().getDecorView();
        ProgressBar steps = home.findViewById(R.id.stepsProgressBar);
        LinearProgressIndicator score = home.findViewById(R.id.scoreGoalProgressBar);
        // Step progress is a percentage: 6,000 / 8,000 = 75, and 300 / 500 = 60 for the score bar.
        assertEquals(75, steps.getProgress());  // 6,000 of the default 8,000
        assertEquals(60, score.getProgress());  // 300 of the default 500

        // Step goal: the 5,000 preset is met, the badge shows and the day's celebration opens.
        chooseGoal(home, R.id.editStepGoalButton, 5000, null, R.id.stepGoalInput, R.id.stepGoalSaveButton);
        assertEquals("هدف قدم ذخیره شد", ShadowToast.getTextOfLatestToast());
        assertEquals(5000, StepGoalHelper.getDailyGoal(home));
        // 6,000 steps against a 5,000 goal is capped at 100.
        assertEquals(100, steps.getProgress());
        assertEquals(View.VISIBLE, home.findViewById(R.id.stepGoalCompleteBadge).getVisibility());
        // The goal appears in the celebration message with a thousands separator.
        String stepCelebration = home.getString(R.string.step_goal_complete_message, "5,000");
        assertEquals(1, dialogsSaying(stepCelebration));

        // Typed beyond the range: kept at the 50,000 maximum.
        chooseGoal(home, R.id.stepsGoalTextView, null, "99999", R.id.stepGoalInput, R.id.stepGoalSaveButton);
        assertEquals(50000, StepGoalHelper.getDailyGoal(home));
        // 6,000 / 50,000 = 12 percent, so the completion badge goes away.
        assertEquals(12, steps.getProgress());
        assertEquals("6,000 / 50,000 قدم", text(screen, R.id.stepsGoalTextView));
        assertEquals(View.GONE, home.findViewById(R.id.stepGoalCompleteBadge).getVisibility());
        // Typed below: raised to 2,000; met again, but today has had its celebration.
        chooseGoal(home, R.id.editStepGoalButton, null, "500", R.id.stepGoalInput, R.id.stepGoalSaveButton);
        assertEquals(2000, StepGoalHelper.getDailyGoal(home));
        assertEquals(View.VISIBLE, home.findViewById(R.id.stepGoalCompleteBadge).getVisibility());
        // The 2,000 goal is met, but the day's step celebration has already been shown, so none is
        // added.
        assertEquals(1, dialogsSaying(stepCelebration));
        assertEquals(0, dialogsSaying(home.getString(R.string.step_goal_complete_message, "2,000")));

        // Score goal: the 200 preset is met by today's 300.
        chooseGoal(home, R.id.scoreCard, 200, null, R.id.scoreGoalInput, R.id.scoreGoalSaveButton);
        assertEquals("هدف امتیاز ذخیره شد", ShadowToast.getTextOfLatestToast());
        // 300 against a 200 goal is capped at 100, while the text shows the real 300.
        assertEquals(100, score.getProgress());
        assertEquals("300 / 200 امتیاز", text(screen, R.id.scoreGoalTextView));
        assertEquals(1, dialogsSaying(home.getString(R.string.score_goal_complete_message, "200")));
        // Typed below the range: raised to 50, no second celebration today.
        chooseGoal(home, R.id.scoreGoalTextView, null, "10", R.id.scoreGoalInput, R.id.scoreGoalSaveButton);
        assertEquals(50, ScoreGoalHelper.getDailyGoal(home));
        // A goal raised to 50 is still met, yet no second score celebration is shown today.
        assertEquals(0, dialogsSaying(home.getString(R.string.score_goal_complete_message, "50")));
        // Nothing typed: refused, the goal stays.
        chooseGoal(home, R.id.scoreCard, null, "", R.id.scoreGoalInput, R.id.scoreGoalSaveButton);
        assertEquals("هدف امتیاز معتبر نیست", ShadowToast.getTextOfLatestToast());
        // An empty entry is refused with a toast and leaves the stored goal at 50.
        assertEquals(50, ScoreGoalHelper.getDailyGoal(home));
    }
}
