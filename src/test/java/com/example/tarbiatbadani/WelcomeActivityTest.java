/*
 * Drives WelcomeActivity under Robolectric, starting from a logged-in user with remembered
 * credentials. It checks the user line built from the username extra, and that the profile button
 * opens ProfileActivity with the same username while leaving this screen at full size. It then
 * checks that logout opens MainActivity, clears the login flags and saved password, and finishes
 * the screen.
 */
package com.example.tarbiatbadani;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WelcomeActivityTest {

    @Test
    public void explicitIntentShowsTheUserWhoCanOpenTheProfileAndLogOut() {
        TestSupport.online();
        Application app = RuntimeEnvironment.getApplication();
        TestSupport.logIn(app, "ali");
        SharedPreferences prefs = app.getSharedPreferences("login_prefs", Context.MODE_PRIVATE);
        // Remember-me and a saved password are seeded only so that the logout step has something
        // to clear.
        prefs.edit().putBoolean("remember_me", true).putString("saved_password", "secret1").apply();
        Intent intent = new Intent(app, WelcomeActivity.class).putExtra("username", "ali");
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class, intent).setup().get();
        assertEquals("کاربر: ali", ((TextView) welcome.findViewById(R.id.userInfoTextView)).getText().toString());

        welcome.findViewById(R.id.profileButton).performClick();
        Intent profile = TestSupport.nextStarted(welcome);
        assertEquals(ProfileActivity.class.getName(), profile.getComponent().getClassName());
        assertEquals("ali", profile.getStringExtra("username"));
        // Back from the profile finds this screen at full size again.
        TestSupport.assertFullSize(welcome);

        welcome.findViewById(R.id.logoutButton).performClick();
        Intent login = TestSupport.nextStarted(welcome);
        assertEquals(MainActivity.class.getName(), login.getComponent().getClassName());
        // A default of true means each flag must be stored as false; a key that was removed would
        // read as true and fail.
        assertFalse(prefs.getBoolean("is_logged_in", true));
        assertFalse(prefs.getBoolean("remember_me", true));
        assertFalse(prefs.contains("saved_password"));
        assertTrue(welcome.isFinishing());
    }
}
