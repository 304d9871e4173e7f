/*
 * Shows the user's badges in a two-column grid, fetched from a server endpoint. onCreate binds the
 * views, reads the user identifier once, then starts the first load, and the refresh button
 * repeats that load. A load runs a GET on a background thread, parses the JSON into BadgeItem
 * objects plus summary and tracking counters, and posts them to the UI thread. There BadgesAdapter
 * receives the list and counters, and the header text and overall progress bar are filled in. Each
 * failure path ends in showError, which replaces the grid with a message.
 */
package com.example.tarbiatbadani;

import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.progressindicator.LinearProgressIndicator;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class BadgesActivity extends AppCompatActivity {
    private static final String TAG = "BadgesActivity";
    /**
     * Endpoint file names are appended directly to this base, so it must keep its trailing slash.
     */
    private static final String BASE_URL = "https://app-server.example/api/";
    
    private RecyclerView badgesRecyclerView;
    private BadgesAdapter badgesAdapter;
    private TextView titleTextView;
    private TextView statsTextView;
    private TextView loadingTextView;
    private TextView errorTextView;
    private TextView progressTextView;
    private LinearProgressIndicator badgesProgressBar;
    
    private String userIdentifier;
    /**
     * Replaced on the UI thread with the newest parsed list after each successful load.
     */
    private List<BadgeItem> badgeList = new ArrayList<>();
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_badges);
        
        // Order matters: views must be bound before loadBadges toggles their visibility, and the
        // identifier must be read before loadBadges checks it.
        initializeViews();
        getUserInfo();
        loadBadges();
    }
    
    private void initializeViews() {
        titleTextView = findViewById(R.id.titleTextView);
        statsTextView = findViewById(R.id.statsTextView);
        badgesRecyclerView = findViewById(R.id.badgesRecyclerView);
        loadingTextView = findViewById(R.id.loadingTextView);
        errorTextView = findViewById(R.id.errorTextView);
        progressTextView = findViewById(R.id.progressTextView);
        badgesProgressBar = findViewById(R.id.badgesProgressBar);
        
        // The adapter starts with an empty list, so the grid shows nothing until the first load
        // succeeds.
        badgesRecyclerView.setLayoutManager(new GridLayoutManager(this, 2));
        badgesAdapter = new BadgesAdapter(new ArrayList<>());
        badgesRecyclerView.setAdapter(badgesAdapter);
        
        findViewById(R.id.backButton).setOnClickListener(v -> finish());
        // Refresh reuses the identifier read in onCreate; it is not looked up again.
        findViewById(R.id.refreshButton).setOnClickListener(v -> loadBadges());
    }
    
    private void getUserInfo() {
        userIdentifier = UserIdentifierHelper.getIdentifier(this);
    }
    
    private void loadBadges() {
        // Without an identifier no request is sent; the error is shown directly, since this check
        // runs on the main thread.
        if (userIdentifier == null || userIdentifier.isEmpty()) {
            showError("شناسه کاربر یافت نشد");
            return;
        }
        
        loadingTextView.setVisibility(View.VISIBLE);
        errorTextView.setVisibility(View.GONE);
        badgesRecyclerView.setVisibility(View.GONE);
        
        // Android does not allow network calls on the main thread, so the request runs here and
        // every view change is posted back with runOnUiThread.
        new Thread(() -> {
            try {
                // Uri.Builder percent-encodes the identifier, so characters such as spaces or
                // ampersands cannot break the query string.
                Uri.Builder uriBuilder = Uri.parse(BASE_URL + "get_user_badges.php").buildUpon();
                uriBuilder.appendQueryParameter("identifier", userIdentifier);
                String urlString = uriBuilder.build().toString();
                
                URL url = new URL(urlString);
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("GET");
                conn.setConnectTimeout(10000);
                conn.setReadTimeout(10000);
                
                // getResponseCode sends the request. For a non-200 status the body is read from
                // the error stream, so a JSON message from the server can still be shown. That
                // stream can be null when there is no body.
                int responseCode = conn.getResponseCode();
                InputStream is = responseCode == HttpURLConnection.HTTP_OK 
                    ? conn.getInputStream() 
                    : conn.getErrorStream();
                
                if (is == null) {
                    runOnUiThread(() -> showError("خطا در ارتباط با سرور"));
                    return;
                }
                
                BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
                StringBuilder response = new StringBuilder();
                String line;
                // readLine drops line breaks and the lines are joined with no separator, which
                // leaves the JSON content intact.
                while ((line = reader.readLine()) != null) {
                    response.append(line);
                }
                reader.close();
                
                String responseString = response.toString();
                if (responseString.isEmpty()) {
                    runOnUiThread(() -> showError("پاسخ خالی از سرور دریافت شد"));
                    return;
                }
                
                try {
                    JSONObject jsonResponse = new JSONObject(responseString);
                    String status = jsonResponse.optString("status", "");
                    
                    // The status is compared without regard to case. A missing status becomes an
                    // empty string and takes this error path, showing the server's message or the
                    // default text.
                    if (!"success".equalsIgnoreCase(status)) {
                        String message = jsonResponse.optString("message", "خطا در دریافت Badgeها");
                        runOnUiThread(() -> showError(message));
                        return;
                    }
                    
                    // Unlike the per-badge fields, these two keys are required: getJSONArray and
                    // getJSONObject throw when a key is missing, which lands in the parse-error
                    // catch below.
                    JSONArray badgesArray = jsonResponse.getJSONArray("badges");
                    JSONObject stats = jsonResponse.getJSONObject("stats");
                    
                    List<BadgeItem> badges = new ArrayList<>();
                    for (int i = 0; i < badgesArray.length(); i++) {
                        JSONObject badgeObj = badgesArray.getJSONObject(i);
                        BadgeItem badge = new BadgeItem();
                        badge.badgeId = badgeObj.optString("badge_id", "");
                        badge.badgeName = badgeObj.optString("badge_name", "");
                        badge.badgeDescription = badgeObj.optString("badge_description", "");
                        badge.badgeType = badgeObj.optString("badge_type", "");
                        badge.badgeIcon = badgeObj.optString("badge_icon", "");
                        badge.badgeImageUrl = badgeObj.optString("badge_image_url", "");
                        // When the key is absent the colour defaults to a blue hex string, so the
                        // adapter's parseColor normally receives a valid value.
                        badge.badgeColor = badgeObj.optString("badge_color", "#3B82F6");
                        badge.requirementValue = badgeObj.optInt("requirement_value", 0);
                        badge.isEarned = badgeObj.optBoolean("is_earned", false);
                        // earnedAt stays null when the key is missing, not an empty string.
                        badge.earnedAt = badgeObj.optString("earned_at", null);
                        badges.add(badge);
                    }
                    
                    int earnedCount = stats.optInt("earned_count", 0);
                    int totalCount = stats.optInt("total_count", 0);
                    double progressPercentage = stats.optDouble("progress_percentage", 0.0);
                    // The progress bar takes an int, so the percentage is rounded: 66.6 becomes
                    // 67.
                    int progressInt = (int) Math.round(progressPercentage);
                    
                    int totalWorkouts = 0;
                    int totalScore = 0;
                    int currentStreak = 0;
                    // Tracking is optional. Without it all three counters stay 0, so the adapter's
                    // per-badge progress bars read 0 for the types that use them.
                    if (jsonResponse.has("tracking")) {
                        JSONObject tracking = jsonResponse.getJSONObject("tracking");
                        totalWorkouts = tracking.optInt("total_workouts", 0);
                        totalScore = tracking.optInt("total_score", 0);
                        currentStreak = tracking.optInt("current_streak", 0);
                    }
                    
                    // The lambda can only capture effectively final locals, so the reassigned
                    // counters are copied first.
                    final int finalTotalWorkouts = totalWorkouts;
                    final int finalTotalScore = totalScore;
                    final int finalCurrentStreak = currentStreak;

                    runOnUiThread(() -> {
                        badgeList = badges;
                        badgesAdapter.updateBadges(badges, finalTotalWorkouts, finalTotalScore, finalCurrentStreak);
                        badgesRecyclerView.setVisibility(View.VISIBLE);
                        loadingTextView.setVisibility(View.GONE);
                        statsTextView.setText(String.format("شما %d از %d نشان را دریافت کرده\u200cاید", earnedCount, totalCount));
                        // %.0f rounds half-up and %% prints a literal percent sign: 66.6 is shown
                        // as "67%".
                        progressTextView.setText(String.format("%.0f%%", progressPercentage));
                        // This bar is looked up by id and may be absent from the layout, hence the
                        // null check.
                        if (badgesProgressBar != null) {
                            badgesProgressBar.setProgressCompat(progressInt, true);
                        }
                    });
                    
                } catch (Exception e) {
                    Log.e(TAG, "Error parsing JSON: " + e.getMessage());
                    runOnUiThread(() -> showError("خطا در پردازش پاسخ سرور"));
                }
                
            } catch (Exception e) {
                Log.e(TAG, "Error loading badges: " + e.getMessage());
                runOnUiThread(() -> showError("خطا در ارتباط با سرور"));
            } finally {
                // The finally block runs on every path, including the early returns, so the
                // loading text is always hidden. It is posted after any success or error post from
                // the same attempt.
                runOnUiThread(() -> loadingTextView.setVisibility(View.GONE));
            }
        }).start();
    }
    
    /**
     * Touches views, so it must run on the UI thread: background callers wrap it in runOnUiThread,
     * and the identifier check already runs on the main thread.
     */
    private void showError(String message) {
        errorTextView.setText(message);
        errorTextView.setVisibility(View.VISIBLE);
        badgesRecyclerView.setVisibility(View.GONE);
        loadingTextView.setVisibility(View.GONE);
    }
    
    /**
     * A plain data holder filled by the JSON parse in loadBadges and read field by field in
     * BadgesAdapter's bind.
     */
    public static class BadgeItem {
        public String badgeId;
        public String badgeName;
        public String badgeDescription;
        public String badgeType;
        public String badgeIcon;
        public String badgeImageUrl;
        public String badgeColor;
        public int requirementValue;
        public boolean isEarned;
        public String earnedAt;
    }
}
