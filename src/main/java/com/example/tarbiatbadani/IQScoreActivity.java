/*
 * Lets the user enter or confirm an IQ score between 0 and 200, stores it in shared preferences
 * and posts it to a remote profile endpoint. onCreate sets up fullscreen mode, looks up the views,
 * starts the entrance animation, wires the buttons and back handling, then fills the field from an
 * intent extra or the last stored score. Submitting validates the text, writes it locally first,
 * then sends it on a background thread that hands its outcome back to the UI thread. Success, or
 * any exception during the request, returns the score string as RESULT_OK after a 1.5 second
 * pause; a server-reported failure re-enables the form.
 */
package com.example.tarbiatbadani;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.view.animation.OvershootInterpolator;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class IQScoreActivity extends AppCompatActivity {

    /**
     * The score and its date are written together in saveScoreLocally and read together in
     * loadExistingScore, so both keys belong to the same preferences file.
     */
    private static final String PREFS_NAME = "login_prefs";
    private static final String KEY_IQ_SCORE = "iq_score";
    private static final String KEY_IQ_SCORE_DATE = "iq_score_date";

    private TextInputEditText scoreEditText;
    private MaterialButton submitButton, cancelButton;
    private CardView mainCard;
    private TextView titleTextView, descriptionTextView;
    /**
     * Every use of this view is null-checked, so a layout without loadingContainer still works.
     */
    private View loadingContainer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_iq_score);

        // initializeViews must run before the animation, listener and prefill steps, because each
        // of them dereferences the view fields it assigns.
        setupFullscreen();
        initializeViews();
        setupAnimations();
        setupClickListeners();
        setupBackPressedCallback();
        loadExistingScore();
    }

    /**
     * Setup fullscreen mode
     */
    private void setupFullscreen() {
        // On API 30 and above both system bar types are hidden, and a swipe shows them only
        // briefly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            getWindow().setDecorFitsSystemWindows(false);
            WindowInsetsController controller = getWindow().getInsetsController();
            if (controller != null) {
                controller.hide(WindowInsets.Type.statusBars() | WindowInsets.Type.navigationBars());
                controller.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
            }
        } else {
            // Older versions only let the window lay out beyond the screen bounds; the bars are
            // not hidden here.
            getWindow().setFlags(
                    WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                    WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
            );
        }
    }

    private void initializeViews() {
        scoreEditText = findViewById(R.id.scoreEditText);
        submitButton = findViewById(R.id.submitButton);
        cancelButton = findViewById(R.id.cancelButton);
        mainCard = findViewById(R.id.mainCard);
        titleTextView = findViewById(R.id.titleTextView);
        descriptionTextView = findViewById(R.id.descriptionTextView);
        loadingContainer = findViewById(R.id.loadingContainer);
    }

    private void setupAnimations() {
        // Initial state
        mainCard.setAlpha(0f);
        // These starting values match the first value of each animator below, so the card does not
        // jump when the animation begins.
        mainCard.setScaleX(0.9f);
        mainCard.setScaleY(0.9f);
        mainCard.setTranslationY(50f);

        // The Handler binds to the main looper because onCreate runs on the UI thread; the card
        // starts animating after 200 ms and finishes 700 ms later.
        new Handler().postDelayed(() -> {
            // Card appears with bounce effect
            ObjectAnimator cardFadeIn = ObjectAnimator.ofFloat(mainCard, "alpha", 0f, 1f);
            // The keyframes 0.9, 1.05 and 1 overshoot past full size and then settle, and the
            // overshoot interpolator adds a further bounce.
            ObjectAnimator cardScaleX = ObjectAnimator.ofFloat(mainCard, "scaleX", 0.9f, 1.05f, 1f);
            ObjectAnimator cardScaleY = ObjectAnimator.ofFloat(mainCard, "scaleY", 0.9f, 1.05f, 1f);
            ObjectAnimator cardSlideUp = ObjectAnimator.ofFloat(mainCard, "translationY", 50f, 0f);

            AnimatorSet cardAnimatorSet = new AnimatorSet();
            cardAnimatorSet.playTogether(cardFadeIn, cardScaleX, cardScaleY, cardSlideUp);
            cardAnimatorSet.setDuration(700);
            cardAnimatorSet.setInterpolator(new OvershootInterpolator(1.3f));
            cardAnimatorSet.start();
        }, 200);
    }

    private void setupClickListeners() {
        // The bounce only starts the animation; submitScore runs at once without waiting for it to
        // finish.
        submitButton.setOnClickListener(v -> {
            // Button press animation
            ObjectAnimator buttonScaleX = ObjectAnimator.ofFloat(submitButton, "scaleX", 1f, 0.95f, 1.05f, 1f);
            ObjectAnimator buttonScaleY = ObjectAnimator.ofFloat(submitButton, "scaleY", 1f, 0.95f, 1.05f, 1f);
            AnimatorSet buttonBounceSet = new AnimatorSet();
            buttonBounceSet.playTogether(buttonScaleX, buttonScaleY);
            buttonBounceSet.setDuration(300);
            buttonBounceSet.setInterpolator(new OvershootInterpolator(1.5f));
            buttonBounceSet.start();

            submitScore();
        });

        cancelButton.setOnClickListener(v -> {
            ObjectAnimator scaleX = ObjectAnimator.ofFloat(cancelButton, "scaleX", 1f, 0.95f, 1f);
            ObjectAnimator scaleY = ObjectAnimator.ofFloat(cancelButton, "scaleY", 1f, 0.95f, 1f);
            AnimatorSet set = new AnimatorSet();
            set.playTogether(scaleX, scaleY);
            set.setDuration(200);
            set.start();

            // Cancel closes the screen without a result and uses the same slide transition as the
            // back handler and the post-submit exit.
            finish();
            overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
        });
    }

    private void loadExistingScore() {
        // Check if there's a calculated score from IQ test
        int calculatedScore = getIntent().getIntExtra("calculated_score", -1);

        // Only a positive extra is used: a missing extra gives -1 and a score of 0 also fails this
        // test, so both fall back to the stored value.
        if (calculatedScore > 0) {
            // Use calculated score from IQ test
            scoreEditText.setText(String.valueOf(calculatedScore));
            descriptionTextView.setText("نمره محاسبه شده از تست: " + calculatedScore);
        } else {
            // Load existing score from SharedPreferences
            SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
            String existingScore = prefs.getString(KEY_IQ_SCORE, null);

            // A null or empty stored score leaves the field and the description untouched.
            if (existingScore != null && !existingScore.isEmpty()) {
                scoreEditText.setText(existingScore);
                String date = prefs.getString(KEY_IQ_SCORE_DATE, "");
                // The description is replaced only when a date was stored as well; otherwise the
                // field is filled but the layout's description text stays.
                if (!date.isEmpty()) {
                    descriptionTextView.setText("نمره قبلی شما: " + existingScore + " (تاریخ: " + date + ")");
                }
            }
        }
    }

    private void submitScore() {
        // The text is trimmed first, so " 98 " is accepted and the trimmed text is what gets
        // stored and sent.
        String scoreText = scoreEditText.getText().toString().trim();

        // Validation
        if (TextUtils.isEmpty(scoreText)) {
            showError("لطفاً نمره خود را وارد کنید");
            return;
        }

        try {
            // Non-numeric input such as "abc" throws NumberFormatException and ends in the catch
            // below without any state change.
            int score = Integer.parseInt(scoreText);
            // The range is inclusive: 0 and 200 pass, while 201 or -1 show an error and stop here.
            if (score < 0 || score > 200) {
                showError("نمره باید بین 0 تا 200 باشد");
                return;
            }

            // Show loading
            submitButton.setText("در حال ذخیره...");
            // Disabling the button stops a second tap from starting another request; only the
            // server-failure branch turns it back on.
            submitButton.setEnabled(false);
            if (loadingContainer != null) loadingContainer.setVisibility(View.VISIBLE);

            // Get identifier
            String identifier = UserIdentifierHelper.getIdentifier(this);

            // Save locally first
            saveScoreLocally(scoreText);

            // Send to server
            saveScoreToServer(identifier, scoreText);

        } catch (NumberFormatException e) {
            showError("لطفاً یک عدد معتبر وارد کنید");
        }
    }

    private void saveScoreLocally(String score) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();

        editor.putString(KEY_IQ_SCORE, score);

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd", Locale.getDefault());
        String currentDate = sdf.format(new Date());
        editor.putString(KEY_IQ_SCORE_DATE, currentDate);

        editor.apply();
    }

    private void saveScoreToServer(String identifier, String score) {
        // The request runs off the UI thread, and every view change from it goes through
        // runOnUiThread.
        new Thread(() -> {
            HttpURLConnection conn = null;
            try {
                URL url = new URL("https://server.example/api/update_profile.php");
                conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("POST");
                conn.setDoOutput(true);
                conn.setDoInput(true);
                // Connecting and reading each time out after 15 seconds; a timeout throws and
                // takes the catch path below.
                conn.setConnectTimeout(15000);
                conn.setReadTimeout(15000);
                conn.setUseCaches(false);
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                conn.setRequestProperty("Accept", "application/json");
                conn.setRequestProperty("User-Agent", "TarbiatBadani/1.0 (Android)");

                Uri.Builder builder = new Uri.Builder()
                        .appendQueryParameter("identifier", identifier)
                        .appendQueryParameter("iq_score", score);

                // getEncodedQuery yields a form body such as identifier=abc&iq_score=98, with each
                // value percent-encoded by the builder.
                String body = builder.build().getEncodedQuery();

                OutputStream os = conn.getOutputStream();
                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
                writer.write(body);
                writer.flush();
                writer.close();
                os.close();

                int responseCode = conn.getResponseCode();
                // A non-2xx response is read from the error stream so its JSON message can still
                // be shown; any exception while opening or reading the stream goes to the outer
                // catch.
                InputStream is = (responseCode >= 200 && responseCode < 300)
                        ? conn.getInputStream() : conn.getErrorStream();

                BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
                StringBuilder sb = new StringBuilder();
                String line;
                // readLine drops line breaks, so the lines are joined with no separator before
                // parsing.
                while ((line = reader.readLine()) != null) {
                    sb.append(line);
                }
                reader.close();
                String resp = sb.toString();

                String status = null, message = null;
                // A body that is not JSON leaves status and message null, which makes the request
                // count as failed below.
                try {
                    JSONObject obj = new JSONObject(resp);
                    status = obj.optString("status", null);
                    message = obj.optString("message", null);
                } catch (JSONException ignored) {
                }

                // Both conditions are required: a 200 response whose status is "error", or a
                // missing status, is treated as a failure.
                boolean success = (responseCode >= 200 && responseCode < 300) &&
                        "success".equalsIgnoreCase(status);

                String finalMsg;
                if (success) {
                    // The server's message takes priority; the built-in text is used only when the
                    // response gave none.
                    finalMsg = TextUtils.isEmpty(message) ? "نمره با موفقیت ثبت شد." : message;
                } else {
                    finalMsg = TextUtils.isEmpty(message) ? "خطا در ثبت نمره" : message;
                }

                runOnUiThread(() -> {
                    if (success) {
                        showSuccess(finalMsg);
                        // This Handler is created inside runOnUiThread, so the delayed finish runs
                        // on the main thread 1.5 seconds after the toast and card pulse.
                        new Handler().postDelayed(() -> {
                            Intent resultIntent = new Intent();
                            // The score goes back to the caller as the submitted String, not as an
                            // int.
                            resultIntent.putExtra("iq_score", score);
                            setResult(RESULT_OK, resultIntent);
                            finish();
                            overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
                        }, 1500);
                    } else {
                        showError(finalMsg);
                        // This restores the idle button and hides the overlay so the user can
                        // retry; the locally saved score is left in place.
                        submitButton.setText("ثبت نمره");
                        submitButton.setEnabled(true);
                        if (loadingContainer != null) loadingContainer.setVisibility(View.GONE);
                    }
                });

            } catch (Exception e) {
                // Any exception, including a timeout or no network, shows the locally-saved toast
                // and still returns RESULT_OK with the score, just like the success path.
                runOnUiThread(() -> {
                    showSuccess("نمره به صورت محلی ذخیره شد. (خطا در اتصال به سرور)");
                    new Handler().postDelayed(() -> {
                        Intent resultIntent = new Intent();
                        resultIntent.putExtra("iq_score", score);
                        setResult(RESULT_OK, resultIntent);
                        finish();
                        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
                    }, 1500);
                });
            } finally {
                // disconnect runs on every path, including after an exception, once a connection
                // object exists.
                if (conn != null) conn.disconnect();
            }
        }).start();
    }

    private void showError(String message) {
        // Errors use the long toast duration; the screen stays open and none of the form state is
        // changed here.
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }

    /**
     * Besides the short toast, the card gets a brief pulse in scale and transparency lasting 300
     * ms.
     */
    private void showSuccess(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();

        // Success animation
        ObjectAnimator successScaleX = ObjectAnimator.ofFloat(mainCard, "scaleX", 1f, 1.05f, 1f);
        ObjectAnimator successScaleY = ObjectAnimator.ofFloat(mainCard, "scaleY", 1f, 1.05f, 1f);
        ObjectAnimator successAlpha = ObjectAnimator.ofFloat(mainCard, "alpha", 1f, 0.8f, 1f);

        AnimatorSet successSet = new AnimatorSet();
        successSet.playTogether(successScaleX, successScaleY, successAlpha);
        successSet.setDuration(300);
        successSet.start();
    }

    private void setupBackPressedCallback() {
        // The callback is enabled from the start, so it replaces the default back behaviour and
        // leaves with the same transition as Cancel.
        OnBackPressedCallback callback = new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                finish();
                overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
            }
        };
        // Passing the activity as the lifecycle owner removes the callback automatically when the
        // activity is destroyed.
        getOnBackPressedDispatcher().addCallback(this, callback);
    }
}
