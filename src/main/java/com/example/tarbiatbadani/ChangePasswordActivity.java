/*
 * Changes the account password. changePassword checks the three fields locally and stops at the
 * first failing rule, then posts all three on a worker thread. It handles the answer on the main
 * thread. On success it refreshes the remembered password in login_prefs, when remember_me is on,
 * and closes the screen. Otherwise it shows the error and re-enables the button. The identifier
 * comes from the intent extra or, when that is empty, from UserIdentifierHelper.
 */
package com.example.tarbiatbadani;

import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;

import org.json.JSONObject;

/**
 * تغییر رمز عبور؛ از منوی تنظیمات پروفایل باز می‌شود.
 */
public class ChangePasswordActivity extends AppCompatActivity {

    private static final String CHANGE_PASSWORD_URL = "https://profile-service.example/api/change_password.php";

    private TextInputEditText currentPasswordEditText;
    private TextInputEditText newPasswordEditText;
    private TextInputEditText confirmPasswordEditText;
    private MaterialButton changeButton;
    private TextView errorTextView;
    /**
     * The account key sent with the change request.
     */
    private String identifier;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_password);

        identifier = getIntent().getStringExtra("identifier");
        if (TextUtils.isEmpty(identifier)) {
            identifier = UserIdentifierHelper.getIdentifier(this);
        }

        currentPasswordEditText = findViewById(R.id.currentPasswordEditText);
        newPasswordEditText = findViewById(R.id.newPasswordEditText);
        confirmPasswordEditText = findViewById(R.id.confirmPasswordEditText);
        changeButton = findViewById(R.id.changeButton);
        errorTextView = findViewById(R.id.errorTextView);

        changeButton.setOnClickListener(v -> changePassword());
        findViewById(R.id.backButton).setOnClickListener(v -> finish());
    }

    @Override
    public void finish() {
        super.finish();
        // Applied after super.finish() so closing, whether by back or after success, slides out
        // instead of using the default transition.
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    private void changePassword() {
        // Trimmed as RegisterActivity and MainActivity trim passwords.
        String currentPassword = currentPasswordEditText.getText().toString().trim();
        // Surrounding spaces are dropped, so "  abc12 " counts as the five characters "abc12".
        String newPassword = newPasswordEditText.getText().toString().trim();
        String confirmPassword = confirmPasswordEditText.getText().toString().trim();

        errorTextView.setVisibility(View.GONE);

        // All three fields are required before any other rule is checked.
        if (TextUtils.isEmpty(currentPassword) || TextUtils.isEmpty(newPassword)
                || TextUtils.isEmpty(confirmPassword)) {
            showError("لطفاً همه فیلدها را پر کنید");
            return;
        }
        // The length is counted after trimming; the trimmed "abc12" above is rejected here.
        if (newPassword.length() < 6) {
            showError("رمز عبور باید حداقل ۶ کاراکتر باشد");
            return;
        }
        if (!newPassword.equals(confirmPassword)) {
            showError(getString(R.string.password_mismatch));
            return;
        }
        // Checked last, so a mismatch or a short password is reported before this.
        if (newPassword.equals(currentPassword)) {
            showError("رمز عبور جدید باید با رمز عبور فعلی متفاوت باشد");
            return;
        }

        // Disabled until the reply arrives, which blocks a second submission while one is in
        // flight.
        changeButton.setText("در حال ارسال...");
        changeButton.setEnabled(false);

        new Thread(() -> {
            try {
                // confirm_password is sent as well, even though the match was already checked on
                // the device.
                WorkoutAPIHelper.Reply reply = WorkoutAPIHelper.send("POST", CHANGE_PASSWORD_URL, new Uri.Builder()
                        .appendQueryParameter("identifier", identifier)
                        .appendQueryParameter("current_password", currentPassword)
                        .appendQueryParameter("new_password", newPassword)
                        .appendQueryParameter("confirm_password", confirmPassword), 15000);
                int responseCode = reply.code;
                String status = null;
                String message = null;
                try {
                    JSONObject obj = new JSONObject(reply.body);
                    status = obj.optString("status", null);
                    message = obj.optString("message", null);
                } catch (org.json.JSONException parseEx) {
                    // Logs the raw reply; status stays null, so a body that is not JSON always
                    // counts as a failure.
                    android.util.Log.e("ChangePasswordActivity", "HTTP " + responseCode + " body: " + reply.body);
                }
                // Needs a 2xx code and status "success"; HTTP 200 with status "error" is a
                // failure.
                boolean success = responseCode >= 200 && responseCode < 300
                        && "success".equalsIgnoreCase(status);
                // A server message replaces either default text.
                final String finalMsg = !TextUtils.isEmpty(message) ? message
                        : success ? "رمز عبور با موفقیت تغییر کرد" : "خطا در تغییر رمز عبور";

                runOnUiThread(() -> {
                    if (success) {
                        // MainActivity fills the login form from saved_password when remember_me is set.
                        SharedPreferences prefs = getSharedPreferences("login_prefs", MODE_PRIVATE);
                        // Only users who chose remember_me have a stored password, so no password
                        // is written for anyone else. Updating it keeps the login form from being
                        // filled with the old password.
                        if (prefs.getBoolean("remember_me", false)) {
                            // Written through MainActivity.encryptPassword, in the same form as
                            // the saved_password entry that MainActivity reads.
                            prefs.edit().putString("saved_password", MainActivity.encryptPassword(newPassword)).apply();
                        }
                        Toast.makeText(this, finalMsg, Toast.LENGTH_LONG).show();
                        finish();
                    } else {
                        showError(finalMsg);
                        resetButton();
                    }
                });
            } catch (Exception e) {
                // Any exception from the request or its reply gives the same connection message.
                runOnUiThread(() -> {
                    showError("خطا در اتصال به سرور");
                    resetButton();
                });
            }
        }).start();
    }

    /**
     * Restores the label and enables the button after a failed attempt.
     */
    private void resetButton() {
        changeButton.setText("تغییر رمز عبور");
        changeButton.setEnabled(true);
    }

    /**
     * The error stays visible until the next changePassword call hides it.
     */
    private void showError(String message) {
        errorTextView.setText(message);
        errorTextView.setVisibility(View.VISIBLE);
    }
}
