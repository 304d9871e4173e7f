/*
 * Stores one step-count row per day and reads back today's count, the last 7 and 30 days, and a
 * 365-day summary with total, average and maximum. Every database call runs as a task on a
 * single-thread executor, so the tasks of one instance run one at a time in the order they were
 * submitted. Results reach the caller through listener interfaces, which are invoked on that
 * background thread. Day keys are strings in yyyy-MM-dd form. If setup fails, the DAO stays null
 * and each method does nothing or reports empty or zero results without touching the database.
 */
package com.example.tarbiatbadani;

import android.content.Context;
import android.util.Log;

import com.example.tarbiatbadani.database.AppDatabase;
import com.example.tarbiatbadani.database.StepCountDao;
import com.example.tarbiatbadani.database.StepCountEntity;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class StepStatsRepository {

    /**
     * Null when database setup failed in the constructor; every public method checks it before
     * queuing work.
     */
    private StepCountDao stepCountDao;
    /**
     * Shared formatter for day keys. It is used only inside executor tasks, so all use of this
     * SimpleDateFormat, which is not thread-safe, stays on the one worker thread.
     */
    private SimpleDateFormat dateFormat;
    /**
     * Single worker that serialises all reads and writes made through this instance.
     */
    private ExecutorService executorService;

    /**
     * On any exception the repository stays usable but inert: the DAO is null while the formatter
     * and executor are still created, so callers get empty results instead of a crash.
     */
    public StepStatsRepository(Context context) {
        try {
            AppDatabase database = AppDatabase.getDatabase(context);
            stepCountDao = database.stepCountDao();
            dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
            executorService = Executors.newSingleThreadExecutor();
        } catch (Exception e) {
            Log.e("StepStatsRepository", "Error initializing repository: " + e.getMessage(), e);
            stepCountDao = null;
            dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
            executorService = Executors.newSingleThreadExecutor();
        }
    }

    /**
     * Upserts the row for date. The lookup and the following update or insert run inside one
     * executor task, so two saves queued on this instance for the same day cannot both insert.
     * steps replaces the stored value rather than adding to it. Errors are logged and dropped, and
     * no callback reports them.
     */
    public void saveSteps(long steps, String date) {
        // بررسی اینکه آیا stepCountDao و executorService معتبر هستند
        if (executorService == null || stepCountDao == null) {
            return;
        }

        executorService.execute(() -> {
            try {
                // چک کردن پایگاه داده
                StepCountEntity existingStepCount = stepCountDao.getByDate(date);

                long currentTimestamp = System.currentTimeMillis();
                // createdAt is rewritten on every update, so it holds the last save time, not the
                // first.
                String currentTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(new Date());

                if (existingStepCount != null) {
                    // بروزرسانی تعداد قدم‌های موجود
                    existingStepCount.steps = steps;
                    existingStepCount.timestamp = currentTimestamp;
                    existingStepCount.createdAt = currentTime;
                    stepCountDao.update(existingStepCount);
                } else {
                    // افزودن ورودی جدید
                    StepCountEntity newStepCount = new StepCountEntity(steps, date, currentTimestamp, currentTime);
                    stepCountDao.insert(newStepCount);
                }
            } catch (Exception e) {
                Log.e("StepStatsRepository", "Error saving steps: " + e.getMessage());
            }
        });
    }

    /**
     * The listener runs on the caller's thread when the DAO is missing, but on the executor thread
     * otherwise, so callers that update views must post to the main thread themselves. A day with
     * no row yields 0.
     */
    public void getTodaySteps(OnStepsLoadedListener listener) {
        if (executorService == null || stepCountDao == null) {
            listener.onLoaded(0);
            return;
        }

        executorService.execute(() -> {
            // Today is computed when the task runs, not when it was queued.
            String today = dateFormat.format(new Date());
            StepCountEntity stepCount = stepCountDao.getByDate(today);
            long steps = stepCount != null ? stepCount.steps : 0;
            listener.onLoaded(steps);
        });
    }

    public void getWeeklySteps(OnWeeklyStepsLoadedListener listener) {
        if (executorService == null || stepCountDao == null) {
            listener.onLoaded(new ArrayList<>());
            return;
        }

        executorService.execute(() -> {
            try {
                // بازهٔ هفت روز اخیر
                Calendar calendar = Calendar.getInstance();
                // Going back 6 days gives a 7-day window counting both ends: if today is day 10,
                // the range is day 4 to day 10.
                calendar.add(Calendar.DAY_OF_YEAR, -6);
                String startDate = dateFormat.format(calendar.getTime());
                String endDate = dateFormat.format(new Date());

                List<StepCountEntity> stepCounts = stepCountDao.getByDateRange(startDate, endDate);

                // A null list from the DAO is passed on as an empty list; after an exception the
                // listener also gets an empty list.
                if (listener != null) {
                    listener.onLoaded(stepCounts != null ? stepCounts : new ArrayList<>());
                }
            } catch (Exception e) {
                Log.e("StepStatsRepository", "Error loading weekly steps: " + e.getMessage(), e);
                if (listener != null) {
                    listener.onLoaded(new ArrayList<>());
                }
            }
        });
    }
    public void getMonthlySteps(OnMonthlyStepsLoadedListener listener) {
        if (executorService == null || stepCountDao == null) {
            listener.onLoaded(new ArrayList<>());
            return;
        }

        executorService.execute(() -> {
            try {
                // بازهٔ سی روز اخیر
                Calendar calendar = Calendar.getInstance();
                // Going back 29 days gives 30 days including today: if today is day 30, the range
                // starts at day 1.
                calendar.add(Calendar.DAY_OF_YEAR, -29);
                String startDate = dateFormat.format(calendar.getTime());
                String endDate = dateFormat.format(new Date());

                List<StepCountEntity> stepCounts = stepCountDao.getByDateRange(startDate, endDate);

                if (listener != null) {
                    listener.onLoaded(stepCounts != null ? stepCounts : new ArrayList<>());
                }
            } catch (Exception e) {
                Log.e("StepStatsRepository", "Error loading monthly steps: " + e.getMessage(), e);
                if (listener != null) {
                    listener.onLoaded(new ArrayList<>());
                }
            }
        });
    }

    /**
     * Reads the rows and three aggregates for the same 365-day window in one task on the single
     * worker, so no save queued on this instance can land between the four queries. A null
     * aggregate becomes 0. Zeros can therefore mean either no data or a failure, and the listener
     * cannot tell the two apart.
     */
    public void getYearlyStats(OnYearlyStatsLoadedListener listener) {
        if (executorService == null || stepCountDao == null) {
            listener.onLoaded(new ArrayList<>(), 0, 0.0, 0);
            return;
        }

        executorService.execute(() -> {
            try {
                // بازهٔ ۳۶۵ روز اخیر
                Calendar calendar = Calendar.getInstance();
                // Going back 364 days plus today makes 365 days: if today is day 365, the range
                // starts at day 1.
                calendar.add(Calendar.DAY_OF_YEAR, -364);
                String startDate = dateFormat.format(calendar.getTime());
                String endDate = dateFormat.format(new Date());

                List<StepCountEntity> stepCounts = stepCountDao.getByDateRange(startDate, endDate);
                Long totalSteps = stepCountDao.getTotalSteps(startDate, endDate);
                Double averageSteps = stepCountDao.getAverageSteps(startDate, endDate);
                Long maxSteps = stepCountDao.getMaxSteps(startDate, endDate);

                listener.onLoaded(stepCounts,
                        totalSteps != null ? totalSteps : 0,
                        averageSteps != null ? averageSteps : 0.0,
                        maxSteps != null ? maxSteps : 0);
            } catch (Exception e) {
                Log.e("StepStatsRepository", "Error loading yearly stats: " + e.getMessage(), e);
                listener.onLoaded(new ArrayList<>(), 0, 0.0, 0);
            }
        });
    }

    public interface OnStepsLoadedListener {
        void onLoaded(long steps);
    }

    public interface OnWeeklyStepsLoadedListener {
        void onLoaded(List<StepCountEntity> stepCounts);
    }

    public interface OnMonthlyStepsLoadedListener {
        void onLoaded(List<StepCountEntity> stepCounts);
    }

    /**
     * On failure, or when the DAO is missing, this receives an empty list and three zeros.
     */
    public interface OnYearlyStatsLoadedListener {
        void onLoaded(List<StepCountEntity> stepCounts, long totalSteps, double averageSteps, long maxSteps);
    }
}
