/*
 * Lets the signed-in user view and change their username and phone number. onCreate picks the
 * identifier from the intent extra or from UserIdentifierHelper and starts loadAccount.
 * loadAccount fetches the profile on a worker thread and fills the two fields. saveAccount
 * validates them and posts the update on another worker thread. Both paths return to the main
 * thread through runOnUiThread, report problems through showError and re-enable the disabled
 * button through resetButton. On a successful save that renamed the user, the stored identifier is
 * replaced.
 */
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

/**
 * ویرایش نام کاربری و شماره تلفن؛ از منوی تنظیمات پروفایل باز می‌شود.
 */
public class AccountSettingsActivity extends AppCompatActivity {

    private static final String GET_PROFILE_URL = "https://profile-service.example/api/get_profile.php";
    private static final String UPDATE_ACCOUNT_URL = "https://profile-service.example/api/update_account.php";

    private TextInputEditText usernameEditText;
    private TextInputEditText phoneEditText;
    private MaterialButton saveButton;
    private TextView errorTextView;
    /**
     * Sent as the key of every request and never changed here, so a save always names the account
     * as it was when the screen opened.
     */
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
        // Starts equal to identifier so that, if loadAccount fails, a later save still compares
        // the new name against something and stores it when it differs.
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
        // Runs after super.finish() so the slide animations replace the default close transition;
        // back, the back button and a successful save all come through here.
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    private void loadAccount() {
        // The button stays disabled until the load answers, so Save cannot be pressed while the
        // fields are still empty.
        saveButton.setText("در حال بارگذاری...");
        saveButton.setEnabled(false);

        new Thread(() -> {
            try {
                Uri.Builder params = new Uri.Builder().appendQueryParameter("identifier", identifier);
                // A non-JSON body, or a reply without a "profile" object on success, throws and
                // lands in the catch below as a connection error.
                JSONObject jsonResponse = new JSONObject(WorkoutAPIHelper.send("GET", GET_PROFILE_URL, params, 15000).body);
                if ("success".equalsIgnoreCase(jsonResponse.optString("status", ""))) {
                    JSONObject profile = jsonResponse.getJSONObject("profile");
                    // Falls back to the identifier when the profile carries no username.
                    String username = profile.optString("username", identifier);
                    String phone = profile.optString("phone_number", "");
                    // A JSON null phone number comes back from optString as the text "null", so it
                    // is blanked instead of being shown.
                    if ("null".equalsIgnoreCase(phone)) {
                        phone = "";
                    }
                    final String finalPhone = phone;
                    runOnUiThread(() -> {
                        // Updated on the main thread, before the user can press Save, so keeping
                        // the loaded name unchanged never rewrites the stored identifier.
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
            }
        }).start();
    }

    private void saveAccount() {
        String username = usernameEditText.getText().toString().trim();
        String phone = phoneEditText.getText().toString().trim();

        // Hides the previous error first, so only the message for this attempt is visible.
        errorTextView.setVisibility(View.GONE);

        if (TextUtils.isEmpty(username)) {
            showError("لطفاً نام کاربری را وارد کنید");
            return;
        }
        // Phone rules are shared with registration; an empty or malformed number stops the save
        // before any network call.
        if (!RegisterActivity.isValidPhoneNumber(phone)) {
            showError("لطفاً یک شماره تلفن معتبر وارد کنید");
            return;
        }

        saveButton.setText("در حال ذخیره...");
        saveButton.setEnabled(false);

        new Thread(() -> {
            try {
                // identifier is the current key and username the possibly new name; the server can
                // rename the account in the same call.
                WorkoutAPIHelper.Reply reply = WorkoutAPIHelper.send("POST", UPDATE_ACCOUNT_URL, new Uri.Builder()
                        .appendQueryParameter("identifier", identifier)
                        .appendQueryParameter("username", username)
                        .appendQueryParameter("phone_number", phone), 15000);
                int responseCode = reply.code;
                String status = null;
                String message = null;
                // Defaults to the typed name, so a reply without a username, or one that is not
                // JSON, still compares what the user entered.
                String savedUsername = username;
                try {
                    JSONObject obj = new JSONObject(reply.body);
                    status = obj.optString("status", null);
                    message = obj.optString("message", null);
                    savedUsername = obj.optString("username", username);
                } catch (org.json.JSONException parseEx) {
                    // An unparsable body is only logged with its HTTP code; status stays null, so
                    // the save counts as failed below.
                    android.util.Log.e("AccountSettingsActivity", "HTTP " + responseCode + " body: " + reply.body);
                }
                // Both conditions are needed: for example HTTP 200 with status "error", or HTTP
                // 500 with any body, is a failure.
                boolean success = responseCode >= 200 && responseCode < 300
                        && "success".equalsIgnoreCase(status);
                // A server message wins over both defaults, on success and on failure.
                final String finalMsg = !TextUtils.isEmpty(message) ? message
                        : success ? "اطلاعات حساب با موفقیت ذخیره شد" : "خطا در ذخیره اطلاعات حساب";
                final String newUsername = savedUsername;

                runOnUiThread(() -> {
                    if (success) {
                        // ProfileActivity.onResume reloads the profile when the stored identifier changes.
                        if (!newUsername.equals(originalUsername)) {
                            // originalUsername is the loaded name, or the identifier when loading
                            // failed.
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
            }
        }).start();
    }

    /**
     * Called on every path that ends a request without closing the screen, so the button is never
     * left disabled.
     */
    private void resetButton() {
        saveButton.setText("ذخیره تغییرات");
        saveButton.setEnabled(true);
    }

    /**
     * The message stays visible until the next saveAccount clears it.
     */
    private void showError(String message) {
        errorTextView.setText(message);
        errorTextView.setVisibility(View.VISIBLE);
    }
}
