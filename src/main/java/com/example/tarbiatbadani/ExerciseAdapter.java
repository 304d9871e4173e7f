/*
 * Shows each exercise of a day as a numbered card with its name, a one-line sets and reps or
 * duration summary, and an optional description. onCreateViewHolder inflates item_exercise_card.
 * onBindViewHolder hands the exercise and its position to ViewHolder.bind, which builds the
 * summary with formatDetails and formatSeconds.
 */
package com.example.tarbiatbadani;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;
import java.util.Locale;

/**
 * Lists the exercises of one program day. Holds the caller's list by reference: the activity
 * clears and refills that same list and then calls notifyDataSetChanged. A null list yields zero
 * items. Rows are not clickable.
 */
public class ExerciseAdapter extends RecyclerView.Adapter<ExerciseAdapter.ViewHolder> {

    /**
     * Not copied, so changes to the caller's list show only after the caller notifies the adapter.
     */
    private final List<Exercise> exercises;

    public ExerciseAdapter(List<Exercise> exercises) {
        this.exercises = exercises;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_exercise_card, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        // Never reached with a null list, because getItemCount then reports zero rows.
        holder.bind(exercises.get(position), position);
    }

    @Override
    public int getItemCount() {
        return exercises != null ? exercises.size() : 0;
    }

    /**
     * "S ست × R تکرار" for rep-based exercises, otherwise "S ست × duration", then the rest per set
     * when there is one.
     */
    private static String formatDetails(Exercise exercise) {
        StringBuilder sb = new StringBuilder();
        // The set count always leads the summary; digits follow the device locale.
        sb.append(String.format(Locale.getDefault(), "%d ست × ", exercise.getSets()));
        // Reps take priority when both reps and a duration are set. For example, 3 sets, 10 reps
        // and 30 seconds show "3 ست × 10 تکرار". With neither set, the duration part reads "0
        // ثانیه".
        if (exercise.isRepBased()) {
            sb.append(String.format(Locale.getDefault(), "%d تکرار", exercise.getReps()));
        } else {
            sb.append(formatSeconds(exercise.getDurationSeconds()));
        }
        // A rest of zero or less adds nothing; 3 sets, 45 seconds and rest 15 give "3 ست × 45
        // ثانیه • استراحت 15 ثانیه".
        if (exercise.getRestSeconds() > 0) {
            sb.append(String.format(Locale.getDefault(), " • استراحت %d ثانیه", exercise.getRestSeconds()));
        }
        return sb.toString();
    }

    private static String formatSeconds(int seconds) {
        // Values under a minute stay in seconds. 90 becomes "1 دقیقه و 30 ثانیه" and 120 becomes
        // "2 دقیقه", with no seconds part.
        if (seconds < 60) {
            return String.format(Locale.getDefault(), "%d ثانیه", seconds);
        }
        int minutes = seconds / 60;
        int remainingSeconds = seconds % 60;
        if (remainingSeconds == 0) {
            return String.format(Locale.getDefault(), "%d دقیقه", minutes);
        }
        return String.format(Locale.getDefault(), "%d دقیقه و %d ثانیه", minutes, remainingSeconds);
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        private final TextView exerciseNumberTextView;
        private final TextView exerciseNameTextView;
        private final TextView exerciseDetailsTextView;
        private final TextView descriptionTextView;

        ViewHolder(@NonNull View itemView) {
            super(itemView);
            exerciseNumberTextView = itemView.findViewById(R.id.exerciseNumberTextView);
            exerciseNameTextView = itemView.findViewById(R.id.exerciseNameTextView);
            exerciseDetailsTextView = itemView.findViewById(R.id.exerciseDetailsTextView);
            descriptionTextView = itemView.findViewById(R.id.descriptionTextView);
        }

        void bind(Exercise exercise, int position) {
            // The position starts at 0, so the first card is numbered 1.
            exerciseNumberTextView.setText(String.format(Locale.getDefault(), "%d", position + 1));
            exerciseNameTextView.setText(exercise.getName());
            exerciseDetailsTextView.setText(formatDetails(exercise));
            String description = exercise.getDescription();
            // Rows are recycled, so the visibility is set on every bind.
            descriptionTextView.setVisibility(description != null && !description.isEmpty() ? View.VISIBLE : View.GONE);
            // The text is set even when the view is hidden, so a recycled row never keeps an older
            // description.
            descriptionTextView.setText(description);
        }
    }
}
