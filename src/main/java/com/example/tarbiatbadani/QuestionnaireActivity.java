/*
 * Shows one of two Likert-style questionnaires, chosen by an intent extra, collects one answer per
 * question and posts the answers as form data to a server endpoint. onCreate checks the type and
 * then runs initializeViews, getUserInfo and setupQuestionnaire in that order, because setup fills
 * views found earlier and the submit handler reads the stored identifier. Each radio selection is
 * written into the shared answers map. submitQuestionnaire checks how many answers there are,
 * sends them on a worker thread and returns to the UI thread to show errors or continue. After a
 * success, flags carried in the intent decide whether another instance of this activity opens for
 * the remaining questionnaire, and results travel back through onActivityResult.
 */
package com.example.tarbiatbadani;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;

import com.google.android.material.button.MaterialButton;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class QuestionnaireActivity extends AppCompatActivity {
    private static final String TAG = "QuestionnaireActivity";
    private static final String BASE_URL = "https://app-server.example/api/";
    /**
     * Request code used when this activity starts a new instance of itself for the next
     * questionnaire; onActivityResult matches on it to close the chain.
     */
    private static final int REQUEST_NEXT_QUESTIONNAIRE = 2001;

    private TextView titleTextView;
    private TextView descriptionTextView;
    private TextView instructionsTitleTextView;
    private TextView instructionsTextView;
    private LinearLayout questionsContainer;
    private MaterialButton submitButton;
    private ProgressBar loadingProgressBar;
    private TextView errorTextView;

    private String userIdentifier;
    private String questionnaireType;
    /**
     * Maps the 1-based question number shown to the user to the 1-based option number chosen.
     * Choosing another option in the same group overwrites the entry, so the map size counts
     * distinct answered questions. Radio listeners write it on the UI thread, and the submit
     * thread reads it after validation.
     */
    private Map<Integer, Integer> answers = new HashMap<>();

    // BREQ-3 (Behavioral Regulation in Exercise Questionnaire-3) - 24 questions
    private String[] breq3Questions = {
        "من ورزش می‌کنم چون از آن لذت می‌برم.",
        "ورزش باعث می‌شود احساس خوبی نسبت به خودم داشته باشم.",
        "ورزش برایم سرگرم‌کننده است.",
        "از انجام تمرین‌های ورزشی خوشم می‌آید.",
        "ورزش بخش مهمی از هویت من است.",
        "فعالیت بدنی با ارزش‌های شخصی من هماهنگ است.",
        "بدون ورزش احساس می‌کنم چیزی کم دارم.",
        "ورزش بخشی از سبک زندگی من شده است.",
        "ورزش برای سلامتی‌ام مفید است.",
        "چون می‌دانم ورزش برای من خوب است، آن را انجام می‌دهم.",
        "ورزش به من کمک می‌کند به اهداف سلامتی خود برسم.",
        "چون مزایای ورزش را می‌دانم، آن را ادامه می‌دهم.",
        "اگر ورزش نکنم، احساس گناه می‌کنم.",
        "ورزش می‌کنم تا احساس غرور و رضایت از خود داشته باشم.",
        "وقتی ورزش را رها می‌کنم، ناراحت می‌شوم.",
        "ورزش می‌کنم تا خودم را فردی منظم نشان دهم.",
        "چون دیگران از من انتظار دارند، ورزش می‌کنم.",
        "چون می‌خواهم دیگران از من راضی باشند، ورزش می‌کنم.",
        "اگر ورزش نکنم، دیگران از من انتظاد می‌کنند.",
        "چون مربی یا خانواده‌ام گفته‌اند باید ورزش کنم.",
        "واقعاً نمی‌دانم چرا ورزش می‌کنم.",
        "احساس می‌کنم ورزش کردن برای من فایده‌ای ندارد.",
        "انگیزه‌ای برای ادامه ورزش ندارم.",
        "دلیلی برای ورزش کردن نمی‌بینم."
    };

    /**
     * Ordered from least to most agreement; the position plus one becomes the stored answer, so
     * this order sets the value sent to the server (1..5).
     */
    private String[] breq3Options = {
        "کاملاً مخالفم",
        "مخالفم",
        "نظری ندارم",
        "موافقم",
        "کاملاً موافقم"
    };

    // ESES - Exercise Self-Efficacy Scale (10 questions)
    private String[] esesQuestions = {
        "وقتی احساس خستگی می‌کنم، می‌توانم ورزش کنم.",
        "حتی اگر در محل کار یا مدرسه روز سختی داشته باشم، باز هم ورزش می‌کنم.",
        "اگر خانواده یا دوستانم مرا حمایت نکنند، همچنان ورزش را ادامه می‌دهم.",
        "وقتی برنامه‌ام شلوغ است، باز هم زمانی برای ورزش پیدا می‌کنم.",
        "اگر چند روز ورزش نکنم، دوباره شروع می‌کنم.",
        "در هوای نامناسب هم می‌توانم ورزش کنم.",
        "حتی وقتی حال روحی‌ام خوب نیست، ورزش را متوقف نمی‌کنم.",
        "وقتی ورزش سخت می‌شود، می‌توانم ادامه دهم.",
        "در سفر یا تعطیلات، ورزش را ادامه می‌دهم.",
        "می‌توانم دیگران را برای همراهی در ورزش تشویق کنم."
    };

    /**
     * Four labels, so ESES answers range 1..4, while BREQ3 answers range 1..5.
     */
    private String[] esesOptions = {
        "اصلاً مطمئن نیستم",
        "تا حدی مطمئنم",
        "مطمئنم",
        "کاملاً مطمئنم"
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_questionnaire);

        // Get questionnaire type from intent
        questionnaireType = getIntent().getStringExtra("questionnaire_type");
        // Only these two exact, case-sensitive strings pass. Any other value, or a missing extra,
        // closes the screen before views are touched, so later code can assume questionnaireType
        // is one of the two.
        if (questionnaireType == null || (!questionnaireType.equals("BREQ3") && !questionnaireType.equals("ESES"))) {
            Toast.makeText(this, "نوع پرسشنامه نامعتبر است", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        // Views must exist before setupQuestionnaire fills them and adds cards to
        // questionsContainer.
        initializeViews();
        getUserInfo();
        setupQuestionnaire();
    }

    private void initializeViews() {
        titleTextView = findViewById(R.id.titleTextView);
        descriptionTextView = findViewById(R.id.descriptionTextView);
        instructionsTitleTextView = findViewById(R.id.instructionsTitleTextView);
        instructionsTextView = findViewById(R.id.instructionsTextView);
        questionsContainer = findViewById(R.id.questionsContainer);
        submitButton = findViewById(R.id.submitButton);
        loadingProgressBar = findViewById(R.id.loadingProgressBar);
        errorTextView = findViewById(R.id.errorTextView);

        // The handler reads questionnaireType and answers as they are at click time, not when the
        // listener is set.
        submitButton.setOnClickListener(v -> submitQuestionnaire());
    }

    private void getUserInfo() {
        // A missing or empty identifier closes the screen; submitQuestionnaire checks it again on
        // the worker thread before any network work.
        userIdentifier = UserIdentifierHelper.getIdentifier(this);
        if (userIdentifier == null || userIdentifier.isEmpty()) {
            Log.e(TAG, "userIdentifier is null or empty!");
            Toast.makeText(this, "خطا: شناسه کاربر یافت نشد. لطفاً دوباره وارد شوید.", Toast.LENGTH_LONG).show();
            finish();
        }
    }

    private void setupQuestionnaire() {
        if (questionnaireType.equals("BREQ3")) {
            titleTextView.setText("پرسشنامه تنظیم رفتاری در ورزش (BREQ-3)");
            descriptionTextView.setText("سنجش نوع انگیزش برای انجام فعالیت بدنی");
            instructionsTextView.setText("لطفاً میزان موافقت خود را با هر جمله مشخص کنید.\n\n" +
                "گزینه‌ها:\n" +
                "1️⃣ کاملاً مخالفم\n" +
                "2️⃣ مخالفم\n" +
                "3️⃣ نظری ندارم\n" +
                "4️⃣ موافقم\n" +
                "5️⃣ کاملاً موافقم");
            
            // Questions are numbered from 1. That number is the key in answers and in the JSON
            // sent, so reordering the array changes which key each statement gets.
            for (int i = 0; i < breq3Questions.length; i++) {
                // maxOptions must not exceed options.length, or options[i] in createQuestionCard
                // throws.
                createQuestionCard(i + 1, breq3Questions[i], breq3Options, 5);
            }
        } else if (questionnaireType.equals("ESES")) {
            titleTextView.setText("پرسشنامه خودکارآمدی در ورزش (ESES)");
            descriptionTextView.setText("بررسی میزان اعتماد به توانایی برای ادامه فعالیت بدنی");
            instructionsTextView.setText("لطفاً میزان اطمینان خود را برای انجام فعالیت بدنی در شرایط زیر مشخص کنید.\n\n" +
                "گزینه‌ها:\n" +
                "1️⃣ اصلاً مطمئن نیستم\n" +
                "2️⃣ تا حدی مطمئنم\n" +
                "3️⃣ مطمئنم\n" +
                "4️⃣ کاملاً مطمئنم");
            
            for (int i = 0; i < esesQuestions.length; i++) {
                createQuestionCard(i + 1, esesQuestions[i], esesOptions, 4);
            }
        }
    }

    /**
     * Builds one card holding the question text and a vertical RadioGroup of maxOptions buttons,
     * and appends it to questionsContainer. The listener lambda captures questionNumber, so each
     * group writes only its own key. For example, picking the third option under question 7 stores
     * 7 → 3 in answers.
     */
    private void createQuestionCard(int questionNumber, String questionText, String[] options, int maxOptions) {
        CardView cardView = new CardView(this);
        LinearLayout.LayoutParams cardParams = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        );
        // Margins, radius, elevation and padding here are raw pixel values, so their on-screen
        // size varies with screen density.
        cardParams.setMargins(0, 0, 0, 16);
        cardView.setLayoutParams(cardParams);
        cardView.setCardElevation(4);
        cardView.setRadius(16);
        cardView.setCardBackgroundColor(ContextCompat.getColor(this, R.color.card_background));

        LinearLayout cardContent = new LinearLayout(this);
        cardContent.setOrientation(LinearLayout.VERTICAL);
        cardContent.setPadding(20, 20, 20, 20);

        // Question text
        TextView questionTextView = new TextView(this);
        questionTextView.setText(questionNumber + ". " + questionText);
        questionTextView.setTextSize(16);
        questionTextView.setTextColor(ContextCompat.getColor(this, R.color.text_primary));
        questionTextView.setTextDirection(View.TEXT_DIRECTION_RTL);
        questionTextView.setPadding(0, 0, 0, 12);

        // Radio group for options
        RadioGroup radioGroup = new RadioGroup(this);
        radioGroup.setOrientation(RadioGroup.VERTICAL);
        // Ids are generated at run time because the cards are built in code; unique ids keep the
        // groups and buttons from colliding.
        radioGroup.setId(View.generateViewId());
        radioGroup.setTag(questionNumber);

        for (int i = 0; i < maxOptions; i++) {
            RadioButton radioButton = new RadioButton(this);
            radioButton.setText((i + 1) + ". " + options[i]);
            radioButton.setTextSize(14);
            radioButton.setTextColor(ContextCompat.getColor(this, R.color.text_secondary));
            radioButton.setTextDirection(View.TEXT_DIRECTION_RTL);
            // RadioGroup tracks its checked child by id, and the listener looks the button up by
            // checkedId, so every button needs a distinct id.
            radioButton.setId(View.generateViewId());
            // The tag holds the option number (1..maxOptions), which the listener casts back to
            // Integer as the stored answer.
            radioButton.setTag(i + 1);
            radioGroup.addView(radioButton);
        }

        radioGroup.setOnCheckedChangeListener((group, checkedId) -> {
            RadioButton checkedRadio = group.findViewById(checkedId);
            // When a group's selection is cleared, checkedId is -1 and the lookup returns null;
            // this guard skips that case and keeps the current entry.
            if (checkedRadio != null) {
                int answer = (Integer) checkedRadio.getTag();
                answers.put(questionNumber, answer);
            }
        });

        cardContent.addView(questionTextView);
        cardContent.addView(radioGroup);
        cardView.addView(cardContent);
        questionsContainer.addView(cardView);
    }

    private void submitQuestionnaire() {
        // Validate that all questions are answered
        int totalQuestions = questionnaireType.equals("BREQ3") ? 24 : 10;
        // Keys are distinct question numbers, so reaching the count means every question has a
        // selection.
        if (answers.size() < totalQuestions) {
            errorTextView.setText("لطفاً به تمام سوالات پاسخ دهید.");
            errorTextView.setVisibility(View.VISIBLE);
            return;
        }

        errorTextView.setVisibility(View.GONE);
        // Disabling the button blocks a second submission while the request runs; every result
        // branch below turns it back on.
        submitButton.setEnabled(false);
        loadingProgressBar.setVisibility(View.VISIBLE);

        // Network calls run on a separate thread because Android rejects network access on the
        // main thread. All view changes go back through runOnUiThread.
        new Thread(() -> {
            try {
                // Verify identifier before submitting
                if (userIdentifier == null || userIdentifier.isEmpty()) {
                    throw new Exception("شناسه کاربر یافت نشد");
                }
                
                // Build answers JSON
                JSONObject answersJson = new JSONObject();
                // Keys become strings of question numbers, for example {"1":4,"2":5,...}. HashMap
                // order is not kept, so the numbering lives only in the key names.
                for (Map.Entry<Integer, Integer> entry : answers.entrySet()) {
                    answersJson.put(String.valueOf(entry.getKey()), entry.getValue());
                }

                Log.d(TAG, "Submitting questionnaire: type=" + questionnaireType + 
                      ", identifier=" + userIdentifier + 
                      ", answers count=" + answers.size());

                URL url = new URL(BASE_URL + "submit_questionnaire.php");
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("POST");
                conn.setDoOutput(true);
                conn.setDoInput(true);
                // Both connect and read are limited to 15 seconds. A timeout throws an
                // IOException, which the general catch turns into an error message.
                conn.setConnectTimeout(15000);
                conn.setReadTimeout(15000);
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                conn.setRequestProperty("Accept", "application/json");
                conn.setRequestProperty("User-Agent", "TarbiatBadani/1.0 (Android)");

                // Use URL encoding for form data
                String postData = "identifier=" + URLEncoder.encode(userIdentifier, "UTF-8") +
                                 "&questionnaire_type=" + URLEncoder.encode(questionnaireType, "UTF-8") +
                                 "&answers=" + URLEncoder.encode(answersJson.toString(), "UTF-8");
                
                // Each form field is URL-encoded as UTF-8, so Persian text and the JSON braces,
                // quotes and colons survive the form body. Closing the writer finishes the request
                // body before the response is read.
                OutputStream os = conn.getOutputStream();
                OutputStreamWriter writer = new OutputStreamWriter(os, "UTF-8");
                writer.write(postData);
                writer.flush();
                writer.close();
                os.close();

                // Reading the status sends the request. For codes outside 200–299 the error stream
                // is read instead, so a JSON error body from the server can still be parsed and
                // shown.
                int responseCode = conn.getResponseCode();
                InputStream is = (responseCode >= 200 && responseCode < 300) 
                    ? conn.getInputStream() 
                    : conn.getErrorStream();

                BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
                StringBuilder response = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) {
                    response.append(line);
                }
                reader.close();

                // Lines are joined without separators, which is harmless for JSON. An empty body
                // throws an exception whose message carries the empty-response wording that the
                // catch below matches.
                String responseStr = response.toString().trim();
                if (responseStr.isEmpty()) {
                    throw new Exception("پاسخ خالی از سرور دریافت شد. کد پاسخ: " + responseCode);
                }
                Log.d(TAG, "Response from server: " + responseStr);

                JSONObject jsonResponse = new JSONObject(responseStr);
                // A missing or non-string "status" throws JSONException here and ends in the JSON
                // catch. The value is read on the worker thread and captured by the UI lambda.
                String status = jsonResponse.getString("status");

                runOnUiThread(() -> {
                    loadingProgressBar.setVisibility(View.GONE);
                    submitButton.setEnabled(true);

                    if (status.equals("success")) {
                        Toast.makeText(QuestionnaireActivity.this, "پرسشنامه با موفقیت ثبت شد. از همکاری شما متشکریم.", Toast.LENGTH_SHORT).show();
                        
                        // فقط اینجا فلگ‌ها را از Intent می‌خوانیم
                        boolean needsBreq3 = getIntent().getBooleanExtra("needs_breq3", false);
                        boolean needsEses = getIntent().getBooleanExtra("needs_eses", false);
                        
                        // اگر همین پرسشنامه تازه پر شده، فلگ مربوطه را خاموش کن
                        if (questionnaireType.equals("BREQ3")) {
                            needsBreq3 = false;
                        } else if (questionnaireType.equals("ESES")) {
                            needsEses = false;
                        }
                        
                        // حالا اگر هنوز هم پرسشنامه‌ای باقی مانده، بفرست پرسشنامه بعدی را باز کند
                        String nextType = null;
                        // BREQ3 comes before ESES when both remain. For example, launched for ESES
                        // with both flags true: the ESES flag is cleared, BREQ3 is still true, so
                        // a new instance opens with needs_breq3 true and needs_eses false. That
                        // instance clears BREQ3, finds nothing left and returns RESULT_OK.
                        if (needsBreq3) {
                            nextType = "BREQ3";
                        } else if (needsEses) {
                            nextType = "ESES";
                        }
                        
                        if (nextType != null) {
                            // برو سراغ پرسشنامه بعدی
                            Intent intent = new Intent(QuestionnaireActivity.this, QuestionnaireActivity.class);
                            intent.putExtra("questionnaire_type", nextType);
                            intent.putExtra("needs_breq3", needsBreq3);
                            intent.putExtra("needs_eses", needsEses);
                            // This instance stays on the back stack until the child returns, and
                            // then onActivityResult closes it.
                            startActivityForResult(intent, REQUEST_NEXT_QUESTIONNAIRE);
                        } else {
                            // دیگر پرسشنامه‌ای نمانده
                            setResult(RESULT_OK);
                            finish();
                        }
                    } else {
                        // If the server sends a non-success status without a message, a generic
                        // Persian error text is shown instead.
                        String message = jsonResponse.optString("message", "خطا در ثبت پرسشنامه");
                        errorTextView.setText(message);
                        errorTextView.setVisibility(View.VISIBLE);
                    }
                });

            } catch (JSONException e) {
                // This catch must come before the Exception catch, because Java rejects catching a
                // subclass after its superclass. It covers a malformed body or a missing "status".
                Log.e(TAG, "JSON parsing error: " + e.getMessage());
                runOnUiThread(() -> {
                    loadingProgressBar.setVisibility(View.GONE);
                    submitButton.setEnabled(true);
                    errorTextView.setText("خطا در پردازش پاسخ سرور. لطفاً دوباره تلاش کنید.");
                    errorTextView.setVisibility(View.VISIBLE);
                });
            } catch (Exception e) {
                Log.e(TAG, "Error submitting questionnaire: " + e.getMessage(), e);
                runOnUiThread(() -> {
                    loadingProgressBar.setVisibility(View.GONE);
                    submitButton.setEnabled(true);
                    String errorMsg = e.getMessage();
                    // The empty-body case is recognised only by a substring of its message, so
                    // changing the text thrown above breaks this branch and it falls through to
                    // the generic message.
                    if (errorMsg != null && errorMsg.contains("پاسخ خالی")) {
                        errorTextView.setText("خطا در ارتباط با سرور. لطفاً اتصال اینترنت خود را بررسی کنید.");
                    } else {
                        errorTextView.setText("خطا در ارتباط با سرور: " + (errorMsg != null ? errorMsg : "خطای نامشخص"));
                    }
                    errorTextView.setVisibility(View.VISIBLE);
                });
            }
        }).start();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any result from the child, including a cancelled one, is passed up as RESULT_OK and this
        // screen closes, so a chain of questionnaires unwinds back to the original caller.
        if (requestCode == REQUEST_NEXT_QUESTIONNAIRE) {
            setResult(RESULT_OK);
            finish();
        }
    }
}
