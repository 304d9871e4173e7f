/*
 * Shows a dialog for choosing the daily score goal, either by tapping a preset button or by typing
 * a number, and stores the choice through ScoreGoalHelper. show builds preset buttons into a grid
 * and keeps the text field and the highlighted preset in step. On save it parses the field and
 * reports the stored goal to the caller's listener. selectPresetButton and resetPresetButton
 * switch a preset between the filled and outlined looks.
 */
package com.example.tarbiatbadani;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridLayout;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;

import java.text.NumberFormat;
import java.util.Locale;

public final class ScoreGoalDialogHelper {
    private ScoreGoalDialogHelper() {}

    /**
     * Receives the goal as read back after saving, so it gets the clamped value rather than the
     * typed one.
     */
    public interface OnGoalSaved {
        void onSaved(int newGoal);
    }

    public static void show(AppCompatActivity activity, OnGoalSaved listener) {
        // Inflated with a null parent because the dialog supplies its own window as the container.
        View dialogView = LayoutInflater.from(activity).inflate(R.layout.dialog_score_goal_picker, null);
        GridLayout presetGrid = dialogView.findViewById(R.id.presetGoalsGrid);
        TextInputEditText input = dialogView.findViewById(R.id.scoreGoalInput);
        MaterialButton saveButton = dialogView.findViewById(R.id.scoreGoalSaveButton);
        MaterialButton cancelButton = dialogView.findViewById(R.id.scoreGoalCancelButton);

        // Prefilled with the stored goal, which is already clamped to MIN_GOAL..MAX_GOAL.
        int currentGoal = ScoreGoalHelper.getDailyGoal(activity);
        if (input != null) {
            input.setText(String.valueOf(currentGoal));
            input.setSelectAllOnFocus(true);
        }

        // A one-element array lets the click lambdas replace the selected button. It stays null
        // when the stored goal matches no preset, e.g. 600.
        final MaterialButton[] selectedPreset = new MaterialButton[1];
        // Labels use the device locale's grouping, e.g. 1500 may show as "1,500". The save handler
        // strips the separators again.
        NumberFormat numberFormat = NumberFormat.getIntegerInstance(Locale.getDefault());
        final int accentColor = ContextCompat.getColor(activity, R.color.accent_orange);
        final int whiteColor = ContextCompat.getColor(activity, R.color.white);

        if (presetGrid != null) {
            for (int preset : ScoreGoalHelper.PRESET_GOALS) {
                final MaterialButton presetButton = (MaterialButton) LayoutInflater.from(activity)
                        .inflate(R.layout.item_goal_preset_button, presetGrid, false);
                presetButton.setText(numberFormat.format(preset));
                presetButton.setTag(preset);
                GridLayout.LayoutParams params = new GridLayout.LayoutParams();
                // Zero width with column weight 1 makes every preset share the row width equally.
                params.width = 0;
                params.height = GridLayout.LayoutParams.WRAP_CONTENT;
                params.columnSpec = GridLayout.spec(GridLayout.UNDEFINED, 1f);
                params.setMargins(4, 4, 4, 4);
                presetButton.setLayoutParams(params);

                if (preset == currentGoal) {
                    selectPresetButton(presetButton, accentColor, whiteColor);
                    selectedPreset[0] = presetButton;
                }

                presetButton.setOnClickListener(v -> {
                    // Only the previous selection is reset. Typing a value by hand leaves the last
                    // highlight unchanged.
                    if (selectedPreset[0] != null && selectedPreset[0] != presetButton) {
                        resetPresetButton(selectedPreset[0], accentColor);
                    }
                    selectPresetButton(presetButton, accentColor, whiteColor);
                    selectedPreset[0] = presetButton;
                    if (input != null) {
                        input.setText(String.valueOf(preset));
                        // Moves the cursor to the end of the inserted text.
                        input.setSelection(input.getText() != null ? input.getText().length() : 0);
                    }
                });
                presetGrid.addView(presetButton);
            }
        }

        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setView(dialogView)
                .setCancelable(true)
                .create();

        if (cancelButton != null) {
            cancelButton.setOnClickListener(v -> dialog.dismiss());
        }

        if (saveButton != null) {
            saveButton.setOnClickListener(v -> {
                // If the field view is missing, save does nothing and the dialog stays open.
                if (input == null || input.getText() == null) {
                    return;
                }
                // Removes grouping separators so a value typed or pasted as "1,500" parses as
                // 1500.
                String raw = input.getText().toString().trim().replace(",", "").replace("٬", "");
                if (raw.isEmpty()) {
                    Toast.makeText(activity, R.string.score_goal_invalid, Toast.LENGTH_SHORT).show();
                    return;
                }
                try {
                    // Values that are not digits, or that overflow int, land in the catch and show
                    // the same message as empty input.
                    int value = Integer.parseInt(raw);
                    ScoreGoalHelper.setDailyGoal(activity, value);
                    dialog.dismiss();
                    if (listener != null) {
                        // Reads back the stored goal: typing 20 saves and reports 50, and typing
                        // 90000 reports 50000.
                        listener.onSaved(ScoreGoalHelper.getDailyGoal(activity));
                    }
                } catch (NumberFormatException e) {
                    Toast.makeText(activity, R.string.score_goal_invalid, Toast.LENGTH_SHORT).show();
                }
            });
        }

        dialog.show();
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            // Sizes the window to 92% of screen width, e.g. 993 px on a 1080 px screen. The
            // transparent background lets the layout's own shape show.
            int width = (int) (activity.getResources().getDisplayMetrics().widthPixels * 0.92f);
            dialog.getWindow().setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT);
            dialog.getWindow().setGravity(Gravity.CENTER);
        }
    }

    private static void selectPresetButton(MaterialButton button, int color, int textColor) {
        button.setBackgroundTintList(ColorStateList.valueOf(color));
        button.setStrokeWidth(0);
        button.setTextColor(textColor);
    }

    private static void resetPresetButton(MaterialButton button, int color) {
        button.setBackgroundTintList(ColorStateList.valueOf(Color.TRANSPARENT));
        // Converts 1.5 dp to pixels, e.g. 3 px at density 2.
        button.setStrokeWidth((int) (1.5f * button.getResources().getDisplayMetrics().density));
        button.setStrokeColor(ColorStateList.valueOf(color));
        button.setTextColor(color);
    }
}
