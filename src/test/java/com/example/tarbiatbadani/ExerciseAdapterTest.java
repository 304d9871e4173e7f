/*
 * Attaches an ExerciseAdapter to a RecyclerView in a visible activity, then fills the backing list
 * afterwards and notifies the adapter. It lays the view out by hand and checks each row's number,
 * name and details text for one timed and one rep-based exercise.
 */
package com.example.tarbiatbadani;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ExerciseAdapterTest {

    @Test
    public void programDayListShowsEachExercisesSetsAndRest() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().visible().get();
        RecyclerView recyclerView = new RecyclerView(activity);
        recyclerView.setLayoutManager(new LinearLayoutManager(activity));
        List<Exercise> currentExercises = new ArrayList<>();
        recyclerView.setAdapter(new ExerciseAdapter(currentExercises));
        activity.setContentView(recyclerView);

        // WorkoutProgramActivity refills the same list and notifies the adapter.
        currentExercises.add(new Exercise("گرم کردن", "آماده‌سازی بدن برای تمرین", 0, 1, 300, 0, "warmup", ""));
        currentExercises.add(new Exercise("اسکوات", "تقویت عضلات پا", 10, 3, 0, 30, "squat", ""));
        // The adapter reads the list it was given, so items added later appear once it is
        // notified.
        recyclerView.getAdapter().notifyDataSetChanged();
        // Measuring and laying out at 1080 × 1920 creates the rows now instead of on a later
        // frame.
        recyclerView.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        recyclerView.layout(0, 0, 1080, 1920);

        assertEquals(2, recyclerView.getChildCount());
        View squat = recyclerView.getChildAt(1);
        // Row numbers start at 1, so position 1 shows "2".
        assertEquals("2", text(squat, R.id.exerciseNumberTextView));
        assertEquals("اسکوات", text(squat, R.id.exerciseNameTextView));
        assertEquals("3 ست × 10 تکرار • استراحت 30 ثانیه", text(squat, R.id.exerciseDetailsTextView));
        // The timed warm-up shows its 300 s as 5 minutes and, with 0 rest, no rest part.
        assertEquals("1 ست × 5 دقیقه", text(recyclerView.getChildAt(0), R.id.exerciseDetailsTextView));
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}
