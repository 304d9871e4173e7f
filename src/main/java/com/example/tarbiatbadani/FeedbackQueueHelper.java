package com.example.tarbiatbadani;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Queues workout-feedback payloads in SharedPreferences when they cannot be
 * delivered and flushes the queue on request.
 */
public final class FeedbackQueueHelper {

    private static final String TAG          = "FeedbackQueueHelper";
    private static final String PREFS_NAME   = "feedback_queue_prefs";
    private static final String KEY_QUEUE    = "pending_feedback_queue";

    // Maximum number of items to keep in the queue to avoid unbounded growth
    private static final int MAX_QUEUE_SIZE  = 100;

    private FeedbackQueueHelper() {}

    // ── Public API ─────────────────────────────────────────────────────────────

    /**
     * Submit feedback for {@code identifier} / {@code workoutId} / {@code phaseId}.
     * If the network call fails the payload is saved to the local queue so it can
     * be retried later.
     *
     * @param context         Activity or application context.
     * @param identifier      User identifier.
     * @param workoutId       Workout ID.
     * @param phaseId         Phase ID.
     * @param sessionId       ID that links feedback to a workout session.
     * @param difficulty      Reported difficulty.
     * @param painFlag        Whether the user reported pain.
     * @param notes           Optional free-text notes (nullable).
     * @param callback        Called with the submit result; on the UI thread when
     *                        {@code context} is an Activity.
     */
    public static void submitOrQueue(Context context, String identifier,
                                     String workoutId, int phaseId, String sessionId,
                                     String difficulty, boolean painFlag, String notes,
                                     SubmitCallback callback) {

        // The network call runs off the caller's thread, so this method returns before the request
        // finishes.
        new Thread(() -> {
            JSONObject response = WorkoutAPIHelper.submitPhaseFeedback(
                    identifier, workoutId, phaseId, sessionId, difficulty, painFlag, notes);

            // Any non-null response counts as delivered; only null causes queueing.
            boolean success = response != null;

            // Queuing completes before the callback is invoked.
            if (!success) {
                // Enqueue for retry
                enqueue(context, identifier, workoutId, phaseId, sessionId,
                        difficulty, painFlag, notes);
            }

            if (callback != null) {
                // With a non-Activity context the callback runs on this background thread, not the
                // UI thread.
                if (context instanceof Activity) {
                    ((Activity) context).runOnUiThread(
                            () -> callback.onResult(success, response));
                } else {
                    callback.onResult(success, response);
                }
            }
        }).start();
    }

    /**
     * Attempt to flush all locally queued feedback items to the API on a
     * background thread. Items that still fail stay in the queue.
     */
    public static void flushPending(Context context) {
        // A null context returns before any thread starts.
        if (context == null) return;

        new Thread(() -> {
            SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            JSONArray queue = readQueue(prefs);

            // An empty queue returns without rewriting the stored value.
            if (queue.length() == 0) return;

            JSONArray remaining = new JSONArray();

            for (int i = 0; i < queue.length(); i++) {
                try {
                    JSONObject item = queue.getJSONObject(i);
                    // Field names must match those written by enqueue. pain_flag is stored as 1 or
                    // 0, and notes is absent when it was null, so optString returns null for it.
                    JSONObject result = WorkoutAPIHelper.submitPhaseFeedback(
                            item.getString("identifier"),
                            item.getString("workout_id"),
                            item.getInt("phase_id"),
                            item.getString("session_id"),
                            item.getString("difficulty"),
                            item.optInt("pain_flag", 0) == 1,
                            item.optString("notes", null));

                    if (result == null) {
                        // Still failing — keep for next retry
                        remaining.put(item);
                    }
                } catch (Exception e) {
                    Log.e(TAG, "flush item error: " + e.getMessage());
                    // Items that throw are kept for a later flush. An element that is not an
                    // object throws again here and is dropped.
                    try { remaining.put(queue.getJSONObject(i)); } catch (Exception ignored) {}
                }
            }

            // The stored queue is replaced by the items still pending, followed by any that enqueue
            // added while this flush was sending. Both hold the class lock while they rewrite it.
            synchronized (FeedbackQueueHelper.class) {
                JSONArray stored = readQueue(prefs);
                for (int i = queue.length(); i < stored.length(); i++) {
                    remaining.put(stored.opt(i));
                }
                prefs.edit().putString(KEY_QUEUE, remaining.toString()).apply();
            }

            if (remaining.length() < queue.length()) {
                Log.d(TAG, "Flushed " + (queue.length() - remaining.length()) + " pending feedback item(s)");
            }
        }).start();
    }

    // ── Private helpers ────────────────────────────────────────────────────────

    /** The stored queue. Stored JSON that cannot be parsed is treated as an empty queue. */
    private static JSONArray readQueue(SharedPreferences prefs) {
        try {
            return new JSONArray(prefs.getString(KEY_QUEUE, "[]"));
        } catch (Exception e) {
            return new JSONArray();
        }
    }

    private static synchronized void enqueue(Context context, String identifier,
                                String workoutId, int phaseId, String sessionId,
                                String difficulty, boolean painFlag, String notes) {
        // Failures are only logged; the caller is not told the item was not queued.
        try {
            SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            JSONArray queue = readQueue(prefs);

            JSONObject item = new JSONObject();
            item.put("identifier", identifier);
            item.put("workout_id",  workoutId);
            item.put("phase_id", phaseId);
            item.put("session_id",  sessionId);
            item.put("difficulty",  difficulty);
            item.put("pain_flag",   painFlag ? 1 : 0);
            if (notes != null) item.put("notes", notes);
            item.put("queued_at", System.currentTimeMillis());

            queue.put(item);

            // Trim to max size (remove oldest first)
            while (queue.length() > MAX_QUEUE_SIZE) {
                // Each pass copies everything except index 0. Since one item is added per call,
                // the loop runs at most once and drops the oldest entry when the count reaches
                // 101.
                JSONArray trimmed = new JSONArray();
                for (int i = 1; i < queue.length(); i++) trimmed.put(queue.get(i));
                queue = trimmed;
            }

            prefs.edit().putString(KEY_QUEUE, queue.toString()).apply();
            Log.d(TAG, "Queued feedback for workout=" + workoutId + " phase=" + phaseId);

        } catch (Exception e) {
            Log.e(TAG, "enqueue error: " + e.getMessage());
        }
    }

    // ── Callback interface ─────────────────────────────────────────────────────

    public interface SubmitCallback {
        /**
         * responseBody is null whenever success is false.
         */
        void onResult(boolean success, JSONObject responseBody);
    }
}
