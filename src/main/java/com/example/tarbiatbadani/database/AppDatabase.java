package com.example.tarbiatbadani.database;

import android.content.Context;

import androidx.room.Database;
import androidx.room.Room;
import androidx.room.RoomDatabase;

/**
 * AppDatabase
 * پایگاه داده Room برنامه؛ فعلاً فقط جدول step_count
 */
@Database(entities = {StepCountEntity.class}, version = 1, exportSchema = false)
public abstract class AppDatabase extends RoomDatabase {

    private static final String DATABASE_NAME = "tarbiat_badani_db";

    private static volatile AppDatabase instance;

    public abstract StepCountDao stepCountDao();

    /**
     * One instance per process. DAO calls must run off the main thread (StepStatsRepository uses its
     * own executor).
     */
    public static AppDatabase getDatabase(Context context) {
        if (instance == null) {
            synchronized (AppDatabase.class) {
                if (instance == null) {
                    instance = Room.databaseBuilder(context.getApplicationContext(),
                            AppDatabase.class, DATABASE_NAME).build();
                }
            }
        }
        return instance;
    }
}
