/*
 * Checks the workout list screen under Robolectric: which list the user's age selects, the
 * recommendation card, sorting, the recommended mark surviving a sort, the intent a row's start
 * button sends, and the dialog that sends an incomplete profile to the profile screen. userBornOn
 * is shared with the execution tests; it registers a user, gives the profile a height and weight
 * and logs them in, so the list shows instead of the profile prompt. Each test opens the screen
 * visible and polls until the adapter has laid out rows before reading them with getChildAt.
 */
package com.example.tarbiatbadani;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.LocalDate;

/**
 * A tall screen lets the RecyclerView lay out enough rows as children for getChildAt to reach the
 * second and later items.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1600dp")
public class GameBasedWorkoutListActivityTest {

    @Before
    public void setUp() {
        TestSupport.online();
    }

    /** A user with a complete profile, born {@code birthDate}, logged in on the device. */
    static String userBornOn(LocalDate birthDate) throws Exception {
        // Birth date is set at registration; height 135 cm and weight 32 kg complete the profile,
        // which the incomplete-profile tests leave out.
        String user = TestSupport.registerUser("secret1", birthDate.toString());
        TestSupport.post("update_profile.php", "identifier", user, "height_cm", "135", "weight_kg", "32");
        TestSupport.logIn(RuntimeEnvironment.getApplication(), user);
        return user;
    }

    private static GameBasedWorkoutListActivity open() {
        // visible attaches the window, so the RecyclerView measures and lays out its rows.
        return Robolectric.buildActivity(GameBasedWorkoutListActivity.class).setup().visible().get();
    }

    private static RecyclerView list(GameBasedWorkoutListActivity activity) {
        return activity.findViewById(R.id.workoutRecyclerView);
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void childPicksWorkoutFromSortedListWithRecommendation() throws Exception {
        userBornOn(LocalDate.now().minusYears(8));
        GameBasedWorkoutListActivity activity = open();
        RecyclerView list = list(activity);
        View card = activity.findViewById(R.id.recommendationCard);
        // The list and the card fill in later than setup, so the adapter, at least one row and the
        // shown card are all awaited.
        TestSupport.waitUntil(() -> list.getAdapter() != null && list.getChildCount() > 0
                && card.getVisibility() == View.VISIBLE);

        assertEquals("برنامه‌های تمرینی کودکان", text(activity.getWindow().getDecorView(), R.id.titleTextView));
        // The children's list holds seven workouts, and the count chip shows the same number.
        assertEquals(7, list.getAdapter().getItemCount());
        assertEquals("7 برنامه", text(activity.getWindow().getDecorView(), R.id.workoutCountChip));
        // A new child has done nothing yet: the server introduces the first workout not done.
        assertEquals("«جنگجوی جنگل»", text(card, R.id.recommendationTitleTextView));

        // Sort by difficulty, low first: the one low-intensity workout moves to the top.
        activity.findViewById(R.id.sortButton).performClick();
        AlertDialog sort = ShadowAlertDialog.getLatestAlertDialog();
        // Index 2, the third choice, is the one this test uses for difficulty, low first.
        shadowOf(sort).clickOnItem(2);
        TestSupport.waitUntil(() -> list.getChildCount() > 1
                && text(list.getChildAt(0), R.id.workoutNameTextView).equals("ربات بساز"));
        // The recommended workout keeps its mark after sorting.
        View recommendedRow = list.getChildAt(1);
        // After that sort, the recommended workout sits second and still shows its badge.
        assertEquals("جنگجوی جنگل", text(recommendedRow, R.id.workoutNameTextView));
        assertEquals(View.VISIBLE, recommendedRow.findViewById(R.id.recommendedBadgeTextView).getVisibility());

        list.getChildAt(0).findViewById(R.id.startButton).performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(GameBasedWorkoutExecutionActivity.class.getName(), started.getComponent().getClassName());
        // The start intent carries the row's id and name, here child_5 for the low-intensity
        // workout.
        assertEquals("child_5", started.getStringExtra("workout_id"));
        assertEquals("ربات بساز", started.getStringExtra("workout_name"));
    }

    @Test
    public void ageGroupDecidesTheList() throws Exception {
        // Turning 11 tomorrow is still 10: children. 60 today: seniors. 30: the adults' "coming soon".
        userBornOn(LocalDate.now().minusYears(11).plusDays(1));
        // Age counts whole years, so someone whose 11th birthday is tomorrow is still 10 and sees
        // the children's list.
        GameBasedWorkoutListActivity child = open();
        TestSupport.waitUntil(() -> list(child).getAdapter() != null && list(child).getChildCount() > 0);
        assertEquals("برنامه‌های تمرینی کودکان", text(child.getWindow().getDecorView(), R.id.titleTextView));
        assertEquals("جنگجوی جنگل", text(list(child).getChildAt(0), R.id.workoutNameTextView));

        // Each userBornOn logs in a new user, so the newly opened list reads that user's age.
        userBornOn(LocalDate.now().minusYears(60));
        GameBasedWorkoutListActivity senior = open();
        TestSupport.waitUntil(() -> list(senior).getAdapter() != null && list(senior).getChildCount() > 0);
        assertEquals("برنامه‌های تمرینی سالمندان", text(senior.getWindow().getDecorView(), R.id.titleTextView));
        assertEquals("پیاده‌روی در باغ ایرانی", text(list(senior).getChildAt(0), R.id.workoutNameTextView));

        userBornOn(LocalDate.now().minusYears(30));
        GameBasedWorkoutListActivity adult = open();
        View empty = adult.findViewById(R.id.emptyStateLayout);
        TestSupport.waitUntil(() -> empty.getVisibility() == View.VISIBLE);
        assertTrue(text(empty, R.id.emptyStateTextView).contains("۱۱ تا ۵۹ سال"));
        // For adults the empty state mentions the 11 to 59 range, and the list itself is hidden.
        assertEquals(View.GONE, list(adult).getVisibility());
    }

    @Test
    public void incompleteProfileIsSentToTheProfile() throws Exception {
        // A new account has its birth date but no height or weight yet.
        String user = TestSupport.registerUser("secret1", LocalDate.now().minusYears(8).toString());
        TestSupport.logIn(RuntimeEnvironment.getApplication(), user);
        GameBasedWorkoutListActivity activity = open();
        TestSupport.waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The dialog lists each missing field; here those are height and weight.
        assertEquals("تکمیل پروفایل", shadowOf(dialog).getTitle().toString());
        assertEquals("برای شروع تمرین، این موارد را در پروفایل تکمیل کنید:\n• قد\n• وزن",
                shadowOf(dialog).getMessage().toString());

        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The click posts its work to the main looper, so it is idled before the started intent is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(ProfileActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
