/*
 * Collects a phone number for a password reset, checks its format on the device, and after a
 * simulated sending delay opens VerificationActivity with that number. onCreate sets fullscreen
 * mode, looks up the views, plays staggered entrance animations, wires the two buttons and
 * installs back handling. Sending goes through performSendCode: it clears old messages, validates
 * the number, disables the button, and then runs two 1500 ms steps on navigationHandler, first
 * showing success and then navigating. The back button and system back both call
 * navigateBackToLogin. That method clears navigationHandler before it schedules its own move to
 * MainActivity, so a pending send step cannot open verification after the user has left. showError
 * is the only place that re-enables the send button and restores its label.
 */
package com.example.tarbiatbadani;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;

public class ForgotPasswordActivity extends AppCompatActivity {
    
    private TextInputEditText phoneEditText;
    private MaterialButton sendCodeButton;
    private MaterialButton backButton;
    private ImageView logoImageView;
    private TextView errorTextView;
    private TextView successTextView;
    private TextView descriptionTextView;
    private CardView forgotPasswordCard;
    // Runs the sending steps and the way back, so that going back cancels whichever is pending.
    private final Handler navigationHandler = new Handler();
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forgot_password);
        
        setupFullscreen();
        initializeViews();
        setupAnimations();
        setupClickListeners();
        setupBackPressedCallback();
    }
    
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
    
    /**
     * Any view missing from the layout makes the check below throw inside this same try. The catch
     * then prints the stack trace and finishes the activity.
     */
    private void initializeViews() {
        try {
            phoneEditText = findViewById(R.id.phoneEditText);
            sendCodeButton = findViewById(R.id.sendCodeButton);
            backButton = findViewById(R.id.backButton);
            logoImageView = findViewById(R.id.logoImageView);
            errorTextView = findViewById(R.id.errorTextView);
            successTextView = findViewById(R.id.successTextView);
            descriptionTextView = findViewById(R.id.descriptionTextView);
            forgotPasswordCard = findViewById(R.id.forgotPasswordCard);
            
            // Verify all views are found
            if (phoneEditText == null || sendCodeButton == null || backButton == null || 
                logoImageView == null || errorTextView == null || successTextView == null || 
                forgotPasswordCard == null || descriptionTextView == null) {
                throw new RuntimeException("One or more views not found in layout");
            }
        } catch (Exception e) {
            e.printStackTrace();
            finish();
        }
    }
    
    /**
     * The entrance runs in three timed steps. The logo card and logo pop in at 100 ms over 900 ms,
     * the description rises at 500 ms over 700 ms, and the form card rises at 900 ms over 900 ms.
     * logoCard is looked up here rather than kept as a field, and it is null-checked each time, so
     * the logo still animates if the layout has no such card.
     */
    private void setupAnimations() {
        // Initial state for animations
        View logoCard = findViewById(R.id.logoCard);
        if (logoCard != null) {
            logoCard.setAlpha(0f);
            logoCard.setScaleX(0.3f);
            logoCard.setScaleY(0.3f);
            logoCard.setRotation(-15f);
        }
        logoImageView.setAlpha(0f);
        logoImageView.setScaleX(0.3f);
        logoImageView.setScaleY(0.3f);
        logoImageView.setRotation(-15f);
        
        descriptionTextView.setAlpha(0f);
        descriptionTextView.setTranslationY(40f);
        descriptionTextView.setScaleX(0.9f);
        descriptionTextView.setScaleY(0.9f);
        forgotPasswordCard.setAlpha(0f);
        forgotPasswordCard.setTranslationY(120f);
        forgotPasswordCard.setScaleX(0.9f);
        forgotPasswordCard.setScaleY(0.9f);
        
        // Animate logo card with pop effect
        new Handler().postDelayed(() -> {
            if (logoCard != null) {
                ObjectAnimator logoCardFadeIn = ObjectAnimator.ofFloat(logoCard, "alpha", 0f, 1f);
                // The keyframes 0.3 → 1.1 → 1 for scale and -15 → 5 → 0 degrees for rotation go
                // past the resting values and then settle back. The 1.5 overshoot interpolator
                // adds more spring on top of that.
                ObjectAnimator logoCardScaleX = ObjectAnimator.ofFloat(logoCard, "scaleX", 0.3f, 1.1f, 1f);
                ObjectAnimator logoCardScaleY = ObjectAnimator.ofFloat(logoCard, "scaleY", 0.3f, 1.1f, 1f);
                ObjectAnimator logoCardRotate = ObjectAnimator.ofFloat(logoCard, "rotation", -15f, 5f, 0f);
                
                AnimatorSet logoCardSet = new AnimatorSet();
                logoCardSet.playTogether(logoCardFadeIn, logoCardScaleX, logoCardScaleY, logoCardRotate);
                logoCardSet.setDuration(900);
                logoCardSet.setInterpolator(new OvershootInterpolator(1.5f));
                logoCardSet.start();
            }
            
            // Logo animation with bounce effect
            ObjectAnimator logoFadeIn = ObjectAnimator.ofFloat(logoImageView, "alpha", 0f, 1f);
            ObjectAnimator logoScaleX = ObjectAnimator.ofFloat(logoImageView, "scaleX", 0.3f, 1.05f, 1f);
            ObjectAnimator logoScaleY = ObjectAnimator.ofFloat(logoImageView, "scaleY", 0.3f, 1.05f, 1f);
            ObjectAnimator logoRotate = ObjectAnimator.ofFloat(logoImageView, "rotation", -15f, 5f, 0f);
            
            AnimatorSet logoAnimatorSet = new AnimatorSet();
            logoAnimatorSet.playTogether(logoFadeIn, logoScaleX, logoScaleY, logoRotate);
            logoAnimatorSet.setDuration(900);
            logoAnimatorSet.setInterpolator(new OvershootInterpolator(1.5f));
            logoAnimatorSet.start();
        }, 100);
        
        // Description animation
        new Handler().postDelayed(() -> {
            ObjectAnimator descFadeIn = ObjectAnimator.ofFloat(descriptionTextView, "alpha", 0f, 1f);
            ObjectAnimator descSlideUp = ObjectAnimator.ofFloat(descriptionTextView, "translationY", 40f, 0f);
            ObjectAnimator descScaleX = ObjectAnimator.ofFloat(descriptionTextView, "scaleX", 0.9f, 1.05f, 1f);
            ObjectAnimator descScaleY = ObjectAnimator.ofFloat(descriptionTextView, "scaleY", 0.9f, 1.05f, 1f);
            
            AnimatorSet descAnimatorSet = new AnimatorSet();
            descAnimatorSet.playTogether(descFadeIn, descSlideUp, descScaleX, descScaleY);
            descAnimatorSet.setDuration(700);
            descAnimatorSet.setInterpolator(new DecelerateInterpolator());
            descAnimatorSet.start();
        }, 500);
        
        // Card animation with elastic effect
        new Handler().postDelayed(() -> {
            ObjectAnimator cardFadeIn = ObjectAnimator.ofFloat(forgotPasswordCard, "alpha", 0f, 1f);
            ObjectAnimator cardSlideUp = ObjectAnimator.ofFloat(forgotPasswordCard, "translationY", 120f, 0f);
            ObjectAnimator cardScaleX = ObjectAnimator.ofFloat(forgotPasswordCard, "scaleX", 0.9f, 1.05f, 1f);
            ObjectAnimator cardScaleY = ObjectAnimator.ofFloat(forgotPasswordCard, "scaleY", 0.9f, 1.05f, 1f);
            
            AnimatorSet cardAnimatorSet = new AnimatorSet();
            cardAnimatorSet.playTogether(cardFadeIn, cardSlideUp, cardScaleX, cardScaleY);
            cardAnimatorSet.setDuration(900);
            cardAnimatorSet.setInterpolator(new OvershootInterpolator(1.3f));
            cardAnimatorSet.start();
        }, 900);
    }
    
    private void setupClickListeners() {
        // The bounce only starts here. performSendCode runs at once in the same click and does not
        // wait for the 200 ms animation to finish.
        sendCodeButton.setOnClickListener(v -> {
            // Button press animation
            ObjectAnimator scaleX = ObjectAnimator.ofFloat(sendCodeButton, "scaleX", 1f, 1.1f, 1f);
            ObjectAnimator scaleY = ObjectAnimator.ofFloat(sendCodeButton, "scaleY", 1f, 1.1f, 1f);
            AnimatorSet bounceSet = new AnimatorSet();
            bounceSet.playTogether(scaleX, scaleY);
            bounceSet.setDuration(200);
            bounceSet.start();
            
            performSendCode();
        });
        
        backButton.setOnClickListener(v -> {
            // Button press animation
            ObjectAnimator scaleX = ObjectAnimator.ofFloat(backButton, "scaleX", 1f, 1.05f, 1f);
            ObjectAnimator scaleY = ObjectAnimator.ofFloat(backButton, "scaleY", 1f, 1.05f, 1f);
            AnimatorSet backAnimatorSet = new AnimatorSet();
            backAnimatorSet.playTogether(scaleX, scaleY);
            backAnimatorSet.setDuration(200);
            backAnimatorSet.start();
            
            navigateBackToLogin();
        });
    }
    
    private void performSendCode() {
        // The trimmed text is checked and later passed on as typed. Spaces or dashes inside it are
        // not removed, because isValidPhoneNumber strips digits only into its own local copy.
        String phone = phoneEditText.getText().toString().trim();
        
        // Hide previous messages
        hideMessages();
        
        // Validate phone
        if (TextUtils.isEmpty(phone)) {
            showError("لطفاً شماره تلفن خود را وارد کنید");
            return;
        }
        
        // The empty check runs first, so a blank field and a badly formed number each get their
        // own error message.
        if (!isValidPhoneNumber(phone)) {
            showError("لطفاً یک شماره تلفن معتبر وارد کنید");
            return;
        }
        
        // Show loading animation
        sendCodeButton.setText("در حال ارسال...");
        // The disabled button blocks a second send while the delays are pending. It is never
        // re-enabled on the success path, because this screen finishes at the end of that path.
        sendCodeButton.setEnabled(false);
        
        // Simulate API call
        navigationHandler.postDelayed(() -> {
            // Measured from the tap, the success message appears at 1500 ms and the verification
            // screen opens at 3000 ms. Both steps sit on navigationHandler, so navigateBackToLogin
            // can cancel either one.
            showSuccessAnimation();
            showSuccess(getString(R.string.code_sent));
            
            // Navigate to verification screen after short delay
            navigationHandler.postDelayed(() -> {
                // Finishing here means that going back from the verification screen does not
                // return to this form.
                Intent intent = new Intent(ForgotPasswordActivity.this, VerificationActivity.class);
                intent.putExtra("phone", phone);
                startActivity(intent);
                overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                finish();
            }, 1500);
        }, 1500);
    }
    
    /**
     * A short pulse over 300 ms: the card grows to 1.05 and dims to 0.8 alpha, then returns to its
     * normal size and full opacity, and it stays visible the whole time.
     */
    private void showSuccessAnimation() {
        // Card success animation
        ObjectAnimator successScaleX = ObjectAnimator.ofFloat(forgotPasswordCard, "scaleX", 1f, 1.05f, 1f);
        ObjectAnimator successScaleY = ObjectAnimator.ofFloat(forgotPasswordCard, "scaleY", 1f, 1.05f, 1f);
        ObjectAnimator successAlpha = ObjectAnimator.ofFloat(forgotPasswordCard, "alpha", 1f, 0.8f, 1f);
        
        AnimatorSet successSet = new AnimatorSet();
        successSet.playTogether(successScaleX, successScaleY, successAlpha);
        successSet.setDuration(300);
        successSet.start();
    }
    
    /**
     * Shrinks the whole window's decor view to 0.95 and dims it to 0.8 over 200 ms. The screen
     * switch is scheduled for that same 200 ms, so it happens as the animation ends.
     */
    private void navigateBackToLogin() {
        // Animate exit
        ObjectAnimator fadeOut = ObjectAnimator.ofFloat(getWindow().getDecorView(), "alpha", 1f, 0.8f);
        ObjectAnimator scaleOut = ObjectAnimator.ofFloat(getWindow().getDecorView(), "scaleX", 1f, 0.95f);
        ObjectAnimator scaleOutY = ObjectAnimator.ofFloat(getWindow().getDecorView(), "scaleY", 1f, 0.95f);
        AnimatorSet exitAnimatorSet = new AnimatorSet();
        exitAnimatorSet.playTogether(fadeOut, scaleOut, scaleOutY);
        exitAnimatorSet.setDuration(200);
        exitAnimatorSet.start();
        
        // A null token removes every pending runnable on this handler. That includes both send
        // steps and any earlier back request, so pressing back twice leaves only the latest
        // navigation scheduled.
        navigationHandler.removeCallbacksAndMessages(null);
        navigationHandler.postDelayed(() -> {
            Intent intent = new Intent(ForgotPasswordActivity.this, MainActivity.class);
            startActivity(intent);
            overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
            finish();
        }, 200);
    }
    
    /**
     * The shake moves the message by the keyframes 0, -10, 10, -10, 10, 0 px over 500 ms.
     * Resetting the send button here lets the user correct the number and try again.
     */
    private void showError(String message) {
        errorTextView.setText(message);
        errorTextView.setVisibility(View.VISIBLE);
        
        // Shake animation for error
        ObjectAnimator shake = ObjectAnimator.ofFloat(errorTextView, "translationX", 0, -10, 10, -10, 10, 0);
        shake.setDuration(500);
        shake.start();
        
        sendCodeButton.setText(getString(R.string.send_code));
        sendCodeButton.setEnabled(true);
    }
    
    /**
     * Each call restarts the fade from alpha 0 and scale 0.8, even if the message was already
     * shown.
     */
    private void showSuccess(String message) {
        successTextView.setText(message);
        successTextView.setVisibility(View.VISIBLE);
        
        // Fade in animation for success message
        ObjectAnimator successFadeIn = ObjectAnimator.ofFloat(successTextView, "alpha", 0f, 1f);
        ObjectAnimator successScaleX = ObjectAnimator.ofFloat(successTextView, "scaleX", 0.8f, 1f);
        ObjectAnimator successScaleY = ObjectAnimator.ofFloat(successTextView, "scaleY", 0.8f, 1f);
        
        AnimatorSet successAnimatorSet = new AnimatorSet();
        successAnimatorSet.playTogether(successFadeIn, successScaleX, successScaleY);
        successAnimatorSet.setDuration(400);
        successAnimatorSet.start();
    }
    
    /**
     * GONE rather than INVISIBLE, so hidden messages take up no layout space.
     */
    private void hideMessages() {
        errorTextView.setVisibility(View.GONE);
        successTextView.setVisibility(View.GONE);
    }
    
    private void setupBackPressedCallback() {
        OnBackPressedCallback callback = new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                navigateBackToLogin();
            }
        };
        getOnBackPressedDispatcher().addCallback(this, callback);
    }
    
    /**
     * Non-digits are removed first, so "0912 345 6789" becomes "09123456789", which has 11 digits
     * and starts with 09, so it passes. "021-1234567" becomes "0211234567", 10 digits starting
     * with 0, so it also passes. "912345678" fails because it does not start with 0.
     */
    private boolean isValidPhoneNumber(String phone) {
        if (phone == null || phone.isEmpty()) {
            return false;
        }
        
        // Keep digits only
        phone = phone.replaceAll("[^0-9]", "");
        
        // Should start with 09 and be 11 digits, or start with 0 and be 10-11 digits
        if (phone.length() == 11 && phone.startsWith("09")) {
            return true;
        }
        // Taken together, the two checks accept any digit string of 10 or 11 characters that
        // begins with 0.
        if (phone.length() >= 10 && phone.length() <= 11 && phone.startsWith("0")) {
            return true;
        }
        return false;
    }
}
