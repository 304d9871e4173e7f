package com.example.tarbiatbadani;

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
 * ویرایش نام کاربری و شماره تلفن؛ از منوی تنظیمات پروفایل باز می‌شود.
 */
public class AccountSettingsActivity extends AppCompatActivity {

    private static final String UPDATE_ACCOUNT_URL = "https://profile-service.example/api/update_account.php";

    private TextInputEditText usernameEditText;
    private TextInputEditText phoneEditText;
    private MaterialButton saveButton;
    private TextView errorTextView;
    private String identifier;
    /** The username shown by get_profile.php; a save that changes it updates the stored identifier. */
    private String originalUsername;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account_settings);

        identifier = getIntent().getStringExtra("identifier");
        if (TextUtils.isEmpty(identifier)) {
            identifier = UserIdentifierHelper.getIdentifier(this);
        }
        originalUsername = identifier;

        usernameEditText = findViewById(R.id.usernameEditText);
        phoneEditText = findViewById(R.id.phoneEditText);
        saveButton = findViewById(R.id.saveButton);
        errorTextView = findViewById(R.id.errorTextView);

        saveButton.setOnClickListener(v -> saveAccount());
        findViewById(R.id.backButton).setOnClickListener(v -> finish());

        loadAccount();
    }

    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    private void loadAccount() {
        saveButton.setText("در حال بارگذاری...");
        saveButton.setEnabled(false);

        new Thread(() -> {
            HttpURLConnection conn = null;
            try {
                Uri.Builder builder = new Uri.Builder()
                        .scheme("https")
                        .authority("profile-service.example")
                        .appendPath("api")
                        .appendPath("get_profile.php")
                        .appendQueryParameter("identifier", identifier);

                URL url = new URL(builder.build().toString());
                conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("GET");
                conn.setDoInput(true);
                conn.setConnectTimeout(15000);
                conn.setReadTimeout(15000);
                conn.setUseCaches(false);
                conn.setRequestProperty("Accept", "application/json");
                conn.setRequestProperty("User-Agent", "TarbiatBadani/1.0 (Android)");

                JSONObject jsonResponse = new JSONObject(readResponse(conn));
                if ("success".equalsIgnoreCase(jsonResponse.optString("status", ""))) {
                    JSONObject profile = jsonResponse.getJSONObject("profile");
                    String username = profile.optString("username", identifier);
                    String phone = profile.optString("phone_number", "");
                    if ("null".equalsIgnoreCase(phone)) {
                        phone = "";
                    }
                    final String finalPhone = phone;
                    runOnUiThread(() -> {
                        originalUsername = username;
                        usernameEditText.setText(username);
                        phoneEditText.setText(finalPhone);
                        resetButton();
                    });
                } else {
                    String message = jsonResponse.optString("message", "خطا در دریافت اطلاعات حساب");
                    runOnUiThread(() -> {
                        showError(message);
                        resetButton();
                    });
                }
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

    private void saveAccount() {
        String username = usernameEditText.getText().toString().trim();
        String phone = phoneEditText.getText().toString().trim();

        errorTextView.setVisibility(View.GONE);

        if (TextUtils.isEmpty(username)) {
            showError("لطفاً نام کاربری را وارد کنید");
            return;
        }
        if (!RegisterActivity.isValidPhoneNumber(phone)) {
            showError("لطفاً یک شماره تلفن معتبر وارد کنید");
            return;
        }

        saveButton.setText("در حال ذخیره...");
        saveButton.setEnabled(false);

        new Thread(() -> {
            HttpURLConnection conn = null;
            try {
                URL url = new URL(UPDATE_ACCOUNT_URL);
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
                        .appendQueryParameter("username", username)
                        .appendQueryParameter("phone_number", phone)
                        .build().getEncodedQuery();

                OutputStream os = conn.getOutputStream();
                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
                writer.write(postBody);
                writer.flush();
                writer.close();
                os.close();

                int responseCode = conn.getResponseCode();
                String responseStr = readResponse(conn);
                String status = null;
                String message = null;
                String savedUsername = username;
                try {
                    JSONObject obj = new JSONObject(responseStr);
                    status = obj.optString("status", null);
                    message = obj.optString("message", null);
                    savedUsername = obj.optString("username", username);
                } catch (org.json.JSONException parseEx) {
                    android.util.Log.e("AccountSettingsActivity", "HTTP " + responseCode + " body: " + responseStr);
                }
                boolean success = responseCode >= 200 && responseCode < 300
                        && "success".equalsIgnoreCase(status);
                final String finalMsg = !TextUtils.isEmpty(message) ? message
                        : success ? "اطلاعات حساب با موفقیت ذخیره شد" : "خطا در ذخیره اطلاعات حساب";
                final String newUsername = savedUsername;

                runOnUiThread(() -> {
                    if (success) {
                        // ProfileActivity.onResume reloads the profile when the stored identifier changes.
                        if (!newUsername.equals(originalUsername)) {
                            UserIdentifierHelper.saveIdentifier(this, newUsername);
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

    /** Reads the body of a reply, from the error stream on a non-2xx code; "" when there is none. */
    private static String readResponse(HttpURLConnection conn) throws java.io.IOException {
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
        return sb.toString();
    }

    private void resetButton() {
        saveButton.setText("ذخیره تغییرات");
        saveButton.setEnabled(true);
    }

    private void showError(String message) {
        errorTextView.setText(message);
        errorTextView.setVisibility(View.VISIBLE);
    }
}
