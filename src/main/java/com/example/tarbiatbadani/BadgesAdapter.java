/*
 * Binds badge data to cards in the badge grid. The activity calls updateBadges with the parsed
 * list and the user's three tracking counters; the adapter stores its own copy and rebinds every
 * row. For each card, bind uses the badge type to choose which counter measures progress, then
 * shows a remote image, a text icon or a default trophy. It tints the icon circle and progress bar
 * with the badge colour and shows either an earned marker or a progress bar.
 */
package com.example.tarbiatbadani;

import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.progressindicator.LinearProgressIndicator;

import java.util.ArrayList;
import java.util.List;

public class BadgesAdapter extends RecyclerView.Adapter<BadgesAdapter.BadgeViewHolder> {
    
    /**
     * A private copy, so later changes to the caller's list do not alter rows that are already
     * shown.
     */
    private List<BadgesActivity.BadgeItem> badges;
    /**
     * These counters are shared by every row and stay 0 until the first update.
     */
    private int totalWorkouts = 0;
    private int totalScore = 0;
    private int currentStreak = 0;

    public BadgesAdapter(List<BadgesActivity.BadgeItem> badges) {
        this.badges = new ArrayList<>(badges);
    }

    public void updateBadges(List<BadgesActivity.BadgeItem> newBadges, int totalWorkouts, int totalScore, int currentStreak) {
        this.badges = new ArrayList<>(newBadges);
        this.totalWorkouts = totalWorkouts;
        this.totalScore = totalScore;
        this.currentStreak = currentStreak;
        // The new list may differ entirely in size and order, so every row is invalidated rather
        // than tracking individual changes.
        notifyDataSetChanged();
    }
    
    @Override
    public BadgeViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_badge, parent, false);
        return new BadgeViewHolder(view);
    }

    @Override
    public void onBindViewHolder(BadgeViewHolder holder, int position) {
        BadgesActivity.BadgeItem badge = badges.get(position);
        holder.bind(badge, totalWorkouts, totalScore, currentStreak);
    }

    @Override
    public int getItemCount() {
        return badges.size();
    }

    static class BadgeViewHolder extends RecyclerView.ViewHolder {
        private final MaterialCardView cardView;
        private final View badgeIconBackground;
        private final ImageView badgeImageView;
        private final TextView badgeIconTextView;
        private final TextView badgeNameTextView;
        private final TextView badgeDescriptionTextView;
        private final TextView requirementTextView;
        private final TextView earnedBadge;
        private final LinearProgressIndicator badgeProgressBar;
        private final TextView badgeProgressLabel;

        public BadgeViewHolder(View itemView) {
            super(itemView);
            cardView = itemView.findViewById(R.id.badgeCard);
            badgeIconBackground = itemView.findViewById(R.id.badgeIconBackground);
            badgeImageView = itemView.findViewById(R.id.badgeImageView);
            badgeIconTextView = itemView.findViewById(R.id.badgeIconTextView);
            badgeNameTextView = itemView.findViewById(R.id.badgeNameTextView);
            badgeDescriptionTextView = itemView.findViewById(R.id.badgeDescriptionTextView);
            requirementTextView = itemView.findViewById(R.id.requirementTextView);
            earnedBadge = itemView.findViewById(R.id.earnedBadge);
            badgeProgressBar = itemView.findViewById(R.id.badgeProgressBar);
            badgeProgressLabel = itemView.findViewById(R.id.badgeProgressLabel);
        }

        /**
         * Every visibility, alpha and stroke is set in both branches because holders are recycled;
         * otherwise state from a previously bound badge would remain.
         */
        public void bind(BadgesActivity.BadgeItem badge, int totalWorkouts, int totalScore, int currentStreak) {
            badgeNameTextView.setText(badge.badgeName);
            badgeDescriptionTextView.setText(badge.badgeDescription);

            int currentValue = 0;
            String requirementText;
            // The type chooses which of the user's counters is compared with requirementValue.
            // Unknown types keep currentValue at 0 and show only the number.
            switch (badge.badgeType) {
                case "workout_count":
                    requirementText = badge.requirementValue + " جلسه تمرین";
                    currentValue = totalWorkouts;
                    break;
                case "total_score":
                    requirementText = badge.requirementValue + " امتیاز";
                    currentValue = totalScore;
                    break;
                case "streak":
                    requirementText = badge.requirementValue + " روز متوالی";
                    currentValue = currentStreak;
                    break;
                case "perfect_completion":
                    requirementText = "تکمیل کامل";
                    // perfect_completion has no counter: earned counts as fully met (e.g. 1 of 1),
                    // otherwise 0.
                    currentValue = badge.isEarned ? badge.requirementValue : 0;
                    break;
                default:
                    requirementText = String.valueOf(badge.requirementValue);
                    break;
            }
            requirementTextView.setText(requirementText);

            // Load icon or image
            if (badge.badgeImageUrl != null && !badge.badgeImageUrl.isEmpty()) {
                badgeIconTextView.setVisibility(View.GONE);
                badgeImageView.setVisibility(View.VISIBLE);
                // The image path is appended to the host string with no separator added. Glide
                // shows the launcher drawable while loading and on failure, and a new load into a
                // recycled view replaces the earlier request.
                Glide.with(itemView.getContext())
                        .load("https://app-server.example" + badge.badgeImageUrl)
                        .placeholder(R.drawable.ic_launcher_foreground)
                        .error(R.drawable.ic_launcher_foreground)
                        .centerCrop()
                        .into(badgeImageView);
            } else if (badge.badgeIcon != null && !badge.badgeIcon.isEmpty()) {
                badgeImageView.setVisibility(View.GONE);
                badgeIconTextView.setVisibility(View.VISIBLE);
                badgeIconTextView.setText(badge.badgeIcon);
            } else {
                badgeImageView.setVisibility(View.GONE);
                badgeIconTextView.setVisibility(View.VISIBLE);
                // Fallback when the badge has neither an image URL nor an icon.
                badgeIconTextView.setText("🏆");
            }

            // Apply badge color on icon circle
            int accentColor = ContextCompat.getColor(itemView.getContext(), R.color.primary_blue);
            // parseColor throws IllegalArgumentException for strings it cannot parse, which leaves
            // the primary_blue fallback in place.
            try {
                accentColor = Color.parseColor(badge.badgeColor);
            } catch (Exception ignored) {
            }

            GradientDrawable backgroundDrawable = new GradientDrawable();
            backgroundDrawable.setShape(GradientDrawable.OVAL);
            // 0.18 alpha gives a faint tint behind the icon: 255 × 0.18 = 45.9, rounded to 46.
            backgroundDrawable.setColor(adjustAlpha(accentColor, 0.18f));
            badgeIconBackground.setBackground(backgroundDrawable);
            badgeProgressBar.setIndicatorColor(accentColor);

            if (badge.isEarned) {
                earnedBadge.setVisibility(View.VISIBLE);
                cardView.setAlpha(1f);
                // MaterialCardView takes the stroke width in pixels, not dp.
                cardView.setStrokeWidth(2);
                cardView.setStrokeColor(accentColor);
                badgeProgressBar.setVisibility(View.GONE);
                badgeProgressLabel.setVisibility(View.GONE);
            } else {
                earnedBadge.setVisibility(View.GONE);
                cardView.setAlpha(0.92f);
                cardView.setStrokeWidth(0);

                // The bar only shows for counter-based types with a positive requirement. The > 0
                // check also prevents division by zero below.
                if (badge.requirementValue > 0 && !"perfect_completion".equals(badge.badgeType) && !"category_complete".equals(badge.badgeType)) {
                    // Integer arithmetic truncates and the result is capped at 100: 7 of 10 gives
                    // 70, 1 of 3 gives 33, and 15 of 10 gives 100.
                    int progress = Math.min(100, (currentValue * 100) / badge.requirementValue);
                    badgeProgressBar.setVisibility(View.VISIBLE);
                    badgeProgressBar.setProgressCompat(progress, false);
                    badgeProgressLabel.setVisibility(View.VISIBLE);
                    badgeProgressLabel.setText(currentValue + " / " + badge.requirementValue);
                } else {
                    badgeProgressBar.setVisibility(View.GONE);
                    badgeProgressLabel.setVisibility(View.GONE);
                }
            }
        }

        private int adjustAlpha(int color, float alpha) {
            // Scales the 0–1 fraction to the 0–255 alpha channel and keeps the RGB components
            // unchanged.
            int alphaInt = Math.round(255 * alpha);
            return Color.argb(alphaInt, Color.red(color), Color.green(color), Color.blue(color));
        }
    }
}
