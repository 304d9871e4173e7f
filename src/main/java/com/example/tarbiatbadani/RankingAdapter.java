/*
 * Shows a leaderboard in a RecyclerView. The adapter holds a list of ranking entries, inflates one
 * row layout per holder, and passes each entry to the holder's bind. Bind fills in the rank, name,
 * score and session count and styles the card. The top three ranks get a medal instead of the
 * number and a tinted background, and the current user's row gets a raised card, an accent bar and
 * a stroke. Because holders are reused, bind first resets every style it may change, then applies
 * the case for this entry.
 */
package com.example.tarbiatbadani;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.card.MaterialCardView;

import java.util.List;
import java.util.Locale;

public class RankingAdapter extends RecyclerView.Adapter<RankingAdapter.RankingViewHolder> {

    /**
     * Replaced wholesale by updateList. It may be null, which getItemCount reports as an empty
     * list.
     */
    private List<RankingActivity.RankingItem> rankingList;

    public RankingAdapter(List<RankingActivity.RankingItem> rankingList) {
        this.rankingList = rankingList;
    }

    public void updateList(List<RankingActivity.RankingItem> newList) {
        this.rankingList = newList;
        // Redraws every row, since no difference between the old and new list is computed.
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public RankingViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_ranking, parent, false);
        return new RankingViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RankingViewHolder holder, int position) {
        // Only positions below getItemCount are requested, so a null list is never indexed here.
        RankingActivity.RankingItem item = rankingList.get(position);
        holder.bind(item);
    }

    @Override
    public int getItemCount() {
        return rankingList != null ? rankingList.size() : 0;
    }

    /**
     * Looks up each row view once when the holder is created, so bind only sets values.
     */
    static class RankingViewHolder extends RecyclerView.ViewHolder {
        private final TextView rankTextView;
        private final TextView usernameTextView;
        private final TextView scoreTextView;
        private final TextView workoutsTextView;
        private final TextView medalTextView;
        private final MaterialCardView cardView;
        private final View rankAccentBar;

        public RankingViewHolder(@NonNull View itemView) {
            super(itemView);
            rankTextView = itemView.findViewById(R.id.rankTextView);
            usernameTextView = itemView.findViewById(R.id.usernameTextView);
            scoreTextView = itemView.findViewById(R.id.scoreTextView);
            workoutsTextView = itemView.findViewById(R.id.workoutsTextView);
            medalTextView = itemView.findViewById(R.id.medalTextView);
            cardView = itemView.findViewById(R.id.rankingCard);
            rankAccentBar = itemView.findViewById(R.id.rankAccentBar);
        }

        public void bind(RankingActivity.RankingItem item) {
            // Set rank number
            rankTextView.setText(String.valueOf(item.rank));
            
            // Set username (fallback to identifier when username is missing)
            String displayName = item.username;
            if (displayName == null || displayName.isEmpty()) {
                displayName = item.userIdentifier;
            }
            usernameTextView.setText(displayName);
            
            // Set score with formatting
            scoreTextView.setText(formatNumber(item.totalScore));
            
            // Set workouts count
            workoutsTextView.setText(item.totalWorkouts + " جلسه");

            // Resets to the plain style first. Otherwise a recycled holder that last showed rank 1
            // or the current user would keep its gold background, medal or stroke.
            medalTextView.setVisibility(View.GONE);
            rankTextView.setVisibility(View.VISIBLE);
            cardView.setStrokeWidth(0);
            rankAccentBar.setVisibility(View.GONE);
            cardView.setCardBackgroundColor(ContextCompat.getColor(itemView.getContext(), R.color.card_background));
            // The current user's card sits higher, 8 against 3, whatever the rank.
            cardView.setCardElevation(item.isCurrentUser ? 8f : 3f);

            // Ranks other than 1 to 3 keep the plain background and the visible number set above.
            if (item.rank == 1) {
                medalTextView.setText("🥇");
                medalTextView.setVisibility(View.VISIBLE);
                rankTextView.setVisibility(View.GONE);
                cardView.setCardBackgroundColor(ContextCompat.getColor(itemView.getContext(), R.color.gold_background));
            } else if (item.rank == 2) {
                medalTextView.setText("🥈");
                medalTextView.setVisibility(View.VISIBLE);
                rankTextView.setVisibility(View.GONE);
                cardView.setCardBackgroundColor(ContextCompat.getColor(itemView.getContext(), R.color.silver_background));
            } else if (item.rank == 3) {
                medalTextView.setText("🥉");
                medalTextView.setVisibility(View.VISIBLE);
                rankTextView.setVisibility(View.GONE);
                cardView.setCardBackgroundColor(ContextCompat.getColor(itemView.getContext(), R.color.bronze_background));
            }

            // Runs after the medal block, so the current user's accent and stroke also show on a
            // medal row. The stroke width is 2 in pixels.
            if (item.isCurrentUser) {
                rankAccentBar.setVisibility(View.VISIBLE);
                cardView.setStrokeWidth(2);
                cardView.setStrokeColor(ContextCompat.getColor(itemView.getContext(), R.color.primary_blue));
            }
        }
        
        /**
         * Abbreviates with one decimal digit in the device locale: 850 stays "850", 1500 becomes
         * "1.5K", and 2340000 becomes "2.3M". Negative values fall through to the plain number.
         */
        private String formatNumber(int number) {
            if (number >= 1000000) {
                return String.format(Locale.getDefault(), "%.1fM", number / 1000000.0);
            } else if (number >= 1000) {
                return String.format(Locale.getDefault(), "%.1fK", number / 1000.0);
            } else {
                return String.valueOf(number);
            }
        }
    }
}
