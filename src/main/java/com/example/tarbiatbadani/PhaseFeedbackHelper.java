/*
 * Shows a feedback dialog after an exercise phase that cannot be cancelled, and reports the user's
 * rating through a callback. show() inflates the layout, fills in the title and subtitle, and
 * gives all four buttons one shared listener. That listener maps the clicked view id to a feedback
 * string, dismisses the dialog, then calls the callback if it is non-null.
 */
package com.example.tarbiatbadani;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.button.MaterialButton;

public final class PhaseFeedbackHelper {

    /**
     * feedbackType is "easy", "hard", "pain", "ok" or "skipped"; logPain is true only for "pain".
     */
    public interface OnFeedbackSelected {
        void onSelected(String feedbackType, boolean logPain);
    }

    private PhaseFeedbackHelper() {
    }

    public static void show(
            AppCompatActivity activity,
            String phaseTitle,
            boolean wasSkipped,
            OnFeedbackSelected callback
    ) {
        View dialogView = LayoutInflater.from(activity).inflate(R.layout.dialog_phase_feedback, null);
        TextView titleText = dialogView.findViewById(R.id.feedbackTitleTextView);
        TextView subtitleText = dialogView.findViewById(R.id.feedbackSubtitleTextView);
        MaterialButton easyButton = dialogView.findViewById(R.id.feedbackEasyButton);
        MaterialButton okButton = dialogView.findViewById(R.id.feedbackOkButton);
        MaterialButton hardButton = dialogView.findViewById(R.id.feedbackHardButton);
        MaterialButton painButton = dialogView.findViewById(R.id.feedbackPainButton);

        titleText.setText("این مرحله چطور بود؟");
        // A null or empty phase title falls back to a generic label.
        subtitleText.setText((phaseTitle == null || phaseTitle.isEmpty()) ? "مرحله تمرین" : phaseTitle);

        // Because the dialog is not cancelable, back press or an outside touch cannot close it, so
        // only one of the four buttons ends it.
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setView(dialogView)
                .setCancelable(false)
                .create();

        View.OnClickListener listener = v -> {
            int id = v.getId();
            String feedbackType;
            boolean logPain = false;
            if (id == R.id.feedbackEasyButton) {
                feedbackType = "easy";
            } else if (id == R.id.feedbackHardButton) {
                feedbackType = "hard";
            } else if (id == R.id.feedbackPainButton) {
                feedbackType = "pain";
                logPain = true;
            } else {
                // Any other id, which here means the ok button, reports "skipped" if the phase was
                // skipped, otherwise "ok".
                feedbackType = wasSkipped ? "skipped" : "ok";
            }
            dialog.dismiss();
            if (callback != null) {
                callback.onSelected(feedbackType, logPain);
            }
        };

        easyButton.setOnClickListener(listener);
        okButton.setOnClickListener(listener);
        hardButton.setOnClickListener(listener);
        painButton.setOnClickListener(listener);

        dialog.show();
        // The window exists only after show(); making its background transparent leaves just the
        // inflated layout visible.
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
    }
}
