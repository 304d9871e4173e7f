package com.example.tarbiatbadani;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class WorkoutAPIHelperTest {

    @Test
    public void hardPhaseFeedbackPersonalisesTheNextWorkout() throws Exception {
        String user = TestSupport.registerUser("secret1", "1950-01-01");
        GameBasedWorkout listed = WorkoutAPIHelper.getWorkoutsFromAPI("seniors").get(0);
        assertEquals("seniors", listed.getCategory());
        GameBasedWorkout.WorkoutPhase phase = WorkoutAPIHelper.getWorkoutDetailsFromAPI(listed.getId(), user)
                .getPhases().get(0);
        assertTrue(phase.getPhaseId() > 0);

        // GameBasedWorkoutExecutionActivity sends "hard" through the offline queue helper.
        AtomicReference<JSONObject> reply = new AtomicReference<>();
        CountDownLatch done = new CountDownLatch(1);
        FeedbackQueueHelper.submitOrQueue(RuntimeEnvironment.getApplication(), user, listed.getId(),
                phase.getPhaseId(), "session-1", "hard", false, null,
                (success, response) -> { reply.set(response); done.countDown(); });
        assertTrue(done.await(20, TimeUnit.SECONDS));
        assertTrue(reply.get().getJSONObject("adaptation").getString("message_fa").length() > 0);

        GameBasedWorkout.WorkoutPhase next = WorkoutAPIHelper.getWorkoutDetailsFromAPI(listed.getId(), user)
                .getPhases().get(0);
        assertTrue(next.isCustomized());
        assertEquals(15, next.getRestExtraSeconds());
        assertTrue(next.getDuration() < phase.getDuration());
    }

    @Test
    public void rejectedFeedbackIsNotQueuedAndReportErrorsCarryTheServerMessage() {
        // The classic program's feedback (phase 0, local workout id) is answered, so it is delivered.
        assertNotNull(WorkoutAPIHelper.submitPhaseFeedback("nobody_here", "local_program_L1_day_1", 0,
                "s", "ok", false, "exercise:اسکوات"));
        JSONObject report = WorkoutAPIHelper.getAiReport("nobody_here", false);
        assertTrue(report.optBoolean("_error"));
        assertEquals("کاربر یافت نشد", report.optString("_api_message"));
    }
}
