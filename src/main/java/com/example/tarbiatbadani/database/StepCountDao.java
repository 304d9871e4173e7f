package com.example.tarbiatbadani.database;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.Query;
import androidx.room.Update;

import java.util.List;

/**
 * StepCountDao
 * رابط دسترسی به داده‌های شمارش قدم در Room Database
 */
@Dao
public interface StepCountDao {
    
    /**
     * درج شمارش قدم جدید
     */
    @Insert
    void insert(StepCountEntity stepCount);
    
    /**
     * به‌روزرسانی شمارش قدم
     */
    @Update
    void update(StepCountEntity stepCount);
    
    /**
     * دریافت شمارش قدم برای یک تاریخ خاص
     */
    @Query("SELECT * FROM step_count WHERE date = :date")
    StepCountEntity getByDate(String date);
    
    /**
     * دریافت شمارش قدم برای محدوده زمانی
     */
    @Query("SELECT * FROM step_count WHERE date BETWEEN :startDate AND :endDate ORDER BY date DESC")
    List<StepCountEntity> getByDateRange(String startDate, String endDate);
    
    /**
     * دریافت آخرین شمارش قدم
     */
    @Query("SELECT * FROM step_count ORDER BY date DESC LIMIT :limit")
    List<StepCountEntity> getLatest(int limit);
    
    /**
     * دریافت میانگین قدم برای دوره زمانی
     */
    @Query("SELECT AVG(steps) FROM step_count WHERE date BETWEEN :startDate AND :endDate")
    Double getAverageSteps(String startDate, String endDate);
    
    /**
     * دریافت مجموع قدم برای دوره زمانی
     */
    @Query("SELECT SUM(steps) FROM step_count WHERE date BETWEEN :startDate AND :endDate")
    Long getTotalSteps(String startDate, String endDate);
    
    /**
     * دریافت بیشترین قدم
     */
    @Query("SELECT MAX(steps) FROM step_count WHERE date BETWEEN :startDate AND :endDate")
    Long getMaxSteps(String startDate, String endDate);
    
    /**
     * حذف داده‌های قدیمی
     */
    @Query("DELETE FROM step_count WHERE date < :beforeDate")
    void deleteOldRecords(String beforeDate);
    
    /**
     * دریافت داده‌های اخیر
     */
    @Query("SELECT * FROM step_count WHERE date >= :startDate ORDER BY date DESC LIMIT :limit")
    List<StepCountEntity> getRecent(String startDate, int limit);
}
