/*
 * Exercises ProfileCompletionHelper, which decides whether the profile holds what a workout needs.
 * The tests cover its list of missing fields, the dialog that lists them and links to
 * ProfileActivity, the toast that replaces the dialog when the activity finishes, the gate that
 * runs or withholds a workout start, and the per-user cache of profile values that
 * WalkingStatsHelper reads. Each test builds a bare Activity to act as the host.
 */
package com.example.tarbiatbadani;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

@RunWith(RobolectricTestRunner.class)
public class ProfileCompletionHelperTest {

    @Test
    public void missingHeightIsListedAndTheDialogLeadsToProfile() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // A height of 0 counts as missing, while the birth date and the weight of 70 count as
        // present, so only height is listed.
        JSONObject profile = new JSONObject("{\"birth_date\":\"1960-05-01\",\"height_cm\":0,\"weight_kg\":70}");

        // GameBasedWorkoutListActivity's order: check the profile, then show what is missing.
        List<String> missing = ProfileCompletionHelper.getMissingFieldsFa(profile);
        assertEquals(Arrays.asList("قد"), missing);
        ProfileCompletionHelper.showProfileRequiredDialog(activity, missing);

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        TextView message = dialog.findViewById(android.R.id.message);
        // Each missing field appears in the message on its own bullet line.
        assertTrue(message.getText().toString().contains("• قد"));
        // The positive button must start ProfileActivity from the host activity.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(ProfileActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void workoutStartIsBlockedUntilHeightAndWeightAreInTheProfile() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The user is registered with a birth date but no height or weight, so the server profile
        // lacks both.
        UserIdentifierHelper.saveIdentifier(activity, TestSupport.registerUser("secret1", "1950-01-01"));
        AtomicBoolean started = new AtomicBoolean();

        // There is no cached physique yet, so the gate must ask the server, and the dialog arrives
        // later on the main looper.
        ProfileCompletionHelper.gateWorkoutStart(activity, () -> started.set(true));
        // The test polls for at most 500 × 20 ms, about 10 s, and idles the looper each round so
        // that posted results get delivered.
        for (int i = 0; i < 500 && ShadowAlertDialog.getLatestAlertDialog() == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }

        TextView message = ShadowAlertDialog.getLatestAlertDialog().findViewById(android.R.id.message);
        assertTrue(message.getText().toString().contains("• قد\n• وزن"));
        // The start callback must not run while fields are missing.
        assertFalse(started.get());
    }

    @Test
    public void blockedExecutionScreenThatFinishesStillShowsWhatIsMissing() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // WorkoutExecutionActivity.onBlocked: the dialog, then finish(), which takes the dialog away.
        ProfileCompletionHelper.showProfileRequiredDialog(activity, Arrays.asList("تاریخ تولد", "وزن"));
        activity.finish();
        shadowOf(Looper.getMainLooper()).idle();
        // Once the activity finishes and the dialog goes away, the missing fields must still reach
        // the user as a toast.
        assertTrue(ShadowToast.getTextOfLatestToast().contains("• وزن"));
    }

    @Test
    public void cacheMergesOnlyValidValuesForWalkingStats() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Only the local identifier is set; this test never contacts the server.
        UserIdentifierHelper.saveIdentifier(activity, "sara");
        // The height arrives as the string "165" and the weight as a number, and both forms must
        // be accepted.
        ProfileCompletionHelper.cacheFromProfile(activity, new JSONObject(
                "{\"birth_date\":\"1990-02-03\",\"height_cm\":\"165\",\"weight_kg\":58.5,\"gender\":\"female\"}"));
        // ProfileActivity's post-save object: no gender, and here an unknown weight and birth date.
        ProfileCompletionHelper.cacheFromProfile(activity, new JSONObject(
                "{\"height_cm\":168,\"weight_kg\":0,\"birth_date\":\"0000-00-00\"}"));

        WalkingStatsHelper.Physique physique = WalkingStatsHelper.loadPhysique(activity);
        // The second call's 168 replaces 165. Its weight of 0 and its 0000-00-00 birth date are
        // ignored, so 58.5 and 1990-02-03 stay, and the missing gender leaves female in place.
        assertEquals(168, physique.heightCm, 0.001);
        assertEquals(58.5, physique.weightKg, 0.001);
        SharedPreferences prefs = activity.getSharedPreferences("profile_prefs", Context.MODE_PRIVATE);
        assertEquals("female", prefs.getString("gender", null));
        assertEquals("1990-02-03", prefs.getString("birth_date", null));

        // A complete cache lets the workout start at once, without the server.
        AtomicBoolean started = new AtomicBoolean();
        ProfileCompletionHelper.gateWorkoutStart(activity, () -> started.set(true));
        // With the cache complete the gate runs the callback synchronously, and started is already
        // true right after the call returns.
        assertTrue(started.get());

        // Another user on the same phone does not inherit sara's weight.
        UserIdentifierHelper.saveIdentifier(activity, "reza");
        ProfileCompletionHelper.cacheFromProfile(activity, new JSONObject("{\"height_cm\":180}"));
        // Caching for reza with only a height leaves his weight at 0, not sara's 58.5.
        assertEquals(0, WalkingStatsHelper.loadPhysique(activity).weightKg, 0);
    }
}
