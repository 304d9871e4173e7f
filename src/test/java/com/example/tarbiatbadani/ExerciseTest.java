/*
 * Sends two exercises through an Intent that is written to a Parcel and read back, as a delivered
 * intent would be. It then checks that names, instructions, counts, rest and the rep- or
 * time-based kind come out as they went in.
 */
package com.example.tarbiatbadani;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class ExerciseTest {

    @Test
    public void exercisesSurviveTheIntentToTheExecutionScreen() {
        // WorkoutProgramActivity puts the day's list, WorkoutExecutionActivity reads it back.
        ArrayList<Exercise> sent = new ArrayList<>();
        // Arguments after the description are reps, sets, duration seconds, rest seconds, a key,
        // then instructions, as the getters below show.
        sent.add(new Exercise("شنا سوئدی", "تقویت عضلات سینه و بازو", 8, 3, 0, 30, "pushup", "بدن را صاف نگه دارید"));
        sent.add(new Exercise("پلانک", "تقویت عضلات شکم", 0, 3, 20, 30, "plank", ""));
        Intent intent = new Intent().putParcelableArrayListExtra("exercises", sent);

        Parcel parcel = Parcel.obtain();
        intent.writeToParcel(parcel, 0);
        // Rewinds the parcel so reading starts at the first byte written.
        parcel.setDataPosition(0);
        Intent received = Intent.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        ArrayList<Exercise> exercises = received.getParcelableArrayListExtra("exercises");

        assertEquals(2, exercises.size());
        Exercise pushup = exercises.get(0);
        assertEquals("شنا سوئدی", pushup.getName());
        assertEquals("بدن را صاف نگه دارید", pushup.getInstructions());
        // 8 reps and 0 s make the push-up rep-based; the plank's 0 reps and 20 s make it timed.
        assertTrue(pushup.isRepBased());
        assertFalse(pushup.isTimeBased());
        assertEquals(8, pushup.getReps());
        assertEquals(3, pushup.getSets());
        assertEquals(30, pushup.getRestSeconds());
        Exercise plank = exercises.get(1);
        assertTrue(plank.isTimeBased());
        assertFalse(plank.isRepBased());
        assertEquals(20, plank.getDurationSeconds());
        assertEquals("", plank.getInstructions());
    }
}
