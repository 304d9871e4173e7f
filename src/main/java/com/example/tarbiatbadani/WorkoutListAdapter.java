/*
 * Shows GameBasedWorkout entries as RecyclerView cards. onBindViewHolder passes the workout at a
 * position, the click listener and a recommended flag to the holder's bind. bind fills the texts,
 * picks an intensity label and color and a category icon, and switches the card between normal and
 * highlighted styling. The highlighted card is any workout whose id equals recommendedWorkoutId;
 * setRecommendedWorkoutId changes that id and rebinds all items. Only the start button forwards a
 * click to the listener, while tapping the card body just plays a press animation.
 */
package com.example.tarbiatbadani;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.ColorUtils;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;

import java.util.List;

public class WorkoutListAdapter extends RecyclerView.Adapter<WorkoutListAdapter.WorkoutViewHolder> {

    /**
     * The list is kept by reference, not copied; a null list shows as zero items.
     */
    private List<GameBasedWorkout> workouts;
    private OnWorkoutClickListener listener;
    private String recommendedWorkoutId = null;

    public interface OnWorkoutClickListener {
        void onWorkoutClick(GameBasedWorkout workout);
    }

    public WorkoutListAdapter(List<GameBasedWorkout> workouts, OnWorkoutClickListener listener) {
        this.workouts = workouts;
        this.listener = listener;
    }

    /**
     * notifyDataSetChanged rebinds every item, since both the old and the new recommended cards
     * need restyling and their positions are not tracked.
     */
    public void setRecommendedWorkoutId(String workoutId) {
        this.recommendedWorkoutId = workoutId;
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public WorkoutViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_workout_card, parent, false);
        return new WorkoutViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull WorkoutViewHolder holder, int position) {
        GameBasedWorkout workout = workouts.get(position);
        // The null check first means that with no recommendation set, nothing matches, even a
        // workout whose id is null.
        boolean isRecommended = recommendedWorkoutId != null && recommendedWorkoutId.equals(workout.getId());
        holder.bind(workout, listener, isRecommended);
    }

    @Override
    public int getItemCount() {
        return workouts != null ? workouts.size() : 0;
    }

    static class WorkoutViewHolder extends RecyclerView.ViewHolder {
        private MaterialCardView workoutCard;
        private ImageView workoutIconImageView;
        private TextView workoutNameTextView;
        private TextView workoutDurationTextView;
        private TextView workoutIntensityTextView;
        private TextView workoutDescriptionTextView;
        private TextView gamificationTextView;
        private TextView recommendedBadgeTextView;
        private MaterialButton startButton;
        /**
         * These are captured once per holder, from resources and the freshly inflated layout,
         * before any bind changes them. A recycled holder that last showed the recommended card
         * can then be reset.
         */
        private final int defaultCardColor;
        private final int defaultStrokeColor;
        private final float defaultElevation;

        public WorkoutViewHolder(@NonNull View itemView) {
            super(itemView);
            workoutCard = itemView.findViewById(R.id.workoutCard);
            workoutIconImageView = itemView.findViewById(R.id.workoutIconImageView);
            workoutNameTextView = itemView.findViewById(R.id.workoutNameTextView);
            workoutDurationTextView = itemView.findViewById(R.id.workoutDurationTextView);
            workoutIntensityTextView = itemView.findViewById(R.id.workoutIntensityTextView);
            workoutDescriptionTextView = itemView.findViewById(R.id.workoutDescriptionTextView);
            gamificationTextView = itemView.findViewById(R.id.gamificationTextView);
            recommendedBadgeTextView = itemView.findViewById(R.id.recommendedBadgeTextView);
            startButton = itemView.findViewById(R.id.startButton);
            defaultCardColor = ContextCompat.getColor(itemView.getContext(), R.color.card_background);
            defaultStrokeColor = ContextCompat.getColor(itemView.getContext(), R.color.border_primary);
            defaultElevation = workoutCard.getCardElevation();
        }

        public void bind(GameBasedWorkout workout, OnWorkoutClickListener listener, boolean isRecommended) {
            workoutNameTextView.setText(workout.getName());
            workoutDurationTextView.setText("⏱ " + workout.getDuration() + " دقیقه");
            String intensityLabel;
            int intensityColor;
            // Strings are matched exactly, so "Low" or any unknown value falls to the default,
            // which repeats the "medium" label and orange color.
            switch (workout.getIntensity()) {
                case "low":
                    intensityLabel = "شدت کم";
                    intensityColor = ContextCompat.getColor(itemView.getContext(), R.color.success_green);
                    break;
                case "medium":
                    intensityLabel = "شدت متوسط";
                    intensityColor = ContextCompat.getColor(itemView.getContext(), R.color.accent_orange);
                    break;
                case "high":
                    intensityLabel = "شدت زیاد";
                    intensityColor = ContextCompat.getColor(itemView.getContext(), R.color.error_red);
                    break;
                default:
                    intensityLabel = "شدت متوسط";
                    intensityColor = ContextCompat.getColor(itemView.getContext(), R.color.accent_orange);
                    break;
            }
            // For example, RPE bounds 3 and 5 append " · RPE 3-5" after the intensity label.
            workoutIntensityTextView.setText(intensityLabel + " · RPE " + workout.getRpeMin() + "-" + workout.getRpeMax());
            workoutIntensityTextView.setTextColor(intensityColor);
            workoutDescriptionTextView.setText(workout.getDescription());
            gamificationTextView.setText("🎮 " + workout.getGamificationFeature());

            // The category is matched ignoring case. Anything else, including null, gets the
            // generic person icon.
            if ("children".equalsIgnoreCase(workout.getCategory())) {
                workoutIconImageView.setImageResource(R.drawable.ic_jump);
            } else if ("seniors".equalsIgnoreCase(workout.getCategory())) {
                workoutIconImageView.setImageResource(R.drawable.ic_stretch);
            } else {
                workoutIconImageView.setImageResource(R.drawable.ic_person);
            }

            // Each property set here is also set in the else branch, because holders are reused
            // and would otherwise keep a previous item's highlight.
            if (isRecommended) {
                recommendedBadgeTextView.setVisibility(View.VISIBLE);
                int recommendedColor = ContextCompat.getColor(itemView.getContext(), R.color.success_green);
                // An alpha of 28 out of 255 (about 11 percent) gives a faint green fill behind a
                // full-strength green stroke.
                workoutCard.setCardBackgroundColor(ColorUtils.setAlphaComponent(recommendedColor, 28));
                workoutCard.setStrokeColor(recommendedColor);
                // dp is converted to pixels and truncated. At density 2.75, 2dp is 5.5 and becomes
                // 5 px; in the else branch 1dp becomes 2 px.
                workoutCard.setStrokeWidth((int) (2 * itemView.getResources().getDisplayMetrics().density));
                // Elevation is offset from the captured default, so the normal branch restores it
                // exactly.
                workoutCard.setCardElevation(defaultElevation + 4f);
            } else {
                recommendedBadgeTextView.setVisibility(View.GONE);
                workoutCard.setCardBackgroundColor(defaultCardColor);
                workoutCard.setStrokeColor(defaultStrokeColor);
                workoutCard.setStrokeWidth((int) (1 * itemView.getResources().getDisplayMetrics().density));
                workoutCard.setCardElevation(defaultElevation);
            }

            // The listener is replaced on each bind so that it captures this workout, not the one
            // the recycled view showed before. The 220 ms pulse to 0.96 and back runs alongside
            // the callback, which fires at once rather than when the animation ends.
            startButton.setOnClickListener(v -> {
                ObjectAnimator scaleX = ObjectAnimator.ofFloat(startButton, "scaleX", 1f, 0.96f, 1f);
                ObjectAnimator scaleY = ObjectAnimator.ofFloat(startButton, "scaleY", 1f, 0.96f, 1f);
                AnimatorSet set = new AnimatorSet();
                set.playTogether(scaleX, scaleY);
                set.setDuration(220);
                set.start();
                if (listener != null) {
                    listener.onWorkoutClick(workout);
                }
            });

            // The card body plays only a lighter 180 ms pulse to 0.99 and never calls the
            // listener.
            workoutCard.setOnClickListener(v -> {
                ObjectAnimator scaleX = ObjectAnimator.ofFloat(workoutCard, "scaleX", 1f, 0.99f, 1f);
                ObjectAnimator scaleY = ObjectAnimator.ofFloat(workoutCard, "scaleY", 1f, 0.99f, 1f);
                AnimatorSet set = new AnimatorSet();
                set.playTogether(scaleX, scaleY);
                set.setDuration(180);
                set.start();
            });
        }
    }
}
