/*
 * Builds CustomSpinnerAdapter over the fixed-size item layout and a list whose first entry is a
 * placeholder. It then checks the text colours of the placeholder and of a real value, the
 * drop-down background, and the value a selection returns.
 */
package com.example.tarbiatbadani;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class CustomSpinnerAdapterTest {

    @Test
    public void profileHeightSpinnerShowsPlaceholderAndGivesTheChosenText() {
        // A plain Activity supplies the themed context the adapter inflates with.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // ProfileActivity's height list starts with a placeholder; a fixed-size list must do too.
        CustomSpinnerAdapter adapter = new CustomSpinnerAdapter(activity, R.layout.spinner_item_fixed,
                Arrays.asList("انتخاب قد", "170 سانتی‌متر"));
        Spinner spinner = new Spinner(activity);
        spinner.setAdapter(adapter);

        TextView placeholder = (TextView) adapter.getView(0, null, spinner);
        assertEquals(activity.getColor(R.color.spinner_hint), placeholder.getCurrentTextColor());
        // The same view recycled for a real value takes the normal colour.
        TextView height = (TextView) adapter.getView(1, placeholder, spinner);
        assertEquals(activity.getColor(R.color.spinner_text), height.getCurrentTextColor());
        TextView row = (TextView) adapter.getDropDownView(1, null, spinner);
        // The drop-down row's background is expected to be a plain colour drawable.
        assertEquals(activity.getColor(R.color.spinner_dropdown_background), ((ColorDrawable) row.getBackground()).getColor());

        spinner.setSelection(1);
        assertEquals("170 سانتی‌متر", spinner.getSelectedItem().toString());
    }
}
