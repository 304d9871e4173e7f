/*
 * Shows a post-login greeting screen with the username taken from the launching intent's username
 * extra, staged entrance animations and two buttons. onCreate runs a fixed sequence: preferences,
 * full-screen setup, view lookup, animations, click listeners and user text. The view lookup must
 * come before the animation and listener steps, because both dereference the view fields. The
 * profile button plays a short exit animation on the whole window, opens ProfileActivity, then
 * restores the window because this screen stays underneath. The logout button plays a longer exit,
 * passes the login preferences to MainActivity.logout, restarts MainActivity and finishes this
 * screen.
 */
package com.example.tarbiatbadani;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;

import com.google.android.material.button.MaterialButton;

public class WelcomeActivity extends AppCompatActivity {

    // SharedPreferences keys
    private static final String PREFS_NAME = "login_prefs";

    private TextView welcomeMessage, userInfoTextView;
    private MaterialButton logoutButton, profileButton;
    private View welcomeIcon;
    private CardView actionButtonsCard;

    /**
     * Set in onCreate before any listener can fire; performLogout reads it later when it calls
     * MainActivity.logout.
     */
    private SharedPreferences sharedPreferences;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be inflated before initializeViews runs, or every findViewById returns
        // null and the animation setup fails.
        setContentView(R.layout.activity_welcome);

        // Initialize SharedPreferences
        sharedPreferences = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);

        // Setup fullscreen mode
        setupFullscreen();

        // Initialize views
        initializeViews();

        // Setup animations
        setupAnimations();

        // Setup click listeners
        setupClickListeners();

        // Display user info
        displayUserInfo();
        
        // Setup back pressed callback
        setupBackPressedCallback();
    }

    /**
     * On API 30 and above the status and navigation bars are hidden and reappear briefly on a
     * swipe. Older releases get only FLAG_LAYOUT_NO_LIMITS, which lets the window extend past the
     * screen bounds without hiding the bars.
     */
    private void setupFullscreen() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // Content lays out under the system bar areas instead of being inset by them.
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
        welcomeMessage = findViewById(R.id.welcomeMessage);
        userInfoTextView = findViewById(R.id.userInfoTextView);
        logoutButton = findViewById(R.id.logoutButton);
        profileButton = findViewById(R.id.profileButton);
        welcomeIcon = findViewById(R.id.welcomeIcon);
        actionButtonsCard = findViewById(R.id.actionButtonsCard);
    }

    /**
     * Each view starts at exactly the values its animator begins from, so nothing shows or jumps
     * before its delayed start. In milliseconds the schedule is: icon 200 to 1000, message 600 to
     * 1200, user info 1000 to 1500, and buttons card 1200 to 1800. Each step therefore begins
     * while the previous one is still running.
     */
    private void setupAnimations() {
        // Initially hide all elements
        welcomeIcon.setAlpha(0f);
        welcomeIcon.setScaleX(0.5f);
        welcomeIcon.setScaleY(0.5f);
        
        welcomeMessage.setAlpha(0f);
        welcomeMessage.setTranslationY(50f);
        
        userInfoTextView.setAlpha(0f);
        userInfoTextView.setTranslationY(30f);
        
        actionButtonsCard.setAlpha(0f);
        actionButtonsCard.setTranslationY(30f);

        // Start animations
        new Handler().postDelayed(() -> {
            // Animate welcome icon
            ObjectAnimator iconFadeIn = ObjectAnimator.ofFloat(welcomeIcon, "alpha", 0f, 1f);
            ObjectAnimator iconScaleX = ObjectAnimator.ofFloat(welcomeIcon, "scaleX", 0.5f, 1f);
            ObjectAnimator iconScaleY = ObjectAnimator.ofFloat(welcomeIcon, "scaleY", 0.5f, 1f);
            AnimatorSet iconAnimatorSet = new AnimatorSet();
            iconAnimatorSet.playTogether(iconFadeIn, iconScaleX, iconScaleY);
            iconAnimatorSet.setDuration(800);
            iconAnimatorSet.start();
        }, 200);

        new Handler().postDelayed(() -> {
            // Animate welcome message
            ObjectAnimator messageFadeIn = ObjectAnimator.ofFloat(welcomeMessage, "alpha", 0f, 1f);
            ObjectAnimator messageSlideUp = ObjectAnimator.ofFloat(welcomeMessage, "translationY", 50f, 0f);
            AnimatorSet messageAnimatorSet = new AnimatorSet();
            messageAnimatorSet.playTogether(messageFadeIn, messageSlideUp);
            messageAnimatorSet.setDuration(600);
            messageAnimatorSet.start();
        }, 600);

        new Handler().postDelayed(() -> {
            // Animate user info
            ObjectAnimator infoFadeIn = ObjectAnimator.ofFloat(userInfoTextView, "alpha", 0f, 1f);
            ObjectAnimator infoSlideUp = ObjectAnimator.ofFloat(userInfoTextView, "translationY", 30f, 0f);
            AnimatorSet infoAnimatorSet = new AnimatorSet();
            infoAnimatorSet.playTogether(infoFadeIn, infoSlideUp);
            infoAnimatorSet.setDuration(500);
            infoAnimatorSet.start();
        }, 1000);

        new Handler().postDelayed(() -> {
            // Animate action buttons
            ObjectAnimator cardFadeIn = ObjectAnimator.ofFloat(actionButtonsCard, "alpha", 0f, 1f);
            ObjectAnimator cardSlideUp = ObjectAnimator.ofFloat(actionButtonsCard, "translationY", 30f, 0f);
            AnimatorSet cardAnimatorSet = new AnimatorSet();
            cardAnimatorSet.playTogether(cardFadeIn, cardSlideUp);
            cardAnimatorSet.setDuration(600);
            cardAnimatorSet.start();
        }, 1200);
    }

    /**
     * Each button bounces to 1.05 and back over 200 ms while its action starts in the same click,
     * so the bounce and the window exit animation run at the same time.
     */
    private void setupClickListeners() {
        // Profile button
        profileButton.setOnClickListener(v -> {
            // Button press animation
            ObjectAnimator scaleX = ObjectAnimator.ofFloat(profileButton, "scaleX", 1f, 1.05f, 1f);
            ObjectAnimator scaleY = ObjectAnimator.ofFloat(profileButton, "scaleY", 1f, 1.05f, 1f);
            AnimatorSet bounceSet = new AnimatorSet();
            bounceSet.playTogether(scaleX, scaleY);
            bounceSet.setDuration(200);
            bounceSet.start();
            
            // Navigate to profile with animation
            navigateToProfile();
        });

        // Logout button
        logoutButton.setOnClickListener(v -> {
            // Button press animation
            ObjectAnimator scaleX = ObjectAnimator.ofFloat(logoutButton, "scaleX", 1f, 1.05f, 1f);
            ObjectAnimator scaleY = ObjectAnimator.ofFloat(logoutButton, "scaleY", 1f, 1.05f, 1f);
            AnimatorSet bounceSet = new AnimatorSet();
            bounceSet.playTogether(scaleX, scaleY);
            bounceSet.setDuration(200);
            bounceSet.start();
            
            // Perform logout with animation
            performLogout();
        });
    }

    /**
     * Shrinks the whole window to 95% and fades it to 0.8 alpha over 200 ms, then starts
     * ProfileActivity once that same 200 ms has passed.
     */
    private void navigateToProfile() {
        // Exit animation
        ObjectAnimator fadeOut = ObjectAnimator.ofFloat(getWindow().getDecorView(), "alpha", 1f, 0.8f);
        ObjectAnimator scaleOut = ObjectAnimator.ofFloat(getWindow().getDecorView(), "scaleX", 1f, 0.95f);
        ObjectAnimator scaleOutY = ObjectAnimator.ofFloat(getWindow().getDecorView(), "scaleY", 1f, 0.95f);
        AnimatorSet exitAnimatorSet = new AnimatorSet();
        exitAnimatorSet.playTogether(fadeOut, scaleOut, scaleOutY);
        exitAnimatorSet.setDuration(200);
        exitAnimatorSet.start();
        
        // Navigate after animation
        new Handler().postDelayed(() -> {
            Intent intent = new Intent(WelcomeActivity.this, ProfileActivity.class);
            // The username is forwarded only when this screen received one, so otherwise
            // ProfileActivity gets no username extra.
            String username = getIntent().getStringExtra("username");
            if (username != null) {
                intent.putExtra("username", username);
            }
            startActivity(intent);
            overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
            // This screen stays in the back stack, so it is brought back to full size for Back.
            exitAnimatorSet.reverse();
        }, 200);
    }

    /**
     * Without a username extra, the text view keeps whatever text the layout gives it.
     */
    private void displayUserInfo() {
        String username = getIntent().getStringExtra("username");
        if (username != null) {
            userInfoTextView.setText("کاربر: " + username);
        }
    }

    /**
     * The window fades fully out, shrinks to 90% and wobbles 5 degrees each way over 400 ms. The
     * post below waits the same 400 ms, so the screen switch happens after the animation ends.
     * Nothing reverses this animation, because the screen finishes.
     */
    private void performLogout() {
        // Exit animation
        ObjectAnimator fadeOut = ObjectAnimator.ofFloat(getWindow().getDecorView(), "alpha", 1f, 0f);
        ObjectAnimator scaleOut = ObjectAnimator.ofFloat(getWindow().getDecorView(), "scaleX", 1f, 0.9f);
        ObjectAnimator scaleOutY = ObjectAnimator.ofFloat(getWindow().getDecorView(), "scaleY", 1f, 0.9f);
        ObjectAnimator rotation = ObjectAnimator.ofFloat(getWindow().getDecorView(), "rotation", 0f, 5f, -5f, 0f);
        AnimatorSet logoutAnimatorSet = new AnimatorSet();
        logoutAnimatorSet.playTogether(fadeOut, scaleOut, scaleOutY, rotation);
        logoutAnimatorSet.setDuration(400);
        logoutAnimatorSet.start();

        // Logout after animation
        new Handler().postDelayed(() -> {
            // MainActivity.logout receives the login_prefs instance opened in onCreate, and it
            // runs before MainActivity is started again.
            MainActivity.logout(sharedPreferences);
            Intent intent = new Intent(WelcomeActivity.this, MainActivity.class);
            // CLEAR_TOP removes any activities above an existing MainActivity in the task, and
            // finish below removes this screen, so Back after logout cannot return here.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            overridePendingTransition(R.anim.scale_fade_in, R.anim.scale_fade_out);
            finish();
        }, 400);
    }

    /**
     * Calling setEnabled(true) on this callback would make Back do nothing, because
     * handleOnBackPressed is empty. Since it is bound to this activity's lifecycle, the dispatcher
     * drops it when the activity is destroyed.
     */
    private void setupBackPressedCallback() {
        // Registered disabled, so back navigation proceeds normally
        OnBackPressedCallback callback = new OnBackPressedCallback(false) {
            @Override
            public void handleOnBackPressed() {
            }
        };
        getOnBackPressedDispatcher().addCallback(this, callback);
    }
}
