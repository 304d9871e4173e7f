package com.example.tarbiatbadani;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Dialog with year, month and day spinners for the Persian calendar; the listener gets a 1-based
 * month and day, and the result is reported only from the confirm button.
 */
public class PersianDatePickerDialog extends Dialog {
    private Spinner yearSpinner, monthSpinner, daySpinner;
    private TextView selectedDateTextView;
    private OnDateSetListener listener;
    
    private final String[] persianMonths = {
        "فروردین", "اردیبهشت", "خرداد", "تیر", "مرداد", "شهریور",
        "مهر", "آبان", "آذر", "دی", "بهمن", "اسفند"
    };
    
    private final int[] daysInMonth = {31, 31, 31, 31, 31, 31, 30, 30, 30, 30, 30, 29};
    
    private int currentYear, currentMonth, currentDay;
    /**
     * The selected month and day are 1-based, while spinner positions are 0-based, so every read
     * or write converts with plus or minus one.
     */
    private int selectedYear, selectedMonth, selectedDay;
    
    public interface OnDateSetListener {
        void onDateSet(int year, int month, int day);
    }
    
    public PersianDatePickerDialog(Context context, OnDateSetListener listener) {
        super(context);
        this.listener = listener;
        // Defaults are filled in here rather than in onCreate so that setInitialDate, called
        // between construction and show, can overwrite them.
        getCurrentPersianDate();
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Any failure while building the picker shows an error alert instead, and its button
        // dismisses this dialog as well.
        try {
            View view = LayoutInflater.from(getContext()).inflate(R.layout.persian_date_picker, null);
            setContentView(view);
            
            initializeViews(view);
            setupSpinners();
            setupListeners();
            updateSelectedDateDisplay();
        } catch (Exception e) {
            // Show an error message if the Persian date picker fails to load
            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            builder.setTitle("انتخاب تاریخ تولد");
            builder.setMessage("خطا در بارگذاری تقویم شمسی. لطفاً دوباره تلاش کنید.");
            builder.setPositiveButton("تأیید", (dialog, which) -> dismiss());
            builder.show();
        }
    }
    
    private void initializeViews(View view) {
        yearSpinner = view.findViewById(R.id.yearSpinner);
        monthSpinner = view.findViewById(R.id.monthSpinner);
        daySpinner = view.findViewById(R.id.daySpinner);
        selectedDateTextView = view.findViewById(R.id.selectedDateTextView);
    }
    
    private void setupSpinners() {
        try {
            // Setup year spinner with the 100 years before the current Persian year
            List<String> years = new ArrayList<>();
            // The list covers currentYear - 100 up to currentYear - 1, so the current year itself
            // is never offered; for 1403 that is 1303 to 1402.
            for (int i = 0; i < 100; i++) {
                int year = currentYear - 100 + i;
                // Years outside 1300..1450 are dropped, so an early current year gives fewer than
                // 100 entries, for example 1350 gives 1300 to 1349.
                if (year >= 1300 && year <= 1450) { // Reasonable Persian year range
                    years.add(String.valueOf(year));
                }
            }
            CustomSpinnerAdapter yearAdapter = new CustomSpinnerAdapter(getContext(), R.layout.spinner_item_fixed, years);
            yearSpinner.setAdapter(yearAdapter);
            
            // Setup month spinner
            List<String> persianMonthsList = Arrays.asList(persianMonths);
            CustomSpinnerAdapter monthAdapter = new CustomSpinnerAdapter(getContext(), R.layout.spinner_item_fixed, persianMonthsList);
            monthSpinner.setAdapter(monthAdapter);
            
            // Setup day spinner
            updateDaySpinner(31);
            
            // Set initial values - find the index for the selected year
            int yearIndex = -1;
            for (int i = 0; i < years.size(); i++) {
                int yearValue = Integer.parseInt(years.get(i));
                if (yearValue == selectedYear) {
                    yearIndex = i;
                    break;
                }
            }
            
            // Ensure month and day are within valid ranges
            int validMonth = Math.max(0, Math.min(11, selectedMonth - 1));
            int validDay = Math.max(0, Math.min(30, selectedDay - 1));
            
            // A year that is not in the list, such as the current year or one from setInitialDate
            // outside the range, falls back to the middle entry.
            if (yearIndex >= 0 && yearIndex < years.size()) {
                yearSpinner.setSelection(yearIndex);
            } else {
                // If selected year not found, select the middle year
                yearSpinner.setSelection(years.size() / 2);
            }
            
            monthSpinner.setSelection(validMonth);
            daySpinner.setSelection(validDay);
            
            // Log for debugging
            android.util.Log.d("PersianDate", "Initial values set: " + selectedYear + "/" + selectedMonth + "/" + selectedDay);
            
        } catch (Exception e) {
            // Errors are ignored so the dialog doesn't crash
        }
    }
    
    private void setupListeners() {
        yearSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, android.view.View view, int position, long id) {
                try {
                    String yearStr = (String) parent.getItemAtPosition(position);
                    selectedYear = Integer.parseInt(yearStr);
                    updateDaySpinner(getDaysInMonth(selectedYear, selectedMonth));
                    updateSelectedDateDisplay();
                } catch (Exception e) {
                    // A year that cannot be read leaves the day list and the display unchanged.
                    selectedYear = currentYear; // Fallback to current year
                }
            }
            
            @Override
            public void onNothingSelected(AdapterView<?> parent) {}
        });
        
        monthSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, android.view.View view, int position, long id) {
                selectedMonth = position + 1;
                // Changing the month rebuilds the day list, which may clamp the day; for example,
                // day 31 becomes 30 when month 7 is picked.
                updateDaySpinner(getDaysInMonth(selectedYear, selectedMonth));
                updateSelectedDateDisplay();
            }
            
            @Override
            public void onNothingSelected(AdapterView<?> parent) {}
        });
        
        daySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, android.view.View view, int position, long id) {
                selectedDay = position + 1;
                updateSelectedDateDisplay();
            }
            
            @Override
            public void onNothingSelected(AdapterView<?> parent) {}
        });
        
        findViewById(R.id.confirmButton).setOnClickListener(v -> {
            try {
                // Get current selected values from spinners
                String yearStr = (String) yearSpinner.getSelectedItem();
                String monthStr = (String) monthSpinner.getSelectedItem();
                String dayStr = (String) daySpinner.getSelectedItem();
                
                selectedYear = Integer.parseInt(yearStr);
                // Month items are names rather than numbers, so the month comes from the position
                // instead of the item text.
                selectedMonth = monthSpinner.getSelectedItemPosition() + 1;
                selectedDay = Integer.parseInt(dayStr);
                
                // Log the selected date for debugging
                android.util.Log.d("PersianDate", "Selected values: " + selectedYear + "/" + selectedMonth + "/" + selectedDay);
                
                if (listener != null) {
                    listener.onDateSet(selectedYear, selectedMonth, selectedDay);
                }
                // The dialog closes only after the values parse; on failure it stays open for
                // another attempt.
                dismiss();
            } catch (Exception e) {
                // If there's an error, show a message and don't close the dialog
                android.util.Log.e("PersianDate", "Error getting spinner values: " + e.getMessage());
                Toast.makeText(getContext(), "خطا در خواندن تاریخ", Toast.LENGTH_SHORT).show();
            }
        });
        
        findViewById(R.id.cancelButton).setOnClickListener(v -> dismiss());
    }
    
    /**
     * Replacing the adapter discards the old selection, so the day is selected again afterwards
     * and clamped to the new length.
     */
    private void updateDaySpinner(int maxDays) {
        List<String> days = new ArrayList<>();
        for (int i = 1; i <= maxDays; i++) {
            days.add(String.valueOf(i));
        }
        CustomSpinnerAdapter dayAdapter = new CustomSpinnerAdapter(getContext(), R.layout.spinner_item_fixed, days);
        daySpinner.setAdapter(dayAdapter);
        
        // Ensure the day spinner has a valid selection
        if (selectedDay > maxDays) {
            // The clamp also rewrites the field, so a later confirm or display never shows a day
            // past the month end, for example 31 becomes 29.
            selectedDay = maxDays;
        }
        
        // Make sure we don't set selection to an invalid index
        int validDay = Math.max(0, Math.min(maxDays - 1, selectedDay - 1));
        daySpinner.setSelection(validDay);
        
        // Log for debugging
        android.util.Log.d("PersianDate", "Day spinner updated: maxDays=" + maxDays + ", selectedDay=" + selectedDay);
    }
    
    private void updateSelectedDateDisplay() {
        try {
            // selectedMonth must be 1..12; anything else throws on the array index, which is
            // caught and only logged.
            String selectedDate = String.format("تاریخ انتخاب شده: %d %s %d", 
                selectedDay, persianMonths[selectedMonth - 1], selectedYear);
            selectedDateTextView.setText(selectedDate);
            
            // Log for debugging
            android.util.Log.d("PersianDate", "Date display updated: " + selectedDate);
        } catch (Exception e) {
            // If there's an error, just log it
            android.util.Log.e("PersianDate", "Error updating date display: " + e.getMessage());
        }
    }
    
    /**
     * Months 1 to 6 have 31 days, months 7 to 11 have 30, and month 12 has 29, or 30 in a leap
     * year.
     */
    private int getDaysInMonth(int year, int month) {
        if (month <= 6) return 31;
        if (month <= 11) return 30;
        return isLeapYear(year) ? 30 : 29;
    }
    
    private boolean isLeapYear(int year) {
        // The 33-year cycle of the app's converters, counted from 979: years 0, 4, ..., 28 of each
        // cycle are leap; for example, 1399 and 1403 are leap, but 1401 is not.
        return (year - 979) % 33 % 4 == 0 && (year - 979) % 33 != 32;
    }
    
    private boolean isValidPersianDate(int year, int month, int day) {
        // Check if year is reasonable (between 1300 and 1450)
        if (year < 1300 || year > 1450) {
            android.util.Log.d("PersianDate", "Invalid year: " + year);
            return false;
        }
        
        // Check if month is valid (1-12)
        if (month < 1 || month > 12) {
            android.util.Log.d("PersianDate", "Invalid month: " + month);
            return false;
        }
        
        // Check if day is valid (1-31)
        if (day < 1 || day > 31) {
            android.util.Log.d("PersianDate", "Invalid day: " + day);
            return false;
        }
        
        // Check if date is not in the future (compare with current year)
        if (year > currentYear) {
            android.util.Log.d("PersianDate", "Future date: " + year + " > " + currentYear);
            return false;
        }
        
        // Age in years must be between 7 and 120
        int age = currentYear - year;
        if (age < 7 || age > 120) {
            android.util.Log.d("PersianDate", "Invalid age: " + age);
            return false;
        }
        
        // Check if the day is valid for the given month and year
        int maxDays = getDaysInMonth(year, month);
        if (day > maxDays) {
            android.util.Log.d("PersianDate", "Invalid day for month: " + day + " > " + maxDays);
            return false;
        }
        
        android.util.Log.d("PersianDate", "Valid date: " + year + "/" + month + "/" + day);
        return true;
    }
    
    private void getCurrentPersianDate() {
        try {
            // Get current Persian date from system
            PersianCalendar.PersianDate currentPersianDate = PersianCalendar.getCurrentPersianDate();
            currentYear = currentPersianDate.year;
            currentMonth = currentPersianDate.month;
            currentDay = currentPersianDate.day;
            
            // Set initial selection to a reasonable default (10 years ago, middle of year)
            selectedYear = currentYear - 10;
            selectedMonth = 6; // Middle of year
            selectedDay = 15; // Middle of month
            
            // Log for debugging
            android.util.Log.d("PersianDate", "Current Persian date: " + currentPersianDate.toString());
            
        } catch (Exception e) {
            // Fallback to hardcoded values if there's an error
            android.util.Log.e("PersianDate", "Error getting current Persian date: " + e.getMessage());
            // These fallback values set the selected year equal to the current year, which is not
            // in the year list, so the middle year gets selected instead.
            currentYear = 1403;
            currentMonth = 6;
            currentDay = 15;
            selectedYear = 1403;
            selectedMonth = 6;
            selectedDay = 15;
        }
    }
    
    /**
     * No validation is done here, and the call takes effect only before the dialog is first shown,
     * because the spinners read these fields in onCreate.
     */
    public void setInitialDate(int year, int month, int day) {
        this.selectedYear = year;
        this.selectedMonth = month;
        this.selectedDay = day;
    }
}
