package com.example.tarbiatbadani;

import android.net.Uri;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Blocking calls to the workout backend (the host of save_workout.php). Call them from a worker
 * thread. Replies are {"status":"success"|"error","message":...,<payload>}.
 */
public final class WorkoutAPIHelper {

    private static final String TAG = "WorkoutAPIHelper";
    private static final String HOST = "https://fitness-app.example";
    private static final String BASE_URL = HOST + "/api/";
    private static final int CONNECT_TIMEOUT_MS = 15000;
    private static final int READ_TIMEOUT_MS = 15000;
    // The execution screen waits up to 120 s for the post-workout analysis.
    private static final int ANALYSIS_READ_TIMEOUT_MS = 100000;
    private static final int REPORT_READ_TIMEOUT_MS = 60000;

    private WorkoutAPIHelper() {}

    /** Catalogue of "children" or "seniors", in server order. */
    public static List<GameBasedWorkout> getWorkoutsFromAPI(String category) throws Exception {
        Uri.Builder params = new Uri.Builder().appendQueryParameter("category", category);
        JSONObject root = parse(send("GET", BASE_URL + "get_workouts.php", params, READ_TIMEOUT_MS));
        List<GameBasedWorkout> workouts = new ArrayList<>();
        if (!isSuccess(root)) {
            Log.e(TAG, "get_workouts: " + root.optString("message"));
            return workouts;
        }
        JSONArray items = root.optJSONArray("workouts");
        for (int i = 0; items != null && i < items.length(); i++) {
            workouts.add(parseWorkout(items.getJSONObject(i)));
        }
        return workouts;
    }

    /**
     * One workout with its phases, personalised for the user by the server. Null when the server
     * does not know it. Connection failures throw with "timeout" or "network" in the message,
     * which the execution screen turns into its error texts.
     */
    public static GameBasedWorkout getWorkoutDetailsFromAPI(String workoutId, String userIdentifier) throws Exception {
        Uri.Builder params = new Uri.Builder().appendQueryParameter("workout_id", workoutId);
        if (userIdentifier != null) params.appendQueryParameter("identifier", userIdentifier);
        JSONObject root = parse(send("GET", BASE_URL + "get_workout_details.php", params, READ_TIMEOUT_MS));
        JSONObject o = isSuccess(root) ? root.optJSONObject("workout") : null;
        if (o == null) {
            Log.e(TAG, "get_workout_details: " + root.optString("message"));
            return null;
        }
        GameBasedWorkout workout = parseWorkout(o);
        JSONArray phases = o.optJSONArray("phases");
        for (int i = 0; phases != null && i < phases.length(); i++) {
            workout.addPhase(parsePhase(phases.getJSONObject(i)));
        }
        return workout;
    }

    /** The recommendation object itself; null on any failure. currentWorkoutId may be null. */
    public static JSONObject getWorkoutRecommendation(String identifier, String currentWorkoutId) {
        try {
            Uri.Builder params = new Uri.Builder().appendQueryParameter("identifier", identifier);
            if (currentWorkoutId != null) params.appendQueryParameter("current_workout_id", currentWorkoutId);
            JSONObject root = parse(send("GET", BASE_URL + "get_workout_recommendation.php", params, READ_TIMEOUT_MS));
            return isSuccess(root) ? root.optJSONObject("recommendation") : null;
        } catch (Exception e) {
            Log.e(TAG, "get_workout_recommendation: " + e.getMessage());
            return null;
        }
    }

    /**
     * The whole reply. Null only when the feedback was not delivered (no connection, timeout, 5xx
     * or a body that is not JSON), so FeedbackQueueHelper queues it; a 4xx rejection is returned,
     * because sending it again would not help. phaseId 0 (the classic program) is sent as is.
     */
    public static JSONObject submitPhaseFeedback(String identifier, String workoutId, int phaseId, String sessionId,
                                                 String difficulty, boolean painFlag, String notes) {
        try {
            Uri.Builder params = new Uri.Builder()
                    .appendQueryParameter("identifier", identifier)
                    .appendQueryParameter("workout_id", workoutId)
                    .appendQueryParameter("phase_id", String.valueOf(phaseId))
                    .appendQueryParameter("session_id", sessionId)
                    .appendQueryParameter("difficulty", difficulty)
                    .appendQueryParameter("pain_flag", painFlag ? "1" : "0");
            if (notes != null) params.appendQueryParameter("notes", notes);
            Reply reply = send("POST", BASE_URL + "submit_phase_feedback.php", params, READ_TIMEOUT_MS);
            if (reply.code >= 500) {
                Log.e(TAG, "submit_phase_feedback: HTTP " + reply.code);
                return null;
            }
            return parse(reply);
        } catch (Exception e) {
            Log.e(TAG, "submit_phase_feedback: " + e.getMessage());
            return null;
        }
    }

    /**
     * The whole reply of the post-workout analysis, error replies included. gender is left out
     * when null.
     */
    public static JSONObject postWorkoutAiAnalysis(String identifier, String workoutId, String sessionId,
                                                   double heightCm, double weightKg, String gender, int age) throws Exception {
        Uri.Builder params = new Uri.Builder()
                .appendQueryParameter("identifier", identifier)
                .appendQueryParameter("workout_id", workoutId)
                .appendQueryParameter("session_id", sessionId)
                .appendQueryParameter("height_cm", String.valueOf(heightCm))
                .appendQueryParameter("weight_kg", String.valueOf(weightKg))
                .appendQueryParameter("age", String.valueOf(age));
        if (gender != null) params.appendQueryParameter("gender", gender);
        return parse(send("POST", BASE_URL + "workout_ai_analysis.php", params, ANALYSIS_READ_TIMEOUT_MS));
    }

    /**
     * The weekly report object; {"_error":true,"_api_message":...} when the server answers with an
     * error; null when it cannot be reached or its reply is not JSON.
     */
    public static JSONObject getAiReport(String identifier, boolean refresh) {
        try {
            Uri.Builder params = new Uri.Builder()
                    .appendQueryParameter("identifier", identifier)
                    .appendQueryParameter("refresh", refresh ? "1" : "0");
            JSONObject root = parse(send("GET", BASE_URL + "get_ai_report.php", params, REPORT_READ_TIMEOUT_MS));
            if (!isSuccess(root)) {
                JSONObject error = new JSONObject();
                error.put("_error", true);
                error.put("_api_message", root.optString("message", "خطا در دریافت گزارش"));
                return error;
            }
            return root.optJSONObject("report");
        } catch (Exception e) {
            Log.e(TAG, "get_ai_report: " + e.getMessage());
            return null;
        }
    }

    // ── JSON to model ──────────────────────────────────────────────────────────

    private static GameBasedWorkout parseWorkout(JSONObject o) {
        String id = optText(o, "workout_id", "");
        String category = optText(o, "category", null);
        if (category == null) {
            // The catalogue ids carry the category.
            category = id.startsWith("child_") ? "children" : id.startsWith("senior_") ? "seniors" : "";
        }
        return new GameBasedWorkout(id,
                optText(o, "name", ""),
                category,
                o.optInt("duration", 0),
                // The list adapters switch on intensity, so it is never null.
                optText(o, "intensity", "medium"),
                o.optInt("rpe_min", 0),
                o.optInt("rpe_max", 0),
                optText(o, "description", ""),
                optText(o, "gamification_feature", ""),
                optText(o, "icon_name", null),
                absoluteUrl(optText(o, "background_music_url", null)),
                optText(o, "background_music_name", null));
    }

    private static GameBasedWorkout.WorkoutPhase parsePhase(JSONObject p) throws Exception {
        GameBasedWorkout.WorkoutPhase phase = new GameBasedWorkout.WorkoutPhase(
                optText(p, "name", null),
                p.optDouble("duration", 0),
                optText(p, "description", null),
                absoluteUrl(optText(p, "image_url", null)),
                optText(p, "image_name", null),
                optText(p, "exercise_type", null),
                optText(p, "instructions", null),
                absoluteUrl(optText(p, "background_music_url", null)),
                optText(p, "background_music_name", null));
        phase.setPhaseId(p.optInt("phase_id", 0));
        phase.setPhaseType(optText(p, "phase_type", "exercise"));
        phase.setRestExtraSeconds(p.optInt("rest_extra_seconds", 0));
        phase.setCustomized(p.optBoolean("customized", false));

        List<GameBasedWorkout.WorkoutPhase.PhaseImage> images = new ArrayList<>();
        JSONArray items = p.optJSONArray("images");
        for (int i = 0; items != null && i < items.length(); i++) {
            JSONObject img = items.getJSONObject(i);
            String url = absoluteUrl(optText(img, "image_url", null));
            // The first image stands in for the phase's single image, so one without a URL is left out.
            if (url == null) continue;
            images.add(new GameBasedWorkout.WorkoutPhase.PhaseImage(img.optInt("id", 0), url,
                    optText(img, "image_name", null), img.optInt("image_order", i + 1)));
        }
        Collections.sort(images, (a, b) -> Integer.compare(a.getImageOrder(), b.getImageOrder()));
        phase.setImages(images);
        return phase;
    }

    /** Missing, JSON null, "" and "null" all give fallback (org.json would return the text "null"). */
    private static String optText(JSONObject o, String key, String fallback) {
        if (o.isNull(key)) return fallback;
        String s = o.optString(key, "").trim();
        return s.isEmpty() || s.equals("null") ? fallback : s;
    }

    /** Paths from the server are made absolute on its host; null stays null. */
    private static String absoluteUrl(String path) {
        if (path == null || path.startsWith("http")) return path;
        return HOST + (path.startsWith("/") ? "" : "/") + path;
    }

    // ── HTTP ───────────────────────────────────────────────────────────────────

    static final class Reply {
        final int code;
        final String body;

        Reply(int code, String body) {
            this.code = code;
            this.body = body;
        }
    }

    private static boolean isSuccess(JSONObject root) {
        return "success".equalsIgnoreCase(root.optString("status", ""));
    }

    private static JSONObject parse(Reply reply) throws Exception {
        return new JSONObject(reply.body);
    }

    /**
     * GET sends params in the query string, POST as a form body. A non-2xx body is read from the
     * error stream. Connection failures are rethrown with "timeout" or "network" in the message.
     * The account screens use it for their profile-service requests too.
     */
    static Reply send(String method, String url, Uri.Builder params, int readTimeoutMs) throws Exception {
        String query = params.build().getEncodedQuery();
        String address = url;
        if ("GET".equals(method) && query != null) address += "?" + query;
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(address).openConnection();
            conn.setRequestMethod(method);
            conn.setDoInput(true);
            conn.setConnectTimeout(CONNECT_TIMEOUT_MS);
            conn.setReadTimeout(readTimeoutMs);
            conn.setUseCaches(false);
            conn.setRequestProperty("Accept", "application/json");
            conn.setRequestProperty("User-Agent", "TarbiatBadani/1.0 (Android)");
            if ("POST".equals(method)) {
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                try (OutputStream os = conn.getOutputStream()) {
                    os.write((query != null ? query : "").getBytes("UTF-8"));
                }
            }

            int code = conn.getResponseCode();
            InputStream is = (code >= 200 && code < 300) ? conn.getInputStream() : conn.getErrorStream();
            StringBuilder sb = new StringBuilder();
            if (is != null) {
                BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
                String line;
                while ((line = reader.readLine()) != null) sb.append(line);
                reader.close();
            }
            return new Reply(code, sb.toString());
        } catch (SocketTimeoutException e) {
            throw new Exception("timeout: " + url, e);
        } catch (IOException e) {
            throw new Exception("network error: " + url + ": " + e.getMessage(), e);
        } finally {
            if (conn != null) conn.disconnect();
        }
    }
}
