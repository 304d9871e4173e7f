/*
 * Seeds the test server with two saved sessions for an eight-year-old user and logs that user in.
 * It then opens BadgesActivity and waits for the grid to bind its second row. Finally it checks
 * the summary line, the overall percentage, and the earned and locked state of the first two
 * badges.
 */
package com.example.tarbiatbadani;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.progressindicator.LinearProgressIndicator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.LocalDate;

@RunWith(RobolectricTestRunner.class)
public class BadgesActivityTest {

    @Test
    public void savedSessionsShowEarnedBadgesAndProgressTowardLockedOnes() throws Exception {
        TestSupport.online();
        // The birth date is counted back from today, so the user is eight on any day the test
        // runs.
        String user = TestSupport.registerUser("secret1", LocalDate.now().minusYears(8).toString());
        // A perfect session (5 of 5 phases, 100 points each) and a partial one: 650 points in all.
        TestSupport.saveSession(user, "child_1", 1, 500, 600, 5, 5);
        // After the user the arguments are game, days ago (0 is today), points, seconds, phases
        // done and phases in all, as the dashboard test's weekly totals bear out; these two
        // sessions are the 2 shown on the locked badge below.
        TestSupport.saveSession(user, "child_2", 0, 150, 300, 3, 5);
        TestSupport.logIn(RuntimeEnvironment.getApplication(), user);

        BadgesActivity activity = Robolectric.buildActivity(BadgesActivity.class).setup().get();
        RecyclerView grid = activity.findViewById(R.id.badgesRecyclerView);
        // The grid fills after an asynchronous load, so this waits until position 1 has a view
        // holder; asserting earlier would meet null holders.
        TestSupport.waitUntil(() -> grid.findViewHolderForAdapterPosition(1) != null);

        // first_workout, score_500 and perfect_workout out of the server's 12 badges.
        assertEquals("شما 3 از 12 نشان را دریافت کرده\u200cاید",
                ((TextView) activity.findViewById(R.id.statsTextView)).getText().toString());
        // 3 earned out of 12 gives 25%.
        assertEquals("25%", ((TextView) activity.findViewById(R.id.progressTextView)).getText().toString());
        View firstWorkout = grid.findViewHolderForAdapterPosition(0).itemView;
        assertEquals(View.VISIBLE, firstWorkout.findViewById(R.id.earnedBadge).getVisibility());
        assertEquals(View.GONE, firstWorkout.findViewById(R.id.badgeProgressBar).getVisibility());
        View fiveWorkouts = grid.findViewHolderForAdapterPosition(1).itemView;
        assertEquals(View.GONE, fiveWorkouts.findViewById(R.id.earnedBadge).getVisibility());
        assertEquals("2 / 5", ((TextView) fiveWorkouts.findViewById(R.id.badgeProgressLabel)).getText().toString());
        // The locked badge counts 2 of 5 sessions, so its bar holds 2 × 100 / 5 = 40.
        assertEquals(40, ((LinearProgressIndicator) fiveWorkouts.findViewById(R.id.badgeProgressBar)).getProgress());
    }
}
