package com.example.tarbiatbadani;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One exercise of the classic 90-day program. reps > 0 makes it rep-based and durationSeconds > 0
 * time-based; the two flags are independent. sets counts rounds, and restSeconds is the pause after
 * each set. Passed from WorkoutProgramActivity to WorkoutExecutionActivity as a parcelable extra.
 */
public class Exercise implements Parcelable {
    private final String name;
    private final String description;
    private final int reps;
    private final int sets;
    private final int durationSeconds;
    private final int restSeconds;
    private final String type; // warmup, pushup, squat, plank, ...
    private final String instructions; // "" means the execution screen uses its default text

    public Exercise(String name, String description, int reps, int sets, int durationSeconds,
                    int restSeconds, String type, String instructions) {
        this.name = name;
        this.description = description;
        this.reps = reps;
        this.sets = sets;
        this.durationSeconds = durationSeconds;
        this.restSeconds = restSeconds;
        this.type = type;
        this.instructions = instructions;
    }

    private Exercise(Parcel in) {
        // Same order as writeToParcel.
        name = in.readString();
        description = in.readString();
        reps = in.readInt();
        sets = in.readInt();
        durationSeconds = in.readInt();
        restSeconds = in.readInt();
        type = in.readString();
        instructions = in.readString();
    }

    public static final Parcelable.Creator<Exercise> CREATOR = new Parcelable.Creator<Exercise>() {
        @Override
        public Exercise createFromParcel(Parcel in) {
            return new Exercise(in);
        }

        @Override
        public Exercise[] newArray(int size) {
            return new Exercise[size];
        }
    };

    public String getName() { return name; }
    public String getDescription() { return description; }
    public int getReps() { return reps; }
    public int getSets() { return sets; }
    public int getDurationSeconds() { return durationSeconds; }
    public int getRestSeconds() { return restSeconds; }
    public String getInstructions() { return instructions; }

    public boolean isRepBased() { return reps > 0; }
    public boolean isTimeBased() { return durationSeconds > 0; }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeString(description);
        dest.writeInt(reps);
        dest.writeInt(sets);
        dest.writeInt(durationSeconds);
        dest.writeInt(restSeconds);
        dest.writeString(type);
        dest.writeString(instructions);
    }
}
