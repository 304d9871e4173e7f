/*
 * Screen where the user types a code after a password reset request, for the phone number passed
 * in the "phone" extra. onCreate finds the views, staggers entrance animations, wires the buttons
 * and starts a 60-second countdown that keeps resend disabled until it ends. Verify checks only
 * that the trimmed input is six characters long, shows success after a delay and opens
 * MainActivity. Resend shows a sent message after a delay and restarts the countdown. Back, from
 * the button or the system, plays a short exit animation and returns to ForgotPasswordActivity,
 * and onDestroy cancels the countdown and pending navigation.
 */
package com.example.tarbiatbadani;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;

/**
 * Activity for verification code entry in Tarbiat Badani app.
 * Shown after a forgot password request.
 */
public class VerificationActivity extends AppCompatActivity {

    // UI Components
    private TextInputEditText codeEditText;
    private MaterialButton verifyCodeButton;
    private MaterialButton resendCodeButton;
    private MaterialButton backButton;
    private ImageView logoImageView;
    private TextView errorTextView;
    private TextView successTextView;
    private TextView descriptionTextView;
    private TextView phoneDisplayTextView;
    private CardView verificationCard;
    
    // Data
    private String phoneNumber;
    /**
     * Replaced on each startResendTimer without cancelling the old one. That holds up because
     * resend is only possible after the previous timer's onFinish. onDestroy cancels the current
     * one.
     */
    private CountDownTimer countDownTimer;
    // Runs the resend step and the way back, so that leaving cancels whichever is pending.
    private final Handler navigationHandler = new Handler();
    /**
     * True only from a countdown's onFinish until the next startResendTimer; the resend click
     * handler checks it in addition to the button's enabled state.
     */
    private boolean isResendEnabled = false;
    /**
     * In seconds; startResendTimer multiplies it by 1000, giving 60000 ms.
     */
    private static final int RESEND_TIMEOUT = 60; // 60 seconds

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_verification);

        // Get phone number from intent
        phoneNumber = getIntent().getStringExtra("phone");
        // Without the phone extra the activity finishes before any view lookup, so no later setup
        // step runs.
        if (phoneNumber == null) {
            // If no phone number provided, finish activity
            finish();
            return;
        }

        // Order matters. Views must be found before the display, animation and listener steps
        // dereference them, and the countdown starts last because it writes to the resend button.
        setupFullscreen();
        initializeViews();
        displayPhoneNumber();
        setupAnimations();
        setupClickListeners();
        setupBackPressedCallback();
        startResendTimer();
    }

    /**
     * Setup fullscreen mode
     */
    private void setupFullscreen() {
        // On API 30 and up both system bars are hidden and a swipe shows them briefly; older
        // versions only let the layout extend past the screen edges.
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

    /**
     * Initialize all view references
     */
    private void initializeViews() {
        // All ten views are required. If any lookup returns null, the exception is caught, its
        // stack trace is printed and the activity is finished.
        try {
            codeEditText = findViewById(R.id.codeEditText);
            verifyCodeButton = findViewById(R.id.verifyCodeButton);
            resendCodeButton = findViewById(R.id.resendCodeButton);
            backButton = findViewById(R.id.backButton);
            logoImageView = findViewById(R.id.logoImageView);
            errorTextView = findViewById(R.id.errorTextView);
            successTextView = findViewById(R.id.successTextView);
            descriptionTextView = findViewById(R.id.descriptionTextView);
            phoneDisplayTextView = findViewById(R.id.phoneDisplayTextView);
            verificationCard = findViewById(R.id.verificationCard);

            // Validate that critical views exist
            if (codeEditText == null || verifyCodeButton == null ||
                    resendCodeButton == null || backButton == null ||
                    logoImageView == null || errorTextView == null ||
                    successTextView == null || verificationCard == null ||
                    descriptionTextView == null || phoneDisplayTextView == null) {

                throw new RuntimeException("One or more views not found in layout");
            }

        } catch (Exception e) {
            e.printStackTrace();
            finish();
        }
    }

    /**
     * Display the phone number in the UI
     */
    private void displayPhoneNumber() {
        phoneDisplayTextView.setText("شماره تلفن: " + phoneNumber);
    }

    /**
     * Setup entrance animations for UI elements
     */
    private void setupAnimations() {
        // Logo animation
        logoImageView.setAlpha(0f);
        // Together with the alpha set just above, these starting values match the "from" values of
        // the delayed animators below, so each view starts hidden and does not jump when its
        // animation begins.
        logoImageView.setScaleX(0.5f);
        logoImageView.setScaleY(0.5f);

        // Description animation
        descriptionTextView.setAlpha(0f);
        descriptionTextView.setTranslationY(30f);

        // Phone display animation
        phoneDisplayTextView.setAlpha(0f);
        phoneDisplayTextView.setTranslationY(20f);

        // Card animation
        verificationCard.setAlpha(0f);
        verificationCard.setTranslationY(100f);

        // Start animations with delays
        new Handler().postDelayed(() -> {
            // Start delays are staggered at 200, 600, 800 and 1000 ms. With their durations, the
            // logo ends at 1000 ms, the description at 1200, the phone line at 1300 and the card
            // at 1800.
            ObjectAnimator logoFadeIn = ObjectAnimator.ofFloat(logoImageView, "alpha", 0f, 1f);
            ObjectAnimator logoScaleX = ObjectAnimator.ofFloat(logoImageView, "scaleX", 0.5f, 1f);
            ObjectAnimator logoScaleY = ObjectAnimator.ofFloat(logoImageView, "scaleY", 0.5f, 1f);

            AnimatorSet logoAnimatorSet = new AnimatorSet();
            logoAnimatorSet.playTogether(logoFadeIn, logoScaleX, logoScaleY);
            logoAnimatorSet.setDuration(800);
            logoAnimatorSet.start();
        }, 200);

        new Handler().postDelayed(() -> {
            ObjectAnimator descFadeIn = ObjectAnimator.ofFloat(descriptionTextView, "alpha", 0f, 1f);
            ObjectAnimator descSlideUp = ObjectAnimator.ofFloat(descriptionTextView, "translationY", 30f, 0f);

            AnimatorSet descAnimatorSet = new AnimatorSet();
            descAnimatorSet.playTogether(descFadeIn, descSlideUp);
            descAnimatorSet.setDuration(600);
            descAnimatorSet.start();
        }, 600);

        new Handler().postDelayed(() -> {
            ObjectAnimator phoneFadeIn = ObjectAnimator.ofFloat(phoneDisplayTextView, "alpha", 0f, 1f);
            ObjectAnimator phoneSlideUp = ObjectAnimator.ofFloat(phoneDisplayTextView, "translationY", 20f, 0f);

            AnimatorSet phoneAnimatorSet = new AnimatorSet();
            phoneAnimatorSet.playTogether(phoneFadeIn, phoneSlideUp);
            phoneAnimatorSet.setDuration(500);
            phoneAnimatorSet.start();
        }, 800);

        new Handler().postDelayed(() -> {
            ObjectAnimator cardFadeIn = ObjectAnimator.ofFloat(verificationCard, "alpha", 0f, 1f);
            ObjectAnimator cardSlideUp = ObjectAnimator.ofFloat(verificationCard, "translationY", 100f, 0f);

            AnimatorSet cardAnimatorSet = new AnimatorSet();
            cardAnimatorSet.playTogether(cardFadeIn, cardSlideUp);
            cardAnimatorSet.setDuration(800);
            cardAnimatorSet.start();
        }, 1000);
    }

    /**
     * Setup click listeners for all interactive elements
     */
    private void setupClickListeners() {
        // Verification starts at once; it does not wait for the 200 ms bounce to finish.
        verifyCodeButton.setOnClickListener(v -> {
            // Add bounce animation to button
            ObjectAnimator scaleX = ObjectAnimator.ofFloat(verifyCodeButton, "scaleX", 1f, 1.1f, 1f);
            ObjectAnimator scaleY = ObjectAnimator.ofFloat(verifyCodeButton, "scaleY", 1f, 1.1f, 1f);

            AnimatorSet bounceSet = new AnimatorSet();
            bounceSet.playTogether(scaleX, scaleY);
            bounceSet.setDuration(200);
            bounceSet.start();

            performVerification();
        });

        resendCodeButton.setOnClickListener(v -> {
            // Taps count only after the countdown has finished; both the bounce and the resend sit
            // behind the flag.
            if (isResendEnabled) {
                // Add scale animation for resend button
                ObjectAnimator scaleX = ObjectAnimator.ofFloat(resendCodeButton, "scaleX", 1f, 1.05f, 1f);
                ObjectAnimator scaleY = ObjectAnimator.ofFloat(resendCodeButton, "scaleY", 1f, 1.05f, 1f);

                AnimatorSet bounceSet = new AnimatorSet();
                bounceSet.playTogether(scaleX, scaleY);
                bounceSet.setDuration(200);
                bounceSet.start();

                performResendCode();
            }
        });

        // Shares navigateBackToForgotPassword with the system back callback, so both paths behave
        // the same.
        backButton.setOnClickListener(v -> {
            // Add scale animation for back button
            ObjectAnimator scaleX = ObjectAnimator.ofFloat(backButton, "scaleX", 1f, 1.05f, 1f);
            ObjectAnimator scaleY = ObjectAnimator.ofFloat(backButton, "scaleY", 1f, 1.05f, 1f);

            AnimatorSet backAnimatorSet = new AnimatorSet();
            backAnimatorSet.playTogether(scaleX, scaleY);
            backAnimatorSet.setDuration(200);
            backAnimatorSet.start();

            navigateBackToForgotPassword();
        });
    }

    /**
     * Perform verification logic; any 6-digit code is accepted after a short delay
     */
    private void performVerification() {
        // Trimmed input is validated in order: empty gives one message, and any length other than
        // 6 gives another. Only the length is checked in this method.
        String code = codeEditText.getText().toString().trim();
        hideMessages();
        if (TextUtils.isEmpty(code)) {
            showError("لطفاً کد تأیید را وارد کنید");
            return;
        }
        if (code.length() != 6) {
            showError("کد تأیید باید ۶ رقم باشد");
            return;
        }
        // Show loading state
        verifyCodeButton.setText("در حال تأیید...");
        verifyCodeButton.setEnabled(false);
        // Success appears 1500 ms after the tap, and MainActivity opens 1500 ms later, 3000 ms in
        // total.
        new Handler().postDelayed(() -> {
            if (code.length() == 6) {
                showSuccessAnimation();
                showSuccess("کد تأیید صحیح است");

                // Navigate to Main Activity after successful verification
                new Handler().postDelayed(() -> {
                    Intent intent = new Intent(this, MainActivity.class);
                    // CLEAR_TOP removes activities above an existing MainActivity in the task.
                    // finish then drops this screen, so back does not return here.
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                    overridePendingTransition(R.anim.scale_fade_in, R.anim.scale_fade_out);
                    finish();
                }, 1500);
            } else {
                showError(getString(R.string.invalid_code));
                verifyCodeButton.setText(getString(R.string.verify_code));
                verifyCodeButton.setEnabled(true);
            }
        }, 1500);
    }

    /**
     * Perform resend code logic
     */
    private void performResendCode() {
        // The button stays disabled from here on. After 1000 ms the sent message appears, and
        // startResendTimer keeps the button disabled for a new 60-second countdown.
        hideMessages();
        
        // Show loading state
        resendCodeButton.setText("در حال ارسال...");
        resendCodeButton.setEnabled(false);
        
        // Simulate sending code
        navigationHandler.postDelayed(() -> {
            showSuccess(getString(R.string.code_sent));
            
            // Start resend timer
            startResendTimer();
        }, 1000);
    }

    /**
     * Start the resend timer
     */
    private void startResendTimer() {
        isResendEnabled = false;
        resendCodeButton.setText(getString(R.string.resend_code));
        resendCodeButton.setEnabled(false);
        
        // Ticks every 1000 ms over 60000 ms. The integer division floors, so 59999 ms left shows
        // 59.
        countDownTimer = new CountDownTimer(RESEND_TIMEOUT * 1000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                int secondsLeft = (int) (millisUntilFinished / 1000);
                resendCodeButton.setText(getString(R.string.resend_in, secondsLeft));
            }
            
            @Override
            public void onFinish() {
                // Only here does resend become possible again.
                isResendEnabled = true;
                resendCodeButton.setText(getString(R.string.resend_code));
                resendCodeButton.setEnabled(true);
            }
        }.start();
    }

    /**
     * Show success animation
     */
    private void showSuccessAnimation() {
        // A 300 ms pulse of the card: scale up to 1.05 and alpha down to 0.8, then back to 1.
        ObjectAnimator successScaleX = ObjectAnimator.ofFloat(verificationCard, "scaleX", 1f, 1.05f, 1f);
        ObjectAnimator successScaleY = ObjectAnimator.ofFloat(verificationCard, "scaleY", 1f, 1.05f, 1f);
        ObjectAnimator successAlpha = ObjectAnimator.ofFloat(verificationCard, "alpha", 1f, 0.8f, 1f);

        AnimatorSet successSet = new AnimatorSet();
        successSet.playTogether(successScaleX, successScaleY, successAlpha);
        successSet.setDuration(300);
        successSet.start();
    }

    /**
     * Navigate back to forgot password activity
     */
    private void navigateBackToForgotPassword() {
        // Add exit animation
        ObjectAnimator fadeOut = ObjectAnimator.ofFloat(getWindow().getDecorView(), "alpha", 1f, 0.8f);
        ObjectAnimator scaleOut = ObjectAnimator.ofFloat(getWindow().getDecorView(), "scaleX", 1f, 0.95f);
        ObjectAnimator scaleOutY = ObjectAnimator.ofFloat(getWindow().getDecorView(), "scaleY", 1f, 0.95f);

        // Runs 200 ms, the same as the navigation delay below, so the window reaches 0.8 alpha and
        // 0.95 scale as the next screen starts.
        AnimatorSet exitAnimatorSet = new AnimatorSet();
        exitAnimatorSet.playTogether(fadeOut, scaleOut, scaleOutY);
        exitAnimatorSet.setDuration(200);
        exitAnimatorSet.start();

        // Delay to let animation start then finish
        navigationHandler.removeCallbacksAndMessages(null);
        // The line above drops any pending resend step and any earlier back request, so two back
        // taps within 200 ms start ForgotPasswordActivity only once.
        navigationHandler.postDelayed(() -> {
            Intent intent = new Intent(this, ForgotPasswordActivity.class);
            startActivity(intent);
            overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
            finish();
        }, 200);
    }

    /**
     * Show error message with animation
     */
    private void showError(String message) {
        // Besides showing the message, this restores the verify button's text and enabled state.
        // That is how a rejected attempt undoes the loading state set in performVerification.
        errorTextView.setText(message);
        errorTextView.setVisibility(View.VISIBLE);

        // Add shake animation to error message
        ObjectAnimator errorShake = ObjectAnimator.ofFloat(errorTextView, "translationX",
                0, -10, 10, -10, 10, 0);
        errorShake.setDuration(500);
        errorShake.start();

        // Reset button state
        verifyCodeButton.setText(getString(R.string.verify_code));
        verifyCodeButton.setEnabled(true);
    }

    /**
     * Show success message with animation
     */
    private void showSuccess(String message) {
        // Each call restarts the fade from 0 and the scale from 0.8, so a repeated message
        // animates again.
        successTextView.setText(message);
        successTextView.setVisibility(View.VISIBLE);

        // Add success animation
        ObjectAnimator successFadeIn = ObjectAnimator.ofFloat(successTextView, "alpha", 0f, 1f);
        ObjectAnimator successScaleX = ObjectAnimator.ofFloat(successTextView, "scaleX", 0.8f, 1f);
        ObjectAnimator successScaleY = ObjectAnimator.ofFloat(successTextView, "scaleY", 0.8f, 1f);

        AnimatorSet successAnimatorSet = new AnimatorSet();
        successAnimatorSet.playTogether(successFadeIn, successScaleX, successScaleY);
        successAnimatorSet.setDuration(400);
        successAnimatorSet.start();
    }

    /**
     * Hide all messages
     */
    private void hideMessages() {
        // GONE rather than INVISIBLE, so hidden messages take no layout space.
        errorTextView.setVisibility(View.GONE);
        successTextView.setVisibility(View.GONE);
    }

    /**
     * Setup back button pressed callback
     */
    private void setupBackPressedCallback() {
        // Registered with this activity as lifecycle owner, so the dispatcher drops it when the
        // activity is destroyed. While enabled it intercepts back instead of the default finish.
        OnBackPressedCallback callback = new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                navigateBackToForgotPassword();
            }
        };
        getOnBackPressedDispatcher().addCallback(this, callback);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels steps queued on navigationHandler and the countdown, so their callbacks do not
        // run after destruction.
        navigationHandler.removeCallbacksAndMessages(null);
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
    }
}
