/*
 * Robolectric tests of the login screen and its update check. The login tests type into the form
 * and tap the button. They then check the intent for Home and what is stored in the login_prefs
 * preferences: the logged-in flag, the remember-me choice, and the saved username and encrypted
 * password. Refused logins check the alert's message and that nothing was stored or started. The
 * update tests set the installed version code to 0 so the server's code 1 is newer, once as a
 * forced update and once as an optional one with null notes. They put the server record back
 * afterwards.
 */
package com.example.tarbiatbadani;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** The login screen against the replacement server, and the update check it runs. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The same preferences file the login writes to, read directly to check what each login
     * stored.
     */
    private final SharedPreferences prefs = app.getSharedPreferences("login_prefs", Context.MODE_PRIVATE);

    @Before
    public void setUp() {
        TestSupport.online();
        FakeAndroidKeyStore.install();
    }

    @Test
    public void rememberedLoginSavesTheCredentialsAndOpensHomeWithoutUpdateDialog() throws Exception {
        String user = TestSupport.registerUser("secret1", "1990-05-01");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Checking remember-me before the tap makes the login keep the username and password for
        // the next start.
        type(activity, user, "secret1");
        ((CheckBox) activity.findViewById(R.id.rememberMeCheckBox)).setChecked(true);
        activity.findViewById(R.id.loginButton).performClick();

        Intent home = TestSupport.nextStarted(activity);
        assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
        assertEquals(user, home.getStringExtra("username"));
        assertTrue(prefs.getBoolean("is_logged_in", false));
        assertTrue(prefs.getBoolean("remember_me", false));
        assertEquals(user, prefs.getString("saved_username", null));
        // The password is kept encrypted, and the next start fills the form with it.
        assertFalse(prefs.getString("saved_password", "").contains("secret1"));
        // A second MainActivity built on the same preferences reads the saved password back into
        // the field in plain form.
        MainActivity next = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("secret1", ((EditText) next.findViewById(R.id.passwordEditText)).getText().toString());
        // The installed version (code 1) is the server's: neither update check showed its dialog.
        for (android.app.Dialog d : ShadowDialog.getShownDialogs()) {
            // The update tests below find their dialog by this androidx class, so any instance
            // here would be an update dialog.
            assertFalse(d instanceof androidx.appcompat.app.AlertDialog);
        }
    }

    @Test
    public void loginWithoutRememberMeForgetsTheSavedCredentials() throws Exception {
        String user = TestSupport.registerUser("secret2", "1990-05-01");
        // A login remembered earlier fills the form on the next start.
        prefs.edit().putBoolean("remember_me", true).putString("saved_username", user)
                .putString("saved_password", MainActivity.encryptPassword("secret2")).apply();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        CheckBox remember = activity.findViewById(R.id.rememberMeCheckBox);
        assertEquals(user, ((EditText) activity.findViewById(R.id.usernameEditText)).getText().toString());
        assertTrue(remember.isChecked());
        // Unchecked before the tap, so the login removes the remembered values while still setting
        // is_logged_in.
        remember.setChecked(false);
        activity.findViewById(R.id.loginButton).performClick();

        assertEquals(HomeActivity.class.getName(), TestSupport.nextStarted(activity).getComponent().getClassName());
        assertTrue(prefs.getBoolean("is_logged_in", false));
        assertFalse(prefs.getBoolean("remember_me", true));
        assertNull(prefs.getString("saved_username", null));
        assertNull(prefs.getString("saved_password", null));
        // The identifier helper still returns the user even though nothing was remembered.
        assertEquals(user, UserIdentifierHelper.getIdentifier(app));
    }

    @Test
    public void emptyPasswordIsRefusedWithoutARequest() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Only the password is empty, which is enough for the form to be refused.
        type(activity, "someone", "");
        activity.findViewById(R.id.loginButton).performClick();

        assertEquals("لطفاً همه فیلدها را پر کنید", message(ShadowAlertDialog.getLatestAlertDialog()));
        // The button is still enabled and is_logged_in was never written, so the refusal came
        // before any request.
        assertTrue(activity.findViewById(R.id.loginButton).isEnabled());
        assertFalse(prefs.contains("is_logged_in"));
    }

    @Test
    public void wrongPasswordIsRefusedWithTheServersMessage() throws Exception {
        String user = TestSupport.registerUser("secret3", "1990-05-01");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        type(activity, user, "secret4");
        activity.findViewById(R.id.loginButton).performClick();

        // Waiting for the button to be enabled again marks the end of the login request before the
        // alert is read.
        TestSupport.waitUntil(() -> activity.findViewById(R.id.loginButton).isEnabled());
        assertEquals("نام کاربری یا رمز عبور اشتباه است", message(ShadowAlertDialog.getLatestAlertDialog()));
        assertFalse(prefs.contains("is_logged_in"));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void newerForcedServerVersionOpensTheSiteAndClosesTheApp() {
        // The server's record (stubs/server/server-data.json) is code 1, forced; install code 0.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).setLongVersionCode(0);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        // The check answers asynchronously, so the test waits until an androidx AlertDialog is the
        // latest dialog.
        TestSupport.waitUntil(() -> ShadowDialog.getLatestDialog() instanceof androidx.appcompat.app.AlertDialog);
        androidx.appcompat.app.AlertDialog dialog = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        // A forced update cannot be cancelled and hides its negative button, so the positive
        // button is the only way on.
        assertFalse(shadowOf(dialog).isCancelable());
        assertEquals(View.GONE, dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        // The positive button opens the site in a view intent and finishes the activity.
        Intent site = TestSupport.nextStarted(activity);
        assertEquals(Intent.ACTION_VIEW, site.getAction());
        assertEquals("https://fitness-app.example", site.getDataString());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void optionalUpdateWithoutNotesClosedWithBackStillOpensHomeAfterLogin() throws Exception {
        // The server offers code 1 as an optional update with JSON null notes; install code 0.
        Object forced = TestSupport.serverVersion("is_force_update", 0);
        Object notes = TestSupport.serverVersion("release_notes", null);
        try {
            shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).setLongVersionCode(0);
            String user = TestSupport.registerUser("secret5", "1990-05-01");
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            // Passing null waits for the first update dialog; passing atStart later waits for a
            // dialog other than that one.
            androidx.appcompat.app.AlertDialog atStart = TestSupport.waitForDialog(null);
            String message = ((android.widget.TextView) atStart.findViewById(android.R.id.message)).getText().toString();
            // The message must not contain the text null, so the JSON null notes are not printed
            // into it; the message doubles as the failure text.
            assertFalse(message, message.contains("null"));
            // cancel() closes the dialog as Back would, leaving the login form usable.
            atStart.cancel();

            type(activity, user, "secret5");
            activity.findViewById(R.id.loginButton).performClick();
            // Back closes the dialog shown after the login: the user goes on with this version.
            TestSupport.waitForDialog(atStart).cancel();
            // Cancelling the optional dialog does not stop the login from going on to Home.
            assertEquals(HomeActivity.class.getName(), TestSupport.nextStarted(activity).getComponent().getClassName());
        } finally {
            TestSupport.serverVersion("is_force_update", forced);
            TestSupport.serverVersion("release_notes", notes);
        }
    }

    private static void type(MainActivity activity, String username, String password) {
        ((EditText) activity.findViewById(R.id.usernameEditText)).setText(username);
        ((EditText) activity.findViewById(R.id.passwordEditText)).setText(password);
    }

    private static String message(AlertDialog dialog) {
        // The login screen's alerts are platform AlertDialogs, so their message is read through
        // the platform dialog's shadow.
        return shadowOf(dialog).getMessage().toString();
    }
}
