/*
 * Shows a dialog for choosing the daily step goal. Preset buttons built from
 * StepGoalHelper.PRESET_GOALS fill a grid, and tapping one highlights it and copies its value into
 * the text field. Save parses the field, stores the value through StepGoalHelper (which clamps it)
 * and reports the goal read back from storage to the callback. Each view lookup is null-checked,
 * so a layout lacking a view only loses that feature.
 */
package com.example.tarbiatbadani;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.GridLayout;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;

import java.text.NumberFormat;
import java.util.Locale;

/**
 * Dialog for picking the daily step goal from presets or a typed value.
 */
public final class StepGoalDialogHelper {

    /**
     * Receives the goal as read back after saving, so it is already clamped. For example, typing
     * 100000 reports 50000.
     */
    public interface OnGoalSaved {
        void onSaved(int newGoal);
    }

    private StepGoalDialogHelper() {}

    public static void show(AppCompatActivity activity, OnGoalSaved onGoalSaved) {
        View dialogView = LayoutInflater.from(activity).inflate(R.layout.dialog_step_goal_picker, null);

        GridLayout presetsGrid = dialogView.findViewById(R.id.presetGoalsGrid);
        TextInputEditText input = dialogView.findViewById(R.id.stepGoalInput);
        MaterialButton btnSave = dialogView.findViewById(R.id.stepGoalSaveButton);
        MaterialButton btnCancel = dialogView.findViewById(R.id.stepGoalCancelButton);

        // The current goal prefills the field and marks the matching preset. A goal outside the
        // presets, such as 7000, leaves none selected.
        int currentGoal = StepGoalHelper.getDailyGoal(activity);
        if (input != null) {
            input.setText(String.valueOf(currentGoal));
            input.setSelectAllOnFocus(true);
        }

        // One-element array so the click lambdas can share and replace the selected button,
        // because lambdas can capture only effectively final locals.
        final MaterialButton[] selectedPreset = new MaterialButton[1];
        // Locale-aware grouping for the labels, for example 10000 shown as "10,000" in an English
        // locale.
        NumberFormat nf = NumberFormat.getIntegerInstance(Locale.getDefault());
        int presetColor = ContextCompat.getColor(activity, R.color.primary_blue);
        int textSelected = ContextCompat.getColor(activity, R.color.white);

        if (presetsGrid != null) {
            for (int preset : StepGoalHelper.PRESET_GOALS) {
                MaterialButton btn = (MaterialButton) LayoutInflater.from(activity)
                        .inflate(R.layout.item_goal_preset_button, presetsGrid, false);
                btn.setText(nf.format(preset));
                btn.setTag(preset);
                btn.setStrokeColor(ColorStateList.valueOf(presetColor));
                btn.setTextColor(presetColor);

                GridLayout.LayoutParams params = new GridLayout.LayoutParams();
                // Width 0 with column weight 1 makes the buttons split each grid row's width
                // equally.
                params.width = 0;
                params.height = LinearLayout.LayoutParams.WRAP_CONTENT;
                params.columnSpec = GridLayout.spec(GridLayout.UNDEFINED, 1f);
                // These margins are raw pixels, not dp.
                params.setMargins(4, 4, 4, 4);
                btn.setLayoutParams(params);

                if (preset == currentGoal) {
                    selectPresetButton(btn, presetColor, textSelected);
                    selectedPreset[0] = btn;
                }

                btn.setOnClickListener(v -> {
                    // Only a different, previously selected button is reset. Tapping the selected
                    // one again just reapplies its selected look.
                    if (selectedPreset[0] != null && selectedPreset[0] != btn) {
                        resetPresetButton(selectedPreset[0], presetColor);
                    }
                    selectPresetButton(btn, presetColor, textSelected);
                    selectedPreset[0] = btn;
                    if (input != null) {
                        input.setText(String.valueOf(preset));
                        // Puts the cursor after the replaced text.
                        input.setSelection(input.getText() != null ? input.getText().length() : 0);
                    }
                });

                presetsGrid.addView(btn);
            }
        }

        // Created before the button listeners are attached so they can capture it and dismiss it.
        final AlertDialog dialog = new AlertDialog.Builder(activity)
                .setView(dialogView)
                .setCancelable(true)
                .create();

        if (btnCancel != null) {
            btnCancel.setOnClickListener(v -> dialog.dismiss());
        }

        if (btnSave != null) {
            btnSave.setOnClickListener(v -> {
                if (input == null || input.getText() == null) {
                    return;
                }
                // Strips surrounding spaces and both the ASCII comma and the Arabic thousands
                // separator, so a grouped entry such as "10,000" parses. Typing by hand does not
                // change which preset is highlighted.
                String raw = input.getText().toString().trim()
                        .replace(",", "")
                        .replace("٬", "");
                if (raw.isEmpty()) {
                    Toast.makeText(activity, R.string.step_goal_invalid, Toast.LENGTH_SHORT).show();
                    return;
                }
                try {
                    // Text that is not a whole number, or a number beyond int range, throws and
                    // shows the toast. In-range values outside 2,000–50,000 are clamped silently
                    // rather than rejected.
                    int value = Integer.parseInt(raw);
                    StepGoalHelper.setDailyGoal(activity, value);
                    // Dismissed before the callback runs.
                    dialog.dismiss();
                    if (onGoalSaved != null) {
                        onGoalSaved.onSaved(StepGoalHelper.getDailyGoal(activity));
                    }
                } catch (NumberFormatException e) {
                    Toast.makeText(activity, R.string.step_goal_invalid, Toast.LENGTH_SHORT).show();
                }
            });
        }

        // The window changes follow show(). The transparent background lets the layout's own shape
        // show, and the width is 92% of the screen, for example 1080 px gives 993 px.
        dialog.show();

        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            int width = (int) (activity.getResources().getDisplayMetrics().widthPixels * 0.92f);
            dialog.getWindow().setLayout(width, WindowManager.LayoutParams.WRAP_CONTENT);
            dialog.getWindow().setGravity(Gravity.CENTER);
        }
    }

    private static void selectPresetButton(MaterialButton btn, int fillColor, int textColor) {
        btn.setBackgroundTintList(ColorStateList.valueOf(fillColor));
        // Selected look: filled with the preset color, no outline, contrasting text.
        btn.setStrokeWidth(0);
        btn.setTextColor(textColor);
    }

    private static void resetPresetButton(MaterialButton btn, int strokeColor) {
        btn.setBackgroundTintList(ColorStateList.valueOf(Color.TRANSPARENT));
        // Restores a 1.5 dp outline in pixels, truncated: at density 3, 4.5 becomes 4 px.
        btn.setStrokeWidth((int) (1.5f * btn.getResources().getDisplayMetrics().density));
        btn.setStrokeColor(ColorStateList.valueOf(strokeColor));
        btn.setTextColor(strokeColor);
    }
}
