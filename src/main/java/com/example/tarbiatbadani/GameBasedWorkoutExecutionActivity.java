/*
 * Runs a timed, phase-by-phase workout screen in fullscreen. A profile gate runs first; if it
 * passes, the workout is fetched on a worker thread and each phase is driven by a CountDownTimer,
 * with phase images, optional music, animations and vibration. When a phase ends or is skipped,
 * per-phase feedback may be collected, and then the next phase is posted after a short delay that
 * may include extra rest. After the last phase, results are saved to SharedPreferences and posted
 * to the server, and exit stays locked until the post-workout analysis is shown or a two-minute
 * timeout passes. Most state lives in fields shared by the timer callbacks, the click listeners
 * and the posted runnables, and all of them read currentPhaseIndex.
 */
package com.example.tarbiatbadani;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.os.VibratorManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.bumptech.glide.Glide;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.progressindicator.LinearProgressIndicator;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Work on the main thread covers everything except the workout fetch, the post-workout analysis,
 * the recommendation fetch and the server save; those start plain threads and hand UI changes back
 * through runOnUiThread.
 */
public class GameBasedWorkoutExecutionActivity extends AppCompatActivity {
    
    /**
     * Stays null until the API returns a workout with at least one phase; setupWorkoutUI,
     * applyThemeForCategory and startPhaseBackgroundMusic return early while it is null.
     */
    private GameBasedWorkout currentWorkout;
    /**
     * The same list returned by currentWorkout.getPhases(), assigned together with currentWorkout
     * on the UI thread; every phase lookup indexes it with currentPhaseIndex.
     */
    private List<GameBasedWorkout.WorkoutPhase> phases;
    /**
     * Index of the phase now running, reset to 0 in startWorkout and raised by advanceToNextPhase
     * before the next start is posted; a value equal to phases.size() means the workout is over.
     */
    private int currentPhaseIndex = 0;
    
    private TextView workoutNameTextView;
    private TextView phaseNameTextView;
    private TextView phaseDescriptionTextView;
    private TextView phaseDescLabelTextView;
    private View phaseDescContainer;
    private TextView timerTextView;
    private ProgressBar progressBar;
    private MaterialButton backButton;
    private View executionRootLayout;
    private View executionHeaderInner;
    private MaterialCardView phaseCard;
    private TextView phaseTypeChip;
    private View timerContainer;
    private LinearProgressIndicator overallPhaseProgress;
    private MaterialButton skipButton;
    private MaterialButton pauseButton;

    private MaterialButton finishButton;
    private View aiAnalysisLoadingRow;
    private ProgressBar aiAnalysisProgressBar;
    private TextView aiAnalysisLoadingText;

    /**
     * Two minutes; once this has elapsed after completion, onPostWorkoutAiTimedOut unlocks exit
     * even if no analysis result has arrived.
     */
    private static final long AI_ANALYSIS_MAX_WAIT_MS = 120000L;
    /**
     * Rotated by startAiLoadingMessages every 2800 ms using a modulo index, so with five entries
     * the sequence repeats every 14 seconds until the wait ends.
     */
    private static final String[] AI_LOADING_MESSAGES = {
            "🤖 هوش مصنوعی در حال تحلیل تمرین شماست...",
            "📊 در حال بررسی بازخورد مراحل...",
            "🎯 در حال پیشنهاد برنامه تمرین بعدی...",
            "⚙️ در حال شخصی‌سازی جلسه بعد...",
            "⏳ لطفاً صبر کنید — خروج بعد از نتیجه فعال می‌شود"
    };
    /**
     * Carries both the message-rotation runnable and the analysis timeout runnable, which lets
     * stopAiLoadingMessages remove either one by reference.
     */
    private final Handler aiLoadingHandler = new Handler(Looper.getMainLooper());
    // Holds the posted start of the next phase, which onDestroy removes.
    private final Handler phaseStartHandler = new Handler(Looper.getMainLooper());
    /**
     * Kept in a field so stopAiLoadingMessages can remove it; the runnable reposts itself, so
     * without removal it keeps running.
     */
    private Runnable aiLoadingMessageRunnable;
    /**
     * Posted once per completion with AI_ANALYSIS_MAX_WAIT_MS; beginAwaitingPostWorkoutAi removes
     * any earlier one before posting a new one.
     */
    private Runnable aiAnalysisTimeoutRunnable;
    private int aiLoadingMessageIndex = 0;
    /**
     * With postWorkoutAiReady, forms a small state machine: both false while the workout runs,
     * true/false while exit is locked, and false/true once allowExitAfterPostWorkoutAi has run.
     */
    private boolean awaitingPostWorkoutAi = false;
    /**
     * Once true it stays true, and that makes allowExitAfterPostWorkoutAi and the timeout
     * one-shot.
     */
    private boolean postWorkoutAiReady = false;

    /**
     * The single countdown for the current phase; startPhase and the resume branch of the pause
     * button both replace it, so the old one must be cancelled first or two timers would tick
     * together.
     */
    private CountDownTimer currentTimer;
    /**
     * Created per phase and released by stopBackgroundMusic; null when the workout has no usable
     * music URL or after a playback error.
     */
    private MediaPlayer backgroundMusicPlayer;
    /**
     * Set when playback starts, and it holds the runnable that pauses the music when the phase's
     * time is up; pauseBackgroundMusic removes that runnable so it cannot fire during a pause.
     */
    private Handler musicHandler;
    private Runnable musicStopRunnable;

    
    /**
     * Read by both timer callbacks so a tick or finish delivered after the user pauses changes
     * nothing; startPhase also leaves a new timer unstarted while this is true.
     */
    private boolean isPaused = false;
    /**
     * Grows by 100 for a phase ended by its timer and by 50 for a skipped one; for example, three
     * phases with one skipped gives 250.
     */
    private int totalScore = 0;
    /**
     * Whole seconds left in the current phase, refreshed on each tick; resume builds its timer
     * from it, and updateTotalTimeRemaining adds it to the remaining phases.
     */
    private int currentPhaseTimeRemaining = 0;
    
    private String workoutId;
    private String workoutName;
    private String userIdentifier;
    private long workoutStartTime;
    /**
     * Planned seconds credited for finished phases, with half credit for skipped ones; it differs
     * from the wall-clock duration sent to the server and is stored locally as
     * last_workout_duration.
     */
    private long totalWorkoutDuration = 0;
    private int phasesCompleted = 0;
    private boolean workoutSaved = false; // Flag to prevent duplicate saves
    private String workoutSessionId; // Unique session ID for this workout execution
    private LinearLayout imageIndicatorLayout;
    /**
     * Rebuilt by setupImageIndicators for each phase; updateImageIndicators walks it to mark the
     * selected dot.
     */
    private List<View> indicatorDots = new ArrayList<>();
    private int totalWorkoutTimeSeconds = 0;
    
    /**
     * True only when the workout category equals "children" exactly; it selects livelier
     * animations, longer vibrations, a 500 ms rather than 300 ms gap between phases, and the theme
     * variant.
     */
    private boolean isChildrenWorkout = false;
    private Vibrator vibrator;

    private AlertDialog loadingDialog;
    /**
     * Set by the cancel button and by onDestroy; the loading thread checks it before and after its
     * blocking fetch and then finishes instead of building the UI.
     */
    private boolean isWorkoutLoadingCancelled = false;
    /**
     * Guards against opening a second feedback dialog while one is showing; it is cleared in the
     * dialog's callback before the next phase is scheduled.
     */
    private boolean isShowingPhaseFeedback = false;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The gate may answer later than onCreate, which is why initWorkoutExecutionUi checks
        // isFinishing before touching the window.
        ProfileCompletionHelper.ensureProfileForWorkout(this, new ProfileCompletionHelper.WorkoutGateCallback() {
            @Override
            public void onAllowed() {
                initWorkoutExecutionUi();
            }

            @Override
            public void onBlocked(java.util.List<String> missingFields) {
                ProfileCompletionHelper.showProfileRequiredDialog(GameBasedWorkoutExecutionActivity.this, missingFields);
                finish();
            }

            @Override
            public void onError(String message) {
                Toast.makeText(GameBasedWorkoutExecutionActivity.this, message, Toast.LENGTH_LONG).show();
                finish();
            }
        });
    }

    /**
     * The order matters: views must be bound before loadWorkout, because its callbacks write to
     * text views, and before setupClickListeners, which attaches listeners to the bound buttons.
     */
    private void initWorkoutExecutionUi() {
        if (isFinishing()) {
            return;
        }
        setContentView(R.layout.activity_game_based_workout_execution);
        
        // Either extra may be null; saveWorkoutToServer later falls back to the loaded workout's
        // id and name when these are missing.
        workoutId = getIntent().getStringExtra("workout_id");
        workoutName = getIntent().getStringExtra("workout_name");
        
        // Hide system UI for fullscreen
        setupFullscreen();
        
        initializeViews();
        initializeVibrator();
        loadWorkout();
        setupClickListeners();
        setupBackPressedCallback();
        FeedbackQueueHelper.flushPending(this);
    }
    
    /**
     * Hide system UI for fullscreen workout execution
     */
    private void setupFullscreen() {
        // On API 30 and later the status and navigation bars are hidden, and a swipe shows them
        // briefly; older versions only get FLAG_LAYOUT_NO_LIMITS, which lets the layout extend
        // past the screen edges but does not hide the bars.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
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
    
    private ImageView exerciseImageView;
    
    private ViewPager2 exerciseImagesViewPager;
    private TextView customizationBannerTextView;
    private TextView scoreTextView;
    private TextView gamificationTextView;
    private TextView phaseProgressTextView;
    private TextView totalTimeRemainingTextView;
    
    /**
     * Several later methods null-check these fields before use, because a view id that the layout
     * lacks leaves its field null.
     */
    private void initializeViews() {
        backButton = findViewById(R.id.backButton);
        workoutNameTextView = findViewById(R.id.workoutNameTextView);
        phaseNameTextView = findViewById(R.id.phaseNameTextView);
        phaseDescriptionTextView = findViewById(R.id.phaseDescriptionTextView);
        phaseDescLabelTextView = findViewById(R.id.phaseDescLabelTextView);
        phaseDescContainer = findViewById(R.id.phaseDescContainer);
        timerTextView = findViewById(R.id.timerTextView);
        progressBar = findViewById(R.id.progressBar);
        skipButton = findViewById(R.id.skipButton);
        pauseButton = findViewById(R.id.pauseButton);
        finishButton = findViewById(R.id.finishButton);
        aiAnalysisLoadingRow = findViewById(R.id.aiAnalysisLoadingRow);
        aiAnalysisProgressBar = findViewById(R.id.aiAnalysisProgressBar);
        aiAnalysisLoadingText = findViewById(R.id.aiAnalysisLoadingText);

        executionRootLayout = findViewById(R.id.executionRootLayout);
        executionHeaderInner = findViewById(R.id.executionHeaderInner);
        phaseCard = findViewById(R.id.phaseCard);
        timerContainer = findViewById(R.id.timerContainer);
        phaseTypeChip = findViewById(R.id.phaseTypeChip);
        overallPhaseProgress = findViewById(R.id.overallPhaseProgress);
        scoreTextView = findViewById(R.id.scoreTextView);
        gamificationTextView = findViewById(R.id.gamificationTextView);
        customizationBannerTextView = findViewById(R.id.customizationBannerTextView);
        phaseProgressTextView = findViewById(R.id.phaseProgressTextView);
        totalTimeRemainingTextView = findViewById(R.id.totalTimeRemainingTextView);
        exerciseImageView = findViewById(R.id.exerciseImageView);
        exerciseImagesViewPager = findViewById(R.id.exerciseImagesViewPager);
        imageIndicatorLayout = findViewById(R.id.imageIndicatorLayout);
    }
    
    /**
     * API 31 and later obtain the vibrator through VibratorManager; older versions read the
     * deprecated VIBRATOR_SERVICE directly.
     */
    private void initializeVibrator() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            VibratorManager vibratorManager = (VibratorManager) getSystemService(Context.VIBRATOR_MANAGER_SERVICE);
            vibrator = vibratorManager.getDefaultVibrator();
        } else {
            vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        }
    }
    
    /**
     * Does nothing on devices without a vibrator; a missing permission or any other exception is
     * logged rather than thrown, so haptics can never interrupt phase flow.
     */
    private void vibrate(long milliseconds) {
        try {
            if (vibrator != null && vibrator.hasVibrator()) {
                // VibrationEffect exists from API 26; earlier versions use the deprecated
                // millisecond overload.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    vibrator.vibrate(VibrationEffect.createOneShot(milliseconds, VibrationEffect.DEFAULT_AMPLITUDE));
                } else {
                    vibrator.vibrate(milliseconds);
                }
            }
        } catch (SecurityException e) {
            Log.w("GameBasedWorkoutExecution", "Vibration permission not granted: " + e.getMessage());
        } catch (Exception e) {
            Log.w("GameBasedWorkoutExecution", "Error vibrating: " + e.getMessage());
        }
    }
    
    /**
     * Runs once from setupWorkoutUI before the first phase. Children workouts get a 600 ms
     * overshooting pop with a slight rotation on the timer and a 500 ms scale-in on the image;
     * other workouts get a 400 ms fade with a mild scale.
     */
    private void animatePhaseEntry() {
        if (isChildrenWorkout) {
            // The start values are set before the animators start, so the first drawn frame
            // already shows the hidden state instead of flashing the view at full size.
            timerTextView.setAlpha(0f);
            timerTextView.setScaleX(0.3f);
            timerTextView.setScaleY(0.3f);
            timerTextView.setRotation(-15f);
            
            ObjectAnimator fadeIn = ObjectAnimator.ofFloat(timerTextView, "alpha", 0f, 1f);
            // Three keyframes make the timer grow past full size to 1.2 and then settle at 1.0;
            // the overshoot interpolator exaggerates the bounce further.
            ObjectAnimator scaleX = ObjectAnimator.ofFloat(timerTextView, "scaleX", 0.3f, 1.2f, 1.0f);
            ObjectAnimator scaleY = ObjectAnimator.ofFloat(timerTextView, "scaleY", 0.3f, 1.2f, 1.0f);
            ObjectAnimator rotate = ObjectAnimator.ofFloat(timerTextView, "rotation", -15f, 5f, 0f);
            
            AnimatorSet animSet = new AnimatorSet();
            animSet.playTogether(fadeIn, scaleX, scaleY, rotate);
            animSet.setDuration(600);
            animSet.setInterpolator(new OvershootInterpolator(2f));
            animSet.start();
            
            if (exerciseImageView != null) {
                exerciseImageView.setAlpha(0f);
                exerciseImageView.setScaleX(0.5f);
                exerciseImageView.setScaleY(0.5f);
                
                ObjectAnimator imgFade = ObjectAnimator.ofFloat(exerciseImageView, "alpha", 0f, 1f);
                ObjectAnimator imgScaleX = ObjectAnimator.ofFloat(exerciseImageView, "scaleX", 0.5f, 1.1f, 1.0f);
                ObjectAnimator imgScaleY = ObjectAnimator.ofFloat(exerciseImageView, "scaleY", 0.5f, 1.1f, 1.0f);
                
                AnimatorSet imgAnim = new AnimatorSet();
                imgAnim.playTogether(imgFade, imgScaleX, imgScaleY);
                imgAnim.setDuration(500);
                imgAnim.setInterpolator(new OvershootInterpolator(1.5f));
                imgAnim.start();
            }
        } else {
            timerTextView.setAlpha(0f);
            timerTextView.setScaleX(0.8f);
            timerTextView.setScaleY(0.8f);
            
            ObjectAnimator fadeIn = ObjectAnimator.ofFloat(timerTextView, "alpha", 0f, 1f);
            ObjectAnimator scaleX = ObjectAnimator.ofFloat(timerTextView, "scaleX", 0.8f, 1.0f);
            ObjectAnimator scaleY = ObjectAnimator.ofFloat(timerTextView, "scaleY", 0.8f, 1.0f);
            
            AnimatorSet animSet = new AnimatorSet();
            animSet.playTogether(fadeIn, scaleX, scaleY);
            animSet.setDuration(400);
            animSet.setInterpolator(new AccelerateDecelerateInterpolator());
            animSet.start();
            
            if (exerciseImageView != null) {
                exerciseImageView.setAlpha(0f);
                ObjectAnimator imgFade = ObjectAnimator.ofFloat(exerciseImageView, "alpha", 0f, 1f);
                imgFade.setDuration(400);
                imgFade.setInterpolator(new AccelerateDecelerateInterpolator());
                imgFade.start();
            }
        }
    }
    
    /**
     * Called at the top of every startPhase. It dims the timer and then brings it back; the posted
     * fade-in delay (150 ms or 200 ms) equals the fade-out duration, so the second animation
     * begins as the first ends.
     */
    private void animatePhaseTransition() {
        if (isChildrenWorkout) {
            ObjectAnimator fadeOut = ObjectAnimator.ofFloat(timerTextView, "alpha", 1f, 0.2f);
            ObjectAnimator scaleOutX = ObjectAnimator.ofFloat(timerTextView, "scaleX", 1.0f, 0.7f);
            ObjectAnimator scaleOutY = ObjectAnimator.ofFloat(timerTextView, "scaleY", 1.0f, 0.7f);
            
            AnimatorSet outSet = new AnimatorSet();
            outSet.playTogether(fadeOut, scaleOutX, scaleOutY);
            outSet.setDuration(150);
            outSet.start();
            
            // The Handler binds to the calling thread's looper, which here is the main thread
            // because startPhase runs there.
            new Handler().postDelayed(() -> {
                ObjectAnimator fadeIn = ObjectAnimator.ofFloat(timerTextView, "alpha", 0.2f, 1f);
                ObjectAnimator scaleX = ObjectAnimator.ofFloat(timerTextView, "scaleX", 0.7f, 1.15f, 1.0f);
                ObjectAnimator scaleY = ObjectAnimator.ofFloat(timerTextView, "scaleY", 0.7f, 1.15f, 1.0f);
                ObjectAnimator rotate = ObjectAnimator.ofFloat(timerTextView, "rotation", -10f, 5f, 0f);
                
                AnimatorSet animSet = new AnimatorSet();
                animSet.playTogether(fadeIn, scaleX, scaleY, rotate);
                animSet.setDuration(400);
                animSet.setInterpolator(new OvershootInterpolator(1.5f));
                animSet.start();
            }, 150);
            
            if (exerciseImageView != null) {
                ObjectAnimator imgBounce = ObjectAnimator.ofFloat(exerciseImageView, "scaleX", 1.0f, 1.2f, 1.0f);
                ObjectAnimator imgBounceY = ObjectAnimator.ofFloat(exerciseImageView, "scaleY", 1.0f, 1.2f, 1.0f);
                
                AnimatorSet imgAnim = new AnimatorSet();
                imgAnim.playTogether(imgBounce, imgBounceY);
                imgAnim.setDuration(300);
                imgAnim.setInterpolator(new OvershootInterpolator(1.3f));
                imgAnim.start();
            }
        } else {
            ObjectAnimator fadeOut = ObjectAnimator.ofFloat(timerTextView, "alpha", 1f, 0.4f);
            fadeOut.setDuration(200);
            fadeOut.start();
            
            new Handler().postDelayed(() -> {
                ObjectAnimator fadeIn = ObjectAnimator.ofFloat(timerTextView, "alpha", 0.4f, 1f);
                ObjectAnimator scaleX = ObjectAnimator.ofFloat(timerTextView, "scaleX", 0.95f, 1.0f);
                ObjectAnimator scaleY = ObjectAnimator.ofFloat(timerTextView, "scaleY", 0.95f, 1.0f);
                
                AnimatorSet animSet = new AnimatorSet();
                animSet.playTogether(fadeIn, scaleX, scaleY);
                animSet.setDuration(300);
                animSet.setInterpolator(new AccelerateDecelerateInterpolator());
                animSet.start();
            }, 200);
            
            if (exerciseImageView != null) {
                // The image jumps to 0.7 alpha and fades back to full, which gives a short flicker
                // cue without hiding it.
                ObjectAnimator imgFade = ObjectAnimator.ofFloat(exerciseImageView, "alpha", 0.7f, 1f);
                imgFade.setDuration(300);
                imgFade.setInterpolator(new AccelerateDecelerateInterpolator());
                imgFade.start();
            }
        }
    }
    
    /**
     * Only called from the timer's onFinish for children workouts: a 400 ms bounce and wobble on
     * the timer and a 300 ms bounce on the image.
     */
    private void animatePhaseCompletion() {
        if (timerTextView != null) {
            ObjectAnimator bounceX = ObjectAnimator.ofFloat(timerTextView, "scaleX", 1.0f, 1.3f, 1.0f);
            ObjectAnimator bounceY = ObjectAnimator.ofFloat(timerTextView, "scaleY", 1.0f, 1.3f, 1.0f);
            ObjectAnimator rotate = ObjectAnimator.ofFloat(timerTextView, "rotation", 0f, 10f, -10f, 0f);
            
            AnimatorSet celebration = new AnimatorSet();
            celebration.playTogether(bounceX, bounceY, rotate);
            celebration.setDuration(400);
            celebration.setInterpolator(new OvershootInterpolator(1.5f));
            celebration.start();
        }
        
        if (exerciseImageView != null) {
            ObjectAnimator imgBounce = ObjectAnimator.ofFloat(exerciseImageView, "scaleX", 1.0f, 1.2f, 1.0f);
            ObjectAnimator imgBounceY = ObjectAnimator.ofFloat(exerciseImageView, "scaleY", 1.0f, 1.2f, 1.0f);
            
            AnimatorSet imgCelebration = new AnimatorSet();
            imgCelebration.playTogether(imgBounce, imgBounceY);
            imgCelebration.setDuration(300);
            imgCelebration.setInterpolator(new OvershootInterpolator(1.3f));
            imgCelebration.start();
        }
    }
    
    /**
     * Update phase progress indicator
     */
    private void updatePhaseProgress() {
        // Shows a one-based "phase X of N" label; for example, index 2 of 5 phases reads as 3 of
        // 5.
        if (phases != null && phases.size() > 0) {
            if (phaseProgressTextView != null) {
                String progressText = String.format(Locale.getDefault(), 
                    "مرحله %d از %d", 
                    currentPhaseIndex + 1, 
                    phases.size());
                phaseProgressTextView.setText(progressText);
            }
        }
        if (overallPhaseProgress != null && phases != null && !phases.isEmpty()) {
            overallPhaseProgress.setMax(phases.size());
            // The value is clamped to phases.size() so an index that has moved past the last phase
            // still draws a full bar rather than overflowing it.
            overallPhaseProgress.setProgressCompat(Math.min(currentPhaseIndex + 1, phases.size()), true);
        }
        updateTotalTimeRemaining();
    }
    
    /**
     * Update total time remaining for all remaining phases
     */
    private void updateTotalTimeRemaining() {
        // Total = seconds left in the current phase + the planned seconds of every later phase.
        // For example, 45 s left and later phases of 1.5 and 0.5 minutes gives 45 + 90 + 30 = 165
        // s, shown as 02:45.
        if (totalTimeRemainingTextView == null || phases == null || phases.isEmpty()) {
            return;
        }
        
        try {
            int totalSeconds = 0;
            
            // Add current phase remaining time
            if (currentPhaseIndex < phases.size() && currentPhaseTimeRemaining >= 0) {
                totalSeconds += currentPhaseTimeRemaining;
            }
            
            // Add durations of all remaining phases
            for (int i = currentPhaseIndex + 1; i < phases.size(); i++) {
                GameBasedWorkout.WorkoutPhase phase = phases.get(i);
                // Durations are fractional minutes, and rounding turns 0.75 into 45 s.
                int phaseDuration = (int) Math.round(phase.getDuration() * 60);
                totalSeconds += phaseDuration;
            }
            
            // Ensure total seconds is not negative
            if (totalSeconds < 0) {
                totalSeconds = 0;
            }
            
            int minutes = totalSeconds / 60;
            int seconds = totalSeconds % 60;
            
            String timeText = String.format(Locale.getDefault(), 
                "باقیمانده: %02d:%02d", 
                minutes, 
                seconds);
            totalTimeRemainingTextView.setText(timeText);
        } catch (Exception e) {
            Log.e("GameBasedWorkoutExecution", "Error updating total time: " + e.getMessage());
        }
    }
    
    /**
     * Set exercise images for current phase - supports both a single image URL and a list of images
     */
    private void setExerciseImage(String phaseName) {
        try {
            // Get images from current phase
            List<GameBasedWorkout.WorkoutPhase.PhaseImage> phaseImages = null;
            String legacyImageUrl = null;
            
            if (phases != null && currentPhaseIndex < phases.size()) {
                GameBasedWorkout.WorkoutPhase currentPhase = phases.get(currentPhaseIndex);
                if (currentPhase != null) {
                    phaseImages = currentPhase.getImages();
                    legacyImageUrl = currentPhase.getImageUrl();
                }
            }
            
            // Check if we have multiple images
            if (phaseImages != null && !phaseImages.isEmpty()) {
                // Filter out images with invalid URLs
                List<GameBasedWorkout.WorkoutPhase.PhaseImage> validImages = new ArrayList<>();
                for (GameBasedWorkout.WorkoutPhase.PhaseImage img : phaseImages) {
                    String imgUrl = img.getImageUrl();
                    // A URL counts as valid only if it is non-empty, is not the literal text
                    // "null" or "nullnull", and starts with "http"; other entries are dropped
                    // before the pager sees them.
                    if (imgUrl != null && !imgUrl.isEmpty() && !imgUrl.equals("null") && !imgUrl.equals("nullnull") && imgUrl.startsWith("http")) {
                        validImages.add(img);
                    }
                }
                
                if (!validImages.isEmpty()) {
                    // Hide single image view and show ViewPager2
                    if (exerciseImagesViewPager != null) {
                        exerciseImagesViewPager.setVisibility(View.VISIBLE);
                        setupImagePager(validImages);
                        setupImageIndicators(validImages.size());
                        // Hide indicator if only one image
                        imageIndicatorLayout.setVisibility(validImages.size() > 1 ? View.VISIBLE : View.GONE);
                    }
                    if (exerciseImageView != null) {
                        exerciseImageView.setVisibility(View.GONE);
                    }
                    Log.d("GameBasedWorkoutExecution", "Loading " + validImages.size() + " images for phase");
                    // Returning here keeps the single-image fallback from also appearing under the
                    // pager.
                    return;
                }
            }
            
            // Fallback to single image (only if URL is valid)
            if (legacyImageUrl != null && !legacyImageUrl.isEmpty() && !legacyImageUrl.equals("null") && !legacyImageUrl.equals("nullnull") && legacyImageUrl.startsWith("http")) {
                // Hide ViewPager2 and show single image view
                if (exerciseImagesViewPager != null) {
                    exerciseImagesViewPager.setVisibility(View.GONE);
                }
                if (imageIndicatorLayout != null) {
                    imageIndicatorLayout.setVisibility(View.GONE);
                }
                if (exerciseImageView != null) {
                    exerciseImageView.setVisibility(View.VISIBLE);
                    // The override decodes at no more than 600×600, which bounds memory;
                    // transparent placeholder, error and fallback drawables leave an empty area
                    // rather than a broken-image icon while loading or on failure.
                    Glide.with(this)
                        .load(legacyImageUrl)
                        .centerCrop()
                        .override(600, 600)
                        .placeholder(android.R.color.transparent)
                        .error(android.R.color.transparent)
                        .fallback(android.R.color.transparent)
                        .into(exerciseImageView);
                    Log.d("GameBasedWorkoutExecution", "Loading legacy single image from URL: " + legacyImageUrl);
                }
                return;
            }
            
            // No images available - hide image views
            if (exerciseImageView != null) {
                exerciseImageView.setVisibility(View.GONE);
            }
            if (exerciseImagesViewPager != null) {
                exerciseImagesViewPager.setVisibility(View.GONE);
            }
            if (imageIndicatorLayout != null) {
                imageIndicatorLayout.setVisibility(View.GONE);
            }
            Log.d("GameBasedWorkoutExecution", "No images for phase, hiding all image views");
        } catch (Exception e) {
            // Hide images on error
            Log.e("GameBasedWorkoutExecution", "Error setting exercise images: " + e.getMessage());
            if (exerciseImageView != null) {
                exerciseImageView.setVisibility(View.GONE);
            }
            if (exerciseImagesViewPager != null) {
                exerciseImagesViewPager.setVisibility(View.GONE);
            }
            if (imageIndicatorLayout != null) {
                imageIndicatorLayout.setVisibility(View.GONE);
            }
        }
    }
    
    /**
     * Setup ViewPager2 for multiple images
     */
    private void setupImagePager(List<GameBasedWorkout.WorkoutPhase.PhaseImage> images) {
        if (exerciseImagesViewPager == null || images == null || images.isEmpty()) {
            return;
        }
        
        ImagePagerAdapter adapter = new ImagePagerAdapter(images);
        exerciseImagesViewPager.setAdapter(adapter);
        
        // Update indicators when page changes
        exerciseImagesViewPager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageSelected(int position) {
                super.onPageSelected(position);
                updateImageIndicators(position);
            }
        });
    }
    
    /**
     * Setup image indicator dots
     */
    private void setupImageIndicators(int count) {
        if (imageIndicatorLayout == null) return;
        
        // Old dots are removed first so a phase with fewer images does not keep extra dots from
        // the previous phase.
        imageIndicatorLayout.removeAllViews();
        indicatorDots.clear();
        
        // For zero or one image no dots are built, which leaves indicatorDots empty.
        if (count <= 1) {
            return;
        }
        
        for (int i = 0; i < count; i++) {
            View dot = new View(this);
            // Each dot is 8 dp square with 4 dp margins on each side; on a density of 2.0 that
            // gives 16 px dots spaced 16 px apart.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                (int)(8 * getResources().getDisplayMetrics().density),
                (int)(8 * getResources().getDisplayMetrics().density)
            );
            params.setMargins(
                (int)(4 * getResources().getDisplayMetrics().density),
                0,
                (int)(4 * getResources().getDisplayMetrics().density),
                0
            );
            dot.setLayoutParams(params);
            dot.setBackgroundResource(android.R.drawable.presence_invisible);
            imageIndicatorLayout.addView(dot);
            indicatorDots.add(dot);
        }
        
        updateImageIndicators(0);
    }
    
    /**
     * Update image indicator dots
     */
    private void updateImageIndicators(int position) {
        for (int i = 0; i < indicatorDots.size(); i++) {
            View dot = indicatorDots.get(i);
            if (i == position) {
                dot.setBackgroundResource(android.R.drawable.presence_online);
            } else {
                dot.setBackgroundResource(android.R.drawable.presence_invisible);
            }
        }
    }
    
    /**
     * Get image resource name for an exercise phase based on its name
     */
    private String getImageNameForPhase(String phaseName) {
        if (phaseName == null) {
            return null;
        }
        
        // Lower-casing only affects Latin letters, so "Running" matches "running"; the Persian
        // keywords are unaffected.
        String phase = phaseName.toLowerCase();
        
        if (phase.contains("دویدن") || phase.contains("running") || phase.contains("jog")) {
            return "exercise_running";
        } else if (phase.contains("پرش") || phase.contains("jump") || phase.contains("خرگوش")) {
            return "exercise_jump";
        } else if (phase.contains("خرچنگ") || phase.contains("crab")) {
            return "exercise_crab";
        } else if (phase.contains("خرس") || phase.contains("bear")) {
            return "exercise_bear";
        } else if (phase.contains("تعادل") || phase.contains("balance") || phase.contains("پل")) {
            return "exercise_balance";
        } else if (phase.contains("بالا") || phase.contains("تپه") || phase.contains("step") || phase.contains("climb")) {
            return "exercise_climb";
        } else if (phase.contains("جمع") || phase.contains("برداشت") || phase.contains("میوه") || phase.contains("گل")) {
            return "exercise_collect";
        } else if (phase.contains("کشش") || phase.contains("stretch")) {
            return "exercise_stretch";
        } else if (phase.contains("تنفس") || phase.contains("breath")) {
            return "exercise_breath";
        } else if (phase.contains("خزیدن") || phase.contains("crawl") || phase.contains("تونل")) {
            return "exercise_crawl";
        } else if (phase.contains("پرتاب") || phase.contains("throw")) {
            return "exercise_throw";
        } else if (phase.contains("اسکات") || phase.contains("squat")) {
            return "exercise_squat";
        } else if (phase.contains("پلانک") || phase.contains("plank")) {
            return "exercise_plank";
        } else if (phase.contains("لانج") || phase.contains("lunge")) {
            return "exercise_lunge";
        } else if (phase.contains("قدم") || phase.contains("پیاده") || phase.contains("walk")) {
            return "exercise_walk";
        } else if (phase.contains("همزدن") || phase.contains("آشپز") || phase.contains("cook")) {
            return "exercise_cook";
        }
        
        return null;  // Return null if no match
    }
    
    /**
     * Helper method to get resource ID
     */
    private int getResourceId(String resName, String resType) {
        if (resName == null || resName.isEmpty()) {
            return 0;
        }
        try {
            return getResources().getIdentifier(resName, resType, getPackageName());
        } catch (Exception e) {
            return 0;
        }
    }
    
    /**
     * Get drawable resource based on phase name (fallback)
     */
    private int getDrawableForPhase(String phaseName) {
        if (phaseName == null) {
            return 0;
        }
        
        String phase = phaseName.toLowerCase();
        
        // Running
        if (phase.contains("دویدن") || phase.contains("running") || phase.contains("jog")) {
            return R.drawable.ic_steps;
        }
        // Jumping
        else if (phase.contains("پرش") || phase.contains("jump") || phase.contains("خرگوش")) {
            return R.drawable.ic_jump;
        }
        // Animal poses - use person icon
        else if (phase.contains("خرچنگ") || phase.contains("crab")) {
            return R.drawable.ic_person;  // Fallback icon
        }
        else if (phase.contains("خرس") || phase.contains("bear")) {
            return R.drawable.ic_person;  // Fallback icon
        }
        // Balance
        else if (phase.contains("تعادل") || phase.contains("balance") || phase.contains("پل")) {
            return R.drawable.ic_balance;
        }
        // Stepping
        else if (phase.contains("بالا") || phase.contains("تپه") || phase.contains("step") || phase.contains("climb")) {
            return R.drawable.ic_steps;
        }
        // Collecting
        else if (phase.contains("جمع") || phase.contains("برداشت") || phase.contains("میوه") || phase.contains("گل") || phase.contains("collect")) {
            return R.drawable.ic_person;
        }
        // Stretching
        else if (phase.contains("کشش") || phase.contains("stretch")) {
            return R.drawable.ic_stretch;
        }
        // Breathing
        else if (phase.contains("تنفس") || phase.contains("breath")) {
            return R.drawable.ic_person;
        }
        // Crawling
        else if (phase.contains("خزیدن") || phase.contains("crawl") || phase.contains("تونل")) {
            return R.drawable.ic_crawl;
        }
        // Throwing
        else if (phase.contains("پرتاب") || phase.contains("throw")) {
            return R.drawable.ic_person;
        }
        // Squat
        else if (phase.contains("اسکات") || phase.contains("squat")) {
            return R.drawable.ic_person;
        }
        // Plank
        else if (phase.contains("پلانک") || phase.contains("plank")) {
            return R.drawable.ic_person;
        }
        // Lunge
        else if (phase.contains("لانج") || phase.contains("lunge")) {
            return R.drawable.ic_person;
        }
        // Walk
        else if (phase.contains("قدم") || phase.contains("پیاده") || phase.contains("walk")) {
            return R.drawable.ic_steps;
        }
        // Cooking
        else if (phase.contains("همزدن") || phase.contains("آشپز") || phase.contains("cook") || phase.contains("stir")) {
            return R.drawable.ic_person;
        }
        
        return 0;  // No matching drawable
    }
    
    /**
     * Collects the themed views into the helper's holder and applies the children or default
     * styling. It runs in setupWorkoutUI after isChildrenWorkout is known and again in
     * completeWorkout, and errors are logged so styling problems do not stop the workout.
     */
    private void applyThemeForCategory() {
        if (currentWorkout == null) {
            return;
        }
        try {
            WorkoutExecutionThemeHelper.Views views = new WorkoutExecutionThemeHelper.Views();
            views.rootLayout = executionRootLayout;
            views.headerInner = executionHeaderInner;
            views.phaseCard = phaseCard;
            views.workoutName = workoutNameTextView;
            views.score = scoreTextView;
            views.gamification = gamificationTextView;
            views.phaseProgress = phaseProgressTextView;
            views.totalTimeRemaining = totalTimeRemainingTextView;
            views.phaseName = phaseNameTextView;
            views.timer = timerTextView;
            views.phaseDescription = phaseDescriptionTextView;
            views.phaseDescLabel = phaseDescLabelTextView;
            views.phaseDescContainer = phaseDescContainer;
            views.phaseTypeChip = phaseTypeChip;
            views.timerContainer = timerContainer;
            views.phaseTimerProgress = progressBar;
            views.overallProgress = overallPhaseProgress;
            views.skip = skipButton;
            views.pause = pauseButton;
            views.finish = finishButton;
            views.customizationBanner = customizationBannerTextView;
            WorkoutExecutionThemeHelper.apply(this, isChildrenWorkout, views);
        } catch (Exception e) {
            Log.e("GameBasedWorkoutExecution", "Error applying theme: " + e.getMessage());
        }
    }

    /**
     * Caches the identifier; the helper is consulted only while the field is null or empty, so the
     * repeat call in startWorkout is cheap once a value was found.
     */
    private void loadUserIdentifier() {
        if (userIdentifier != null && !userIdentifier.isEmpty()) {
            return;
        }
        userIdentifier = UserIdentifierHelper.getIdentifier(this);
    }

    /**
     * Shows the loading dialog, then fetches on a new thread. The result is used only if it is
     * non-null and has at least one phase; otherwise an error dialog ends the activity. Cancelling
     * during the fetch discards the result because the flag is checked again afterwards.
     */
    private void loadWorkout() {
        loadUserIdentifier();
        showLoadingDialog();
        
        new Thread(() -> {
            try {
                if (isWorkoutLoadingCancelled) {
                    runOnUiThread(() -> {
                        dismissLoadingDialog();
                        finish();
                    });
                    return;
                }
                
                // A blocking network call, which is why this runs off the main thread.
                GameBasedWorkout apiWorkout = WorkoutAPIHelper.getWorkoutDetailsFromAPI(workoutId, userIdentifier);
                
                if (isWorkoutLoadingCancelled) {
                    runOnUiThread(() -> {
                        dismissLoadingDialog();
                        finish();
                    });
                    return;
                }
                
                if (apiWorkout != null && apiWorkout.getPhases() != null && !apiWorkout.getPhases().isEmpty()) {
                    Log.d("GameBasedWorkoutExecution", "Loaded workout from API: " + workoutId);
                    runOnUiThread(() -> {
                        dismissLoadingDialog();
                        // Fields are assigned on the UI thread so timer callbacks and listeners,
                        // which also run there, see them consistently.
                        currentWorkout = apiWorkout;
                        phases = apiWorkout.getPhases();
                        setupWorkoutUI();
                    });
                } else {
                    Log.w("GameBasedWorkoutExecution", "API returned empty workout: " + workoutId);
                    runOnUiThread(() -> {
                        dismissLoadingDialog();
                        showErrorDialog("برنامه تمرینی در دیتابیس یافت نشد", () -> {
                            finish();
                        });
                    });
                }
            } catch (Exception e) {
                Log.e("GameBasedWorkoutExecution", "Error loading from API: " + e.getMessage());
                runOnUiThread(() -> {
                    dismissLoadingDialog();
                    String errorMessage = "خطا در بارگذاری برنامه تمرینی از سرور";
                    // The message is chosen from substrings of the exception text, and the match
                    // is case-sensitive: "timeout" selects the timeout text, "network" the
                    // connection text, and anything else, including a null message, the generic
                    // text.
                    if (e.getMessage() != null && e.getMessage().contains("timeout")) {
                        errorMessage = "اتصال به سرور زمان‌بر است. لطفاً اتصال اینترنت خود را بررسی کنید.";
                    } else if (e.getMessage() != null && e.getMessage().contains("network")) {
                        errorMessage = "خطا در اتصال به اینترنت. لطفاً اتصال خود را بررسی کنید.";
                    }
                    showErrorDialog(errorMessage, () -> {
                        finish();
                    });
                });
            }
        }).start();
    }
    
    /**
     * Runs on the UI thread and does nothing if a dialog is already showing. The dialog cannot be
     * dismissed by back or outside touch, so its cancel button is the only way out, and that
     * button sets the cancel flag and finishes.
     */
    private void showLoadingDialog() {
        runOnUiThread(() -> {
            if (loadingDialog != null && loadingDialog.isShowing()) {
                return;
            }
            
            LayoutInflater inflater = getLayoutInflater();
            View dialogView = inflater.inflate(R.layout.dialog_loading_workout, null);
            
            TextView messageTextView = dialogView.findViewById(R.id.loadingMessageTextView);
            messageTextView.setText("در حال بارگذاری برنامه تمرینی...\nلطفاً منتظر بمانید");
            
            ProgressBar progressBar = dialogView.findViewById(R.id.loadingProgressBar);
            MaterialButton cancelButton = dialogView.findViewById(R.id.cancelLoadingButton);
            
            cancelButton.setOnClickListener(v -> {
                isWorkoutLoadingCancelled = true;
                dismissLoadingDialog();
                finish();
            });
            
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setView(dialogView);
            builder.setCancelable(false);
            loadingDialog = builder.create();
            loadingDialog.setCanceledOnTouchOutside(false);
            loadingDialog.show();
        });
    }
    
    /**
     * Clears the field in all cases, so a second call finds it null and does nothing; onDestroy
     * relies on this after the loading thread may already have dismissed it.
     */
    private void dismissLoadingDialog() {
        runOnUiThread(() -> {
            if (loadingDialog != null && loadingDialog.isShowing()) {
                loadingDialog.dismiss();
            }
            loadingDialog = null;
        });
    }
    
    /**
     * The dialog is not cancelable, so its single button is the only exit, and the callers pass
     * finish as onDismiss.
     */
    private void showErrorDialog(String message, Runnable onDismiss) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("خطا");
        builder.setMessage(message);
        builder.setPositiveButton("باشه", (dialog, which) -> {
            dialog.dismiss();
            if (onDismiss != null) {
                onDismiss.run();
            }
        });
        builder.setCancelable(false);
        builder.show();
    }
    
    /**
     * Fills the header, then decides the category before theming, because applyThemeForCategory
     * reads isChildrenWorkout. The first phase starts 500 ms later, which comes after the 400 ms
     * adult entry animation and near the end of the 600 ms children one.
     */
    private void setupWorkoutUI() {
        if (currentWorkout == null) return;
        
        workoutNameTextView.setText(currentWorkout.getName());
        gamificationTextView.setText("🎮 " + currentWorkout.getGamificationFeature());
        showCustomizationBannerIfNeeded();
        
        // Exact, case-sensitive comparison; "Children" would get the default theme.
        isChildrenWorkout = "children".equals(currentWorkout.getCategory());
        applyThemeForCategory();
        
        updateScore();
        
        totalWorkoutTimeSeconds = 0;
        // Planned length in seconds; for example, phases of 2, 0.5 and 1.5 minutes give 240.
        if (phases != null && !phases.isEmpty()) {
            for (GameBasedWorkout.WorkoutPhase phase : phases) {
                totalWorkoutTimeSeconds += (int) Math.round(phase.getDuration() * 60);
            }
        }
        updateTotalTimeRemaining();
        
        animatePhaseEntry();
        
        new Handler().postDelayed(() -> {
            startWorkout();
        }, 500);
    }

    /**
     * The banner is shown if at least one phase reports isCustomized and hidden otherwise; null
     * phases in the list are skipped.
     */
    private void showCustomizationBannerIfNeeded() {
        if (customizationBannerTextView == null || phases == null) return;
        boolean customized = false;
        for (GameBasedWorkout.WorkoutPhase p : phases) {
            if (p != null && p.isCustomized()) {
                customized = true;
                break;
            }
        }
        customizationBannerTextView.setVisibility(customized ? View.VISIBLE : View.GONE);
    }
    
    /**
     * Stops any previous player before starting a new one for this phase, and uses the same URL
     * validity rule as images. Once the player is prepared, it loops if the track is shorter than
     * the phase and schedules a pause when the phase's time is up. For example, a 40 s track in a
     * 90 s phase loops and is paused at 90 s.
     */
    private void startPhaseBackgroundMusic(int phaseDurationSeconds) {
        if (currentWorkout == null) {
            return;
        }
        
        stopBackgroundMusic();
        
        String musicUrl = currentWorkout.getBackgroundMusicUrl();
        if (musicUrl == null || musicUrl.isEmpty() || musicUrl.equals("null") || musicUrl.equals("nullnull") || !musicUrl.startsWith("http")) {
            Log.d("GameBasedWorkoutExecution", "No music URL for this workout");
            return;
        }
        
        try {
            Log.d("GameBasedWorkoutExecution", "Starting phase music: " + musicUrl + " for " + phaseDurationSeconds + " seconds");
            
            backgroundMusicPlayer = new MediaPlayer();
            backgroundMusicPlayer.setDataSource(musicUrl);
            backgroundMusicPlayer.setVolume(0.4f, 0.4f);
            backgroundMusicPlayer.prepareAsync();
            
            backgroundMusicPlayer.setOnPreparedListener(mp -> {
                try {
                    // MediaPlayer reports -1 when the length is unknown, and -1 / 1000 is 0, so
                    // such streams count as shorter than the phase and loop.
                    int musicDuration = mp.getDuration() / 1000;
                    Log.d("GameBasedWorkoutExecution", "Music duration: " + musicDuration + "s, Phase duration: " + phaseDurationSeconds + "s");
                    
                    if (musicDuration < phaseDurationSeconds) {
                        mp.setLooping(true);
                        Log.d("GameBasedWorkoutExecution", "Music is shorter than phase, looping enabled");
                    } else {
                        mp.setLooping(false);
                        Log.d("GameBasedWorkoutExecution", "Music is longer than phase, no looping");
                    }
                    
                    mp.start();
                    Log.d("GameBasedWorkoutExecution", "Phase background music started: " + musicUrl);
                    
                    musicHandler = new Handler(Looper.getMainLooper());
                    musicStopRunnable = () -> {
                        if (backgroundMusicPlayer != null && backgroundMusicPlayer.isPlaying()) {
                            try {
                                // Pausing and rewinding instead of releasing keeps the player
                                // object; the timer's onFinish or the next startPhase releases it
                                // through stopBackgroundMusic.
                                backgroundMusicPlayer.pause();
                                backgroundMusicPlayer.seekTo(0);
                                Log.d("GameBasedWorkoutExecution", "Phase music stopped after phase duration");
                            } catch (Exception e) {
                                Log.e("GameBasedWorkoutExecution", "Error stopping phase music: " + e.getMessage());
                            }
                        }
                    };
                    musicHandler.postDelayed(musicStopRunnable, phaseDurationSeconds * 1000L);
                    
                } catch (Exception e) {
                    Log.e("GameBasedWorkoutExecution", "Error in onPrepared: " + e.getMessage());
                }
            });
            
            backgroundMusicPlayer.setOnCompletionListener(mp -> {
                Log.d("GameBasedWorkoutExecution", "Phase music completed naturally");
            });
            
            // After a playback error the player is released; returning false also lets MediaPlayer
            // invoke the completion listener.
            backgroundMusicPlayer.setOnErrorListener((mp, what, extra) -> {
                Log.e("GameBasedWorkoutExecution", "Error playing phase music: what=" + what + ", extra=" + extra);
                stopBackgroundMusic();
                return false;
            });
            
        } catch (Exception e) {
            Log.e("GameBasedWorkoutExecution", "Error starting phase background music: " + e.getMessage());
            e.printStackTrace();
        }
    }
    
    /**
     * Older whole-workout variant: it loops the track at 0.3 volume with no per-phase stop and
     * applies only a null or empty check to the URL.
     */
    @Deprecated
    private void startBackgroundMusic() {
        if (currentWorkout == null) return;
        
        String musicUrl = currentWorkout.getBackgroundMusicUrl();
        if (musicUrl == null || musicUrl.isEmpty()) return;
        
        try {
            stopBackgroundMusic();
            backgroundMusicPlayer = new MediaPlayer();
            backgroundMusicPlayer.setDataSource(musicUrl);
            backgroundMusicPlayer.setLooping(true);
            backgroundMusicPlayer.setVolume(0.3f, 0.3f);
            backgroundMusicPlayer.prepareAsync();
            
            backgroundMusicPlayer.setOnPreparedListener(mp -> {
                mp.start();
                Log.d("GameBasedWorkoutExecution", "Background music started: " + musicUrl);
            });
            
            backgroundMusicPlayer.setOnErrorListener((mp, what, extra) -> {
                Log.e("GameBasedWorkoutExecution", "Error playing music: " + what + ", " + extra);
                return false;
            });
        } catch (Exception e) {
            Log.e("GameBasedWorkoutExecution", "Error starting background music: " + e.getMessage());
        }
    }
    
    /**
     * Removes the scheduled stop first so it cannot touch a released player, then stops if playing
     * and releases. Errors from an unprepared player are logged, and the fields are nulled so
     * later calls do nothing.
     */
    private void stopBackgroundMusic() {
        if (musicHandler != null && musicStopRunnable != null) {
            musicHandler.removeCallbacks(musicStopRunnable);
            musicHandler = null;
            musicStopRunnable = null;
        }
        
        if (backgroundMusicPlayer != null) {
            try {
                if (backgroundMusicPlayer.isPlaying()) {
                    backgroundMusicPlayer.stop();
                }
                backgroundMusicPlayer.release();
            } catch (Exception e) {
                Log.e("GameBasedWorkoutExecution", "Error stopping music: " + e.getMessage());
            }
            backgroundMusicPlayer = null;
        }
    }
    
    /**
     * Keeps the player and its fields so resume can continue from the same position; removing the
     * scheduled stop keeps it from pausing the music mid-pause with a stale deadline.
     */
    private void pauseBackgroundMusic() {
        if (musicHandler != null && musicStopRunnable != null) {
            musicHandler.removeCallbacks(musicStopRunnable);
        }
        
        if (backgroundMusicPlayer != null && backgroundMusicPlayer.isPlaying()) {
            backgroundMusicPlayer.pause();
        }
    }
    
    /**
     * Restarts a paused player and, if the phase still has time, reschedules the stop for the
     * remaining seconds; for example, with 25 s left the music pauses 25 s after resuming.
     */
    private void resumeBackgroundMusic() {
        if (backgroundMusicPlayer != null && !backgroundMusicPlayer.isPlaying()) {
            try {
                backgroundMusicPlayer.start();
                
                // With no time left no stop is scheduled, so a resumed track plays until stopped
                // elsewhere.
                if (currentPhaseTimeRemaining > 0) {
                    musicHandler = new Handler(Looper.getMainLooper());
                    musicStopRunnable = () -> {
                        if (backgroundMusicPlayer != null && backgroundMusicPlayer.isPlaying()) {
                            try {
                                backgroundMusicPlayer.pause();
                                backgroundMusicPlayer.seekTo(0);
                            } catch (Exception e) {
                                Log.e("GameBasedWorkoutExecution", "Error stopping phase music: " + e.getMessage());
                            }
                        }
                    };
                    musicHandler.postDelayed(musicStopRunnable, currentPhaseTimeRemaining * 1000L);
                }
            } catch (Exception e) {
                Log.e("GameBasedWorkoutExecution", "Error resuming music: " + e.getMessage());
            }
        }
    }
    
    /**
     * Finishes if there are no phases. Otherwise it resets the counters and saved flag, records
     * the start time, and creates a fresh session ID that ties together per-phase feedback, the
     * server save and the post-workout analysis before phase 0 starts.
     */
    private void startWorkout() {
        if (phases == null || phases.isEmpty()) {
            finish();
            return;
        }
        
        // Load user identifier again before starting workout
        loadUserIdentifier();
        Log.d("WorkoutExecution", "User identifier: " + (userIdentifier != null ? userIdentifier : "NULL"));
        // Without an identifier the workout still runs, but per-phase feedback, the server save
        // and the analysis request are all skipped.
        if (userIdentifier == null || userIdentifier.isEmpty()) {
            Log.e("WorkoutExecution", "⚠️ WARNING: No user identifier found! Workout will not be saved to server.");
        } else {
            Log.d("WorkoutExecution", "✅ User identifier loaded: " + userIdentifier);
        }
        
        // Start measuring workout time
        workoutStartTime = System.currentTimeMillis();
        // Generate unique session ID for this workout execution
        workoutSessionId = UUID.randomUUID().toString();
        workoutSaved = false; // Reset flag
        currentPhaseIndex = 0;
        phasesCompleted = 0;
        totalWorkoutDuration = 0;
        updateTotalTimeRemaining();
        
        startPhase(0);
    }
    
    /**
     * Reaching past the last phase completes the workout. Otherwise it sets the phase chip, labels
     * and description, image, music and progress, and then creates a fresh countdown, started only
     * when not paused. Rest phases get a fixed breathing description and a rest-specific skip
     * label.
     */
    private void startPhase(int phaseIndex) {
        if (phaseIndex >= phases.size()) {
            completeWorkout();
            return;
        }
        
        animatePhaseTransition();
        vibrate(100);
        
        GameBasedWorkout.WorkoutPhase phase = phases.get(phaseIndex);

        WorkoutExecutionThemeHelper.applyPhaseType(this, isChildrenWorkout, phase.isRestPhase(), phaseTypeChip);
        
        if (phase.isRestPhase()) {
            // A rest phase with no name falls back to a fixed Persian label.
            String restName = (phase.getName() != null) ? phase.getName() : "استراحت";
            phaseNameTextView.setText(restName);
            String restDescription = "نفس عمیق بکشید و آماده مرحله بعد شوید";
            phaseDescriptionTextView.setText(restDescription);
            phaseDescriptionTextView.setVisibility(View.VISIBLE);

            if (skipButton != null) {
                skipButton.setText("رد کردن استراحت");
            }
        } else {
            if (skipButton != null) {
                if (phaseIndex == phases.size() - 1) {
                    skipButton.setText("رد کردن و پایان");
                } else {
                    skipButton.setText("رد کردن");
                }
            }
        }
        
        String phaseName = phase.getName();
        if (!phase.isRestPhase()) {
            phaseNameTextView.setText(phaseName != null ? phaseName : "مرحله " + (phaseIndex + 1));
        }
        
        if (!phase.isRestPhase()) {
            // Description text has priority, then instructions with a clipboard prefix, then a
            // generated "phase N of M" line, so the description area is never left empty for an
            // exercise phase.
            String description = phase.getDescription();
            if (description != null && !description.isEmpty()) {
                phaseDescriptionTextView.setText(description);
                phaseDescriptionTextView.setVisibility(View.VISIBLE);
            } else {
                String instructions = phase.getInstructions();
                if (instructions != null && !instructions.isEmpty()) {
                    phaseDescriptionTextView.setText("📋 " + instructions);
                    phaseDescriptionTextView.setVisibility(View.VISIBLE);
                } else {
                    phaseDescriptionTextView.setText("مرحله " + (phaseIndex + 1) + " از " + phases.size());
                    phaseDescriptionTextView.setVisibility(View.VISIBLE);
                }
            }
        }
        
        setExerciseImage(phase.getName());
        
        double durationMinutes = phase.getDuration();
        // A zero or negative duration would make a zero-length timer that finishes at once, so it
        // is treated as one minute; for example, 0 gives 60 s and 0.75 gives 45 s.
        if (durationMinutes <= 0) {
            durationMinutes = 1.0;
        }
        int durationSeconds = (int) Math.round(durationMinutes * 60);
        
        startPhaseBackgroundMusic(durationSeconds);
        
        // Seeded before the first tick so updateTotalTimeRemaining and a quick pause see the full
        // phase length.
        currentPhaseTimeRemaining = durationSeconds;
        progressBar.setMax(durationSeconds);
        // The bar counts down from full: max and progress both start at the phase length.
        progressBar.setProgress(durationSeconds);
        
        updatePhaseProgress();
        updateTotalTimeRemaining();
        
        // Cancelling the previous timer prevents a leftover countdown from finishing and advancing
        // a second time.
        if (currentTimer != null) {
            currentTimer.cancel();
        }
        
        // Ticks every 1000 ms and finishes after the phase length.
        currentTimer = new CountDownTimer(durationSeconds * 1000L, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                if (!isPaused) {
                    // Integer division truncates, so 44 999 ms shows as 44 s.
                    currentPhaseTimeRemaining = (int) (millisUntilFinished / 1000);
                    
                    int minutes = currentPhaseTimeRemaining / 60;
                    int seconds = currentPhaseTimeRemaining % 60;
                    timerTextView.setText(String.format("%02d:%02d", minutes, seconds));
                    
                    int progress = (int) (millisUntilFinished / 1000);
                    progressBar.setProgress(progress);
                    
                    updateTotalTimeRemaining();
                }
            }
            
            @Override
            public void onFinish() {
                // Pausing cancels the timer, and this guard ignores a finish that arrives after
                // the pause anyway.
                if (!isPaused) {
                    stopBackgroundMusic();
                    vibrate(isChildrenWorkout ? 300 : 200);
                    
                    totalScore += 100;
                    phasesCompleted++;
                    // Credits the effective length, which is 60 s for a phase whose configured
                    // duration was zero or negative.
                    totalWorkoutDuration += durationSeconds;
                    updateScore();
                    
                    if (isChildrenWorkout) {
                        animatePhaseCompletion();
                    }
                    
                    updateTotalTimeRemaining();
                    
                    // Uses currentPhaseIndex as it is when the timer finishes; it has not moved
                    // yet because advancing only happens after completion handling.
                    handlePhaseCompleted(currentPhaseIndex, false);
                }
            }
        };
        
        // When the screen is paused at phase start the timer is built but left unstarted; resuming
        // later creates a new timer from currentPhaseTimeRemaining instead.
        if (!isPaused) {
            currentTimer.start();
        }
        
        if (skipButton != null) {
            // Re-shows the skip button that advanceToNextPhase hid, now that the new timer exists.
            skipButton.setVisibility(View.VISIBLE);
            if (phaseIndex == phases.size() - 1) {
                skipButton.setText("رد کردن و پایان");
            } else {
                skipButton.setText("رد کردن");
            }
        }
    }
    
    private void updateScore() {
        if (scoreTextView != null) {
            scoreTextView.setText(totalScore + " امتیاز");
        }
    }

    /**
     * Decides whether to ask for feedback. An out-of-range index, a rest phase, a phase with no
     * positive id, or a missing identifier or session advances at once with no extra rest. If a
     * feedback dialog is already open it returns without advancing, because that dialog's callback
     * will do so.
     */
    private void handlePhaseCompleted(int phaseIndex, boolean skipped) {
        if (phases == null || phaseIndex < 0 || phaseIndex >= phases.size()) {
            advanceToNextPhase(0);
            return;
        }
        GameBasedWorkout.WorkoutPhase completed = phases.get(phaseIndex);
        if (completed.isRestPhase()) {
            advanceToNextPhase(0);
            return;
        }
        int phaseId = completed.getPhaseId();
        if (phaseId <= 0 || userIdentifier == null || userIdentifier.isEmpty() || workoutSessionId == null || workoutSessionId.isEmpty()) {
            advanceToNextPhase(0);
            return;
        }
        if (isShowingPhaseFeedback) {
            return;
        }
        showPhaseFeedbackDialog(phaseIndex, skipped, completed);
    }

    /**
     * Marks the dialog as open before showing it and clears the mark in the callback, which
     * receives the chosen difficulty string and the pain flag.
     */
    private void showPhaseFeedbackDialog(int phaseIndex, boolean skipped,
                                       GameBasedWorkout.WorkoutPhase completedPhase) {
        if (isShowingPhaseFeedback) {
            return;
        }
        isShowingPhaseFeedback = true;
        // An unnamed phase is labelled with its one-based position.
        String phaseName = completedPhase.getName() != null
                ? completedPhase.getName()
                : "مرحله " + (phaseIndex + 1);
        PhaseFeedbackHelper.show(this, phaseName, skipped, (difficulty, pain) -> {
            isShowingPhaseFeedback = false;
            submitPhaseFeedbackAndContinue(phaseIndex, completedPhase, difficulty, pain);
        });
    }

    /**
     * Works out extra rest, starts the move to the next phase, then submits or queues the
     * feedback. The network work comes after advancing so a slow request never delays the next
     * phase. Values are copied into finals first because the callback may run after the fields
     * change.
     */
    private void submitPhaseFeedbackAndContinue(int phaseIndex,
                                               GameBasedWorkout.WorkoutPhase phase,
                                               String difficulty,
                                               boolean pain) {
        final int phaseId = phase.getPhaseId();
        final String sessionId = workoutSessionId;
        final String identifier = userIdentifier;
        final String wId = workoutId;
        // "hard" raises the rest to at least 15 s and "pain" to at least 30 s, while larger
        // configured values are kept. For example, 10 with hard gives 15, 20 with hard stays 20,
        // and 0 with pain gives 30.
        int restDelaySeconds = phase.getRestExtraSeconds();
        if ("hard".equals(difficulty)) {
            restDelaySeconds = Math.max(restDelaySeconds, 15);
        } else if ("pain".equals(difficulty)) {
            restDelaySeconds = Math.max(restDelaySeconds, 30);
        }

        advanceToNextPhase(restDelaySeconds);

        if (phaseId <= 0 || identifier == null || identifier.isEmpty() || sessionId == null || sessionId.isEmpty()) {
            return;
        }

        // The reply is used only for an optional toast: the adaptation's Persian message, prefixed
        // with a robot mark when ai_used is true. The model name is only logged.
        FeedbackQueueHelper.submitOrQueue(this, identifier, wId, phaseId, sessionId,
                difficulty, pain, null, (success, response) -> {
                    if (!success || response == null) {
                        return;
                    }
                    org.json.JSONObject adaptation = response.optJSONObject("adaptation");
                    if (adaptation == null) {
                        return;
                    }
                    String msg = adaptation.optString("message_fa", null);
                    if (msg == null || msg.isEmpty()) {
                        return;
                    }
                    boolean aiUsed = response.optBoolean("ai_used", false);
                    if (aiUsed) {
                        String model = response.optString("ai_model", "GPT");
                        msg = "🤖 " + msg;
                        Log.d("WorkoutExecution", "AI adaptation used (model: " + model + ")");
                    }
                    Toast.makeText(GameBasedWorkoutExecutionActivity.this, msg, Toast.LENGTH_SHORT).show();
                });
    }

    /**
     * Moves the index forward and posts startPhase after 300 ms, or 500 ms for children, plus any
     * extra rest; for example, an adult marking a phase hard gets 300 + 15 000 = 15 300 ms. Past
     * the last phase it vibrates longer and completes instead.
     */
    private void advanceToNextPhase(int extraRestSeconds) {
        currentPhaseIndex++;
        if (currentPhaseIndex < phases.size()) {
            // Until startPhase shows it again, a skip would count the next phase without running it.
            skipButton.setVisibility(View.GONE);
            int delay = isChildrenWorkout ? 500 : 300;
            // A negative extra value counts as zero, so the delay never drops below the base gap.
            delay += Math.max(0, extraRestSeconds) * 1000;
            phaseStartHandler.postDelayed(() -> {
                // Reads the field when the runnable runs, not when it was posted; onDestroy
                // removes this pending runnable through phaseStartHandler.
                startPhase(currentPhaseIndex);
            }, delay);
        } else {
            vibrate(isChildrenWorkout ? 700 : 500);
            completeWorkout();
        }
    }
    
    /**
     * Both startPhase's overflow branch and advanceToNextPhase can reach this, so the flag makes
     * the save one-shot. The order is: stop music and timer, measure wall-clock time, save
     * locally, start the server post, show the summary, lock exit, then request the analysis.
     */
    private void completeWorkout() {
        // Prevent duplicate saves
        if (workoutSaved) {
            Log.d("WorkoutExecution", "completeWorkout() skipped — already saved");
            return;
        }
        workoutSaved = true;
        
        Log.d("WorkoutExecution", "=== completeWorkout() called ===");
        stopBackgroundMusic();
        applyThemeForCategory();
        
        if (currentTimer != null) {
            currentTimer.cancel();
        }
        
        // Calculate actual workout duration
        long workoutEndTime = System.currentTimeMillis();
        // Covers the whole run including pauses, rest delays and dialogs; for example, 605 000 ms
        // gives 605 s, shown as 10 minutes and 5 seconds.
        long actualDurationSeconds = (workoutEndTime - workoutStartTime) / 1000;
        
        Log.d("WorkoutExecution", "Workout completed!");
        Log.d("WorkoutExecution", "Duration: " + actualDurationSeconds + " seconds");
        Log.d("WorkoutExecution", "Total score: " + totalScore);
        Log.d("WorkoutExecution", "Phases completed: " + phasesCompleted);
        Log.d("WorkoutExecution", "User identifier: " + (userIdentifier != null ? userIdentifier : "NULL"));
        
        // Save workout progress locally
        saveWorkoutProgressLocally();
        Log.d("WorkoutExecution", "Local save completed, now saving to server...");
        
        // Save workout to server
        saveWorkoutToServer(actualDurationSeconds);
        
        // Format time for display
        long minutes = actualDurationSeconds / 60;
        long seconds = actualDurationSeconds % 60;
        
        phaseNameTextView.setText("🎉 تبریک! تمرین تمام شد");
        
        // The last two lines of this text are removed by allowExitAfterPostWorkoutAi through an
        // exact string match, so editing them here requires the same edit there.
        phaseDescriptionTextView.setText("شما " + totalScore + " امتیاز کسب کردید!\n\n" +
            "📊 آمار تمرین:\n" +
            "• مراحل تکمیل شده: " + phasesCompleted + " از " + (phases != null ? phases.size() : 0) + "\n" +
            "• زمان کل: " + minutes + " دقیقه و " + seconds + " ثانیه\n" +
            "• کالری تخمینی: ~" + (int)(actualDurationSeconds * 0.1) + " کیلوکالری\n\n" +
            "🤖 لطفاً صبر کنید تا تحلیل هوشمند GapGPT آماده شود.\n" +
            "بعد از نمایش نتیجه می‌توانید خارج شوید.");
        
        timerTextView.setText("00:00");
        progressBar.setProgress(0);
        
        skipButton.setVisibility(View.GONE);
        pauseButton.setVisibility(View.GONE);
        // Locking must come before the fetch: the fetch's early-exit path calls runOnUiThread,
        // which on the UI thread runs immediately, so unlocking first and locking afterwards would
        // leave exit locked until the timeout.
        beginAwaitingPostWorkoutAi();

        fetchAndApplyAiFullWorkoutAnalysis();
    }

    /**
     * Shows a disabled, dimmed finish button and dims the back button, starts the rotating loading
     * text, and arms the two-minute timeout, replacing any earlier one.
     */
    private void beginAwaitingPostWorkoutAi() {
        awaitingPostWorkoutAi = true;
        postWorkoutAiReady = false;
        if (finishButton != null) {
            finishButton.setVisibility(View.VISIBLE);
            finishButton.setEnabled(false);
            finishButton.setAlpha(0.45f);
            finishButton.setText("صبر کنید...");
        }
        if (backButton != null) {
            backButton.setEnabled(false);
            backButton.setAlpha(0.4f);
        }
        if (aiAnalysisLoadingRow != null) {
            aiAnalysisLoadingRow.setVisibility(View.VISIBLE);
        }
        startAiLoadingMessages();
        if (aiAnalysisTimeoutRunnable != null) {
            aiLoadingHandler.removeCallbacks(aiAnalysisTimeoutRunnable);
        }
        aiAnalysisTimeoutRunnable = this::onPostWorkoutAiTimedOut;
        aiLoadingHandler.postDelayed(aiAnalysisTimeoutRunnable, AI_ANALYSIS_MAX_WAIT_MS);
    }

    private void startAiLoadingMessages() {
        // Passing false stops only the old rotation; the timeout armed by the caller must survive.
        stopAiLoadingMessages(false);
        aiLoadingMessageIndex = 0;
        if (aiAnalysisLoadingText != null) {
            aiAnalysisLoadingText.setText(AI_LOADING_MESSAGES[0]);
        }
        aiLoadingMessageRunnable = new Runnable() {
            @Override
            public void run() {
                // Stops reposting itself once the wait is over or the activity is finishing, even
                // if nobody removed it.
                if (!awaitingPostWorkoutAi || isFinishing()) {
                    return;
                }
                aiLoadingMessageIndex = (aiLoadingMessageIndex + 1) % AI_LOADING_MESSAGES.length;
                if (aiAnalysisLoadingText != null) {
                    aiAnalysisLoadingText.setText(AI_LOADING_MESSAGES[aiLoadingMessageIndex]);
                }
                aiLoadingHandler.postDelayed(this, 2800);
            }
        };
        aiLoadingHandler.postDelayed(aiLoadingMessageRunnable, 2800);
    }

    private void stopAiLoadingMessages() {
        stopAiLoadingMessages(true);
    }

    /**
     * The flag decides whether the timeout is removed as well; unlocking and onDestroy pass true,
     * while restarting the rotation passes false.
     */
    private void stopAiLoadingMessages(boolean removeTimeout) {
        if (aiLoadingMessageRunnable != null) {
            aiLoadingHandler.removeCallbacks(aiLoadingMessageRunnable);
            aiLoadingMessageRunnable = null;
        }
        if (removeTimeout && aiAnalysisTimeoutRunnable != null) {
            aiLoadingHandler.removeCallbacks(aiAnalysisTimeoutRunnable);
            aiAnalysisTimeoutRunnable = null;
        }
    }

    /**
     * Does nothing if the result already unlocked the screen; otherwise it unlocks with a note
     * that the save went through and analysis continues on the server.
     */
    private void onPostWorkoutAiTimedOut() {
        if (!awaitingPostWorkoutAi || postWorkoutAiReady || isFinishing()) {
            return;
        }
        String timeoutMessage =
                "\n\n📋 خلاصه تمرین:\n" +
                "تحلیل هوشمند کمی طول کشید. نتیجه تمرین شما ذخیره شد و شخصی‌سازی در پس‌زمینه ادامه می‌یابد.";
        allowExitAfterPostWorkoutAi(timeoutMessage);
    }

    /**
     * One-shot unlock: whichever comes first (the result, an error or the timeout) appends its
     * text and enables the buttons; later calls return at the ready check, so an analysis arriving
     * after the timeout is not shown.
     */
    private void allowExitAfterPostWorkoutAi(String extraMessage) {
        if (isFinishing()) {
            return;
        }
        if (postWorkoutAiReady) {
            return;
        }
        awaitingPostWorkoutAi = false;
        postWorkoutAiReady = true;
        stopAiLoadingMessages(true);

        if (aiAnalysisLoadingRow != null) {
            aiAnalysisLoadingRow.setVisibility(View.GONE);
        }
        if (extraMessage != null && !extraMessage.isEmpty() && phaseDescriptionTextView != null) {
            String current = phaseDescriptionTextView.getText().toString();
            // Strips the waiting notice written by completeWorkout; the literal must match that
            // text character for character, including the newline.
            String cleaned = current.replace(
                    "🤖 لطفاً صبر کنید تا تحلیل هوشمند GapGPT آماده شود.\n"
                            + "بعد از نمایش نتیجه می‌توانید خارج شوید.",
                    "").trim();
            phaseDescriptionTextView.setText(cleaned + extraMessage);
        }
        if (finishButton != null) {
            finishButton.setVisibility(View.VISIBLE);
            finishButton.setEnabled(true);
            finishButton.setAlpha(1f);
            finishButton.setText("خروج");
        }
        if (backButton != null) {
            backButton.setEnabled(true);
            backButton.setAlpha(1f);
        }
    }

    /**
     * While the analysis is pending it shows a toast and returns false; before completion
     * awaitingPostWorkoutAi is false, so leaving mid-workout is allowed. Exiting cancels the timer
     * and plays a slide-out transition.
     */
    private boolean tryExitWorkoutScreen() {
        if (awaitingPostWorkoutAi && !postWorkoutAiReady) {
            Toast.makeText(this, "لطفاً صبر کنید تا نتیجه تحلیل هوشمند نمایش داده شود",
                    Toast.LENGTH_SHORT).show();
            return false;
        }
        if (currentTimer != null) {
            currentTimer.cancel();
        }
        finish();
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
        return true;
    }

    /**
     * Requests the post-workout AI analysis, shows the result and then allows leaving the screen.
     */
    private void fetchAndApplyAiFullWorkoutAnalysis() {
        // With no identifier or session there is nothing to analyse, so exit unlocks immediately
        // with a short saved notice.
        if (userIdentifier == null || userIdentifier.isEmpty() || workoutSessionId == null) {
            runOnUiThread(() -> allowExitAfterPostWorkoutAi(
                    "\n\n📋 خلاصه تمرین ذخیره شد.\nمی‌توانید خارج شوید."));
            return;
        }
        double heightCm = 0, weightKg = 0;
        String gender = null;
        int age = 0;
        try {
            // Missing keys give 0 or null. A stored value of another type makes getFloat or
            // getString throw; that is caught here and exit unlocks without calling the server.
            android.content.SharedPreferences prefs = getSharedPreferences("profile_prefs", MODE_PRIVATE);
            heightCm = prefs.getFloat("height_cm", 0f);
            weightKg = prefs.getFloat("weight_kg", 0f);
            gender = prefs.getString("gender", null);
        } catch (Exception e) {
            Log.e("WorkoutExecution", "physique prefs error: " + e.getMessage());
            runOnUiThread(() -> allowExitAfterPostWorkoutAi(
                    "\n\n📋 نتیجه تمرین ذخیره شد.\nمی‌توانید خارج شوید."));
            return;
        }

        final double finalHeightCm = heightCm;
        final double finalWeightKg = weightKg;
        final String finalGender = gender;

        // Blocking request on a worker thread. A success reply with data builds a multi-part
        // message; success without data keeps the default line; a non-success reply or an
        // exception gives a short "saved" message. Every path ends in allowExitAfterPostWorkoutAi
        // on the UI thread.
        new Thread(() -> {
            String aiMessage =
                    "\n\n📋 خلاصه تمرین امروز آماده شد.";
            try {
                JSONObject result = WorkoutAPIHelper.postWorkoutAiAnalysis(
                        userIdentifier, workoutId, workoutSessionId, finalHeightCm, finalWeightKg, finalGender, age);
                if (result != null && "success".equals(result.optString("status"))) {
                    boolean aiUsed = result.optBoolean("ai_used", false);
                    JSONObject data = result.optJSONObject("data");
                    if (data != null) {
                        String summary = data.optString("workout_summary", "");
                        String recommendation = data.optString("recommendation_for_next_time", "");
                        int customizations = data.optInt("customizations_saved", 0);
                        JSONObject metrics = data.optJSONObject("user_metrics");

                        // Server text that looks like raw JSON is replaced with fixed Persian
                        // sentences so structured data is never printed to the user.
                        if (looksLikeRawJson(summary)) {
                            summary = aiUsed ? "تحلیل هوشمند انجام شد و شدت مراحل برای جلسه بعد تنظیم می‌شود." : "خلاصه تمرین آماده شد.";
                        }
                        if (looksLikeRawJson(recommendation)) {
                            recommendation = "با ادامه بازخورد پس از هر مرحله، شخصی‌سازی دقیق‌تر می‌شود.";
                        }

                        StringBuilder sb = new StringBuilder();
                        if (aiUsed) {
                            sb.append("\n\n🤖 تحلیل هوشمند GapGPT:");
                        } else {
                            sb.append("\n\n📋 خلاصه تمرین امروز:");
                        }
                        // Empty values and the literal text "null" are left out, so a missing
                        // field adds no empty line.
                        if (summary != null && !summary.isEmpty() && !"null".equalsIgnoreCase(summary)) {
                            sb.append("\n📊 ").append(summary);
                        }
                        if (recommendation != null && !recommendation.isEmpty() && !"null".equalsIgnoreCase(recommendation)) {
                            sb.append("\n💡 ").append(recommendation);
                        }
                        // Height and weight are truncated to whole numbers (172.6 becomes 172),
                        // and the separator is added only when both are positive.
                        if (metrics != null) {
                            double h = metrics.optDouble("height_cm", 0);
                            double w = metrics.optDouble("weight_kg", 0);
                            if (h > 0 || w > 0) {
                                sb.append("\n🧍 ");
                                if (h > 0) {
                                    sb.append("قد ").append((int) h).append(" سانتی‌متر");
                                }
                                if (h > 0 && w > 0) {
                                    sb.append(" · ");
                                }
                                if (w > 0) {
                                    sb.append("وزن ").append((int) w).append(" کیلوگرم");
                                }
                            }
                        }
                        if (customizations > 0) {
                            sb.append("\n⚙️ ").append(customizations)
                                    .append(" مرحله برای دفعه بعد شخصی‌سازی شد");
                        }
                        if (!aiUsed) {
                            sb.append("\nℹ️ GapGPT الان پاسخ نداد؛ این خلاصه از داده‌های تمرین شما ساخته شد.");
                        }
                        JSONObject next = data.optJSONObject("next_workout_recommendation");
                        if (next != null) {
                            String nextName = next.optString("workout_name", "");
                            if (nextName != null && !nextName.isEmpty() && !"null".equalsIgnoreCase(nextName)) {
                                // Either the recommendation's own flag or the data-level flag
                                // marks the suggestion as generated.
                                boolean nextAi = next.optBoolean("ai_generated", false)
                                        || data.optBoolean("next_workout_ai", false);
                                String reason = next.optString("reason_fa", "");
                                String personalNote = next.optString("personalization_note", "");
                                String strategy = next.optString("strategy", "");
                                String msgFa = next.optString("message_fa", "");
                                boolean restDay = next.optBoolean("rest_day_suggested", false);
                                sb.append("\n\n");
                                if (nextAi) sb.append("🤖 ");
                                sb.append("🎯 پیشنهاد تمرین بعدی:\n");
                                if (!strategy.isEmpty()) {
                                    String strategyLabel;
                                    // Known strategy codes map to labelled Persian tags, and any
                                    // other non-empty code gets a generic label.
                                    switch (strategy) {
                                        case "recovery": strategyLabel = "🧘 بازیابی"; break;
                                        case "challenge": strategyLabel = "💪 چالش"; break;
                                        case "maintenance": strategyLabel = "⚖️ حفظ وضعیت"; break;
                                        case "variety": strategyLabel = "🔄 تنوع"; break;
                                        case "introduction": strategyLabel = "🆕 معرفی جدید"; break;
                                        default: strategyLabel = "🎯 پیشنهاد"; break;
                                    }
                                    sb.append("[").append(strategyLabel).append("] ");
                                }
                                sb.append("«").append(nextName).append("»\n");
                                if (reason != null && !reason.isEmpty() && !"null".equalsIgnoreCase(reason)) {
                                    sb.append(reason);
                                }
                                if (restDay) {
                                    sb.append("\n🛌 بهتر است امروز استراحت کنید و به بدنتان زمان بازیابی دهید.");
                                }
                                if (personalNote != null && !personalNote.isEmpty() && !"null".equalsIgnoreCase(personalNote)) {
                                    sb.append("\n").append(personalNote);
                                }
                                if (nextAi && msgFa != null && !msgFa.isEmpty() && !"null".equalsIgnoreCase(msgFa)) {
                                    sb.append("\n💬 ").append(msgFa);
                                }
                                if (nextAi) {
                                    sb.append("\n✨ پیشنهاد برنامه بعدی توسط هوش مصنوعی GapGPT");
                                }
                            }
                        }
                        aiMessage = sb.toString();
                        Log.d("WorkoutExecution", "Workout analysis shown (ai_used=" + aiUsed + ", saved=" + customizations + ")");
                    }
                } else {
                    aiMessage = "\n\n📋 نتیجه تمرین ذخیره شد.\nتحلیل هوشمند الان در دسترس نبود.";
                }
            } catch (Exception e) {
                Log.e("WorkoutExecution", "AI analysis error: " + e.getMessage());
                aiMessage = "\n\n📋 نتیجه تمرین ذخیره شد.\nتحلیل هوشمند با خطا روبه‌رو شد.";
            }
            final String finalExtra = aiMessage;
            // Copied into a final so the lambda can hand the finished text to the UI thread.
            runOnUiThread(() -> allowExitAfterPostWorkoutAi(finalExtra));
        }).start();
    }

    /**
     * True when the trimmed text starts with { or [, contains both "phases" and phase_id, or
     * contains either duration key. For example, "  [1]" is true after trimming, while null and
     * blank strings are false.
     */
    private boolean looksLikeRawJson(String text) {
        if (text == null) {
            return false;
        }
        String t = text.trim();
        if (t.isEmpty()) {
            return false;
        }
        char first = t.charAt(0);
        return first == '{' || first == '['
                || (t.contains("\"phases\"") && t.contains("phase_id"))
                || t.contains("original_duration_minutes")
                || t.contains("new_duration_minutes");
    }

    /**
     * Fetches a next-workout suggestion on a worker thread and, when a name is present, appends a
     * formatted block to the description on the UI thread; a null reply or empty name ends the
     * thread without changing the UI.
     */
    private void fetchAndShowNextWorkoutRecommendation() {
        if (userIdentifier == null || userIdentifier.isEmpty()) return;
        new Thread(() -> {
            JSONObject rec = WorkoutAPIHelper.getWorkoutRecommendation(userIdentifier, workoutId);
            if (rec == null) return;
            String name = rec.optString("workout_name", "");
            String reason = rec.optString("reason_fa", "");
            String personalNote = rec.optString("personalization_note", "");
            if (name.isEmpty()) return;

            boolean aiGenerated = rec.optBoolean("ai_generated", false);
            boolean restDay = rec.optBoolean("rest_day_suggested", false);
            String strategy = rec.optString("strategy", "");
            String msgFa = rec.optString("message_fa", "");

            StringBuilder sb = new StringBuilder();
            sb.append("\n\n");
            if (aiGenerated) {
                sb.append("🤖 ");
            }
            sb.append("🎯 پیشنهاد تمرین بعدی:\n");

            if (!strategy.isEmpty()) {
                String strategyLabel;
                switch (strategy) {
                    case "recovery": strategyLabel = "🧘 بازیابی"; break;
                    case "challenge": strategyLabel = "💪 چالش"; break;
                    case "maintenance": strategyLabel = "⚖️ حفظ وضعیت"; break;
                    case "variety": strategyLabel = "🔄 تنوع"; break;
                    case "introduction": strategyLabel = "🆕 معرفی جدید"; break;
                    default: strategyLabel = "🎯 پیشنهاد"; break;
                }
                sb.append("[").append(strategyLabel).append("] ");
            }
            sb.append("«").append(name).append("»\n");
            sb.append(reason);
            if (restDay) {
                sb.append("\n🛌 بهتر است امروز استراحت کنید و به بدنتان زمان بازیابی دهید.");
            }
            if (personalNote != null && !personalNote.isEmpty()) {
                sb.append("\n").append(personalNote);
            }
            if (aiGenerated && msgFa != null && !msgFa.isEmpty()) {
                sb.append("\n\n💬 ").append(msgFa);
            }
            if (aiGenerated) {
                sb.append("\n✨ پیشنهاد توسط هوش مصنوعی GapGPT");
            }

            String finalReason = sb.toString();
            runOnUiThread(() -> {
                String current = phaseDescriptionTextView.getText().toString();
                phaseDescriptionTextView.setText(current + finalReason);
            });
        }).start();
    }
    
    /**
     * Keeps per-day and lifetime totals in "workout_prefs". The day of the stored timestamp is
     * compared as a yyyy-MM-dd string in the device time zone; on the same day the count and score
     * accumulate, and otherwise they restart at 1 and this score. For example, a today_score of
     * 300 plus a 250-point workout gives 550.
     */
    private void saveWorkoutProgressLocally() {
        android.content.SharedPreferences prefs = getSharedPreferences("workout_prefs", MODE_PRIVATE);
        android.content.SharedPreferences.Editor editor = prefs.edit();
        
        java.text.SimpleDateFormat sdf = new java.text.SimpleDateFormat("yyyy-MM-dd", java.util.Locale.getDefault());
        String todayDate = sdf.format(new java.util.Date());
        
        String lastWorkoutDate = "";
        long lastWorkoutTimestamp = prefs.getLong("last_workout_date", 0);
        if (lastWorkoutTimestamp > 0) {
            lastWorkoutDate = sdf.format(new java.util.Date(lastWorkoutTimestamp));
        }
        
        int todayWorkoutsCount = 1;
        int todayScore = totalScore;
        
        if (todayDate.equals(lastWorkoutDate)) {
            todayWorkoutsCount = prefs.getInt("today_workouts_count", 0) + 1;
            todayScore = prefs.getInt("today_score", 0) + totalScore;
        }
        
        // The lifetime total before this workout is also stored as previous_total_score, so a
        // reader can show the change.
        int previousTotalScore = prefs.getInt("total_workout_score", 0);
        int totalScoreAfter = previousTotalScore + totalScore;
        
        editor.putInt("last_workout_score", totalScore);
        editor.putString("last_workout_id", workoutId);
        editor.putString("last_workout_name", workoutName != null ? workoutName : "");
        editor.putInt("last_workout_phases_completed", phasesCompleted);
        editor.putInt("last_workout_duration", (int) totalWorkoutDuration);
        
        // The new timestamp is written after the comparison above, so the next workout compares
        // against this one.
        editor.putLong("last_workout_date", System.currentTimeMillis());
        editor.putInt("today_workouts_count", todayWorkoutsCount);
        editor.putInt("today_score", todayScore);
        editor.putInt("total_workout_score", totalScoreAfter);
        editor.putInt("previous_total_score", previousTotalScore);
        
        // apply writes in the background without blocking the UI thread.
        editor.apply();
    }
    
    /**
     * Posts the finished workout as a form on a worker thread. id and name fall back to the loaded
     * workout; the category falls back to the id prefix and then to the children flag. If id, name
     * or a known category is still missing, nothing is sent. A success reply with new badges opens
     * the badge dialog.
     */
    private void saveWorkoutToServer(long durationSeconds) {
        Log.d("WorkoutExecution", "=== Starting saveWorkoutToServer ===");
        Log.d("WorkoutExecution", "userIdentifier: " + (userIdentifier != null ? userIdentifier : "NULL"));
        Log.d("WorkoutExecution", "actualDurationSeconds: " + durationSeconds);
        Log.d("WorkoutExecution", "workoutId: " + workoutId);
        Log.d("WorkoutExecution", "workoutName: " + workoutName);
        Log.d("WorkoutExecution", "totalScore: " + totalScore);
        Log.d("WorkoutExecution", "phasesCompleted: " + phasesCompleted);
        
        if (userIdentifier == null || userIdentifier.isEmpty()) {
            Log.e("WorkoutExecution", "❌ User identifier not found, skipping server save");
            Log.e("WorkoutExecution", "Available SharedPreferences keys: identifier, saved_username, username");
            return;
        }
        
        new Thread(() -> {
            HttpURLConnection conn = null;
            try {
                Log.d("WorkoutExecution", "Connecting to server...");
                URL url = new URL("https://fitness-app.example/api/save_workout.php");
                conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("POST");
                conn.setDoOutput(true);
                conn.setDoInput(true);
                conn.setConnectTimeout(15000);
                conn.setReadTimeout(15000);
                conn.setUseCaches(false);
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                conn.setRequestProperty("Accept", "application/json");
                conn.setRequestProperty("User-Agent", "TarbiatBadani/1.0 (Android)");
                
                // Device local time in format: yyyy-MM-dd HH:mm:ss
                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
                SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss", Locale.getDefault());
                SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
                
                Date now = new Date();
                
                // End time is the current time
                String workoutDate = dateFormat.format(now);
                String workoutTime = timeFormat.format(now);
                String workoutDateTime = dateTimeFormat.format(now);
                
                // Start time (workoutStartTime is in milliseconds)
                Date startDate = new Date(workoutStartTime);
                String startDateTime = dateTimeFormat.format(startDate);
                String startTime = timeFormat.format(startDate);
                
                Log.d("WorkoutExecution", "Start time: " + startDateTime + " (from workoutStartTime: " + workoutStartTime + ")");
                Log.d("WorkoutExecution", "End time: " + workoutDateTime + " (current time)");
                Log.d("WorkoutExecution", "Calculated duration: " + durationSeconds + " seconds");
                
                String finalWorkoutId = workoutId;
                String finalWorkoutName = workoutName;
                
                // Fall back to currentWorkout for a missing workout_id
                if (finalWorkoutId == null || finalWorkoutId.isEmpty()) {
                    if (currentWorkout != null) {
                        finalWorkoutId = currentWorkout.getId();
                        Log.d("WorkoutExecution", "Using workout_id from currentWorkout: " + finalWorkoutId);
                    }
                }
                
                // Ensure workout_name is not empty - try to get from currentWorkout if needed
                if (finalWorkoutName == null || finalWorkoutName.isEmpty()) {
                    if (currentWorkout != null) {
                        finalWorkoutName = currentWorkout.getName();
                        Log.d("WorkoutExecution", "Using workout_name from currentWorkout: " + finalWorkoutName);
                    }
                }
                
                // Get workout_category - try from currentWorkout first, then determine from workout_id
                String finalWorkoutCategory = null;
                if (currentWorkout != null) {
                    finalWorkoutCategory = currentWorkout.getCategory();
                    Log.d("WorkoutExecution", "Category from currentWorkout.getCategory(): " + finalWorkoutCategory);
                }
                
                // If category is not set or invalid, try to determine from workout_id
                if (finalWorkoutCategory == null || finalWorkoutCategory.isEmpty() || "unknown".equals(finalWorkoutCategory)) {
                    // Determine category from workout_id prefix (child* = children, senior* = seniors)
                    if (finalWorkoutId != null && finalWorkoutId.startsWith("child")) {
                        finalWorkoutCategory = "children";
                        Log.d("WorkoutExecution", "Determined category from workout_id (child*): children");
                    } else if (finalWorkoutId != null && finalWorkoutId.startsWith("senior")) {
                        finalWorkoutCategory = "seniors";
                        Log.d("WorkoutExecution", "Determined category from workout_id (senior*): seniors");
                    }
                }
                
                // Fall back to the isChildrenWorkout flag
                if ((finalWorkoutCategory == null || finalWorkoutCategory.isEmpty() || "unknown".equals(finalWorkoutCategory)) && isChildrenWorkout) {
                    finalWorkoutCategory = "children";
                    Log.d("WorkoutExecution", "Determined category from isChildrenWorkout flag: children");
                }
                
                // Default to "unknown" if still not found
                if (finalWorkoutCategory == null || finalWorkoutCategory.isEmpty()) {
                    finalWorkoutCategory = "unknown";
                    Log.w("WorkoutExecution", "⚠️ Could not determine workout category, using 'unknown'");
                }
                
                Log.d("WorkoutExecution", "Final workout_category: '" + finalWorkoutCategory + "'");
                
                // Check for empty values
                if (finalWorkoutId == null || finalWorkoutId.isEmpty()) {
                    Log.e("WorkoutExecution", "❌ Cannot save workout: workout_id is missing");
                    return;
                }
                if (finalWorkoutName == null || finalWorkoutName.isEmpty()) {
                    Log.e("WorkoutExecution", "❌ Cannot save workout: workout_name is missing");
                    return;
                }
                // "unknown" is treated as missing, so a workout whose category cannot be resolved
                // is not sent at all.
                if (finalWorkoutCategory == null || finalWorkoutCategory.isEmpty() || "unknown".equals(finalWorkoutCategory)) {
                    Log.e("WorkoutExecution", "❌ Cannot save workout: workout_category is missing or invalid");
                    Log.e("WorkoutExecution", "workoutCategory value: '" + finalWorkoutCategory + "'");
                    Log.e("WorkoutExecution", "finalWorkoutId: '" + finalWorkoutId + "'");
                    Log.e("WorkoutExecution", "currentWorkout: " + (currentWorkout != null ? "exists" : "null"));
                    if (currentWorkout != null) {
                        Log.e("WorkoutExecution", "currentWorkout.getCategory(): '" + currentWorkout.getCategory() + "'");
                    }
                    return;
                }
                
                Log.d("WorkoutExecution", "Final values - workout_id: " + finalWorkoutId + ", workout_name: " + finalWorkoutName);
                Log.d("WorkoutExecution", "Building request parameters...");
                Log.d("WorkoutExecution", "identifier: " + userIdentifier);
                Log.d("WorkoutExecution", "workout_id: " + finalWorkoutId);
                Log.d("WorkoutExecution", "workout_name: " + finalWorkoutName);
                Log.d("WorkoutExecution", "workout_category: " + finalWorkoutCategory);
                Log.d("WorkoutExecution", "workout_date: " + workoutDate);
                
                StringBuilder postData = new StringBuilder();
                try {
                    postData.append("identifier=").append(java.net.URLEncoder.encode(userIdentifier != null ? userIdentifier : "", "UTF-8"));
                    postData.append("&workout_id=").append(java.net.URLEncoder.encode(finalWorkoutId != null ? finalWorkoutId : "", "UTF-8"));
                    postData.append("&workout_name=").append(java.net.URLEncoder.encode(finalWorkoutName != null ? finalWorkoutName : "", "UTF-8"));
                    // Encode workout_category
                    String encodedCategory = java.net.URLEncoder.encode(finalWorkoutCategory != null ? finalWorkoutCategory : "", "UTF-8");
                    Log.d("WorkoutExecution", "Encoding workout_category: '" + finalWorkoutCategory + "' -> '" + encodedCategory + "'");
                    postData.append("&workout_category=").append(encodedCategory);
                    postData.append("&workout_date=").append(java.net.URLEncoder.encode(workoutDate != null ? workoutDate : "", "UTF-8"));
                    postData.append("&workout_time=").append(java.net.URLEncoder.encode(workoutTime != null ? workoutTime : "", "UTF-8"));
                    postData.append("&workout_datetime=").append(java.net.URLEncoder.encode(workoutDateTime != null ? workoutDateTime : "", "UTF-8"));
                    postData.append("&start_time=").append(java.net.URLEncoder.encode(startTime != null ? startTime : "", "UTF-8"));
                    postData.append("&start_datetime=").append(java.net.URLEncoder.encode(startDateTime != null ? startDateTime : "", "UTF-8"));
                    postData.append("&end_time=").append(java.net.URLEncoder.encode(workoutTime != null ? workoutTime : "", "UTF-8"));
                    postData.append("&end_datetime=").append(java.net.URLEncoder.encode(workoutDateTime != null ? workoutDateTime : "", "UTF-8"));
                    postData.append("&duration_seconds=").append(java.net.URLEncoder.encode(String.valueOf(durationSeconds), "UTF-8"));
                    // Minutes are rounded up: 61 s gives 2, 120 s gives 2, and 0 s gives 0.
                    postData.append("&duration_minutes=").append(java.net.URLEncoder.encode(String.valueOf(durationSeconds > 0 ? (int) Math.ceil(durationSeconds / 60.0) : 0), "UTF-8"));
                    postData.append("&score=").append(java.net.URLEncoder.encode(String.valueOf(totalScore), "UTF-8"));
                    postData.append("&phases_completed=").append(java.net.URLEncoder.encode(String.valueOf(phasesCompleted), "UTF-8"));
                    postData.append("&total_phases=").append(java.net.URLEncoder.encode(String.valueOf(phases != null ? phases.size() : 0), "UTF-8"));
                    // The completed flag is sent as 1 even when some phases were skipped;
                    // phases_completed and total_phases carry the detail.
                    postData.append("&completed=1");
                    
                    // The session ID is included when present, which links this log to the
                    // per-phase feedback and analysis sent under the same ID.
                    if (workoutSessionId != null && !workoutSessionId.isEmpty()) {
                        postData.append("&session_id=").append(java.net.URLEncoder.encode(workoutSessionId, "UTF-8"));
                    }
                } catch (UnsupportedEncodingException e) {
                    Log.e("WorkoutExecution", "❌ Encoding error: " + e.getMessage());
                    return;
                }
                
                String requestBody = postData.toString();
                Log.d("WorkoutExecution", "Request body length: " + (requestBody != null ? requestBody.length() : 0));
                Log.d("WorkoutExecution", "Request body (first 500 chars): " + (requestBody != null && requestBody.length() > 500 ? requestBody.substring(0, 500) : requestBody));
                
                // The body is written and the stream closed before getResponseCode, which is the
                // call that sends the request and waits for the status.
                OutputStream os = conn.getOutputStream();
                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
                writer.write(requestBody);
                writer.flush();
                writer.close();
                os.close();
                
                Log.d("WorkoutExecution", "Request sent successfully");
                Log.d("WorkoutExecution", "Request sent, waiting for response...");
                
                int responseCode = conn.getResponseCode();
                Log.d("WorkoutExecution", "Response code: " + responseCode);
                
                // Read response whether success or error
                InputStream inputStream = (responseCode >= 200 && responseCode < 300) 
                    ? conn.getInputStream() 
                    : conn.getErrorStream();
                
                if (inputStream != null) {
                    BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
                    StringBuilder response = new StringBuilder();
                    String line;
                    while ((line = reader.readLine()) != null) {
                        response.append(line);
                    }
                    reader.close();
                    
                    String serverResponse = response.toString();
                    Log.d("WorkoutExecution", "=== Server Response ===");
                    Log.d("WorkoutExecution", "Response code: " + responseCode);
                    Log.d("WorkoutExecution", "Response body: " + serverResponse);
                    
                    // Try to parse JSON response
                    try {
                        org.json.JSONObject jsonResponse = new org.json.JSONObject(serverResponse);
                        
                        String status = jsonResponse.optString("status", "");
                        String message = jsonResponse.optString("message", "");
                        
                        // The status is compared case-insensitively. If new_badges is present but
                        // is not an array, getJSONArray throws and the parse-error branch logs it.
                        if ("success".equalsIgnoreCase(status)) {
                            Log.d("WorkoutExecution", "✅ Workout saved successfully to server!");
                            Log.d("WorkoutExecution", "Message: " + message);
                            if (jsonResponse.has("workout_log_id")) {
                                int logId = jsonResponse.optInt("workout_log_id", -1);
                                Log.d("WorkoutExecution", "Workout log ID: " + logId);
                            }
                            
                            // Check for new badges
                            if (jsonResponse.has("new_badges")) {
                                JSONArray newBadges = jsonResponse.getJSONArray("new_badges");
                                if (newBadges.length() > 0) {
                                    // Show badges dialog on UI thread
                                    runOnUiThread(() -> {
                                        showNewBadgesDialog(newBadges);
                                    });
                                }
                            }
                        } else {
                            Log.e("WorkoutExecution", "❌ Server returned error status: " + status);
                            Log.e("WorkoutExecution", "Error message: " + message);
                        }
                    } catch (Exception e) {
                        Log.e("WorkoutExecution", "❌ Error parsing response: " + e.getMessage());
                        Log.e("WorkoutExecution", "Response was: " + serverResponse);
                    }
                } else {
                    Log.e("WorkoutExecution", "❌ Response InputStream is null");
                }
                
            } catch (Exception e) {
                Log.e("WorkoutExecution", "❌ Error saving workout to server: " + e.getMessage());
                Log.e("WorkoutExecution", "Exception type: " + e.getClass().getName());
                e.printStackTrace();
            } finally {
                if (conn != null) {
                    conn.disconnect();
                }
                Log.d("WorkoutExecution", "=== saveWorkoutToServer finished ===");
            }
        }).start();
    }
    
    private void setupClickListeners() {
        // Back and finish share tryExitWorkoutScreen, so both obey the post-workout lock.
        backButton.setOnClickListener(v -> tryExitWorkoutScreen());
        
        // Skipping cancels the countdown, awards 50 points, counts the phase as completed, credits
        // half its planned length and then goes through the same completion path with
        // skipped=true.
        skipButton.setOnClickListener(v -> {
            ObjectAnimator scaleX = ObjectAnimator.ofFloat(skipButton, "scaleX", 1f, 0.95f, 1.05f, 1f);
            ObjectAnimator scaleY = ObjectAnimator.ofFloat(skipButton, "scaleY", 1f, 0.95f, 1.05f, 1f);
            AnimatorSet bounceSet = new AnimatorSet();
            bounceSet.playTogether(scaleX, scaleY);
            bounceSet.setDuration(300);
            bounceSet.start();
            
            vibrate(150);
            
            if (currentTimer != null) {
                currentTimer.cancel();
            }
            
            totalScore += 50;
            phasesCompleted++;
            if (phases != null && currentPhaseIndex < phases.size()) {
                GameBasedWorkout.WorkoutPhase phase = phases.get(currentPhaseIndex);
                double phaseDurationMinutes = phase.getDuration();
                // Half credit, rounded; for example, a 1.5-minute phase adds round(45.0) = 45 s
                // and a 3-minute phase adds 90 s.
                totalWorkoutDuration += (int) Math.round(phaseDurationMinutes * 60 / 2.0);
            }
            updateScore();
            
            handlePhaseCompleted(currentPhaseIndex, true);
        });
        
        // Toggles pause. Pausing cancels the timer and music but keeps currentPhaseTimeRemaining.
        // Resuming restarts music and builds a new countdown for just the remaining seconds.
        pauseButton.setOnClickListener(v -> {
            if (isPaused) {
                isPaused = false;
                pauseButton.setText("توقف");
                resumeBackgroundMusic();
                
                // With no seconds left no timer is created, and the phase does not finish on its
                // own.
                if (currentPhaseTimeRemaining > 0) {
                    int totalDuration = currentPhaseTimeRemaining;
                    // The bar is rebased to the remaining time, so after resuming with 30 s left
                    // of a 60 s phase it shows full again and counts down over 30 s.
                    progressBar.setMax(totalDuration);
                    progressBar.setProgress(totalDuration);
                    
                    currentTimer = new CountDownTimer(totalDuration * 1000L, 1000) {
                        @Override
                        public void onTick(long millisUntilFinished) {
                            if (!isPaused) {
                                currentPhaseTimeRemaining = (int) (millisUntilFinished / 1000);
                                int minutes = currentPhaseTimeRemaining / 60;
                                int seconds = currentPhaseTimeRemaining % 60;
                                timerTextView.setText(String.format("%02d:%02d", minutes, seconds));
                                
                                // Update progress bar
                                int progress = (int) (millisUntilFinished / 1000);
                                progressBar.setProgress(progress);
                                updateTotalTimeRemaining();
                            }
                        }
                        
                        @Override
                        public void onFinish() {
                            if (!isPaused) {
                                stopBackgroundMusic();
                                
                                totalScore += 100;
                                phasesCompleted++;
                                // The whole phase length counts, as for a phase that ran unpaused.
                                totalWorkoutDuration += (int) Math.round(phases.get(currentPhaseIndex).getDuration() * 60);
                                updateScore();
                                
                                handlePhaseCompleted(currentPhaseIndex, false);
                            }
                        }
                    }.start();
                }
            } else {
                isPaused = true;
                pauseButton.setText("ادامه");
                if (currentTimer != null) {
                    currentTimer.cancel();
                }
                pauseBackgroundMusic();
            }
        });

        finishButton.setOnClickListener(v -> tryExitWorkoutScreen());
    }
    
    /**
     * Routes the system back gesture through the same exit check, so back is blocked while the
     * analysis is pending.
     */
    private void setupBackPressedCallback() {
        OnBackPressedCallback callback = new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                tryExitWorkoutScreen();
            }
        };
        getOnBackPressedDispatcher().addCallback(this, callback);
    }
    
    /**
     * Builds one row per badge, with a staggered pop-in of 100 ms per index (the third badge
     * starts after 200 ms). A badge image path is appended to the server base URL; otherwise the
     * icon text is used, then the default badge drawable. Any error is logged and no dialog
     * appears.
     */
    private void showNewBadgesDialog(JSONArray newBadges) {
        try {
            // Create custom dialog view
            android.view.View dialogView = android.view.LayoutInflater.from(this).inflate(R.layout.dialog_new_badges, null);
            
            TextView dialogTitle = dialogView.findViewById(R.id.dialogTitle);
            TextView dialogMessage = dialogView.findViewById(R.id.dialogMessage);
            LinearLayout badgesContainer = dialogView.findViewById(R.id.badgesContainer);
            MaterialButton closeButton = dialogView.findViewById(R.id.closeButton);
            
            // Set title and message
            int badgeCount = newBadges.length();
            dialogTitle.setText("🎉 تبریک!");
            
            // Uses the singular wording for exactly one badge and the counted form otherwise.
            if (badgeCount == 1) {
                dialogMessage.setText("شما یک Badge جدید دریافت کردید!");
            } else {
                dialogMessage.setText("شما " + badgeCount + " Badge جدید دریافت کردید!");
            }
            
            // Add badges to container
            for (int i = 0; i < newBadges.length(); i++) {
                JSONObject badge = newBadges.getJSONObject(i);
                
                // Create badge item view
                android.view.View badgeItem = android.view.LayoutInflater.from(this).inflate(R.layout.item_badge_dialog, null);
                
                ImageView badgeImage = badgeItem.findViewById(R.id.badgeImage);
                TextView badgeIconText = badgeItem.findViewById(R.id.badgeIconText);
                TextView badgeName = badgeItem.findViewById(R.id.badgeName);
                TextView badgeDescription = badgeItem.findViewById(R.id.badgeDescription);
                
                String name = badge.optString("badge_name", "");
                String description = badge.optString("badge_description", "");
                String imageUrl = badge.optString("badge_image_url", "");
                String icon = badge.optString("badge_icon", "");
                badge.optString("badge_color", "#3B82F6");
                
                badgeName.setText(name);
                badgeDescription.setText(description);
                
                // Load badge image or show icon
                if (!imageUrl.isEmpty()) {
                    String fullImageUrl = "https://fitness-app.example" + imageUrl;
                    badgeImage.setVisibility(android.view.View.VISIBLE);
                    if (badgeIconText != null) badgeIconText.setVisibility(android.view.View.GONE);
                    
                    Glide.with(this)
                        .load(fullImageUrl)
                        .placeholder(R.drawable.ic_badge)
                        .error(R.drawable.ic_badge)
                        .into(badgeImage);
                } else if (!icon.isEmpty() && badgeIconText != null) {
                    badgeImage.setVisibility(android.view.View.GONE);
                    badgeIconText.setVisibility(android.view.View.VISIBLE);
                    badgeIconText.setText(icon);
                } else {
                    // Default icon
                    badgeImage.setVisibility(android.view.View.VISIBLE);
                    if (badgeIconText != null) badgeIconText.setVisibility(android.view.View.GONE);
                    badgeImage.setImageResource(R.drawable.ic_badge);
                }
                
                badgesContainer.addView(badgeItem);
                
                // Animate badge item
                badgeItem.setAlpha(0f);
                badgeItem.setScaleX(0.5f);
                badgeItem.setScaleY(0.5f);
                badgeItem.animate()
                    .alpha(1f)
                    .scaleX(1f)
                    .scaleY(1f)
                    .setDuration(300)
                    .setStartDelay(i * 100)
                    .setInterpolator(new android.view.animation.OvershootInterpolator())
                    .start();
            }
            
            // Create and show dialog
            AlertDialog dialog = new AlertDialog.Builder(this)
                .setView(dialogView)
                .setCancelable(false)
                .create();
            
            // Set dialog background
            dialog.getWindow().setBackgroundDrawable(new android.graphics.drawable.ColorDrawable(android.graphics.Color.TRANSPARENT));
            
            // Close button
            closeButton.setOnClickListener(v -> dialog.dismiss());
            
            dialog.show();
            
            // Vibrate to celebrate
            vibrate(200);
            
        } catch (Exception e) {
            android.util.Log.e("WorkoutExecution", "Error showing badges dialog: " + e.getMessage());
            e.printStackTrace();
        }
    }
    
    @Override
    protected void onDestroy() {
        dismissLoadingDialog();
        isWorkoutLoadingCancelled = true;
        stopAiLoadingMessages(true);
        phaseStartHandler.removeCallbacksAndMessages(null);
        if (currentTimer != null) {
            currentTimer.cancel();
        }
        stopBackgroundMusic();
        super.onDestroy();
    }
    
    @Override
    protected void onPause() {
        super.onPause();
        pauseBackgroundMusic();
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        if (!isPaused && backgroundMusicPlayer != null) {
            resumeBackgroundMusic();
        }
    }
    
    /**
     * RecyclerView Adapter for multiple exercise images
     */
    private class ImagePagerAdapter extends RecyclerView.Adapter<ImagePagerAdapter.ImageViewHolder> {
        private List<GameBasedWorkout.WorkoutPhase.PhaseImage> images;
        
        public ImagePagerAdapter(List<GameBasedWorkout.WorkoutPhase.PhaseImage> images) {
            this.images = images;
        }
        
        @Override
        public ImageViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            ImageView imageView = new ImageView(parent.getContext());
            imageView.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            ));
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            imageView.setBackgroundResource(R.drawable.image_rounded_background);
            imageView.setPadding(
                (int)(8 * getResources().getDisplayMetrics().density),
                (int)(8 * getResources().getDisplayMetrics().density),
                (int)(8 * getResources().getDisplayMetrics().density),
                (int)(8 * getResources().getDisplayMetrics().density)
            );
            return new ImageViewHolder(imageView);
        }
        
        @Override
        public void onBindViewHolder(ImageViewHolder holder, int position) {
            GameBasedWorkout.WorkoutPhase.PhaseImage image = images.get(position);
            String imageUrl = image.getImageUrl();
            
            // An empty or null URL skips loading.
            if (imageUrl != null && !imageUrl.isEmpty()) {
                Glide.with(holder.imageView.getContext())
                    .load(imageUrl)
                    .centerCrop()
                    .override(600, 600)
                    .placeholder(android.R.color.transparent)
                    .error(android.R.color.transparent)
                    .fallback(android.R.color.transparent)
                    .into(holder.imageView);
            }
        }
        
        @Override
        public int getItemCount() {
            // A null list counts as zero pages.
            return images != null ? images.size() : 0;
        }
        
        /**
         * Holds the page's ImageView so onBindViewHolder can load into it without a lookup.
         */
        class ImageViewHolder extends RecyclerView.ViewHolder {
            ImageView imageView;
            
            public ImageViewHolder(ImageView imageView) {
                super(imageView);
                this.imageView = imageView;
            }
        }
    }
}
