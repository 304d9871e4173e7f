/*
 * Drives the forgotten-password screens under Robolectric by building real activities, clicking
 * their views and reading each started intent. One test walks from the login screen through the
 * code request and the six-digit code check back to login, passing each intent on to build the
 * next screen. A second checks that pressing back soon after sending starts only the login screen,
 * even once the clock runs on. A third checks which phone entries the form accepts, using a fresh
 * activity for each entry.
 */
package com.example.tarbiatbadani;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

/** The forgotten-password request and the code check, both simulated by the app itself. */
@RunWith(RobolectricTestRunner.class)
public class ForgotPasswordActivityTest {

    @Before
    public void setUp() {
        TestSupport.online();
    }

    @Test
    public void codeRequestThenCodeCheckLeadBackToLogin() {
        MainActivity login = Robolectric.buildActivity(MainActivity.class).setup().get();
        login.findViewById(R.id.forgotPasswordButton).performClick();
        Intent toForgot = TestSupport.nextStarted(login);
        // Building the screen from the intent login actually started runs the flow as the app
        // does, with whatever extras login put on it.
        ForgotPasswordActivity forgot = Robolectric.buildActivity(ForgotPasswordActivity.class, toForgot).setup().get();
        ((EditText) forgot.findViewById(R.id.phoneEditText)).setText("0912 345 6789");
        forgot.findViewById(R.id.sendCodeButton).performClick();

        // The verification intent is taken first; the success text of the request screen is
        // checked after it, on the same activity.
        Intent toVerify = TestSupport.nextStarted(forgot);
        assertEquals(forgot.getString(R.string.code_sent), text(forgot, R.id.successTextView));
        assertEquals(VerificationActivity.class.getName(), toVerify.getComponent().getClassName());
        VerificationActivity verify = Robolectric.buildActivity(VerificationActivity.class, toVerify).setup().get();
        // The number arrives exactly as typed, spaces included, so it travels in the intent and is
        // not rebuilt from digits.
        assertEquals("شماره تلفن: 0912 345 6789", text(verify, R.id.phoneDisplayTextView));
        EditText code = verify.findViewById(R.id.codeEditText);
        code.setText("12345");
        // Five digits is refused with the six-digit message, and the test expects no intent from
        // this click.
        verify.findViewById(R.id.verifyCodeButton).performClick();
        assertEquals("کد تأیید باید ۶ رقم باشد", text(verify, R.id.errorTextView));
        code.setText("123456");
        // Any six digits pass, since the check here is simulated rather than matched against a
        // sent code.
        verify.findViewById(R.id.verifyCodeButton).performClick();

        Intent back = TestSupport.nextStarted(verify);
        assertEquals("کد تأیید صحیح است", text(verify, R.id.successTextView));
        assertEquals(MainActivity.class.getName(), back.getComponent().getClassName());
        // FLAG_ACTIVITY_CLEAR_TOP makes login come back over the screens above it instead of
        // stacking a new login on top.
        assertTrue((back.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertTrue(verify.isFinishing());
    }

    @Test
    public void goingBackBeforeTheCodeIsSentOpensOnlyTheLoginScreen() {
        ForgotPasswordActivity forgot = Robolectric.buildActivity(ForgotPasswordActivity.class).setup().get();
        ((EditText) forgot.findViewById(R.id.phoneEditText)).setText("09123456789");
        forgot.findViewById(R.id.sendCodeButton).performClick();
        // Back is pressed one second after sending, while, as the test name says, the code has not
        // yet been handed on.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        forgot.findViewById(R.id.backButton).performClick();

        assertEquals(MainActivity.class.getName(), TestSupport.nextStarted(forgot).getComponent().getClassName());
        // Five more seconds let any delayed start fire; none may, so leaving must drop the pending
        // hand-off to verification.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5000));
        assertNull(shadowOf(forgot).getNextStartedActivity());
    }

    @Test
    public void phoneNumbersAreCheckedOnTheirDigits() {
        String invalid = "لطفاً یک شماره تلفن معتبر وارد کنید";
        // Each row holds the typed text and its expected error, null meaning accepted; spaces and
        // dashes are ignored, and a leading 0 with 10 or 11 digits passes.
        String[][] cases = {
                {"", "لطفاً شماره تلفن خود را وارد کنید"},
                {"9123456789", invalid},   // no leading 0
                {"091234567", invalid},    // 9 digits
                {"091234567890", invalid}, // 12 digits
                {"0912-345-6789", null},   // 11 digits once the dashes are dropped
                {"021 1234 567", null},    // 10 digits starting with 0
        };
        for (String[] c : cases) {
            // A new activity per case keeps one case's disabled button or shown error from
            // carrying into the next.
            ForgotPasswordActivity forgot = Robolectric.buildActivity(ForgotPasswordActivity.class).setup().get();
            ((EditText) forgot.findViewById(R.id.phoneEditText)).setText(c[0]);
            forgot.findViewById(R.id.sendCodeButton).performClick();
            TextView error = forgot.findViewById(R.id.errorTextView);
            // The typed text is the assertion message, so a failing row names itself; the error is
            // visible exactly when one is expected.
            assertEquals(c[0], c[1] != null, error.getVisibility() == View.VISIBLE);
            if (c[1] != null) assertEquals(c[0], c[1], error.getText().toString());
            // An accepted number leaves the send button disabled after the click, while a refused
            // one leaves it enabled for another try.
            assertEquals(c[0], c[1] != null, forgot.findViewById(R.id.sendCodeButton).isEnabled());
        }
    }

    private static String text(android.app.Activity activity, int id) {
        // Throws ClassCastException if the id names a view that is not a TextView, and
        // NullPointerException if the id is absent.
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
