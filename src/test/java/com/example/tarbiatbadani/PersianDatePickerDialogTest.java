/*
 * Opens the Persian date picker from the registration form's birth date field and drives its year,
 * month and day spinners. For the last month, the day spinner offers 29 days in a non-leap year
 * and 30 in a leap year. Confirming then writes the chosen date into the field and closes the
 * dialog.
 */
package com.example.tarbiatbadani;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.EditText;
import android.widget.Spinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class PersianDatePickerDialogTest {

    @Test
    public void esfand30IsPickedInTheLeapYear1399AndNotOfferedIn1401() {
        TestSupport.online();
        RegisterActivity activity = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        EditText birthDate = activity.findViewById(R.id.birthDateEditText);
        birthDate.performClick();
        PersianDatePickerDialog dialog = (PersianDatePickerDialog) ShadowDialog.getLatestDialog();
        Spinner year = dialog.findViewById(R.id.yearSpinner);
        Spinner month = dialog.findViewById(R.id.monthSpinner);
        Spinner day = dialog.findViewById(R.id.daySpinner);

        select(year, "1401");
        // Position 11 is the twelfth month, whose length depends on whether the year is a leap
        // year.
        month.setSelection(11);
        idle();
        assertEquals(29, day.getCount());
        select(year, "1399");
        idle();
        assertEquals(30, day.getCount());
        // Position 29 is day 30, which exists only after the leap year was chosen.
        day.setSelection(29);
        idle();
        dialog.findViewById(R.id.confirmButton).performClick();

        assertEquals("1399/12/30", birthDate.getText().toString());
        assertFalse(dialog.isShowing());
    }

    private static void select(Spinner spinner, String item) {
        for (int i = 0; i < spinner.getCount(); i++) {
            // Items are matched by equals against the string; if nothing matches, the selection is
            // left as it was.
            if (item.equals(spinner.getItemAtPosition(i))) spinner.setSelection(i);
        }
        idle();
    }

    private static void idle() {
        // Lets any work the selections queued on the main looper run, so the day spinner is
        // refilled before its count is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }
}
