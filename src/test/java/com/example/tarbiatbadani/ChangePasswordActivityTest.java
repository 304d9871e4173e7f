/*
 * Opens ChangePasswordActivity with an identifier extra and types a confirmation that differs from
 * the new password. It then presses change and expects the mismatch message on a screen that has
 * started nothing.
 */
package com.example.tarbiatbadani;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ChangePasswordActivityTest {

    @Test
    public void newPasswordThatDiffersFromConfirmationIsRefusedWithoutSending() {
        // ProfileActivity's settings menu starts the screen with the user's identifier.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ChangePasswordActivity.class)
                .putExtra("identifier", "ali");
        ChangePasswordActivity activity = Robolectric.buildActivity(ChangePasswordActivity.class, intent)
                .setup().get();
        ((EditText) activity.findViewById(R.id.currentPasswordEditText)).setText("old-secret");
        ((EditText) activity.findViewById(R.id.newPasswordEditText)).setText("new-secret");
        ((EditText) activity.findViewById(R.id.confirmPasswordEditText)).setText("new-secrets");

        View changeButton = activity.findViewById(R.id.changeButton);
        // performClick runs the click listener at once on the test thread, so the checks below
        // need no waiting.
        changeButton.performClick();

        TextView error = activity.findViewById(R.id.errorTextView);
        assertEquals(View.VISIBLE, error.getVisibility());
        // Compared against the string resource, so the check follows whatever text that resource
        // holds.
        assertEquals(activity.getString(R.string.password_mismatch), error.getText().toString());
        // No request was started: the button stays enabled and the screen stays open.
        assertTrue(changeButton.isEnabled());
        assertFalse(activity.isFinishing());
    }
}
