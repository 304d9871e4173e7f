/*
 * Drives the profile screen end to end against the test server: a profile is stored with
 * update_profile.php, the screen opens and must show it, the user edits every section and saves,
 * and both the server copy and a fresh screen must reflect the edits. The static helpers open,
 * select and text are shared with ProfileRulesTest and ProfilePhotoTest. Each test starts with
 * TestSupport.online() so that screen calls reach the server.
 */
package com.example.tarbiatbadani;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ProfileActivityTest {

    @Before
    public void setUp() {
        TestSupport.online();
    }

    @Test
    public void profileFromServerIsEditedSavedAndShownAgainAfterReload() throws Exception {
        // The birth date is sent at registration and the body measures only afterwards, so two
        // server calls build the profile that the screen must load.
        String user = TestSupport.registerUser("secret1", "1990-03-21");
        TestSupport.post("update_profile.php", "identifier", user, "height_cm", "170", "weight_kg", "65",
                "gender", "female", "medical_conditions", "asthma");
        TestSupport.logIn(RuntimeEnvironment.getApplication(), user);

        ProfileActivity profile = open(user);
        // The Gregorian 1990-03-21 appears as Solar Hijri 1369/01/01, the first day of that
        // calendar's year.
        assertEquals("1369/01/01", text(profile, R.id.birthDateEditText));
        assertEquals("170 سانتی‌متر", spinner(profile, R.id.heightSpinner).getSelectedItem());
        // 65 / 1.70² = 65 / 2.89 = 22.49, which is shown to one decimal as 22.5 and falls in the
        // normal band.
        assertEquals("22.5", text(profile, R.id.bmiValueTextView));
        assertEquals("طبیعی", text(profile, R.id.bmiStatusTextView));
        assertEquals(R.id.femaleRadioButton, ((RadioGroup) profile.findViewById(R.id.genderRadioGroup)).getCheckedRadioButtonId());
        assertTrue(checked(profile, R.id.checkAsthma));

        profile.findViewById(R.id.birthDateEditText).performClick();
        // The click on the birth date field shows a picker, which becomes the most recently shown
        // dialog.
        Dialog picker = ShadowDialog.getLatestDialog();
        select(picker.findViewById(R.id.yearSpinner), "1370");
        select(picker.findViewById(R.id.monthSpinner), "شهریور");
        select(picker.findViewById(R.id.daySpinner), "10");
        picker.findViewById(R.id.confirmButton).performClick();
        // Shahrivar is the sixth month, so it shows as 06.
        assertEquals("1370/06/10", text(profile, R.id.birthDateEditText));

        select(profile.findViewById(R.id.heightSpinner), "180 سانتی‌متر");
        select(profile.findViewById(R.id.weightSpinner), "100 کیلوگرم");
        // 100 / 1.80² = 100 / 3.24 = 30.86, which rounds to 30.9 and falls in the obese band.
        assertEquals("30.9", text(profile, R.id.bmiValueTextView));
        assertEquals("چاقی", text(profile, R.id.bmiStatusTextView));
        // The range bar: four equal segments, the indicator in the last one.
        View indicator = profile.findViewById(R.id.bmiIndicator);
        // The bar's parent width is split into four equal bands, and the obese band must be
        // exactly one quarter wide.
        int quarter = ((View) indicator.getParent()).getWidth() / 4;
        // The indicator is located 6 px past its start margin, which is the same reading that
        // ProfileRulesTest makes for every band.
        int indicatorAt = ((RelativeLayout.LayoutParams) indicator.getLayoutParams()).getMarginStart() + 6;
        assertEquals(View.VISIBLE, indicator.getVisibility());
        assertEquals(quarter, profile.findViewById(R.id.bmiObeseRange).getLayoutParams().width);
        assertTrue(quarter > 0 && indicatorAt > 3 * quarter && indicatorAt < 4 * quarter);

        profile.findViewById(R.id.maleRadioButton).performClick();
        profile.findViewById(R.id.checkDiabetes).performClick();
        profile.findViewById(R.id.maritalStatusMarried).performClick();
        select(profile.findViewById(R.id.educationLevelSpinner), "دانشگاه");
        ((EditText) profile.findViewById(R.id.occupationEditText)).setText("معلم");
        profile.findViewById(R.id.saveProfileButton).performClick();
        // The save runs off the main thread, so the test polls until the success text becomes
        // visible.
        TestSupport.waitUntil(() -> profile.findViewById(R.id.successTextView).getVisibility() == View.VISIBLE);

        JSONObject saved = TestSupport.post("get_profile.php", "identifier", user).getJSONObject("profile");
        // 1370/06/10 converts back to 1991-09-01: five 31-day months plus 9 days is 164 days after
        // 1991-03-21.
        assertEquals("1991-09-01", saved.getString("birth_date"));
        assertEquals(180, saved.getDouble("height_cm"), 0);
        assertEquals(100, saved.getDouble("weight_kg"), 0);
        assertEquals("male", saved.getString("gender"));
        // Asthma is kept from the server and diabetes is added by the click, and both are sent in
        // one comma list with diabetes first.
        assertEquals("diabetes,asthma", saved.getString("medical_conditions"));
        // The shown education label is stored as its server code.
        assertEquals("university", saved.getString("education_level"));

        // A new activity has no state carried over from the edit, so everything it shows must come
        // back from the server.
        ProfileActivity again = open(user);
        assertEquals("1370/06/10", text(again, R.id.birthDateEditText));
        assertEquals("180 سانتی‌متر", spinner(again, R.id.heightSpinner).getSelectedItem());
        assertEquals("30.9", text(again, R.id.bmiValueTextView));
        assertEquals(R.id.maleRadioButton, ((RadioGroup) again.findViewById(R.id.genderRadioGroup)).getCheckedRadioButtonId());
        assertTrue(checked(again, R.id.checkAsthma) && checked(again, R.id.checkDiabetes));
        assertEquals(R.id.maritalStatusMarried, ((RadioGroup) again.findViewById(R.id.maritalStatusRadioGroup)).getCheckedRadioButtonId());
        assertEquals("دانشگاه", spinner(again, R.id.educationLevelSpinner).getSelectedItem());
        assertEquals("معلم", text(again, R.id.occupationEditText));
    }

    /** Opens the profile as HomeActivity does, and waits until the server's profile is shown. */
    static ProfileActivity open(String user) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ProfileActivity.class).putExtra("username", user);
        ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class, intent).setup().get();
        // The save button being enabled is the signal that the server's profile has finished
        // loading into the form.
        TestSupport.waitUntil(() -> profile.findViewById(R.id.saveProfileButton).isEnabled());
        return profile;
    }

    /**
     * Selects the item whose text equals item. If several items match, the last one wins, and if
     * none match, the selection is left as it was.
     */
    static void select(Spinner spinner, String item) {
        for (int i = 0; i < spinner.getCount(); i++) {
            if (item.equals(spinner.getItemAtPosition(i))) spinner.setSelection(i);
        }
        // Draining the main looper lets the selection listeners finish, for example the BMI
        // recompute, before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Returns the text currently shown by any TextView, and that includes EditText fields.
     */
    static String text(ProfileActivity profile, int id) {
        return ((TextView) profile.findViewById(id)).getText().toString();
    }

    private static Spinner spinner(ProfileActivity profile, int id) {
        return profile.findViewById(id);
    }

    /**
     * Returns whether the check box with the given id is ticked.
     */
    private static boolean checked(ProfileActivity profile, int id) {
        return ((CheckBox) profile.findViewById(id)).isChecked();
    }
}
