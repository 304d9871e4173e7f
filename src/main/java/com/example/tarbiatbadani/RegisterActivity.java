/*
 * Drives the sign-up screen: it hides the system bars, plays a staggered entry animation, checks
 * five text fields, turns a Jalali birth date into a Gregorian yyyy-MM-dd string and posts the
 * form to the registration endpoint on a worker thread. On a 2xx reply whose JSON status is
 * success, it waits five seconds, posts the credentials to the login endpoint, stores login flags
 * in SharedPreferences and opens HomeActivity. Worker threads never touch views; they hand results
 * back through runOnUiThread. initializeViews must run before every other setup step, because they
 * all read the view fields it fills.
 */
package com.example.tarbiatbadani;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class RegisterActivity extends AppCompatActivity {

    private TextInputEditText usernameEditText, phoneEditText, birthDateEditText, passwordEditText, confirmPasswordEditText;
    private MaterialButton registerButton, backButton;
    private ImageView logoImageView;
    private TextView errorTextView, successTextView;
    /**
     * Optional views that initializeViews does not require. Every use in this class checks them
     * for null, and where an animation needs a target it falls back to the matching text view.
     */
    private View errorCard, successCard;
    /**
     * Holds every input. setupAnimations starts it hidden and 120 px lower, and
     * showSuccessAnimation pulses it.
     */
    private CardView registerCard;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);
        
        // Hide system bars for better visual experience
        setupFullscreen();
        
        // Runs first because loadLogo, setupAnimations, setupClickListeners and
        // setupBirthDatePicker all dereference the fields it assigns.
        initializeViews();
        loadLogo();
        setupAnimations();
        setupClickListeners();
        setupBirthDatePicker();
        setupBackPressedCallback();
    }
    
    private void setupFullscreen() {
        // On API 30 and up, the window draws under the bars and the insets controller hides the
        // status and navigation bars; a swipe brings them back briefly. Older versions only set
        // FLAG_LAYOUT_NO_LIMITS, which lets the content extend past the normal window bounds.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R) {
            getWindow().setDecorFitsSystemWindows(false);
            final android.view.WindowInsetsController controller = getWindow().getInsetsController();
            if (controller != null) {
                controller.hide(android.view.WindowInsets.Type.statusBars() | android.view.WindowInsets.Type.navigationBars());
                controller.setSystemBarsBehavior(android.view.WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
            }
        } else {
            getWindow().setFlags(android.view.WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                    android.view.WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        }
    }
    
    private void loadLogo() {
        // بارگذاری لوگو با Glide
        if (logoImageView == null) {
            return;
        }
        
        try {
            // Loads the bundled logo drawable with disk caching off and memory caching on. The
            // same drawable serves as placeholder and error image, so a failed load still shows
            // the logo.
            Glide.with(this)
                .load(R.drawable.logo)
                .diskCacheStrategy(DiskCacheStrategy.NONE) // Disable disk cache
                .skipMemoryCache(false)
                .placeholder(R.drawable.logo) // Show fallback while loading
                .error(R.drawable.logo) // Show fallback on error
                .fitCenter()
                .into(logoImageView);
        } catch (Exception e) {
            android.util.Log.e("RegisterActivity", "Error loading logo: " + e.getMessage());
            // If Glide itself throws, the drawable is set directly as a second attempt, and a
            // failure there is only logged.
            try {
                logoImageView.setImageResource(R.drawable.logo);
            } catch (Exception ex) {
                android.util.Log.e("RegisterActivity", "Error setting logo drawable: " + ex.getMessage());
            }
        }
    }
    
    private void initializeViews() {
        try {
            usernameEditText = findViewById(R.id.usernameEditText);
            phoneEditText = findViewById(R.id.phoneEditText);
            birthDateEditText = findViewById(R.id.birthDateEditText);
            passwordEditText = findViewById(R.id.passwordEditText);
            confirmPasswordEditText = findViewById(R.id.confirmPasswordEditText);
            
            registerButton = findViewById(R.id.registerButton);
            backButton = findViewById(R.id.backButton);
            logoImageView = findViewById(R.id.logoImageView);
            errorTextView = findViewById(R.id.errorTextView);
            successTextView = findViewById(R.id.successTextView);
            errorCard = findViewById(R.id.errorCard);
            successCard = findViewById(R.id.successCard);
            registerCard = findViewById(R.id.registerCard);
            
            // Check if all views are found
            if (usernameEditText == null || phoneEditText == null || birthDateEditText == null ||
                passwordEditText == null || confirmPasswordEditText == null ||
                registerButton == null || backButton == null || logoImageView == null ||
                errorTextView == null || successTextView == null || registerCard == null) {
                // Any missing required view lands in the catch below, which prints the trace and
                // calls finish(). errorCard, successCard and the cards looked up in
                // setupAnimations are not part of this check.
                throw new RuntimeException("One or more views not found in layout");
            }
            
            android.util.Log.d("RegisterActivity", "All views initialized successfully");
        } catch (Exception e) {
            e.printStackTrace();
            // Print the error and close the screen
            finish();
        }
    }
    
    /**
     * Every animated view is first put in its starting pose. Then Handler callbacks on the main
     * looper start the logo, the form card and the field cards one after another. Field cards
     * missing from the layout are skipped, while logoImageView and registerCard are used without
     * null checks because initializeViews requires them.
     */
    private void setupAnimations() {
        // Get input card views for staggered animation
        View logoCard = findViewById(R.id.logoCard);
        View usernameCard = findViewById(R.id.usernameCard);
        View phoneCard = findViewById(R.id.phoneCard);
        View birthDateCard = findViewById(R.id.birthDateCard);
        View passwordCard = findViewById(R.id.passwordCard);
        View confirmPasswordCard = findViewById(R.id.confirmPasswordCard);
        
        // Initially hide everything completely
        if (logoCard != null) {
            logoCard.setAlpha(0f);
            logoCard.setScaleX(0.3f);
            logoCard.setScaleY(0.3f);
            logoCard.setRotation(-15f);
        }
        // These start values match the first keyframe of each animator below, so nothing shows or
        // jumps in the frames before its delayed animation begins.
        logoImageView.setAlpha(0f);
        logoImageView.setScaleX(0.3f);
        logoImageView.setScaleY(0.3f);
        logoImageView.setRotation(-15f);
        registerCard.setAlpha(0f);
        registerCard.setTranslationY(120f);
        registerCard.setScaleX(0.9f);
        registerCard.setScaleY(0.9f);
        // Each field card starts transparent and 30 px low, the same values animateInputCard
        // animates from.
        if (usernameCard != null) {
            usernameCard.setAlpha(0f);
            usernameCard.setTranslationY(30f);
        }
        if (phoneCard != null) {
            phoneCard.setAlpha(0f);
            phoneCard.setTranslationY(30f);
        }
        if (birthDateCard != null) {
            birthDateCard.setAlpha(0f);
            birthDateCard.setTranslationY(30f);
        }
        if (passwordCard != null) {
            passwordCard.setAlpha(0f);
            passwordCard.setTranslationY(30f);
        }
        if (confirmPasswordCard != null) {
            confirmPasswordCard.setAlpha(0f);
            confirmPasswordCard.setTranslationY(30f);
        }
        
        // Logo card animation (fade + scale + rotate)
        new Handler().postDelayed(() -> {
            // Logo card animation
            if (logoCard != null) {
                // Scale keyframes 0.3 → 1.1 → 1.0 and rotation −15° → 5° → 0° already overshoot.
                // OvershootInterpolator(1.5) pushes past each target again before settling over
                // 900 ms.
                ObjectAnimator logoCardFadeIn = ObjectAnimator.ofFloat(logoCard, "alpha", 0f, 1f);
                ObjectAnimator logoCardScaleX = ObjectAnimator.ofFloat(logoCard, "scaleX", 0.3f, 1.1f, 1.0f);
                ObjectAnimator logoCardScaleY = ObjectAnimator.ofFloat(logoCard, "scaleY", 0.3f, 1.1f, 1.0f);
                ObjectAnimator logoCardRotate = ObjectAnimator.ofFloat(logoCard, "rotation", -15f, 5f, 0f);
                AnimatorSet logoCardSet = new AnimatorSet();
                logoCardSet.playTogether(logoCardFadeIn, logoCardScaleX, logoCardScaleY, logoCardRotate);
                logoCardSet.setDuration(900);
                logoCardSet.setInterpolator(new OvershootInterpolator(1.5f));
                logoCardSet.start();
            }
            
            // Logo image animation with bounce effect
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
        
        // Card view animation (fade + slide up + scale)
        new Handler().postDelayed(() -> {
            // Starts 600 ms after the logo and runs 900 ms, so the form card has settled at about
            // 1600 ms.
            ObjectAnimator cardFadeIn = ObjectAnimator.ofFloat(registerCard, "alpha", 0f, 1f);
            ObjectAnimator cardSlideUp = ObjectAnimator.ofFloat(registerCard, "translationY", 120f, 0f);
            ObjectAnimator cardScaleX = ObjectAnimator.ofFloat(registerCard, "scaleX", 0.9f, 1.05f, 1.0f);
            ObjectAnimator cardScaleY = ObjectAnimator.ofFloat(registerCard, "scaleY", 0.9f, 1.05f, 1.0f);
            
            AnimatorSet cardAnimatorSet = new AnimatorSet();
            cardAnimatorSet.playTogether(cardFadeIn, cardSlideUp, cardScaleX, cardScaleY);
            cardAnimatorSet.setDuration(900);
            cardAnimatorSet.setInterpolator(new OvershootInterpolator(1.3f));
            cardAnimatorSet.start();
        }, 700);
        
        // Staggered input fields animation - each field animates with delay
        long baseDelay = 1100; // Start after logo and card start
        // Field delays come out as 1100, 1250, 1400, 1550 and 1700 ms. Each field plays for 400
        // ms, so the last one is in place at about 2100 ms.
        long staggerDelay = 150; // Each field appears after previous one
        
        // Username field
        if (usernameCard != null) {
            animateInputCard(usernameCard, baseDelay);
        }
        
        // Phone field
        if (phoneCard != null) {
            animateInputCard(phoneCard, baseDelay + staggerDelay);
        }
        
        // Birth date field
        if (birthDateCard != null) {
            animateInputCard(birthDateCard, baseDelay + (staggerDelay * 2));
        }
        
        // Password field
        if (passwordCard != null) {
            animateInputCard(passwordCard, baseDelay + (staggerDelay * 3));
        }
        
        // Confirm password field
        if (confirmPasswordCard != null) {
            animateInputCard(confirmPasswordCard, baseDelay + (staggerDelay * 4));
        }
    }
    
    /**
     * Posts a 400 ms fade and 30 px slide-up for one card after the given delay. The start values
     * repeat what setupAnimations set, so the card does not jump when its animation begins. A null
     * card is ignored.
     */
    private void animateInputCard(View card, long delay) {
        if (card == null) return;
        
        new Handler().postDelayed(() -> {
            ObjectAnimator fadeIn = ObjectAnimator.ofFloat(card, "alpha", 0f, 1f);
            ObjectAnimator slideUp = ObjectAnimator.ofFloat(card, "translationY", 30f, 0f);
            
            AnimatorSet set = new AnimatorSet();
            set.playTogether(fadeIn, slideUp);
            set.setDuration(400);
            set.setInterpolator(new DecelerateInterpolator());
            set.start();
        }, delay);
    }

    private void setupClickListeners() {
        // Each tap plays a quick 1 → 1.1 → 1 bounce and calls performRegistration at once. Once
        // validation passes, performRegistration disables the button until the request finishes.
        registerButton.setOnClickListener(v -> {
            // Scale animation on button press
            ObjectAnimator scaleX = ObjectAnimator.ofFloat(registerButton, "scaleX", 1f, 1.1f, 1f);
            ObjectAnimator scaleY = ObjectAnimator.ofFloat(registerButton, "scaleY", 1f, 1.1f, 1f);
            AnimatorSet bounceSet = new AnimatorSet();
            bounceSet.playTogether(scaleX, scaleY);
            bounceSet.setDuration(200);
            bounceSet.start();
            
            performRegistration();
        });
        
        // The back button plays a 200 ms shrink pulse here, and navigateBackToLogin then plays its
        // own 200 ms window animation before leaving.
        backButton.setOnClickListener(v -> {
            // Scale animation on button press
            ObjectAnimator scaleX = ObjectAnimator.ofFloat(backButton, "scaleX", 1f, 1.05f, 1f);
            ObjectAnimator scaleY = ObjectAnimator.ofFloat(backButton, "scaleY", 1f, 1.05f, 1f);
            AnimatorSet backAnimatorSet = new AnimatorSet();
            backAnimatorSet.playTogether(scaleX, scaleY);
            backAnimatorSet.setDuration(200);
            backAnimatorSet.start();
            
            navigateBackToLogin();
        });
    }
    
    /**
     * Validation runs on the UI thread, then the network call goes to a worker thread. Fields are
     * trimmed first, so a field holding only spaces counts as empty. Any earlier inline message is
     * cleared before the checks run. The checks run in a fixed order and stop at the first
     * failure, each with its own error popup: all fields filled, phone format, password equal to
     * its confirmation, then at least six characters.
     */
    private void performRegistration() {
        String username = usernameEditText.getText().toString().trim();
        String phone = phoneEditText.getText().toString().trim();
        String birthDate = birthDateEditText.getText().toString().trim();
        String password = passwordEditText.getText().toString().trim();
        String confirmPassword = confirmPasswordEditText.getText().toString().trim();

        // Hide previous messages
        hideMessages();

        // Validate inputs - همه فیلدها الزامی هستند
        if (TextUtils.isEmpty(username) || TextUtils.isEmpty(phone) ||
            TextUtils.isEmpty(birthDate) || TextUtils.isEmpty(password) ||
            TextUtils.isEmpty(confirmPassword)) {
            showPopup("لطفاً همه فیلدها را پر کنید", false);
            return;
        }
        
        // Validate phone number format
        if (!isValidPhoneNumber(phone)) {
            showPopup("لطفاً یک شماره تلفن معتبر وارد کنید", false);
            return;
        }

        // Validate password match
        if (!password.equals(confirmPassword)) {
            showPopup(getString(R.string.password_mismatch), false);
            return;
        }
        
        // Validate password strength
        if (password.length() < 6) {
            showPopup("رمز عبور باید حداقل ۶ کاراکتر باشد", false);
            return;
        }
        
        // The button stays disabled until a reply or an exception comes back; both paths below
        // restore its text and enable it.
        registerButton.setText("در حال ثبت نام...");
        registerButton.setEnabled(false);
        
        // Convert Persian date to Gregorian format (YYYY-MM-DD)

        String gregorianBirthDate;
        // Parse Persian date or use as is if already in Gregorian format
        
        // Use the entered text as is if conversion fails
        try {
            // Persian digits become ASCII and every '-' becomes '/'. So "۱۳۷۵-۰۱-۰۱" and
            // "1375/01/01" both split into three parts and both give "1996-03-20".
            String normalized = convertPersianDigitsToEnglish(birthDate).replace('-', '/');
            String[] parts = normalized.split("/");
            if (parts.length != 3) {
                // Support formats that may use '-' as separator
                parts = normalized.split("-");
            }
            // Text that does not split into exactly three parts, such as "1375/01", is sent
            // unchanged. A part that is not a number throws NumberFormatException, and the catch
            // below also sends the entered text.
            if (parts.length == 3) {
                int pyear = Integer.parseInt(parts[0]);
                int pmonth = Integer.parseInt(parts[1]);
                int pday = Integer.parseInt(parts[2]);
                
                // Convert Persian to Gregorian using algorithm
                int[] gregorian = convertPersianToGregorian(pyear, pmonth, pday);
                // Locale.US keeps the output digits ASCII whatever the device locale, giving a
                // zero-padded yyyy-MM-dd string.
                gregorianBirthDate = String.format(Locale.US,
                    "%04d-%02d-%02d", gregorian[0], gregorian[1], gregorian[2]);
            } else {
                // If not Persian date format, try to use as is (might be Gregorian)
                gregorianBirthDate = birthDate;
            }
        } catch (Exception e) {
            gregorianBirthDate = birthDate;
        }
        // Copied into a final local because the worker lambda can only capture effectively final
        // variables.
        final String finalGregorianBirthDate = gregorianBirthDate;
       
        // Call registration API
            new Thread(() -> {
            // Runs on a new thread because Android throws NetworkOnMainThreadException for network
            // I/O on the main thread. Connecting and reading each wait up to 15 s before throwing
            // into the catch below.
            HttpURLConnection conn = null;
            try {
                URL url = new URL("https://fitness-api.example/api/register.php");
                conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("POST");
                conn.setDoOutput(true);
                conn.setDoInput(true);
                conn.setConnectTimeout(15000);
                conn.setReadTimeout(15000);
                conn.setUseCaches(false);
                conn.setInstanceFollowRedirects(true);
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                conn.setRequestProperty("Accept", "application/json, text/plain, */*");
                conn.setRequestProperty("User-Agent", "TarbiatBadani/1.0 (Android)");

                // Add POST parameters

                android.net.Uri.Builder builder = new android.net.Uri.Builder()
                        .appendQueryParameter("username", username)
                        .appendQueryParameter("phone_number", phone)
                        .appendQueryParameter("birth_date", finalGregorianBirthDate)  // Use converted date
                        .appendQueryParameter("password", password)
                        .appendQueryParameter("confirm_password", confirmPassword);

                // Use encoded query to ensure proper URL encoding
                String query = builder.build().getEncodedQuery();

                // Uri.Builder turns the fields into a percent-encoded name=value&name=value
                // string, which is written as the request body. Closing the writer finishes the
                // body before getResponseCode reads the reply.
                OutputStream os = conn.getOutputStream();
                BufferedWriter writer = new BufferedWriter(new java.io.OutputStreamWriter(os, "UTF-8"));
                writer.write(query);
                writer.flush();
                writer.close();
                os.close();

                int responseCode = conn.getResponseCode();
                java.io.InputStream is = conn.getErrorStream();
                // && binds tighter than ||. A 2xx status, or any status with no error stream,
                // reads the normal stream; any other status reads the error stream, so the
                // server's JSON message can still be shown. For a status of 400 or more with no
                // error stream, getInputStream throws and the catch below reports a connection
                // error.
                if (responseCode >= 200 && responseCode < 300 || is == null) {
                    is = conn.getInputStream();
                }
                // readLine drops line breaks, so a multi-line body is joined into one string
                // before JSON parsing.
                BufferedReader reader = new BufferedReader(new java.io.InputStreamReader(is, "UTF-8"));
                StringBuilder sb = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) {
                    sb.append(line);
                }
                reader.close();
                String responseBody = sb.toString();
                
                try {
                    conn.getHeaderField("Server");
                } catch (Exception ignored) {}
                try {
                    conn.getHeaderField("Content-Type");
                } catch (Exception ignored) {}
                
                // Back on the UI thread, the button is reset before the outcome is checked, so it
                // is usable again whatever the reply was.
                runOnUiThread(() -> {
                    registerButton.setText(getString(R.string.register_button));
                    registerButton.setEnabled(true);

                    String status = null;
                    String message = null;
                    // A missing key leaves status or message null. A body that is empty or not
                    // JSON leaves both null, and a null status counts as failure.
                    if (responseBody != null && !responseBody.isEmpty()) {
                        try {
                            JSONObject obj = new JSONObject(responseBody);
                            status = obj.optString("status", null);
                            message = obj.optString("message", null);
                        } catch (JSONException ignored) {
                            // Non-JSON response: status stays null
                        }
                    }

                    // فقط در صورت موفقیت HTTP و وجود status == "success" ثبت نام را موفق در نظر بگیر
                    boolean isSuccess = responseCode >= 200 && responseCode < 300 && "success".equalsIgnoreCase(status);

                    // Success needs both a 2xx code and the status "success" in any letter case. A
                    // 200 reply with status "error" and a message shows that message; a 500 reply
                    // fails even if its status says success.
                    if (isSuccess) {
                        showSuccessAnimation();
                        showPopup("ثبت نام موفقیت آمیز بود\nمنتظر بمانید...", true);
                        // Disabled again after the reset above, so no second registration can
                        // start during the five-second wait before autoLogin runs.
                        registerButton.setEnabled(false);
                        
                        // Wait before logging in automatically
                        new Handler().postDelayed(() -> {
                            // Auto login with registered credentials using username or phone
                            String identifierForLogin = (username != null && !username.isEmpty()) ? username : phone;
                            autoLogin(identifierForLogin, password);
                        }, 5000); // 5 seconds delay
                    } else {
                        // On failure, the server's message is used when present, otherwise a
                        // generic text. It appears both as a popup and in the inline error card.
                        String msg = (message != null && !message.isEmpty()) ? message : "خطا در ثبت نام";
                        showPopup(msg, false);
                        showError(msg);
                    }
                });

            } catch (Exception e) {
                // Any exception, from a timeout to an unreadable stream, ends here with a fixed
                // connection-error message. showError also restores the button.
                runOnUiThread(() -> {
                    registerButton.setText(getString(R.string.register_button));
                    registerButton.setEnabled(true);
                    showError("خطا در اتصال به سرور");
                });
            } finally {
                // Runs on every path, so the connection is released whether the request worked or
                // threw.
                if (conn != null) conn.disconnect();
            }
        }).start();
    }
    
    /**
     * Converts a Persian (Jalali) date to Gregorian by counting days from a fixed base, then
     * splitting that count into 400-year, 100-year and 4-year Gregorian blocks. Worked example:
     * 1375/01/01 gives jy0 = 396 and a count of 144540 + 96 + 0 = 144636. Adding 79 makes 144715,
     * and the steps below end at 1996-03-20.
     */
    private int[] convertPersianToGregorian(int jy, int jm, int jd) {
        // Convert Persian date to Gregorian using day counting
        int gy, gm, gd;
        
        int jy0 = jy - 979;
        // Month and day become zero-based, so the first day of the first month adds no days.
        int jm0 = jm - 1;
        int jd0 = jd - 1;
        
        // Each whole year adds 365 days, plus 8 leap days per full 33-year cycle and one more for
        // every fourth year into the current cycle. For jy0 = 396 that is twelve full cycles, so
        // 96 extra days.
        int gDayNo = 365 * jy0 + (jy0 / 33) * 8 + (jy0 % 33 + 3) / 4;
        
        // Add days for Persian months (each has 31, 31, 31, 31, 31, 31, 30, 30, 30, 30, 30, 29 days)
        int[] pDaysInMonth = {31, 31, 31, 31, 31, 31, 30, 30, 30, 30, 30, 29};
        // Adds the full months before the given one: month 7 adds 6 × 31 = 186 days, and month 12
        // adds 336. A month of 14 or more reads past the array and throws; performRegistration's
        // catch then sends the entered text.
        for (int i = 0; i < jm0; i++) {
            gDayNo += pDaysInMonth[i];
        }
        
        gDayNo += jd0;
        gDayNo += 79;
        
        // Convert Gregorian days to year, month, day
        gy = 1600 + 400 * (gDayNo / 146097);
        // Removes whole 400-year blocks of 146097 days. For the count 144715 there are no whole
        // blocks, so gy stays 1600 and the count is unchanged.
        gDayNo %= 146097;
        
        boolean leap = true;
        // The first 36525 days of a block cover a century that holds a leap century year; each
        // later century has 36524 days. For 144715: subtracting one gives 144714, three centuries
        // bring gy to 1900 and leave 35142. That is at least 365, so a day is added back to make
        // 35143, and leap stays true. A remainder under 365 means the date is in a century year
        // such as 1900, which is not leap.
        if (gDayNo >= 36525) {
            gDayNo--;
            gy += 100 * (gDayNo / 36524);
            gDayNo %= 36524;
            
            if (gDayNo >= 365) {
                gDayNo++;
            } else {
                leap = false;
            }
        }
        
        // Four-year blocks are 1461 days: 35143 holds 24 of them, so gy becomes 1996 with 79 days
        // left.
        gy += 4 * (gDayNo / 1461);
        gDayNo %= 1461;
        
        // Within a block, the first year has 366 days and the other three have 365. 79 is below
        // 366, so 1996 stays a leap year. A remainder of 400 would drop to 399, move one year on
        // and leave 34 days in a common year.
        if (gDayNo >= 366) {
            leap = false;
            gDayNo--;
            gy += gDayNo / 365;
            gDayNo = gDayNo % 365;
        }
        
        // Days in Gregorian months (January to December)
        int[] gDaysInMonth = {31, leap ? 29 : 28, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31};
        
        gm = 0;
        // Subtracts whole months until the rest fits in one: 79 − 31 − 29 = 19 stops in March. The
        // gm < 12 guard keeps the index inside the array.
        while (gm < 12 && gDayNo >= gDaysInMonth[gm]) {
            gDayNo -= gDaysInMonth[gm];
            gm++;
        }
        
        // Day and month become one-based, so 19 becomes day 20 and month index 2 becomes March.
        gd = gDayNo + 1;
        
        return new int[]{gy, gm + 1, gd};
    }
    
    /**
     * Shows a modal alert with a success or error title and one dismiss button, then fades and
     * scales its decor view in over 300 ms. If building or showing the dialog throws, the same
     * text goes to the inline success or error card instead.
     */
    private void showPopup(String message, boolean isSuccess) {
        // Simple alert dialog
        try {
            android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this)
                .setTitle(isSuccess ? "موفق" : "خطا")
                .setMessage(message)
                .setCancelable(true)
                .setPositiveButton("باشه", null);
            
            android.app.AlertDialog dialog = builder.create();
            dialog.show();
            
            // Animate dialog if its window is available
            android.view.View decor = dialog.getWindow() != null ? dialog.getWindow().getDecorView() : null;
            if (decor != null) {
                decor.setScaleX(0.9f);
                decor.setScaleY(0.9f);
                decor.setAlpha(0f);
                ObjectAnimator fadeIn = ObjectAnimator.ofFloat(decor, "alpha", 0f, 1f);
                ObjectAnimator scaleX = ObjectAnimator.ofFloat(decor, "scaleX", 0.9f, 1f);
                ObjectAnimator scaleY = ObjectAnimator.ofFloat(decor, "scaleY", 0.9f, 1f);
                AnimatorSet set = new AnimatorSet();
                set.setDuration(300);
                set.playTogether(fadeIn, scaleX, scaleY);
                set.start();
            }
        } catch (Exception e) {
            // If dialog fails for any reason, fall back to inline messages
            if (isSuccess) {
                showSuccess(message);
            } else {
                showError(message);
            }
        }
    }
    
    /**
     * Posts the identifier and password to the login endpoint on a worker thread, with the same
     * connection settings and stream choice as registration. Here the HTTP code is not checked;
     * only a JSON status of "success" counts. An empty or non-JSON body, another status, or any
     * exception shows the auto-login failure popup.
     */
    private void autoLogin(String username, String password) {
        // Call login API directly
        new Thread(() -> {
            HttpURLConnection conn = null;
            try {
                URL url = new URL("https://fitness-api.example/api/login.php");
                conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("POST");
                conn.setDoOutput(true);
                conn.setDoInput(true);
                conn.setConnectTimeout(15000);
                conn.setReadTimeout(15000);
                conn.setUseCaches(false);
                conn.setInstanceFollowRedirects(true);
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                conn.setRequestProperty("Accept", "application/json, text/plain, */*");
                conn.setRequestProperty("User-Agent", "TarbiatBadani/1.0 (Android)");

                android.net.Uri.Builder builder = new android.net.Uri.Builder()
                        .appendQueryParameter("identifier", username)
                        .appendQueryParameter("password", password);
                String query = builder.build().getEncodedQuery();

                OutputStream os = conn.getOutputStream();
                BufferedWriter writer = new BufferedWriter(new java.io.OutputStreamWriter(os, "UTF-8"));
                writer.write(query);
                writer.flush();
                writer.close();
                os.close();

                int responseCode = conn.getResponseCode();
                java.io.InputStream is = conn.getErrorStream();
                if (responseCode >= 200 && responseCode < 300 || is == null) {
                    is = conn.getInputStream();
                }
                BufferedReader reader = new BufferedReader(new java.io.InputStreamReader(is, "UTF-8"));
                StringBuilder sb = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) {
                    sb.append(line);
                }
                reader.close();
                String response = sb.toString();

                boolean success = false;
                // Starts as the identifier, so a reply without a username field still has a name
                // to save and pass to HomeActivity.
                String usernameFromServer = username;
                try {
                    if (!response.isEmpty()) {
                        JSONObject json = new JSONObject(response);
                        String status = json.optString("status", "");
                        success = "success".equalsIgnoreCase(status);
                        usernameFromServer = json.optString("username", username);
                    }
                } catch (Exception parseError) {
                    // Keep defaults when the response is not valid JSON
                }
                final boolean loginSuccess = success;
                final String finalUsername = usernameFromServer;

                // On success, the preferences edit is applied before navigation starts.
                runOnUiThread(() -> {
                    if (loginSuccess) {
                        saveLoginCredentials(finalUsername, password);
                        navigateToHome(finalUsername);
                    } else {
                        showPopup("ورود خودکار ناموفق بود", false);
                    }
                });

            } catch (Exception e) {
                runOnUiThread(() -> showPopup("ورود خودکار ناموفق بود", false));
            } finally {
                if (conn != null) conn.disconnect();
            }
        }).start();
    }
    
    /**
     * Marks the session as remembered and logged in under login_prefs. The password is stored only
     * as the value MainActivity.encryptPassword returns, and the identifier is recorded through
     * UserIdentifierHelper. apply() writes to disk in the background. Any exception is swallowed,
     * so navigateToHome still runs after a failed save.
     */
    private void saveLoginCredentials(String username, String password) {
        try {
            SharedPreferences prefs = getSharedPreferences("login_prefs", MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            
            // Set remember me to true since user just registered
            editor.putBoolean("remember_me", true);
            editor.putString("saved_password", MainActivity.encryptPassword(password));
            editor.putBoolean("is_logged_in", true);
            editor.apply();
            
            // Save identifier using UserIdentifierHelper
            UserIdentifierHelper.saveIdentifier(this, username);
        } catch (Exception e) {
            // Silent fail
        }
    }
    
    /**
     * Passes the name as the "username" extra, applies the scale-fade transition and finishes this
     * screen, so pressing back does not return to the sign-up form.
     */
    private void navigateToHome(String username) {
        try {
            Intent intent = new Intent(this, HomeActivity.class);
            intent.putExtra("username", username);
            startActivity(intent);
            overridePendingTransition(R.anim.scale_fade_in, R.anim.scale_fade_out);
            finish();
        } catch (Exception e) {
            // Silent fail
        }
    }
    
    /**
     * A 300 ms pulse of the form card: scale rises to 1.05 and alpha dips to 0.8, and both return
     * to 1.
     */
    private void showSuccessAnimation() {
        // Scale bounce animation on success
        ObjectAnimator successScaleX = ObjectAnimator.ofFloat(registerCard, "scaleX", 1f, 1.05f, 1f);
        ObjectAnimator successScaleY = ObjectAnimator.ofFloat(registerCard, "scaleY", 1f, 1.05f, 1f);
        ObjectAnimator successAlpha = ObjectAnimator.ofFloat(registerCard, "alpha", 1f, 0.8f, 1f);
        
        AnimatorSet successSet = new AnimatorSet();
        successSet.playTogether(successScaleX, successScaleY, successAlpha);
        successSet.setDuration(300);
        successSet.start();
    }
    
    /**
     * Shrinks and dims the whole window for 200 ms. After the same 200 ms delay, it starts
     * MainActivity with a slide transition and finishes this activity. The back button and the
     * system back gesture both end up here.
     */
    private void navigateBackToLogin() {
        // Exit animation before navigating
        ObjectAnimator fadeOut = ObjectAnimator.ofFloat(getWindow().getDecorView(), "alpha", 1f, 0.8f);
        ObjectAnimator scaleOut = ObjectAnimator.ofFloat(getWindow().getDecorView(), "scaleX", 1f, 0.95f);
        ObjectAnimator scaleOutY = ObjectAnimator.ofFloat(getWindow().getDecorView(), "scaleY", 1f, 0.95f);
        
        AnimatorSet exitAnimatorSet = new AnimatorSet();
        exitAnimatorSet.playTogether(fadeOut, scaleOut, scaleOutY);
        exitAnimatorSet.setDuration(200);
        exitAnimatorSet.start();
        
        new Handler().postDelayed(() -> {
            Intent intent = new Intent(this, MainActivity.class);
            startActivity(intent);
            overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
            finish();
        }, 200);
    }

    /**
     * Replaces any success message with the given error and shakes the card, or the bare text view
     * when there is no card, ±10 px over 500 ms. It also restores the register button, which the
     * connection-failure path relies on.
     */
    private void showError(String message) {
        // Hide success message and card
        if (successCard != null) successCard.setVisibility(View.GONE);
        successTextView.setVisibility(View.GONE);
        
        // Show error message and card
        errorTextView.setText(message);
        if (errorCard != null) errorCard.setVisibility(View.VISIBLE);
        errorTextView.setVisibility(View.VISIBLE);
        
        // Add shake animation for error
        ObjectAnimator errorShake = ObjectAnimator.ofFloat(errorCard != null ? errorCard : errorTextView, "translationX", 
            0f, -10f, 10f, -10f, 10f, 0f);
        errorShake.setDuration(500);
        errorShake.start();
        
        registerButton.setText(getString(R.string.register_button));
        registerButton.setEnabled(true);
    }

    /**
     * Hides the error views, then fades and scales the success card or text in over 400 ms. Unlike
     * showError, it leaves the register button as it is.
     */
    private void showSuccess(String message) {
        // Hide error message and card
        if (errorCard != null) errorCard.setVisibility(View.GONE);
        errorTextView.setVisibility(View.GONE);
        
        // Show success message and card
        successTextView.setText(message);
        if (successCard != null) successCard.setVisibility(View.VISIBLE);
        successTextView.setVisibility(View.VISIBLE);
        
        // Add fade-in animation for success
        ObjectAnimator successFadeIn = ObjectAnimator.ofFloat(successCard != null ? successCard : successTextView, "alpha", 0f, 1f);
        ObjectAnimator successScaleX = ObjectAnimator.ofFloat(successCard != null ? successCard : successTextView, "scaleX", 0.95f, 1f);
        ObjectAnimator successScaleY = ObjectAnimator.ofFloat(successCard != null ? successCard : successTextView, "scaleY", 0.95f, 1f);
        
        AnimatorSet successAnimatorSet = new AnimatorSet();
        successAnimatorSet.playTogether(successFadeIn, successScaleX, successScaleY);
        successAnimatorSet.setDuration(400);
        successAnimatorSet.start();
    }

    /**
     * Called before each validation run, so a message from an earlier attempt is never left beside
     * a new one.
     */
    private void hideMessages() {
        if (errorCard != null) errorCard.setVisibility(View.GONE);
        if (successCard != null) successCard.setVisibility(View.GONE);
        errorTextView.setVisibility(View.GONE);
        successTextView.setVisibility(View.GONE);
    }
    
    /**
     * Registered with this activity as lifecycle owner, so the dispatcher drops the callback when
     * the activity is destroyed. While enabled, it replaces the default back action with
     * navigateBackToLogin.
     */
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
     * Check if phone number is valid
     */
    static boolean isValidPhoneNumber(String phone) {
        // Non-digits are stripped first, then any 10- or 11-digit number starting with 0 passes.
        // "0912 345 6789" becomes 09123456789 and passes, and "021-1234567" becomes 0211234567 and
        // passes. "+98 912 345 6789" becomes 12 digits starting with 9 and fails.
        if (phone == null || phone.isEmpty()) {
            return false;
        }
        // Remove all non-digit characters
        String cleanPhone = phone.replaceAll("[^0-9]", "");
        // Check if it's a valid Iranian mobile number (11 digits starting with 09)
        // Or any number of 10 or 11 digits starting with 0
        return (cleanPhone.length() == 11 && cleanPhone.startsWith("09")) || 
               (cleanPhone.length() >= 10 && cleanPhone.length() <= 11 && cleanPhone.startsWith("0"));
    }
    
    private void setupBirthDatePicker() {
        // Clicking the field opens the date picker, and a picked date overwrites whatever the
        // field held.
        birthDateEditText.setOnClickListener(v -> showPersianDatePicker());
    }
    
    private void showPersianDatePicker() {
        try {
            // The picked year, month and day are written as zero-padded yyyy/MM/dd in the device
            // locale, so the digits may come out as Persian digits; performRegistration maps those
            // back to ASCII before parsing. If building or showing the picker throws, the manual
            // three-field dialog is used instead.
            PersianDatePickerDialog datePickerDialog = new PersianDatePickerDialog(this, new PersianDatePickerDialog.OnDateSetListener() {
                @Override
                public void onDateSet(int year, int month, int day) {
                    String formattedDate = String.format(Locale.getDefault(), "%04d/%02d/%02d", year, month, day);
                    birthDateEditText.setText(formattedDate);
                }
            });
            datePickerDialog.show();
        } catch (Exception e) {
            // Fallback: show simple date input dialog
            showSimpleDateInput();
        }
    }
    
    /**
     * A fallback dialog with three plain fields for year, month and day. The values are joined
     * with '/' without padding or range checks, so 1375, 1 and 5 give "1375/1/5", which
     * performRegistration parses the same as "1375/01/05". Cancel leaves the field untouched.
     */
    private void showSimpleDateInput() {
        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.select_birth_date));
        
        // Create input fields
        android.widget.EditText yearInput = new android.widget.EditText(this);
        android.widget.EditText monthInput = new android.widget.EditText(this);
        android.widget.EditText dayInput = new android.widget.EditText(this);
        
        yearInput.setHint("سال (مثال: 1375)");
        monthInput.setHint("ماه (1-12)");
        dayInput.setHint("روز (1-31)");
        
        android.widget.LinearLayout layout = new android.widget.LinearLayout(this);
        layout.setOrientation(android.widget.LinearLayout.VERTICAL);
        layout.addView(yearInput);
        layout.addView(monthInput);
        layout.addView(dayInput);
        
        builder.setView(layout);
        
        builder.setPositiveButton("تأیید", (dialog, which) -> {
            String year = yearInput.getText().toString();
            String month = monthInput.getText().toString();
            String day = dayInput.getText().toString();
            String formattedDate = year + "/" + month + "/" + day;
            birthDateEditText.setText(formattedDate);
        });
        
        builder.setNegativeButton("لغو", null);
        builder.show();
    }
    
    /**
     * Maps each of the ten Persian digits to its ASCII digit and leaves every other character
     * alone, so "۱۳۷۵/۰۱/۰۱" becomes "1375/01/01". Null or empty input is returned as is.
     */
    private String convertPersianDigitsToEnglish(String input) {
        if (input == null || input.isEmpty()) return input;
        String result = input;
        // Persian digits: ۰۱۲۳۴۵۶۷۸۹ -> English digits: 0123456789
        result = result.replace('۰', '0');
        result = result.replace('۱', '1');
        result = result.replace('۲', '2');
        result = result.replace('۳', '3');
        result = result.replace('۴', '4');
        result = result.replace('۵', '5');
        result = result.replace('۶', '6');
        result = result.replace('۷', '7');
        result = result.replace('۸', '8');
        result = result.replace('۹', '9');
        return result;
    }
}
