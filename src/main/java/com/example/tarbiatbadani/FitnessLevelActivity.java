/*
 * Lets the user pick one of three fitness levels, saves that choice with fresh program-start
 * values in the "workout_prefs" preferences, and then moves on to the workout program screen.
 * onCreate first sets fullscreen mode, then looks up the views, then runs the entrance animations
 * and wires the listeners; those last steps use the fields that initializeViews fills, so that
 * order must stay. Each level button passes its own level string and card to selectLevel.
 * selectLevel saves the choice, bounces the card, and after 200 ms leaves navigation to
 * ProfileCompletionHelper.gateWorkoutStart, whose callback opens WorkoutProgramActivity. Back
 * closes the screen with a reverse slide.
 */
package com.example.tarbiatbadani;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;

import com.google.android.material.button.MaterialButton;

/**
 * Activity for selecting fitness level
 */
public class FitnessLevelActivity extends AppCompatActivity {
    
    /**
     * These fields are filled by initializeViews. setupClickListeners pairs each button with the
     * card of the same level, and that card is the one that bounces when the button is tapped.
     */
    private MaterialButton beginnerButton;
    private MaterialButton intermediateButton;
    private MaterialButton advancedButton;
    private TextView titleTextView;
    private TextView descriptionTextView;
    private CardView beginnerCard;
    private CardView intermediateCard;
    private CardView advancedCard;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fitness_level);
        
        setupFullscreen();
        initializeViews();
        setupAnimations();
        setupClickListeners();
        setupBackPressedCallback();
    }
    
    /**
     * On API 30 (R) and above, this hides the status and navigation bars and lets a swipe show
     * them for a short time. On older versions it only lets the layout extend past the screen
     * limits, and the bars are not hidden.
     */
    private void setupFullscreen() {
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
        titleTextView = findViewById(R.id.titleTextView);
        descriptionTextView = findViewById(R.id.descriptionTextView);
        beginnerCard = findViewById(R.id.beginnerCard);
        intermediateCard = findViewById(R.id.intermediateCard);
        advancedCard = findViewById(R.id.advancedCard);
        beginnerButton = findViewById(R.id.beginnerButton);
        intermediateButton = findViewById(R.id.intermediateButton);
        advancedButton = findViewById(R.id.advancedButton);
    }
    
    /**
     * Every header view and card starts fully transparent and offset, then fades in on a stagger:
     * the title at 0 ms, the description at 150 ms, and the cards at 300, 450 and 600 ms, so the
     * cards appear top to bottom 150 ms apart. The title and description slide down from -30 px,
     * and the cards rise from 50 px. The start values set here match each animator's "from" value,
     * so nothing shows at its final place before its animation begins.
     */
    private void setupAnimations() {
        // Initialize elements
        titleTextView.setAlpha(0f);
        titleTextView.setTranslationY(-30f);
        descriptionTextView.setAlpha(0f);
        descriptionTextView.setTranslationY(-30f);
        beginnerCard.setAlpha(0f);
        beginnerCard.setTranslationY(50f);
        intermediateCard.setAlpha(0f);
        intermediateCard.setTranslationY(50f);
        advancedCard.setAlpha(0f);
        advancedCard.setTranslationY(50f);
        
        // Animate title
        ObjectAnimator titleFade = ObjectAnimator.ofFloat(titleTextView, "alpha", 0f, 1f);
        ObjectAnimator titleSlide = ObjectAnimator.ofFloat(titleTextView, "translationY", -30f, 0f);
        AnimatorSet titleSet = new AnimatorSet();
        titleSet.playTogether(titleFade, titleSlide);
        titleSet.setDuration(600);
        titleSet.setInterpolator(new DecelerateInterpolator());
        titleSet.start();
        
        // Animate description
        ObjectAnimator descFade = ObjectAnimator.ofFloat(descriptionTextView, "alpha", 0f, 1f);
        ObjectAnimator descSlide = ObjectAnimator.ofFloat(descriptionTextView, "translationY", -30f, 0f);
        AnimatorSet descSet = new AnimatorSet();
        descSet.playTogether(descFade, descSlide);
        descSet.setDuration(600);
        descSet.setStartDelay(150);
        descSet.setInterpolator(new DecelerateInterpolator());
        descSet.start();
        
        // Animate cards sequentially
        animateCard(beginnerCard, 300);
        animateCard(intermediateCard, 450);
        animateCard(advancedCard, 600);
    }
    
    /**
     * The new Handler posts to the calling thread's looper, which is the main thread here, so the
     * card keeps its transparent start state until delay ms have passed. The 1.2 overshoot carries
     * the card slightly above its resting place before it settles over 500 ms.
     */
    private void animateCard(CardView card, long delay) {
        new Handler().postDelayed(() -> {
            ObjectAnimator fade = ObjectAnimator.ofFloat(card, "alpha", 0f, 1f);
            ObjectAnimator slide = ObjectAnimator.ofFloat(card, "translationY", 50f, 0f);
            AnimatorSet set = new AnimatorSet();
            set.playTogether(fade, slide);
            set.setDuration(500);
            set.setInterpolator(new OvershootInterpolator(1.2f));
            set.start();
        }, delay);
    }
    
    private void setupClickListeners() {
        // These exact strings are stored as "fitness_level" and passed on as the intent extra, so
        // anything that reads either one depends on them.
        beginnerButton.setOnClickListener(v -> selectLevel("beginner", beginnerCard));
        intermediateButton.setOnClickListener(v -> selectLevel("intermediate", intermediateCard));
        advancedButton.setOnClickListener(v -> selectLevel("advanced", advancedCard));
    }
    
    /**
     * Each selection overwrites fitness_level, sets program_start_day to 1 and stores the current
     * time in milliseconds, so picking a level again restarts the program from day 1. apply writes
     * to disk in the background and does not block the click.
     */
    private void selectLevel(String level, CardView selectedCard) {
        // Save to SharedPreferences
        SharedPreferences prefs = getSharedPreferences("workout_prefs", MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("fitness_level", level);
        editor.putInt("program_start_day", 1);
        editor.putLong("program_start_date", System.currentTimeMillis());
        editor.apply();
        
        // Animate selected card
        ObjectAnimator scaleX = ObjectAnimator.ofFloat(selectedCard, "scaleX", 1f, 0.95f, 1.05f, 1f);
        ObjectAnimator scaleY = ObjectAnimator.ofFloat(selectedCard, "scaleY", 1f, 0.95f, 1.05f, 1f);
        // The keyframes 1 → 0.95 → 1.05 → 1 give a press-then-spring effect over 300 ms, and the
        // 1.5 overshoot makes it a little stronger.
        AnimatorSet bounceSet = new AnimatorSet();
        bounceSet.playTogether(scaleX, scaleY);
        bounceSet.setDuration(300);
        bounceSet.setInterpolator(new OvershootInterpolator(1.5f));
        bounceSet.start();
        
        // Navigate after animation
        new Handler().postDelayed(() -> {
            // Navigation is requested 200 ms in, before the 300 ms bounce ends. Whether the
            // callback runs, and when, is up to gateWorkoutStart. The callback passes the level as
            // an extra and finishes this screen, so backing out of the program does not come back
            // here.
            ProfileCompletionHelper.gateWorkoutStart(this, () -> {
                Intent intent = new Intent(FitnessLevelActivity.this, WorkoutProgramActivity.class);
                intent.putExtra("fitness_level", level);
                startActivity(intent);
                overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                finish();
            });
        }, 200);
    }
    
    /**
     * This callback replaces the default back behaviour while the activity is alive. It plays the
     * mirror of the forward transition: the next screen slides in from the left and this one
     * slides out to the right.
     */
    private void setupBackPressedCallback() {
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
