/*
 * Lets a signed-in user view and edit a fitness profile: a Persian-calendar birth date, height and
 * weight picked from fixed lists, gender, medical conditions, lifestyle answers, a profile photo
 * and an IQ score. onCreate binds and wires the views. loadUserData then picks the identifier from
 * the intent or the saved value, and loadProfileFromServer fetches the profile on a worker thread
 * and pushes it into the views on the main thread. Edits recompute age and BMI live. Save runs
 * validateProfileBeforeSave, converts the birth date to Gregorian, form-posts the filled fields
 * from a worker thread and reports back through showProfileSaveResult. The shared
 * currentIdentifier drives loading, pull-to-refresh and saving, and login_prefs caches the birth
 * date and IQ score between visits.
 */
package com.example.tarbiatbadani;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.ActivityNotFoundException;
import android.content.Intent;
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
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.core.widget.NestedScrollView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.CircleCrop;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.signature.ObjectKey;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

/**
 * The activity owns every view reference and the small shared state (currentIdentifier,
 * isRefreshing). View updates from the two network calls are posted back to the main thread with
 * runOnUiThread.
 */
public class ProfileActivity extends AppCompatActivity {
    
    /**
     * Error text for birth date, height and weight is shown on these layouts rather than on the
     * inner fields, and cleared through clearInputError.
     */
    private TextInputLayout birthDateInputLayout, heightInputLayout, weightInputLayout;
    private TextInputEditText birthDateEditText, ageEditText;
    private Spinner heightSpinner, weightSpinner;
    private RadioGroup genderRadioGroup;
    private View genderFieldContainer;
    private TextView genderErrorTextView;
    private MaterialButton saveProfileButton, backToHomeButton;
    private MaterialButton settingsMenuButton;
    private MaterialButton startIQTestButton;
    private MaterialButton submitIQScoreButton;
    private TextView userNameTextView;
    private TextView successTextView;
    private TextView validationErrorTextView;
    private View profileBottomBar;
    private TextView bmiValueTextView, bmiStatusTextView, bmiDescriptionTextView;
    /**
     * Four coloured BMI segments that updateBMIRangeBar lays side by side at equal width. They are
     * shown and hidden together, with bmiRangeBackground as the opposite state.
     */
    private View bmiUnderweightRange, bmiNormalRange, bmiOverweightRange, bmiObeseRange;
    /**
     * bmiIndicator is moved along the bar by its start margin. bmiRangeBackground is the plain bar
     * shown when no BMI can be computed, and its parent is the RelativeLayout whose width sizes
     * the bar.
     */
    private View bmiRangeBackground, bmiIndicator;
    
    // Profile photo views
    private ImageView profileAvatar;
    private View editAvatarButton;
    /**
     * Opens the system content picker for any image MIME type. Its result feeds cropImageLauncher,
     * so both are registered together in setupProfilePhotoPickers during onCreate.
     */
    private ActivityResultLauncher<String> pickImageLauncher;
    /**
     * Starts ProfileImageCropActivity. On RESULT_OK the avatar is reloaded from the file
     * ProfilePhotoHelper manages, so this activity never receives the cropped image directly.
     */
    private ActivityResultLauncher<Intent> cropImageLauncher;
    
    // Modern views
    private CardView profileHeaderCard;
    /**
     * Overlay shown while a load or save request is running. Each success, failure and exception
     * path hides it again and re-enables the save button.
     */
    private View loadingContainer;
    private NestedScrollView scrollView;
    
    /**
     * Identifier of the profile on screen. loadUserData sets it from the intent or the saved
     * value, onResume replaces it when the saved value changes, and saveProfile, the settings menu
     * and pull-to-refresh read it. Null or empty means no user, which blocks saving and
     * refreshing.
     */
    private String currentIdentifier;
    
    // Pull-to-refresh variable
    private boolean isRefreshing = false;
    
    // Dropdown constants
    private static final int SPINNER_PLACEHOLDER_INDEX = 0;
    
    // IQ Score views
    private TextView iqScoreTextView;
    private TextView iqTestDateTextView;
    /**
     * Hidden until showIQScore receives a non-empty score, and hidden again when the server
     * reports none.
     */
    private View iqScoreContainer;
    
    /**
     * Order matters: views are bound before any setup step touches them, the spinners get their
     * adapters before setupBMICalculation reads their selections, and loadUserData sets
     * currentIdentifier before the profile request starts. The server data arrives later and
     * recalculates the age itself.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile);
        
        setupFullscreen();
        initializeViews();
        setupAnimations();
        setupBirthDatePicker();
        // Both spinners start on the placeholder, so the first BMI pass below shows the prompt
        // state instead of a value.
        setupHeightSpinner();
        setupWeightSpinner();
        setupBMICalculation();
        setupClickListeners();
        setupValidationClearListeners();
        setupBackPressedCallback();
        loadUserData(); // Key function to load and display user data
        
        calculateAndDisplayAge(); // Always show age field, even if no birth date is set
        
        // Load IQ score if available
        loadIQScore();
        
        // Medical history itself is filled in from the server profile
        loadMedicalHistory();
    }
    
    /**
     * Hides the status and navigation bars. On API 30 and later the window also stops fitting
     * system windows, and a swipe brings the bars back briefly. Older versions only set
     * FLAG_LAYOUT_NO_LIMITS so content can extend under the bars.
     */
    private void setupFullscreen() {
        // Modern fullscreen implementation
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            getWindow().setDecorFitsSystemWindows(false);
            final WindowInsetsController controller = getWindow().getInsetsController();
            if (controller != null) {
                controller.hide(WindowInsets.Type.statusBars() | WindowInsets.Type.navigationBars());
                controller.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
            }
        } else {
            // Fallback for older versions
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                               WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        }
    }
    
    /**
     * Binds the views, then wires the photo pickers, the education list, the Other-activity
     * toggle, the medical checkbox rules and pull-to-refresh. Many later methods null-check these
     * fields, so optional views may be absent from the layout, but fields used without checks,
     * such as the spinners and the save button, must exist.
     */
    private void initializeViews() {
        birthDateInputLayout = findViewById(R.id.birthDateInputLayout);
        heightInputLayout = findViewById(R.id.heightInputLayout);
        weightInputLayout = findViewById(R.id.weightInputLayout);
        birthDateEditText = findViewById(R.id.birthDateEditText);
        ageEditText = findViewById(R.id.ageEditText);
        heightSpinner = findViewById(R.id.heightSpinner);
        weightSpinner = findViewById(R.id.weightSpinner);
        genderRadioGroup = findViewById(R.id.genderRadioGroup);
        genderFieldContainer = findViewById(R.id.genderFieldContainer);
        genderErrorTextView = findViewById(R.id.genderErrorTextView);
        saveProfileButton = findViewById(R.id.saveProfileButton);
        backToHomeButton = findViewById(R.id.backToHomeButton);
        settingsMenuButton = findViewById(R.id.settingsMenuButton);
        userNameTextView = findViewById(R.id.userNameTextView);
        successTextView = findViewById(R.id.successTextView);
        validationErrorTextView = findViewById(R.id.validationErrorTextView);
        profileBottomBar = findViewById(R.id.profileBottomBar);
        
        // BMI Chart views
        bmiValueTextView = findViewById(R.id.bmiValueTextView);
        bmiStatusTextView = findViewById(R.id.bmiStatusTextView);
        bmiDescriptionTextView = findViewById(R.id.bmiDescriptionTextView);
        bmiRangeBackground = findViewById(R.id.bmiRangeBackground);
        bmiUnderweightRange = findViewById(R.id.bmiUnderweightRange);
        bmiNormalRange = findViewById(R.id.bmiNormalRange);
        bmiOverweightRange = findViewById(R.id.bmiOverweightRange);
        bmiObeseRange = findViewById(R.id.bmiObeseRange);
        bmiIndicator = findViewById(R.id.bmiIndicator);
        
        // Profile photo views
        profileAvatar = findViewById(R.id.profileAvatar);
        editAvatarButton = findViewById(R.id.editAvatarButton);
        // Registration happens here, inside onCreate, because activity result launchers must be
        // registered before the activity reaches the started state.
        setupProfilePhotoPickers();
        // Shows the stored photo, or the default avatar, right after binding; onResume repeats
        // this.
        loadProfilePhoto();
        
        // Modern views
        profileHeaderCard = findViewById(R.id.profileHeaderCard);
        loadingContainer = findViewById(R.id.loadingContainer);
        scrollView = findViewById(R.id.scrollView);
        
        // IQ test button
        startIQTestButton = findViewById(R.id.startIQTestButton);
        
        // Submit Score button
        submitIQScoreButton = findViewById(R.id.submitIQScoreButton);
        
        // IQ Score views
        iqScoreTextView = findViewById(R.id.iqScoreTextView);
        iqTestDateTextView = findViewById(R.id.iqTestDateTextView);
        iqScoreContainer = findViewById(R.id.iqScoreContainer);
        
        // Medical History checkboxes
        checkHypertension = findViewById(R.id.checkHypertension);
        checkDiabetes = findViewById(R.id.checkDiabetes);
        checkHeartDisease = findViewById(R.id.checkHeartDisease);
        checkAsthma = findViewById(R.id.checkAsthma);
        checkArthritis = findViewById(R.id.checkArthritis);
        checkOsteoporosis = findViewById(R.id.checkOsteoporosis);
        checkHighCholesterol = findViewById(R.id.checkHighCholesterol);
        checkBackPain = findViewById(R.id.checkBackPain);
        checkKneePain = findViewById(R.id.checkKneePain);
        checkGout = findViewById(R.id.checkGout);
        checkThyroid = findViewById(R.id.checkThyroid);
        checkAllergy = findViewById(R.id.checkAllergy);
        checkKidneyDisease = findViewById(R.id.checkKidneyDisease);
        checkNone = findViewById(R.id.checkNone);
        medicalNotesEditText = findViewById(R.id.medicalNotesEditText);
        
        // Additional info fields
        maritalStatusRadioGroup = findViewById(R.id.maritalStatusRadioGroup);
        educationLevelSpinner = findViewById(R.id.educationLevelSpinner);
        residenceTypeRadioGroup = findViewById(R.id.residenceTypeRadioGroup);
        occupationEditText = findViewById(R.id.occupationEditText);
        familyMembersEditText = findViewById(R.id.familyMembersEditText);
        economicStatusRadioGroup = findViewById(R.id.economicStatusRadioGroup);
        exerciseDaysRadioGroup = findViewById(R.id.exerciseDaysRadioGroup);
        activityWalking = findViewById(R.id.activityWalking);
        activityCycling = findViewById(R.id.activityCycling);
        activityGaming = findViewById(R.id.activityGaming);
        activityExercise = findViewById(R.id.activityExercise);
        activityYoga = findViewById(R.id.activityYoga);
        activityOther = findViewById(R.id.activityOther);
        otherActivityEditText = findViewById(R.id.otherActivityEditText);
        otherActivityInputLayout = findViewById(R.id.otherActivityInputLayout);
        currentActivityLevelRadioGroup = findViewById(R.id.currentActivityLevelRadioGroup);
        
        // Setup education level spinner
        setupEducationLevelSpinner();
        
        // Setup "Other" activity checkbox listener
        if (activityOther != null && otherActivityInputLayout != null) {
            // Unticking Other hides its text field and empties it, so text typed earlier is not
            // kept. saveProfile also reads that text only while the box is ticked.
            activityOther.setOnCheckedChangeListener((buttonView, isChecked) -> {
                if (isChecked) {
                    otherActivityInputLayout.setVisibility(View.VISIBLE);
                } else {
                    otherActivityInputLayout.setVisibility(View.GONE);
                    if (otherActivityEditText != null) {
                        otherActivityEditText.setText("");
                    }
                }
            });
        }
        
        // Setup medical conditions checkboxes logic
        setupMedicalConditionsLogic();
        
        // Pull-to-refresh for profile data
        setupPullToRefresh();
    }
    
    /**
     * Chains two launchers. A pick from any image source opens the crop screen with the chosen Uri
     * under the extra image_uri, and a successful crop reloads the avatar and shows a toast.
     * Tapping either the avatar or its edit badge starts the pick.
     */
    private void setupProfilePhotoPickers() {
        // After crop activity finishes, refresh UI.
        cropImageLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> {
                // A cancelled crop leaves the existing photo untouched and shows nothing.
                if (result.getResultCode() == RESULT_OK) {
                    loadProfilePhoto();
                    Toast.makeText(this, R.string.profile_photo_saved, Toast.LENGTH_SHORT).show();
                }
            }
        );

        // Pick image then open custom crop activity.
        pickImageLauncher = registerForActivityResult(
            new ActivityResultContracts.GetContent(),
            uri -> {
                // GetContent returns null when the user backs out of the picker, which ends the
                // flow here.
                if (uri != null) {
                    Intent cropIntent = new Intent(this, ProfileImageCropActivity.class);
                    cropIntent.putExtra("image_uri", uri);
                    cropImageLauncher.launch(cropIntent);
                }
            }
        );

        View.OnClickListener openPicker = v -> pickImageLauncher.launch("image/*");
        if (profileAvatar != null) {
            profileAvatar.setOnClickListener(openPicker);
        }
        if (editAvatarButton != null) {
            editAvatarButton.setOnClickListener(openPicker);
        }
    }

    /**
     * Draws the saved photo through Glide with a circle crop. It falls back to the default avatar
     * on a load error or when no photo exists, and returns early if the layout has no avatar view.
     */
    private void loadProfilePhoto() {
        if (profileAvatar == null) {
            return;
        }
        if (ProfilePhotoHelper.hasPhoto(this)) {
            // The signature is keyed on the file's last-modified time, so Glide treats a newly
            // cropped photo at the same path as a new image instead of reusing its cache.
            Glide.with(this)
                    .load(ProfilePhotoHelper.getPhotoFile(this))
                    .signature(new ObjectKey(ProfilePhotoHelper.getPhotoFile(this).lastModified()))
                    .apply(RequestOptions.bitmapTransform(new CircleCrop()))
                    .placeholder(R.drawable.ic_avatar_circle)
                    .error(R.drawable.ic_avatar_circle)
                    .into(profileAvatar);
        } else {
            profileAvatar.setImageResource(R.drawable.ic_avatar_circle);
        }
    }
    
    /**
     * Implements pull-to-refresh by hand with a touch listener: a drag that starts at the very top
     * and moves more than 100 px downward reloads the profile for currentIdentifier. isRefreshing
     * blocks a second reload until loadProfileFromServer resets it.
     */
    private void setupPullToRefresh() {
        if (scrollView == null) return;
        
        // Detect when user is at the top and scrolls down
        scrollView.setOnScrollChangeListener((NestedScrollView.OnScrollChangeListener) (v, scrollX, scrollY, oldScrollX, oldScrollY) -> {
            // Check if at the top and user is trying to scroll down (pull down)
            if (scrollY == 0 && !isRefreshing) {
                // User is at the top, check if they're trying to pull down
                if (currentIdentifier != null && !currentIdentifier.isEmpty()) {
                    // Only trigger on scroll down, not initial load
                }
            }
        });
        
        // Also handle touch events for pull-to-refresh
        scrollView.setOnTouchListener(new View.OnTouchListener() {
            // Y of the finger at ACTION_DOWN, the reference point for measuring the pull.
            private float startY = 0;
            // Whether the gesture began with the scroll view at offset 0; a pull that starts
            // mid-page does not trigger a refresh.
            private boolean isAtTop = true;
            
            @Override
            public boolean onTouch(View v, android.view.MotionEvent event) {
                switch (event.getAction()) {
                    case android.view.MotionEvent.ACTION_DOWN:
                        startY = event.getY();
                        isAtTop = (scrollView.getScrollY() == 0);
                        break;
                    case android.view.MotionEvent.ACTION_MOVE:
                        // Example: the finger goes down at y=200 with the view at the top. Once a
                        // move passes y=300, the reload starts, as long as no reload is running
                        // and an identifier exists.
                        if (isAtTop && event.getY() > startY + 100 && !isRefreshing && currentIdentifier != null && !currentIdentifier.isEmpty()) {
                            // User pulled down enough, refresh
                            isRefreshing = true;
                            loadProfileFromServer(currentIdentifier);
                            // Returning true swallows this move, so the scroll view does not also
                            // scroll on the same event.
                            return true; // Consume the event
                        }
                        break;
                    case android.view.MotionEvent.ACTION_UP:
                    case android.view.MotionEvent.ACTION_CANCEL:
                        // Clearing the flag at the end of each gesture stops a later move without
                        // a fresh ACTION_DOWN from triggering a reload.
                        isAtTop = false;
                        break;
                }
                return false; // Allow normal scrolling
            }
        });
    }
    
    /**
     * Starts the header card transparent and 50 px lower, then after a 200 ms delay fades and
     * slides it into place over 600 ms.
     */
    private void setupAnimations() {
        // Set initial state for header animation
        profileHeaderCard.setAlpha(0f);
        profileHeaderCard.setTranslationY(50f);
        
        // Animate profile header card
        new Handler().postDelayed(() -> {
            ObjectAnimator headerAlpha = ObjectAnimator.ofFloat(profileHeaderCard, "alpha", 0f, 1f);
            ObjectAnimator headerTranslate = ObjectAnimator.ofFloat(profileHeaderCard, "translationY", 50f, 0f);
            
            AnimatorSet headerAnimatorSet = new AnimatorSet();
            headerAnimatorSet.playTogether(headerAlpha, headerTranslate);
            headerAnimatorSet.setDuration(600);
            headerAnimatorSet.start();
        }, 200);
    }
    
    /**
     * Wires the bottom buttons, the settings popup and the two IQ buttons. Each tap plays a short
     * scale bounce and starts its action at once; the bounce does not delay the action.
     */
    private void setupClickListeners() {
        saveProfileButton.setOnClickListener(v -> {
            // Add bounce animation to save button
            ObjectAnimator scaleX = ObjectAnimator.ofFloat(saveProfileButton, "scaleX", 1f, 1.05f, 1f);
            ObjectAnimator scaleY = ObjectAnimator.ofFloat(saveProfileButton, "scaleY", 1f, 1.05f, 1f);
            
            AnimatorSet bounceSet = new AnimatorSet();
            bounceSet.playTogether(scaleX, scaleY);
            bounceSet.setDuration(200);
            bounceSet.start();
            
            // Validation and the network request happen inside saveProfile; this listener checks
            // nothing itself.
            saveProfile();
        });
        
        backToHomeButton.setOnClickListener(v -> {
            // Modern bounce animation for bottom button
            ObjectAnimator scaleX = ObjectAnimator.ofFloat(backToHomeButton, "scaleX", 1f, 1.05f, 1f);
            ObjectAnimator scaleY = ObjectAnimator.ofFloat(backToHomeButton, "scaleY", 1f, 1.05f, 1f);
            
            AnimatorSet bounceSet = new AnimatorSet();
            bounceSet.playTogether(scaleX, scaleY);
            bounceSet.setDuration(200);
            bounceSet.start();
            
            navigateToWelcome();
        });
        
        // Settings Menu Button Click Listener
        if (settingsMenuButton != null) {
            settingsMenuButton.setOnClickListener(v -> {
                // The popup is anchored to the settings button. Both entries pass
                // currentIdentifier so the next screen works on the same account.
                android.widget.PopupMenu popupMenu = new android.widget.PopupMenu(this, settingsMenuButton);
                popupMenu.getMenuInflater().inflate(R.menu.profile_settings_menu, popupMenu.getMenu());
                
                popupMenu.setOnMenuItemClickListener(item -> {
                    int itemId = item.getItemId();
                    
                    if (itemId == R.id.menu_edit_account) {
                        // Edit Account Information
                        ObjectAnimator scaleX = ObjectAnimator.ofFloat(settingsMenuButton, "scaleX", 1f, 1.1f, 1f);
                        ObjectAnimator scaleY = ObjectAnimator.ofFloat(settingsMenuButton, "scaleY", 1f, 1.1f, 1f);
                        
                        AnimatorSet bounceSet = new AnimatorSet();
                        bounceSet.playTogether(scaleX, scaleY);
                        bounceSet.setDuration(200);
                        bounceSet.start();
                        
                        Intent intent = new Intent(this, AccountSettingsActivity.class);
                        intent.putExtra("identifier", currentIdentifier);
                        startActivity(intent);
                        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                        return true;
                    } else if (itemId == R.id.menu_change_password) {
                        // Change Password
                        ObjectAnimator scaleX = ObjectAnimator.ofFloat(settingsMenuButton, "scaleX", 1f, 1.1f, 1f);
                        ObjectAnimator scaleY = ObjectAnimator.ofFloat(settingsMenuButton, "scaleY", 1f, 1.1f, 1f);
                        
                        AnimatorSet bounceSet = new AnimatorSet();
                        bounceSet.playTogether(scaleX, scaleY);
                        bounceSet.setDuration(200);
                        bounceSet.start();
                        
                        Intent intent = new Intent(this, ChangePasswordActivity.class);
                        intent.putExtra("identifier", currentIdentifier);
                        startActivity(intent);
                        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                        return true;
                    }
                    // Items not handled here return false, leaving them to the popup's default
                    // handling.
                    return false;
                });
                
                popupMenu.show();
            });
        }
        
        // Start IQ Test Button Click
        if (startIQTestButton != null) {
            startIQTestButton.setOnClickListener(v -> {
                // Modern animation for test buttons
                ObjectAnimator scaleX = ObjectAnimator.ofFloat(startIQTestButton, "scaleX", 1f, 0.95f, 1.05f, 1f);
                ObjectAnimator scaleY = ObjectAnimator.ofFloat(startIQTestButton, "scaleY", 1f, 0.95f, 1.05f, 1f);
                
                AnimatorSet bounceSet = new AnimatorSet();
                bounceSet.playTogether(scaleX, scaleY);
                bounceSet.setDuration(300);
                // The overshoot interpolator makes the 0.95→1.05 pulse spring slightly past its
                // keyframes.
                bounceSet.setInterpolator(new OvershootInterpolator(1.5f));
                bounceSet.start();
                
                navigateToIQTest();
            });
        }
        
        // Submit IQ Score Button Click
        if (submitIQScoreButton != null) {
            submitIQScoreButton.setOnClickListener(v -> {
                // Modern animation for test buttons
                ObjectAnimator scaleX = ObjectAnimator.ofFloat(submitIQScoreButton, "scaleX", 1f, 0.95f, 1.05f, 1f);
                ObjectAnimator scaleY = ObjectAnimator.ofFloat(submitIQScoreButton, "scaleY", 1f, 0.95f, 1.05f, 1f);
                
                AnimatorSet bounceSet = new AnimatorSet();
                bounceSet.playTogether(scaleX, scaleY);
                bounceSet.setDuration(300);
                bounceSet.setInterpolator(new OvershootInterpolator(1.5f));
                bounceSet.start();
                
                navigateToSubmitIQScore();
            });
        }
    }
    
    /**
     * Tapping the birth-date field opens the Persian date picker.
     */
    private void setupBirthDatePicker() {
        birthDateEditText.setOnClickListener(v -> showPersianDatePicker());
    }
    
    /**
     * Shows PersianDatePickerDialog and writes a chosen date as zero-padded year/month/day, e.g.
     * 1380, 5, 9 becomes 1380/05/09. calculateAndDisplayAge and saveProfile split on '/' in that
     * form. Any exception while building or showing the dialog is logged, and the field stays
     * unchanged.
     */
    private void showPersianDatePicker() {
        try {
            PersianDatePickerDialog datePickerDialog = new PersianDatePickerDialog(this, new PersianDatePickerDialog.OnDateSetListener() {
                @Override
                public void onDateSet(int year, int month, int day) {
                    String persianDate = String.format("%04d/%02d/%02d", year, month, day);
                    birthDateEditText.setText(persianDate);
                    // Clear any previous error for birth date when a value is selected
                    clearInputError(birthDateInputLayout);
                    
                    // Recalculate age immediately when date changes
                    calculateAndDisplayAge();
                }
            });
            datePickerDialog.show();
        } catch (Exception e) {
            android.util.Log.e("ProfileActivity", "Error showing date picker: " + e.getMessage());
        }
    }
    
    /**
     * Builds the height list: index 0 is the placeholder and index i holds 79 + i cm, so 80 cm
     * sits at 1 and 220 cm at 141, 142 entries in all. updateProfileUI relies on this mapping.
     */
    private void setupHeightSpinner() {
        try {
            // Create list with placeholder + heights from 80 to 220 cm
            java.util.List<String> heights = new java.util.ArrayList<>();
            heights.add("انتخاب قد");
            for (int i = 80; i <= 220; i++) {
                heights.add(i + " سانتی‌متر");
            }
            
            // Use custom adapter
            com.example.tarbiatbadani.CustomSpinnerAdapter adapter = new com.example.tarbiatbadani.CustomSpinnerAdapter(this, R.layout.spinner_item_fixed, heights);
            // The order of the list is what the index arithmetic elsewhere depends on; the adapter
            // only renders it.
            heightSpinner.setAdapter(adapter);
            
            // Default: placeholder shown
            heightSpinner.setSelection(SPINNER_PLACEHOLDER_INDEX);
            
            // Set listener for real-time BMI calculation and error clearing
            heightSpinner.setOnItemSelectedListener(new android.widget.AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(android.widget.AdapterView<?> parent, android.view.View view, int position, long id) {
                    // Choosing a real entry removes the error left by validation. The BMI is
                    // recomputed for every selection, placeholder included, so going back to the
                    // placeholder resets the chart.
                    if (position > SPINNER_PLACEHOLDER_INDEX) {
                        clearInputError(heightInputLayout);
                    }
                    calculateBMI();
                }
                
                @Override
                public void onNothingSelected(android.widget.AdapterView<?> parent) {}
            });
            
            android.util.Log.d("ProfileActivity", "Height spinner setup completed with " + heights.size() + " items");
        } catch (Exception e) {
            android.util.Log.e("ProfileActivity", "Error setting up height spinner: " + e.getMessage());
        }
    }
    
    /**
     * Fills the education list with five levels in the order used by the arrays in
     * loadAdditionalInfoFromData and the mapping in getEducationLevel. There is no placeholder
     * entry, so once the adapter is set some level is selected.
     */
    private void setupEducationLevelSpinner() {
        try {
            java.util.List<String> educationLevels = new java.util.ArrayList<>();
            educationLevels.add("بی‌سواد");
            educationLevels.add("ابتدایی");
            educationLevels.add("دبیرستان");
            educationLevels.add("دیپلم");
            educationLevels.add("دانشگاه");
            
            // Use custom adapter
            com.example.tarbiatbadani.CustomSpinnerAdapter adapter = new com.example.tarbiatbadani.CustomSpinnerAdapter(this, R.layout.spinner_item_fixed, educationLevels);
            educationLevelSpinner.setAdapter(adapter);
        } catch (Exception e) {
            android.util.Log.e("ProfileActivity", "Error setting up education level spinner: " + e.getMessage());
        }
    }
    
    /**
     * Builds the weight list the same way: index 0 is the placeholder and index i holds 14 + i kg,
     * from 15 kg at 1 up to 150 kg at 136, 137 entries.
     */
    private void setupWeightSpinner() {
        try {
            // Create list with placeholder + weights from 15 to 150 kg
            java.util.List<String> weights = new java.util.ArrayList<>();
            weights.add("انتخاب وزن");
            for (int i = 15; i <= 150; i++) {
                weights.add(i + " کیلوگرم");
            }
            
            // Use custom adapter
            com.example.tarbiatbadani.CustomSpinnerAdapter adapter = new com.example.tarbiatbadani.CustomSpinnerAdapter(this, R.layout.spinner_item_fixed, weights);
            weightSpinner.setAdapter(adapter);

            // Default: placeholder shown
            weightSpinner.setSelection(SPINNER_PLACEHOLDER_INDEX);
            
            // Set listener for real-time BMI calculation and error clearing
            weightSpinner.setOnItemSelectedListener(new android.widget.AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(android.widget.AdapterView<?> parent, android.view.View view, int position, long id) {
                    if (position > SPINNER_PLACEHOLDER_INDEX) {
                        clearInputError(weightInputLayout);
                    }
                    calculateBMI();
                }
                
                @Override
                public void onNothingSelected(android.widget.AdapterView<?> parent) {}
            });
            
            android.util.Log.d("ProfileActivity", "Weight spinner setup completed with " + weights.size() + " items");
        } catch (Exception e) {
            android.util.Log.e("ProfileActivity", "Error setting up weight spinner: " + e.getMessage());
        }
    }
    
    /**
     * Runs one BMI pass at startup. With both spinners on the placeholder, this shows the prompt
     * text and the plain bar.
     */
    private void setupBMICalculation() {
        // BMI will be calculated when spinners are changed
        // Initial calculation
        calculateBMI();
    }
    
    /**
     * Derives whole years of age from the Persian birth date in the field and today's Persian date
     * from PersianCalendar. Empty input shows a prompt, a value that does not split into three
     * parts shows an invalid-date text, and a parse failure shows an error text.
     */
    private void calculateAndDisplayAge() {
        try {
            String birthDateStr = birthDateEditText.getText().toString().trim();
            
            if (TextUtils.isEmpty(birthDateStr)) {
                ageEditText.setText("تاریخ تولد را وارد کنید");
                return;
            }
            
            // Parse Persian date (format: YYYY/MM/DD)
            String[] parts = birthDateStr.split("/");
            if (parts.length == 3) {
                int birthYear = Integer.parseInt(parts[0]);
                int birthMonth = Integer.parseInt(parts[1]);
                int birthDay = Integer.parseInt(parts[2]);
                
                // Get current Persian date
                PersianCalendar.PersianDate currentPersianDate = PersianCalendar.getCurrentPersianDate();
                int currentYear = currentPersianDate.year;
                int currentMonth = currentPersianDate.month;
                int currentDay = currentPersianDate.day;
                
                // Calculate age
                int age = currentYear - birthYear;
                
                // Check if birthday hasn't occurred this year yet
                if (birthMonth > currentMonth || (birthMonth == currentMonth && birthDay > currentDay)) {
                    // Example: born 1380/05/10 and today 1403/03/15 gives 1403 − 1380 = 23. Month
                    // 5 comes after month 3, so the birthday is still ahead and the age becomes
                    // 22.
                    age--;
                }
                
                // Display age, never negative
                ageEditText.setText(String.valueOf(Math.max(0, age)) + " سال");
                
                android.util.Log.d("ProfileActivity", "Calculated age: " + age + " years from birth date: " + birthDateStr);
            } else {
                ageEditText.setText("تاریخ نامعتبر");
            }
        } catch (Exception e) {
            android.util.Log.e("ProfileActivity", "Error calculating age: " + e.getMessage());
            ageEditText.setText("خطا در محاسبه");
        }
    }
    
    /**
     * Strips every character except digits and dots, so "170" followed by a unit word parses to
     * 170.0. Text with no digits fails to parse and returns 0.0, which callers treat as missing.
     */
    private double extractNumericValue(String valueStr) {
        try {
            // Extract only the numeric part from strings like "170 سانتی‌متر" or "70 کیلوگرم"
            String numericPart = valueStr.replaceAll("[^0-9.]", "");
            return Double.parseDouble(numericPart);
        } catch (Exception e) {
            android.util.Log.e("ProfileActivity", "Error extracting numeric value from: " + valueStr);
            return 0.0;
        }
    }
    
    /**
     * Recomputes BMI from the two list selections and updates the value, the coloured status text,
     * the description and the range bar. Either list on its placeholder shows the prompt and plain
     * bar; a value that parses to 0 shows the must-be-positive message.
     */
    private void calculateBMI() {
        // Ensure a real item (not the placeholder) is selected
        if (heightSpinner.getSelectedItemPosition() <= SPINNER_PLACEHOLDER_INDEX ||
            weightSpinner.getSelectedItemPosition() <= SPINNER_PLACEHOLDER_INDEX) {
            bmiValueTextView.setText("--");
            bmiStatusTextView.setText("لطفاً قد و وزن خود را وارد کنید");
            bmiStatusTextView.setTextColor(getResources().getColor(R.color.text_secondary));
            bmiDescriptionTextView.setVisibility(View.GONE);
            hideBMIRangeBar();
            return;
        }

        String heightStr = heightSpinner.getSelectedItem().toString();
        String weightStr = weightSpinner.getSelectedItem().toString();
        
        try {
            // Extract numeric values from strings like "170 سانتی‌متر" or "70 کیلوگرم"
            double height = extractNumericValue(heightStr); // cm
            double weight = extractNumericValue(weightStr); // kg
            
            android.util.Log.d("ProfileActivity", "Extracted values - Height: " + height + "cm, Weight: " + weight + "kg");
            
            if (height > 0 && weight > 0) {
                // BMI = kg / m². Example: 170 cm and 70 kg give 70 / 1.7² = 70 / 2.89 ≈ 24.22,
                // rounded to 24.2, which falls in the normal band.
                double heightMeters = height / 100.0;
                double bmi = weight / (heightMeters * heightMeters);
                // Round to 1 decimal place
                bmi = Math.round(bmi * 10.0) / 10.0;
                
                // Display BMI
                bmiValueTextView.setText(String.valueOf(bmi));
                
                // Update status and description based on BMI
                String status;
                String description;
                int statusColor;
                
                // Bands are tested on the rounded value, so 24.96 becomes 25.0 and is classed as
                // overweight, not normal.
                if (bmi < 18.5) {
                    status = "کم‌وزن";
                    description = "وزن شما کمتر از حد طبیعی است. بهتر است با پزشک مشورت کنید.";
                    statusColor = getResources().getColor(R.color.primary_blue);
                } else if (bmi >= 18.5 && bmi < 25) {
                    status = "طبیعی";
                    description = "وزن شما در محدوده طبیعی است. عالی!";
                    statusColor = getResources().getColor(R.color.success_green);
                } else if (bmi >= 25 && bmi < 30) {
                    status = "اضافه وزن";
                    description = "وزن شما کمی بیشتر از حد طبیعی است. ورزش منظم توصیه می‌شود.";
                    statusColor = getResources().getColor(R.color.accent_orange);
                } else {
                    status = "چاقی";
                    description = "وزن شما بیشتر از حد طبیعی است. بهتر است با پزشک مشورت کنید.";
                    statusColor = getResources().getColor(R.color.error_red);
                }
                
                // Display status and description
                bmiStatusTextView.setText(status);
                bmiStatusTextView.setTextColor(statusColor);
                bmiDescriptionTextView.setText(description);
                bmiDescriptionTextView.setVisibility(View.VISIBLE);
                
                // Update BMI range bar
                updateBMIRangeBar(bmi);
            } else {
                bmiValueTextView.setText("--");
                bmiStatusTextView.setText("قد و وزن باید بزرگتر از صفر باشد");
                bmiStatusTextView.setTextColor(getResources().getColor(R.color.error_red));
                bmiDescriptionTextView.setVisibility(View.GONE);
                hideBMIRangeBar();
            }
        } catch (NumberFormatException e) {
            bmiValueTextView.setText("--");
            bmiStatusTextView.setText("لطفاً اعداد معتبر وارد کنید");
            bmiStatusTextView.setTextColor(getResources().getColor(R.color.error_red));
            bmiDescriptionTextView.setVisibility(View.GONE);
            hideBMIRangeBar();
        }
    }
    
    /**
     * Shows the four segments at equal width and moves the indicator to the BMI's spot. The band
     * edges 18.5, 25 and 30 each sit at a quarter mark, so the scale is piecewise linear: 18.5
     * units in the first quarter, 6.5 in the second, 5 in the third and 10 (30 to 40) in the last.
     * The bar's parent must be a RelativeLayout, since the layout params are cast to that type.
     */
    private void updateBMIRangeBar(double bmi) {
        // Show all chart segments
        bmiRangeBackground.setVisibility(View.GONE);
        bmiUnderweightRange.setVisibility(View.VISIBLE);
        bmiNormalRange.setVisibility(View.VISIBLE);
        bmiOverweightRange.setVisibility(View.VISIBLE);
        bmiObeseRange.setVisibility(View.VISIBLE);
        bmiIndicator.setVisibility(View.VISIBLE);
        
        // Get the parent layout dimensions
        RelativeLayout parentLayout = (RelativeLayout) bmiRangeBackground.getParent();
        
        // Use post to wait for layout to be ready
        int barWidth = parentLayout.getWidth();
        // Before the first layout pass the parent reports width 0. The call then reposts itself to
        // run after layout and stops here, so segment widths are not computed from a zero width.
        if (barWidth == 0) {
            parentLayout.post(() -> updateBMIRangeBar(bmi));
            return;
        }
        
        // Divide into 4 equal segments (25% each)
        int segmentWidth = barWidth / 4;
        
        // Set Underweight segment (0-25%)
        RelativeLayout.LayoutParams underweightParams = (RelativeLayout.LayoutParams) bmiUnderweightRange.getLayoutParams();
        underweightParams.width = segmentWidth;
        bmiUnderweightRange.setLayoutParams(underweightParams);
        
        // Set Normal segment (25-50%)
        RelativeLayout.LayoutParams normalParams = (RelativeLayout.LayoutParams) bmiNormalRange.getLayoutParams();
        normalParams.width = segmentWidth;
        bmiNormalRange.setLayoutParams(normalParams);
        
        // Set Overweight segment (50-75%)
        RelativeLayout.LayoutParams overweightParams = (RelativeLayout.LayoutParams) bmiOverweightRange.getLayoutParams();
        overweightParams.width = segmentWidth;
        bmiOverweightRange.setLayoutParams(overweightParams);
        
        // Set Obese segment (75-100%)
        RelativeLayout.LayoutParams obeseParams = (RelativeLayout.LayoutParams) bmiObeseRange.getLayoutParams();
        obeseParams.width = segmentWidth;
        bmiObeseRange.setLayoutParams(obeseParams);
        
        // Calculate indicator position based on BMI value
        double position = 0;
        // Example with a 400 px bar (segment 100 px): BMI 24.2 gives 100 + (24.2 − 18.5) / 6.5 ×
        // 100 ≈ 187.7 px. BMI 45 is capped at 40 and lands at 400 px, the right end.
        if (bmi < 18.5) {
            // Underweight segment (0-18.5 BMI -> 0-25% of chart)
            position = (bmi / 18.5) * segmentWidth;
        } else if (bmi < 25) {
            // Normal segment (18.5-25 BMI -> 25-50% of chart)
            position = segmentWidth + ((bmi - 18.5) / 6.5) * segmentWidth;
        } else if (bmi < 30) {
            // Overweight segment (25-30 BMI -> 50-75% of chart)
            position = segmentWidth * 2 + ((bmi - 25) / 5.0) * segmentWidth;
        } else {
            // Obese segment (30+ BMI -> 75-100% of chart)
            // Cap at reasonable BMI of 40 for display purposes
            double cappedBmi = Math.min(bmi, 40.0);
            position = segmentWidth * 3 + ((cappedBmi - 30) / 10.0) * segmentWidth;
        }

        // Update indicator position smoothly
        RelativeLayout.LayoutParams indicatorParams = (RelativeLayout.LayoutParams) bmiIndicator.getLayoutParams();
        indicatorParams.addRule(RelativeLayout.ALIGN_PARENT_START);
        // The margin is the computed position minus 6 px, truncated to an int; with the example
        // above the indicator starts 181 px from the start edge.
        indicatorParams.setMarginStart((int) (position - 6));
        bmiIndicator.setLayoutParams(indicatorParams);
        
        android.util.Log.d("ProfileActivity", "BMI Chart - BMI: " + bmi + ", Position: " + position + ", BarWidth: " + barWidth + ", SegmentWidth: " + segmentWidth);
    }
    
    /**
     * Opposite state of updateBMIRangeBar: only the plain background is shown, with the segments
     * and indicator gone. It is used whenever no valid BMI exists.
     */
    private void hideBMIRangeBar() {
        // Show only the background and hide all segments
        bmiRangeBackground.setVisibility(View.VISIBLE);
        bmiUnderweightRange.setVisibility(View.GONE);
        bmiNormalRange.setVisibility(View.GONE);
        bmiOverweightRange.setVisibility(View.GONE);
        bmiObeseRange.setVisibility(View.GONE);
        bmiIndicator.setVisibility(View.GONE);
    }
    
    /**
     * Chooses the identifier, preferring a non-empty username extra over the one
     * UserIdentifierHelper saved, shows it as the name and starts the server load. With neither, a
     * placeholder name and an error toast appear and nothing is fetched; currentIdentifier stays
     * empty, so saving is refused.
     */
    private void loadUserData() {
        // Get username from intent or saved identifier
        String username = getIntent().getStringExtra("username");
        
        // Also try to get from UserIdentifierHelper if no intent extra
        String savedIdentifier = UserIdentifierHelper.getIdentifier(this);
        
        // Use intent extra first, then saved identifier
        currentIdentifier = (username != null && !username.isEmpty()) ? username : savedIdentifier;
        
        if (currentIdentifier != null && !currentIdentifier.isEmpty()) {
            userNameTextView.setText(currentIdentifier);
            // Load profile from server
            loadProfileFromServer(currentIdentifier);
        } else {
            userNameTextView.setText("کاربر تست");
            showError("نام کاربری یافت نشد");
        }
    }
    
    /**
     * Fetches the profile on a new thread with a GET carrying the identifier as a query parameter.
     * A success status fills the screen. Any other status shows the server message (or a default)
     * and resets height, weight and gender, and any exception shows a connection error with the
     * same reset. Each path restores the button and overlay, and isRefreshing is cleared last.
     */
    private void loadProfileFromServer(String identifier) {
        // Show loading state with animation
        runOnUiThread(() -> {
            saveProfileButton.setText("در حال بارگذاری...");
            saveProfileButton.setEnabled(false);
            // Show loading overlay if available
            if (loadingContainer != null) {
                loadingContainer.setVisibility(View.VISIBLE);
            }
        });
        
        new Thread(() -> {
            HttpURLConnection conn = null;

            try {
                // Build absolute HTTPS URL
                Uri.Builder builder = new Uri.Builder()
                        .scheme("https")
                        .authority("profile-service.example")
                        .appendPath("api")
                        .appendPath("get_profile.php")
                        .appendQueryParameter("identifier", identifier);

                // Uri.Builder percent-encodes the identifier, so spaces or non-ASCII characters
                // reach the server intact.
                URL url = new URL(builder.build().toString());
                conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("GET");
                conn.setDoInput(true);
                // 15 s limits for connecting and for each read make a stalled server end in the
                // exception path instead of waiting without bound.
                conn.setConnectTimeout(15000);
                conn.setReadTimeout(15000);
                conn.setUseCaches(false);
                conn.setRequestProperty("Accept", "application/json");
                conn.setRequestProperty("User-Agent", "TarbiatBadani/1.0 (Android)");

                int responseCode = conn.getResponseCode();

                java.io.InputStream is = null;
                // A non-2xx reply is still read, from the error stream, since it may carry a JSON
                // status and message. A null stream is turned into an exception below.
                if (responseCode >= 200 && responseCode < 300) {
                    is = conn.getInputStream();
                } else {
                    is = conn.getErrorStream();
                }

                if (is != null) {
                    java.io.BufferedReader reader = new java.io.BufferedReader(
                            new java.io.InputStreamReader(is, "UTF-8")
                    );
                    StringBuilder sb = new StringBuilder();
                    String line;
                    // readLine drops the line breaks, which JSON parsing does not need.
                    while ((line = reader.readLine()) != null) {
                        sb.append(line);
                    }
                    reader.close();

                    String response = sb.toString();
                    android.util.Log.d("ProfileActivity", "Profile API Response: " + response);

                    // A body that is not JSON throws here and ends in the connection-error path.
                    JSONObject jsonResponse = new JSONObject(response);
                    String status = jsonResponse.optString("status", "");

                    // The status is compared case-insensitively, so "SUCCESS" also counts.
                    if ("success".equalsIgnoreCase(status)) {
                        // Unlike the opt calls, getJSONObject throws when a success reply has no
                        // profile object, which also ends in the exception path.
                        JSONObject profile = jsonResponse.getJSONObject("profile");

                        // optString returns the default when a key is absent. A JSON null can come
                        // through as the text "null", which is why the checks below map that text
                        // to empty.
                        String birthDate = profile.optString("birth_date", "");
                        // Missing numbers default to 0, which updateProfileUI treats as not set.
                        double heightCm = profile.optDouble("height_cm", 0);
                        double weightKg = profile.optDouble("weight_kg", 0);
                        // Gender defaults to "unknown", which updateProfileUI matches to neither
                        // button.
                        String gender = profile.optString("gender", "unknown");
                        double bmi = profile.optDouble("bmi", 0);
                        String medicalConditions = profile.optString("medical_conditions", "");
                        String medicalNotes = profile.optString("medical_notes", "");
                        String iqScore = profile.optString("iq_score", "");
                        String iqScoreDate = profile.optString("iq_score_date", "");
                        // Additional info fields
                        String maritalStatus = profile.optString("marital_status", "");
                        String educationLevel = profile.optString("education_level", "");
                        String residenceType = profile.optString("residence_type", "");
                        String occupation = profile.optString("occupation", "");
                        String familyMembers = profile.optString("family_members", "");
                        String economicStatus = profile.optString("economic_status", "");
                        String exerciseDays = profile.optString("exercise_days_per_week", "");
                        String preferredActivities = profile.optString("preferred_activities", "");
                        String otherActivity = profile.optString("other_activity", "");
                        String currentActivityLevel = profile.optString("current_activity_level", "");
                        
                        // Filter out "null" string values
                        if ("null".equalsIgnoreCase(medicalConditions) || medicalConditions == null) {
                            medicalConditions = "";
                        }
                        if ("null".equalsIgnoreCase(medicalNotes) || medicalNotes == null) {
                            medicalNotes = "";
                        }
                        if ("null".equalsIgnoreCase(iqScore) || iqScore == null) {
                            iqScore = "";
                        }
                        if ("null".equalsIgnoreCase(iqScoreDate) || iqScoreDate == null) {
                            iqScoreDate = "";
                        }
                        if ("null".equalsIgnoreCase(maritalStatus) || maritalStatus == null) {
                            maritalStatus = "";
                        }
                        if ("null".equalsIgnoreCase(educationLevel) || educationLevel == null) {
                            educationLevel = "";
                        }
                        if ("null".equalsIgnoreCase(residenceType) || residenceType == null) {
                            residenceType = "";
                        }
                        if ("null".equalsIgnoreCase(occupation) || occupation == null) {
                            occupation = "";
                        }
                        if ("null".equalsIgnoreCase(familyMembers) || familyMembers == null) {
                            familyMembers = "";
                        }
                        if ("null".equalsIgnoreCase(economicStatus) || economicStatus == null) {
                            economicStatus = "";
                        }
                        if ("null".equalsIgnoreCase(exerciseDays) || exerciseDays == null) {
                            exerciseDays = "";
                        }
                        if ("null".equalsIgnoreCase(preferredActivities) || preferredActivities == null) {
                            preferredActivities = "";
                        }
                        if ("null".equalsIgnoreCase(otherActivity) || otherActivity == null) {
                            otherActivity = "";
                        }
                        if ("null".equalsIgnoreCase(currentActivityLevel) || currentActivityLevel == null) {
                            currentActivityLevel = "";
                        }

                        // Final copies for use inside the lambda
                        final String finalMedicalConditions = medicalConditions;
                        final String finalMedicalNotes = medicalNotes;
                        final String finalIqScore = iqScore;
                        final String finalIqScoreDate = iqScoreDate;
                        final String finalMaritalStatus = maritalStatus;
                        final String finalEducationLevel = educationLevel;
                        final String finalResidenceType = residenceType;
                        final String finalOccupation = occupation;
                        final String finalFamilyMembers = familyMembers;
                        final String finalEconomicStatus = economicStatus;
                        final String finalExerciseDays = exerciseDays;
                        final String finalPreferredActivities = preferredActivities;
                        final String finalOtherActivity = otherActivity;
                        final String finalCurrentActivityLevel = currentActivityLevel;
                        // The name shown falls back to the requested identifier when the profile
                        // has no username.
                        final String finalUsername = profile.optString("username", identifier);

                        // Cache profile completion status
                        ProfileCompletionHelper.cacheFromProfile(this, profile);

                        // Save the birth date in SharedPreferences
                        if (!birthDate.isEmpty() && !birthDate.equals("0000-00-00") && !birthDate.equals("null")) {
                            // Only a real date is cached: empty text, the all-zero date and "null"
                            // are skipped. The date is stored under birth_date in login_prefs, in
                            // the server's YYYY-MM-DD form.
                            android.content.SharedPreferences prefs = getSharedPreferences("login_prefs", MODE_PRIVATE);
                            android.content.SharedPreferences.Editor editor = prefs.edit();
                            editor.putString("birth_date", birthDate);
                            editor.apply();
                        }

                        // UI update in main thread
                        runOnUiThread(() -> {
                            // Runs on the main thread. The button is re-enabled only after every
                            // section has been filled.
                            userNameTextView.setText(finalUsername);
                            updateProfileUI(birthDate, heightCm, weightKg, gender, bmi);
                            loadMedicalHistoryFromData(finalMedicalConditions, finalMedicalNotes);
                            showIQScore(finalIqScore, finalIqScoreDate);
                            // Load additional info
                            loadAdditionalInfoFromData(finalMaritalStatus, finalEducationLevel, finalResidenceType, 
                                finalOccupation, finalFamilyMembers, finalEconomicStatus, finalExerciseDays, 
                                finalPreferredActivities, finalOtherActivity, finalCurrentActivityLevel);
                            // Modern button state update
                            saveProfileButton.setText("ذخیره پروفایل");
                            saveProfileButton.setEnabled(true);
                            // Hide loading overlay
                            if (loadingContainer != null) {
                                loadingContainer.setVisibility(View.GONE);
                            }
                        });

                    } else {
                        String message = jsonResponse.optString("message", "خطا در دریافت پروفایل");
                        runOnUiThread(() -> {
                            showError(message);
                            // A non-success status resets height, weight and gender. The birth
                            // date and the other sections keep whatever they showed.
                            setDefaultValues(); // No data → default values
                            saveProfileButton.setText("ذخیره پروفایل");
                            saveProfileButton.setEnabled(true);
                            // Hide loading overlay
                            if (loadingContainer != null) {
                                loadingContainer.setVisibility(View.GONE);
                            }
                        });
                    }
                } else {
                    // A missing stream is raised as an exception so it takes the same
                    // connection-error path as a network failure.
                    throw new Exception("No response from server");
                }

            } catch (Exception e) {
                android.util.Log.e("ProfileActivity", "Error loading profile: " + e.getMessage());
                e.printStackTrace();
                runOnUiThread(() -> {
                    showError("خطا در اتصال به سرور");
                    setDefaultValues(); // Default value during failure
                    saveProfileButton.setText("ذخیره پروفایل");
                    saveProfileButton.setEnabled(true);
                    // Hide loading overlay
                    if (loadingContainer != null) {
                        loadingContainer.setVisibility(View.GONE);
                    }
                });
            } finally {
                // The flag is cleared through runOnUiThread because the touch listener reads it on
                // the main thread. It is reset on every outcome, so one failed refresh does not
                // block the next.
                if (conn != null) {
                    conn.disconnect();
                }
                // Reset refresh flag
                runOnUiThread(() -> isRefreshing = false);
            }
        }).start();
    }

    
    /**
     * Writes server values into the views. The birth date is converted from Gregorian YYYY-MM-DD
     * to the Persian field format and the age refreshed; height and weight select list entries;
     * gender checks a radio button. Zero, missing or unknown values leave the matching view
     * unchanged. Any exception is logged, and the rest of the update is skipped.
     */
    private void updateProfileUI(String birthDate, double heightCm, double weightKg, String gender, double bmi) {
        try {
            // Update birth date
            if (birthDate != null && !birthDate.isEmpty() && !birthDate.equals("0000-00-00")) {
                String persianDate = convertGregorianToPersian(birthDate);
                if (persianDate != null && !persianDate.isEmpty()) {
                    birthDateEditText.setText(persianDate);
                    calculateAndDisplayAge();
                }
            }
            
            // Update height – validate with ProfileCompletionHelper; the spinner covers 80..220 cm
            if (heightCm > 0 && ProfileCompletionHelper.isValidHeight(heightCm)) {
                // Example: 170 cm gives 170 − 80 + 1 = 91, the 170 cm entry. The cast truncates,
                // so 170.9 also selects 170. The bound check drops indexes outside the list, such
                // as 230 cm giving 151 against 142 entries.
                int heightIndex = (int)heightCm - 80 + 1; // +1 for placeholder
                if (heightIndex > SPINNER_PLACEHOLDER_INDEX && heightIndex < heightSpinner.getCount()) {
                    heightSpinner.setSelection(heightIndex);
                }
            }
            
            // Update weight – validate with ProfileCompletionHelper; the spinner covers 15..150 kg
            if (weightKg > 0 && ProfileCompletionHelper.isValidWeight(weightKg)) {
                // Example: 70 kg gives 70 − 15 + 1 = 56. The list holds 137 entries, so 151 kg
                // (index 137) is dropped by the bound check.
                int weightIndex = (int)weightKg - 15 + 1; // +1 for placeholder
                if (weightIndex > SPINNER_PLACEHOLDER_INDEX && weightIndex < weightSpinner.getCount()) {
                    weightSpinner.setSelection(weightIndex);
                }
            }
            
            // Update gender
            if ("male".equalsIgnoreCase(gender) || "مرد".equals(gender)) {
                // Accepts the English codes in any letter case or the Persian words; any other
                // value leaves the current choice untouched.
                genderRadioGroup.check(R.id.maleRadioButton);
            } else if ("female".equalsIgnoreCase(gender) || "زن".equals(gender)) {
                genderRadioGroup.check(R.id.femaleRadioButton);
            }
            
            // BMI: if both height and weight are available, calculate and display ourselves.
            // Otherwise, fall back to BMI from server.
            if (heightCm > 0 && weightKg > 0) {
                // Any setSelection above has already moved the lists, so calculateBMI reads the
                // new values; the lists' own listeners run it again when they fire.
                calculateBMI();
            } else if (bmi > 0) {
                // Used only when height or weight is missing but the server sent a BMI. The value
                // is rounded to one decimal, and the bands match calculateBMI.
                bmiValueTextView.setText(String.valueOf(Math.round(bmi * 10.0) / 10.0));
                updateBMIRangeBar(bmi);
                
                // Update BMI status and description based on value
                String status;
                String description;
                int statusColor;
                
                if (bmi < 18.5) {
                    status = "کم‌وزن";
                    description = "وزن شما کمتر از حد طبیعی است. بهتر است با پزشک مشورت کنید.";
                    statusColor = getResources().getColor(R.color.primary_blue);
                } else if (bmi >= 18.5 && bmi < 25) {
                    status = "طبیعی";
                    description = "وزن شما در محدوده طبیعی است. عالی!";
                    statusColor = getResources().getColor(R.color.success_green);
                } else if (bmi >= 25 && bmi < 30) {
                    status = "اضافه وزن";
                    description = "وزن شما کمی بیشتر از حد طبیعی است. ورزش منظم توصیه می‌شود.";
                    statusColor = getResources().getColor(R.color.accent_orange);
                } else {
                    status = "چاقی";
                    description = "وزن شما بیشتر از حد طبیعی است. بهتر است با پزشک مشورت کنید.";
                    statusColor = getResources().getColor(R.color.error_red);
                }
                
                bmiStatusTextView.setText(status);
                bmiStatusTextView.setTextColor(statusColor);
                bmiDescriptionTextView.setText(description);
                bmiDescriptionTextView.setVisibility(android.view.View.VISIBLE);
            }
            
            android.util.Log.d("ProfileActivity", "Profile UI updated successfully");
        } catch (Exception e) {
            android.util.Log.e("ProfileActivity", "Error updating profile UI: " + e.getMessage());
            e.printStackTrace();
        }
    }
    
    /**
     * Turns a YYYY-MM-DD Gregorian string into a zero-padded Persian yyyy/MM/dd string through the
     * integer converter. Returns null when the text does not split into three parts or a part is
     * not a number; updateProfileUI then keeps the old date.
     */
    private String convertGregorianToPersian(String gregorianDate) {
        try {
            // Expects YYYY-MM-DD
            String[] parts = gregorianDate.split("-");
            if (parts.length == 3) {
                int gy = Integer.parseInt(parts[0]);
                int gm = Integer.parseInt(parts[1]);
                int gd = Integer.parseInt(parts[2]);
                
                int[] persianDate = convertGregorianToPersian(gy, gm, gd);
                // Locale.US keeps the digits ASCII whatever the device locale.
                return String.format(java.util.Locale.US, "%04d/%02d/%02d", persianDate[0], persianDate[1], persianDate[2]);
            }
        } catch (Exception e) {
            android.util.Log.e("ProfileActivity", "Error converting date: " + e.getMessage());
        }
        return null;
    }
    
    /**
     * Converts the IQ test date for display. Either '-' or '/' may separate the parts, and the
     * parts are always read as a Gregorian date. Anything it cannot convert is returned unchanged,
     * so the caller still has text to show.
     */
    private String convertIQDateToPersian(String dateString) {
        try {
            // Accepts YYYY-MM-DD or YYYY/MM/DD
            String[] parts = dateString.split("[-/]");
            if (parts.length == 3) {
                int gy = Integer.parseInt(parts[0]);
                int gm = Integer.parseInt(parts[1]);
                int gd = Integer.parseInt(parts[2]);
                
                // Convert to Persian
                int[] persianDate = convertGregorianToPersian(gy, gm, gd);
                return String.format(java.util.Locale.US, "%04d/%02d/%02d", persianDate[0], persianDate[1], persianDate[2]);
            }
            return dateString; // Return as-is if format is unexpected
        } catch (Exception e) {
            android.util.Log.e("ProfileActivity", "Error converting IQ date: " + e.getMessage());
            return dateString; // Return as-is on error
        }
    }
    
    /**
     * Integer Gregorian-to-Persian conversion: counts days since 1 January 1600, shifts to a
     * Persian day count, then peels off 33-year cycles, 4-year blocks and single years before
     * walking the month lengths. Returns {year, month, day}, both 1-based. Example: 2024-03-20
     * gives day 154942 and Persian day 154863, which is 12 cycles plus 10227 days, exactly 7
     * four-year blocks. That makes 979 + 396 + 28 = 1403 with 0 days left: 1403/01/01.
     */
    static int[] convertGregorianToPersian(int gy, int gm, int gd) {
        // February is listed with 28 days; the extra leap day is added separately below.
        int[] g_days_in_month = {31, 28, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31};
        // Six months of 31 days, five of 30 and a last month of 29. The month loop stops at the
        // twelfth month, so a leap year can still produce its 30th day.
        int[] j_days_in_month = {31, 31, 31, 31, 31, 31, 30, 30, 30, 30, 30, 29};
        
        // Offsetting by 1600, a multiple of 400, keeps the leap-year tests below valid on the
        // shifted year, and month and day become 0-based.
        gy -= 1600;
        gm -= 1;
        gd -= 1;
        
        // Days in the whole years before the shifted year, adding one per leap year with 1600
        // itself counted as leap. Example: gy = 1 (1601) gives 365 + 1 − 1 + 1 = 366.
        int g_day_no = 365 * gy + (gy + 3) / 4 - (gy + 99) / 100 + (gy + 399) / 400;
        for (int i = 0; i < gm; i++) {
            g_day_no += g_days_in_month[i];
        }
        // The leap day counts only once February is complete, that is from March onward (0-based
        // month above 1).
        if (gm > 1 && ((gy % 4 == 0 && gy % 100 != 0) || (gy % 400 == 0))) {
            g_day_no += 1;
        }
        g_day_no += gd;
        
        // The Persian day count starts 79 days after 1 January 1600.
        int j_day_no = g_day_no - 79;
        // 12053 = 33 × 365 + 8 days, one 33-year cycle with eight leap years.
        int j_np = j_day_no / 12053;
        j_day_no %= 12053;
        
        // 1461 = 4 × 365 + 1, a 4-year block whose first year is the 366-day one, as the next
        // check shows.
        int jy = 979 + 33 * j_np + 4 * (j_day_no / 1461);
        j_day_no %= 1461;
        
        // Past the 366-day first year, one day is removed and the rest is split into 365-day
        // years. A remainder of 366 gives one more year and day 0.
        if (j_day_no >= 366) {
            jy += (j_day_no - 1) / 365;
            j_day_no = (j_day_no - 1) % 365;
        }
        
        int jm = 0;
        while (jm < 11 && j_day_no >= j_days_in_month[jm]) {
            j_day_no -= j_days_in_month[jm];
            jm++;
        }
        int jd = j_day_no + 1;
        
        // Month and day are turned back into 1-based numbers.
        return new int[]{jy, jm + 1, jd};
    }
    
    /**
     * Puts height and weight back on their placeholders, clears gender and reruns calculateBMI so
     * the chart shows the prompt state. The birth date and the other sections are not touched.
     */
    private void setDefaultValues() {
        // Spinner
        heightSpinner.setSelection(SPINNER_PLACEHOLDER_INDEX);
        weightSpinner.setSelection(SPINNER_PLACEHOLDER_INDEX);
        genderRadioGroup.clearCheck();
        
        // Calculate default BMI
        calculateBMI();
    }
    
    /**
     * Inverse of convertGregorianToPersian. It builds a Persian day count with eight leap days per
     * 33 years and shifts it 79 days onto the 1600-based Gregorian count. It then splits off 400-,
     * 100- and 4-year blocks and single years, tracking the leap flag for February. Example:
     * 1403/01/01 gives Gregorian day 154942, which is one 400-year block (2000) with 8845 left,
     * then six 4-year blocks (2024) with 79 left. With leap true, 79 − 31 − 29 = 19, so the result
     * is 2024-03-20.
     */
    private int[] convertPersianToGregorian(int jy, int jm, int jd) {
        int g_day_no, j_day_no;
        int[] j_days_in_month = {31, 31, 31, 31, 31, 31, 30, 30, 30, 30, 30, 29};
        
        jy -= 979;
        jm -= 1;
        jd -= 1;
        
        // Leap days before the shifted year: eight per full 33-year cycle plus (y mod 33 + 3) / 4
        // for the partial cycle. For y = 424 that is 96 + 7 = 103.
        j_day_no = 365 * jy + jy / 33 * 8 + (jy % 33 + 3) / 4;
        for (int i = 0; i < jm; i++) {
            j_day_no += j_days_in_month[i];
        }
        
        j_day_no += jd;
        g_day_no = j_day_no + 79;
        
        // 146097 = 400 × 365 + 97, the days in a 400-year Gregorian cycle starting at 1600.
        int gy = 1600 + 400 * (g_day_no / 146097);
        g_day_no %= 146097;
        
        boolean leap = true;
        // Past the first century (36525 days, with 1600 leap), the day is shifted by one and split
        // into 36524-day centuries, which lack the century leap day. A remainder under 365 lies in
        // a century year that is not leap; otherwise a day is added back so the 4-year split below
        // lines up.
        if (g_day_no >= 36525) {
            g_day_no--;
            gy += 100 * (g_day_no / 36524);
            g_day_no %= 36524;
            
            if (g_day_no >= 365) {
                g_day_no++;
            } else {
                leap = false;
            }
        }
        
        // Blocks of 1461 days, each opening with its leap year.
        gy += 4 * (g_day_no / 1461);
        g_day_no %= 1461;
        
        // Past the leap year that opens the 4-year cycle
        if (g_day_no >= 366) {
            leap = false;
            g_day_no--;
            gy += g_day_no / 365;
            g_day_no %= 365;
        }
        
        int gm = 0;
        // February's length follows the leap flag worked out above.
        int[] g_days_in_month = {31, (leap ? 29 : 28), 31, 30, 31, 30, 31, 31, 30, 31, 30, 31};
        while (gm < 12 && g_day_no >= g_days_in_month[gm]) {
            g_day_no -= g_days_in_month[gm];
            gm++;
        }
        int gd = g_day_no + 1;
        
        return new int[]{gy, gm + 1, gd};
    }
    
    /**
     * Validates the form, gathers the fields and posts them to the update endpoint on a new
     * thread, then hands the outcome to showProfileSaveResult on the main thread. Returns early,
     * without contacting the server, when no usable identifier exists or validation fails.
     */
    private void saveProfile() {
        // The placeholder name that loadUserData shows when no identifier exists is rejected, as
        // are null and empty.
        if (currentIdentifier == null || currentIdentifier.isEmpty() || "کاربر تست".equals(currentIdentifier)) {
            showError("شناسه کاربر یافت نشد. لطفاً دوباره وارد شوید.");
            return;
        }

        // Hide any previous success message before new validation
        successTextView.setVisibility(View.GONE);

        // Real-time client-side profile completion validation
        if (!validateProfileBeforeSave()) {
            return;
        }

        // Get values from UI
        String birthDatePersian = birthDateEditText.getText().toString().trim();
        String heightStr = heightSpinner.getSelectedItem().toString();
        String weightStr = weightSpinner.getSelectedItem().toString();

        // Validation already guaranteed both lists are on real entries, so these are positive
        // numbers, e.g. 170.0 and 70.0.
        double heightCm = extractNumericValue(heightStr);
        double weightKg = extractNumericValue(weightStr);

        // Determine gender
        String gender = null;
        int selectedId = genderRadioGroup.getCheckedRadioButtonId();
        if (selectedId == R.id.maleRadioButton) {
            gender = "male";
        } else if (selectedId == R.id.femaleRadioButton) {
            gender = "female";
        }

        // Convert Persian date → Gregorian
        String birthDateGregorian = null;
        // Converts the field's yyyy/MM/dd Persian text back to Gregorian YYYY-MM-DD. A malformed
        // value leaves the date null, and it is omitted from the request.
        if (!TextUtils.isEmpty(birthDatePersian)) {
            try {
                String[] parts = birthDatePersian.split("/");
                if (parts.length == 3) {
                    int jy = Integer.parseInt(parts[0]);
                    int jm = Integer.parseInt(parts[1]);
                    int jd = Integer.parseInt(parts[2]);
                    int[] gDate = convertPersianToGregorian(jy, jm, jd);
                    birthDateGregorian = String.format(java.util.Locale.US, "%04d-%02d-%02d", gDate[0], gDate[1], gDate[2]);
                }
            } catch (Exception ignored) { }
        }

        // The client BMI is rounded to two decimals for sending, e.g. 24.2214 becomes 24.22, while
        // the screen shows one decimal.
        final double bmi = weightKg / Math.pow(heightCm / 100.0, 2.0);
        final String finalGender = gender;
        final String finalBirthDateGregorian = birthDateGregorian;
        final double bmiToSend = Math.round(bmi * 100.0) / 100.0;

        // Clear old field errors
        clearFieldErrors();

        // UI: loading state
        saveProfileButton.setText("در حال ذخیره...");
        saveProfileButton.setEnabled(false);
        if (loadingContainer != null) {
            loadingContainer.setVisibility(View.VISIBLE);
        }

        // Captured before the thread starts, so a later change to currentIdentifier, for example
        // by onResume, does not alter this request.
        final String identifierFinal = currentIdentifier;

        new Thread(() -> {
            HttpURLConnection conn = null;
            try {
                URL url = new URL("https://profile-service.example/api/update_profile.php");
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

                // Get medical history data
                String medicalConditions = getMedicalConditionsAsString();
                String notes = "";
                if (medicalNotesEditText != null) {
                    notes = medicalNotesEditText.getText().toString().trim();
                }
                
                // Get additional info data
                String maritalStatus = getMaritalStatus();
                String educationLevel = getEducationLevel();
                String residenceType = getResidenceType();
                String occupation = "";
                if (occupationEditText != null) {
                    occupation = occupationEditText.getText().toString().trim();
                }
                String familyMembers = "";
                if (familyMembersEditText != null) {
                    familyMembers = familyMembersEditText.getText().toString().trim();
                }
                String economicStatus = getEconomicStatus();
                String exerciseDays = getExerciseDays();
                String preferredActivities = getPreferredActivities();
                String otherActivity = "";
                // Free text for Other is sent only while its box is ticked.
                if (activityOther != null && activityOther.isChecked() && otherActivityEditText != null) {
                    otherActivity = otherActivityEditText.getText().toString().trim();
                }
                String currentActivityLevel = getCurrentActivityLevel();

                // Filter out "null" string values - don't send them to server
                if ("null".equalsIgnoreCase(notes)) {
                    notes = "";
                }
                if ("null".equalsIgnoreCase(medicalConditions)) {
                    medicalConditions = "";
                }
                if ("null".equalsIgnoreCase(occupation)) {
                    occupation = "";
                }
                if ("null".equalsIgnoreCase(familyMembers)) {
                    familyMembers = "";
                }
                if ("null".equalsIgnoreCase(otherActivity)) {
                    otherActivity = "";
                }

                // The builder has no scheme or host. It only percent-encodes the form fields into
                // a query string such as identifier=x&height_cm=170.0&weight_kg=70.0&bmi=24.22.
                Uri.Builder builder = new Uri.Builder()
                        .appendQueryParameter("identifier", identifierFinal)
                        .appendQueryParameter("height_cm", String.valueOf(heightCm))
                        .appendQueryParameter("weight_kg", String.valueOf(weightKg))
                        .appendQueryParameter("bmi", String.valueOf(bmiToSend));

                // Optional fields are left out entirely when empty rather than sent as empty
                // values.
                if (!TextUtils.isEmpty(finalGender)) {
                    // Optional - only include if user selected one
                    builder.appendQueryParameter("gender", finalGender);
                }
                if (!TextUtils.isEmpty(finalBirthDateGregorian)) {
                    builder.appendQueryParameter("birth_date", finalBirthDateGregorian);
                }
                // Add medical history - only if not empty (avoid sending "null" or empty strings)
                if (!TextUtils.isEmpty(medicalConditions)) {
                    builder.appendQueryParameter("medical_conditions", medicalConditions);
                }
                if (!TextUtils.isEmpty(notes)) {
                    builder.appendQueryParameter("medical_notes", notes);
                }
                // Add additional info - only if not empty
                if (!TextUtils.isEmpty(maritalStatus)) {
                    builder.appendQueryParameter("marital_status", maritalStatus);
                }
                if (!TextUtils.isEmpty(educationLevel)) {
                    builder.appendQueryParameter("education_level", educationLevel);
                }
                if (!TextUtils.isEmpty(residenceType)) {
                    builder.appendQueryParameter("residence_type", residenceType);
                }
                if (!TextUtils.isEmpty(occupation)) {
                    builder.appendQueryParameter("occupation", occupation);
                }
                if (!TextUtils.isEmpty(familyMembers)) {
                    builder.appendQueryParameter("family_members", familyMembers);
                }
                if (!TextUtils.isEmpty(economicStatus)) {
                    builder.appendQueryParameter("economic_status", economicStatus);
                }
                if (!TextUtils.isEmpty(exerciseDays)) {
                    builder.appendQueryParameter("exercise_days_per_week", exerciseDays);
                }
                if (!TextUtils.isEmpty(preferredActivities)) {
                    builder.appendQueryParameter("preferred_activities", preferredActivities);
                }
                if (!TextUtils.isEmpty(otherActivity)) {
                    builder.appendQueryParameter("other_activity", otherActivity);
                }
                if (!TextUtils.isEmpty(currentActivityLevel)) {
                    builder.appendQueryParameter("current_activity_level", currentActivityLevel);
                }

                // getEncodedQuery returns the encoded pairs without a leading '?', which is the
                // body format the Content-Type header declares.
                String postBody = builder.build().getEncodedQuery();

                // Writing to the output stream sends the request. The writer is flushed and closed
                // before the response code is read.
                OutputStream os = conn.getOutputStream();
                BufferedWriter writer = new BufferedWriter(
                        new OutputStreamWriter(os, "UTF-8")
                );
                writer.write(postBody);
                writer.flush();
                writer.close();
                os.close();

                // Non-2xx replies are read from the error stream so a server message can still be
                // shown.
                int responseCode = conn.getResponseCode();
                java.io.InputStream is;
                if (responseCode >= 200 && responseCode < 300) {
                    is = conn.getInputStream();
                } else {
                    is = conn.getErrorStream();
                }

                BufferedReader reader = new BufferedReader(
                        new InputStreamReader(is, "UTF-8")
                );
                StringBuilder sb = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) {
                    sb.append(line);
                }
                reader.close();

                String responseStr = sb.toString();
                // status and message stay null when the body is not JSON. serverBmi starts at the
                // value sent, so a reply without bmi keeps it.
                String status = null;
                String message = null;
                double serverBmi = bmiToSend;

                // Safe JSON parsing: if the response isn't JSON,
                // don't crash - set user-friendly error message.
                try {
                    JSONObject obj = new JSONObject(responseStr);
                    status = obj.optString("status", null);
                    message = obj.optString("message", null);
                    serverBmi = obj.optDouble("bmi", bmiToSend);
                } catch (org.json.JSONException parseEx) {
                    android.util.Log.e("ProfileActivity", "Save profile parse error. HTTP " + responseCode + " body: " + responseStr);
                    // Fallback messages for a non-JSON body: any 5xx gets a generic server error,
                    // otherwise a body of 1–199 characters is shown as-is. A longer or empty body
                    // leaves the message null.
                    if (responseCode >= 500) {
                        message = "خطای سرور. لطفاً بعداً تلاش کنید.";
                    } else if (responseStr != null && responseStr.length() > 0 && responseStr.length() < 200) {
                        message = responseStr;
                    }
                }

                final String finalMsg;
                // A 4xx or 5xx reply with no message gets a generic text carrying the HTTP code,
                // e.g. 404.
                if (message == null && responseCode >= 400) {
                    message = "خطا در سرور (کد " + responseCode + ")";
                }
                // Success needs both a 2xx code and status "success". Example: HTTP 200 with the
                // body "OK" fails to parse and leaves status null, so it is reported as a failure
                // showing "OK".
                final boolean success = responseCode >= 200 && responseCode < 300
                        && "success".equalsIgnoreCase(status);

                if (success) {
                    if (TextUtils.isEmpty(message)) {
                        finalMsg = "پروفایل با موفقیت به‌روزرسانی شد.";
                    } else {
                        finalMsg = message;
                    }
                } else {
                    if (TextUtils.isEmpty(message)) {
                        finalMsg = "خطا در ذخیره پروفایل";
                    } else {
                        finalMsg = message;
                    }
                }

                final double finalBmi = serverBmi;

                // The outcome values and this activity are passed to ProfileSaveResultRunnable,
                // which is posted to the main thread.
                runOnUiThread(new ProfileSaveResultRunnable(this, success, heightCm,
                        weightKg, finalBirthDateGregorian, finalMsg, finalBmi));

            } catch (Exception e) {
                // Network errors and any other exception in the worker end here, with a connection
                // error and the button and overlay restored.
                runOnUiThread(() -> {
                    showError("خطا در اتصال به سرور");
                    saveProfileButton.setText("ذخیره پروفایل");
                    saveProfileButton.setEnabled(true);
                    if (loadingContainer != null) {
                        loadingContainer.setVisibility(View.GONE);
                    }
                });
            } finally {
                // Disconnects on every outcome.
                if (conn != null) conn.disconnect();
            }
        }).start();
    }

    /** Shows the outcome of saveProfile on the main thread; run through ProfileSaveResultRunnable. */
    void showProfileSaveResult(boolean success, double finalHeightCm,
            double finalWeightKg, String finalBirthDateGregorian, String finalMsg, double finalBmi) {
        // A success updates the local completion cache, clears field errors, animates the header,
        // shows the success text and redraws the BMI value and bar from the server's BMI. A
        // failure shows a toast. Either way, the button and overlay are restored.
        if (success) {
            // Update local completion cache so that UI can update immediately.
            try {
                // Only height, weight and the birth date go into this partial profile. Any
                // exception while building or caching it is ignored, so the success message still
                // appears.
                JSONObject cached = new JSONObject();
                cached.put("height_cm", finalHeightCm);
                cached.put("weight_kg", finalWeightKg);
                if (finalBirthDateGregorian != null) {
                    cached.put("birth_date", finalBirthDateGregorian);
                }
                ProfileCompletionHelper.cacheFromProfile(this, cached);
            } catch (Exception ignored) { }

            // Clear any leftover field-level errors before showing success
            clearFieldErrors();
            // Enhanced success animation
            showSuccessAnimation();
            showSuccess(finalMsg);
            // Reflect BMI from server in UI
            bmiValueTextView.setText(String.valueOf(Math.round(finalBmi * 10.0) / 10.0));
            updateBMIRangeBar(finalBmi);
        } else {
            showError(finalMsg);
        }
        saveProfileButton.setText("ذخیره پروفایل");
        saveProfileButton.setEnabled(true);
        if (loadingContainer != null) {
            loadingContainer.setVisibility(View.GONE);
        }
    }

    
    /**
     * Pulses the header card to 105% size and 80% opacity at the midpoint, back to normal within
     * 300 ms.
     */
    private void showSuccessAnimation() {
        // Add success animation to the profile header
        ObjectAnimator scaleX = ObjectAnimator.ofFloat(profileHeaderCard, "scaleX", 1f, 1.05f, 1f);
        ObjectAnimator scaleY = ObjectAnimator.ofFloat(profileHeaderCard, "scaleY", 1f, 1.05f, 1f);
        ObjectAnimator alpha = ObjectAnimator.ofFloat(profileHeaderCard, "alpha", 1f, 0.8f, 1f);
        
        AnimatorSet successSet = new AnimatorSet();
        successSet.playTogether(scaleX, scaleY, alpha);
        successSet.setDuration(300);
        successSet.start();
    }
    
    /**
     * Shrinks and dims the whole window for 200 ms. After the same delay it opens HomeActivity
     * with the displayed name as the username extra and finishes this activity. The back gesture
     * uses this same path.
     */
    private void navigateToWelcome() {
        // Add exit animation
        ObjectAnimator exitAlpha = ObjectAnimator.ofFloat(getWindow().getDecorView(), "alpha", 1f, 0.8f);
        ObjectAnimator exitScale = ObjectAnimator.ofFloat(getWindow().getDecorView(), "scaleX", 1f, 0.95f);
        ObjectAnimator exitScaleY = ObjectAnimator.ofFloat(getWindow().getDecorView(), "scaleY", 1f, 0.95f);
        
        AnimatorSet exitAnimatorSet = new AnimatorSet();
        exitAnimatorSet.playTogether(exitAlpha, exitScale, exitScaleY);
        exitAnimatorSet.setDuration(200);
        exitAnimatorSet.start();
        
        // Navigate to HomeActivity with slide animation after a short delay
        new Handler().postDelayed(() -> {
            Intent intent = new Intent(ProfileActivity.this, HomeActivity.class);
            // Passes whatever the name view shows, which after a successful load is the server's
            // username.
            intent.putExtra("username", userNameTextView.getText().toString());
            startActivity(intent);
            overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
            finish();
        }, 200);
    }
    
    /**
     * Used for identifier, server and connection errors; missing fields use the inline errors
     * instead.
     */
    private void showError(String message) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }

    // ------------------------------------------------------------------
    // Validation helpers on Save Profile (multiple required-field errors)
    // ------------------------------------------------------------------

    private void setupValidationClearListeners() {
        // Gender selection: clear red border as soon as user chooses an option.
        if (genderRadioGroup != null) {
            // Any check change, including clearCheck from setDefaultValues, clears the gender
            // error.
            genderRadioGroup.setOnCheckedChangeListener((group, checkedId) -> clearGenderError());
        }
    }

    /**
     * Resets every inline error and hides the summary banner. validateProfileBeforeSave calls it
     * first so each Save starts from a clean form.
     */
    private void clearFieldErrors() {
        clearInputError(birthDateInputLayout);
        clearInputError(heightInputLayout);
        clearInputError(weightInputLayout);
        clearGenderError();
        if (validationErrorTextView != null) {
            validationErrorTextView.setVisibility(View.GONE);
        }
    }

    private void clearInputError(TextInputLayout layout) {
        if (layout != null) {
            layout.setError(null);
            // Disabling error mode also removes the error line TextInputLayout keeps under the
            // field.
            layout.setErrorEnabled(false);
        }
    }

    /**
     * Enables error mode before setting the text, the reverse of the order in clearInputError.
     */
    private void setInputError(TextInputLayout layout, String message) {
        if (layout != null) {
            layout.setErrorEnabled(true);
            layout.setError(message);
        }
    }

    /**
     * The gender group is not a TextInputLayout, so its error is drawn by hand: a red outline
     * background plus a separate text view.
     */
    private void setGenderError(String message) {
        if (genderFieldContainer != null) {
            // Standard Material error background (inline red border)
            genderFieldContainer.setBackgroundResource(R.drawable.field_error_outline);
        }
        if (genderErrorTextView != null) {
            genderErrorTextView.setText(message);
            genderErrorTextView.setVisibility(View.VISIBLE);
        }
    }

    private void clearGenderError() {
        if (genderFieldContainer != null) {
            // Removing the background entirely means the container is expected to have no
            // background of its own in the normal state.
            genderFieldContainer.setBackground(null);
        }
        if (genderErrorTextView != null) {
            genderErrorTextView.setVisibility(View.GONE);
        }
    }

    /**
     * Shows the banner and shakes it ±8 px over 400 ms. The bottom bar shakes ±4 px over 300 ms,
     * independently of whether the banner view exists.
     */
    private void showValidationSummary(String message) {
        if (validationErrorTextView != null) {
            validationErrorTextView.setText(message);
            validationErrorTextView.setVisibility(View.VISIBLE);

            // Shake the validation message
            ObjectAnimator shake = ObjectAnimator.ofFloat(validationErrorTextView, "translationX",
                    0f, -8f, 8f, -8f, 8f, 0f);
            shake.setDuration(400);
            shake.start();
        }
        if (profileBottomBar != null) {
            ObjectAnimator barShake = ObjectAnimator.ofFloat(profileBottomBar, "translationX",
                    0f, -4f, 4f, -4f, 4f, 0f);
            barShake.setDuration(300);
            barShake.start();
        }
    }

    /**
     * Scrolls so the first invalid field sits 48 px below the top of the scroll view. Posting
     * waits for the pending layout, so screen positions include the new error lines.
     */
    private void scrollToFirstError(View target) {
        if (target == null || scrollView == null) {
            return;
        }
        // Calculate position relative to scrollable area
        scrollView.post(() -> {
            int[] scrollLoc = new int[2];
            int[] targetLoc = new int[2];
            scrollView.getLocationOnScreen(scrollLoc);
            target.getLocationOnScreen(targetLoc);

            // Example: scroll view top at y=100 and target at y=700 gives 600, so the view scrolls
            // down 552 px. A target already above the top gives a negative offset, which is
            // clamped to 0, so no scroll.
            int relativeY = targetLoc[1] - scrollLoc[1];
            int offset = relativeY - 48; // leave a little spacing from top
            scrollView.smoothScrollBy(0, Math.max(0, offset));
        });
    }

    /**
     * Checks birth date, height, weight and gender in screen order, marking every failing field at
     * once and remembering the first for scrolling. Height and weight must be real list entries
     * that ProfileCompletionHelper also accepts. Example: with height and gender missing, both are
     * marked, the banner shows and the view scrolls to height. Returns true only when nothing
     * failed.
     */
    private boolean validateProfileBeforeSave() {
        // Always behave like "first Save" — clear old errors and re-evaluate
        clearFieldErrors();

        boolean hasError = false;
        View firstErrorView = null;

        String birthDatePersian = birthDateEditText.getText().toString().trim();
        if (TextUtils.isEmpty(birthDatePersian)) {
            setInputError(birthDateInputLayout, "تاریخ تولد الزامی است");
            hasError = true;
            firstErrorView = birthDateInputLayout;
        }

        // Position 0 is the placeholder, so any position at or below it counts as missing.
        int heightIndex = heightSpinner.getSelectedItemPosition();
        if (heightIndex <= SPINNER_PLACEHOLDER_INDEX) {
            setInputError(heightInputLayout, "قد را انتخاب کنید");
            hasError = true;
            if (firstErrorView == null) {
                firstErrorView = heightInputLayout;
            }
        } else {
            // A real entry can still fail ProfileCompletionHelper's range check, which gets its
            // own message.
            double heightCm = extractNumericValue(heightSpinner.getSelectedItem().toString());
            if (!ProfileCompletionHelper.isValidHeight(heightCm)) {
                setInputError(heightInputLayout, "قد نامعتبر است");
                hasError = true;
                if (firstErrorView == null) {
                    firstErrorView = heightInputLayout;
                }
            }
        }

        int weightIndex = weightSpinner.getSelectedItemPosition();
        if (weightIndex <= SPINNER_PLACEHOLDER_INDEX) {
            setInputError(weightInputLayout, "وزن را انتخاب کنید");
            hasError = true;
            if (firstErrorView == null) {
                firstErrorView = weightInputLayout;
            }
        } else {
            double weightKg = extractNumericValue(weightSpinner.getSelectedItem().toString());
            if (!ProfileCompletionHelper.isValidWeight(weightKg)) {
                setInputError(weightInputLayout, "وزن نامعتبر است");
                hasError = true;
                if (firstErrorView == null) {
                    firstErrorView = weightInputLayout;
                }
            }
        }

        int checkedGenderId = genderRadioGroup.getCheckedRadioButtonId();
        // -1 is the value RadioGroup reports when no button is checked.
        if (checkedGenderId == -1) {
            setGenderError("جنسیت را انتخاب کنید");
            hasError = true;
            if (firstErrorView == null) {
                firstErrorView = genderFieldContainer;
            }
        }

        if (hasError) {
            // Show a single prominent banner-style message
            showValidationSummary("لطفاً فیلدهای الزامی را تکمیل کنید");
            // Scroll smoothly to first invalid field
            scrollToFirstError(firstErrorView);
        }

        return !hasError;
    }

    /**
     * Writes the message, then fades it in from 0 while scaling it up from 80% over 400 ms.
     * saveProfile hides it again before the next attempt.
     */
    private void showSuccess(String message) {
        successTextView.setText(message);
        successTextView.setVisibility(android.view.View.VISIBLE);
        
        // Fade and scale in the success message
        ObjectAnimator successAlpha = ObjectAnimator.ofFloat(successTextView, "alpha", 0f, 1f);
        ObjectAnimator successScaleX = ObjectAnimator.ofFloat(successTextView, "scaleX", 0.8f, 1f);
        ObjectAnimator successScaleY = ObjectAnimator.ofFloat(successTextView, "scaleY", 0.8f, 1f);
        
        AnimatorSet successAnimatorSet = new AnimatorSet();
        successAnimatorSet.playTogether(successAlpha, successScaleX, successScaleY);
        successAnimatorSet.setDuration(400);
        successAnimatorSet.start();
    }
    
    /**
     * Registers an enabled back callback tied to this activity's lifecycle, so the back gesture
     * animates out to HomeActivity through navigateToWelcome.
     */
    private void setupBackPressedCallback() {
        androidx.activity.OnBackPressedCallback callback = new androidx.activity.OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                navigateToWelcome();
            }
        };
        getOnBackPressedDispatcher().addCallback(this, callback);
    }
    
    /**
     * Dims and shrinks the window, then after 200 ms opens the test page in a browser. The intent
     * first targets one specific browser package; when that app is missing, the package is cleared
     * and the system picks any app that handles the link.
     */
    private void navigateToIQTest() {
        // Add exit animation
        ObjectAnimator exitAlpha = ObjectAnimator.ofFloat(getWindow().getDecorView(), "alpha", 1f, 0.8f);
        ObjectAnimator exitScale = ObjectAnimator.ofFloat(getWindow().getDecorView(), "scaleX", 1f, 0.95f);
        ObjectAnimator exitScaleY = ObjectAnimator.ofFloat(getWindow().getDecorView(), "scaleY", 1f, 0.95f);
        
        AnimatorSet exitAnimatorSet = new AnimatorSet();
        exitAnimatorSet.playTogether(exitAlpha, exitScale, exitScaleY);
        exitAnimatorSet.setDuration(200);
        exitAnimatorSet.start();
        
        // Navigate to browser with Wechsler test after animation; prefer Chrome
        new Handler().postDelayed(() -> {
            String testUrl = "https://ucheck.ir/survey-templates/wechsler-intelligence-scale/";
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(testUrl));
            try {
                intent.setPackage("com.android.chrome");
                startActivity(intent);
            } catch (ActivityNotFoundException e) {
                intent.setPackage(null);
                startActivity(intent);
            }
            // This screen stays open underneath, so it is brought back to full size for the return.
            exitAnimatorSet.reverse();
        }, 200);
    }
    
    /**
     * Plays the same exit animation, then opens IQScoreActivity for a result with request code
     * 1001, the code onActivityResult checks before reloading the score.
     */
    private void navigateToSubmitIQScore() {
        // Add exit animation
        ObjectAnimator exitAlpha = ObjectAnimator.ofFloat(getWindow().getDecorView(), "alpha", 1f, 0.8f);
        ObjectAnimator exitScale = ObjectAnimator.ofFloat(getWindow().getDecorView(), "scaleX", 1f, 0.95f);
        ObjectAnimator exitScaleY = ObjectAnimator.ofFloat(getWindow().getDecorView(), "scaleY", 1f, 0.95f);
        
        AnimatorSet exitAnimatorSet = new AnimatorSet();
        exitAnimatorSet.playTogether(exitAlpha, exitScale, exitScaleY);
        exitAnimatorSet.setDuration(200);
        exitAnimatorSet.start();
        
        // Navigate to IQScoreActivity after a short delay
        new Handler().postDelayed(() -> {
            Intent intent = new Intent(ProfileActivity.this, IQScoreActivity.class);
            startActivityForResult(intent, 1001);
            overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
            // This screen stays open underneath, so it is brought back to full size for the return.
            exitAnimatorSet.reverse();
        }, 200);
    }
    
    /**
     * Shows the IQ score cached in login_prefs, if any, without waiting for the network. Called
     * from onCreate, onResume and after IQScoreActivity returns OK.
     */
    private void loadIQScore() {
        try {
            android.content.SharedPreferences prefs = getSharedPreferences("login_prefs", MODE_PRIVATE);
            String iqScore = prefs.getString("iq_score", null);
            String iqScoreDate = prefs.getString("iq_score_date", null);
            
            // Load from SharedPreferences (fast)
            if (iqScore != null && !iqScore.isEmpty()) {
                showIQScore(iqScore, iqScoreDate);
            }
            
            // Server refresh happens in loadProfileFromServer
        } catch (Exception e) {
            android.util.Log.e("ProfileActivity", "Error loading IQ score: " + e.getMessage());
        }
    }
    
    /**
     * Displays a score and its date and mirrors both into login_prefs. An empty or "null" score
     * instead hides the section and deletes the cached pair. The server load calls this with fresh
     * data, so a score removed on the server disappears locally too.
     */
    private void showIQScore(String iqScore, String iqScoreDate) {
        try {
            if (iqScore != null && !iqScore.isEmpty() && !iqScore.equals("null")) {
                // Display IQ score
                if (iqScoreTextView != null) {
                    iqScoreTextView.setText(iqScore);
                }
                if (iqScoreContainer != null) {
                    iqScoreContainer.setVisibility(android.view.View.VISIBLE);
                }
                
                // Display test date in Persian format
                if (iqTestDateTextView != null && iqScoreDate != null && !iqScoreDate.isEmpty() && !iqScoreDate.equals("null")) {
                    // The date is converted to Persian for display only; the cache keeps the
                    // original text.
                    String persianDate = convertIQDateToPersian(iqScoreDate);
                    iqTestDateTextView.setText("تاریخ تست: " + persianDate);
                    iqTestDateTextView.setVisibility(android.view.View.VISIBLE);
                }
                
                // Save to SharedPreferences for offline access
                android.content.SharedPreferences prefs = getSharedPreferences("login_prefs", MODE_PRIVATE);
                android.content.SharedPreferences.Editor editor = prefs.edit();
                editor.putString("iq_score", iqScore);
                // An empty date leaves any previously cached date in place.
                if (iqScoreDate != null && !iqScoreDate.isEmpty()) {
                    editor.putString("iq_score_date", iqScoreDate);
                }
                editor.apply();
            } else {
                // No score on the server: a score stored earlier is dropped as well.
                getSharedPreferences("login_prefs", MODE_PRIVATE).edit()
                        .remove("iq_score").remove("iq_score_date").apply();
                // Hide IQ score section if no score
                if (iqScoreContainer != null) {
                    iqScoreContainer.setVisibility(android.view.View.GONE);
                }
                if (iqTestDateTextView != null) {
                    iqTestDateTextView.setVisibility(android.view.View.GONE);
                }
            }
        } catch (Exception e) {
            android.util.Log.e("ProfileActivity", "Error loading IQ score from server: " + e.getMessage());
        }
    }
    
    /**
     * Only request 1001 with RESULT_OK triggers a reload; other results are ignored.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Refresh IQ score when returning from IQScoreActivity
        if (requestCode == 1001 && resultCode == RESULT_OK) {
            loadIQScore();
        }
    }
    
    /**
     * Each return to the screen reloads the photo and the cached IQ score. The whole profile is
     * reloaded when the saved identifier differs from currentIdentifier, for example after the
     * account changed. Exceptions in this step are swallowed.
     */
    @Override
    protected void onResume() {
        super.onResume();
        
        // Refresh profile photo
        loadProfilePhoto();

        try {
            // Reload the profile when the saved identifier differs from the current one
            String savedIdentifier = UserIdentifierHelper.getIdentifier(this);
            if (!savedIdentifier.isEmpty()) {
                // On the first resume after onCreate, this also fires when the intent's username
                // differs from the saved identifier, replacing it with the saved one.
                if (currentIdentifier == null || !currentIdentifier.equals(savedIdentifier)) {
                    currentIdentifier = savedIdentifier;
                    if (userNameTextView != null) {
                        userNameTextView.setText(savedIdentifier);
                    }
                    loadProfileFromServer(currentIdentifier);
                }
            }
            
            // Also refresh IQ score specifically to ensure it's up to date
            loadIQScore();
        } catch (Exception ignored) { }
    }
    
    // Medical Conditions Logic
    private void setupMedicalConditionsLogic() {
        // When "None" is checked, uncheck all other conditions
        if (checkNone != null) {
            // Ticking None clears the thirteen conditions. The programmatic setChecked calls do
            // not fire the click listeners below, so clearing cannot untick None in turn.
            checkNone.setOnCheckedChangeListener((buttonView, isChecked) -> {
                if (isChecked) {
                    // Uncheck all other conditions
                    uncheckAllMedicalConditions();
                    checkNone.setChecked(true); // Ensure it stays checked
                }
            });
        }
        
        // When any other condition is clicked, uncheck "None"
        View.OnClickListener onConditionChecked = v -> {
            // A click listener rather than a check listener, so only a user tap on a condition
            // unticks None; code that ticks conditions leaves None alone.
            if (checkNone != null && checkNone.isChecked()) {
                checkNone.setChecked(false);
            }
        };
        
        // Attach listeners to all medical condition checkboxes
        if (checkHypertension != null) checkHypertension.setOnClickListener(onConditionChecked);
        if (checkDiabetes != null) checkDiabetes.setOnClickListener(onConditionChecked);
        if (checkHeartDisease != null) checkHeartDisease.setOnClickListener(onConditionChecked);
        if (checkAsthma != null) checkAsthma.setOnClickListener(onConditionChecked);
        if (checkArthritis != null) checkArthritis.setOnClickListener(onConditionChecked);
        if (checkOsteoporosis != null) checkOsteoporosis.setOnClickListener(onConditionChecked);
        if (checkHighCholesterol != null) checkHighCholesterol.setOnClickListener(onConditionChecked);
        if (checkBackPain != null) checkBackPain.setOnClickListener(onConditionChecked);
        if (checkKneePain != null) checkKneePain.setOnClickListener(onConditionChecked);
        if (checkGout != null) checkGout.setOnClickListener(onConditionChecked);
        if (checkThyroid != null) checkThyroid.setOnClickListener(onConditionChecked);
        if (checkAllergy != null) checkAllergy.setOnClickListener(onConditionChecked);
        if (checkKidneyDisease != null) checkKidneyDisease.setOnClickListener(onConditionChecked);
    }
    
    /**
     * Leaves None itself alone; callers set it separately.
     */
    private void uncheckAllMedicalConditions() {
        if (checkHypertension != null) checkHypertension.setChecked(false);
        if (checkDiabetes != null) checkDiabetes.setChecked(false);
        if (checkHeartDisease != null) checkHeartDisease.setChecked(false);
        if (checkAsthma != null) checkAsthma.setChecked(false);
        if (checkArthritis != null) checkArthritis.setChecked(false);
        if (checkOsteoporosis != null) checkOsteoporosis.setChecked(false);
        if (checkHighCholesterol != null) checkHighCholesterol.setChecked(false);
        if (checkBackPain != null) checkBackPain.setChecked(false);
        if (checkKneePain != null) checkKneePain.setChecked(false);
        if (checkGout != null) checkGout.setChecked(false);
        if (checkThyroid != null) checkThyroid.setChecked(false);
        if (checkAllergy != null) checkAllergy.setChecked(false);
        if (checkKidneyDisease != null) checkKidneyDisease.setChecked(false);
    }
    
    /**
     * Builds a comma-joined list of condition codes in fixed order, with none last, e.g.
     * "hypertension,gout". Nothing ticked gives an empty string, which saveProfile omits from the
     * request.
     */
    private String getMedicalConditionsAsString() {
        java.util.List<String> conditions = new java.util.ArrayList<>();
        
        if (checkHypertension != null && checkHypertension.isChecked()) {
            conditions.add("hypertension");
        }
        if (checkDiabetes != null && checkDiabetes.isChecked()) {
            conditions.add("diabetes");
        }
        if (checkHeartDisease != null && checkHeartDisease.isChecked()) {
            conditions.add("heart_disease");
        }
        if (checkAsthma != null && checkAsthma.isChecked()) {
            conditions.add("asthma");
        }
        if (checkArthritis != null && checkArthritis.isChecked()) {
            conditions.add("arthritis");
        }
        if (checkOsteoporosis != null && checkOsteoporosis.isChecked()) {
            conditions.add("osteoporosis");
        }
        if (checkHighCholesterol != null && checkHighCholesterol.isChecked()) {
            conditions.add("high_cholesterol");
        }
        if (checkBackPain != null && checkBackPain.isChecked()) {
            conditions.add("back_pain");
        }
        if (checkKneePain != null && checkKneePain.isChecked()) {
            conditions.add("knee_pain");
        }
        if (checkGout != null && checkGout.isChecked()) {
            conditions.add("gout");
        }
        if (checkThyroid != null && checkThyroid.isChecked()) {
            conditions.add("thyroid");
        }
        if (checkAllergy != null && checkAllergy.isChecked()) {
            conditions.add("allergy");
        }
        if (checkKidneyDisease != null && checkKidneyDisease.isChecked()) {
            conditions.add("kidney_disease");
        }
        if (checkNone != null && checkNone.isChecked()) {
            conditions.add("none");
        }
        
        return android.text.TextUtils.join(",", conditions);
    }
    
    private void loadMedicalHistory() {
        // Medical history is loaded in loadProfileFromServer via loadMedicalHistoryFromData
    }
    
    /**
     * Restores the checkboxes and notes from the server's comma-separated codes. All boxes, None
     * included, are cleared first so ticks from an earlier load do not survive. Unknown codes are
     * ignored, and an empty list ticks None.
     */
    private void loadMedicalHistoryFromData(String medicalConditions, String medicalNotes) {
        try {
            // First, uncheck all checkboxes
            uncheckAllMedicalConditions();
            // uncheckAllMedicalConditions leaves None alone, so it is cleared here explicitly.
            if (checkNone != null) {
                checkNone.setChecked(false);
            }
            
            // Parse medical conditions and check appropriate checkboxes
            if (!TextUtils.isEmpty(medicalConditions)) {
                String[] conditions = medicalConditions.split(",");
                for (String condition : conditions) {
                    // Trimming allows spaces after commas, e.g. "asthma, gout".
                    condition = condition.trim();
                    switch (condition) {
                        case "hypertension":
                            if (checkHypertension != null) checkHypertension.setChecked(true);
                            break;
                        case "diabetes":
                            if (checkDiabetes != null) checkDiabetes.setChecked(true);
                            break;
                        case "heart_disease":
                            if (checkHeartDisease != null) checkHeartDisease.setChecked(true);
                            break;
                        case "asthma":
                            if (checkAsthma != null) checkAsthma.setChecked(true);
                            break;
                        case "arthritis":
                            if (checkArthritis != null) checkArthritis.setChecked(true);
                            break;
                        case "osteoporosis":
                            if (checkOsteoporosis != null) checkOsteoporosis.setChecked(true);
                            break;
                        case "high_cholesterol":
                            if (checkHighCholesterol != null) checkHighCholesterol.setChecked(true);
                            break;
                        case "back_pain":
                            if (checkBackPain != null) checkBackPain.setChecked(true);
                            break;
                        case "knee_pain":
                            if (checkKneePain != null) checkKneePain.setChecked(true);
                            break;
                        case "gout":
                            if (checkGout != null) checkGout.setChecked(true);
                            break;
                        case "thyroid":
                            if (checkThyroid != null) checkThyroid.setChecked(true);
                            break;
                        case "allergy":
                            if (checkAllergy != null) checkAllergy.setChecked(true);
                            break;
                        case "kidney_disease":
                            if (checkKidneyDisease != null) checkKidneyDisease.setChecked(true);
                            break;
                        case "none":
                            // Ticking None here fires its check listener, which clears any
                            // condition ticked earlier in the same list. In strings built by
                            // getMedicalConditionsAsString, none comes last.
                            if (checkNone != null) checkNone.setChecked(true);
                            break;
                    }
                }
            } else {
                // If no conditions, check "None"
                if (checkNone != null) {
                    checkNone.setChecked(true);
                }
            }
            
            // Load medical notes - only if not empty and not "null"
            if (medicalNotesEditText != null) {
                // Notes equal to "null" in any letter case are shown as an empty field.
                if (!TextUtils.isEmpty(medicalNotes) && !medicalNotes.equals("null") && !medicalNotes.equalsIgnoreCase("NULL")) {
                    medicalNotesEditText.setText(medicalNotes);
                } else {
                    // Clear the field if notes are empty or "null"
                    medicalNotesEditText.setText("");
                }
            }
        } catch (Exception e) {
            android.util.Log.e("ProfileActivity", "Error loading medical history: " + e.getMessage());
        }
    }
    
    /**
     * Restores the lifestyle answers, accepting for each field either the English code the getters
     * below send or the Persian label. Empty values and unknown codes leave the matching view
     * unchanged. Any exception is logged and stops the remaining fields.
     */
    private void loadAdditionalInfoFromData(String maritalStatus, String educationLevel, String residenceType,
            String occupation, String familyMembers, String economicStatus, String exerciseDays,
            String preferredActivities, String otherActivity, String currentActivityLevel) {
        try {
            // Marital Status
            if (!TextUtils.isEmpty(maritalStatus) && maritalStatusRadioGroup != null) {
                if ("single".equalsIgnoreCase(maritalStatus) || "مجرد".equals(maritalStatus)) {
                    maritalStatusRadioGroup.check(R.id.maritalStatusSingle);
                } else if ("married".equalsIgnoreCase(maritalStatus) || "متاهل".equals(maritalStatus)) {
                    maritalStatusRadioGroup.check(R.id.maritalStatusMarried);
                } else if ("widowed".equalsIgnoreCase(maritalStatus) || "بیوه".equals(maritalStatus)) {
                    maritalStatusRadioGroup.check(R.id.maritalStatusWidowed);
                }
            }
            
            // Education Level
            if (!TextUtils.isEmpty(educationLevel) && educationLevelSpinner != null) {
                // Index i of both arrays matches entry i of the list built in
                // setupEducationLevelSpinner, so the matched index is the spinner position.
                String[] educationLevels = {"بی‌سواد", "ابتدایی", "دبیرستان", "دیپلم", "دانشگاه"};
                String[] educationCodes = {"illiterate", "elementary", "high_school", "diploma", "university"};
                for (int i = 0; i < educationLevels.length; i++) {
                    if (educationLevels[i].equals(educationLevel) || educationCodes[i].equals(educationLevel)) {
                        educationLevelSpinner.setSelection(i);
                        break;
                    }
                }
            }
            
            // Residence Type
            if (!TextUtils.isEmpty(residenceType) && residenceTypeRadioGroup != null) {
                if ("urban".equalsIgnoreCase(residenceType) || "شهری".equals(residenceType)) {
                    residenceTypeRadioGroup.check(R.id.residenceTypeUrban);
                } else if ("rural".equalsIgnoreCase(residenceType) || "روستایی".equals(residenceType)) {
                    residenceTypeRadioGroup.check(R.id.residenceTypeRural);
                }
            }
            
            // Occupation
            if (occupationEditText != null && !TextUtils.isEmpty(occupation) && !occupation.equals("null")) {
                occupationEditText.setText(occupation);
            }
            
            // Family Members
            if (familyMembersEditText != null && !TextUtils.isEmpty(familyMembers) && !familyMembers.equals("null")) {
                familyMembersEditText.setText(familyMembers);
            }
            
            // Economic Status
            if (!TextUtils.isEmpty(economicStatus) && economicStatusRadioGroup != null) {
                if ("low".equalsIgnoreCase(economicStatus) || "پایین".equals(economicStatus)) {
                    economicStatusRadioGroup.check(R.id.economicStatusLow);
                } else if ("medium".equalsIgnoreCase(economicStatus) || "متوسط".equals(economicStatus)) {
                    economicStatusRadioGroup.check(R.id.economicStatusMedium);
                } else if ("high".equalsIgnoreCase(economicStatus) || "بالا".equals(economicStatus)) {
                    economicStatusRadioGroup.check(R.id.economicStatusHigh);
                }
            }
            
            // Exercise Days
            if (!TextUtils.isEmpty(exerciseDays) && exerciseDaysRadioGroup != null) {
                // These codes are the ones getExerciseDays sends, and "+5" is accepted as a second
                // spelling of the last option.
                if ("0".equals(exerciseDays)) {
                    exerciseDaysRadioGroup.check(R.id.exerciseDays0);
                } else if ("1-2".equals(exerciseDays)) {
                    exerciseDaysRadioGroup.check(R.id.exerciseDays1to2);
                } else if ("3-4".equals(exerciseDays)) {
                    exerciseDaysRadioGroup.check(R.id.exerciseDays3to4);
                } else if ("5+".equals(exerciseDays) || "+5".equals(exerciseDays)) {
                    exerciseDaysRadioGroup.check(R.id.exerciseDays5plus);
                }
            }
            
            // Preferred Activities
            if (!TextUtils.isEmpty(preferredActivities)) {
                // Listed activities are ticked. Ticking Other also reveals its text field, as the
                // check listener set in initializeViews does.
                String[] activities = preferredActivities.split(",");
                for (String activity : activities) {
                    activity = activity.trim();
                    if ("walking".equalsIgnoreCase(activity) || "پیاده روی".equals(activity)) {
                        if (activityWalking != null) activityWalking.setChecked(true);
                    } else if ("cycling".equalsIgnoreCase(activity) || "دوچرخه‌سواری".equals(activity)) {
                        if (activityCycling != null) activityCycling.setChecked(true);
                    } else if ("gaming".equalsIgnoreCase(activity) || "بازی".equals(activity)) {
                        if (activityGaming != null) activityGaming.setChecked(true);
                    } else if ("exercise".equalsIgnoreCase(activity) || "نرمش".equals(activity)) {
                        if (activityExercise != null) activityExercise.setChecked(true);
                    } else if ("yoga".equalsIgnoreCase(activity) || "یوگا".equals(activity)) {
                        if (activityYoga != null) activityYoga.setChecked(true);
                    } else if ("other".equalsIgnoreCase(activity) || "سایر".equals(activity)) {
                        if (activityOther != null) {
                            activityOther.setChecked(true);
                            if (otherActivityInputLayout != null) {
                                otherActivityInputLayout.setVisibility(View.VISIBLE);
                            }
                        }
                    }
                }
            }
            
            // Other Activity
            if (otherActivityEditText != null && !TextUtils.isEmpty(otherActivity) && !otherActivity.equals("null")) {
                otherActivityEditText.setText(otherActivity);
            }
            
            // Current Activity Level
            if (!TextUtils.isEmpty(currentActivityLevel) && currentActivityLevelRadioGroup != null) {
                if ("low".equalsIgnoreCase(currentActivityLevel) || "کم".equals(currentActivityLevel)) {
                    currentActivityLevelRadioGroup.check(R.id.activityLevelLow);
                } else if ("medium".equalsIgnoreCase(currentActivityLevel) || "متوسط".equals(currentActivityLevel)) {
                    currentActivityLevelRadioGroup.check(R.id.activityLevelMedium);
                } else if ("high".equalsIgnoreCase(currentActivityLevel) || "زیاد".equals(currentActivityLevel)) {
                    currentActivityLevelRadioGroup.check(R.id.activityLevelHigh);
                }
            }
        } catch (Exception e) {
            android.util.Log.e("ProfileActivity", "Error loading additional info: " + e.getMessage());
        }
    }
    
    // Additional Info Getter Methods
    private String getMaritalStatus() {
        // Each group getter maps the checked button to the English code that
        // loadAdditionalInfoFromData accepts back. It returns empty when nothing is checked or the
        // group is missing, so the field is not sent.
        if (maritalStatusRadioGroup == null) return "";
        int checkedId = maritalStatusRadioGroup.getCheckedRadioButtonId();
        if (checkedId == R.id.maritalStatusSingle) return "single";
        if (checkedId == R.id.maritalStatusMarried) return "married";
        if (checkedId == R.id.maritalStatusWidowed) return "widowed";
        return "";
    }
    
    /**
     * Maps the selected Persian label back to its English code.
     */
    private String getEducationLevel() {
        if (educationLevelSpinner == null) return "";
        Object selected = educationLevelSpinner.getSelectedItem();
        if (selected != null) {
            String level = selected.toString();
            if ("بی‌سواد".equals(level)) return "illiterate";
            if ("ابتدایی".equals(level)) return "elementary";
            if ("دبیرستان".equals(level)) return "high_school";
            if ("دیپلم".equals(level)) return "diploma";
            if ("دانشگاه".equals(level)) return "university";
            // A label not in the table is sent as the label text itself.
            return level;
        }
        return "";
    }
    
    private String getResidenceType() {
        if (residenceTypeRadioGroup == null) return "";
        int checkedId = residenceTypeRadioGroup.getCheckedRadioButtonId();
        if (checkedId == R.id.residenceTypeUrban) return "urban";
        if (checkedId == R.id.residenceTypeRural) return "rural";
        return "";
    }
    
    private String getEconomicStatus() {
        if (economicStatusRadioGroup == null) return "";
        int checkedId = economicStatusRadioGroup.getCheckedRadioButtonId();
        if (checkedId == R.id.economicStatusLow) return "low";
        if (checkedId == R.id.economicStatusMedium) return "medium";
        if (checkedId == R.id.economicStatusHigh) return "high";
        return "";
    }
    
    /**
     * Returns one of the range codes "0", "1-2", "3-4" or "5+".
     */
    private String getExerciseDays() {
        if (exerciseDaysRadioGroup == null) return "";
        int checkedId = exerciseDaysRadioGroup.getCheckedRadioButtonId();
        if (checkedId == R.id.exerciseDays0) return "0";
        if (checkedId == R.id.exerciseDays1to2) return "1-2";
        if (checkedId == R.id.exerciseDays3to4) return "3-4";
        if (checkedId == R.id.exerciseDays5plus) return "5+";
        return "";
    }
    
    /**
     * Codes are joined in fixed order, e.g. "walking,yoga,other"; the Other text travels
     * separately as other_activity.
     */
    private String getPreferredActivities() {
        java.util.List<String> activities = new java.util.ArrayList<>();
        if (activityWalking != null && activityWalking.isChecked()) activities.add("walking");
        if (activityCycling != null && activityCycling.isChecked()) activities.add("cycling");
        if (activityGaming != null && activityGaming.isChecked()) activities.add("gaming");
        if (activityExercise != null && activityExercise.isChecked()) activities.add("exercise");
        if (activityYoga != null && activityYoga.isChecked()) activities.add("yoga");
        if (activityOther != null && activityOther.isChecked()) activities.add("other");
        return android.text.TextUtils.join(",", activities);
    }
    
    private String getCurrentActivityLevel() {
        if (currentActivityLevelRadioGroup == null) return "";
        int checkedId = currentActivityLevelRadioGroup.getCheckedRadioButtonId();
        if (checkedId == R.id.activityLevelLow) return "low";
        if (checkedId == R.id.activityLevelMedium) return "medium";
        if (checkedId == R.id.activityLevelHigh) return "high";
        return "";
    }
    
    // Medical history views
    private com.google.android.material.textfield.TextInputEditText medicalNotesEditText;
    /**
     * setupMedicalConditionsLogic keeps None exclusive of these condition boxes, and
     * getMedicalConditionsAsString reads them in a fixed order.
     */
    private com.google.android.material.checkbox.MaterialCheckBox checkHypertension;
    private com.google.android.material.checkbox.MaterialCheckBox checkDiabetes;
    private com.google.android.material.checkbox.MaterialCheckBox checkHeartDisease;
    private com.google.android.material.checkbox.MaterialCheckBox checkAsthma;
    private com.google.android.material.checkbox.MaterialCheckBox checkArthritis;
    private com.google.android.material.checkbox.MaterialCheckBox checkOsteoporosis;
    private com.google.android.material.checkbox.MaterialCheckBox checkHighCholesterol;
    private com.google.android.material.checkbox.MaterialCheckBox checkBackPain;
    private com.google.android.material.checkbox.MaterialCheckBox checkKneePain;
    private com.google.android.material.checkbox.MaterialCheckBox checkGout;
    private com.google.android.material.checkbox.MaterialCheckBox checkThyroid;
    private com.google.android.material.checkbox.MaterialCheckBox checkAllergy;
    private com.google.android.material.checkbox.MaterialCheckBox checkKidneyDisease;
    private com.google.android.material.checkbox.MaterialCheckBox checkNone;
    
    // Additional info views
    private android.widget.RadioGroup maritalStatusRadioGroup;
    /**
     * Has no placeholder entry; positions 0–4 match the arrays in loadAdditionalInfoFromData.
     */
    private android.widget.Spinner educationLevelSpinner;
    private android.widget.RadioGroup residenceTypeRadioGroup;
    private com.google.android.material.textfield.TextInputEditText occupationEditText;
    private com.google.android.material.textfield.TextInputEditText familyMembersEditText;
    private android.widget.RadioGroup economicStatusRadioGroup;
    private android.widget.RadioGroup exerciseDaysRadioGroup;
    private com.google.android.material.checkbox.MaterialCheckBox activityWalking;
    private com.google.android.material.checkbox.MaterialCheckBox activityCycling;
    private com.google.android.material.checkbox.MaterialCheckBox activityGaming;
    private com.google.android.material.checkbox.MaterialCheckBox activityExercise;
    private com.google.android.material.checkbox.MaterialCheckBox activityYoga;
    /**
     * Its check listener controls the visibility of otherActivityInputLayout.
     */
    private com.google.android.material.checkbox.MaterialCheckBox activityOther;
    private com.google.android.material.textfield.TextInputEditText otherActivityEditText;
    private com.google.android.material.textfield.TextInputLayout otherActivityInputLayout;
    private android.widget.RadioGroup currentActivityLevelRadioGroup;
}
