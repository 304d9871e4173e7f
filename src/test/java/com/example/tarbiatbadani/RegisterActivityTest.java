/*
 * Tests the register screen, reached as it would be from the login screen's register button,
 * against the server. After a successful registration the test checks that the app logged in,
 * opened home, kept the password encrypted in preferences and sent the server a Gregorian birth
 * date. Local and server-side refusals are read back from the alert dialog each submit raises. The
 * private Persian-to-Gregorian converter is also walked day by day across the date picker's own
 * calendar. Every test shares the activity built in the setup method.
 */
package com.example.tarbiatbadani;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Method;
import java.time.LocalDate;

/** The register screen against the replacement server, and its birth-date conversion. */
@RunWith(RobolectricTestRunner.class)
public class RegisterActivityTest {

    /**
     * Built fresh before each test from the intent the login screen sent.
     */
    private RegisterActivity activity;

    @Before
    public void openFromLoginScreen() {
        TestSupport.online();
        // The fake key store is installed before any activity is built.
        FakeAndroidKeyStore.install();
        MainActivity login = Robolectric.buildActivity(MainActivity.class).setup().get();
        login.findViewById(R.id.registerButton).performClick();
        // Takes the next activity the login screen started and checks that it is the register
        // screen, so the register screen gets the real intent from login.
        Intent intent = TestSupport.nextStarted(login);
        assertEquals(RegisterActivity.class.getName(), intent.getComponent().getClassName());
        activity = Robolectric.buildActivity(RegisterActivity.class, intent).setup().get();
    }

    @Test
    public void registrationLogsInWithTheNewAccountAndOpensHome() throws Exception {
        String user = TestSupport.uniqueUsername();
        assertEquals("ثبت نام موفقیت آمیز بود\nمنتظر بمانید...",
                submit(user, TestSupport.uniquePhone(), "1376/01/01", "secret1", "secret1"));

        Intent home = TestSupport.nextStarted(activity);
        assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
        // The new username is passed to home as the "username" extra.
        assertEquals(user, home.getStringExtra("username"));
        SharedPreferences prefs = activity.getSharedPreferences("login_prefs", Context.MODE_PRIVATE);
        assertTrue(prefs.getBoolean("is_logged_in", false));
        assertTrue(prefs.getBoolean("remember_me", false));
        // The password is kept encrypted; the login screen fills the form with it.
        assertFalse(prefs.getString("saved_password", "").contains("secret1"));
        // A fresh login screen must show the decrypted password in its field, so the encrypted
        // value saved by registration can be read back.
        MainActivity login = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("secret1", ((EditText) login.findViewById(R.id.passwordEditText)).getText().toString());
        assertEquals(user, UserIdentifierHelper.getIdentifier(activity));
        // The Persian birth date reached the server as its Gregorian day.
        assertEquals("1997-03-21", TestSupport.post("get_profile.php", "identifier", user)
                .getJSONObject("profile").getString("birth_date"));
    }

    @Test
    public void invalidFieldsAreRefused() throws Exception {
        String phone = TestSupport.uniquePhone();
        // The same fresh phone number is used in each case, so only the field under test differs
        // from a valid form.
        assertEquals("لطفاً همه فیلدها را پر کنید", submit("", phone, "1376/01/01", "secret1", "secret1"));
        // The ten-digit number 9123456789 is refused as a phone number.
        assertEquals("لطفاً یک شماره تلفن معتبر وارد کنید", submit("u", "9123456789", "1376/01/01", "secret1", "secret1"));
        assertEquals(activity.getString(R.string.password_mismatch), submit("u", phone, "1376/01/01", "secret1", "secret2"));
        // A five-character password falls one short of the six-character minimum.
        assertEquals("رمز عبور باید حداقل ۶ کاراکتر باشد", submit("u", phone, "1376/01/01", "12345", "12345"));
        // The server's refusals: a birth date that is not a date, a username already taken.
        assertEquals("تاریخ تولد نامعتبر است", submit(TestSupport.uniqueUsername(), phone, "1376", "secret1", "secret1"));
        // Registering this account directly makes its username already taken when the form submits
        // it.
        String taken = TestSupport.registerUser("secret1", "1990-01-01");
        assertEquals("این نام کاربری قبلاً ثبت شده است", submit(taken, phone, "1376/01/01", "secret1", "secret1"));
    }

    @Test
    public void eachDayOfThePickersCalendarConvertsToTheNextGregorianDay() throws Exception {
        // The converter and the month-length method are private, so they are reached by
        // reflection.
        Method convert = RegisterActivity.class.getDeclaredMethod("convertPersianToGregorian", int.class, int.class, int.class);
        Method daysInMonth = PersianDatePickerDialog.class.getDeclaredMethod("getDaysInMonth", int.class, int.class);
        convert.setAccessible(true);
        daysInMonth.setAccessible(true);
        // The picker is built only so that its month lengths can be asked for, and no listener is
        // given.
        PersianDatePickerDialog picker = new PersianDatePickerDialog(activity, null);

        // A known anchor day: 1376/01/01 converts to 1997-03-21.
        assertArrayEquals(new int[] {1997, 3, 21}, (int[]) convert.invoke(activity, 1376, 1, 1));
        LocalDate expected = LocalDate.of(1921, 3, 21); // 1300/01/01
        // Every day of the 151 years from 1300 through 1450 must convert to exactly the day after
        // the previous one. This catches any disagreement between the picker's month lengths and
        // the converter, including leap years, as a skipped or repeated day.
        for (int y = 1300; y <= 1450; y++) {
            for (int m = 1; m <= 12; m++) {
                for (int d = 1; d <= (int) daysInMonth.invoke(picker, y, m); d++) {
                    int[] g = (int[]) convert.invoke(activity, y, m, d);
                    assertEquals(y + "/" + m + "/" + d, expected, LocalDate.of(g[0], g[1], g[2]));
                    expected = expected.plusDays(1);
                }
            }
        }
    }

    /** Fills the form, presses the register button and returns the message of the popup it brings. */
    private String submit(String username, String phone, String birthDate, String password, String confirm) {
        // The dialog already showing is kept so that the wait below can tell a new popup from the
        // old one, even when both carry the same message.
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) activity.findViewById(R.id.usernameEditText)).setText(username);
        ((EditText) activity.findViewById(R.id.phoneEditText)).setText(phone);
        ((EditText) activity.findViewById(R.id.birthDateEditText)).setText(birthDate);
        ((EditText) activity.findViewById(R.id.passwordEditText)).setText(password);
        ((EditText) activity.findViewById(R.id.confirmPasswordEditText)).setText(confirm);
        activity.findViewById(R.id.registerButton).performClick();
        // Server refusals arrive asynchronously, so the test polls until a different dialog is the
        // latest one.
        TestSupport.waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != before);
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }
}
