/*
 * Drives the home screen. On creation it binds views, wires the buttons, registers a receiver for
 * step broadcasts, starts the step counter when permitted and asks the server whether
 * questionnaires are required. Workout counts and scores come from a background HTTP request, with
 * workout_prefs serving as both the write-through cache and the offline fallback. Step counts come
 * either from broadcasts or from the step_counter_prefs values the step service stores. While the
 * screen is resumed, a main-thread Handler redraws the last-updated label every second and reruns
 * refreshHomeData every ten seconds, and onPause cancels both loops. A pending questionnaire
 * disables the buttons behind a non-cancelable dialog until QuestionnaireActivity returns and a
 * recheck reports nothing left.
 */
package com.example.tarbiatbadani;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.CircleCrop;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.signature.ObjectKey;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.progressindicator.LinearProgressIndicator;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.NumberFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;

public class HomeActivity extends AppCompatActivity {
    
    private static final String TAG = "HomeActivity";
    /**
     * Request code accepted by onRequestPermissionsResult alongside the helper's notification
     * code. The same value is used as the QuestionnaireActivity request code, but permission
     * results and activity results arrive in separate callbacks.
     */
    private static final int PERMISSION_REQUEST_ACTIVITY_RECOGNITION = 1001;
    private TextView userNameTextView;
    private TextView greetingTextView;
    private TextView stepsCountTextView;
    private TextView stepsStatusTextView;
    private TextView stepsDistanceTextView;
    private TextView stepsGoalTextView;
    private TextView stepsGoalHintTextView;
    private TextView stepGoalCompleteBadge;
    private ProgressBar stepsProgressBar;
    private View stepsCard;
    private MaterialButton editStepGoalButton;
    
    // Real-time step update receiver
    private BroadcastReceiver stepUpdateReceiver;
    /**
     * Stops registerStepUpdateReceiver from registering twice, and stops onDestroy from
     * unregistering a receiver that was never registered.
     */
    private boolean isStepReceiverRegistered = false;
    /**
     * Zero means no profile height or weight has loaded yet. updateStepsDistanceDisplay passes
     * these values to StepDistanceCalculator and adds the estimate suffix while the height is zero
     * or below.
     */
    private double userHeightCm = 0;
    private double userWeightKg = 0;
    private TextView todayWorkoutsCountTextView;
    private TextView todayScoreTextView;
    private TextView totalScoreTextView;
    private TextView scoreGoalTextView;
    private LinearProgressIndicator scoreGoalProgressBar;
    private View scoreCard;
    private MaterialButton profileButton;
    private View homeProfileAvatarCard;
    private ImageView homeProfileAvatar;
    private MaterialButton viewStatsButton;
    private MaterialButton logoutButton;
    private MaterialButton startWorkoutProgramButton;
    private MaterialButton viewRankingButton;
    private MaterialButton viewBadgesButton;
    private MaterialButton viewSmartReportButton;
    private MaterialButton refreshButton;
    private TextView syncStatusTextView;
    private TextView lastUpdatedTextView;
    private ProgressBar refreshProgressBar;
    private View liveIndicatorView;
    private View homeBottomBar;

    /**
     * Ten seconds between automatic calls to refreshHomeData while the screen is resumed.
     */
    private static final long AUTO_REFRESH_INTERVAL_MS = 10_000L;
    /**
     * Bound to the main looper, so both self-reposting runnables run on the UI thread and can
     * touch views directly.
     */
    private final Handler autoRefreshHandler = new Handler(Looper.getMainLooper());
    private Runnable autoRefreshRunnable;
    private Runnable lastUpdatedTickerRunnable;
    /**
     * Wall-clock time at which finishRefresh last ran. Zero means no refresh has finished yet, and
     * updateLastUpdatedLabel then shows "just now".
     */
    private long lastRefreshTimeMs = 0L;
    /**
     * Set while a refresh is in flight, so a manual tap and the ten-second timer cannot start
     * overlapping requests. Only finishRefresh clears it.
     */
    private boolean isRefreshing = false;

    // Questionnaire tracking
    private boolean isQuestionnairePending = false;
    /**
     * True between a successful return from QuestionnaireActivity and the delayed recheck that
     * follows. During that window the onResume check sees it and skips a duplicate request.
     */
    private boolean justCompletedQuestionnaire = false;
    /**
     * Prevents stacked questionnaire dialogs when onCreate, onResume and onActivityResult each
     * trigger a status check.
     */
    private boolean questionnaireDialogVisible = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);
        
        // Views must be bound before the animations, listeners and greeting touch them. The
        // receiver is registered before the counter starts, so a broadcast from a freshly started
        // service has a listener.
        setupFullscreen();
        initializeViews();
        setupAnimations();
        setupClickListeners();
        setupBackPressedCallback();
        updateGreeting();
        
        // Register broadcast receiver for real-time step updates
        registerStepUpdateReceiver();
        ensureStepCounterPermissionsAndStart();
        
        // Check questionnaire status (workouts are locked until completed)
        checkQuestionnaireStatus();
        
        FeedbackQueueHelper.flushPending(this);
        
        // Load user physical data for distance calculation
        loadUserPhysicalDataForSteps();
    }
    
    /**
     * From API 30 the window draws behind the system bars and hides both the status and navigation
     * bars; a swipe shows them briefly. Older versions only let the layout extend past the screen
     * limits and leave the bars in place.
     */
    private void setupFullscreen() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            getWindow().setDecorFitsSystemWindows(false);
            final android.view.WindowInsetsController controller = 
                    getWindow().getInsetsController();
            if (controller != null) {
                controller.hide(android.view.WindowInsets.Type.statusBars() | 
                              android.view.WindowInsets.Type.navigationBars());
                controller.setSystemBarsBehavior(
                        android.view.WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
            }
        } else {
            getWindow().setFlags(android.view.WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                                 android.view.WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        }
    }
    
    /**
     * Binds every view field. An id missing from the layout leaves its field null, which is why
     * later code null-checks most of these fields.
     */
    private void initializeViews() {
        userNameTextView = findViewById(R.id.userNameTextView);
        greetingTextView = findViewById(R.id.greetingTextView);
        stepsCountTextView = findViewById(R.id.stepsCountTextView);
        stepsStatusTextView = findViewById(R.id.stepsStatusTextView);
        stepsDistanceTextView = findViewById(R.id.stepsDistanceTextView);
        stepsGoalTextView = findViewById(R.id.stepsGoalTextView);
        stepsGoalHintTextView = findViewById(R.id.stepsGoalHintTextView);
        stepGoalCompleteBadge = findViewById(R.id.stepGoalCompleteBadge);
        stepsProgressBar = findViewById(R.id.stepsProgressBar);
        stepsCard = findViewById(R.id.stepsCard);
        editStepGoalButton = findViewById(R.id.editStepGoalButton);
        syncStatusTextView = findViewById(R.id.syncStatusTextView);
        lastUpdatedTextView = findViewById(R.id.lastUpdatedTextView);
        refreshProgressBar = findViewById(R.id.refreshProgressBar);
        liveIndicatorView = findViewById(R.id.liveIndicatorView);
        homeBottomBar = findViewById(R.id.homeBottomBar);
        todayWorkoutsCountTextView = findViewById(R.id.todayWorkoutsCountTextView);
        todayScoreTextView = findViewById(R.id.todayScoreTextView);
        totalScoreTextView = findViewById(R.id.totalScoreTextView);
        scoreGoalTextView = findViewById(R.id.scoreGoalTextView);
        scoreGoalProgressBar = findViewById(R.id.scoreGoalProgressBar);
        scoreCard = findViewById(R.id.scoreCard);
        profileButton = findViewById(R.id.profileButton);
        homeProfileAvatarCard = findViewById(R.id.homeProfileAvatarCard);
        homeProfileAvatar = findViewById(R.id.homeProfileAvatar);
        // Runs here because it needs the two avatar fields bound just above. onResume calls it
        // again to pick up a changed photo.
        loadHomeProfilePhoto();
        viewStatsButton = findViewById(R.id.viewStatsButton);
        logoutButton = findViewById(R.id.logoutButton);
        startWorkoutProgramButton = findViewById(R.id.startWorkoutProgramButton);
        viewRankingButton = findViewById(R.id.viewRankingButton);
        viewBadgesButton = findViewById(R.id.viewBadgesButton);
        viewSmartReportButton = findViewById(R.id.viewSmartReportButton);
        refreshButton = findViewById(R.id.refreshButton);
        
        // Set username from intent
        String username = getIntent().getStringExtra("username");
        if (username != null) {
            userNameTextView.setText(username);
        }
    }
    
    private void loadWorkoutStats() {
        loadWorkoutStats(null);
    }

    /**
     * Fetches today's workout count, today's score and the total score for the current identifier
     * on a background thread, then shows them and caches them in workout_prefs. onComplete runs
     * once on every path: immediately when there is no identifier, on the UI thread after a
     * successful parse, or on the UI thread after the local fallback. refreshHomeData relies on
     * this to clear isRefreshing.
     */
    private void loadWorkoutStats(Runnable onComplete) {
        String identifier = UserIdentifierHelper.getIdentifier(this);
        // Without an identifier there is nothing to query, so only the cached values are shown.
        if (identifier == null || identifier.isEmpty()) {
            loadWorkoutStatsFromLocal();
            if (onComplete != null) {
                onComplete.run();
            }
            return;
        }
        
        // Load from server to get accurate today_workouts_count
        new Thread(() -> {
            HttpURLConnection conn = null;
            // Set only after the UI update has been posted. Any failure before that point,
            // including a non-success status or a missing stats object, leaves it false and
            // triggers the local fallback.
            boolean loaded = false;
            try {
                // appendQueryParameter percent-encodes the identifier, so reserved characters in
                // it stay inside the query value.
                android.net.Uri.Builder uriBuilder = new android.net.Uri.Builder()
                        .scheme("https")
                        .authority("fitness-api.example")
                        .appendPath("api")
                        .appendPath("get_user_workout_stats.php")
                        .appendQueryParameter("identifier", identifier);
                
                String urlString = uriBuilder.build().toString();
                URL url = new URL(urlString);
                
                conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("GET");
                conn.setDoInput(true);
                conn.setConnectTimeout(10000);
                conn.setReadTimeout(10000);
                conn.setUseCaches(false);
                conn.setRequestProperty("Accept", "application/json");
                conn.setRequestProperty("User-Agent", "TarbiatBadani/1.0 (Android)");
                
                int responseCode = conn.getResponseCode();
                // Error responses are read as well, since they may still carry a JSON body. A
                // non-success status in that body leads to the fallback.
                InputStream is = (responseCode >= 200 && responseCode < 300) ? 
                    conn.getInputStream() : conn.getErrorStream();
                
                if (is != null) {
                    java.io.BufferedReader reader = new java.io.BufferedReader(
                            new java.io.InputStreamReader(is, "UTF-8"));
                    StringBuilder response = new StringBuilder();
                    String line;
                    while ((line = reader.readLine()) != null) {
                        response.append(line);
                    }
                    reader.close();
                    
                    try {
                        JSONObject jsonResponse = new JSONObject(response.toString());
                        String status = jsonResponse.optString("status", "");
                        
                        if ("success".equalsIgnoreCase(status)) {
                            JSONObject stats = jsonResponse.getJSONObject("stats");
                            // optInt turns a missing field into zero, so a partial stats object
                            // still counts as loaded.
                            final int todayWorkouts = stats.optInt("today_workouts_count", 0);
                            final int totalScore = stats.optInt("total_score", 0);
                            final int todayScore = stats.optInt("today_score", 0);
                            
                            // Update UI on main thread
                            runOnUiThread(() -> {
                                if (todayWorkoutsCountTextView != null) {
                                    todayWorkoutsCountTextView.setText(String.valueOf(todayWorkouts));
                                }
                                updateScoreGoalProgress(todayScore, totalScore);
                                
                                // Save to SharedPreferences for offline use
                                SharedPreferences prefs = getSharedPreferences("workout_prefs", MODE_PRIVATE);
                                prefs.edit()
                                    .putInt("today_workouts_count", todayWorkouts)
                                    .putInt("total_workout_score", totalScore)
                                    .putInt("today_score", todayScore)
                                    .apply();

                                if (onComplete != null) {
                                    onComplete.run();
                                }
                            });
                            loaded = true;
                        }
                    } catch (Exception e) {
                        android.util.Log.e(TAG, "Error parsing stats JSON: " + e.getMessage());
                    }
                }
            } catch (Exception e) {
                android.util.Log.e(TAG, "Error loading stats from server: " + e.getMessage());
            } finally {
                if (conn != null) {
                    // Released in finally, so the connection is freed whether the read succeeded
                    // or threw.
                    conn.disconnect();
                }
            }
            if (!loaded) {
                // Fallback to local stats
                runOnUiThread(() -> {
                    loadWorkoutStatsFromLocal();
                    if (onComplete != null) {
                        onComplete.run();
                    }
                });
            }
        }).start();
    }
    
    /**
     * Rebuilds the stats from workout_prefs. Daily values count only if last_workout_date falls on
     * today's local date, while the total score carries across days. Example: with
     * last_workout_date from yesterday and a stored count of 3, the screen shows 0 workouts and a
     * today score of 0, but the full stored total.
     */
    private void loadWorkoutStatsFromLocal() {
        SharedPreferences prefs = getSharedPreferences("workout_prefs", MODE_PRIVATE);
        
        // Get today's date
        java.text.SimpleDateFormat dateFormat = new java.text.SimpleDateFormat("yyyy-MM-dd", java.util.Locale.getDefault());
        // Comparing yyyy-MM-dd strings in the default time zone makes this a calendar-day match,
        // not a 24-hour window.
        String today = dateFormat.format(new java.util.Date());
        
        // Check if last workout was today
        long lastWorkoutTime = prefs.getLong("last_workout_date", 0);
        String lastWorkoutDate = "";
        // A stored time of zero means no workout was recorded. lastWorkoutDate then never equals
        // today, so both daily values stay 0.
        if (lastWorkoutTime > 0) {
            lastWorkoutDate = dateFormat.format(new java.util.Date(lastWorkoutTime));
        }
        
        // Today's workouts count (reset if date changed)
        int todayWorkoutsCount = 0;
        if (today.equals(lastWorkoutDate)) {
            todayWorkoutsCount = prefs.getInt("today_workouts_count", 0);
        }
        
        int totalScore = prefs.getInt("total_workout_score", 0);
        int todayScore = 0;
        if (today.equals(lastWorkoutDate)) {
            // When only last_workout_score is stored, it still supplies today's score.
            todayScore = prefs.getInt("today_score", prefs.getInt("last_workout_score", 0));
        }
        
        if (todayWorkoutsCountTextView != null) {
            todayWorkoutsCountTextView.setText(String.valueOf(todayWorkoutsCount));
        }
        updateScoreGoalProgress(todayScore, totalScore);
    }
    
    /**
     * A true result from ensurePermissions means the step permissions are in place, so the cached
     * count is shown and StepCounterManager.startIfLoggedIn is called. Otherwise the step views
     * stay on placeholders until onRequestPermissionsResult sees the grant.
     */
    private void ensureStepCounterPermissionsAndStart() {
        if (StepCounterManager.ensurePermissions(this)) {
            initializeStepCounter();
            StepCounterManager.startIfLoggedIn(this);
        } else {
            if (stepsStatusTextView != null) {
                stepsStatusTextView.setText("در انتظار مجوز قدم‌شمار...");
            }
            if (stepsCountTextView != null) {
                stepsCountTextView.setText("--");
            }
        }
    }

    /**
     * Used from onRequestPermissionsResult once both the activity and notification permissions are
     * present.
     */
    private void startStepCounterService() {
        StepCounterManager.startService(this);
        android.util.Log.d(TAG, "Step counter foreground service started");
    }
    
    /**
     * Listens for the STEPS_UPDATE action and pushes each count into the step text, the distance
     * line and the goal progress.
     */
    private void registerStepUpdateReceiver() {
        if (isStepReceiverRegistered) {
            return;
        }

        android.content.IntentFilter filter = new android.content.IntentFilter("com.example.tarbiatbadani.STEPS_UPDATE");
        
        stepUpdateReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The -1 default marks a broadcast without the today_steps extra. Such a broadcast
                // is ignored instead of being drawn as a count.
                long todaySteps = intent.getLongExtra("today_steps", -1);
                if (todaySteps >= 0) {
                    // A receiver registered this way gets onReceive on the main thread, so
                    // runOnUiThread runs the update at once. It also keeps view access on the UI
                    // thread if delivery ever comes from elsewhere.
                    runOnUiThread(() -> {
                        // Formats without grouping separators, while refreshHomeData draws the
                        // same stored value with %,d.
                        stepsCountTextView.setText(String.format(java.util.Locale.getDefault(), "%d", todaySteps));
                        stepsStatusTextView.setText("قدم‌های امروز");
                        updateStepsDistanceDisplay(todaySteps);
                    });
                }
            }
        };
        
        // From API 33 the registration takes an export flag. RECEIVER_NOT_EXPORTED limits delivery
        // to broadcasts sent from within this app.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(stepUpdateReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(stepUpdateReceiver, filter);
        }
        isStepReceiverRegistered = true;
        android.util.Log.d(TAG, "Step update receiver registered");
    }
    
    /**
     * Shows the last count the step service stored in step_counter_prefs. A value of -1 means
     * nothing is stored yet, so a waiting status and 0 are shown until a broadcast arrives.
     */
    private void initializeStepCounter() {
        android.content.SharedPreferences serviceSp = getSharedPreferences("step_counter_prefs", MODE_PRIVATE);
        long todaySteps = serviceSp.getLong("service_today_steps", -1);
        
        if (todaySteps >= 0) {
            stepsCountTextView.setText(String.format(java.util.Locale.getDefault(), "%d", todaySteps));
            stepsStatusTextView.setText("قدم‌های امروز");
            updateStepsDistanceDisplay(todaySteps);
        } else {
            stepsStatusTextView.setText("در حال دریافت...");
            stepsCountTextView.setText("0");
        }
    }

	/**
	 * Load height/weight from profile for step distance estimation.
	 */
	private void loadUserPhysicalDataForSteps() {
		// Without an identifier, the distance keeps using zero height and weight and stays marked
		// as estimated.
		String identifier = UserIdentifierHelper.getIdentifier(this);
		if (identifier == null || identifier.isEmpty()) {
			return;
		}
		new Thread(() -> {
			try {
				// Fetches the profile, passes it to ProfileCompletionHelper.cacheFromProfile, and
				// keeps the height and weight for the step distance.
				android.net.Uri.Builder uriBuilder = new android.net.Uri.Builder()
						.scheme("https")
						.authority("fitness-api.example")
						.appendPath("api")
						.appendPath("get_profile.php")
						.appendQueryParameter("identifier", identifier);
				URL url = new URL(uriBuilder.build().toString());
				HttpURLConnection conn = (HttpURLConnection) url.openConnection();
				conn.setRequestMethod("GET");
				conn.setConnectTimeout(10000);
				conn.setReadTimeout(10000);
				conn.setRequestProperty("Accept", "application/json");
				int code = conn.getResponseCode();
				InputStream is = code >= 200 && code < 300 ? conn.getInputStream() : conn.getErrorStream();
				if (is == null) {
					// Returning here exits only the background lambda. The height and weight
					// fields keep their previous values.
					return;
				}
				java.io.BufferedReader reader = new java.io.BufferedReader(new java.io.InputStreamReader(is, "UTF-8"));
				StringBuilder sb = new StringBuilder();
				String line;
				while ((line = reader.readLine()) != null) {
					sb.append(line);
				}
				reader.close();
				JSONObject json = new JSONObject(sb.toString());
				if (!"success".equalsIgnoreCase(json.optString("status"))) {
					return;
				}
				JSONObject profile = json.getJSONObject("profile");
				ProfileCompletionHelper.cacheFromProfile(this, profile);
				// A missing or non-numeric field becomes 0.0, which later adds the estimate suffix
				// to the distance.
				final double h = profile.optDouble("height_cm", 0.0);
				final double w = profile.optDouble("weight_kg", 0.0);
				// The fields are written on the UI thread, the same thread that reads them in
				// updateStepsDistanceDisplay.
				runOnUiThread(() -> {
					userHeightCm = h;
					userWeightKg = w;
					// Refresh distance display with latest steps if any
					long steps = getSharedPreferences("step_counter_prefs", MODE_PRIVATE)
							.getLong("service_today_steps", 0);
					// With zero or missing steps the distance line stays hidden, so redrawing
					// would change nothing.
					if (steps > 0) {
						updateStepsDistanceDisplay(steps);
					}
				});
			} catch (Exception e) {
				android.util.Log.w(TAG, "loadUserPhysicalData: " + e.getMessage());
			}
		}).start();
	}

	/**
	 * Updates goal progress first for every input, then shows the walked distance only for a
	 * positive count that the calculator can format. Example: -1 or 0 hides the line. A positive
	 * count with height 0 shows the formatted distance plus the estimate suffix.
	 */
	private void updateStepsDistanceDisplay(long todaySteps) {
		updateStepGoalProgress(todaySteps);

		if (stepsDistanceTextView == null) {
			return;
		}
		if (todaySteps < 0) {
			stepsDistanceTextView.setVisibility(View.GONE);
			return;
		}
		if (todaySteps == 0) {
			stepsDistanceTextView.setVisibility(View.GONE);
			return;
		}
		double meters = StepDistanceCalculator.distanceMeters(todaySteps, userHeightCm, userWeightKg);
		String text = StepDistanceCalculator.formatDistanceFa(meters);
		// An empty string from formatDistanceFa is treated as nothing to show.
		if (text.isEmpty()) {
			stepsDistanceTextView.setVisibility(View.GONE);
			return;
		}
		// Without a loaded height, the text carries the estimate suffix.
		if (userHeightCm <= 0) {
			text += " (تقریبی)";
		}
		stepsDistanceTextView.setText(text);
		stepsDistanceTextView.setVisibility(View.VISIBLE);
	}
    
    private void requestActivityRecognitionPermission() {
        StepCounterManager.ensurePermissions(this);
    }
    
    /**
     * Handles both the activity-recognition and the notification request codes. It rereads the
     * actual permission state from StepCounterManager instead of grantResults, so an answer to
     * either prompt is judged against both permissions.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode != PERMISSION_REQUEST_ACTIVITY_RECOGNITION
                && requestCode != StepCounterManager.REQUEST_POST_NOTIFICATIONS) {
            return;
        }

        boolean activityOk = StepCounterManager.hasActivityRecognitionPermission(this);
        boolean notifOk = StepCounterManager.hasNotificationPermission(this);

        // Activity recognition alone is enough to show counts. The foreground service is started
        // only when notifications are also allowed; otherwise a long toast explains the
        // limitation.
        if (activityOk) {
            initializeStepCounter();
            if (notifOk) {
                startStepCounterService();
                Toast.makeText(this, "✅ مجوز داده شد. قدم‌شمار فعال شد", Toast.LENGTH_SHORT).show();
                android.util.Log.d(TAG, "Step permissions granted — service started");
            } else {
                Toast.makeText(this, "بدون مجوز اعلان، قدم‌شمار در پس‌زمینه ممکن است کار نکند", Toast.LENGTH_LONG).show();
            }
            return;
        }

        if (stepsStatusTextView != null) {
            stepsStatusTextView.setText("برای استفاده از قدم‌شمار، مجوز دسترسی لازم است");
        }
        if (stepsCountTextView != null) {
            stepsCountTextView.setText("--");
        }

        // The activity-recognition runtime permission exists only from API 29, so below that
        // nothing further is shown.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // After a denial, a false rationale flag usually means the system will not show the
            // prompt again. The user is therefore offered the app's settings page instead.
            if (!ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.ACTIVITY_RECOGNITION)) {
                new AlertDialog.Builder(this)
                        .setTitle("مجوز لازم است")
                        .setMessage("برای استفاده از قدم‌شمار، باید مجوز را از تنظیمات برنامه بدهید.")
                        .setPositiveButton("رفتن به تنظیمات", (dialog, which) -> {
                            Intent intent = new Intent(
                                    android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                            // A package: URI naming this app opens its own details screen.
                            intent.setData(android.net.Uri.parse("package:" + getPackageName()));
                            startActivity(intent);
                        })
                        .setNegativeButton("بعداً", null)
                        .show();
            } else {
                Toast.makeText(this, "بدون مجوز، قدم‌شمار غیرفعال است", Toast.LENGTH_LONG).show();
            }
        }
    }
    
    /**
     * Starts the greeting invisible and 30 px lower, then 100 ms later fades and slides it into
     * place over 600 ms. The no-argument Handler binds to the calling thread's looper, which is
     * the main one when called from onCreate.
     */
    private void setupAnimations() {
        // Animate greeting text
        greetingTextView.setAlpha(0f);
        greetingTextView.setTranslationY(30);
        
        new android.os.Handler().postDelayed(() -> {
            ObjectAnimator fadeIn = ObjectAnimator.ofFloat(greetingTextView, "alpha", 0f, 1f);
            ObjectAnimator slideUp = ObjectAnimator.ofFloat(greetingTextView, "translationY", 30f, 0f);
            
            AnimatorSet animatorSet = new AnimatorSet();
            animatorSet.playTogether(fadeIn, slideUp);
            animatorSet.setDuration(600);
            animatorSet.start();
        }, 100);
    }
    
    /**
     * Attaches every click listener. Buttons that may be absent from the layout are null-checked.
     * The step goal editor opens from its button and its goal text; the score goal editor opens
     * from the score card and its goal text.
     */
    private void setupClickListeners() {
        // Profile button - bounce animation and navigate
        profileButton.setOnClickListener(v -> {
            ObjectAnimator scaleX = ObjectAnimator.ofFloat(profileButton, "scaleX", 1f, 1.05f, 1f);
            ObjectAnimator scaleY = ObjectAnimator.ofFloat(profileButton, "scaleY", 1f, 1.05f, 1f);
            
            AnimatorSet bounceSet = new AnimatorSet();
            bounceSet.playTogether(scaleX, scaleY);
            bounceSet.setDuration(200);
            bounceSet.start();
            
            // Navigate to profile
            navigateToProfile();
        });

        // Logout button - prompt user before logging out
        logoutButton.setOnClickListener(v -> {
            ObjectAnimator scaleX = ObjectAnimator.ofFloat(logoutButton, "scaleX", 1f, 0.96f, 1f);
            ObjectAnimator scaleY = ObjectAnimator.ofFloat(logoutButton, "scaleY", 1f, 0.96f, 1f);

            AnimatorSet bounceSet = new AnimatorSet();
            bounceSet.playTogether(scaleX, scaleY);
            bounceSet.setDuration(180);
            bounceSet.start();

            confirmLogout();
        });

        // A manual refresh spins the button and pulses the workout count when done.
        // refreshHomeData ignores taps while a refresh is already running.
        refreshButton.setOnClickListener(v -> refreshHomeData(true));

        if (editStepGoalButton != null) {
            editStepGoalButton.setOnClickListener(v -> showStepGoalDialog());
        }
        if (stepsGoalTextView != null) {
            stepsGoalTextView.setOnClickListener(v -> showStepGoalDialog());
        }

        // Steps card click - open Step Stats Activity
        if (stepsCard != null) {
            // Tapping anywhere on the step card opens the step history screen with the same slide
            // transition as the other buttons.
            stepsCard.setOnClickListener(v -> {
                Intent intent = new Intent(HomeActivity.this, StepStatsActivity.class);
                startActivity(intent);
                overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
            });
        }

        // One listener instance serves both the score card and its goal text.
        View.OnClickListener editScoreGoalClick = v -> showScoreGoalDialog();
        if (scoreCard != null) {
            scoreCard.setOnClickListener(editScoreGoalClick);
        }
        if (scoreGoalTextView != null) {
            scoreGoalTextView.setOnClickListener(editScoreGoalClick);
        }

        // View stats button
        viewStatsButton.setOnClickListener(v -> {
            ObjectAnimator scaleX = ObjectAnimator.ofFloat(viewStatsButton, "scaleX", 1f, 1.05f, 1f);
            ObjectAnimator scaleY = ObjectAnimator.ofFloat(viewStatsButton, "scaleY", 1f, 1.05f, 1f);
            
            AnimatorSet bounceSet = new AnimatorSet();
            bounceSet.playTogether(scaleX, scaleY);
            bounceSet.setDuration(200);
            bounceSet.start();
            
            // Navigate to dashboard
            Intent intent = new Intent(HomeActivity.this, DashboardActivity.class);
            startActivity(intent);
            overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
        });

        // Start workout program button
        if (startWorkoutProgramButton != null) {
            startWorkoutProgramButton.setOnClickListener(v -> {
                // Keyframes 1, 0.95, 1.05, 1 give a squeeze followed by an overshoot over 300 ms.
                // The overshoot interpolator exaggerates it further.
                ObjectAnimator scaleX = ObjectAnimator.ofFloat(startWorkoutProgramButton, "scaleX", 1f, 0.95f, 1.05f, 1f);
                ObjectAnimator scaleY = ObjectAnimator.ofFloat(startWorkoutProgramButton, "scaleY", 1f, 0.95f, 1.05f, 1f);
                
                AnimatorSet bounceSet = new AnimatorSet();
                bounceSet.playTogether(scaleX, scaleY);
                bounceSet.setDuration(300);
                bounceSet.setInterpolator(new android.view.animation.OvershootInterpolator(1.5f));
                bounceSet.start();
                
                // Opening the workout list is handed to ProfileCompletionHelper as a callback, so
                // the list opens only when that helper runs it.
                ProfileCompletionHelper.gateWorkoutStart(HomeActivity.this, () -> {
                    Intent intent = new Intent(HomeActivity.this, GameBasedWorkoutListActivity.class);
                    startActivity(intent);
                    overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                });
            });
        }

        // View ranking button
        if (viewRankingButton != null) {
            viewRankingButton.setOnClickListener(v -> {
                ObjectAnimator scaleX = ObjectAnimator.ofFloat(viewRankingButton, "scaleX", 1f, 0.95f, 1.05f, 1f);
                ObjectAnimator scaleY = ObjectAnimator.ofFloat(viewRankingButton, "scaleY", 1f, 0.95f, 1.05f, 1f);
                
                AnimatorSet bounceSet = new AnimatorSet();
                bounceSet.playTogether(scaleX, scaleY);
                bounceSet.setDuration(300);
                bounceSet.setInterpolator(new android.view.animation.OvershootInterpolator(1.5f));
                bounceSet.start();
                
                Intent intent = new Intent(HomeActivity.this, RankingActivity.class);
                startActivity(intent);
                overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
            });
        }

        // View badges button
        if (viewBadgesButton != null) {
            viewBadgesButton.setOnClickListener(v -> {
                ObjectAnimator scaleX = ObjectAnimator.ofFloat(viewBadgesButton, "scaleX", 1f, 0.95f, 1.05f, 1f);
                ObjectAnimator scaleY = ObjectAnimator.ofFloat(viewBadgesButton, "scaleY", 1f, 0.95f, 1.05f, 1f);
                
                AnimatorSet bounceSet = new AnimatorSet();
                bounceSet.playTogether(scaleX, scaleY);
                bounceSet.setDuration(300);
                bounceSet.setInterpolator(new android.view.animation.OvershootInterpolator(1.5f));
                bounceSet.start();
                
                Intent intent = new Intent(HomeActivity.this, BadgesActivity.class);
                startActivity(intent);
                overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
            });
        }

        if (viewSmartReportButton != null) {
            viewSmartReportButton.setOnClickListener(v -> {
                Intent intent = new Intent(HomeActivity.this, SmartWorkoutReportActivity.class);
                startActivity(intent);
                overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
            });
        }
    }
    
    /**
     * Passes the displayed name on to ProfileActivity. That name may come from the intent or from
     * saved_username.
     */
    private void navigateToProfile() {
        Intent intent = new Intent(HomeActivity.this, ProfileActivity.class);
        String username = userNameTextView.getText().toString();
        if (username != null && !username.isEmpty()) {
            intent.putExtra("username", username);
        }
        startActivity(intent);
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    }

    /**
     * Logout proceeds only from the dialog's positive button; the negative button just closes the
     * dialog.
     */
    private void confirmLogout() {
        new AlertDialog.Builder(this)
                .setTitle(R.string.home_logout_confirm_title)
                .setMessage(R.string.home_logout_confirm_message)
                .setPositiveButton(R.string.home_logout_confirm_positive, (dialog, which) -> performLogout())
                .setNegativeButton(R.string.home_logout_confirm_negative, null)
                .show();
    }

    /**
     * Stops the refresh loops and the step service before clearing login state, so no polling or
     * step tracking continues after sign-out. It then returns to MainActivity and finishes this
     * screen.
     */
    private void performLogout() {
        stopAutoRefresh();
        StepCounterManager.stopService(this);

        SharedPreferences prefs = getSharedPreferences("login_prefs", Context.MODE_PRIVATE);
        MainActivity.logout(prefs);

        Intent intent = new Intent(HomeActivity.this, MainActivity.class);
        // CLEAR_TOP removes any activities above an existing MainActivity instance in the task.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        overridePendingTransition(R.anim.scale_fade_in, R.anim.scale_fade_out);
        finish();
    }

    private void setupBackPressedCallback() {
        // Registered disabled, so the default back handling applies
        OnBackPressedCallback callback = new OnBackPressedCallback(false) {
            @Override
            public void handleOnBackPressed() {
                finish();
            }
        };
        getOnBackPressedDispatcher().addCallback(this, callback);
    }

    /**
     * Picks a greeting by local hour: one before 12, one from 12 to 17, and one from 18 on.
     * Example: at 17:59 the hour is 17, giving the second greeting; at 18:00 it gives the third.
     * refreshHomeData calls this again, so the greeting changes while the screen stays open.
     */
    private void updateGreeting() {
        Date now = new Date();
        int hour = now.getHours();
        
        String greeting;
        if (hour < 12) {
            greeting = "صبح بخیر";
        } else if (hour < 18) {
            greeting = "ظهر بخیر";
        } else {
            greeting = "عصر بخیر";
        }
        
        greetingTextView.setText(greeting);
    }

    /**
     * Refreshes everything the home screen shows: the greeting, the step count from the service's
     * prefs, and the workout stats from the server. The manual flag only adds the button spin and
     * the completion pulse. isRefreshing stays set until loadWorkoutStats calls back, so
     * overlapping calls are dropped instead of queued.
     */
    private void refreshHomeData(boolean manual) {
        if (isRefreshing) {
            return;
        }
        isRefreshing = true;
        if (manual) {
            animateRefreshButton();
        }
        if (refreshProgressBar != null) {
            refreshProgressBar.setVisibility(View.VISIBLE);
        }
        if (syncStatusTextView != null) {
            syncStatusTextView.setText(getString(R.string.home_sync_refreshing));
        }
        if (refreshButton != null) {
            refreshButton.setEnabled(false);
        }
        updateGreeting();
        // Reads the service's stored count directly, so steps update even if no broadcast has
        // arrived since the last refresh.
        long todaySteps = getSharedPreferences("step_counter_prefs", MODE_PRIVATE)
                .getLong("service_today_steps", -1);
        if (todaySteps >= 0 && stepsCountTextView != null) {
            // %,d adds locale grouping; for example, 12345 appears as 12,345 in an English locale.
            stepsCountTextView.setText(String.format(java.util.Locale.getDefault(), "%,d", todaySteps));
            if (stepsStatusTextView != null) {
                stepsStatusTextView.setText("قدم‌های امروز");
            }
            updateStepsDistanceDisplay(todaySteps);
        }
        // The callback may already be running on the UI thread, in which case runOnUiThread runs
        // it immediately.
        loadWorkoutStats(() -> runOnUiThread(() -> finishRefresh(manual)));
    }

    /**
     * Clears the in-flight flag and stamps the time that the once-per-second label ticker reads.
     */
    private void finishRefresh(boolean manual) {
        isRefreshing = false;
        lastRefreshTimeMs = System.currentTimeMillis();
        if (refreshProgressBar != null) {
            refreshProgressBar.setVisibility(View.GONE);
        }
        if (syncStatusTextView != null) {
            syncStatusTextView.setText(getString(R.string.home_sync_auto));
        }
        if (refreshButton != null) {
            // Keeps the refresh button disabled while a questionnaire is pending, so a finished
            // refresh does not undo disableAllButtons.
            refreshButton.setEnabled(!isQuestionnairePending);
        }
        updateLastUpdatedLabel();

        if (manual && todayWorkoutsCountTextView != null) {
            ObjectAnimator pulseX = ObjectAnimator.ofFloat(todayWorkoutsCountTextView, "scaleX", 1f, 1.08f, 1f);
            ObjectAnimator pulseY = ObjectAnimator.ofFloat(todayWorkoutsCountTextView, "scaleY", 1f, 1.08f, 1f);
            AnimatorSet pulse = new AnimatorSet();
            pulse.playTogether(pulseX, pulseY);
            pulse.setDuration(300);
            pulse.start();
        }
    }

    /**
     * One full 600 ms turn as tap feedback.
     */
    private void animateRefreshButton() {
        if (refreshButton == null) {
            return;
        }
        ObjectAnimator rotate = ObjectAnimator.ofFloat(refreshButton, "rotation", 0f, 360f);
        rotate.setDuration(600);
        rotate.start();
    }

    /**
     * Draws today's score, the total, the goal text and the progress bar from the given values and
     * the goal stored by ScoreGoalHelper. Progress is today's share of the goal, floored at 0 and
     * capped at 100. Example: 150 of 200 gives 15000 / 200 = 75; 260 of 200 gives 130, capped to
     * 100; a goal of 0 gives 0 instead of dividing by zero.
     */
    private void updateScoreGoalProgress(int todayScore, int totalScore) {
        int goal = ScoreGoalHelper.getDailyGoal(this);
        boolean goalMet = ScoreGoalHelper.isGoalMet(todayScore, this);
        NumberFormat fmt = NumberFormat.getIntegerInstance(Locale.getDefault());

        if (todayScoreTextView != null) {
            todayScoreTextView.setText(fmt.format(Math.max(0, todayScore)));
        }
        if (totalScoreTextView != null) {
            totalScoreTextView.setText(
                    getString(R.string.score_goal_total_format, fmt.format(Math.max(0, totalScore))));
        }
        if (scoreGoalProgressBar != null) {
            // Multiplying by 100L keeps the product in long arithmetic, so a large score cannot
            // overflow int before the division.
            int percent = goal > 0 ? (int) Math.min(100, (todayScore * 100L) / goal) : 0;
            // Passing false sets the value without animating it.
            scoreGoalProgressBar.setProgressCompat(Math.max(0, percent), false);
        }
        if (scoreGoalTextView != null) {
            scoreGoalTextView.setText(getString(
                    R.string.score_goal_format,
                    fmt.format(Math.max(0, todayScore)),
                    fmt.format(goal)));
            scoreGoalTextView.setTextColor(ContextCompat.getColor(this,
                    goalMet ? R.color.accent_orange : R.color.text_secondary));
        }

        // This check runs on every stats load, including each ten-second refresh. markCelebrated
        // is recorded right after the dialog so ScoreGoalHelper can weigh it on the next call.
        if (ScoreGoalHelper.shouldCelebrate(this, todayScore)) {
            showScoreGoalCelebration(goal);
            ScoreGoalHelper.markCelebrated(this);
        }
    }

    /**
     * After a new goal is saved, rereads the cached scores from workout_prefs to redraw progress
     * against that goal without a network call.
     */
    private void showScoreGoalDialog() {
        ScoreGoalDialogHelper.show(this, goal -> {
            Toast.makeText(this, R.string.score_goal_saved, Toast.LENGTH_SHORT).show();
            SharedPreferences prefs = getSharedPreferences("workout_prefs", MODE_PRIVATE);
            int todayScore = prefs.getInt("today_score", 0);
            int totalScore = prefs.getInt("total_workout_score", 0);
            updateScoreGoalProgress(todayScore, totalScore);
        });
    }

    /**
     * Acknowledgement dialog naming the reached goal, with the number formatted for the locale.
     */
    private void showScoreGoalCelebration(int goal) {
        NumberFormat fmt = NumberFormat.getIntegerInstance(Locale.getDefault());
        new AlertDialog.Builder(this)
                .setTitle(R.string.score_goal_complete_title)
                .setMessage(getString(R.string.score_goal_complete_message, fmt.format(goal)))
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    /**
     * Uses the same percent rule as the score goal. Example: 7500 steps of 10000 give 75; 12500
     * give 125, capped to 100; a goal of 0 gives 0. Reaching the goal turns the text green, shows
     * the badge and swaps the bar drawable.
     */
    private void updateStepGoalProgress(long todaySteps) {
        int goal = StepGoalHelper.getDailyGoal(this);
        boolean goalMet = StepGoalHelper.isGoalMet(todaySteps, this);

        if (stepsProgressBar != null) {
            int percent = goal > 0 ? (int) Math.min(100, (todaySteps * 100L) / goal) : 0;
            stepsProgressBar.setProgress(Math.max(0, percent));
        }
        if (stepsGoalTextView != null) {
            NumberFormat fmt = NumberFormat.getIntegerInstance(Locale.getDefault());
            stepsGoalTextView.setText(getString(
                    R.string.home_step_goal_format,
                    fmt.format(Math.max(0, todaySteps)),
                    fmt.format(goal)));
            stepsGoalTextView.setTextColor(ContextCompat.getColor(this,
                    goalMet ? R.color.success_green : R.color.text_secondary));
        }
        if (stepGoalCompleteBadge != null) {
            stepGoalCompleteBadge.setVisibility(goalMet ? View.VISIBLE : View.GONE);
        }
        // Swaps in the steps_progress_bar drawable once the goal is met.
        if (stepsProgressBar != null && goalMet) {
            stepsProgressBar.setProgressDrawable(
                    ContextCompat.getDrawable(this, R.drawable.steps_progress_bar));
        }

        // Called from each broadcast and each refresh, so StepGoalHelper decides whether this
        // count triggers the celebration, and markCelebrated records that it did.
        if (StepGoalHelper.shouldCelebrate(this, todaySteps)) {
            showStepGoalCelebration(goal);
            StepGoalHelper.markCelebrated(this);
        }
    }

    /**
     * Redraws goal progress with the stored count, using 0 when the service has stored none.
     */
    private void showStepGoalDialog() {
        StepGoalDialogHelper.show(this, goal -> {
            Toast.makeText(this, R.string.step_goal_saved, Toast.LENGTH_SHORT).show();
            long steps = getSharedPreferences("step_counter_prefs", MODE_PRIVATE)
                    .getLong("service_today_steps", 0);
            updateStepGoalProgress(steps);
        });
    }

    /**
     * Pops the completion badge up from half size with an overshoot, vibrates for 180 ms where the
     * device has a vibrator, then shows a dialog whose button uses the badge text.
     */
    private void showStepGoalCelebration(int goal) {
        if (stepGoalCompleteBadge != null) {
            stepGoalCompleteBadge.setScaleX(0.5f);
            stepGoalCompleteBadge.setScaleY(0.5f);
            stepGoalCompleteBadge.animate()
                    .scaleX(1f).scaleY(1f)
                    .setDuration(400)
                    .setInterpolator(new android.view.animation.OvershootInterpolator(1.4f))
                    .start();
        }
        // Vibration failures are swallowed, so the badge animation and the dialog still appear.
        try {
            android.os.Vibrator vibrator = (android.os.Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
            if (vibrator != null && vibrator.hasVibrator()) {
                // VibrationEffect exists from API 26; older versions use the duration-only
                // overload.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    vibrator.vibrate(android.os.VibrationEffect.createOneShot(180,
                            android.os.VibrationEffect.DEFAULT_AMPLITUDE));
                } else {
                    vibrator.vibrate(180);
                }
            }
        } catch (Exception ignored) {
        }
        NumberFormat fmt = NumberFormat.getIntegerInstance(Locale.getDefault());
        new AlertDialog.Builder(this)
                .setTitle(R.string.step_goal_complete_title)
                .setMessage(getString(R.string.step_goal_complete_message, fmt.format(goal)))
                .setPositiveButton(R.string.step_goal_complete_badge, null)
                .show();
    }

    /**
     * Shows whole seconds elapsed since the last finished refresh, with anything under 3 seconds
     * shown as just now. Example: 2.9 s truncates to 2 and reads as now; 7.4 s shows 7.
     */
    private void updateLastUpdatedLabel() {
        if (lastUpdatedTextView == null) {
            return;
        }
        if (lastRefreshTimeMs <= 0) {
            lastUpdatedTextView.setText(getString(R.string.home_last_updated_now));
            return;
        }
        // max(0, …) keeps the count non-negative if the system clock was set back.
        long seconds = Math.max(0, (System.currentTimeMillis() - lastRefreshTimeMs) / 1000L);
        if (seconds < 3) {
            lastUpdatedTextView.setText(getString(R.string.home_last_updated_now));
        } else {
            lastUpdatedTextView.setText(getString(R.string.home_last_updated_seconds, seconds));
        }
    }

    /**
     * Clears any earlier runnables first, so repeated onResume calls cannot stack duplicate loops.
     * The label ticker starts right away and reposts every second. The data refresh first fires
     * after ten seconds, since onResume has just refreshed.
     */
    private void startAutoRefresh() {
        stopAutoRefresh();
        lastUpdatedTickerRunnable = new Runnable() {
            @Override
            public void run() {
                updateLastUpdatedLabel();
                // Reposting from inside run keeps the loop going until stopAutoRefresh removes it.
                autoRefreshHandler.postDelayed(this, 1000L);
            }
        };
        autoRefreshHandler.post(lastUpdatedTickerRunnable);

        autoRefreshRunnable = new Runnable() {
            @Override
            public void run() {
                refreshHomeData(false);
                // Reposting after the call means the next refresh is scheduled even when
                // refreshHomeData returns early because one is still running.
                autoRefreshHandler.postDelayed(this, AUTO_REFRESH_INTERVAL_MS);
            }
        };
        autoRefreshHandler.postDelayed(autoRefreshRunnable, AUTO_REFRESH_INTERVAL_MS);
    }

    /**
     * removeCallbacks drops pending posts. Nulling the fields shows later calls that nothing is
     * left to cancel.
     */
    private void stopAutoRefresh() {
        if (autoRefreshRunnable != null) {
            autoRefreshHandler.removeCallbacks(autoRefreshRunnable);
            autoRefreshRunnable = null;
        }
        if (lastUpdatedTickerRunnable != null) {
            autoRefreshHandler.removeCallbacks(lastUpdatedTickerRunnable);
            lastUpdatedTickerRunnable = null;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops polling, so no refresh or label tick fires while the screen is not in front.
        stopAutoRefresh();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Update username from SharedPreferences if available
        try {
            SharedPreferences loginSp = getSharedPreferences("login_prefs", MODE_PRIVATE);
            String savedUsername = loginSp.getString("saved_username", null);
            if (savedUsername != null && userNameTextView != null) {
                userNameTextView.setText(savedUsername);
            }
        } catch (Exception e) {
            // Ignore
        }
        
        // Check questionnaire status after delay if not just completed
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            if (!justCompletedQuestionnaire) {
                checkQuestionnaireStatus();
            }
        }, 500);
        
        // Refreshes immediately on every resume; startAutoRefresh then waits a full interval
        // before the next refresh.
        refreshHomeData(false);
        // Reloads the avatar, so a photo changed on another screen shows up on return.
        loadHomeProfilePhoto();
        startAutoRefresh();
    }

    /**
     * Shows the circular avatar only when ProfilePhotoHelper reports a photo. Otherwise it hides
     * the card and clears the image, so a removed photo does not stay on screen.
     */
    private void loadHomeProfilePhoto() {
        if (homeProfileAvatarCard == null || homeProfileAvatar == null) {
            return;
        }
        if (ProfilePhotoHelper.hasPhoto(this)) {
            homeProfileAvatarCard.setVisibility(View.VISIBLE);
            // Using the file's lastModified time as the Glide signature makes a replaced photo at
            // the same path miss the cache and load fresh.
            Glide.with(this)
                    .load(ProfilePhotoHelper.getPhotoFile(this))
                    .signature(new ObjectKey(ProfilePhotoHelper.getPhotoFile(this).lastModified()))
                    .apply(RequestOptions.bitmapTransform(new CircleCrop()))
                    .into(homeProfileAvatar);
        } else {
            homeProfileAvatarCard.setVisibility(View.GONE);
            homeProfileAvatar.setImageDrawable(null);
        }
    }

    @Override
    protected void onDestroy() {
        // Cancels the handler loops, then unregisters the step receiver if it is registered. A
        // failure to unregister is only logged.
        stopAutoRefresh();
        super.onDestroy();
        if (isStepReceiverRegistered && stepUpdateReceiver != null) {
            try {
                unregisterReceiver(stepUpdateReceiver);
                // Cleared only on success, so a failed unregister leaves the flag set.
                isStepReceiverRegistered = false;
            } catch (Exception e) {
                android.util.Log.w(TAG, "Error unregistering step receiver: " + e.getMessage());
            }
        }
    }

    /**
     * Check questionnaire completion status from server.
     * If a required questionnaire is pending, block all activities.
     */
    private void checkQuestionnaireStatus() {
        // A success with needs_questionnaire false clears the pending state and enables the
        // buttons. So does a success where both breq3 and eses are present and neither needs
        // completion. If either one needs completion, the dialog opens on the UI thread. Anything
        // else leaves the current state unchanged: needs_questionnaire true with either object
        // missing, a non-success status, or a failure.
        String identifier = UserIdentifierHelper.getIdentifier(this);
        if (identifier == null || identifier.isEmpty()) {
            return;
        }

        new Thread(() -> {
            try {
                android.net.Uri.Builder uriBuilder = new android.net.Uri.Builder()
                        .scheme("https")
                        .authority("fitness-api.example")
                        .appendPath("api")
                        .appendPath("check_questionnaire_status.php")
                        .appendQueryParameter("identifier", identifier);

                String urlString = uriBuilder.build().toString();
                URL url = new URL(urlString);

                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("GET");
                conn.setDoInput(true);
                conn.setConnectTimeout(15000);
                conn.setReadTimeout(15000);
                conn.setRequestProperty("Accept", "application/json");
                conn.setRequestProperty("User-Agent", "TarbiatBadani/1.0 (Android)");

                int responseCode = conn.getResponseCode();
                InputStream is = (responseCode >= 200 && responseCode < 300) ?
                        conn.getInputStream() : conn.getErrorStream();

                // A null stream makes the reader constructor throw, which ends in the logged catch
                // below.
                java.io.BufferedReader reader = new java.io.BufferedReader(
                        new java.io.InputStreamReader(is, "UTF-8"));
                StringBuilder response = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) {
                    response.append(line);
                }
                reader.close();

                JSONObject jsonResponse = new JSONObject(response.toString());
                // getString throws when status is absent; the outer catch then logs it and leaves
                // the state as it was.
                String status = jsonResponse.getString("status");

                if (status.equals("success")) {
                    boolean needsQuestionnaire = jsonResponse.optBoolean("needs_questionnaire", false);
                    JSONObject breq3 = jsonResponse.optJSONObject("breq3");
                    JSONObject eses = jsonResponse.optJSONObject("eses");

                    if (!needsQuestionnaire) {
                        runOnUiThread(() -> {
                            isQuestionnairePending = false;
                            justCompletedQuestionnaire = false;
                            questionnaireDialogVisible = false;
                            enableAllButtons();
                        });
                    } else if (breq3 != null && eses != null) {
                        boolean needsBreq3 = breq3.optBoolean("needs_completion", false);
                        boolean needsEses = eses.optBoolean("needs_completion", false);

                        if (needsBreq3 || needsEses) {
                            runOnUiThread(() -> {
                                // BREQ3 takes precedence. When both are needed the flow starts
                                // there, and both flags travel to QuestionnaireActivity.
                                String firstQuestionnaire = needsBreq3 ? "BREQ3" : (needsEses ? "ESES" : null);
                                if (firstQuestionnaire != null) {
                                    showQuestionnaireDialog(firstQuestionnaire, needsBreq3, needsEses);
                                }
                            });
                        } else {
                            runOnUiThread(() -> {
                                isQuestionnairePending = false;
                                justCompletedQuestionnaire = false;
                                questionnaireDialogVisible = false;
                                enableAllButtons();
                            });
                        }
                    }
                }
            } catch (Exception e) {
                android.util.Log.e(TAG, "Error checking questionnaire status: " + e.getMessage());
            }
        }).start();
    }

    /**
     * Show dialog prompting user to complete questionnaire
     */
    private void showQuestionnaireDialog(String firstQuestionnaire, boolean needsBreq3, boolean needsEses) {
        // Guard: Don't show if activity is finishing or destroyed
        if (isFinishing() || isDestroyed()) {
            return;
        }

        // Guard: Don't show if dialog is already visible
        if (questionnaireDialogVisible) {
            // Just disable buttons without creating new dialog
            isQuestionnairePending = true;
            // A repeated status check that still finds work pending only reasserts the lock, so a
            // second dialog is not stacked on the first.
            disableAllButtons();
            return;
        }

        // Mark questionnaire as pending
        isQuestionnairePending = true;
        questionnaireDialogVisible = true;
        
        // Disable all buttons
        disableAllButtons();
        
        // The message lists only the questionnaires that are still needed.
        String message = "⚠️ توجه: تکمیل پرسشنامه الزامی است\n\n";
        if (needsBreq3) {
            message += "• پرسشنامه تنظیم رفتاری در ورزش (BREQ-3)\n";
        }
        if (needsEses) {
            message += "• پرسشنامه خودکارآمدی در ورزش (ESES)\n";
        }
        message += "\nتمام فعالیت‌های برنامه تا تکمیل پرسشنامه متوقف شده است.\nلطفاً پرسشنامه را تکمیل کنید تا بتوانید از برنامه استفاده کنید.";
        
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("تکمیل پرسشنامه الزامی است");
        builder.setMessage(message);
        builder.setCancelable(false); // Prevent dismissing by back/touch outside
        
        builder.setPositiveButton("شروع پرسشنامه", (dialog, which) -> {
            // Cleared before launching, so the recheck after the activity result can show the
            // dialog again if anything is still needed.
            questionnaireDialogVisible = false;
            // Start questionnaire activity
            android.content.Intent intent = new android.content.Intent(HomeActivity.this, QuestionnaireActivity.class);
            intent.putExtra("questionnaire_type", firstQuestionnaire);
            intent.putExtra("needs_breq3", needsBreq3);
            intent.putExtra("needs_eses", needsEses);
            // Request code 1001 is the one onActivityResult matches to unlock the buttons and
            // recheck.
            startActivityForResult(intent, 1001);
        });
        
        AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(false); // No dismissing by touch outside
        // Any dismissal, including the one after the positive button, frees the guard.
        dialog.setOnDismissListener(d -> questionnaireDialogVisible = false);
        // Cancelling reopens the dialog with the same arguments, so the lock cannot be left by
        // cancelling.
        dialog.setOnCancelListener(d -> {
            // If somehow canceled (shouldn't happen with cancelable false), show again
            questionnaireDialogVisible = false;
            showQuestionnaireDialog(firstQuestionnaire, needsBreq3, needsEses);
        });
        dialog.show();
    }

    /**
     * Disable all activity buttons to force questionnaire completion
     */
    private void disableAllButtons() {
        // Applied while a questionnaire is pending; enableAllButtons reverses exactly this set.
        if (profileButton != null) profileButton.setEnabled(false);
        if (viewStatsButton != null) viewStatsButton.setEnabled(false);
        if (logoutButton != null) logoutButton.setEnabled(false);
        if (startWorkoutProgramButton != null) startWorkoutProgramButton.setEnabled(false);
        if (viewRankingButton != null) viewRankingButton.setEnabled(false);
        if (viewBadgesButton != null) viewBadgesButton.setEnabled(false);
        if (viewSmartReportButton != null) viewSmartReportButton.setEnabled(false);
        if (refreshButton != null) refreshButton.setEnabled(false);
        if (editStepGoalButton != null) editStepGoalButton.setEnabled(false);
    }

    /**
     * Enable all activity buttons after questionnaire completion
     */
    private void enableAllButtons() {
        // Mirrors disableAllButtons button for button, so the two lists need to change together.
        if (profileButton != null) profileButton.setEnabled(true);
        if (viewStatsButton != null) viewStatsButton.setEnabled(true);
        if (logoutButton != null) logoutButton.setEnabled(true);
        if (startWorkoutProgramButton != null) startWorkoutProgramButton.setEnabled(true);
        if (viewRankingButton != null) viewRankingButton.setEnabled(true);
        if (viewBadgesButton != null) viewBadgesButton.setEnabled(true);
        if (viewSmartReportButton != null) viewSmartReportButton.setEnabled(true);
        if (refreshButton != null) refreshButton.setEnabled(true);
        if (editStepGoalButton != null) editStepGoalButton.setEnabled(true);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Any return from QuestionnaireActivity unlocks the buttons immediately, whether or not
        // the questionnaire was finished. The server recheck then relocks them if anything is
        // still required.
        if (requestCode == 1001) {
            justCompletedQuestionnaire = (resultCode == RESULT_OK);
            isQuestionnairePending = false;
            questionnaireDialogVisible = false;
            enableAllButtons();

            // Recheck status on server
            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                justCompletedQuestionnaire = false;
                checkQuestionnaireStatus();
            }, resultCode == RESULT_OK ? 1200 : 400);
        }
    }
}
