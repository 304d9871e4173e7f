/*
 * Holds rule tests that need no full user flow. They cover BMI values, bands and indicator
 * placement on the profile screen; refusal of a stored height and weight outside the form's
 * ranges; and validation messages on the IQ score and change-password screens. The profile tests
 * reuse ProfileActivityTest's select and text helpers, and all tests start with the server
 * reachable.
 */
package com.example.tarbiatbadani;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.material.textfield.TextInputLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The rules under the profile screens: BMI bands and bar, and what each form refuses. */
@RunWith(RobolectricTestRunner.class)
public class ProfileRulesTest {

    @Before
    public void setUp() {
        TestSupport.online();
    }

    @Test
    public void bmiBandsAndRangeBarFollowTheBoundaries() {
        // No username extra is passed, so the form starts empty and only the spinner choices drive
        // the BMI.
        ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class).setup().get();
        // height cm, weight kg, BMI shown, band, quarter of the bar holding the indicator (4 = its end)
        Object[][] cases = {
                {200, 73, "18.3", "کم‌وزن", 0}, {200, 74, "18.5", "طبیعی", 1},
                {200, 99, "24.8", "طبیعی", 1}, {200, 100, "25.0", "اضافه وزن", 2},
                {200, 119, "29.8", "اضافه وزن", 2}, {200, 120, "30.0", "چاقی", 3},
                {150, 150, "66.7", "چاقی", 4}};
        View indicator = profile.findViewById(R.id.bmiIndicator);
        // At 200 cm the divisor is 4 m². For example, 73 kg gives 18.25, shown as 18.3, and 74 kg
        // gives exactly 18.5, the first normal value.
        for (Object[] c : cases) {
            ProfileActivityTest.select(profile.findViewById(R.id.heightSpinner), c[0] + " سانتی‌متر");
            ProfileActivityTest.select(profile.findViewById(R.id.weightSpinner), c[1] + " کیلوگرم");
            assertEquals(c[2], ProfileActivityTest.text(profile, R.id.bmiValueTextView));
            assertEquals(c[3], ProfileActivityTest.text(profile, R.id.bmiStatusTextView));
            int quarter = ((View) indicator.getParent()).getWidth() / 4;
            int at = ((RelativeLayout.LayoutParams) indicator.getLayoutParams()).getMarginStart() + 6;
            // at / quarter is the index of the quarter holding the indicator. The case 150 kg at
            // 150 cm, 66.7, yields 4, because the indicator reaches the bar's end.
            assertEquals("BMI " + c[2], c[4], at / quarter);
        }
        // Choosing the placeholder leaves no height, so the BMI shows "--" and the indicator is
        // hidden.
        ProfileActivityTest.select(profile.findViewById(R.id.heightSpinner), "انتخاب قد");
        assertEquals("--", ProfileActivityTest.text(profile, R.id.bmiValueTextView));
        assertEquals(View.GONE, indicator.getVisibility());
    }

    @Test
    public void heightAndWeightOutOfRangeOnServerAreNotShownAndSaveIsRefused() throws Exception {
        String user = TestSupport.registerUser("secret1", "1990-03-21");
        // 250 cm and 10 kg are not among the spinner items, so the form leaves both unselected.
        TestSupport.post("update_profile.php", "identifier", user, "height_cm", "250", "weight_kg", "10");
        TestSupport.logIn(RuntimeEnvironment.getApplication(), user);
        ProfileActivity profile = ProfileActivityTest.open(user);

        profile.findViewById(R.id.saveProfileButton).performClick();

        assertEquals("قد را انتخاب کنید", error(profile, R.id.heightInputLayout));
        assertEquals("وزن را انتخاب کنید", error(profile, R.id.weightInputLayout));
        // The birth date from registration is valid, so it raises no error.
        assertNull(error(profile, R.id.birthDateInputLayout));
        // The server has no gender for this user, so the gender error is shown.
        assertEquals(View.VISIBLE, profile.findViewById(R.id.genderErrorTextView).getVisibility());
        assertEquals("لطفاً فیلدهای الزامی را تکمیل کنید", ProfileActivityTest.text(profile, R.id.validationErrorTextView));
        // A refused save leaves the button enabled so the user can retry.
        assertTrue(profile.findViewById(R.id.saveProfileButton).isEnabled());
        // Choosing a value clears its error.
        ProfileActivityTest.select(profile.findViewById(R.id.heightSpinner), "170 سانتی‌متر");
        profile.findViewById(R.id.femaleRadioButton).performClick();
        assertNull(error(profile, R.id.heightInputLayout));
        assertEquals(View.GONE, profile.findViewById(R.id.genderErrorTextView).getVisibility());
        // The server still holds 250, which proves the refused save sent nothing.
        assertEquals(250, TestSupport.post("get_profile.php", "identifier", user)
                .getJSONObject("profile").getDouble("height_cm"), 0);
    }

    @Test
    public void iqScoreThatIsEmptyNegativeOrTooLongIsRefused() {
        IQScoreActivity screen = Robolectric.buildActivity(IQScoreActivity.class).setup().get();
        EditText score = screen.findViewById(R.id.scoreEditText);
        // "99999999999" has 11 digits, which is beyond the int range, and it gets the
        // invalid-number message instead of the range message.
        String[][] cases = {{"", "لطفاً نمره خود را وارد کنید"}, {"-1", "نمره باید بین 0 تا 200 باشد"},
                {"99999999999", "لطفاً یک عدد معتبر وارد کنید"}};
        for (String[] c : cases) {
            score.setText(c[0]);
            screen.findViewById(R.id.submitButton).performClick();
            assertEquals(c[1], ShadowToast.getTextOfLatestToast());
            // After every refusal the submit button stays enabled.
            assertTrue(screen.findViewById(R.id.submitButton).isEnabled());
        }
        assertFalse(screen.isFinishing());
    }

    @Test
    public void passwordTooShortOrUnchangedIsRefusedAndWrongCurrentPasswordIsReported() throws Exception {
        String user = TestSupport.registerUser("secret1", "1990-03-21");
        ChangePasswordActivity screen = Robolectric.buildActivity(ChangePasswordActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ChangePasswordActivity.class)
                        .putExtra("identifier", user)).setup().get();
        // The first two cases are refused on the device, while the wrong current password needs
        // the server's answer.
        String[][] cases = {{"secret1", "abc", "رمز عبور باید حداقل ۶ کاراکتر باشد"},
                {"secret1", "secret1", "رمز عبور جدید باید با رمز عبور فعلی متفاوت باشد"},
                {"wrong-one", "secret2", "رمز عبور فعلی اشتباه است"}};
        View change = screen.findViewById(R.id.changeButton);
        for (String[] c : cases) {
            ((EditText) screen.findViewById(R.id.currentPasswordEditText)).setText(c[0]);
            ((EditText) screen.findViewById(R.id.newPasswordEditText)).setText(c[1]);
            ((EditText) screen.findViewById(R.id.confirmPasswordEditText)).setText(c[1]);
            change.performClick();
            // The button is enabled again after each attempt, including one that waits for the
            // server, so the error text is final at that point.
            TestSupport.waitUntil(change::isEnabled);
            assertEquals(c[2], ((TextView) screen.findViewById(R.id.errorTextView)).getText().toString());
        }
        assertFalse(screen.isFinishing());
    }

    /**
     * Returns the layout's error as a String, or null when no error is set.
     */
    private static String error(ProfileActivity profile, int layoutId) {
        CharSequence error = ((TextInputLayout) profile.findViewById(layoutId)).getError();
        return error == null ? null : error.toString();
    }
}
