/*
 * Shows game-style workouts picked by the user's age group and lets the user sort them, open one,
 * or see a personalised suggestion. After binding views and wiring the buttons and back handling,
 * it resolves an age category. The category comes from a profile fetched over HTTPS on a worker
 * thread, or, when that fails, from a birth date cached in the "login_prefs" SharedPreferences.
 * The category drives loadWorkouts, which fetches the matching list through WorkoutAPIHelper off
 * the main thread, then fills the RecyclerView or an empty-state panel and asks for a
 * recommendation. The fields workouts, adapter, userCategory and recommendedWorkoutId are shared
 * between these steps, and each view change is posted back with runOnUiThread.
 */
package com.example.tarbiatbadani;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.view.animation.OvershootInterpolator;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.button.MaterialButton;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;

/**
 * صفحه لیست بازی‌های مناسب برای گروه‌های سنی خاص
 * برای کودکان (7-10 سال) و سالمندان (60+ سال)
 */
public class GameBasedWorkoutListActivity extends AppCompatActivity {
    /**
     * View references are bound once in initializeViews, and the later methods dereference them,
     * so they must be set before any listener or loader runs.
     */
    private MaterialButton backButton;
    private MaterialButton sortButton;
    private TextView titleTextView;
    private TextView categoryTextView;
    private TextView workoutCountChip;
    private RecyclerView workoutRecyclerView;
    private LinearLayout emptyStateLayout;
    private TextView emptyStateTextView;

    /**
     * The adapter is replaced with a new instance whenever the list changes rather than updated in
     * place. updateAdapter treats a non-null adapter as the sign that a list has already been
     * shown.
     */
    private WorkoutListAdapter adapter;
    /**
     * Holds the list as displayed, possibly a sorted copy. It stays null until the first load
     * finishes on the main thread.
     */
    private List<GameBasedWorkout> workouts;
    /**
     * Set to "time", "difficulty" or "none" by the sort actions. The list itself carries the
     * order; this string only records the last choice.
     */
    private String currentSortType = "none";
    private String userCategory; // "children", "seniors", "adults" or "none"
    private CardView recommendationCard;
    private TextView recommendationTitleTextView;
    private TextView recommendationReasonTextView;
    /**
     * Read from UserIdentifierHelper in determineUserCategory. When it is null or empty, no
     * profile request is made and loadWorkoutRecommendation returns early.
     */
    private String userIdentifier;
    /**
     * Set only from a recommendation response. Each new adapter gets it re-applied, so the
     * highlight survives sorting and reloads.
     */
    private String recommendedWorkoutId;

    /**
     * Written on the profile worker thread and read inside the posted UI lambda. When it is false
     * after a successful profile fetch, the missing-fields dialog is shown before the list loads.
     */
    private boolean profileReadyForWorkout = false;

    /**
     * Builds the start intent inside a callback handed to
     * ProfileCompletionHelper.gateWorkoutStart, so the execution screen opens only if that helper
     * invokes it. Every adapter created in this class passes this method as the item click
     * handler. The execution screen receives the workout's id and name as extras.
     */
    private void launchWorkout(GameBasedWorkout workout) {
        ProfileCompletionHelper.gateWorkoutStart(this, () -> {
            Intent intent = new Intent(this, GameBasedWorkoutExecutionActivity.class);
            intent.putExtra("workout_id", workout.getId());
            intent.putExtra("workout_name", workout.getName());
            startActivity(intent);
            overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_game_based_workout_list);

        // Order matters: views must be bound before listeners are attached and before
        // determineUserCategory writes to the title and category texts.
        setupFullscreen();
        initializeViews();
        setupClickListeners();
        setupBackPressedCallback();
        // Starts the asynchronous chain that ends in loadWorkouts. The list appears only after
        // that chain posts its result.
        determineUserCategory();
    }

    private void setupFullscreen() {
        // On API 30 and above, the status and navigation bars are hidden through
        // WindowInsetsController and reappear briefly on a swipe. Older versions only let the
        // window layout extend past the screen limits, without hiding the bars.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R) {
            getWindow().setDecorFitsSystemWindows(false);
            WindowInsetsController controller = getWindow().getInsetsController();
            if (controller != null) {
                controller.hide(WindowInsets.Type.statusBars() | WindowInsets.Type.navigationBars());
                controller.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
            }
        } else {
            getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
            );
        }
    }

    private void initializeViews() {
        backButton = findViewById(R.id.backButton);
        sortButton = findViewById(R.id.sortButton);
        titleTextView = findViewById(R.id.titleTextView);
        categoryTextView = findViewById(R.id.categoryTextView);
        workoutCountChip = findViewById(R.id.workoutCountChip);
        workoutRecyclerView = findViewById(R.id.workoutRecyclerView);
        emptyStateLayout = findViewById(R.id.emptyStateLayout);
        emptyStateTextView = findViewById(R.id.emptyStateTextView);

        recommendationCard = findViewById(R.id.recommendationCard);
        recommendationTitleTextView = findViewById(R.id.recommendationTitleTextView);
        recommendationReasonTextView = findViewById(R.id.recommendationReasonTextView);
    }

    private void determineUserCategory() {
        // With no identifier, the screen defaults to the children list but still asks the user to
        // log in. The later recommendation request is skipped because loadWorkoutRecommendation
        // requires an identifier.
        userIdentifier = UserIdentifierHelper.getIdentifier(this);

        if (userIdentifier != null && !userIdentifier.isEmpty()) {
            // دریافت سن کاربر از API
            loadProfileAndDetermineCategory(userIdentifier);
        } else {
            // Default to children if no identifier
            userCategory = "children";
            titleTextView.setText("برنامه‌های تمرینی");
            categoryTextView.setText("لطفاً ابتدا وارد شوید");
            loadWorkouts();
            // When called right after loadWorkouts, workouts has not been assigned yet. That
            // assignment is posted to the main thread and runs only after the current main-thread
            // work returns, so in this sequence the adapter is set by loadWorkouts' own callback.
            setupRecyclerView();
        }
    }

    /**
     * Runs the request and JSON parsing on a plain Thread and posts view changes back with
     * runOnUiThread. Each of three outcomes ends in loadWorkouts plus setupRecyclerView. A
     * "success" status classifies by the server's birth date; any other status, and any exception
     * through the catch block, classifies by the cached birth date.
     */
    private void loadProfileAndDetermineCategory(String identifier) {
        categoryTextView.setText("در حال بررسی...");

        new Thread(() -> {
            HttpURLConnection conn = null;
            try {
                // The identifier is added as a query parameter through Uri.Builder, which
                // percent-encodes it. Characters such as spaces or '&' therefore cannot break the
                // query string.
                Uri.Builder b = new Uri.Builder()
                        .scheme("https")
                        .authority("backend.example")
                        .appendPath("api")
                        .appendPath("get_profile.php")
                        .appendQueryParameter("identifier", identifier);

                URL url = new URL(b.build().toString());
                conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("GET");
                conn.setDoInput(true);
                // Both timeouts are 10 seconds. When either expires, an exception is thrown and
                // the catch block falls back to the cached birth date.
                conn.setConnectTimeout(10000);
                conn.setReadTimeout(10000);
                conn.setUseCaches(false);
                conn.setRequestProperty("Accept", "application/json");
                conn.setRequestProperty("User-Agent", "TarbiatBadani/1.0 (Android)");

                int code = conn.getResponseCode();
                // Non-2xx responses are read from the error stream so a JSON error body can still
                // be parsed; its status then decides the branch like any other response. A null
                // stream is turned into an exception to reach the catch block.
                InputStream is = (code >= 200 && code < 300) ? conn.getInputStream() : conn.getErrorStream();
                if (is == null) throw new Exception("No response from server");

                BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
                StringBuilder sb = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) sb.append(line);
                reader.close();

                String resp = sb.toString();
                JSONObject root = new JSONObject(resp);
                String status = root.optString("status", "");

                if ("success".equalsIgnoreCase(status)) {
                    // getJSONObject throws when "profile" is absent, which sends a success
                    // response without a profile into the catch block.
                    JSONObject profile = root.getJSONObject("profile");

                    // The profile is cached and checked for readiness on the worker thread, before
                    // anything is posted to the main thread.
                    ProfileCompletionHelper.cacheFromProfile(this, profile);
                    profileReadyForWorkout = ProfileCompletionHelper.isProfileReady(profile);

                    // استخراج birth_date
                    String birthDate = profile.optString("birth_date", "");
                    android.content.SharedPreferences prefs =
                        getSharedPreferences("login_prefs", MODE_PRIVATE);
                    
                    // ذخیره birth_date در SharedPreferences
                    android.content.SharedPreferences.Editor editor = prefs.edit();
                    // Only a usable date is written, so a later fallback reads the last good birth
                    // date; placeholder values such as "0000-00-00" or the text "null" never
                    // overwrite it. apply writes asynchronously without blocking this thread.
                    if (!birthDate.isEmpty() && !birthDate.equals("0000-00-00") && !birthDate.equals("null")) {
                        editor.putString("birth_date", birthDate);
                        editor.apply();
                    }

                    // محاسبه سن
                    int profileAge = calculateAge(birthDate);
                    // Missing fields are gathered here, off the main thread, and captured as an
                    // effectively final local for the dialog shown in the UI lambda.
                    List<String> missingFields = ProfileCompletionHelper.getMissingFieldsFa(profile);
                    runOnUiThread(() -> {
                        android.util.Log.d("GameBasedWorkoutList", "Age calculated: " + profileAge);
                        
                        // Bands are checked in order: 7 to 10 is children, 60 and up is seniors,
                        // 11 to 59 is adults, and 1 to 6 is none with a minimum-age message.
                        // Anything else is none with a prompt to enter a birth date; that covers 0
                        // for an unknown date and a negative age from a future date. For example,
                        // age 65 gives seniors and age 5 gives none.
                        if (profileAge >= 7 && profileAge <= 10) {
                            userCategory = "children";
                            titleTextView.setText("برنامه‌های تمرینی کودکان");
                            categoryTextView.setText("سن: " + profileAge + " سال (۷ تا ۱۰ سال)");
                            android.util.Log.d("GameBasedWorkoutList", "✅ Category set to: children (age: " + profileAge + ")");
                        } else if (profileAge >= 60) {
                            userCategory = "seniors";
                            titleTextView.setText("برنامه‌های تمرینی سالمندان");
                            categoryTextView.setText("سن: " + profileAge + " سال (۶۰ سال به بالا)");
                            android.util.Log.d("GameBasedWorkoutList", "✅ Category set to: seniors (age: " + profileAge + ")");
                        } else if (profileAge > 10 && profileAge < 60) {
                            // برای گروه سنی 11-59 ساله، پیام "در حال آماده‌سازی" نمایش داده شود
                            userCategory = "adults";
                            titleTextView.setText("برنامه‌های تمرینی");
                            categoryTextView.setText("سن: " + profileAge + " سال");
                            android.util.Log.d("GameBasedWorkoutList", "⚠️ Category set to: adults (age: " + profileAge + ")");
                        } else if (profileAge > 0 && profileAge < 7) {
                            // کمتر از حداقل سن، userCategory را none بگذاریم
                            userCategory = "none";
                            titleTextView.setText("برنامه‌های تمرینی");
                            categoryTextView.setText("سن: " + profileAge + " سال - حداقل سن مورد نیاز: ۷ سال");
                            android.util.Log.d("GameBasedWorkoutList", "⚠️ Category set to: none (age: " + profileAge + " - too young)");
                        } else {
                            // age = 0 یا خطا، userCategory را none بگذاریم
                            userCategory = "none";
                            titleTextView.setText("برنامه‌های تمرینی");
                            categoryTextView.setText("لطفاً تاریخ تولد خود را در پروفایل ثبت کنید");
                            android.util.Log.d("GameBasedWorkoutList", "⚠️ Category set to: none (age: " + profileAge + " - not determined)");
                        }

                        android.util.Log.d("GameBasedWorkoutList", "Calling loadWorkouts() with category: " + userCategory);
                        // The dialog is shown but does not stop the list from loading. Starting a
                        // workout is gated separately in launchWorkout.
                        if (!profileReadyForWorkout) {
                            ProfileCompletionHelper.showProfileRequiredDialog(this, missingFields);
                        }
                        // Only "children" and "seniors" trigger a fetch inside loadWorkouts, so
                        // "adults" and "none" go straight to the empty-state message.
                        loadWorkouts();
                        setupRecyclerView();
                    });
                } else {
                    // Fall back to the birth date saved in SharedPreferences
                    android.content.SharedPreferences prefs = getSharedPreferences("login_prefs", MODE_PRIVATE);
                    // getString returns null when nothing was cached. calculateAge maps that to 0,
                    // which the else branch below treats as an unknown birth date.
                    String birthDate = prefs.getString("birth_date", null);
                    int age = calculateAge(birthDate);
                    
                    runOnUiThread(() -> {
                        // Uses the same bands as the success branch, except that ages 1 to 6 and
                        // negative ages share the else branch. There, only age 0 gets the
                        // birth-date prompt and any other value gets the minimum-age message. For
                        // example, a cached age of 4 shows the minimum-age text.
                        if (age >= 7 && age <= 10) {
                            userCategory = "children";
                            titleTextView.setText("برنامه‌های تمرینی کودکان");
                            categoryTextView.setText("سن: " + age + " سال (۷ تا ۱۰ سال)");
                        } else if (age >= 60) {
                            userCategory = "seniors";
                            titleTextView.setText("برنامه‌های تمرینی سالمندان");
                            categoryTextView.setText("سن: " + age + " سال (۶۰ سال به بالا)");
                        } else if (age > 10 && age < 60) {
                            // برای گروه سنی 11-59 ساله، پیام "در حال آماده‌سازی" نمایش داده شود
                            userCategory = "adults";
                            titleTextView.setText("برنامه‌های تمرینی");
                            categoryTextView.setText("سن: " + age + " سال");
                        } else {
                            // سن 0 یا خطا، userCategory را none بگذاریم
                            userCategory = "none";
                            titleTextView.setText("برنامه‌های تمرینی");
                            if (age == 0) {
                                categoryTextView.setText("لطفاً تاریخ تولد خود را در پروفایل ثبت کنید");
                            } else {
                                categoryTextView.setText("سن: " + age + " سال - حداقل سن مورد نیاز: ۷ سال");
                            }
                        }
                        loadWorkouts();
                        setupRecyclerView();
                    });
                }

            } catch (Exception e) {
                // Covers connection failures, timeouts, malformed JSON and a missing profile
                // object. Exceptions thrown later inside the posted UI lambdas are not caught
                // here, because those run on the main thread after this block has finished.
                android.util.Log.e("GameBasedWorkoutList", "Error loading profile: " + e.getMessage());
                
                // Fallback to saved age
                android.content.SharedPreferences prefs = getSharedPreferences("login_prefs", MODE_PRIVATE);
                String birthDate = prefs.getString("birth_date", null);
                int age = calculateAge(birthDate);
                
                runOnUiThread(() -> {
                    // Mirrors the success-branch bands, including the separate 1 to 6 case, so a
                    // failed request classifies the same way a successful one would for the same
                    // birth date.
                    if (age >= 7 && age <= 10) {
                        userCategory = "children";
                        titleTextView.setText("برنامه‌های تمرینی کودکان");
                        categoryTextView.setText("سن: " + age + " سال (۷ تا ۱۰ سال)");
                    } else if (age >= 60) {
                        userCategory = "seniors";
                        titleTextView.setText("برنامه‌های تمرینی سالمندان");
                        categoryTextView.setText("سن: " + age + " سال (۶۰ سال به بالا)");
                    } else if (age > 10 && age < 60) {
                        // برای گروه سنی 11-59 ساله، پیام "در حال آماده‌سازی" نمایش داده شود
                        userCategory = "adults";
                        titleTextView.setText("برنامه‌های تمرینی");
                        categoryTextView.setText("سن: " + age + " سال");
                    } else if (age > 0 && age < 7) {
                        // کمتر از حداقل سن، userCategory را none بگذاریم
                        userCategory = "none";
                        titleTextView.setText("برنامه‌های تمرینی");
                        categoryTextView.setText("سن: " + age + " سال - حداقل سن مورد نیاز: ۷ سال");
                    } else {
                        // سن 0 یا خطا، userCategory را none بگذاریم
                        userCategory = "none";
                        titleTextView.setText("برنامه‌های تمرینی");
                        categoryTextView.setText("لطفاً تاریخ تولد خود را در پروفایل ثبت کنید");
                    }
                    loadWorkouts();
                    setupRecyclerView();
                });
            } finally {
                // Runs on every path, so the connection is released whether parsing succeeded or
                // an exception moved control to the catch block.
                if (conn != null) conn.disconnect();
            }
        }).start();
    }
    
    /**
     * محاسبه سن از تاریخ تولد (YYYY-MM-DD)
     */
    private int calculateAge(String birthDate) {
        // Returns 0 for null, empty, the server's placeholder "0000-00-00", anything not split into
        // exactly three parts by '-' (such as the string "null"), or any non-numeric part. Callers
        // treat 0 as "age unknown".
        if (birthDate == null || birthDate.isEmpty() || birthDate.equals("0000-00-00")) {
            return 0; // برگرداندن 0 برای سن نامشخص
        }
        
        try {
            String[] parts = birthDate.split("-");
            // Any part count other than three skips the arithmetic and reaches the final return of
            // 0. A non-numeric part throws NumberFormatException, which is caught and logged.
            if (parts.length == 3) {
                int birthYear = Integer.parseInt(parts[0]);
                int birthMonth = Integer.parseInt(parts[1]);
                int birthDay = Integer.parseInt(parts[2]);
                
                Calendar today = Calendar.getInstance();
                int currentYear = today.get(Calendar.YEAR);
                int currentMonth = today.get(Calendar.MONTH) + 1; // Calendar months are 0-based
                int currentDay = today.get(Calendar.DAY_OF_MONTH);
                
                // The plain year difference counts a birthday that may not have happened yet; the
                // check below takes one year off in that case.
                int age = currentYear - birthYear;
                
                // Adjust if birthday hasn't occurred this year
                if (currentMonth < birthMonth || (currentMonth == birthMonth && currentDay < birthDay)) {
                    age--;
                }
                
                return age;
            }
        } catch (Exception e) {
            android.util.Log.e("GameBasedWorkoutList", "Error calculating age: " + e.getMessage());
        }
        
        return 0; // برگرداندن 0 برای خطا
    }

    /**
     * Fetches workouts on a worker thread and applies the result on the main thread. There the
     * list, the empty state, the count chip and the category line are updated together, and the
     * recommendation request is started last. Any failure or empty answer leaves loadedWorkouts as
     * an empty list, so the UI callback always receives a non-null list.
     */
    private void loadWorkouts() {
        // Show loading state
        categoryTextView.setText("در حال بارگذاری برنامه‌ها...");

        android.util.Log.d("GameBasedWorkoutList", "=== loadWorkouts() called ===");
        android.util.Log.d("GameBasedWorkoutList", "userCategory: " + userCategory);

        new Thread(() -> {
            List<GameBasedWorkout> loadedWorkouts = new ArrayList<>();

            try {
                // Load from API based on category
                List<GameBasedWorkout> apiWorkouts = null;
                if ("children".equals(userCategory)) {
                    android.util.Log.d("GameBasedWorkoutList", "Loading children workouts from API...");
                    apiWorkouts = WorkoutAPIHelper.getWorkoutsFromAPI("children");
                } else if ("seniors".equals(userCategory)) {
                    android.util.Log.d("GameBasedWorkoutList", "Loading seniors workouts from API...");
                    apiWorkouts = WorkoutAPIHelper.getWorkoutsFromAPI("seniors");
                } else {
                    android.util.Log.w("GameBasedWorkoutList", "Unknown category: " + userCategory);
                }

                if (apiWorkouts != null && !apiWorkouts.isEmpty()) {
                    android.util.Log.d("GameBasedWorkoutList", "✅ Loaded from API: " + apiWorkouts.size() + " workouts");
                    loadedWorkouts = apiWorkouts;
                } else {
                    android.util.Log.w("GameBasedWorkoutList", "⚠️ API returned empty or null - no workouts found in database");
                    android.util.Log.w("GameBasedWorkoutList", "apiWorkouts is null: " + (apiWorkouts == null));
                    if (apiWorkouts != null) {
                        android.util.Log.w("GameBasedWorkoutList", "apiWorkouts size: " + apiWorkouts.size());
                    }
                    // هیچ فال‌بکی استفاده نمی‌شود - فقط دیتابیس
                }

            } catch (Exception e) {
                android.util.Log.e("GameBasedWorkoutList", "❌ Error loading from API: " + e.getMessage());
                e.printStackTrace();
                // در صورت خطا، لیست خالی می‌ماند - هیچ فال‌بکی استفاده نمی‌شود
            }

            android.util.Log.d("GameBasedWorkoutList", "Final loadedWorkouts size: " + loadedWorkouts.size());
            
            // Update UI on main thread
            List<GameBasedWorkout> finalWorkouts = loadedWorkouts;
            runOnUiThread(() -> {
                workouts = finalWorkouts;
                android.util.Log.d("GameBasedWorkoutList", "UI Update - workouts size: " + (workouts != null ? workouts.size() : 0));

                if (workouts != null && !workouts.isEmpty()) {
                    android.util.Log.d("GameBasedWorkoutList", "✅ Displaying " + workouts.size() + " workouts");
                    // Show RecyclerView, hide empty state
                    emptyStateLayout.setVisibility(View.GONE);
                    workoutRecyclerView.setVisibility(View.VISIBLE);

                    // This default label with the count is used only when the category matches
                    // none of the three names checked below.
                    String categoryTitle = "تعداد برنامه‌ها: " + workouts.size();
                    if ("children".equals(userCategory)) {
                        categoryTitle = "برنامه‌های کودکان";
                    } else if ("seniors".equals(userCategory)) {
                        categoryTitle = "برنامه‌های سالمندان";
                    } else if ("adults".equals(userCategory)) {
                        categoryTitle = "برنامه‌های تمرینی";
                    }

                    categoryTextView.setText(categoryTitle);

                    // Update workout count chip
                    if (workoutCountChip != null) {
                        workoutCountChip.setText(workouts.size() + " برنامه");
                        workoutCountChip.setVisibility(View.VISIBLE);
                    }

                    // Setup adapter
                    adapter = new WorkoutListAdapter(workouts, this::launchWorkout);
                    // The layout manager is attached once and kept across reloads, since only the
                    // adapter is swapped.
                    if (workoutRecyclerView.getLayoutManager() == null) {
                        workoutRecyclerView.setLayoutManager(new LinearLayoutManager(this));
                    }
                    workoutRecyclerView.setAdapter(adapter);
                    // Re-applies a recommendation that arrived before this reload, so the
                    // highlight is not lost when the adapter is replaced.
                    if (recommendedWorkoutId != null) {
                        adapter.setRecommendedWorkoutId(recommendedWorkoutId);
                    }
                } else {
                    android.util.Log.w("GameBasedWorkoutList", "⚠️ No workouts to display - showing empty state");
                    // Show empty state, hide RecyclerView
                    emptyStateLayout.setVisibility(View.VISIBLE);
                    workoutRecyclerView.setVisibility(View.GONE);

                    if (workoutCountChip != null) {
                        workoutCountChip.setVisibility(View.GONE);
                    }

                    // Update empty state message based on category
                    if ("adults".equals(userCategory)) {
                        emptyStateTextView.setText("برنامه‌های تمرینی برای گروه سنی شما (۱۱ تا ۵۹ سال) در حال آماده‌سازی است. به زودی اضافه خواهد شد.");
                    } else if ("children".equals(userCategory) || "seniors".equals(userCategory)) {
                        emptyStateTextView.setText("برنامه تمرینی در دیتابیس یافت نشد. لطفاً با پشتیبانی تماس بگیرید.");
                    } else {
                        emptyStateTextView.setText("برنامه تمرینی برای گروه سنی شما در حال آماده‌سازی است.");
                    }

                    categoryTextView.setText("برنامه‌ای یافت نشد");
                }
                // Called on both branches, so a recommendation can appear even when the list is
                // empty.
                loadWorkoutRecommendation();
            });
        }).start();
    }

    private void loadWorkoutRecommendation() {
        // Needs an identifier for the request and the card in the layout; without either, the card
        // is left as it is.
        if (userIdentifier == null || userIdentifier.isEmpty() || recommendationCard == null) return;
        new Thread(() -> {
            // The helper returns its result directly, so it is called on a worker thread and the
            // result is applied through runOnUiThread.
            JSONObject rec = WorkoutAPIHelper.getWorkoutRecommendation(userIdentifier, null);
            runOnUiThread(() -> {
                // A null response, or one without a workout id, hides the card, and
                // recommendedWorkoutId keeps its previous value.
                if (rec == null || rec.optString("workout_id", "").isEmpty()) {
                    recommendationCard.setVisibility(View.GONE);
                    return;
                }
                recommendationCard.setVisibility(View.VISIBLE);
                String name = rec.optString("workout_name", "");
                String reason = rec.optString("reason_fa", "");
                String note = rec.optString("personalization_note", "");
                recommendationTitleTextView.setText("«" + name + "»");
                // The note is appended on its own line only when present. optString returns an
                // empty string rather than null for a missing key, so an absent note adds nothing.
                String fullReason = reason;
                if (note != null && !note.isEmpty()) {
                    fullReason += "\n" + note;
                }
                recommendationReasonTextView.setText(fullReason);
                recommendedWorkoutId = rec.optString("workout_id", "");
                // The adapter may not exist yet when the list is empty or still loading. In that
                // case the stored id is applied when the next adapter is created.
                if (adapter != null) {
                    adapter.setRecommendedWorkoutId(recommendedWorkoutId);
                }
            });
        }).start();
    }

    /**
     * Builds an adapter only from a non-empty list, and unlike loadWorkouts it always replaces the
     * layout manager.
     */
    private void setupRecyclerView() {
        if (workouts != null && !workouts.isEmpty()) {
            adapter = new WorkoutListAdapter(workouts, this::launchWorkout);
            workoutRecyclerView.setLayoutManager(new LinearLayoutManager(this));
            workoutRecyclerView.setAdapter(adapter);
            if (recommendedWorkoutId != null) {
                adapter.setRecommendedWorkoutId(recommendedWorkoutId);
            }
        }
    }

    private void setupClickListeners() {
        backButton.setOnClickListener(v -> {
            
            // finish is called right after the 200 ms bounce starts, so the exit transition begins
            // without waiting for the bounce to end.
            ObjectAnimator scaleX = ObjectAnimator.ofFloat(backButton, "scaleX", 1f, 0.95f, 1f);
            ObjectAnimator scaleY = ObjectAnimator.ofFloat(backButton, "scaleY", 1f, 0.95f, 1f);
            AnimatorSet bounceSet = new AnimatorSet();
            bounceSet.playTogether(scaleX, scaleY);
            bounceSet.setDuration(200);
            bounceSet.start();

            finish();
            // Uses the mirror of the slide pair used in launchWorkout. The system back handler
            // uses the same pair.
            overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
        });

        sortButton.setOnClickListener(v -> {
            animateButtonPress(sortButton);
            showSortDialog();
        });
    }

    private void showSortDialog() {
        // Each option's index is the value of which in the listener below, so reordering this
        // array requires changing the switch cases too.
        String[] sortOptions = {
                "زمان (کوتاه به بلند)",
                "زمان (بلند به کوتاه)",
                "سختی (کم به زیاد)",
                "سختی (زیاد به کم)",
                "حذف مرتب‌سازی"
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("مرتب‌سازی بر اساس:");
        builder.setItems(sortOptions, (dialog, which) -> {
            switch (which) {
                case 0:
                    sortByTime(true);
                    break;
                case 1:
                    sortByTime(false);
                    break;
                case 2:
                    sortByDifficulty(true);
                    break;
                case 3:
                    sortByDifficulty(false);
                    break;
                case 4:
                    removeSorting();
                    break;
            }
            dialog.dismiss();
        });
        builder.show();
    }

    /**
     * Sorts a copy, so the previous list is untouched until the new one is assigned.
     * Collections.sort is stable, so workouts with equal durations keep their relative order. A
     * null or empty list returns without recording a sort type.
     */
    private void sortByTime(boolean ascending) {
        if (workouts == null || workouts.isEmpty()) return;

        List<GameBasedWorkout> sortedWorkouts = new ArrayList<>(workouts);
        // Ascending compares w1 to w2 and descending swaps them. Integer.compare avoids the
        // overflow that subtracting durations could cause.
        Collections.sort(sortedWorkouts, (w1, w2) -> {
            if (ascending) {
                return Integer.compare(w1.getDuration(), w2.getDuration());
            } else {
                return Integer.compare(w2.getDuration(), w1.getDuration());
            }
        });

        workouts = sortedWorkouts;
        currentSortType = "time";
        updateAdapter();
    }

    /**
     * Ranks each workout by getIntensityValue and sorts a copy; ties keep their prior order
     * because the sort is stable.
     */
    private void sortByDifficulty(boolean ascending) {
        if (workouts == null || workouts.isEmpty()) return;

        List<GameBasedWorkout> sortedWorkouts = new ArrayList<>(workouts);
        Collections.sort(sortedWorkouts, (w1, w2) -> {
            int difficulty1 = getIntensityValue(w1.getIntensity());
            int difficulty2 = getIntensityValue(w2.getIntensity());

            if (ascending) {
                return Integer.compare(difficulty1, difficulty2);
            } else {
                return Integer.compare(difficulty2, difficulty1);
            }
        });

        workouts = sortedWorkouts;
        currentSortType = "difficulty";
        updateAdapter();
    }

    /**
     * Maps intensity text to a rank: "low" 1, "medium" 2, "high" 3, anything else 0. Unrecognised
     * values therefore sort before "low" in ascending order and after "high" in descending order.
     * Matching is case-sensitive, so "Low" ranks 0.
     */
    private int getIntensityValue(String intensity) {
        switch (intensity) {
            case "low": return 1;
            case "medium": return 2;
            case "high": return 3;
            default: return 0;
        }
    }

    /**
     * Restores the server order by fetching the list again rather than keeping an unsorted copy.
     * Categories other than children and seniors reload as an empty list. The result goes through
     * updateAdapter, which changes nothing on screen when no adapter exists yet.
     */
    private void removeSorting() {
        if (userCategory == null) return;
        new Thread(() -> {
            List<GameBasedWorkout> reloadedWorkouts = new ArrayList<>();
            try {
                List<GameBasedWorkout> apiWorkouts = null;
                if ("children".equals(userCategory)) {
                    apiWorkouts = WorkoutAPIHelper.getWorkoutsFromAPI("children");
                } else if ("seniors".equals(userCategory)) {
                    apiWorkouts = WorkoutAPIHelper.getWorkoutsFromAPI("seniors");
                }
                if (apiWorkouts != null && !apiWorkouts.isEmpty()) {
                    reloadedWorkouts = apiWorkouts;
                }
            } catch (Exception e) {
                android.util.Log.e("GameBasedWorkoutList", "Error reloading from API: " + e.getMessage());
            }
            List<GameBasedWorkout> finalWorkouts = reloadedWorkouts;
            runOnUiThread(() -> {
                workouts = finalWorkouts;
                currentSortType = "none";
                updateAdapter();
            });
        }).start();
    }

    /**
     * Acts only when a list was shown before, since adapters are first created only for a
     * non-empty list. It swaps in a new adapter over the current list and re-applies any
     * recommendation highlight.
     */
    private void updateAdapter() {
        if (adapter != null && workouts != null) {
            adapter = new WorkoutListAdapter(workouts, this::launchWorkout);
            workoutRecyclerView.setAdapter(adapter);
            if (recommendedWorkoutId != null) {
                adapter.setRecommendedWorkoutId(recommendedWorkoutId);
            }
        }
    }

    /**
     * Scales the button to 95%, then 105%, then back over 300 ms, and the overshoot interpolator
     * adds a spring past each target.
     */
    private void animateButtonPress(MaterialButton button) {
        ObjectAnimator scaleX = ObjectAnimator.ofFloat(button, "scaleX", 1f, 0.95f, 1.05f, 1f);
        ObjectAnimator scaleY = ObjectAnimator.ofFloat(button, "scaleY", 1f, 0.95f, 1.05f, 1f);

        AnimatorSet bounceSet = new AnimatorSet();
        bounceSet.playTogether(scaleX, scaleY);
        bounceSet.setDuration(300);
        bounceSet.setInterpolator(new OvershootInterpolator(1.5f));
        bounceSet.start();
    }

    private void setupBackPressedCallback() {
        // The callback is created enabled and tied to this activity's lifecycle by addCallback.
        // System back therefore gets the same exit animation as the back button for as long as the
        // activity lives.
        OnBackPressedCallback callback = new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                finish();
                overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
            }
        };
        getOnBackPressedDispatcher().addCallback(this, callback);
    }
}
