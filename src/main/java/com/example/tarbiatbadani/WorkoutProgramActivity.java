/*
 * Shows one day of a 90-day workout plan and lets the user move between days, start the day's
 * workout or complete a rest day. `onCreate` resolves the fitness level and starting day, either
 * from the launching intent or from the "workout_prefs" store. Each day change goes through
 * `updateWorkoutDisplay`, which rebuilds the shared exercise list from `getExercisesForDay` and
 * refreshes the labels, progress and buttons. It then writes the day back to preferences, so the
 * last day viewed is the one restored on the next launch without an intent level. Starting a
 * workout hands the current list and day to `WorkoutExecutionActivity`.
 */
package com.example.tarbiatbadani;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.view.animation.OvershootInterpolator;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.button.MaterialButton;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class WorkoutProgramActivity extends AppCompatActivity {

    private TextView dayNumberTextView;
    private TextView weekNumberTextView;
    private TextView workoutTitleTextView;
    private TextView workoutDescriptionTextView;
    private RecyclerView exercisesRecyclerView;
    private ProgressBar progressBar;
    private TextView progressTextView;
    private MaterialButton startWorkoutButton;
    private MaterialButton restButton;
    private MaterialButton previousDayButton;
    private MaterialButton nextDayButton;
    private View workoutCard;

    /**
     * Expected to be "beginner" or "intermediate"; any other string is treated as the advanced
     * level by both lookup methods and by the integer mapping sent to the execution screen.
     */
    private String fitnessLevel;
    /**
     * One-based day index, kept within 1..TOTAL_DAYS by the navigation guards and by
     * `markDayCompleted`.
     */
    private int currentDay = 1;
    /**
     * Backing list for the exercise adapter. Updates clear and refill this same list and then
     * notify the adapter, rather than assigning a new list to the field.
     */
    private List<Exercise> currentExercises;
    private ExerciseAdapter exerciseAdapter;

    /**
     * Length of the program in days. It bounds navigation and is the denominator of the progress
     * percentage.
     */
    private static final int TOTAL_DAYS = 90;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_workout_program);

        // Views must be bound before the animation, listener and display steps below, because each
        // of them dereferences these fields.
        setupFullscreen();
        initializeViews();
        
        // Get fitness level from intent or load saved preferences
        fitnessLevel = getIntent().getStringExtra("fitness_level");
        // When the intent supplies a level, the saved day is not read and `currentDay` stays at 1.
        // The `updateWorkoutDisplay` call below then stores that day.
        if (fitnessLevel == null) {
            SharedPreferences prefs = getSharedPreferences("workout_prefs", MODE_PRIVATE);
            // Falls back to "beginner" and day 1 when nothing has been saved yet.
            fitnessLevel = prefs.getString("fitness_level", "beginner");
            currentDay = prefs.getInt("current_day", 1);
        }

        setupAnimations();
        setupClickListeners();
        setupBackPressedCallback();
        // Runs last so that both `fitnessLevel` and `currentDay` are final for this launch.
        updateWorkoutDisplay();
    }

    private void setupFullscreen() {
        // On API 30 and above, the status and navigation bars are hidden through the insets
        // controller and come back temporarily on a swipe. Older versions only let the layout
        // extend past the screen limits and do not hide the bars.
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
                    WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        }
    }

    private void initializeViews() {
        dayNumberTextView = findViewById(R.id.dayNumberTextView);
        weekNumberTextView = findViewById(R.id.weekNumberTextView);
        workoutTitleTextView = findViewById(R.id.workoutTitleTextView);
        workoutDescriptionTextView = findViewById(R.id.workoutDescriptionTextView);
        exercisesRecyclerView = findViewById(R.id.exercisesRecyclerView);
        progressBar = findViewById(R.id.progressBar);
        progressTextView = findViewById(R.id.progressTextView);
        startWorkoutButton = findViewById(R.id.startWorkoutButton);
        restButton = findViewById(R.id.restButton);
        previousDayButton = findViewById(R.id.previousDayButton);
        nextDayButton = findViewById(R.id.nextDayButton);
        workoutCard = findViewById(R.id.workoutCard);

        // Setup RecyclerView
        exercisesRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        // The list is created empty here and first filled by `updateWorkoutDisplay` at the end of
        // `onCreate`.
        currentExercises = new ArrayList<>();
        exerciseAdapter = new ExerciseAdapter(currentExercises);
        exercisesRecyclerView.setAdapter(exerciseAdapter);
    }

    /**
     * Recomputes everything shown for `currentDay` and persists that day, so every path that
     * changes the day must call this method afterwards.
     */
    private void updateWorkoutDisplay() {
        // Seven days per week using integer division: days 1-7 give week 1, day 8 gives week 2,
        // and day 90 gives (89 / 7) + 1 = 13.
        int week = ((currentDay - 1) / 7) + 1;
        weekNumberTextView.setText(String.format(Locale.getDefault(), "هفته %d", week));
        dayNumberTextView.setText(String.format(Locale.getDefault(), "روز %d", currentDay));

        // Get exercises for current day
        List<Exercise> exercises = getExercisesForDay(currentDay, fitnessLevel);
        // Refilling in place keeps the list the adapter was built with; `notifyDataSetChanged`
        // then redraws every row.
        currentExercises.clear();
        currentExercises.addAll(exercises);
        exerciseAdapter.notifyDataSetChanged();

        // Update workout info
        // On rest days this title is replaced further down.
        workoutTitleTextView.setText("روز " + currentDay + " - هفته " + week);
        workoutDescriptionTextView.setText(getWorkoutDescription(fitnessLevel, week));

        // Update progress
        int progressPercentage = (currentDay * 100) / TOTAL_DAYS;
        progressBar.setProgress(progressPercentage);
        progressTextView.setText(String.format(Locale.getDefault(), "%d%% کامل شده (%d از %d روز)",
                progressPercentage, currentDay, TOTAL_DAYS));

        // Update navigation buttons
        previousDayButton.setEnabled(currentDay > 1);
        nextDayButton.setEnabled(currentDay < TOTAL_DAYS);

        // Show/hide buttons based on workout day
        boolean isRestDay = (currentDay % 7) == 0;
        restButton.setVisibility(isRestDay ? View.VISIBLE : View.GONE);
        startWorkoutButton.setVisibility(isRestDay ? View.GONE : View.VISIBLE);

        if (isRestDay) {
            workoutTitleTextView.setText("روز استراحت");
            workoutDescriptionTextView.setText("امروز روز استراحت شماست. استراحت کافی برای ریکاوری بسیار مهم است!");
            // Show light recovery exercises
            currentExercises.clear();
            currentExercises.add(new Exercise("پیاده‌روی سبک", "پیاده‌روی آرام برای ریکاوری", 0, 1, 900, 0, "walk", "پیاده‌روی آرام انجام دهید"));
            currentExercises.add(new Exercise("حرکات کششی", "کشش عضلات برای ریکاوری", 0, 1, 600, 0, "stretch", "حرکات کششی ملایم انجام دهید"));
            exerciseAdapter.notifyDataSetChanged();
        }

        // Save progress
        SharedPreferences prefs = getSharedPreferences("workout_prefs", MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("current_day", currentDay);
        editor.apply();
    }

    /**
     * Chooses a description by level and week. Beginners have separate text for weeks 1 and 2; the
     * other levels distinguish only week 1 from all later weeks.
     */
    private String getWorkoutDescription(String level, int week) {
        if (level.equals("beginner")) {
            if (week == 1) return "دوره آماده‌سازی - تمرینات پایه برای شروع";
            if (week == 2) return "افزایش استقامت - افزایش تدریجی شدت تمرینات";
            return "تمرینات مبتدی - مناسب برای تازه‌کارها";
        } else if (level.equals("intermediate")) {
            if (week == 1) return "تمرینات پایه - سطح متوسط";
            return "تمرینات متوسط - چالش بیشتر";
        } else {
            if (week == 1) return "تمرینات پیشرفته - سطح حرفه‌ای";
            return "تمرینات پیشرفته - چالش‌های سخت";
        }
    }

    /**
     * Builds a fresh list on every call, using the same week formula as `updateWorkoutDisplay`.
     * Beginner plans differ for weeks 1, 2 and later, while intermediate and advanced plans differ
     * only for week 1 versus later weeks. Within each plan the list is the same for every day of a
     * week. The numeric arguments follow one fixed order in all entries; for example, the timed
     * warm-up puts 0 in the third slot and 300 in the fifth, while the counted push-up puts 8
     * there and 0.
     */
    private List<Exercise> getExercisesForDay(int day, String level) {
        List<Exercise> exercises = new ArrayList<>();
        int week = ((day - 1) / 7) + 1;
        
        if (level.equals("beginner")) {
            if (week == 1) {
                exercises.add(new Exercise("گرم کردن", "آماده‌سازی بدن برای تمرین", 0, 1, 300, 0, "warmup", "حرکات سبک برای گرم کردن"));
                exercises.add(new Exercise("شنا سوئدی", "تقویت عضلات سینه و بازو", 8, 3, 0, 30, "pushup", "بدن را صاف نگه دارید و به آرامی پایین و بالا بروید"));
                exercises.add(new Exercise("اسکوات", "تقویت عضلات پا", 10, 3, 0, 30, "squat", "پاها را به عرض شانه باز کنید و به آرامی بنشینید"));
                exercises.add(new Exercise("پلانک", "تقویت عضلات مرکزی", 0, 3, 20, 30, "plank", "بدن را صاف نگه دارید و نفس عمیق بکشید"));
                exercises.add(new Exercise("کول داون", "سرد کردن و کشش", 0, 1, 300, 0, "cooldown", "حرکات کششی ملایم انجام دهید"));
            } else if (week == 2) {
                exercises.add(new Exercise("گرم کردن", "آماده‌سازی بدن", 0, 1, 300, 0, "warmup", "حرکات سبک برای گرم کردن"));
                exercises.add(new Exercise("شنا سوئدی", "تقویت عضلات سینه", 10, 4, 0, 30, "pushup", "بدن را صاف نگه دارید"));
                exercises.add(new Exercise("اسکوات", "تقویت عضلات پا", 12, 4, 0, 30, "squat", "پاها به عرض شانه"));
                exercises.add(new Exercise("لانگز", "تقویت پاها و باسن", 10, 3, 0, 30, "lunge", "هر پا 10 تکرار"));
                exercises.add(new Exercise("پلانک", "تقویت عضلات مرکزی", 0, 3, 30, 30, "plank", "30 ثانیه نگه دارید"));
                exercises.add(new Exercise("کول داون", "سرد کردن", 0, 1, 300, 0, "cooldown", "حرکات کششی"));
            } else {
                // From week 3 on, beginner entries pass an empty string as the last argument
                // instead of a tip.
                exercises.add(new Exercise("گرم کردن", "آماده‌سازی", 0, 1, 300, 0, "warmup", ""));
                exercises.add(new Exercise("شنا سوئدی", "تقویت سینه", 10, 3, 0, 30, "pushup", ""));
                exercises.add(new Exercise("اسکوات", "تقویت پا", 12, 3, 0, 30, "squat", ""));
                exercises.add(new Exercise("پلانک", "تقویت مرکزی", 0, 3, 25, 30, "plank", ""));
                exercises.add(new Exercise("کول داون", "سرد کردن", 0, 1, 300, 0, "cooldown", ""));
            }
        } else if (level.equals("intermediate")) {
            if (week == 1) {
                exercises.add(new Exercise("گرم کردن", "آماده‌سازی", 0, 1, 420, 0, "warmup", ""));
                exercises.add(new Exercise("شنا سوئدی", "تقویت سینه", 12, 4, 0, 30, "pushup", ""));
                exercises.add(new Exercise("اسکوات", "تقویت پا", 15, 4, 0, 30, "squat", ""));
                exercises.add(new Exercise("برپی", "تمرین کل بدن", 8, 3, 0, 45, "burpee", "حرکت کامل برپی"));
                exercises.add(new Exercise("پلانک", "تقویت مرکزی", 0, 4, 30, 30, "plank", ""));
                exercises.add(new Exercise("کول داون", "سرد کردن", 0, 1, 300, 0, "cooldown", ""));
            } else {
                exercises.add(new Exercise("گرم کردن", "آماده‌سازی", 0, 1, 420, 0, "warmup", ""));
                exercises.add(new Exercise("شنا سوئدی", "تقویت سینه", 12, 4, 0, 30, "pushup", ""));
                exercises.add(new Exercise("اسکوات", "تقویت پا", 15, 4, 0, 30, "squat", ""));
                exercises.add(new Exercise("برپی", "تمرین کل بدن", 10, 3, 0, 45, "burpee", ""));
                exercises.add(new Exercise("پلانک", "تقویت مرکزی", 0, 4, 30, 30, "plank", ""));
                exercises.add(new Exercise("کول داون", "سرد کردن", 0, 1, 300, 0, "cooldown", ""));
            }
        } else {
            // Advanced
            if (week == 1) {
                exercises.add(new Exercise("گرم کردن", "آماده‌سازی", 0, 1, 600, 0, "warmup", ""));
                exercises.add(new Exercise("شنا سوئدی پا بالا", "تقویت پیشرفته", 15, 4, 0, 30, "pushup", "پاها را روی سطح بالاتر قرار دهید"));
                exercises.add(new Exercise("اسکوات پرشی", "تمرین انفجاری", 20, 4, 0, 45, "squat", "پرش با حداکثر قدرت"));
                exercises.add(new Exercise("برپی", "تمرین کامل", 10, 5, 0, 45, "burpee", ""));
                exercises.add(new Exercise("پلانک طرفین", "تقویت مرکزی", 0, 3, 45, 30, "plank", "هر طرف 45 ثانیه"));
                exercises.add(new Exercise("کول داون", "سرد کردن", 0, 1, 600, 0, "cooldown", ""));
            } else {
                exercises.add(new Exercise("گرم کردن", "آماده‌سازی", 0, 1, 600, 0, "warmup", ""));
                exercises.add(new Exercise("شنا سوئدی پا بالا", "تقویت پیشرفته", 15, 4, 0, 30, "pushup", ""));
                exercises.add(new Exercise("اسکوات پرشی", "تمرین انفجاری", 20, 4, 0, 45, "squat", ""));
                exercises.add(new Exercise("برپی", "تمرین کامل", 10, 5, 0, 45, "burpee", ""));
                exercises.add(new Exercise("پلانک طرفین", "تقویت مرکزی", 0, 3, 45, 30, "plank", ""));
                exercises.add(new Exercise("کول داون", "سرد کردن", 0, 1, 600, 0, "cooldown", ""));
            }
        }
        
        return exercises;
    }

    /**
     * Plays once at creation: the card starts fully transparent and 50 px lower, then fades in and
     * rises over 600 ms. The overshoot tension of 1.2 carries it slightly past its resting
     * position before it settles.
     */
    private void setupAnimations() {
        workoutCard.setAlpha(0f);
        workoutCard.setTranslationY(50f);
        
        ObjectAnimator alphaAnimator = ObjectAnimator.ofFloat(workoutCard, "alpha", 0f, 1f);
        ObjectAnimator translationYAnimator = ObjectAnimator.ofFloat(workoutCard, "translationY", 50f, 0f);
        
        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.playTogether(alphaAnimator, translationYAnimator);
        animatorSet.setDuration(600);
        animatorSet.setInterpolator(new OvershootInterpolator(1.2f));
        animatorSet.start();
    }

    private void setupClickListeners() {
        // The press animation plays even when the launch is refused below.
        startWorkoutButton.setOnClickListener(v -> {
            animateButtonPress(startWorkoutButton);
            
            // Check if exercises are loaded
            if (currentExercises == null || currentExercises.isEmpty()) {
                android.widget.Toast.makeText(this, "لطفاً صبر کنید تا تمرینات بارگذاری شوند", android.widget.Toast.LENGTH_SHORT).show();
                return;
            }
            
            Log.d("WorkoutProgram", "Starting workout with " + currentExercises.size() + " exercises");
            
            // Start the workout through the profile completion gate
            ProfileCompletionHelper.gateWorkoutStart(this, () -> {
                try {
                    Intent intent = new Intent(WorkoutProgramActivity.this, WorkoutExecutionActivity.class);
                    // Maps the level string to 1, 2 or 3; any level other than "beginner" or
                    // "intermediate" becomes 3.
                    intent.putExtra("fitness_level", fitnessLevel.equals("beginner") ? 1 : fitnessLevel.equals("intermediate") ? 2 : 3);
                    intent.putExtra("day", currentDay);
                    
                    // Copy the list into an ArrayList for the intent extra
                    ArrayList<Exercise> exercisesToSend = new ArrayList<>(currentExercises);
                    intent.putParcelableArrayListExtra("exercises", exercisesToSend);
                    
                    Log.d("WorkoutProgram", "Intent created, starting activity...");
                    startActivity(intent);
                    overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                } catch (Exception e) {
                    Log.e("WorkoutProgram", "Error starting workout: " + e.getMessage());
                    e.printStackTrace();
                    android.widget.Toast.makeText(this, "خطا در شروع تمرین: " + e.getMessage(), android.widget.Toast.LENGTH_LONG).show();
                }
            });
        });

        restButton.setOnClickListener(v -> {
            animateButtonPress(restButton);
            // Mark day as completed
            markDayCompleted();
        });

        // Moving back a day rebuilds the display, which also overwrites the stored current day.
        previousDayButton.setOnClickListener(v -> {
            if (currentDay > 1) {
                currentDay--;
                updateWorkoutDisplay();
                animateCardChange();
            }
        });

        nextDayButton.setOnClickListener(v -> {
            if (currentDay < TOTAL_DAYS) {
                currentDay++;
                updateWorkoutDisplay();
                animateCardChange();
            }
        });
    }

    /**
     * Stores a per-day completion flag under a key built from the day number, for example
     * "day_14_completed". It saves `current_day` before advancing; the `updateWorkoutDisplay` call
     * then overwrites it with the incremented day.
     */
    private void markDayCompleted() {
        SharedPreferences prefs = getSharedPreferences("workout_prefs", MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("day_" + currentDay + "_completed", true);
        editor.putInt("current_day", currentDay);
        editor.apply();
        
        // Move to next day
        if (currentDay < TOTAL_DAYS) {
            currentDay++;
            updateWorkoutDisplay();
            animateCardChange();
        }
    }

    /**
     * Scales the button down to 95%, then up to 105%, then back to 100% on both axes within 300
     * ms, giving a short bounce on each tap.
     */
    private void animateButtonPress(MaterialButton button) {
        ObjectAnimator scaleXAnimator = ObjectAnimator.ofFloat(button, "scaleX", 1f, 0.95f, 1.05f, 1f);
        ObjectAnimator scaleYAnimator = ObjectAnimator.ofFloat(button, "scaleY", 1f, 0.95f, 1.05f, 1f);
        
        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.playTogether(scaleXAnimator, scaleYAnimator);
        animatorSet.setDuration(300);
        animatorSet.setInterpolator(new OvershootInterpolator(1.5f));
        animatorSet.start();
    }

    private void animateCardChange() {
        // Drops the opacity to half immediately and fades it back over 300 ms, which signals that
        // the card's contents have changed.
        workoutCard.setAlpha(0.5f);
        ObjectAnimator fadeIn = ObjectAnimator.ofFloat(workoutCard, "alpha", 0.5f, 1f);
        fadeIn.setDuration(300);
        fadeIn.start();
    }

    private void setupBackPressedCallback() {
        // Enabled from the start, so it handles every back press while the activity is running. It
        // finishes the activity with a slide that runs in the reverse direction of the one used
        // when starting a workout.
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
