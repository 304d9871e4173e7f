/*
 * Recolors an already inflated workout execution screen for one of two audiences. The isChild flag
 * picks between paired color and drawable resources, and apply pushes them onto whichever views
 * the caller put in a Views holder, skipping any left null. The phase-type chip state is shared by
 * the two public methods: applyPhaseType tags the chip "rest" or "exercise", and apply reads that
 * tag so that re-theming leaves a rest chip as it is.
 */
package com.example.tarbiatbadani;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.progressindicator.LinearProgressIndicator;

/**
 * Applies the children or seniors theme to the workout execution screen.
 */
public final class WorkoutExecutionThemeHelper {

    private WorkoutExecutionThemeHelper() {
    }

    /**
     * Returns at once without a context or holder, since every color lookup needs the context.
     * Each step overwrites the same property, so calling apply again with the other flag fully
     * switches the theme.
     */
    public static void apply(Context context, boolean isChild, Views views) {
        if (context == null || views == null) {
            return;
        }

        int primary = color(context, isChild ? R.color.children_primary : R.color.seniors_primary);
        int textPrimary = color(context, isChild ? R.color.children_text_primary : R.color.seniors_text_primary);
        int card = color(context, isChild ? R.color.children_card : R.color.seniors_card);
        int cardStroke = color(context, isChild ? R.color.children_card_stroke : R.color.seniors_card_stroke);
        int progressTrack = color(context, isChild ? R.color.children_progress_track : R.color.seniors_progress_track);
        int skipTint = color(context, isChild ? R.color.children_skip_tint : R.color.seniors_skip_tint);
        int pauseTint = color(context, isChild ? R.color.children_pause_tint : R.color.seniors_pause_tint);
        int finishTint = color(context, isChild ? R.color.children_finish_tint : R.color.seniors_finish_tint);
        // These four are drawable resource ids, not resolved colors, because they go to
        // setBackgroundResource.
        int timerSurface = isChild ? R.drawable.bg_workout_timer_children : R.drawable.bg_workout_timer_seniors;
        int descSurface = isChild ? R.drawable.bg_workout_phase_desc_children : R.drawable.bg_workout_phase_desc_seniors;
        int descLabel = color(context, isChild ? R.color.workout_desc_label_children : R.color.workout_desc_label_seniors);
        int descText = color(context, isChild ? R.color.workout_desc_text_children : R.color.workout_desc_text_seniors);
        int rootBg = isChild ? R.drawable.gradient_children_workout_bg : R.drawable.gradient_seniors_workout_bg;
        int headerBg = isChild ? R.drawable.bg_workout_children_header : R.drawable.bg_workout_seniors_header;

        if (views.rootLayout != null) {
            views.rootLayout.setBackgroundResource(rootBg);
        }
        if (views.headerInner != null) {
            views.headerInner.setBackgroundResource(headerBg);
        }
        if (views.phaseCard != null) {
            views.phaseCard.setCardBackgroundColor(card);
            views.phaseCard.setStrokeColor(cardStroke);
        }
        if (views.workoutName != null) {
            // The header name, gamification, phase-progress and total-time texts use shared header
            // colors for both audiences, unlike the themed views.
            views.workoutName.setTextColor(color(context, R.color.workout_header_text));
        }
        if (views.gamification != null) {
            views.gamification.setTextColor(color(context, R.color.workout_header_text_secondary));
        }
        if (views.score != null) {
            views.score.setTextColor(primary);
        }
        if (views.phaseProgress != null) {
            views.phaseProgress.setTextColor(color(context, R.color.workout_header_text));
        }
        if (views.totalTimeRemaining != null) {
            views.totalTimeRemaining.setTextColor(color(context, R.color.workout_header_text_secondary));
        }
        if (views.phaseName != null) {
            views.phaseName.setTextColor(textPrimary);
        }
        if (views.phaseDescContainer != null) {
            views.phaseDescContainer.setBackgroundResource(descSurface);
        }
        if (views.phaseDescLabel != null) {
            views.phaseDescLabel.setTextColor(descLabel);
        }
        if (views.phaseDescription != null) {
            views.phaseDescription.setTextColor(descText);
        }
        if (views.timer != null) {
            views.timer.setTextColor(primary);
        }
        if (views.timerContainer != null) {
            views.timerContainer.setBackgroundResource(timerSurface);
        }
        if (views.phaseTimerProgress != null) {
            // SRC_IN keeps the progress drawable's shape and alpha but replaces its color with
            // primary. setAlpha(255) then forces it fully opaque, and the track behind it is
            // tinted separately with progressTrack.
            views.phaseTimerProgress.getProgressDrawable()
                    .setColorFilter(primary, PorterDuff.Mode.SRC_IN);
            views.phaseTimerProgress.getProgressDrawable().setAlpha(255);
            views.phaseTimerProgress.setProgressBackgroundTintList(
                    ColorStateList.valueOf(progressTrack));
        }
        if (views.overallProgress != null) {
            views.overallProgress.setIndicatorColor(color(context, R.color.white));
            // Raw ARGB literal: white with alpha 0x55, which is 85 of 255 (about one third
            // opaque), under a white indicator on either theme.
            views.overallProgress.setTrackColor(0x55FFFFFF);
        }

        // tintButton checks for null itself, so there is no null check here.
        tintButton(views.skip, skipTint);
        tintButton(views.pause, pauseTint);
        tintButton(views.finish, finishTint);

        if (views.customizationBanner != null) {
            views.customizationBanner.setBackgroundColor(primary);
        }

        // Only a chip tagged "rest" is skipped. Any other tag, including none, gets the exercise
        // styling, so calling apply before applyPhaseType shows the exercise chip.
        if (views.phaseTypeChip != null && !"rest".equals(views.phaseTypeChip.getTag())) {
            applyExerciseChip(context, isChild, views.phaseTypeChip);
        }
    }

    /**
     * The tag written here is what apply later checks, so both must use the same "rest" string.
     * Rest styling uses one text color and background for both audiences, while the exercise
     * branch uses the themed primary color.
     */
    public static void applyPhaseType(Context context, boolean isChild, boolean isRest, TextView chip) {
        if (context == null || chip == null) {
            return;
        }
        if (isRest) {
            chip.setTag("rest");
            chip.setText("استراحت");
            chip.setTextColor(color(context, R.color.workout_rest_chip_text));
            chip.setBackgroundResource(R.drawable.bmi_status_background);
        } else {
            applyExerciseChip(context, isChild, chip);
        }
    }

    /**
     * Tags the chip "exercise" so that a later apply call restyles it with the current theme.
     */
    private static void applyExerciseChip(Context context, boolean isChild, TextView chip) {
        chip.setTag("exercise");
        chip.setText("حرکت");
        int primary = color(context, isChild ? R.color.children_primary : R.color.seniors_primary);
        chip.setTextColor(primary);
        chip.setBackgroundResource(R.drawable.bg_workout_meta_chip);
    }

    /**
     * The text is white on the tinted background, whatever the theme.
     */
    private static void tintButton(MaterialButton button, int tint) {
        if (button == null) {
            return;
        }
        button.setBackgroundTintList(ColorStateList.valueOf(tint));
        button.setTextColor(ColorStateList.valueOf(Color.WHITE));
    }

    private static int color(Context context, int resId) {
        return ContextCompat.getColor(context, resId);
    }

    /**
     * A plain holder that the caller fills in. apply skips any field left null, so a screen may
     * supply only some views.
     */
    public static class Views {
        public View rootLayout;
        public View headerInner;
        public TextView workoutName;
        public TextView gamification;
        public TextView score;
        public TextView phaseProgress;
        public LinearProgressIndicator overallProgress;
        public TextView phaseName;
        public TextView phaseTypeChip;
        public MaterialCardView phaseCard;
        public View phaseDescContainer;
        public TextView phaseDescLabel;
        public TextView phaseDescription;
        public TextView timer;
        public View timerContainer;
        public TextView totalTimeRemaining;
        public ProgressBar phaseTimerProgress;
        public MaterialButton skip;
        public MaterialButton pause;
        public MaterialButton finish;
        public TextView customizationBanner;
    }
}
