package com.example.tarbiatbadani.database;

import androidx.room.Entity;
import androidx.room.PrimaryKey;

/**
 * StepCountEntity
 * مدل داده‌ای برای شمارش قدم در Room Database
 */
@Entity(tableName = "step_count")
public class StepCountEntity {
    
    /**
     * Id 0 lets Room assign a new id on insert; update finds the row by this id.
     */
    @PrimaryKey(autoGenerate = true)
    public long id;
    
    // تعداد قدم‌ها
    public long steps;
    
    // تاریخ شمارش
    public String date;
    
    // زمان ثبت شمارش (timestamp)
    public long timestamp;
    
    // زمان ایجاد رکورد
    public String createdAt;
    
    /**
     * سازنده پیش‌فرض
     */
    public StepCountEntity() {
    }
    
    /**
     * سازنده کامل
     */
    public StepCountEntity(long steps, String date, long timestamp, String createdAt) {
        this.steps = steps;
        // Queries compare date as text, so ranges and deletes only work if date strings sort in
        // calendar order, such as zero-padded year-month-day.
        this.date = date;
        this.timestamp = timestamp;
        this.createdAt = createdAt;
    }
}
