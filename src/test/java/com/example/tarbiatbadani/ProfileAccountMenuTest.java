/*
 * Robolectric test of the profile's settings menu. It changes the username and phone in
 * AccountSettingsActivity, checks the server profile under the new name, and pauses and resumes
 * the profile so it reloads under that name. With remember-me set, it then changes the password in
 * ChangePasswordActivity. It checks that the saved password is stored encrypted and fills the
 * login form, where logging in with the new name opens Home. chooseFromMenu taps the settings
 * button, clicks the menu item through the popup's listener and returns the intent it started.
 */
package com.example.tarbiatbadani;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.EditText;
import android.widget.PopupMenu;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPopupMenu;


@RunWith(RobolectricTestRunner.class)
public class ProfileAccountMenuTest {

    @Test
    public void usernamePhoneAndPasswordChangedFromProfileMenuThenLoginWithNewPassword() throws Exception {
        TestSupport.online();
        String user = TestSupport.registerUser("secret1", "1990-03-21");
        TestSupport.logIn(RuntimeEnvironment.getApplication(), user);
        Intent open = new Intent(RuntimeEnvironment.getApplication(), ProfileActivity.class).putExtra("username", user);
        ActivityController<ProfileActivity> controller = Robolectric.buildActivity(ProfileActivity.class, open).setup();
        ProfileActivity profile = controller.get();
        // The save button's becoming enabled is the sign that loading has finished, so the menu is
        // not used while the load is still running.
        TestSupport.waitUntil(() -> profile.findViewById(R.id.saveProfileButton).isEnabled());

        // Settings menu → edit account: a new username and phone.
        AccountSettingsActivity account = Robolectric.buildActivity(AccountSettingsActivity.class,
                chooseFromMenu(profile, R.id.menu_edit_account)).setup().get();
        // The account screen loads the current values first; only after that is the username field
        // expected to hold the old name.
        TestSupport.waitUntil(() -> account.findViewById(R.id.saveButton).isEnabled());
        assertEquals(user, ((EditText) account.findViewById(R.id.usernameEditText)).getText().toString());
        String newName = TestSupport.uniqueUsername(), newPhone = TestSupport.uniquePhone();
        ((EditText) account.findViewById(R.id.usernameEditText)).setText(newName);
        ((EditText) account.findViewById(R.id.phoneEditText)).setText(newPhone);
        account.findViewById(R.id.saveButton).performClick();
        TestSupport.waitUntil(account::isFinishing);
        // Looked up by the new name, so the read also proves the rename reached the server.
        assertEquals(newPhone, TestSupport.post("get_profile.php", "identifier", newName)
                .getJSONObject("profile").getString("phone_number"));
        // Back on the profile, it reloads under the new name.
        controller.pause().resume();
        // Both conditions are waited on, so the name is current and the reload has finished before
        // the menu is used again.
        TestSupport.waitUntil(() -> ProfileActivityTest.text(profile, R.id.userNameTextView).equals(newName)
                && profile.findViewById(R.id.saveProfileButton).isEnabled());

        // Settings menu → change password, for a user whose login is remembered.
        FakeAndroidKeyStore.install();
        SharedPreferences prefs = RuntimeEnvironment.getApplication()
                .getSharedPreferences("login_prefs", Context.MODE_PRIVATE);
        // Set before the change, so the password change should replace the saved password with the
        // new one.
        prefs.edit().putBoolean("remember_me", true).apply();
        Intent passwordIntent = chooseFromMenu(profile, R.id.menu_change_password);
        // The intent carries the new name, which shows the rename reached the profile's menu.
        assertEquals(newName, passwordIntent.getStringExtra("identifier"));
        ChangePasswordActivity password = Robolectric.buildActivity(ChangePasswordActivity.class, passwordIntent).setup().get();
        ((EditText) password.findViewById(R.id.currentPasswordEditText)).setText("secret1");
        ((EditText) password.findViewById(R.id.newPasswordEditText)).setText("secret2");
        ((EditText) password.findViewById(R.id.confirmPasswordEditText)).setText("secret2");
        password.findViewById(R.id.changeButton).performClick();
        TestSupport.waitUntil(password::isFinishing);

        // The login screen, filled with the new password kept encrypted, lets the user in.
        assertFalse(prefs.getString("saved_password", "").contains("secret2"));
        MainActivity login = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.usernameEditText)).setText(newName);
        assertEquals("secret2", ((EditText) login.findViewById(R.id.passwordEditText)).getText().toString());
        login.findViewById(R.id.loginButton).performClick();
        Intent home = TestSupport.nextStarted(login);
        assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
        assertEquals(newName, home.getStringExtra("username"));
    }

    /** Taps the profile's settings button and the menu item; returns the activity the item starts. */
    private static Intent chooseFromMenu(ProfileActivity profile, int itemId) {
        profile.findViewById(R.id.settingsMenuButton).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        // The click goes straight to the popup's listener with the item looked up by id.
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(itemId));
        // Returns null when the item started no activity.
        return shadowOf(profile).getNextStartedActivity();
    }
}
