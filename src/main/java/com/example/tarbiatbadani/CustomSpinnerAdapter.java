package com.example.tarbiatbadani;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import java.util.List;

/**
 * Spinner adapter whose text colour, size and right-to-left alignment come from its own layouts
 * (spinner_item_fixed for the closed spinner, spinner_dropdown_item_fixed for the list), not from
 * the theme. The list is only read, so a fixed-size list from Arrays.asList is fine. A first item
 * starting with "انتخاب" is a placeholder and is drawn in the hint colour.
 */
public class CustomSpinnerAdapter extends ArrayAdapter<String> {

    public CustomSpinnerAdapter(Context context, int layoutResId, List<String> items) {
        super(context, layoutResId, items);
        setDropDownViewResource(R.layout.spinner_dropdown_item_fixed);
    }

    @NonNull
    @Override
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {
        TextView view = (TextView) super.getView(position, convertView, parent);
        String item = getItem(position);
        boolean placeholder = position == 0 && item != null && item.startsWith("انتخاب");
        // Views are recycled, so the colour is set for every position.
        view.setTextColor(ContextCompat.getColor(getContext(), placeholder ? R.color.spinner_hint : R.color.spinner_text));
        return view;
    }
}
