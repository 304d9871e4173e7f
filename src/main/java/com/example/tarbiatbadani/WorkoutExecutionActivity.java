/*
 * Runs a guided workout that steps through a list of exercises passed in the launching intent, one
 * set at a time, with a rest between sets. The screen is built only after ProfileCompletionHelper
 * allows it, and the first exercise starts shortly after. A set is either timed, driven by a
 * CountDownTimer, or counted, advanced by taps on a + button. After an exercise's last set, a
 * feedback dialog's answer is submitted or queued before the next exercise begins. Shared fields
 * hold the position and mode, and both timer builders cancel any existing currentTimer before
 * replacing it. The last exercise leads to a summary dialog and a completion record in
 * SharedPreferences.
 */
package com.example.tarbiatbadani;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.os.VibratorManager;
import android.util.Log;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.view.animation.OvershootInterpolator;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.google.android.material.button.MaterialButton;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

public class WorkoutExecutionActivity extends AppCompatActivity {

    private MaterialButton backButton;
    private MaterialButton pauseButton;
    private MaterialButton nextButton;
    private MaterialButton previousButton;
    private TextView exerciseNameTextView;
    private TextView exerciseNumberTextView;
    private TextView timerTextView;
    private TextView repsTextView;
    private TextView setInfoTextView;
    private TextView overallProgressTextView;
    private TextView instructionsTextView;
    private TextView actionGuideTextView;
    private ProgressBar progressBar;
    private MaterialButton incrementRepButton;

    /**
     * Exercises read from the intent by loadExercises, never null after that method runs; an empty
     * list ends the screen.
     */
    private List<Exercise> exercises;
    /**
     * Zero-based index of the exercise on screen; startExercise sets it and every timer, button
     * and feedback path reads it.
     */
    private int currentExerciseIndex = 0;
    /**
     * One-based set number within the current exercise; a value above getSets() means the exercise
     * is done and is what makes startCurrentSet move on.
     */
    private int currentSet = 1;
    /**
     * Reps tapped so far in the current counted set, kept between 0 and getReps() by incrementRep.
     */
    private int currentRep = 0;
    /**
     * While true, timer ticks and finishes are ignored and pausing also cancels the timer;
     * resuming rebuilds a timer from the remaining seconds.
     */
    private boolean isPaused = false;
    /**
     * True from the start of a rest until it ends; it decides what Next and resumeCurrentStep do
     * and blocks rep taps.
     */
    private boolean isResting = false;
    /**
     * The single live timer for either a timed set or a rest; each replacement cancels the old one
     * first.
     */
    private CountDownTimer currentTimer;
    /**
     * Whole seconds left in the rest as of the last tick, so a resume continues from there rather
     * than from the full rest.
     */
    private int restTimeRemaining = 0;
    /**
     * Whole seconds left in a timed set as of the last tick, used the same way for resuming.
     */
    private int exerciseTimeRemaining = 0;
    /**
     * Set once the screen is built; completeWorkout measures elapsed time from it.
     */
    private long workoutStartTime;
    /**
     * Adds each finished timed set's full duration, but completeWorkout overwrites it with the
     * wall-clock duration.
     */
    private long totalWorkoutDuration = 0;

    // Vibrator for haptic feedback
    private Vibrator vibrator;

    /**
     * Read from the "fitness_level" extra with a default of 1, and used only to build
     * programWorkoutId.
     */
    private int fitnessLevel = 1;

    // Used together with fitnessLevel to build the program workout id
    private int day = 1;

    /**
     * Feedback is sent only when this is non-null and non-empty.
     */
    private String userIdentifier;
    /**
     * A fresh random UUID per screen, attached to every feedback entry so all exercises of one run
     * share it.
     */
    private String workoutSessionId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // No layout is set here; the views exist only after the gate reports onAllowed, and a
        // blocked or failed check finishes the activity after showing the missing fields or the
        // message.
        super.onCreate(savedInstanceState);

        ProfileCompletionHelper.ensureProfileForWorkout(this, new ProfileCompletionHelper.WorkoutGateCallback() {
            @Override
            public void onAllowed() {
                initClassicWorkoutUi();
            }

            @Override
            public void onBlocked(List<String> missingFieldLabels) {
                ProfileCompletionHelper.showProfileRequiredDialog(WorkoutExecutionActivity.this, missingFieldLabels);
                finish();
            }

            @Override
            public void onError(String message) {
                Toast.makeText(WorkoutExecutionActivity.this, message, Toast.LENGTH_LONG).show();
                finish();
            }
        });
    }

    private void initClassicWorkoutUi() {
        // Skips building when the activity is already finishing, so no views or timers are created
        // for a screen that is going away.
        if (isFinishing()) return;
        // The layout must be set before initializeViews looks up the views, and the views must
        // exist before the listeners are attached to them.
        setContentView(R.layout.activity_workout_execution);

        setupFullscreen();
        initializeViews();
        initializeVibrator();
        loadExercises();
        setupClickListeners();
        setupBackPressedCallback();

        userIdentifier   = UserIdentifierHelper.getIdentifier(this);
        workoutSessionId = UUID.randomUUID().toString();
        fitnessLevel     = getIntent().getIntExtra("fitness_level", 1);
        day               = getIntent().getIntExtra("day", 1);
        // Example: fitness_level 2 and day 3 give "local_program_L2_day_3"; this id goes with
        // every feedback entry of the session.
        programWorkoutId  = "local_program_L" + fitnessLevel + "_day_" + day;

        // Pending entries are flushed before this session can add its own through submitOrQueue.
        FeedbackQueueHelper.flushPending(this);
        // Taken after setup, so the reported duration includes the 500 ms start delay but not the
        // profile check.
        workoutStartTime = System.currentTimeMillis();

        // An empty list shows a message and finishes after 2 seconds so the message is seen before
        // the screen closes.
        if (exercises == null || exercises.isEmpty()) {
            Toast.makeText(this, "لیست تمرینات خالی است", Toast.LENGTH_LONG).show();
            new Handler().postDelayed(() -> finish(), 2000);
            return;
        }

        // Ensure overall view and start transition are visible
        animateExerciseEntry();

        // Start first exercise with delay for smooth transition
        new Handler().postDelayed(() -> {
            try {
                // Runs 500 ms later, matching the entry animation's length; any exception while
                // starting ends the screen with a message.
                startExercise(0);
            } catch (Exception e) {
                Log.e("WorkoutExecution", "Error starting exercise: " + e.getMessage());
                e.printStackTrace();
                Toast.makeText(this, "خطا در شروع تمرین", Toast.LENGTH_LONG).show();
                finish();
            }
        }, 500);
    }

    private void setupFullscreen() {
        // On API 30 and above the system bars are hidden and reappear briefly on a swipe; older
        // versions only let the layout extend under the bars.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            getWindow().setDecorFitsSystemWindows(false);
            WindowInsetsController controller = getWindow().getInsetsController();
            if (controller != null) {
                controller.hide(WindowInsets.Type.statusBars() | WindowInsets.Type.navigationBars());
                controller.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
            }
        } else {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                    WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        }
    }

    private void initializeViews() {
        try {
            backButton = findViewById(R.id.backButton);
            pauseButton = findViewById(R.id.pauseButton);
            nextButton = findViewById(R.id.nextButton);
            previousButton = findViewById(R.id.previousButton);
            exerciseNameTextView = findViewById(R.id.exerciseNameTextView);
            exerciseNumberTextView = findViewById(R.id.exerciseNumberTextView);
            timerTextView = findViewById(R.id.timerTextView);
            repsTextView = findViewById(R.id.repsTextView);
            setInfoTextView = findViewById(R.id.setInfoTextView);
            overallProgressTextView = findViewById(R.id.overallProgressTextView);
            instructionsTextView = findViewById(R.id.instructionsTextView);
            actionGuideTextView = findViewById(R.id.actionGuideTextView);
            progressBar = findViewById(R.id.progressBar);
            incrementRepButton = findViewById(R.id.incrementRepButton);

            // Check if views are null
            if (exerciseNameTextView == null || timerTextView == null || progressBar == null) {
                Log.e("WorkoutExecution", "Critical views are null!");
                Toast.makeText(this, "خطا در بارگذاری رابط کاربری", Toast.LENGTH_LONG).show();
                finish();
                return;
            }
        } catch (Exception e) {
            Log.e("WorkoutExecution", "Error initializing views: " + e.getMessage());
            e.printStackTrace();
            Toast.makeText(this, "خطا در بارگذاری صفحه", Toast.LENGTH_LONG).show();
            finish();
        }
    }

    private void initializeVibrator() {
        // API 31 and above reach the vibrator through VibratorManager's default vibrator, older
        // versions through the vibrator service.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            VibratorManager vibratorManager = (VibratorManager)
                    getSystemService(Context.VIBRATOR_MANAGER_SERVICE);
            vibrator = vibratorManager.getDefaultVibrator();
        } else {
            vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        }
    }

    private void vibrate(long milliseconds) {
        try {
            // Does nothing on devices without a vibrator; API 26 and above use a one-shot effect
            // at default amplitude.
            if (vibrator != null && vibrator.hasVibrator()) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    vibrator.vibrate(VibrationEffect.createOneShot(milliseconds, VibrationEffect.DEFAULT_AMPLITUDE));
                } else {
                    vibrator.vibrate(milliseconds);
                }
            }
        } catch (SecurityException e) {
            Log.w("WorkoutExecution", "Vibration permission not granted: " + e.getMessage());
        } catch (Exception e) {
            Log.w("WorkoutExecution", "Error vibrating: " + e.getMessage());
        }
    }

    private void animateExerciseEntry() {
        // Make sure timer text starts invisible
        timerTextView.setAlpha(0f);
        timerTextView.setScaleX(0.5f);
        timerTextView.setScaleY(0.5f);

        // Create animations
        ObjectAnimator fadeIn = ObjectAnimator.ofFloat(timerTextView, "alpha", 0f, 1f);
        // The scale goes 0.5 to 1.1 and back to 1 over 500 ms, and the overshoot interpolator adds
        // the bounce on top.
        ObjectAnimator scaleX = ObjectAnimator.ofFloat(timerTextView, "scaleX", 0.5f, 1.1f, 1f);
        ObjectAnimator scaleY = ObjectAnimator.ofFloat(timerTextView, "scaleY", 0.5f, 1.1f, 1f);

        AnimatorSet animSet = new AnimatorSet();
        animSet.playTogether(fadeIn, scaleX, scaleY);
        animSet.setDuration(500);
        animSet.setInterpolator(new OvershootInterpolator(1.5f));
        animSet.start();
    }

    private void loadExercises() {
        Intent intent = getIntent();
        try {
            // A missing extra becomes an empty list, so later code can call isEmpty and size
            // without null checks.
            exercises = intent.getParcelableArrayListExtra("exercises");
            if (exercises == null) {
                exercises = new ArrayList<>();
            }
            Log.d("WorkoutExecution", "Loaded " + (exercises != null ? exercises.size() : 0) + " exercises");

            if (exercises == null || exercises.isEmpty()) {
                Toast.makeText(this, "خطا: لیست تمرینات خالی است", Toast.LENGTH_LONG).show();
                new Handler().postDelayed(() -> finish(), 2000);
            }
        } catch (Exception e) {
            Log.e("WorkoutExecution", "Error loading exercises: " + e.getMessage());
            e.printStackTrace();
            exercises = new ArrayList<>();
            Toast.makeText(this, "خطا در بارگذاری تمرینات", Toast.LENGTH_LONG).show();
            new Handler().postDelayed(() -> finish(), 2000);
        }
    }

    private void startExercise(int exerciseIndex) {
        // Null check and bounds check
        if (exercises == null || exercises.isEmpty()) {
            Log.e("WorkoutExecution", "Exercises list is null or empty");
            Toast.makeText(this, "خطا: لیست تمرینات خالی است", Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        // An index past the end ends the workout; for example, with 4 exercises startExercise(4)
        // calls completeWorkout.
        if (exerciseIndex >= exercises.size()) {
            completeWorkout();
            return;
        }

        try {
            // Animate transition to new exercise
            animateExerciseTransition();
            vibrate(100);

            currentExerciseIndex = exerciseIndex;
            Exercise exercise = exercises.get(currentExerciseIndex);

            if (exercise == null) {
                Log.e("WorkoutExecution", "Exercise at index " + currentExerciseIndex + " is null");
                Toast.makeText(this, "خطا: حرکت معتبر نیست", Toast.LENGTH_LONG).show();
                finish();
                return;
            }

            // Update UI
            exerciseNameTextView.setText(exercise.getName());
            // The label is one-based: index 0 of 4 exercises shows 1 and 4.
            exerciseNumberTextView.setText(String.format(Locale.getDefault(), "حرکت %d از %d",
                    currentExerciseIndex + 1, exercises.size()));

            // Set instructions
            String instructions = exercise.getInstructions();
            // Without its own instructions, an exercise gets a generic text picked from keywords
            // in its name.
            if (instructions == null || instructions.isEmpty()) {
                instructions = getDefaultInstructions(exercise);
            }
            instructionsTextView.setText(instructions);

            // Set action guide
            String actionGuide = getActionGuide(exercise);
            if (actionGuide != null && !actionGuide.isEmpty()) {
                actionGuideTextView.setText(actionGuide);
                actionGuideTextView.setVisibility(View.VISIBLE);
            } else {
                actionGuideTextView.setVisibility(View.GONE);
            }

            // Reset counters
            currentSet = 1;
            currentRep = 0;
            isResting = false;
            timerTextView.setTextColor(ContextCompat.getColor(this, R.color.primary_blue));

            // Show rep tracking UI for rep-based exercises
            if (exercise.isRepBased()) {
                repsTextView.setVisibility(View.VISIBLE);
                incrementRepButton.setVisibility(View.VISIBLE);
                repsTextView.setText(String.format(Locale.getDefault(), "0 / %d", exercise.getReps()));
                timerTextView.setText("شروع کنید");
            } else {
                repsTextView.setVisibility(View.GONE);
                incrementRepButton.setVisibility(View.GONE);
            }

            updateSetInfo();
            updateOverallProgress();

            // Small delay before starting the actual exercise
            new Handler().postDelayed(() -> {
                startCurrentSet();
            }, 300);

        } catch (Exception e) {
            Log.e("WorkoutExecution", "Error in startExercise: " + e.getMessage());
            e.printStackTrace();
            Toast.makeText(this, "خطا در شروع حرکت: " + e.getMessage(), Toast.LENGTH_LONG).show();
            finish();
        }
    }

    // Simple transition animation
    private void animateExerciseTransition() {
        // Quick fade out, then fade in
        ObjectAnimator fadeOut = ObjectAnimator.ofFloat(timerTextView, "alpha", 1f, 0.3f);
        fadeOut.setDuration(200);
        fadeOut.start();

        new Handler().postDelayed(() -> {
            ObjectAnimator fadeIn = ObjectAnimator.ofFloat(timerTextView, "alpha", 0.3f, 1f);
            ObjectAnimator scaleX = ObjectAnimator.ofFloat(timerTextView, "scaleX", 0.9f, 1.05f, 1f);
            ObjectAnimator scaleY = ObjectAnimator.ofFloat(timerTextView, "scaleY", 0.9f, 1.05f, 1f);

            AnimatorSet animSet = new AnimatorSet();
            animSet.playTogether(fadeIn, scaleX, scaleY);
            animSet.setDuration(300);
            animSet.setInterpolator(new OvershootInterpolator(1.2f));
            animSet.start();
        }, 200);
    }

    private void startCurrentSet() {
        // Safety checks
        if (exercises == null || currentExerciseIndex >= exercises.size()) {
            Log.e("WorkoutExecution", "Invalid exercise index: " + currentExerciseIndex);
            finish();
            return;
        }

        Exercise exercise = exercises.get(currentExerciseIndex);
        if (exercise == null) {
            Log.e("WorkoutExecution", "Exercise is null at index: " + currentExerciseIndex);
            finish();
            return;
        }

        // A set number past the exercise's sets ends it; for example, after the third of 3 sets
        // currentSet is 4 and the feedback step follows.
        if (currentSet > exercise.getSets()) {
            moveToNextExercise();
            return;
        }

        updateSetInfo();

        // An exercise that is not time based takes the rep path, which starts no timer.
        if (exercise.isTimeBased()) {
            startTimeBasedExercise(exercise);
        } else {
            startRepBasedExercise(exercise);
        }
    }

    private void startTimeBasedExercise(final Exercise exercise) {
        // A fresh set runs for the exercise's full duration.
        startTimeBasedExercise(exercise, exercise.getDurationSeconds());
    }

    // A resumed set passes the seconds it had left; the bar still measures the whole duration.
    private void startTimeBasedExercise(final Exercise exercise, int secondsLeft) {
        final int duration = exercise.getDurationSeconds();
        // Example: a 60 s set resumed with 25 s left sets the bar max to 60 and progress to 25 and
        // runs a 25,000 ms timer.
        exerciseTimeRemaining = secondsLeft;
        // The bar counts down from full: max is the duration and progress starts at the seconds left.
        progressBar.setMax(duration);
        progressBar.setProgress(secondsLeft);

        if (currentTimer != null) {
            currentTimer.cancel();
        }

        // Ticks come every second; integer division floors, so 24,600 ms left shows 00:24.
        currentTimer = new CountDownTimer(secondsLeft * 1000L, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                if (!isPaused) {
                    exerciseTimeRemaining = (int)(millisUntilFinished / 1000);
                    int minutes = exerciseTimeRemaining / 60;
                    int seconds = exerciseTimeRemaining % 60;
                    timerTextView.setText(String.format(Locale.getDefault(), "%02d:%02d", minutes, seconds));
                    int progress = (int)(millisUntilFinished / 1000);
                    progressBar.setProgress(progress);
                }
            }

            @Override
            public void onFinish() {
                // The whole duration is added even for a resumed set, and a finish while paused is
                // ignored because a pause cancels and later rebuilds the timer.
                if (!isPaused) {
                    vibrate(200);
                    totalWorkoutDuration += duration;
                    currentSet++;
                    // More sets left lead to a rest; after the last set a longer vibration signals
                    // the exercise's end before feedback.
                    if (currentSet <= exercise.getSets()) {
                        startRestPeriod(exercise.getRestSeconds());
                    } else {
                        vibrate(300);
                        moveToNextExercise();
                    }
                }
            }
        };
        // A timer built while paused is not started; resuming builds a new one from
        // exerciseTimeRemaining.
        if (!isPaused) {
            currentTimer.start();
        }
    }

    /**
     * No timer runs for counted sets; the bar's max is the rep count and only incrementRep and
     * Next move it.
     */
    private void startRepBasedExercise(final Exercise exercise) {
        // Set up the UI for counting reps
        timerTextView.setText("شروع کنید");
        timerTextView.setTextSize(32); // Make it more prominent

        // Setup progress bar for reps
        progressBar.setMax(exercise.getReps());
        progressBar.setProgress(0);

        // Reset rep counter
        currentRep = 0;
        repsTextView.setText(String.format(Locale.getDefault(), "0 / %d", exercise.getReps()));

        // Ensure the increment button is visible
        if (incrementRepButton != null) {
            incrementRepButton.setVisibility(View.VISIBLE);
        }
        if (repsTextView != null) {
            repsTextView.setVisibility(View.VISIBLE);
        }
    }

    private void incrementRep() {
        // Reps are counted only while a set runs, not during a rest or a pause.
        if (isResting || isPaused) return;
        Exercise exercise = exercises.get(currentExerciseIndex);

        // Taps once the count reaches getReps() do nothing, so the 500 ms wait below cannot be
        // triggered twice.
        if (currentRep < exercise.getReps()) {
            currentRep++;
            repsTextView.setText(String.format(Locale.getDefault(), "%d / %d",
                    currentRep, exercise.getReps()));
            progressBar.setProgress(currentRep);

            // Animate rep counter
            ObjectAnimator scaleX = ObjectAnimator.ofFloat(repsTextView, "scaleX", 1f, 1.2f, 1f);
            ObjectAnimator scaleY = ObjectAnimator.ofFloat(repsTextView, "scaleY", 1f, 1.2f, 1f);
            AnimatorSet animSet = new AnimatorSet();
            animSet.playTogether(scaleX, scaleY);
            animSet.setDuration(300);
            animSet.start();

            vibrate(50);

            // Example: with 10 reps, the tenth tap waits 500 ms, then moves to set 2 and a rest,
            // or to feedback if that was the last set.
            if (currentRep >= exercise.getReps()) {
                // Set completed
                new Handler().postDelayed(() -> {
                    currentSet++;
                    currentRep = 0;
                    if (currentSet <= exercise.getSets()) {
                        startRestPeriod(exercise.getRestSeconds());
                    } else {
                        moveToNextExercise();
                    }
                }, 500);
            }
        }
    }

    private void updateOverallProgress() {
        // Shows the same one-based position as the number label, e.g. index 2 of 5 gives 3 and 5.
        if (overallProgressTextView != null && exercises != null) {
            try {
                overallProgressTextView.setText(String.format(Locale.getDefault(),
                        "پیشرفت: %d از %d حرکت",
                        currentExerciseIndex + 1, exercises.size()));
            } catch (Exception e) {
                Log.e("WorkoutExecution", "Error updating overall progress: " + e.getMessage());
            }
        }
    }

    private String getDefaultInstructions(Exercise exercise) {
        // Checks run in order and the first keyword found wins; lower-casing matters only for the
        // English keywords such as "pushup" and "squat".
        String name = exercise.getName().toLowerCase();
        if (name.contains("گرم")) {
            return "حرکات سبک برای آماده‌سازی بدن:\n• دویدن درجا\n• چرخش دست‌ها\n• حرکات کششی ملایم\n• نفس عمیق";
        } else if (name.contains("شنا") || name.contains("pushup")) {
            return "نحوه انجام:\n• دست‌ها را به عرض شانه روی زمین بگذارید\n• بدن را صاف نگه دارید\n• به آرامی پایین و بالا بروید\n• نفس عمیق بکشید";
        } else if (name.contains("اسکوات") || name.contains("squat")) {
            return "نحوه انجام:\n• پاها را به عرض شانه باز کنید\n• دست‌ها را جلو نگه دارید\n• به آرامی بنشینید (زانوها نباید از انگشتان پا جلوتر بروند)\n• دوباره بایستید";
        } else if (name.contains("پلانک") || name.contains("plank")) {
            return "نحوه انجام:\n• روی ساعد و انگشتان پا قرار بگیرید\n• بدن را کاملاً صاف نگه دارید\n• نفس عمیق و منظم بکشید\n• عضلات شکم را منقبض کنید";
        } else if (name.contains("لانگز") || name.contains("lunge")) {
            return "نحوه انجام:\n• یک پا را جلو بگذارید\n• به آرامی پایین بروید\n• زانوی عقب نزدیک زمین شود\n• دوباره بایستید و پاها را عوض کنید";
        } else if (name.contains("برپی") || name.contains("burpee")) {
            return "نحوه انجام:\n• اسکوات انجام دهید\n• دست‌ها را روی زمین بگذارید\n• پاها را به عقب بپرید (پلانک)\n• شنا سوئدی انجام دهید\n• پاها را برگردانید و بپرید";
        } else if (name.contains("کول") || name.contains("cooldown")) {
            return "حرکات سرد کردن:\n• حرکات کششی ملایم\n• نفس عمیق و آرام\n• استراحت و ریکاوری";
        } else {
            return "تمرین را با فرم صحیح انجام دهید.\nنفس عمیق بکشید و به بدن خود گوش دهید.";
        }
    }

    // Action guide based on exercise type
    private String getActionGuide(Exercise exercise) {
        // Counted exercises get steps naming the rep count; timed ones name the duration; anything
        // else returns null, which hides the guide view.
        if (exercise.isRepBased()) {
            return "✅ دستورالعمل:\n" +
                    "1. حرکت را " + exercise.getReps() + " بار انجام دهید\n" +
                    "2. بعد از هر تکرار، دکمه + را بزنید\n" +
                    "3. وقتی به " + exercise.getReps() + " رسید، ست تمام می‌شود\n" +
                    "4. بعد از هر ست، استراحت کنید";
        } else if (exercise.isTimeBased()) {
            int minutes = exercise.getDurationSeconds() / 60;
            int seconds = exercise.getDurationSeconds() % 60;
            // Example: 90 s gives 1 minute and 30 seconds, 120 s gives 2 minutes and 0 seconds,
            // and 45 s gives just 45 seconds.
            String timeText = minutes > 0 ? minutes + " دقیقه و " + seconds + " ثانیه" : exercise.getDurationSeconds() + " ثانیه";
            return "✅ دستورالعمل:\n" +
                    "1. حرکت را برای " + timeText + " انجام دهید\n" +
                    "2. تایمر را دنبال کنید\n" +
                    "3. فرم صحیح را حفظ کنید\n" +
                    "4. نفس عمیق بکشید";
        }
        return null;
    }

    private void startRestPeriod(int restSeconds) {
        // A zero or negative rest goes straight to the next set. This also covers resuming a rest
        // whose last tick showed 0, which ends that rest as its timer finishing would.
        if (restSeconds <= 0) {
            isResting = false;
            timerTextView.setTextColor(ContextCompat.getColor(this, R.color.primary_blue));
            exerciseNameTextView.setText(exercises.get(currentExerciseIndex).getName());
            startCurrentSet();
            return;
        }

        // Set before the timer is built so Next, resume and rep taps see the rest at once.
        isResting = true;
        restTimeRemaining = restSeconds;

        // The starting time is shown right away; the first tick then updates it.
        timerTextView.setText(String.format(Locale.getDefault(), "%02d:%02d",
                restSeconds / 60, restSeconds % 60));
        timerTextView.setTextColor(ContextCompat.getColor(this, R.color.success_green));

        // The rest label replaces the exercise name. Every way out of a rest, the timer finishing,
        // Next or a resume at 0 s, restores the name and the blue text colour.
        exerciseNameTextView.setText("استراحت");
        progressBar.setMax(restSeconds);
        // The bar starts full and counts down with the rest.
        progressBar.setProgress(restSeconds);

        if (currentTimer != null) {
            currentTimer.cancel();
        }

        // currentSet was already raised before the rest, so when this timer finishes
        // startCurrentSet runs the next set.
        currentTimer = new CountDownTimer(restSeconds * 1000L, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                if (!isPaused) {
                    restTimeRemaining = (int)(millisUntilFinished / 1000);
                    int minutes = restTimeRemaining / 60;
                    int seconds = restTimeRemaining % 60;

                    timerTextView.setText(String.format(Locale.getDefault(), "%02d:%02d",
                            minutes, seconds));

                    int progress = (int)(millisUntilFinished / 1000);
                    progressBar.setProgress(progress);
                }
            }

            @Override
            public void onFinish() {
                // A finish while paused is ignored; the rest is rebuilt from restTimeRemaining on
                // resume.
                if (!isPaused) {
                    vibrate(150);
                    isResting = false;

                    timerTextView.setTextColor(ContextCompat.getColor(WorkoutExecutionActivity.this, R.color.primary_blue));
                    Exercise exercise = exercises.get(currentExerciseIndex);
                    exerciseNameTextView.setText(exercise.getName());
                    startCurrentSet();
                }
            }
        };
        if (!isPaused) {
            currentTimer.start();
        }
    }

    private void moveToNextExercise() {
        // An index past the end goes straight to the summary without a feedback dialog.
        if (exercises == null || currentExerciseIndex >= exercises.size()) {
            completeWorkout();
            return;
        }

        // The exercise just finished is the one the dialog asks about.
        final Exercise completed = exercises.get(currentExerciseIndex);

        // Show feedback dialog for every exercise
        showExerciseFeedbackAndAdvance(completed);
    }

    /**
     * Guards against a second dialog: while it is set, showExerciseFeedbackAndAdvance returns
     * without showing or advancing.
     */
    private boolean isShowingExerciseFeedback = false;
    /**
     * Built from fitnessLevel and day in initClassicWorkoutUi and attached to each feedback entry.
     */
    private String programWorkoutId;

    private void showExerciseFeedbackAndAdvance(final Exercise completed) {
        if (isShowingExerciseFeedback) return;
        // A null exercise skips the dialog and advances directly.
        if (completed == null) { proceedAfterExerciseFeedback(); return; }

        isShowingExerciseFeedback = true;
        String title = completed.getName() != null ? completed.getName() : "حرکت تمرینی";

        // The callback clears the guard first, then stores the answer tagged with "exercise:" and
        // the name, and only then advances.
        PhaseFeedbackHelper.show(this, title, false, (difficulty, painFlag) -> {
            isShowingExerciseFeedback = false;

            if (userIdentifier != null && !userIdentifier.isEmpty()) {
                FeedbackQueueHelper.submitOrQueue(this, userIdentifier, programWorkoutId,
                        0, workoutSessionId, difficulty, painFlag, "exercise:" + completed.getName(), null);
            }

            proceedAfterExerciseFeedback();
        });
    }

    private void proceedAfterExerciseFeedback() {
        // The last exercise leads to the summary; any other moves to the next index.
        if (currentExerciseIndex < exercises.size() - 1) {
            startExercise(currentExerciseIndex + 1);
            updateOverallProgress();
        } else {
            completeWorkout();
        }
    }

    private void updateSetInfo() {
        // Example: second of 3 sets shows 2 and 3; an index out of range leaves the text as it
        // was.
        if (setInfoTextView != null && exercises != null && currentExerciseIndex < exercises.size()) {
            try {
                Exercise exercise = exercises.get(currentExerciseIndex);
                if (exercise != null) {
                    setInfoTextView.setText(String.format(Locale.getDefault(),
                            "ست %d از %d", currentSet, exercise.getSets()));
                }
            } catch (Exception e) {
                Log.e("WorkoutExecution", "Error updating set info: " + e.getMessage());
            }
        }
    }

    private void completeWorkout() {
        // Stops any running timer so no tick or finish changes state behind the summary dialog.
        if (currentTimer != null) {
            currentTimer.cancel();
        }

        long workoutEndTime = System.currentTimeMillis();
        // Wall-clock seconds since the screen started, including pauses, rests and dialogs.
        long actualDuration = (workoutEndTime - workoutStartTime) / 1000;
        totalWorkoutDuration = actualDuration;

        vibrate(500);
        saveWorkoutCompletion(actualDuration);

        // The set count sums the planned sets of every exercise, whether or not they were done.
        int totalExercises = exercises.size();
        int totalSets = 0;
        for (Exercise ex : exercises) totalSets += ex.getSets();

        // Example: 754 s shows 12 minutes and 34 seconds and an estimate of (int)(754 * 0.1) = 75
        // kcal.
        String statsMessage = String.format(Locale.getDefault(),
                "تمرین شما با موفقیت به پایان رسید!\n\n" +
                        "📊 آمار تمرین:\n" +
                        "• تعداد حرکات: %d\n" +
                        "• تعداد ست‌ها: %d\n" +
                        "• زمان کل: %d دقیقه و %d ثانیه\n" +
                        "• کالری تخمینی: ~%d کیلوکالری",
                totalExercises, totalSets,
                actualDuration / 60, actualDuration % 60,
                (int)(actualDuration * 0.1));

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("🎉 تبریک!");
        builder.setMessage(statsMessage);
        builder.setPositiveButton("عالی!", (dialog, which) -> {
            finish();
            overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
        });
        // The dialog cannot be dismissed by Back or outside taps, so its button is the only way to
        // leave.
        builder.setCancelable(false);
        builder.show();
    }

    private void saveWorkoutCompletion(long durationSeconds) {
        SharedPreferences prefs = getSharedPreferences("workout_prefs", MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        // Overwrites the previous run's values under fixed keys in "workout_prefs"; apply writes
        // in the background.
        editor.putLong("last_workout_duration", durationSeconds);
        editor.putInt("last_workout_exercises", exercises.size());
        editor.putLong("last_workout_date", System.currentTimeMillis());
        // Marks this day done, e.g. day 3 sets "day_3_completed" to true.
        editor.putBoolean("day_" + day + "_completed", true);
        editor.apply();
    }

    // A rest and a time-based set resume from the seconds left. A rep-based set has no timer,
    // so its count simply stands.
    private void resumeCurrentStep() {
        // A rest resumes with the seconds left; a resume at 0 ends the rest as described in
        // startRestPeriod.
        if (isResting) {
            startRestPeriod(restTimeRemaining);
        } else {
            Exercise exercise = exercises.get(currentExerciseIndex);
            if (exercise.isTimeBased()) {
                startTimeBasedExercise(exercise, exerciseTimeRemaining);
            }
        }
    }

    private void setupClickListeners() {
        // The timer is cancelled before the confirm dialog so the set or rest does not run on
        // behind it.
        backButton.setOnClickListener(v -> {
            if (currentTimer != null) {
                currentTimer.cancel();
            }
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("خروج از تمرین");
            builder.setMessage("آیا مطمئن هستید که می‌خواهید از تمرین خارج شوید؟");
            // Yes leaves the workout with no summary and no completion record.
            builder.setPositiveButton("بله", (dialog, which) -> {
                finish();
                overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
            });
            // No resumes the current step unless the user had paused, in which case it stays
            // paused.
            builder.setNegativeButton("خیر", (dialog, which) -> {
                if (!isPaused) {
                    resumeCurrentStep();
                }
            });
            // Closing the dialog with Back or a touch outside also stays in the workout.
            builder.setOnCancelListener(dialog -> {
                if (!isPaused) {
                    resumeCurrentStep();
                }
            });
            builder.show();
        });

        pauseButton.setOnClickListener(v -> {
            // Resuming rebuilds the timer from the last shown seconds; pausing cancels it, and the
            // ticks and finishes also check the flag.
            if (isPaused) {
                isPaused = false;
                pauseButton.setText("توقف");
                resumeCurrentStep();
            } else {
                isPaused = true;
                pauseButton.setText("ادامه");
                if (currentTimer != null) {
                    currentTimer.cancel();
                }
            }
        });

        // Add rep increment button listener
        incrementRepButton.setOnClickListener(v -> {
            // Add visual feedback
            animateButtonPress(incrementRepButton);
            incrementRep();
        });

        // During a rest, Next ends it early and starts the next set, restoring the name and colour
        // as the rest timer would.
        nextButton.setOnClickListener(v -> {
            if (isResting) {
                if (currentTimer != null) {
                    currentTimer.cancel();
                }
                isResting = false;
                timerTextView.setTextColor(ContextCompat.getColor(this, R.color.primary_blue));
                Exercise exercise = exercises.get(currentExerciseIndex);
                exerciseNameTextView.setText(exercise.getName());
                startCurrentSet();
            } else {
                Exercise exercise = exercises.get(currentExerciseIndex);
                // Skipping a timed set does not add its duration to totalWorkoutDuration, unlike a
                // finished timer.
                if (exercise.isTimeBased()) {
                    if (currentTimer != null) {
                        currentTimer.cancel();
                    }
                    currentSet++;
                    if (currentSet <= exercise.getSets()) {
                        startRestPeriod(exercise.getRestSeconds());
                    } else {
                        moveToNextExercise();
                    }
                } else {
                    // For rep-based, complete current set
                    if (currentRep < exercise.getReps()) {
                        currentRep = exercise.getReps();
                        repsTextView.setText(String.format(Locale.getDefault(), "%d / %d",
                                currentRep, exercise.getReps()));
                        progressBar.setProgress(currentRep);
                    }
                    // Example: on set 3 of 3, currentSet becomes 4 and the exercise ends with its
                    // feedback dialog; otherwise a rest follows.
                    currentSet++;
                    if (currentSet <= exercise.getSets()) {
                        startRestPeriod(exercise.getRestSeconds());
                    } else {
                        moveToNextExercise();
                    }
                }
            }
        });

        previousButton.setOnClickListener(v -> {
            // Nothing happens on the first exercise; otherwise the previous one restarts from set
            // 1.
            if (currentExerciseIndex > 0) {
                if (currentTimer != null) {
                    currentTimer.cancel();
                }
                startExercise(currentExerciseIndex - 1);
            }
        });
    }

    private void animateButtonPress(MaterialButton button) {
        // Create bounce animation
        ObjectAnimator scaleX = ObjectAnimator.ofFloat(button, "scaleX", 1f, 0.95f, 1.05f, 1f);
        ObjectAnimator scaleY = ObjectAnimator.ofFloat(button, "scaleY", 1f, 0.95f, 1.05f, 1f);

        AnimatorSet bounceSet = new AnimatorSet();
        bounceSet.playTogether(scaleX, scaleY);
        bounceSet.setDuration(300);
        bounceSet.setInterpolator(new OvershootInterpolator(1.5f));
        bounceSet.start();
    }

    private void setupBackPressedCallback() {
        OnBackPressedCallback callback = new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                // The system Back gesture reuses the back button, so it gets the same confirm
                // dialog and timer handling.
                backButton.performClick();
            }
        };
        getOnBackPressedDispatcher().addCallback(this, callback);
    }

    @Override
    protected void onDestroy() {
        // Cancels the timer so none of its callbacks touch views after the activity is destroyed.
        if (currentTimer != null) {
            currentTimer.cancel();
        }
        super.onDestroy();
    }
}
