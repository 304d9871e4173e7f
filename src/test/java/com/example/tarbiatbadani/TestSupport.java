package com.example.tarbiatbadani;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Looper;
import android.view.View;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.LocalDate;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

/** Shared by the tests: waiting for the app's worker threads, and accounts on the replacement server. */
final class TestSupport {

    private static final AtomicInteger COUNTER = new AtomicInteger();

    private TestSupport() {}

    /** Runs the main looper until the condition holds; the app's network threads post back to it. */
    static void waitUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
        fail("condition not met in time");
    }

    /** A username that no other test of this JVM has used (the server keeps its users for the run). */
    static String uniqueUsername() {
        return "user" + System.nanoTime() % 1000000 + "_" + COUNTER.incrementAndGet();
    }

    /** An 11-digit phone number starting with 09 that no other test of this JVM has used. */
    static String uniquePhone() {
        return String.format("09%09d", (System.nanoTime() / 1000 + COUNTER.incrementAndGet()) % 1000000000L);
    }

    /** Registers an account on the server directly; the app's own register screen has its own test. */
    static String registerUser(String password, String birthDate) throws Exception {
        String username = uniqueUsername();
        JSONObject reply = post("register.php", "username", username, "phone_number", uniquePhone(),
                "birth_date", birthDate, "password", password, "confirm_password", password);
        if (!"success".equals(reply.optString("status"))) fail("register failed: " + reply);
        return username;
    }

    /**
     * Gives the device a validated network, as a phone online would have; Robolectric's default
     * network is not validated, so NetworkStatusMonitor would show its offline dialog on every screen.
     */
    static void online() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
    }

    /** Marks the user as logged in, as MainActivity does after a successful login. */
    static void logIn(Context context, String username) {
        UserIdentifierHelper.saveIdentifier(context, username);
        context.getSharedPreferences("login_prefs", Context.MODE_PRIVATE).edit()
                .putBoolean("is_logged_in", true).apply();
    }

    /** POSTs form fields (name, value, name, value, …) to https://fitness-api.example/api/<path>. */
    static JSONObject post(String path, String... fields) throws Exception {
        Uri.Builder form = new Uri.Builder();
        for (int i = 0; i < fields.length; i += 2) form.appendQueryParameter(fields[i], fields[i + 1]);
        byte[] body = form.build().getEncodedQuery().getBytes(StandardCharsets.UTF_8);
        HttpURLConnection conn = (HttpURLConnection) new URL("https://fitness-api.example/api/" + path).openConnection();
        conn.setRequestMethod("POST");
        conn.setDoOutput(true);
        conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
        try (OutputStream out = conn.getOutputStream()) {
            out.write(body);
        }
        int code = conn.getResponseCode();
        try (InputStream in = code < 400 ? conn.getInputStream() : conn.getErrorStream()) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    /**
     * Saves a finished session of the workout {@code daysAgo} days ago, with the fields
     * GameBasedWorkoutExecutionActivity sends; returns the server's reply.
     */
    static JSONObject saveSession(String username, String workoutId, int daysAgo, int score, int seconds,
                                  int phasesCompleted, int totalPhases) throws Exception {
        String date = LocalDate.now().minusDays(daysAgo).toString();
        JSONObject reply = post("save_workout.php", "identifier", username, "workout_id", workoutId,
                "workout_name", workoutId, "workout_category", workoutId.startsWith("child") ? "children" : "seniors",
                "workout_date", date, "workout_time", "10:30:00", "workout_datetime", date + " 10:30:00",
                "start_time", "10:00:00", "start_datetime", date + " 10:00:00",
                "end_time", "10:30:00", "end_datetime", date + " 10:30:00",
                "duration_seconds", String.valueOf(seconds), "duration_minutes", String.valueOf((seconds + 59) / 60),
                "score", String.valueOf(score), "phases_completed", String.valueOf(phasesCompleted),
                "total_phases", String.valueOf(totalPhases), "completed", "1", "session_id", UUID.randomUUID().toString());
        if (!"success".equals(reply.optString("status"))) fail("save_workout failed: " + reply);
        return reply;
    }

    /** Like waitUntil, but also moves the main looper's clock on, for the app's postDelayed steps. */
    static void waitAdvancing(BooleanSupplier condition) {
        waitUntil(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return condition.getAsBoolean();
        });
    }

    /** Waits (moving the clock on) until the activity starts another one, and returns that intent. */
    static Intent nextStarted(Activity activity) {
        waitAdvancing(() -> shadowOf(activity).peekNextStartedActivity() != null);
        return shadowOf(activity).getNextStartedActivity();
    }

    /**
     * A screen that stays open under the one it started shrinks and fades as it starts it; 300 ms
     * on, it is back at full size for the return.
     */
    static void assertFullSize(Activity activity) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        View root = activity.getWindow().getDecorView();
        assertEquals(1f, root.getAlpha(), 0.001f);
        assertEquals(1f, root.getScaleX(), 0.001f);
        assertEquals(1f, root.getScaleY(), 0.001f);
    }

    /** Waits (moving the clock on) for an AndroidX alert dialog other than {@code previous} to show. */
    static androidx.appcompat.app.AlertDialog waitForDialog(android.app.Dialog previous) {
        waitAdvancing(() -> ShadowDialog.getLatestDialog() instanceof androidx.appcompat.app.AlertDialog
                && ShadowDialog.getLatestDialog() != previous && ShadowDialog.getLatestDialog().isShowing());
        return (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * Sets a field of the replacement server's app version record (null sets JSON null) and returns
     * the value it had. The server runs outside Robolectric's sandbox, so it is reached by reflection.
     */
    static Object serverVersion(String key, Object value) throws Exception {
        Class<?> server = ClassLoader.getSystemClassLoader().loadClass("appserver.AppServer");
        Field running = server.getDeclaredField("running");
        Field version = server.getDeclaredField("version");
        running.setAccessible(true);
        version.setAccessible(true);
        Object record = version.get(running.get(null));
        Object old = record.getClass().getMethod("opt", String.class).invoke(record, key);
        Object put = value != null ? value : record.getClass().getField("NULL").get(null);
        record.getClass().getMethod("put", String.class, Object.class).invoke(record, key, put);
        return old;
    }

    /** Answers BREQ-3 and ESES on the server for the user, so that the home screen is not locked. */
    static void completeQuestionnaires(String username) throws Exception {
        for (String[] q : new String[][] {{"BREQ3", "24"}, {"ESES", "10"}}) {
            JSONObject answers = new JSONObject();
            for (int i = 1; i <= Integer.parseInt(q[1]); i++) answers.put(String.valueOf(i), 3);
            JSONObject reply = post("submit_questionnaire.php", "identifier", username,
                    "questionnaire_type", q[0], "answers", answers.toString());
            if (!"success".equals(reply.optString("status"))) fail("questionnaire failed: " + reply);
        }
    }
}
