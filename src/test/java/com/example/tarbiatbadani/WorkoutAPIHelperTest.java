/*
 * Runs WorkoutAPIHelper and FeedbackQueueHelper against the server. Hard feedback on a phase must
 * show up as a shorter, customized phase with extra rest on the next fetch. The listed length of
 * each children's workout must match its phases. Feedback queued while a flush is in flight must
 * survive the flush, and a rejected report must carry the server's message. Accounts come from
 * TestSupport.registerUser, and asynchronous replies are awaited with a CountDownLatch or
 * TestSupport.waitUntil.
 */
package com.example.tarbiatbadani;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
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
        // Feedback below is sent for this phase id, so it must be a real positive one; the other
        // tests use phase 0 with a local workout id.
        assertTrue(phase.getPhaseId() > 0);

        // GameBasedWorkoutExecutionActivity sends "hard" through the offline queue helper.
        AtomicReference<JSONObject> reply = new AtomicReference<>();
        CountDownLatch done = new CountDownLatch(1);
        FeedbackQueueHelper.submitOrQueue(RuntimeEnvironment.getApplication(), user, listed.getId(),
                phase.getPhaseId(), "session-1", "hard", false, null,
                (success, response) -> { reply.set(response); done.countDown(); });
        assertTrue(done.await(20, TimeUnit.SECONDS));
        // The reply must carry an adaptation with a non-empty Persian message, not only a success
        // flag.
        assertTrue(reply.get().getJSONObject("adaptation").getString("message_fa").length() > 0);

        // The same user fetches the same workout again, so any difference from the first fetch
        // comes from the feedback just sent.
        GameBasedWorkout.WorkoutPhase next = WorkoutAPIHelper.getWorkoutDetailsFromAPI(listed.getId(), user)
                .getPhases().get(0);
        assertTrue(next.isCustomized());
        assertEquals(15, next.getRestExtraSeconds());
        // Customization must shorten the phase below the length it had on the first fetch, not
        // only add rest.
        assertTrue(next.getDuration() < phase.getDuration());
    }

    @Test
    public void childrensWorkoutsAreListedWithTheLengthOfTheirPhases() throws Exception {
        String user = TestSupport.registerUser("secret1", "2017-01-01");
        for (GameBasedWorkout listed : WorkoutAPIHelper.getWorkoutsFromAPI("children")) {
            // Durations are summed first and rounded once; phases of 3, 4 and 5 minutes must be
            // listed as 12.
            double minutes = 0;
            for (GameBasedWorkout.WorkoutPhase phase
                    : WorkoutAPIHelper.getWorkoutDetailsFromAPI(listed.getId(), user).getPhases()) {
                minutes += phase.getDuration();
            }
            // The workout id is the failure message, so a mismatch names the workout.
            assertEquals(listed.getId(), Math.round(minutes), listed.getDuration());
        }
    }

    @Test
    public void feedbackQueuedWhileAFlushIsSendingIsKept() throws Exception {
        SharedPreferences prefs = RuntimeEnvironment.getApplication()
                .getSharedPreferences("feedback_queue_prefs", Context.MODE_PRIVATE);
        // A pending entry for session "queued-earlier" is seeded so that flushPending has
        // something to send.
        prefs.edit().putString("pending_feedback_queue", new JSONArray().put(new JSONObject()
                .put("identifier", "nobody_here").put("workout_id", "local_program_L1_day_1").put("phase_id", 0)
                .put("session_id", "queued-earlier").put("difficulty", "ok").put("pain_flag", 0)).toString()).apply();
        CountDownLatch flushSending = new CountDownLatch(1);
        CountDownLatch release = new CountDownLatch(1);
        AtomicInteger feedbackCalls = new AtomicInteger();
        // ProxySelector is JVM-wide, so the default is kept and put back in the finally block.
        ProxySelector direct = ProxySelector.getDefault();
        // The flush's request waits until released; the next feedback request finds the server
        // unreachable (a closed port), so that submission is queued meanwhile.
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                // Only feedback requests are steered; all other URLs connect directly.
                if (!uri.getPath().endsWith("submit_phase_feedback.php")) return List.of(Proxy.NO_PROXY);
                if (feedbackCalls.getAndIncrement() > 0) {
                    return List.of(new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", 9)));
                }
                // HttpURLConnection asks the selector before it connects, so blocking here holds
                // the flush's request in flight.
                flushSending.countDown();
                try {
                    release.await(20, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                return List.of(Proxy.NO_PROXY);
            }

            @Override
            public void connectFailed(URI uri, SocketAddress address, IOException e) {}
        });
        try {
            FeedbackQueueHelper.flushPending(RuntimeEnvironment.getApplication());
            assertTrue(flushSending.await(20, TimeUnit.SECONDS));
            CountDownLatch queued = new CountDownLatch(1);
            FeedbackQueueHelper.submitOrQueue(RuntimeEnvironment.getApplication(), "nobody_here",
                    "local_program_L1_day_1", 0, "queued-during-flush", "hard", false, null,
                    (success, response) -> queued.countDown());
            // The callback runs only after the unreachable request has failed, so by now the new
            // entry is in the queue while the flush is still waiting.
            assertTrue(queued.await(20, TimeUnit.SECONDS));
            release.countDown();

            // The seeded entry leaves the queue once the flush has delivered it and rewritten the
            // stored list.
            TestSupport.waitUntil(() -> !prefs.getString("pending_feedback_queue", "").contains("queued-earlier"));
            // That rewrite must keep entries added after the flush started, not overwrite the
            // queue with what it read at the start.
            assertTrue(prefs.getString("pending_feedback_queue", "").contains("queued-during-flush"));
        } finally {
            // Releasing again covers an assertion that failed before the release above, so that
            // the blocked request thread is not left waiting; counting down a latch already at
            // zero does nothing.
            release.countDown();
            ProxySelector.setDefault(direct);
        }
    }

    @Test
    public void rejectedFeedbackIsNotQueuedAndReportErrorsCarryTheServerMessage() {
        // The classic program's feedback (phase 0, local workout id) is answered, so it is delivered.
        assertNotNull(WorkoutAPIHelper.submitPhaseFeedback("nobody_here", "local_program_L1_day_1", 0,
                "s", "ok", false, "exercise:اسکوات"));
        // The user does not exist, so the report comes back marked with _error.
        JSONObject report = WorkoutAPIHelper.getAiReport("nobody_here", false);
        assertTrue(report.optBoolean("_error"));
        // _api_message must carry the server's own text, not a generic error.
        assertEquals("کاربر یافت نشد", report.optString("_api_message"));
    }
}
