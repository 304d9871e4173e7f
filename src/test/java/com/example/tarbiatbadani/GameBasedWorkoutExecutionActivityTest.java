/*
 * Runs the game-based workout screen end to end under Robolectric: phase timers, pause, skip,
 * per-phase feedback and its extra rest, the end summary, badges and analysis, and how a saved
 * result shows on the home, badges and ranking screens. The static helpers are shared: start opens
 * a workout with the extras the list uses and waits until it runs, advance moves the main looper
 * clock, feedbackDialog finds the showing feedback dialog, and skipToTheEnd clicks through the
 * remaining phases. Time passes only when the looper is idled, so each check depends on how many
 * milliseconds were advanced before it. Further tests cover an incomplete profile, leaving during
 * extra rest, and feedback queued offline then sent on the next open.
 */
package com.example.tarbiatbadani;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.InetSocketAddress;
import java.net.ProxySelector;
import java.time.Duration;
import java.time.LocalDate;

@RunWith(RobolectricTestRunner.class)
public class GameBasedWorkoutExecutionActivityTest {

    @Before
    public void setUp() {
        TestSupport.online();
    }

    /** Opens the workout as the list does, and waits until its first phase runs. */
    static GameBasedWorkoutExecutionActivity start(String workoutId, String workoutName) {
        // These are the same two extras the list screen puts on its start intent, as the list test
        // checks.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), GameBasedWorkoutExecutionActivity.class)
                .putExtra("workout_id", workoutId).putExtra("workout_name", workoutName);
        GameBasedWorkoutExecutionActivity activity =
                Robolectric.buildActivity(GameBasedWorkoutExecutionActivity.class, intent).setup().visible().get();
        // The name view can be missing or still empty when setup returns, so the check tests for
        // null before comparing text.
        TestSupport.waitUntil(() -> activity.findViewById(R.id.workoutNameTextView) != null
                && text(activity, R.id.workoutNameTextView).equals(workoutName));
        // Another 500 ms of clock lets the first phase begin before callers read the phase views.
        advance(500);
        return activity;
    }

    static void advance(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    static String text(GameBasedWorkoutExecutionActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The phase feedback dialog, when it is showing. */
    static Dialog feedbackDialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        // The latest dialog may be the badge dialog or one already dismissed; only a showing
        // dialog holding the feedback OK button is returned, otherwise null.
        return d != null && d.isShowing() && d.findViewById(R.id.feedbackOkButton) != null ? d : null;
    }

    /** Skips every phase from the current one on, answering "ok" where feedback is asked. */
    static void skipToTheEnd(GameBasedWorkoutExecutionActivity activity) {
        // The loop stops once skip is hidden, which the end screen does; the first test shows that
        // answering "ok" runs on through every phase.
        while (activity.findViewById(R.id.skipButton).getVisibility() == View.VISIBLE) {
            activity.findViewById(R.id.skipButton).performClick();
            // Rest phases ask no feedback, so the dialog is looked up and only answered when
            // present.
            if (feedbackDialog() != null) feedbackDialog().findViewById(R.id.feedbackOkButton).performClick();
            // 600 ms lets the next phase appear before the skip button is checked again.
            advance(600);
        }
    }

    @Test
    public void childRunsWorkoutWithTimersPauseSkipFeedbackSummaryBadgesAndAnalysis() throws Exception {
        // An eight-year-old gets the children's list, which holds child_6.
        GameBasedWorkoutListActivityTest.userBornOn(LocalDate.now().minusYears(8));
        GameBasedWorkoutExecutionActivity activity = start("child_6", "قهرمانان آتشنشان");

        // Phase 1 of 9, one minute: the timer runs with the clock, stops while paused.
        assertEquals("دویدن درجا", text(activity, R.id.phaseNameTextView));
        assertEquals("مرحله 1 از 9", text(activity, R.id.phaseProgressTextView));
        // Thirty seconds is half of the one-minute first phase.
        advance(30000);
        String timer = text(activity, R.id.timerTextView);
        String remaining = text(activity, R.id.totalTimeRemainingTextView);
        activity.findViewById(R.id.pauseButton).performClick();
        // A paused minute would have ended the phase, yet the timer text stays the same and no
        // feedback dialog opens.
        advance(60000);
        assertEquals(timer, text(activity, R.id.timerTextView));
        assertEquals(null, feedbackDialog());
        activity.findViewById(R.id.pauseButton).performClick();
        advance(10000);
        // Running again moves both the phase timer and the whole-workout remaining time.
        assertFalse(timer.equals(text(activity, R.id.timerTextView)));
        assertFalse(remaining.equals(text(activity, R.id.totalTimeRemainingTextView)));
        // Running time is now 30 s before the pause plus 10 s and 25 s after it, 65 s in all, past
        // the 60 s phase.
        advance(25000);

        // The phase ran out: 100 points and the feedback question; "hard" gives 15 s more rest.
        assertEquals("100 امتیاز", text(activity, R.id.scoreTextView));
        Dialog feedback = feedbackDialog();
        assertEquals("دویدن درجا", ((TextView) feedback.findViewById(R.id.feedbackSubtitleTextView)).getText().toString());
        feedback.findViewById(R.id.feedbackHardButton).performClick();
        TestSupport.waitUntil(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).contains("ثانیه استراحت بیشتر"));
        // During the 15 s of extra rest the first phase's name is still shown; one more second
        // brings in phase 2.
        advance(15000);
        assertEquals("دویدن درجا", text(activity, R.id.phaseNameTextView));
        advance(1000);
        assertEquals("حرکات کششی", text(activity, R.id.phaseNameTextView));

        // The other eight are skipped (50 points each); the last one, a rest, asks no feedback.
        skipToTheEnd(activity);
        // Score is 100 for the completed first phase plus 8 skipped phases at 50 each: 100 + 400 =
        // 500.
        assertEquals("🎉 تبریک! تمرین تمام شد", text(activity, R.id.phaseNameTextView));
        String summary = text(activity, R.id.phaseDescriptionTextView);
        assertTrue(summary, summary.startsWith("شما 500 امتیاز کسب کردید!"));
        // Skipped phases still count as done, so all 9 of 9 are listed.
        assertTrue(summary, summary.contains("مراحل تکمیل شده: 9 از 9"));

        // Saved on the server: its first badges come back and are shown.
        TestSupport.waitUntil(() -> ShadowDialog.getLatestDialog().findViewById(R.id.badgesContainer) != null);
        // The badge dialog opens once the save answers; a new user's first two badges come back in
        // this order.
        Dialog badges = ShadowDialog.getLatestDialog();
        ViewGroup rows = badges.findViewById(R.id.badgesContainer);
        assertEquals(2, rows.getChildCount());
        assertEquals("اولین قدم", ((TextView) rows.getChildAt(0).findViewById(R.id.badgeName)).getText().toString());
        assertEquals("امتیازگیر", ((TextView) rows.getChildAt(1).findViewById(R.id.badgeName)).getText().toString());
        // Closing the badges leaves the finish button to wait for the analysis, which the next
        // wait polls for.
        badges.findViewById(R.id.closeButton).performClick();

        // The analysis comes back with the feedback given, then the screen may be left.
        TestSupport.waitUntil(() -> activity.findViewById(R.id.finishButton).isEnabled());
        // The analysis replaces the summary in the description view, counts the one "hard" answer
        // and drops the waiting text.
        String analysis = text(activity, R.id.phaseDescriptionTextView);
        assertTrue(analysis, analysis.contains("📋 خلاصه تمرین امروز:"));
        assertTrue(analysis, analysis.contains("سخت 1"));
        assertFalse(analysis, analysis.contains("لطفاً صبر کنید"));
        activity.findViewById(R.id.finishButton).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void savedWorkoutShowsInHomeStatsBadgesAndRanking() throws Exception {
        // At 65 the user is a senior, and senior_3 has 8 phases.
        LocalDate birthDate = LocalDate.now().minusYears(65);
        String user = GameBasedWorkoutListActivityTest.userBornOn(birthDate);
        TestSupport.completeQuestionnaires(user);
        GameBasedWorkoutExecutionActivity activity = start("senior_3", "تعادل طلایی");
        // Every phase is skipped, so the session scores 8 × 50 = 400.
        skipToTheEnd(activity);
        // The badge dialog only opens after the session is saved, so the other screens can now
        // read it.
        TestSupport.waitUntil(() -> ShadowDialog.getLatestDialog().findViewById(R.id.badgesContainer) != null);

        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // A freshly built home screen loads the saved day: one workout today and 400 in total.
        TestSupport.waitUntil(() -> ((TextView) home.findViewById(R.id.todayWorkoutsCountTextView)).getText().toString().equals("1"));
        assertEquals("امتیاز کل: 400", ((TextView) home.findViewById(R.id.totalScoreTextView)).getText().toString());

        BadgesActivity badges = Robolectric.buildActivity(BadgesActivity.class).setup().get();
        TextView earned = badges.findViewById(R.id.statsTextView);
        TestSupport.waitUntil(() -> earned.getText().toString().equals("شما 1 از 12 نشان را دریافت کرده\u200cاید"));

        // Stored by the profile and workout-list screens once they have loaded the profile.
        RuntimeEnvironment.getApplication().getSharedPreferences("login_prefs", Context.MODE_PRIVATE).edit()
                .putString("birth_date", birthDate.toString()).apply();
        RankingActivity ranking = Robolectric.buildActivity(RankingActivity.class).setup().get();
        TextView mine = ranking.findViewById(R.id.currentUserRankTextView);
        // The current user's ranking row ends with the saved score and the one workout.
        TestSupport.waitUntil(() -> mine.getText().toString().endsWith("| امتیاز: 400 | تمرینات: 1"));
    }

    @Test
    public void incompleteProfileKeepsTheWorkoutClosed() throws Exception {
        // Registered with only a birth date, so height and weight are missing.
        String user = TestSupport.registerUser("secret1", LocalDate.now().minusYears(8).toString());
        TestSupport.logIn(RuntimeEnvironment.getApplication(), user);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), GameBasedWorkoutExecutionActivity.class)
                .putExtra("workout_id", "child_6").putExtra("workout_name", "قهرمانان آتشنشان");
        GameBasedWorkoutExecutionActivity activity =
                Robolectric.buildActivity(GameBasedWorkoutExecutionActivity.class, intent).setup().get();
        // Instead of running, the screen finishes itself once the profile check fails.
        TestSupport.waitUntil(activity::isFinishing);
        // Idling lets the toast posted with the finish appear before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("برای شروع تمرین، این موارد را در پروفایل تکمیل کنید:\n• قد\n• وزن",
                ShadowToast.getTextOfLatestToast());
        // The workout name view never exists, so the workout layout was never shown.
        assertEquals(null, activity.findViewById(R.id.workoutNameTextView));
    }

    @Test
    public void leavingDuringTheExtraRestStartsNoFurtherPhase() throws Exception {
        // A 70-year-old gets the senior list, where senior_3 has 8 phases.
        GameBasedWorkoutListActivityTest.userBornOn(LocalDate.now().minusYears(70));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), GameBasedWorkoutExecutionActivity.class)
                .putExtra("workout_id", "senior_3").putExtra("workout_name", "تعادل طلایی");
        ActivityController<GameBasedWorkoutExecutionActivity> controller =
                Robolectric.buildActivity(GameBasedWorkoutExecutionActivity.class, intent).setup().visible();
        GameBasedWorkoutExecutionActivity activity = controller.get();
        // The controller is kept here instead of using start, because the screen must be paused,
        // stopped and destroyed later.
        TestSupport.waitAdvancing(() -> activity.findViewById(R.id.skipButton) != null
                && activity.findViewById(R.id.skipButton).getVisibility() == View.VISIBLE);
        assertEquals("مرحله 1 از 8", text(activity, R.id.phaseProgressTextView));
        activity.findViewById(R.id.skipButton).performClick();
        // A "pain" answer brings 30 s of extra rest before phase 2.
        feedbackDialog().findViewById(R.id.feedbackPainButton).performClick();
        // The screen is left and destroyed during the 30 s extra rest; phase 2 never starts.
        advance(10000);
        // The screen is torn down 10 s into that rest.
        controller.pause().stop().destroy();
        advance(30000);
        // Thirty more seconds pass the point where phase 2 would start, yet progress still reads
        // phase 1, so destroying the screen cancels the pending phase.
        assertEquals("مرحله 1 از 8", text(activity, R.id.phaseProgressTextView));
    }

    @Test
    public void skipIsOffDuringTheExtraRestSoNoPhaseIsCountedUnseen() throws Exception {
        GameBasedWorkoutListActivityTest.userBornOn(LocalDate.now().minusYears(70));
        GameBasedWorkoutExecutionActivity activity = start("senior_3", "تعادل طلایی");
        activity.findViewById(R.id.skipButton).performClick();
        feedbackDialog().findViewById(R.id.feedbackPainButton).performClick();
        // Pain: 30 s more rest before phase 2; the finished phase's skip button is not offered meanwhile.
        advance(20000);
        // Twenty seconds into the 30 s rest the skip button stays gone, so no phase can be skipped
        // unseen.
        assertEquals(View.GONE, activity.findViewById(R.id.skipButton).getVisibility());
        // 20 s + 10.3 s takes the clock just past the 30 s rest.
        advance(10300);
        assertEquals("آماده شدن", text(activity, R.id.phaseNameTextView));
        assertEquals("مرحله 2 از 8", text(activity, R.id.phaseProgressTextView));
        // 50 points come only from the skipped first phase.
        assertEquals("50 امتیاز", text(activity, R.id.scoreTextView));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.skipButton).getVisibility());
    }

    @Test
    public void feedbackGivenOfflineIsQueuedAndSentWhenTheScreenOpensAgain() throws Exception {
        String user = GameBasedWorkoutListActivityTest.userBornOn(LocalDate.now().minusYears(9));
        SharedPreferences queue = RuntimeEnvironment.getApplication()
                .getSharedPreferences("feedback_queue_prefs", Context.MODE_PRIVATE);
        GameBasedWorkoutExecutionActivity first = start("child_6", "قهرمانان آتشنشان");
        ProxySelector direct = ProxySelector.getDefault();
        // The server can't be reached: every connection goes to a closed port.
        ProxySelector.setDefault(ProxySelector.of(new InetSocketAddress("127.0.0.1", 9)));
        try {
            first.findViewById(R.id.skipButton).performClick();
            feedbackDialog().findViewById(R.id.feedbackPainButton).performClick();
            // The failed send leaves the pain answer in the JSON queue stored in preferences.
            TestSupport.waitUntil(() -> queue.getString("pending_feedback_queue", "[]").contains("\"pain\""));
        } finally {
            // Restored in finally so later steps and tests reach the server even if the wait
            // fails.
            ProxySelector.setDefault(direct);
        }
        first.findViewById(R.id.backButton).performClick();
        assertTrue(first.isFinishing());
        // The server has counted no pain feedback yet.
        assertEquals(0, painReported(user));

        start("child_6", "قهرمانان آتشنشان");
        // Opening the screen again sends the queue, which then reads as an empty JSON array, and
        // the server counts one.
        TestSupport.waitUntil(() -> queue.getString("pending_feedback_queue", "[]").equals("[]"));
        assertEquals(1, painReported(user));
    }

    private static int painReported(String user) throws Exception {
        // Reads the server report for the user and returns its pain feedback count from the
        // metrics object.
        return TestSupport.post("get_ai_report.php", "identifier", user).getJSONObject("report")
                .getJSONObject("metrics").getInt("pain_feedback_count");
    }
}
