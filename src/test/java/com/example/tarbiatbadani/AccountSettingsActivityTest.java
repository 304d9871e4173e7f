/*
 * Robolectric test that opens AccountSettingsActivity for identifier "ali" and waits for the
 * account load to end. It then enters a phone number without a leading zero and checks that saving
 * shows the validation error in place and leaves the activity open.
 */
package com.example.tarbiatbadani;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AccountSettingsActivityTest {

    @Test
    public void phoneNumberNotStartingWithZeroIsRefused() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AccountSettingsActivity.class)
                .putExtra("identifier", "ali");
        AccountSettingsActivity activity = Robolectric.buildActivity(AccountSettingsActivity.class, intent)
                .setup().get();
        View saveButton = activity.findViewById(R.id.saveButton);
        // The save button is enabled again once loading the account has ended, whatever its outcome.
        for (int i = 0; i < 500 && !saveButton.isEnabled(); i++) {
            // Each pass runs the main-thread work posted so far and then sleeps 20 ms, so the wait
            // lasts at most about 10 s before the test goes on anyway.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        ((EditText) activity.findViewById(R.id.usernameEditText)).setText("ali");
        ((EditText) activity.findViewById(R.id.phoneEditText)).setText("9123456789");

        // The assertions follow the click with no idling, so the refusal must be shown within the
        // click handler itself.
        saveButton.performClick();

        TextView error = activity.findViewById(R.id.errorTextView);
        assertEquals("لطفاً یک شماره تلفن معتبر وارد کنید", error.getText().toString());
        assertEquals(View.VISIBLE, error.getVisibility());
        assertFalse(activity.isFinishing());
    }
}
