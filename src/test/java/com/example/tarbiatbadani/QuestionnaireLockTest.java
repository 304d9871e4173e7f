/*
 * Checks the questionnaire lock. When the server reports BREQ3 or ESES as due, HomeActivity
 * disables its buttons and offers a dialog. Each QuestionnaireActivity submits its answers and can
 * start the next questionnaire for a result. Results travel back down the chain, and Home rechecks
 * the server and unlocks. The activities are built by hand from captured intents, and results are
 * delivered by request code. waitForHomeServerCalls is needed because Home's server calls run on
 * other threads.
 */
package com.example.tarbiatbadani;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class QuestionnaireLockTest {

    /**
     * A shared application context is used for logins, intents and permissions.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        TestSupport.online();
        // Both permissions are granted before any test, so Home runs with them already granted.
        shadowOf(app).grantPermissions(Manifest.permission.ACTIVITY_RECOGNITION, Manifest.permission.POST_NOTIFICATIONS);
    }

    @Test
    public void homeStaysLockedUntilBothQuestionnairesAreAnswered() throws Exception {
        String user = TestSupport.registerUser("secret123", "1990-01-01");
        TestSupport.logIn(app, user);
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class,
                new Intent(app, HomeActivity.class).putExtra("username", user)).setup().get();

        // The server says both are due: the buttons lock and the questionnaire dialog opens.
        TestSupport.waitUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ShadowDialog.getLatestDialog().isShowing());
        // Every listed navigation button, logout included, must be locked.
        for (int id : new int[] {R.id.profileButton, R.id.viewStatsButton, R.id.startWorkoutProgramButton,
                R.id.viewRankingButton, R.id.viewBadgesButton, R.id.logoutButton, R.id.editStepGoalButton}) {
            assertFalse(home.findViewById(id).isEnabled());
        }
        // The user reads the dialog for a moment; the recheck that onResume schedules finds it open.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Both the initial check and the scheduled recheck must settle before the dialog is used.
        waitForHomeServerCalls();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult breq3Start = shadowOf(home).getNextStartedActivityForResult();
        assertEquals("BREQ3", breq3Start.intent.getStringExtra("questionnaire_type"));

        QuestionnaireActivity breq3 = Robolectric.buildActivity(QuestionnaireActivity.class, breq3Start.intent).setup().get();
        ViewGroup questions = breq3.findViewById(R.id.questionsContainer);
        // BREQ3 renders 24 question views.
        assertEquals(24, questions.getChildCount());
        // Questions 0 to 22 are answered, and the last one (index 23) is left empty.
        for (int i = 0; i < 23; i++) answer(questions, i, 4);
        // One question left unanswered: refused, nothing is sent.
        breq3.findViewById(R.id.submitButton).performClick();
        TextView error = breq3.findViewById(R.id.errorTextView);
        assertEquals(View.VISIBLE, error.getVisibility());
        assertEquals("لطفاً به تمام سوالات پاسخ دهید.", error.getText().toString());
        // The server still reports BREQ3 as needing completion.
        assertTrue(status(user).getJSONObject("breq3").getBoolean("needs_completion"));

        answer(questions, 23, 5);
        breq3.findViewById(R.id.submitButton).performClick();
        // BREQ-3 is sent; ESES, still due, opens next.
        ShadowActivity.IntentForResult[] next = new ShadowActivity.IntentForResult[1];
        // A one-element array lets the lambda keep the captured request for later use.
        TestSupport.waitUntil(() -> (next[0] = shadowOf(breq3).getNextStartedActivityForResult()) != null);
        assertEquals("ESES", next[0].intent.getStringExtra("questionnaire_type"));

        QuestionnaireActivity eses = Robolectric.buildActivity(QuestionnaireActivity.class, next[0].intent).setup().get();
        ViewGroup esesQuestions = eses.findViewById(R.id.questionsContainer);
        assertEquals(10, esesQuestions.getChildCount());
        for (int i = 0; i < 10; i++) answer(esesQuestions, i, 2);
        eses.findViewById(R.id.submitButton).performClick();
        // ESES is the last due questionnaire, so submitting it finishes with RESULT_OK.
        TestSupport.waitUntil(eses::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(eses).getResultCode());
        // Both questionnaires are now stored, so the server no longer asks for them.
        assertFalse(status(user).getBoolean("needs_questionnaire"));

        // The results unwind to Home, which asks the server again and stays unlocked.
        // (By request code: Robolectric's receiveResult matches intents without their extras.)
        shadowOf(breq3).callOnActivityResult(next[0].requestCode, Activity.RESULT_OK, null);
        // Receiving ESES's OK makes BREQ3 finish as well.
        assertTrue(breq3.isFinishing());
        // Home receives BREQ3's own result code, which completes the chain.
        shadowOf(home).callOnActivityResult(breq3Start.requestCode, shadowOf(breq3).getResultCode(), null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        waitForHomeServerCalls();
        // Only the first dialog was ever shown, and the recheck must not open another.
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(home.findViewById(R.id.viewRankingButton).isEnabled());
        assertTrue(home.findViewById(R.id.startWorkoutProgramButton).isEnabled());
        assertTrue(home.findViewById(R.id.refreshButton).isEnabled());
    }

    // --- rules ---

    @Test
    public void withOnlyEsesDueEsesOpensAndEndsTheChain() throws Exception {
        String user = TestSupport.registerUser("secret123", "1990-01-01");
        JSONObject answers = new JSONObject();
        // Answers keyed "1" to "24" submit BREQ3 on the server directly, so only ESES stays due.
        for (int i = 1; i <= 24; i++) answers.put(String.valueOf(i), 1);
        TestSupport.post("submit_questionnaire.php", "identifier", user, "questionnaire_type", "BREQ3",
                "answers", answers.toString());
        TestSupport.logIn(app, user);
        // Home is built with no username extra and relies on the login alone.
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // Polling stops once any dialog appears.
        TestSupport.waitUntil(() -> ShadowDialog.getLatestDialog() != null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        waitForHomeServerCalls();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent start = shadowOf(home).getNextStartedActivityForResult().intent;
        assertEquals("ESES", start.getStringExtra("questionnaire_type"));

        QuestionnaireActivity eses = Robolectric.buildActivity(QuestionnaireActivity.class, start).setup().get();
        ViewGroup questions = eses.findViewById(R.id.questionsContainer);
        for (int i = 0; i < 10; i++) answer(questions, i, 4);
        eses.findViewById(R.id.submitButton).performClick();
        TestSupport.waitUntil(eses::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(eses).getResultCode());
    }

    @Test
    public void aRefusalFromTheServerIsShownAndTheScreenStays() {
        // The server reports this user as unknown, and that refusal must appear on screen.
        TestSupport.logIn(app, TestSupport.uniqueUsername());  // not known to the server
        QuestionnaireActivity eses = Robolectric.buildActivity(QuestionnaireActivity.class,
                new Intent(app, QuestionnaireActivity.class).putExtra("questionnaire_type", "ESES")).setup().get();
        ViewGroup questions = eses.findViewById(R.id.questionsContainer);
        for (int i = 0; i < 10; i++) answer(questions, i, 1);
        eses.findViewById(R.id.submitButton).performClick();
        TextView error = eses.findViewById(R.id.errorTextView);
        TestSupport.waitUntil(() -> error.getVisibility() == View.VISIBLE);
        // The server's refusal text is shown in the error view.
        assertEquals("کاربر یافت نشد", error.getText().toString());
        // After the refusal the user can submit again, and the screen stays open.
        assertTrue(eses.findViewById(R.id.submitButton).isEnabled());
        assertFalse(eses.isFinishing());
    }

    /** Clicks option {@code option} (1-based) of question {@code index}. */
    private static void answer(ViewGroup questions, int index, int option) {
        // Each question view holds a card as its first child, and the card's second child is the
        // RadioGroup.
        ViewGroup card = (ViewGroup) ((ViewGroup) questions.getChildAt(index)).getChildAt(0);
        RadioGroup group = (RadioGroup) card.getChildAt(1);
        ((RadioButton) group.getChildAt(option - 1)).performClick();
    }

    /** Waits until no thread runs HomeActivity's code (its server calls), then runs what they posted. */
    private static void waitForHomeServerCalls() {
        // Matching by name prefix also catches HomeActivity's inner and anonymous classes, for
        // example callbacks that run on worker threads.
        TestSupport.waitUntil(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> Arrays
                .stream(t.getStackTrace()).anyMatch(e -> e.getClassName().startsWith(HomeActivity.class.getName()))));
        // Results that those threads posted to the main looper run here, before the caller
        // asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Asks the server directly which questionnaires this user still has to complete.
     */
    private static JSONObject status(String user) throws Exception {
        return TestSupport.post("check_questionnaire_status.php", "identifier", user);
    }
}
