/*
 * Drives the login screen. onCreate opens the preferences file, starts a background version check,
 * hides the system bars, looks up views, refills remembered credentials, stages entrance
 * animations and wires the buttons. A login tap posts the form-encoded identifier and password
 * from a worker thread, parses the JSON reply and returns to the UI thread. A success then stores
 * the login state, with the password encrypted under an Android Keystore AES-GCM key when Remember
 * Me is checked, and runs a second version check that either shows an update dialog or opens
 * HomeActivity. The field currentDialog tracks the popup on screen; showPopup sets it, and
 * navigation, onPause and onDestroy dismiss it.
 */
package com.example.tarbiatbadani;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.checkbox.MaterialCheckBox;
import com.google.android.material.textfield.TextInputEditText;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.spec.GCMParameterSpec;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Network work runs on a plain Thread, and each view change it causes is posted back through
 * runOnUiThread; the version callbacks are also wrapped in runOnUiThread before they touch dialogs
 * or views.
 */
public class MainActivity extends AppCompatActivity {

    private TextInputEditText usernameEditText;
    private TextInputEditText passwordEditText;
    private MaterialButton loginButton;
    private MaterialButton registerButton;
    private MaterialCheckBox rememberMeCheckBox;
    private TextView errorTextView;
    private View errorCard;
    private CardView loginCard;
    private ImageView logoImageView;
    private View titleTextView;
    /**
     * Popup on screen from showPopup, or null. showPopup's button and dismiss listeners reset it
     * to null. Update dialogs are built separately and never stored here, so onPause and onDestroy
     * leave them alone.
     */
    private AlertDialog currentDialog;
    /**
     * Assigned first thing in onCreate; loadSavedCredentials, saveLoginCredentials and
     * isUserLoggedIn all read it, so none of them may run earlier.
     */
    private SharedPreferences sharedPreferences;

    // Test credentials
    private static final String TEST_USERNAME = "test";
    /**
     * isValidLogin compares against these three constants; the password must match exactly, with
     * no trimming inside that method.
     */
    private static final String TEST_PASSWORD = "test";
    private static final String TEST_PHONE = "09123456789";

    // SharedPreferences keys
    private static final String PREFS_NAME = "login_prefs";
    /**
     * When true, loadSavedCredentials refills both fields and ticks the checkbox at startup.
     */
    private static final String KEY_REMEMBER_ME = "remember_me";
    private static final String KEY_USERNAME = "saved_username";
    /**
     * Holds the string built by encryptPassword: Base64 IV, a colon, then Base64 ciphertext.
     * isUserLoggedIn only tests it for emptiness and never decrypts it.
     */
    private static final String KEY_PASSWORD = "saved_password";
    private static final String KEY_IS_LOGGED_IN = "is_logged_in";
    /**
     * Keystore alias shared by encryptPassword, which creates the key on first use, and
     * decryptPassword, which only looks it up; both must use the same alias or saved passwords
     * read back as empty.
     */
    private static final String PASSWORD_KEY_ALIAS = "saved_password_key";

    /**
     * The order of calls matters. sharedPreferences must exist before loadSavedCredentials, and
     * initializeViews must come before loadSavedCredentials, setupAnimations and
     * setupClickListeners, which use the view fields without null checks. checkAppVersion can run
     * before the views because its callback only builds a dialog.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must precede every findViewById call in initializeViews, or those lookups return null.
        setContentView(R.layout.activity_main);

        // Initialize SharedPreferences
        sharedPreferences = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        // Check for app updates
        checkAppVersion();

        // Setup fullscreen
        setupFullscreen();

        // Initialize views
        initializeViews();

        // Load saved credentials if available
        loadSavedCredentials();

        // Setup animations
        setupAnimations();

        // Setup click listeners
        setupClickListeners();

        // Setup back pressed callback
        setupBackPressedCallback();
    }
    
    /**
     * Startup check against the server. The result is moved to the UI thread before any dialog is
     * built, and a dialog appears only when AppVersionHelper.isUpdateAvailable agrees. Failures
     * are only logged, so the screen still works with no network.
     */
    private void checkAppVersion() {
        // Get current app version
        AppVersionHelper.AppVersion currentVersion = AppVersionHelper.getCurrentVersion(this);
        
        // Check for updates
        VersionChecker.checkVersion(this, currentVersion.code, new VersionChecker.VersionCheckCallback() {
            @Override
            public void onVersionChecked(VersionChecker.VersionInfo versionInfo) {
                runOnUiThread(() -> {
                    // The comparison is left to AppVersionHelper; showUpdateDialog then picks its
                    // title from a separate strict greater-than test on the two codes.
                    if (AppVersionHelper.isUpdateAvailable(currentVersion.code, versionInfo.versionCode)) {
                        showUpdateDialog(versionInfo, currentVersion.code, currentVersion.name);
                    }
                });
            }
            
            @Override
            public void onError(String error) {
                // Version check is optional - only log the error
                Log.e("MainActivity", "Version check error: " + error);
            }
        });
    }
    
    /**
     * Post-login check. Every outcome ends in showUpdateDialogAfterLogin or navigateToWelcome, and
     * the login button stays disabled after a success, so this callback is the only route off the
     * login screen once credentials are accepted.
     */
    private void checkVersionAfterLogin(String username) {
        // Get current app version
        AppVersionHelper.AppVersion currentVersion = AppVersionHelper.getCurrentVersion(this);
        
        // Check for updates after successful login
        VersionChecker.checkVersion(this, currentVersion.code, new VersionChecker.VersionCheckCallback() {
            @Override
            public void onVersionChecked(VersionChecker.VersionInfo versionInfo) {
                runOnUiThread(() -> {
                    // If newer version is available, show dialog, otherwise navigate to welcome
                    if (AppVersionHelper.isUpdateAvailable(currentVersion.code, versionInfo.versionCode)) {
                        showUpdateDialogAfterLogin(versionInfo, currentVersion.code, currentVersion.name, username);
                    } else {
                        // Version is current, navigate to welcome
                        navigateToWelcome(username);
                    }
                });
            }
            
            @Override
            public void onError(String error) {
                // If version check fails, navigate to welcome anyway
                Log.e("MainActivity", "Version check error after login: " + error);
                // A failed check must not strand a logged-in user, so it continues to HomeActivity
                // just as an up-to-date version does.
                runOnUiThread(() -> navigateToWelcome(username));
            }
        });
    }
    
    /**
     * Post-login variant of showUpdateDialog. Each exit continues to HomeActivity with the
     * username, except the positive button of a forced update, which finishes the activity. The
     * message holds both version lines, optional release notes and a closing request to update
     * from the site.
     */
    private void showUpdateDialogAfterLogin(VersionChecker.VersionInfo versionInfo, int currentVersionCode, String currentVersionName, String username) {
        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(this);
        
        // Determine if it's an update or just reinstall
        String title;
        String message;
        // A server code above the installed one gets the "new version" title. Example: installed 5
        // and server 7 gives the first branch, listing 5 and 7. Any other case that
        // isUpdateAvailable still accepted, such as equal codes, gets the generic update title.
        if (versionInfo.versionCode > currentVersionCode) {
            title = "ورژن جدید موجود است! 🎉";
            message = "ورژن فعلی شما: " + currentVersionName + " (کد: " + currentVersionCode + ")\n" +
                    "ورژن جدید: " + versionInfo.versionName + " (کد: " + versionInfo.versionCode + ")\n\n";
        } else {
            title = "بروزرسانی اپلیکیشن";
            message = "ورژن فعلی شما: " + currentVersionName + " (کد: " + currentVersionCode + ")\n" +
                    "آخرین نسخه سرور: " + versionInfo.versionName + " (کد: " + versionInfo.versionCode + ")\n\n";
        }
        
        // Add release notes if available
        if (versionInfo.releaseNotes != null && !versionInfo.releaseNotes.isEmpty()) {
            message += "تغییرات:\n" + versionInfo.releaseNotes + "\n\n";
        }
        
        message += "لطفاً برای استفاده از آخرین ویژگی‌ها، اپلیکیشن را از سایت بروزرسانی کنید.";
        
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setCancelable(!versionInfo.isForceUpdate);
        
        // A failed startActivity, for example when no app handles the view intent, is caught and
        // shown as a toast. The force or continue decision below runs either way.
        builder.setPositiveButton("رفتن به سایت", (dialog, which) -> {
            // Open the website
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://fitness-app.example"));
            try {
                startActivity(browserIntent);
            } catch (Exception e) {
                Log.e("MainActivity", "Error opening browser: " + e.getMessage());
                Toast.makeText(this, "خطا در باز کردن مرورگر", Toast.LENGTH_SHORT).show();
            }
            
            // If force update, close the app
            if (versionInfo.isForceUpdate) {
                finish();
            } else {
                // Navigate to welcome after opening browser
                navigateToWelcome(username);
            }
        });
        
        // The "continue" button and the cancel listener exist only for optional updates; both lead
        // to navigateToWelcome.
        if (!versionInfo.isForceUpdate) {
            builder.setNegativeButton("ادامه با ورژن فعلی", (dialog, which) -> {
                // Navigate to welcome even if user cancels
                navigateToWelcome(username);
            });
            // Back or a touch outside closes the optional dialog like "continue with this version".
            builder.setOnCancelListener(dialog -> navigateToWelcome(username));
        }
        
        androidx.appcompat.app.AlertDialog dialog = builder.create();
        // Must be set on the built dialog; it mirrors setCancelable so forced dialogs ignore
        // outside touches too.
        dialog.setCanceledOnTouchOutside(!versionInfo.isForceUpdate);
        dialog.show();
    }
    
    /**
     * Startup variant. The user has not logged in yet, so no button navigates anywhere. "Later"
     * just closes the dialog, and the positive button of a forced update finishes the activity
     * after trying to open the site.
     */
    private void showUpdateDialog(VersionChecker.VersionInfo versionInfo, int currentVersionCode, String currentVersionName) {
        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(this);
        
        // Determine if it's an update or just reinstall
        String title;
        String message;
        if (versionInfo.versionCode > currentVersionCode) {
            title = "ورژن جدید موجود است! 🎉";
            message = "ورژن فعلی شما: " + currentVersionName + " (کد: " + currentVersionCode + ")\n" +
                    "ورژن جدید: " + versionInfo.versionName + " (کد: " + versionInfo.versionCode + ")\n\n";
        } else {
            title = "بروزرسانی اپلیکیشن";
            message = "ورژن فعلی شما: " + currentVersionName + " (کد: " + currentVersionCode + ")\n" +
                    "آخرین نسخه سرور: " + versionInfo.versionName + " (کد: " + versionInfo.versionCode + ")\n\n";
        }
        
        // Add release notes if available
        if (versionInfo.releaseNotes != null && !versionInfo.releaseNotes.isEmpty()) {
            message += "تغییرات:\n" + versionInfo.releaseNotes + "\n\n";
        }
        
        message += "لطفاً برای استفاده از آخرین ویژگی‌ها، اپلیکیشن را از سایت بروزرسانی کنید.";
        
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setCancelable(!versionInfo.isForceUpdate);
        
        // Opens the site in a browser; a failure is logged and toasted instead of crashing.
        builder.setPositiveButton("بروزرسانی", (dialog, which) -> {
            // Open the website
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://fitness-app.example"));
            try {
                startActivity(browserIntent);
            } catch (Exception e) {
                Log.e("MainActivity", "Error opening browser: " + e.getMessage());
                Toast.makeText(this, "خطا در باز کردن مرورگر", Toast.LENGTH_SHORT).show();
            }
            
            // If force update, close the app
            if (versionInfo.isForceUpdate) {
                finish();
            }
        });
        
        if (!versionInfo.isForceUpdate) {
            // Returns the user to the login form with nothing else changed.
            builder.setNegativeButton("بعداً", (dialog, which) -> {
                dialog.dismiss();
            });
        }
        
        androidx.appcompat.app.AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(!versionInfo.isForceUpdate);
        dialog.show();
    }

    /**
     * On API 30 and above, WindowInsetsController hides the status and navigation bars, and a
     * swipe shows them only briefly. Older versions only set FLAG_LAYOUT_NO_LIMITS, so the window
     * may lay out past the screen edges, but no hide call is made there.
     */
    private void setupFullscreen() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // Lets content draw into the system bar areas; without it the layout would still
            // reserve space for the hidden bars.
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

    /**
     * Assigns the view fields that later methods use. versionTextView and forgotPasswordButton are
     * null-checked as optional, while loginButton, loginCard, titleTextView and the others are
     * used later without checks and must exist in activity_main.
     */
    private void initializeViews() {
        usernameEditText = findViewById(R.id.usernameEditText);
        passwordEditText = findViewById(R.id.passwordEditText);
        loginButton = findViewById(R.id.loginButton);
        registerButton = findViewById(R.id.registerButton);
        rememberMeCheckBox = findViewById(R.id.rememberMeCheckBox);
        errorTextView = findViewById(R.id.errorTextView);
        errorCard = findViewById(R.id.errorCard);
        loginCard = findViewById(R.id.loginCard);
        logoImageView = findViewById(R.id.logoImageView);
        titleTextView = findViewById(R.id.titleTextView);
        
        // Must follow the logoImageView lookup, because loadLogo returns early when that field is
        // null.
        loadLogo();
        
        // Display app version
        TextView versionTextView = findViewById(R.id.versionTextView);
        if (versionTextView != null) {
            versionTextView.setText(AppVersionHelper.getDisplayLabel(this));
        }
        
        // Setup input field focus animations
        setupInputFieldAnimations();
        MaterialButton forgotPasswordButton = findViewById(R.id.forgotPasswordButton);
        if (forgotPasswordButton != null) {
            // The 250 ms bounce starts and navigateToForgotPassword is called straight after; that
            // method plays its own exit animation and switches activities 200 ms later.
            forgotPasswordButton.setOnClickListener(v -> {
                ObjectAnimator scaleX = ObjectAnimator.ofFloat(forgotPasswordButton, "scaleX", 1.0f, 1.08f, 1.0f);
                ObjectAnimator scaleY = ObjectAnimator.ofFloat(forgotPasswordButton, "scaleY", 1.0f, 1.08f, 1.0f);
                AnimatorSet bounceSet = new AnimatorSet();
                bounceSet.playTogether(scaleX, scaleY);
                bounceSet.setDuration(250);
                bounceSet.setInterpolator(new OvershootInterpolator());
                bounceSet.start();
                navigateToForgotPassword();
            });
        }
    }
    
    /**
     * Focus grows a field to 102% over 200 ms, and losing focus shrinks it back. Each animation
     * starts from fixed values rather than the current scale, so a fast focus change snaps to the
     * start value instead of reversing smoothly. These listeners replace any focus listener set
     * earlier.
     */
    private void setupInputFieldAnimations() {
        // Username field focus animation
        if (usernameEditText != null) {
            usernameEditText.setOnFocusChangeListener((v, hasFocus) -> {
                if (hasFocus) {
                    ObjectAnimator scaleX = ObjectAnimator.ofFloat(v, "scaleX", 1.0f, 1.02f);
                    ObjectAnimator scaleY = ObjectAnimator.ofFloat(v, "scaleY", 1.0f, 1.02f);
                    AnimatorSet focusSet = new AnimatorSet();
                    focusSet.playTogether(scaleX, scaleY);
                    focusSet.setDuration(200);
                    focusSet.start();
                } else {
                    ObjectAnimator scaleX = ObjectAnimator.ofFloat(v, "scaleX", 1.02f, 1.0f);
                    ObjectAnimator scaleY = ObjectAnimator.ofFloat(v, "scaleY", 1.02f, 1.0f);
                    AnimatorSet unfocusSet = new AnimatorSet();
                    unfocusSet.playTogether(scaleX, scaleY);
                    unfocusSet.setDuration(200);
                    unfocusSet.start();
                }
            });
        }
        
        // Password field focus animation
        if (passwordEditText != null) {
            passwordEditText.setOnFocusChangeListener((v, hasFocus) -> {
                if (hasFocus) {
                    ObjectAnimator scaleX = ObjectAnimator.ofFloat(v, "scaleX", 1.0f, 1.02f);
                    ObjectAnimator scaleY = ObjectAnimator.ofFloat(v, "scaleY", 1.0f, 1.02f);
                    AnimatorSet focusSet = new AnimatorSet();
                    focusSet.playTogether(scaleX, scaleY);
                    focusSet.setDuration(200);
                    focusSet.start();
                } else {
                    ObjectAnimator scaleX = ObjectAnimator.ofFloat(v, "scaleX", 1.02f, 1.0f);
                    ObjectAnimator scaleY = ObjectAnimator.ofFloat(v, "scaleY", 1.02f, 1.0f);
                    AnimatorSet unfocusSet = new AnimatorSet();
                    unfocusSet.playTogether(scaleX, scaleY);
                    unfocusSet.setDuration(200);
                    unfocusSet.start();
                }
            });
        }
    }

    /**
     * Loads the logo through Glide with the disk cache off and the memory cache on. The same
     * drawable serves as placeholder and error image, so the view shows the logo even while
     * loading or after a load error.
     */
    private void loadLogo() {
        if (logoImageView == null) return;
        
        try {
            Glide.with(this)
                .load(R.drawable.logo)
                .diskCacheStrategy(DiskCacheStrategy.NONE) // No disk cache
                .skipMemoryCache(false) // Keep in memory
                .placeholder(R.drawable.logo) // Use logo as placeholder
                .error(R.drawable.logo) // Use logo as error placeholder
                .fitCenter() // Ensure image fits properly
                .into(logoImageView);
        } catch (Exception e) {
            // If the Glide call itself throws, the resource is set directly as a second path, and
            // a failure there is only logged.
            Log.e("MainActivity", "Error loading logo: " + e.getMessage());
            
            // Try to set image directly as fallback
            try {
                logoImageView.setImageResource(R.drawable.logo);
            } catch (Exception ex) {
                Log.e("MainActivity", "Error setting logo drawable: " + ex.getMessage());
            }
        }
    }

    /**
     * Hidden start states are set at once, before the first frame, so nothing flashes at full
     * size. Four posts then animate in sequence: logo from 100 to 1000 ms, title from 500 to 1200
     * ms, card from 800 to 1700 ms and version label from 1300 to 1800 ms. Each animator's first
     * value must match the hidden state set here, or the view jumps when its animation starts.
     */
    private void setupAnimations() {
        // Initial state - hide all elements
        View logoCard = findViewById(R.id.logoCard);
        View versionTextView = findViewById(R.id.versionTextView);
        
        if (logoCard != null) {
            logoCard.setAlpha(0f);
            logoCard.setScaleX(0.3f);
            logoCard.setScaleY(0.3f);
            logoCard.setRotation(-15f);
        }
        // Ensure logo itself is also hidden initially  
        logoImageView.setAlpha(0f);
        logoImageView.setScaleX(0.3f);
        logoImageView.setScaleY(0.3f);
        logoImageView.setRotation(-15f);
        titleTextView.setAlpha(0f);
        titleTextView.setTranslationY(60f);
        titleTextView.setScaleX(0.8f);
        titleTextView.setScaleY(0.8f);
        if (versionTextView != null) {
            versionTextView.setAlpha(0f);
            versionTextView.setTranslationY(30f);
        }
        loginCard.setAlpha(0f);
        loginCard.setTranslationY(120f);
        loginCard.setScaleX(0.9f);
        loginCard.setScaleY(0.9f);

        // Logo card animation (container for logo)
        new Handler().postDelayed(() -> {
            // Animate logo card container
            if (logoCard != null) {
                ObjectAnimator logoCardFadeIn = ObjectAnimator.ofFloat(logoCard, "alpha", 0f, 1f);
                ObjectAnimator logoCardScaleX = ObjectAnimator.ofFloat(logoCard, "scaleX", 0.3f, 1.1f, 1.0f);
                ObjectAnimator logoCardScaleY = ObjectAnimator.ofFloat(logoCard, "scaleY", 0.3f, 1.1f, 1.0f);
                ObjectAnimator logoCardRotate = ObjectAnimator.ofFloat(logoCard, "rotation", -15f, 5f, 0f);
                
                AnimatorSet logoCardSet = new AnimatorSet();
                logoCardSet.playTogether(logoCardFadeIn, logoCardScaleX, logoCardScaleY, logoCardRotate);
                logoCardSet.setDuration(900);
                // Tension 1.5 makes the interpolator overshoot past the end before settling, on
                // top of the 1.1 and 5 degree keyframes.
                logoCardSet.setInterpolator(new OvershootInterpolator(1.5f));
                logoCardSet.start();
            }
            
            // Then animate logo itself
            ObjectAnimator logoFadeIn = ObjectAnimator.ofFloat(logoImageView, "alpha", 0f, 1f);
            ObjectAnimator logoScaleX = ObjectAnimator.ofFloat(logoImageView, "scaleX", 0.3f, 1.05f, 1.0f);
            ObjectAnimator logoScaleY = ObjectAnimator.ofFloat(logoImageView, "scaleY", 0.3f, 1.05f, 1.0f);
            ObjectAnimator logoRotate = ObjectAnimator.ofFloat(logoImageView, "rotation", -15f, 5f, 0f);
            
            AnimatorSet logoAnimatorSet = new AnimatorSet();
            logoAnimatorSet.playTogether(logoFadeIn, logoScaleX, logoScaleY, logoRotate);
            logoAnimatorSet.setDuration(900);
            logoAnimatorSet.setInterpolator(new OvershootInterpolator(1.5f));
            logoAnimatorSet.start();
        }, 100);

        // Title animation (after logo)
        new Handler().postDelayed(() -> {
            ObjectAnimator titleFadeIn = ObjectAnimator.ofFloat(titleTextView, "alpha", 0f, 1f);
            ObjectAnimator titleSlideUp = ObjectAnimator.ofFloat(titleTextView, "translationY", 60f, 0f);
            ObjectAnimator titleScaleX = ObjectAnimator.ofFloat(titleTextView, "scaleX", 0.8f, 1.05f, 1.0f);
            ObjectAnimator titleScaleY = ObjectAnimator.ofFloat(titleTextView, "scaleY", 0.8f, 1.05f, 1.0f);
            
            AnimatorSet titleAnimatorSet = new AnimatorSet();
            titleAnimatorSet.playTogether(titleFadeIn, titleSlideUp, titleScaleX, titleScaleY);
            titleAnimatorSet.setDuration(700);
            titleAnimatorSet.setInterpolator(new DecelerateInterpolator());
            titleAnimatorSet.start();
        }, 500);

        // Login card animation (after title)
        new Handler().postDelayed(() -> {
            ObjectAnimator cardFadeIn = ObjectAnimator.ofFloat(loginCard, "alpha", 0f, 1f);
            ObjectAnimator cardSlideUp = ObjectAnimator.ofFloat(loginCard, "translationY", 120f, 0f);
            ObjectAnimator cardScaleX = ObjectAnimator.ofFloat(loginCard, "scaleX", 0.9f, 1.05f, 1.0f);
            ObjectAnimator cardScaleY = ObjectAnimator.ofFloat(loginCard, "scaleY", 0.9f, 1.05f, 1.0f);
            
            AnimatorSet cardAnimatorSet = new AnimatorSet();
            cardAnimatorSet.playTogether(cardFadeIn, cardSlideUp, cardScaleX, cardScaleY);
            cardAnimatorSet.setDuration(900);
            cardAnimatorSet.setInterpolator(new OvershootInterpolator(1.3f));
            cardAnimatorSet.start();
        }, 800);

        // Version text animation (after everything)
        new Handler().postDelayed(() -> {
            if (versionTextView != null) {
                // The label fades only to 0.75 alpha, so it stays slightly dim after the
                // animation.
                ObjectAnimator versionFadeIn = ObjectAnimator.ofFloat(versionTextView, "alpha", 0f, 0.75f);
                ObjectAnimator versionSlideUp = ObjectAnimator.ofFloat(versionTextView, "translationY", 30f, 0f);
                
                AnimatorSet versionAnimatorSet = new AnimatorSet();
                versionAnimatorSet.playTogether(versionFadeIn, versionSlideUp);
                versionAnimatorSet.setDuration(500);
                versionAnimatorSet.setInterpolator(new DecelerateInterpolator());
                versionAnimatorSet.start();
            }
        }, 1300);
    }

    /**
     * Each button plays a 300 ms bounce (1.0, 0.95, 1.05, 1.0) and starts its action in the same
     * click, without waiting for the bounce to finish.
     */
    private void setupClickListeners() {
        loginButton.setOnClickListener(v -> {
            // Add click animation
            ObjectAnimator scaleX = ObjectAnimator.ofFloat(loginButton, "scaleX", 1.0f, 0.95f, 1.05f, 1.0f);
            ObjectAnimator scaleY = ObjectAnimator.ofFloat(loginButton, "scaleY", 1.0f, 0.95f, 1.05f, 1.0f);
            
            AnimatorSet bounceSet = new AnimatorSet();
            bounceSet.playTogether(scaleX, scaleY);
            bounceSet.setDuration(300);
            bounceSet.setInterpolator(new OvershootInterpolator(1.5f));
            bounceSet.start();
            
            // performLogin disables this button before its request starts, so taps during a
            // request do not start a second one.
            performLogin();
        });

        registerButton.setOnClickListener(v -> {
            // Add click animation
            ObjectAnimator scaleX = ObjectAnimator.ofFloat(registerButton, "scaleX", 1.0f, 0.95f, 1.05f, 1.0f);
            ObjectAnimator scaleY = ObjectAnimator.ofFloat(registerButton, "scaleY", 1.0f, 0.95f, 1.05f, 1.0f);
            
            AnimatorSet bounceSet = new AnimatorSet();
            bounceSet.playTogether(scaleX, scaleY);
            bounceSet.setDuration(300);
            bounceSet.setInterpolator(new OvershootInterpolator(1.5f));
            bounceSet.start();
            
            navigateToRegister();
        });
    }

    /**
     * Reads and trims both fields, so leading and trailing spaces in the password are dropped
     * before sending and before saving. Empty input shows a popup and returns before the button is
     * disabled. Otherwise the request runs on a new thread, and every path except success
     * re-enables the button.
     */
    private void performLogin() {
        String usernameOrPhone = usernameEditText.getText().toString().trim();
        String password = passwordEditText.getText().toString().trim();

        hideError();

        if (TextUtils.isEmpty(usernameOrPhone) || TextUtils.isEmpty(password)) {
            showPopup("لطفاً همه فیلدها را پر کنید", false);
            return;
        }

        // Shows in-progress text and blocks further taps until the thread reports back.
        loginButton.setText("در حال ورود...");
        loginButton.setEnabled(false);

        // Network calls on the main thread throw NetworkOnMainThreadException on Android, so the
        // request runs on its own thread.
        new Thread(() -> {
            String finalUsername = usernameOrPhone;
            HttpURLConnection conn = null;
            try {
                URL url = new URL("https://fitness-app.example/api/login.php");
                conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("POST");
                conn.setDoOutput(true);
                conn.setDoInput(true);
                // A connect or read stall beyond 15 seconds throws, reaches the catch below, shows
                // the connection error and restores the button.
                conn.setConnectTimeout(15000);
                conn.setReadTimeout(15000);
                conn.setUseCaches(false);
                conn.setInstanceFollowRedirects(true);
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                conn.setRequestProperty("Accept", "application/json, text/plain, */*");
                conn.setRequestProperty("User-Agent", "TarbiatBadani/1.0 (Android)");

                // Uri.Builder is used only to percent-encode the form body. Example: identifier
                // "ali" and password "p&1" encode to "identifier=ali&password=p%261".
                Uri.Builder builder = new Uri.Builder()
                        .appendQueryParameter("identifier", usernameOrPhone)
                        .appendQueryParameter("password", password);
                String query = builder.build().getEncodedQuery();

                // The body must be written and closed before getResponseCode, which sends the
                // request and waits for the status line.
                OutputStream os = conn.getOutputStream();
                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
                writer.write(query);
                writer.flush();
                writer.close();
                os.close();

                int responseCode = conn.getResponseCode();
                // A non-2xx reply is read from the error stream so the server's JSON message can
                // still be shown. When getErrorStream is null, getInputStream is tried; for an
                // error status it throws, which ends in the connection-error popup.
                InputStream is = (responseCode >= 200 && responseCode < 300) ? conn.getInputStream() : conn.getErrorStream();
                if (is == null) {
                    is = conn.getInputStream();
                }
                BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
                StringBuilder sb = new StringBuilder();
                String line;
                // readLine drops line breaks, so the joined text is the body without newlines
                // before it is parsed as JSON.
                while ((line = reader.readLine()) != null) {
                    sb.append(line);
                }
                reader.close();
                String body = sb.toString();

                String status = null;
                String message = null;
                String usernameFromServer = null;
                // An empty or non-JSON body leaves status and message null and the username unset.
                // The attempt then counts as failed and shows the invalid_credentials string.
                try {
                    if (body != null && !body.isEmpty()) {
                        JSONObject obj = new JSONObject(body);
                        status = obj.optString("status", null);
                        message = obj.optString("message", null);
                        // When the server omits a username, the typed identifier is used, so later
                        // steps always get a name.
                        usernameFromServer = obj.optString("username", usernameOrPhone);
                    }
                } catch (JSONException ignored) {}

                // Success needs both a 2xx code and a status equal to "success" ignoring case.
                // Example: 200 with "error" fails, and 500 with "SUCCESS" also fails.
                boolean isSuccess = (responseCode >= 200 && responseCode < 300) && "success".equalsIgnoreCase(status);
                // For failures the server's message wins; otherwise the invalid_credentials
                // resource is used. The success branch below shows its own fixed text and ignores
                // this value.
                String displayMessage = (message != null && !message.isEmpty()) ? message : (isSuccess ? "ورود موفقیت‌آمیز بود." : getString(R.string.invalid_credentials));
                if (usernameFromServer != null) {
                    finalUsername = usernameFromServer;
                }
                // Copied to a final local because the lambda cannot capture finalUsername, which
                // is reassigned above.
                final String resolvedUsername = finalUsername;
                runOnUiThread(() -> {
                    if (isSuccess) {
                        showPopup("ورود موفقیت‌آمیز بود.", true);
                        // Stores the server-resolved username with the trimmed password. The
                        // checkbox is read now, on the UI thread, so a change made while the
                        // request ran is respected.
                        saveLoginCredentials(resolvedUsername, password, rememberMeCheckBox.isChecked());
                        showSuccessAnimation();
                        // Check for updates after successful login
                        checkVersionAfterLogin(resolvedUsername);
                    } else {
                        showPopup(displayMessage, false);
                        loginButton.setText(getString(R.string.login_button));
                        loginButton.setEnabled(true);
                    }
                });
            } catch (Exception e) {
                runOnUiThread(() -> {
                    showPopup("خطا در اتصال به سرور", false);
                    loginButton.setText(getString(R.string.login_button));
                    loginButton.setEnabled(true);
                });
            } finally {
                // Disconnect runs on every path, success or failure, to release the connection.
                if (conn != null) {
                    conn.disconnect();
                }
            }
        }).start();
    }

    /**
     * A 300 ms pulse of scale and alpha on the login card; navigateToWelcome plays the same pulse
     * again when it runs.
     */
    private void showSuccessAnimation() {
        // Success pulse animation
        ObjectAnimator successScaleX = ObjectAnimator.ofFloat(loginCard, "scaleX", 1.0f, 1.05f, 1.0f);
        ObjectAnimator successScaleY = ObjectAnimator.ofFloat(loginCard, "scaleY", 1.0f, 1.05f, 1.0f);
        ObjectAnimator successAlpha = ObjectAnimator.ofFloat(loginCard, "alpha", 1.0f, 0.8f, 1.0f);
        
        AnimatorSet successSet = new AnimatorSet();
        successSet.playTogether(successScaleX, successScaleY, successAlpha);
        successSet.setDuration(300);
        successSet.start();
    }

    /**
     * Dismisses the popup in currentDialog first, such as the success popup shown by performLogin,
     * so no window stays attached when this activity finishes. After the 300 ms pulse, it starts
     * HomeActivity with the username extra and finishes, so back does not return to the login
     * screen.
     */
    private void navigateToWelcome(String username) {
        // Dismiss current dialog before navigating
        if (currentDialog != null && currentDialog.isShowing()) {
            currentDialog.dismiss();
            currentDialog = null;
        }
        
        // Create success animation
        ObjectAnimator successScaleX = ObjectAnimator.ofFloat(loginCard, "scaleX", 1.0f, 1.05f, 1.0f);
        ObjectAnimator successScaleY = ObjectAnimator.ofFloat(loginCard, "scaleY", 1.0f, 1.05f, 1.0f);
        ObjectAnimator successAlpha = ObjectAnimator.ofFloat(loginCard, "alpha", 1.0f, 0.8f, 1.0f);
        
        AnimatorSet successSet = new AnimatorSet();
        successSet.playTogether(successScaleX, successScaleY, successAlpha);
        successSet.setDuration(300);
        successSet.start();
        
        // Navigate with delay
        new Handler().postDelayed(() -> {
            Intent intent = new Intent(MainActivity.this, HomeActivity.class);
            intent.putExtra("username", username);
            startActivity(intent);
            // Must come right after startActivity to replace the default transition with these
            // animations.
            overridePendingTransition(R.anim.scale_fade_in, R.anim.scale_fade_out);
            finish();
        }, 300);
    }

    /**
     * Shrinks the whole window's decor view to 95% and fades it to 0.8 over 200 ms. It then opens
     * RegisterActivity and finishes this activity, so the login screen is not left behind it.
     */
    private void navigateToRegister() {
        // Create exit animation
        ObjectAnimator fadeOut = ObjectAnimator.ofFloat(getWindow().getDecorView(), "alpha", 1.0f, 0.8f);
        ObjectAnimator scaleOut = ObjectAnimator.ofFloat(getWindow().getDecorView(), "scaleX", 1.0f, 0.95f);
        ObjectAnimator scaleOutY = ObjectAnimator.ofFloat(getWindow().getDecorView(), "scaleY", 1.0f, 0.95f);
        
        AnimatorSet exitAnimatorSet = new AnimatorSet();
        exitAnimatorSet.playTogether(fadeOut, scaleOut, scaleOutY);
        exitAnimatorSet.setDuration(200);
        exitAnimatorSet.start();
        
        // Navigate with delay
        new Handler().postDelayed(() -> {
            Intent intent = new Intent(MainActivity.this, RegisterActivity.class);
            startActivity(intent);
            overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
            finish();
        }, 200);
    }
    
    /**
     * Same exit sequence as navigateToRegister, ending in ForgotPasswordActivity, with this
     * activity finished.
     */
    private void navigateToForgotPassword() {
        // Create exit animation
        ObjectAnimator fadeOut = ObjectAnimator.ofFloat(getWindow().getDecorView(), "alpha", 1.0f, 0.8f);
        ObjectAnimator scaleOut = ObjectAnimator.ofFloat(getWindow().getDecorView(), "scaleX", 1.0f, 0.95f);
        ObjectAnimator scaleOutY = ObjectAnimator.ofFloat(getWindow().getDecorView(), "scaleY", 1.0f, 0.95f);
        
        AnimatorSet exitAnimatorSet = new AnimatorSet();
        exitAnimatorSet.playTogether(fadeOut, scaleOut, scaleOutY);
        exitAnimatorSet.setDuration(200);
        exitAnimatorSet.start();
        
        // Navigate with delay
        new Handler().postDelayed(() -> {
            Intent intent = new Intent(MainActivity.this, ForgotPasswordActivity.class);
            startActivity(intent);
            overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
            finish();
        }, 200);
    }

    /**
     * Inline error display, reached only when showPopup fails. The shake moves the card, or the
     * text when the card is missing, through five 10-pixel swings over 500 ms, about 100 ms each.
     */
    private void showError(String message) {
        errorTextView.setText(message);
        if (errorCard != null) {
            errorCard.setVisibility(View.VISIBLE);
        }
        errorTextView.setVisibility(View.VISIBLE);
        
        // Shake animation
        ObjectAnimator shake = ObjectAnimator.ofFloat(errorCard != null ? errorCard : errorTextView, "translationX", 0, -10, 10, -10, 10, 0);
        shake.setDuration(500);
        shake.start();
    }

    /**
     * Called at the start of each login attempt, so an inline error from an earlier failure does
     * not stay on screen next to a new result.
     */
    private void hideError() {
        if (errorCard != null) {
            errorCard.setVisibility(View.GONE);
        }
        errorTextView.setVisibility(View.GONE);
    }
    
    /**
     * Closes any popup already on screen first, so popups do not stack. The new dialog is stored
     * in currentDialog before show() so the lifecycle methods can find it. Its button and dismiss
     * listeners clear the field again.
     */
    private void showPopup(String message, boolean isSuccess) {
        try {
            // Dismiss any existing dialog
            if (currentDialog != null && currentDialog.isShowing()) {
                currentDialog.dismiss();
            }
            AlertDialog dialog = new AlertDialog.Builder(this)
                    .setTitle(isSuccess ? "موفق" : "خطا")
                    .setMessage(message)
                    .setCancelable(true)
                    .setPositiveButton("باشه", (d, which) -> {
                        currentDialog = null;
                    })
                    .setOnDismissListener(d -> currentDialog = null)
                    .create();
            
            currentDialog = dialog;
            dialog.show();
            
            // Add subtle animation to dialog
            View dialogView = dialog.getWindow() != null ? dialog.getWindow().getDecorView() : null;
            if (dialogView != null) {
                dialogView.setScaleX(0.9f);
                dialogView.setScaleY(0.9f);
                dialogView.setAlpha(0f);
                
                ObjectAnimator fadeIn = ObjectAnimator.ofFloat(dialogView, "alpha", 0f, 1f);
                ObjectAnimator scaleX = ObjectAnimator.ofFloat(dialogView, "scaleX", 0.9f, 1f);
                ObjectAnimator scaleY = ObjectAnimator.ofFloat(dialogView, "scaleY", 0.9f, 1f);
                
                AnimatorSet dialogAnimatorSet = new AnimatorSet();
                dialogAnimatorSet.setDuration(300);
                dialogAnimatorSet.playTogether(fadeIn, scaleX, scaleY);
                dialogAnimatorSet.start();
            }
        } catch (Exception e) {
            // Fallback: if the dialog cannot be shown, show toast/inline error
            if (isSuccess) {
                Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
            } else {
                showError(message);
            }
        }
    }

    /**
     * The enabled callback takes over back presses. It fades the window to transparent over 300
     * ms, then finishes. Registering with this activity as lifecycle owner ties the callback to
     * the activity's lifecycle.
     */
    private void setupBackPressedCallback() {
        OnBackPressedCallback callback = new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                // Create exit animation
                ObjectAnimator fadeOut = ObjectAnimator.ofFloat(getWindow().getDecorView(), "alpha", 1.0f, 0.0f);
                fadeOut.setDuration(300);
                fadeOut.start();
                
                new Handler().postDelayed(() -> {
                    finish();
                }, 300);
            }
        };
        getOnBackPressedDispatcher().addCallback(this, callback);
    }

    /**
     * Load saved credentials if "Remember Me" was checked
     */
    private void loadSavedCredentials() {
        // Only a true remember_me flag refills the fields. decryptPassword returns an empty string
        // on any failure, so a missing or unreadable stored value leaves the password field empty
        // instead of throwing.
        boolean rememberMe = sharedPreferences.getBoolean(KEY_REMEMBER_ME, false);
        if (rememberMe) {
            String savedUsername = sharedPreferences.getString(KEY_USERNAME, "");
            String savedPassword = decryptPassword(sharedPreferences.getString(KEY_PASSWORD, ""));
            usernameEditText.setText(savedUsername);
            passwordEditText.setText(savedPassword);
            rememberMeCheckBox.setChecked(true);
        }
    }

    /**
     * Save login credentials if "Remember Me" is checked
     */
    private void saveLoginCredentials(String username, String password, boolean rememberMe) {
        SharedPreferences.Editor editor = sharedPreferences.edit();

        UserIdentifierHelper.saveIdentifier(this, username);
        editor.putBoolean(KEY_IS_LOGGED_IN, true);
        
        if (rememberMe) {
            editor.putBoolean(KEY_REMEMBER_ME, true);
            editor.putString(KEY_USERNAME, username);
            editor.putString(KEY_PASSWORD, encryptPassword(password));
        } else {
            editor.putBoolean(KEY_REMEMBER_ME, false);
            editor.remove(KEY_USERNAME);
            editor.remove(KEY_PASSWORD);
        }
        
        editor.apply();
    }

    /**
     * The remembered password is stored encrypted with an AES key kept in the Android Keystore.
     * Returns null when it cannot be encrypted, so that nothing readable is stored.
     */
    static String encryptPassword(String password) {
        try {
            KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
            // The AndroidKeyStore provider must be loaded, with a null parameter, before aliases
            // or keys can be read.
            keyStore.load(null);
            if (!keyStore.containsAlias(PASSWORD_KEY_ALIAS)) {
                KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
                generator.init(new KeyGenParameterSpec.Builder(PASSWORD_KEY_ALIAS,
                        KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                        .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                        .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                        .build());
                generator.generateKey();
            }
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, keyStore.getKey(PASSWORD_KEY_ALIAS, null));
            byte[] encrypted = cipher.doFinal(password.getBytes(StandardCharsets.UTF_8));
            // NO_WRAP keeps each part on one line, so the saved value holds exactly one ':'
            // between IV and ciphertext.
            return Base64.encodeToString(cipher.getIV(), Base64.NO_WRAP) + ":"
                    + Base64.encodeToString(encrypted, Base64.NO_WRAP);
        } catch (Exception e) {
            Log.e("MainActivity", "Password not saved: " + e.getMessage());
            return null;
        }
    }

    /** Reads a password stored by encryptPassword; anything else gives an empty password. */
    static String decryptPassword(String saved) {
        try {
            String[] parts = saved.split(":");
            KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
            keyStore.load(null);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, keyStore.getKey(PASSWORD_KEY_ALIAS, null),
                    new GCMParameterSpec(128, Base64.decode(parts[0], Base64.NO_WRAP)));
            return new String(cipher.doFinal(Base64.decode(parts[1], Base64.NO_WRAP)), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Check if user is already logged in
     */
    private boolean isUserLoggedIn() {
        boolean isLoggedIn = sharedPreferences.getBoolean(KEY_IS_LOGGED_IN, false);
        boolean rememberMe = sharedPreferences.getBoolean(KEY_REMEMBER_ME, false);
        String savedUsername = sharedPreferences.getString(KEY_USERNAME, "");
        String savedPassword = sharedPreferences.getString(KEY_PASSWORD, "");
        
        return isLoggedIn && rememberMe && !savedUsername.isEmpty() && !savedPassword.isEmpty();
    }

    /**
     * Logout user and clear saved credentials
     */
    public static void logout(SharedPreferences sharedPreferences) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean(KEY_IS_LOGGED_IN, false);
        editor.putBoolean(KEY_REMEMBER_ME, false);
        editor.remove(KEY_USERNAME);
        editor.remove(KEY_PASSWORD);
        editor.apply();
    }

    /**
     * The password must equal TEST_PASSWORD exactly. Then the identifier must equal TEST_USERNAME,
     * or pass isValidPhoneNumber and also equal TEST_PHONE. The format check strips separators but
     * the equality test does not, so "0912-345-6789" passes the format check yet fails equals.
     */
    private boolean isValidLogin(String usernameOrPhone, String password) {
        // Simple validation - accept the test username or the test phone
        if (password.equals(TEST_PASSWORD)) {
            if (usernameOrPhone.equals(TEST_USERNAME)) {
                return true;
            }
            // A phone number is accepted only if it is the test phone
            if (isValidPhoneNumber(usernameOrPhone)) {
                return usernameOrPhone.equals(TEST_PHONE);
            }
        }
        return false;
    }

    /**
     * Strips every non-digit and accepts 10 or 11 remaining digits that begin with 0; an 11-digit
     * number starting with "09" already falls inside that set. Example: "09123456789" gives true,
     * "0212345678" gives true and "9123456789" gives false.
     */
    private boolean isValidPhoneNumber(String phone) {
        if (phone == null || phone.isEmpty()) return false;
        
        // Remove all non-digit characters
        String cleanPhone = phone.replaceAll("[^0-9]", "");
        
        // Check if it's a valid phone number (10-11 digits, starting with 09 or 0)
        return (cleanPhone.length() == 11 && cleanPhone.startsWith("09")) ||
               (cleanPhone.length() >= 10 && cleanPhone.length() <= 11 && cleanPhone.startsWith("0"));
    }

    /**
     * Closes the tracked popup when the activity leaves the foreground so its window is not left
     * behind; update dialogs are not tracked here and stay open.
     */
    @Override
    protected void onPause() {
        super.onPause();
        // Dismiss dialog when app goes to background
        if (currentDialog != null && currentDialog.isShowing()) {
            currentDialog.dismiss();
            currentDialog = null;
        }
    }

    /**
     * Same cleanup as onPause for the case where onPause's dismissal did not run or a popup was
     * shown afterwards.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clean up dialog on destroy
        if (currentDialog != null && currentDialog.isShowing()) {
            currentDialog.dismiss();
            currentDialog = null;
        }
    }
}
