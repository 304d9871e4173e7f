/*
 * Checks the seniors' ranking screen for a logged-in user born 70 years ago. Two accounts with the
 * same birth date are registered and given sessions: the rival one worth 90000 and the user two
 * worth 40000 each. The activity is then built and the test polls until both the user's rank card
 * and the second list row exist, since the ranking arrives asynchronously. The title, the rank
 * card and the two rows' name, score, medal and accent bar are then compared with the expected
 * values.
 */
package com.example.tarbiatbadani;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.LocalDate;

@RunWith(RobolectricTestRunner.class)
public class RankingActivityTest {

    @Test
    public void seniorSeesTheSeniorsRankingWithOwnRank() throws Exception {
        TestSupport.online();
        // Seventy years back puts both accounts in the seniors' group, so the screen titles the
        // list for seniors and ranks them against each other.
        String birthDate = LocalDate.now().minusYears(70).toString();
        String rival = TestSupport.registerUser("secret1", birthDate);
        String me = TestSupport.registerUser("secret1", birthDate);
        TestSupport.saveSession(rival, "senior_1", 0, 90000, 900, 5, 5);
        TestSupport.saveSession(me, "senior_2", 1, 40000, 600, 4, 5);
        TestSupport.saveSession(me, "senior_3", 0, 40000, 600, 5, 5);
        Context app = RuntimeEnvironment.getApplication();
        // The session has to be in place before the activity is built, since the screen reads it
        // when it is set up.
        TestSupport.logIn(app, me);
        // Stored by the profile and workout-list screens once they have loaded the profile.
        app.getSharedPreferences("login_prefs", Context.MODE_PRIVATE).edit().putString("birth_date", birthDate).apply();

        RankingActivity activity = Robolectric.buildActivity(RankingActivity.class).setup().get();
        View myRankCard = activity.findViewById(R.id.currentUserRankCard);
        RecyclerView list = activity.findViewById(R.id.rankingRecyclerView);
        // Waiting for adapter position 1 as well as the card ensures the user's row has been laid
        // out before it is read.
        TestSupport.waitUntil(() -> myRankCard.getVisibility() == View.VISIBLE
                && list.findViewHolderForAdapterPosition(1) != null);

        assertEquals("رنکینگ سالمندان", ((TextView) activity.findViewById(R.id.titleTextView)).getText().toString());
        // 40000 + 40000 gives a score of 80000 from 2 workouts, below the rival's 90000, hence
        // rank 2.
        assertEquals("رتبه شما: 2 | امتیاز: 80000 | تمرینات: 2",
                ((TextView) activity.findViewById(R.id.currentUserRankTextView)).getText().toString());
        // The user's row is at position 1 because the rival's higher score sits at position 0.
        View myRow = list.findViewHolderForAdapterPosition(1).itemView;
        assertEquals(me, ((TextView) myRow.findViewById(R.id.usernameTextView)).getText().toString());
        // The score is shortened here: 80000 shows as 80.0K, and second place carries the silver
        // medal.
        assertEquals("80.0K", ((TextView) myRow.findViewById(R.id.scoreTextView)).getText().toString());
        assertEquals("🥈", ((TextView) myRow.findViewById(R.id.medalTextView)).getText().toString());
        // The accent bar marks the logged-in user's own row, so it shows here and is gone on the
        // rival's row.
        assertEquals(View.VISIBLE, myRow.findViewById(R.id.rankAccentBar).getVisibility());
        View rivalRow = list.findViewHolderForAdapterPosition(0).itemView;
        assertEquals(rival, ((TextView) rivalRow.findViewById(R.id.usernameTextView)).getText().toString());
        assertEquals(View.GONE, rivalRow.findViewById(R.id.rankAccentBar).getVisibility());
    }
}
