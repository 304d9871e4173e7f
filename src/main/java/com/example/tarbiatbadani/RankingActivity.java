/*
 * Shows a leaderboard for the user's age category, fetched as JSON over HTTPS. onCreate binds the
 * views first, then getUserInfo derives userCategory and userAge from a stored birth date, or from
 * a stored group if there is none, and fills in the header. loadRanking must run after that,
 * because it reads userCategory, userAge and userIdentifier. It sends the GET request on a
 * background thread, parses the list and an optional current-user entry into RankingItem objects,
 * and posts either the results or an error message back to the UI thread. The refresh button runs
 * loadRanking again.
 */
package com.example.tarbiatbadani;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RankingActivity extends AppCompatActivity {
    
    private static final String TAG = "RankingActivity";
    private static final String BASE_URL = "https://ranking-api.example/api/";
    
    private RecyclerView rankingRecyclerView;
    private TextView titleTextView;
    private TextView categoryTextView;
    private TextView loadingTextView;
    private TextView errorTextView;
    private TextView currentUserRankTextView;
    private View currentUserRankCard;
    
    /**
     * Sent to the server as the identifier parameter and compared with each row to mark the user's
     * own entry.
     */
    private String userIdentifier;
    /**
     * Null means the user is not eligible, and loadRanking stops before any network call.
     */
    private String userCategory; // "children" or "seniors"
    /**
     * Zero means the age is unknown: no birth date was stored, it could not be parsed, or the
     * group fallback was used.
     */
    private int userAge;
    
    /**
     * Replaced on the UI thread by each successful load.
     */
    private List<RankingItem> rankingList = new ArrayList<>();
    private RankingAdapter rankingAdapter;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ranking);
        
        // initializeViews must come first because getUserInfo writes into the header views, and
        // getUserInfo must run before loadRanking because loadRanking reads the category and age
        // it sets.
        initializeViews();
        getUserInfo();
        loadRanking();
    }
    
    private void initializeViews() {
        titleTextView = findViewById(R.id.titleTextView);
        categoryTextView = findViewById(R.id.categoryTextView);
        rankingRecyclerView = findViewById(R.id.rankingRecyclerView);
        loadingTextView = findViewById(R.id.loadingTextView);
        errorTextView = findViewById(R.id.errorTextView);
        currentUserRankTextView = findViewById(R.id.currentUserRankTextView);
        currentUserRankCard = findViewById(R.id.currentUserRankCard);
        
        rankingRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        rankingAdapter = new RankingAdapter(new ArrayList<>());
        rankingRecyclerView.setAdapter(rankingAdapter);
        
        findViewById(R.id.backButton).setOnClickListener(v -> finish());
        // Each press starts a new background request.
        findViewById(R.id.refreshButton).setOnClickListener(v -> loadRanking());
    }
    
    private void getUserInfo() {
        userIdentifier = UserIdentifierHelper.getIdentifier(this);
        
        // Get age from birth date
        android.content.SharedPreferences prefs = getSharedPreferences("login_prefs", Context.MODE_PRIVATE);
        String birthDate = prefs.getString("birth_date", null);
        
        // A birth date takes priority over user_group. For example, age 8 maps to children, 35 to
        // null and 65 to seniors.
        if (birthDate != null && !birthDate.isEmpty()) {
            // Calculate age from birth date
            userAge = calculateAge(birthDate);
            
            // Only children (7-10) or seniors (60+) are eligible for ranking
            if (userAge >= 7 && userAge <= 10) {
                userCategory = "children";
            } else if (userAge >= 60) {
                userCategory = "seniors";
            } else {
                userCategory = null; // Not eligible for ranking
            }
        } else {
            // Fallback to user_group if birth date not available
            String userGroup = prefs.getString("user_group", "child");
            if (userGroup.equals("elderly")) {
                userCategory = "seniors";
            } else if (userGroup.equals("child")) {
                userCategory = "children";
            } else {
                userCategory = null; // Not eligible for ranking
            }
        }
        
        // Check if user is eligible for ranking
        if (userCategory == null) {
            titleTextView.setText("رنکینگ");
            if (userAge > 0 && userAge < 7) {
                categoryTextView.setText("سن: " + userAge + " سال - حداقل سن مورد نیاز: ۷ سال");
            } else if (userAge > 10 && userAge < 60) {
                // Age group without a ranking
                categoryTextView.setText("سن: " + userAge + " سال - رنکینگ برای گروه سنی شما در حال حاضر در دسترس نیست");
            } else {
                categoryTextView.setText("لطفاً تاریخ تولد خود را در پروفایل ثبت کنید");
            }
        } else if (userCategory.equals("children")) {
            titleTextView.setText("رنکینگ کودکان");
            // Placed by user_group without a birth date, the age is unknown (0) and is left out.
            categoryTextView.setText((userAge > 0 ? "سن: " + userAge + " سال " : "") + "(۷ تا ۱۰ سال) - رتبه‌بندی بر اساس امتیاز کل");
        } else {
            titleTextView.setText("رنکینگ سالمندان");
            categoryTextView.setText((userAge > 0 ? "سن: " + userAge + " سال " : "") + "(۶۰ سال به بالا) - رتبه‌بندی بر اساس امتیاز کل");
        }
    }
    
    /**
     * Calculate age from birth date string (format: YYYY-MM-DD)
     */
    private int calculateAge(String birthDateStr) {
        try {
            // The string must split into exactly three numeric parts. Any other shape, or a
            // NumberFormatException, returns 0.
            String[] parts = birthDateStr.split("-");
            if (parts.length == 3) {
                int year = Integer.parseInt(parts[0]);
                int month = Integer.parseInt(parts[1]);
                int day = Integer.parseInt(parts[2]);
                
                // Get current date
                java.util.Calendar today = java.util.Calendar.getInstance();
                int currentYear = today.get(java.util.Calendar.YEAR);
                int currentMonth = today.get(java.util.Calendar.MONTH) + 1; // Calendar months are 0-based
                int currentDay = today.get(java.util.Calendar.DAY_OF_MONTH);
                
                // Calculate age
                int age = currentYear - year;
                
                // Check if birthday has occurred this year
                if (currentMonth < month || (currentMonth == month && currentDay < day)) {
                    age--; // Birthday hasn't occurred yet this year
                }
                
                return age;
            }
        } catch (Exception e) {
            android.util.Log.e(TAG, "Error calculating age: " + e.getMessage());
        }
        return 0; // Return 0 if parsing fails
    }
    
    private void loadRanking() {
        // Check if user is eligible for ranking
        if (userCategory == null) {
            showLoading(false);
            if (userAge > 0 && userAge < 7) {
                showError("رنکینگ برای سن شما در دسترس نیست. حداقل سن مورد نیاز: ۷ سال");
            } else if (userAge > 10 && userAge < 60) {
                showError("رنکینگ برای گروه سنی شما (۱۱ تا ۵۹ سال) در حال حاضر در دسترس نیست.\nرنکینگ فقط برای کودکان (۷ تا ۱۰ سال) و سالمندان (۶۰ سال به بالا) فعال است.");
            } else {
                showError("لطفاً تاریخ تولد خود را در پروفایل ثبت کنید تا بتوانید از رنکینگ استفاده کنید.");
            }
            return;
        }
        
        // Clears any error from a previous attempt before refreshing.
        showLoading(true);
        hideError();
        
        // The request runs off the main thread, because Android throws
        // NetworkOnMainThreadException for network access on the UI thread.
        new Thread(() -> {
            HttpURLConnection conn = null;
            try {
                // Build URL with query parameters
                Uri.Builder uriBuilder = new Uri.Builder()
                    .scheme("https")
                    .authority("ranking-api.example")
                    .appendPath("api")
                    .appendPath("get_ranking.php")
                    .appendQueryParameter("category", userCategory);
                
                // Only add identifier if it exists and is not empty
                if (userIdentifier != null && !userIdentifier.isEmpty()) {
                    uriBuilder.appendQueryParameter("identifier", userIdentifier);
                }
                
                String urlString = uriBuilder.build().toString();
                Log.d(TAG, "Loading ranking from: " + urlString);
                
                URL url = new URL(urlString);
                conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("GET");
                conn.setDoInput(true);
                // A timeout throws, and the catch block below shows the generic connection
                // message.
                conn.setConnectTimeout(15000);
                conn.setReadTimeout(15000);
                conn.setUseCaches(false);
                conn.setRequestProperty("Accept", "application/json");
                conn.setRequestProperty("User-Agent", "TarbiatBadani/1.0 (Android)");
                
                // Get response code first
                int responseCode = conn.getResponseCode();
                Log.d(TAG, "Response code: " + responseCode);
                
                // Read response (works for both success and error codes)
                InputStream is;
                // A non-2xx response is read from the error stream, so a JSON error body from the
                // server can still supply its message. getErrorStream can return null, which leads
                // to the No response exception.
                if (responseCode >= 200 && responseCode < 300) {
                    is = conn.getInputStream();
                } else {
                    is = conn.getErrorStream();
                }
                
                if (is == null) {
                    throw new Exception("No response from server (response code: " + responseCode + ")");
                }
                
                BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
                StringBuilder sb = new StringBuilder();
                String line;
                // readLine drops line breaks, which is harmless for JSON.
                while ((line = reader.readLine()) != null) {
                    sb.append(line);
                }
                reader.close();
                
                String responseBody = sb.toString();
                Log.d(TAG, "Response length: " + responseBody.length());
                Log.d(TAG, "Response: " + responseBody);
                
                if (responseBody == null || responseBody.trim().isEmpty()) {
                    // The prefixes Empty response, Invalid JSON and No response are matched in the
                    // catch block, so changing this text changes which message the user sees.
                    throw new Exception("Empty response from server (response code: " + responseCode + ")");
                }
                
                JSONObject responseJson;
                try {
                    responseJson = new JSONObject(responseBody);
                } catch (org.json.JSONException e) {
                    Log.e(TAG, "JSON parse error. Response body: " + responseBody);
                    throw new Exception("Invalid JSON response: " + e.getMessage());
                }
                // A missing or non-success status goes to the else branch, which shows the
                // server's message field or a default text.
                String status = responseJson.optString("status", "");
                
                if ("success".equals(status)) {
                    // The getX calls throw JSONException when a field is missing. One malformed
                    // row therefore discards the whole list and shows the generic message, because
                    // that exception text matches none of the prefixes.
                    JSONArray rankingArray = responseJson.getJSONArray("ranking");
                    List<RankingItem> items = new ArrayList<>();
                    
                    for (int i = 0; i < rankingArray.length(); i++) {
                        JSONObject item = rankingArray.getJSONObject(i);
                        RankingItem rankingItem = new RankingItem();
                        rankingItem.rank = item.getInt("rank");
                        rankingItem.userIdentifier = item.getString("user_identifier");
                        // If username is missing, the identifier is shown in its place.
                        rankingItem.username = item.optString("username", rankingItem.userIdentifier);
                        rankingItem.totalScore = item.getInt("total_score");
                        rankingItem.totalWorkouts = item.getInt("total_workouts");
                        rankingItem.averageScore = (float) item.getDouble("average_score");
                        rankingItem.isCurrentUser = userIdentifier != null && userIdentifier.equals(rankingItem.userIdentifier);
                        items.add(rankingItem);
                    }
                    
                    // Get current user rank
                    JSONObject currentUserRank = responseJson.optJSONObject("current_user_rank");
                    RankingItem currentUserItem = null;
                    if (currentUserRank != null) {
                        currentUserItem = new RankingItem();
                        currentUserItem.rank = currentUserRank.getInt("rank");
                        currentUserItem.username = currentUserRank.optString("username", userIdentifier);
                        currentUserItem.totalScore = currentUserRank.getInt("total_score");
                        currentUserItem.totalWorkouts = currentUserRank.getInt("total_workouts");
                        currentUserItem.isCurrentUser = true;
                    }
                    
                    // Copied into a variable that is never reassigned so the lambda can capture
                    // it.
                    RankingItem finalCurrentUser = currentUserItem;
                    
                    // Views may only be touched on the main thread, so results are handed over
                    // here.
                    runOnUiThread(() -> {
                        showLoading(false);
                        rankingList = items;
                        rankingAdapter.updateList(items);
                        
                        if (finalCurrentUser != null) {
                            showCurrentUserRank(finalCurrentUser);
                        } else {
                            currentUserRankCard.setVisibility(View.GONE);
                        }
                    });
                } else {
                    String message = responseJson.optString("message", "خطا در دریافت رنکینگ");
                    runOnUiThread(() -> {
                        showLoading(false);
                        showError(message);
                    });
                }
            } catch (Exception e) {
                Log.e(TAG, "Error loading ranking: " + e.getMessage());
                e.printStackTrace();
                // Maps the message prefixes thrown above to user-facing text; anything else gets
                // the generic connection error.
                String errorMsg = "خطا در ارتباط با سرور";
                if (e.getMessage() != null) {
                    if (e.getMessage().contains("Empty response")) {
                        errorMsg = "سرور پاسخ خالی ارسال کرد. لطفاً دوباره تلاش کنید.";
                    } else if (e.getMessage().contains("Invalid JSON")) {
                        errorMsg = "خطا در پردازش پاسخ سرور. لطفاً دوباره تلاش کنید.";
                    } else if (e.getMessage().contains("No response")) {
                        errorMsg = "پاسخی از سرور دریافت نشد. اتصال اینترنت خود را بررسی کنید.";
                    }
                }
                String finalErrorMsg = errorMsg;
                runOnUiThread(() -> {
                    showLoading(false);
                    showError(finalErrorMsg);
                });
            } finally {
                if (conn != null) {
                    // Runs on success and on failure, so the connection is released either way.
                    conn.disconnect();
                }
            }
        }).start();
    }
    
    private void showLoading(boolean show) {
        loadingTextView.setVisibility(show ? View.VISIBLE : View.GONE);
        // Hiding the loading text shows the list again, so each error path calls showError after
        // showLoading(false), which hides the list once more.
        rankingRecyclerView.setVisibility(show ? View.GONE : View.VISIBLE);
    }
    
    private void showError(String message) {
        errorTextView.setText(message);
        errorTextView.setVisibility(View.VISIBLE);
        // The list stays hidden until the next successful showLoading(false).
        rankingRecyclerView.setVisibility(View.GONE);
    }
    
    private void hideError() {
        errorTextView.setVisibility(View.GONE);
    }
    
    /**
     * Shows only rank, score and workout count, so the fields left unset in the current-user entry
     * are never displayed.
     */
    private void showCurrentUserRank(RankingItem item) {
        currentUserRankCard.setVisibility(View.VISIBLE);
        String rankText = "رتبه شما: " + item.rank + 
                         " | امتیاز: " + item.totalScore + 
                         " | تمرینات: " + item.totalWorkouts;
        currentUserRankTextView.setText(rankText);
    }
    
    /**
     * A plain mutable holder filled in loadRanking and passed to RankingAdapter. A field not
     * present in the JSON keeps its Java default value.
     */
    public static class RankingItem {
        public int rank;
        public String userIdentifier;
        public String username;
        public int totalScore;
        public int totalWorkouts;
        public float averageScore;
        public boolean isCurrentUser;
    }
}
