/*
 * Tests the adapters and age rule behind the badges and ranking screens. Rows are created and
 * bound directly through onCreateViewHolder and onBindViewHolder, with one holder reused across
 * positions so that leftover state from a recycled row would show up. The ranking screen is opened
 * with a cached birth date to check the age groups it derives.
 */
package com.example.tarbiatbadani;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.android.material.card.MaterialCardView;
import com.google.android.material.progressindicator.LinearProgressIndicator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.LocalDate;
import java.util.Arrays;

/** Rules under the badges and ranking screens: badge progress, rank ties and medals, age groups. */
@RunWith(RobolectricTestRunner.class)
public class ProgressRulesTest {

    private static FrameLayout parent() {
        // The parent context carries the app theme, which the Material views in the row layouts
        // need in order to inflate.
        return new FrameLayout(new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.Theme_TarbiatBadani));
    }

    /**
     * Builds a badge whose name and type are both type, with fixed icon and colour values.
     */
    private static BadgesActivity.BadgeItem badge(String type, int requirement, boolean earned) {
        BadgesActivity.BadgeItem b = new BadgesActivity.BadgeItem();
        b.badgeName = type;
        b.badgeType = type;
        b.requirementValue = requirement;
        b.isEarned = earned;
        b.badgeIcon = "🏅";
        b.badgeColor = "#10B981";
        return b;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void lockedBadgeProgressUsesItsOwnCounterAndStopsAtFull() {
        // The adapter starts empty and receives its rows and the user's counters through
        // updateBadges.
        BadgesAdapter adapter = new BadgesAdapter(Arrays.asList());
        adapter.updateBadges(Arrays.asList(badge("workout_count", 10, false), badge("total_score", 1000, false),
                badge("streak", 3, false), badge("perfect_completion", 1, false), badge("workout_count", 1, true)),
                7, 1500, 2);
        BadgesAdapter.BadgeViewHolder holder = adapter.onCreateViewHolder(parent(), 0);
        LinearProgressIndicator bar = holder.itemView.findViewById(R.id.badgeProgressBar);
        // 7/10 gives 70; 1500/1000 is capped at 100 while the label keeps 1500; 2/3 = 66.67 is
        // shown as 66.
        int[] progress = {70, 100, 66};
        String[] labels = {"7 / 10", "1500 / 1000", "2 / 3"};
        for (int i = 0; i < 3; i++) {
            adapter.onBindViewHolder(holder, i);
            assertEquals(progress[i], bar.getProgress());
            assertEquals(labels[i], text(holder.itemView, R.id.badgeProgressLabel));
        }
        // No count to show for a perfect session; an earned badge on the same (recycled) row drops the bar.
        adapter.onBindViewHolder(holder, 3);
        assertEquals(View.GONE, bar.getVisibility());
        // Binding the streak row first makes the bar visible again, so the earned row must
        // actively hide it.
        adapter.onBindViewHolder(holder, 2);
        adapter.onBindViewHolder(holder, 4);
        assertEquals(View.GONE, bar.getVisibility());
        assertEquals(View.GONE, holder.itemView.findViewById(R.id.badgeProgressLabel).getVisibility());
        assertEquals(View.VISIBLE, holder.itemView.findViewById(R.id.earnedBadge).getVisibility());
    }

    /**
     * Builds a ranking row in which the username also serves as the identifier.
     */
    private static RankingActivity.RankingItem row(int rank, String name, boolean me) {
        RankingActivity.RankingItem r = new RankingActivity.RankingItem();
        r.rank = rank;
        r.username = name;
        r.userIdentifier = name;
        r.isCurrentUser = me;
        return r;
    }

    @Test
    public void tiedRanksShareTheirMedalAndARecycledRowLosesOldHighlights() {
        // Two rows tie at rank 1, and the next rank is 3, not 2.
        RankingAdapter adapter = new RankingAdapter(Arrays.asList(row(1, "a", false), row(1, "me", true),
                row(3, "c", false), row(4, "d", false)));
        RankingAdapter.RankingViewHolder holder = adapter.onCreateViewHolder(parent(), 0);
        // Tied ranks share the gold medal, and rank 3 gets bronze.
        String[] medals = {"🥇", "🥇", "🥉"};
        for (int i = 0; i < 3; i++) {
            adapter.onBindViewHolder(holder, i);
            assertEquals(medals[i], text(holder.itemView, R.id.medalTextView));
        }
        // Binding the current user's row and then rank 4 into the same holder checks that the
        // highlight and medal do not carry over.
        adapter.onBindViewHolder(holder, 1);
        adapter.onBindViewHolder(holder, 3);
        View item = holder.itemView;
        assertEquals(View.GONE, item.findViewById(R.id.medalTextView).getVisibility());
        assertEquals("4", text(item, R.id.rankTextView));
        assertEquals(View.VISIBLE, item.findViewById(R.id.rankTextView).getVisibility());
        assertEquals(View.GONE, item.findViewById(R.id.rankAccentBar).getVisibility());
        // A stroke width of 0 means the card has lost the current user's outline.
        assertEquals(0, ((MaterialCardView) item.findViewById(R.id.rankingCard)).getStrokeWidth());
    }

    /**
     * Opens the ranking screen for a new logged-in user, optionally with a cached birth date.
     */
    private RankingActivity openRanking(String cachedBirthDate) {
        Context context = RuntimeEnvironment.getApplication();
        TestSupport.online();
        TestSupport.logIn(context, TestSupport.uniqueUsername());
        // The birth date is written to login_prefs after logIn, which is where the ranking screen
        // reads it.
        if (cachedBirthDate != null) {
            context.getSharedPreferences("login_prefs", Context.MODE_PRIVATE).edit()
                    .putString("birth_date", cachedBirthDate).apply();
        }
        return Robolectric.buildActivity(RankingActivity.class).setup().get();
    }

    @Test
    public void ageGroupCountsOnlyBirthdaysAlreadyReached() {
        // Seven tomorrow: still six, too young for a ranking.
        RankingActivity child = openRanking(LocalDate.now().minusYears(7).plusDays(1).toString());
        assertEquals("رنکینگ برای سن شما در دسترس نیست. حداقل سن مورد نیاز: ۷ سال",
                ((TextView) child.findViewById(R.id.errorTextView)).getText().toString());
        // Sixty today: a senior.
        RankingActivity senior = openRanking(LocalDate.now().minusYears(60).toString());
        assertEquals("رنکینگ سالمندان", ((TextView) senior.findViewById(R.id.titleTextView)).getText().toString());
    }
}
