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

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;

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
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    private void changePassword() {
        // Trimmed as RegisterActivity and MainActivity trim passwords.
        String currentPassword = currentPasswordEditText.getText().toString().trim();
        String newPassword = newPasswordEditText.getText().toString().trim();
        String confirmPassword = confirmPasswordEditText.getText().toString().trim();

        errorTextView.setVisibility(View.GONE);

        if (TextUtils.isEmpty(currentPassword) || TextUtils.isEmpty(newPassword)
                || TextUtils.isEmpty(confirmPassword)) {
            showError("لطفاً همه فیلدها را پر کنید");
            return;
        }
        if (newPassword.length() < 6) {
            showError("رمز عبور باید حداقل ۶ کاراکتر باشد");
            return;
        }
        if (!newPassword.equals(confirmPassword)) {
            showError(getString(R.string.password_mismatch));
            return;
        }
        if (newPassword.equals(currentPassword)) {
            showError("رمز عبور جدید باید با رمز عبور فعلی متفاوت باشد");
            return;
        }

        changeButton.setText("در حال ارسال...");
        changeButton.setEnabled(false);

        new Thread(() -> {
            HttpURLConnection conn = null;
            try {
                URL url = new URL(CHANGE_PASSWORD_URL);
                conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("POST");
                conn.setDoOutput(true);
                conn.setDoInput(true);
                conn.setConnectTimeout(15000);
                conn.setReadTimeout(15000);
                conn.setUseCaches(false);
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                conn.setRequestProperty("Accept", "application/json");
                conn.setRequestProperty("User-Agent", "TarbiatBadani/1.0 (Android)");

                String postBody = new Uri.Builder()
                        .appendQueryParameter("identifier", identifier)
                        .appendQueryParameter("current_password", currentPassword)
                        .appendQueryParameter("new_password", newPassword)
                        .appendQueryParameter("confirm_password", confirmPassword)
                        .build().getEncodedQuery();

                OutputStream os = conn.getOutputStream();
                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
                writer.write(postBody);
                writer.flush();
                writer.close();
                os.close();

                int responseCode = conn.getResponseCode();
                InputStream is = responseCode >= 200 && responseCode < 300
                        ? conn.getInputStream() : conn.getErrorStream();
                StringBuilder sb = new StringBuilder();
                if (is != null) {
                    BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
                    String line;
                    while ((line = reader.readLine()) != null) {
                        sb.append(line);
                    }
                    reader.close();
                }

                String status = null;
                String message = null;
                try {
                    JSONObject obj = new JSONObject(sb.toString());
                    status = obj.optString("status", null);
                    message = obj.optString("message", null);
                } catch (org.json.JSONException parseEx) {
                    android.util.Log.e("ChangePasswordActivity", "HTTP " + responseCode + " body: " + sb);
                }
                boolean success = responseCode >= 200 && responseCode < 300
                        && "success".equalsIgnoreCase(status);
                final String finalMsg = !TextUtils.isEmpty(message) ? message
                        : success ? "رمز عبور با موفقیت تغییر کرد" : "خطا در تغییر رمز عبور";

                runOnUiThread(() -> {
                    if (success) {
                        // MainActivity fills the login form from saved_password when remember_me is set.
                        SharedPreferences prefs = getSharedPreferences("login_prefs", MODE_PRIVATE);
                        if (prefs.getBoolean("remember_me", false)) {
                            prefs.edit().putString("saved_password", newPassword).apply();
                        }
                        Toast.makeText(this, finalMsg, Toast.LENGTH_LONG).show();
                        finish();
                    } else {
                        showError(finalMsg);
                        resetButton();
                    }
                });
            } catch (Exception e) {
                runOnUiThread(() -> {
                    showError("خطا در اتصال به سرور");
                    resetButton();
                });
            } finally {
                if (conn != null) conn.disconnect();
            }
        }).start();
    }

    private void resetButton() {
        changeButton.setText("تغییر رمز عبور");
        changeButton.setEnabled(true);
    }

    private void showError(String message) {
        errorTextView.setText(message);
        errorTextView.setVisibility(View.VISIBLE);
    }
}
