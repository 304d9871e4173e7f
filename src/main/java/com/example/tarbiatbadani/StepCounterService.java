/*
 * Runs a foreground service that keeps an ongoing notification showing today's step count and
 * passes each new count to the rest of the app. onStartCommand posts the notification first, using
 * the count cached in shared preferences, and then queues sensor setup on the main looper. The
 * helper's listener saves each count, refreshes the notification and sends a broadcast limited to
 * this package. The sentinels -2 (activity recognition permission missing) and -1 (sensor
 * unavailable or setup failed) travel in the same long parameter as real counts and choose the
 * notification text.
 */
package com.example.tarbiatbadani;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import java.util.Locale;

/**
 * Foreground service that counts steps in the background and shows them in a notification.
 */
public class StepCounterService extends Service {

    /**
     * Sent with EXTRA_TODAY_STEPS for each non-negative count the listener receives.
     */
    public static final String ACTION_STEPS_UPDATE = "com.example.tarbiatbadani.STEPS_UPDATE";
    public static final String ACTION_CLOSE = "com.example.tarbiatbadani.CLOSE_STEP_SERVICE";
    public static final String EXTRA_TODAY_STEPS = "today_steps";
    /**
     * Key under PREFS_NAME for the latest count. The listener writes it, and a new service
     * instance reads it back so its first notification does not show 0.
     */
    public static final String KEY_TODAY_STEPS = "service_today_steps";

    private static final String TAG = "StepCounterService";
    private static final String CHANNEL_ID = "step_counter_channel";
    private static final int NOTIFICATION_ID = 2001;
    public static final String PREFS_NAME = "step_counter_prefs";

    private StepCounterHelper stepCounterHelper;
    private NotificationManager notificationManager;
    /**
     * Value currently shown in the notification, including the sentinels -1 and -2.
     * updateNotification compares against it to skip identical reposts, and a repeated start
     * request shows it again.
     */
    private long lastDisplayedSteps = -2L;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Set once setup has begun in this instance, so later start commands neither rerun setup nor
     * replace the shown state with the cached count.
     */
    private boolean sensorInitStarted;

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(TAG, "Service created");
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        createNotificationChannel();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(TAG, "Service starting");

        // A close request stops the service before any notification work. START_NOT_STICKY keeps
        // the system from recreating it. A null intent, as on a sticky restart, falls through to
        // the normal start path.
        if (intent != null && ACTION_CLOSE.equals(intent.getAction())) {
            stopForeground(true);
            stopSelf();
            return START_NOT_STICKY;
        }

        // Shows the last saved count in the first notification instead of 0 while the sensor has
        // not reported yet. It is kept cheap because startForeground must follow promptly after a
        // foreground start. A later start request keeps what is already shown, such as the
        // unavailable state, since the sensor set-up does not run again.
        long cachedSteps = sensorInitStarted ? lastDisplayedSteps : readCachedStepsFast();
        try {
            startForeground(NOTIFICATION_ID, buildNotification(cachedSteps));
            // Recorded only after the post succeeds, so a later updateNotification with the same
            // value is skipped.
            lastDisplayedSteps = cachedSteps;
        } catch (Exception e) {
            Log.e(TAG, "startForeground failed: " + e.getMessage(), e);
            // If the foreground promotion throws, the service stops itself rather than running
            // without its notification.
            stopSelf();
            return START_NOT_STICKY;
        }

        // Sensor setup runs after the foreground notification has been posted
        mainHandler.post(this::initStepCounterSafely);
        // START_STICKY lets the system recreate the service after it is killed. The recreated
        // instance starts again from the cached count.
        return START_STICKY;
    }

    private long readCachedStepsFast() {
        // Returns 0 when nothing has been saved yet.
        return getSharedPreferences(PREFS_NAME, MODE_PRIVATE).getLong(KEY_TODAY_STEPS, 0);
    }

    private void initStepCounterSafely() {
        if (sensorInitStarted) {
            return;
        }
        // Set before the work, so a throw part-way through still prevents a second attempt in this
        // instance.
        sensorInitStarted = true;

        try {
            if (stepCounterHelper == null) {
                stepCounterHelper = new StepCounterHelper(this);
            }

            if (!stepCounterHelper.isAvailable()) {
                Log.w(TAG, "Step counter sensor not available");
                // -1 selects the sensor-unavailable text in buildNotification.
                updateNotification(-1L);
                return;
            }

            stepCounterHelper.setOnStepsUpdateListener((todaySteps, totalStepsSinceReboot) -> {
                // -2 switches the notification to the permission request. Any other negative value
                // is dropped without touching the notification or preferences.
                if (todaySteps == -2L) {
                    updateNotification(-2L);
                    return;
                }
                if (todaySteps < 0) {
                    return;
                }

                // apply writes asynchronously. The saved value is what a restarted service shows
                // first.
                getSharedPreferences(PREFS_NAME, MODE_PRIVATE)
                        .edit()
                        .putLong(KEY_TODAY_STEPS, todaySteps)
                        .apply();

                updateNotification(todaySteps);

                Intent broadcast = new Intent(ACTION_STEPS_UPDATE);
                broadcast.setPackage(getPackageName());
                broadcast.putExtra(EXTRA_TODAY_STEPS, todaySteps);
                sendBroadcast(broadcast);
            });

            // Without activity recognition permission, counting is not started and the
            // notification asks for permission instead.
            if (StepCounterManager.hasActivityRecognitionPermission(this)) {
                stepCounterHelper.startCounting();
                Log.d(TAG, "Step counter started in background");
            } else {
                Log.w(TAG, "ACTIVITY_RECOGNITION permission not granted");
                updateNotification(-2L);
            }
        } catch (Exception e) {
            // After any setup failure the unavailable state stays shown, and because
            // sensorInitStarted is already true, setup is not retried until the service is
            // recreated.
            Log.e(TAG, "Step counter init failed: " + e.getMessage(), e);
            updateNotification(-1L);
        }
    }

    private void updateNotification(long todaySteps) {
        // Skips reposting an unchanged value. For example, several listener calls all reporting
        // 1,234 produce one notify.
        if (todaySteps == lastDisplayedSteps) {
            return;
        }
        // Updated before notify, so a failed notify is not retried for the same value.
        lastDisplayedSteps = todaySteps;
        if (notificationManager != null) {
            try {
                notificationManager.notify(NOTIFICATION_ID, buildNotification(todaySteps));
            } catch (Exception e) {
                Log.w(TAG, "notify failed: " + e.getMessage());
            }
        }
    }

    private Notification buildNotification(long todaySteps) {
        Intent openIntent = new Intent(this, HomeActivity.class);
        openIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent openPendingIntent = PendingIntent.getActivity(
                this,
                0,
                openIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );

        Intent closeIntent = new Intent(this, StepCounterCloseReceiver.class);
        closeIntent.setAction(ACTION_CLOSE);
        PendingIntent closePendingIntent = PendingIntent.getBroadcast(
                this,
                1,
                closeIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );

        String title = getString(R.string.step_notification_title);
        String content;
        String bigText;
        // -2 gives the permission text plus the tap hint. Other negative values give the
        // unavailable text with no hint. Zero and above give the grouped count, distance and hint.
        if (todaySteps == -2L) {
            content = getString(R.string.step_notification_permission_needed);
            bigText = content + "\n\n" + getString(R.string.step_notification_tap_open);
        } else if (todaySteps < 0) {
            content = getString(R.string.step_notification_sensor_unavailable);
            bigText = content;
        } else {
            content = getString(R.string.step_notification_content, String.format(
                    Locale.getDefault(), "%,d", todaySteps));
            // Height and weight of 0 make strideLengthMeters use its 0.72 m default. For example,
            // 1,234 steps give 888.48 m, which is shown as whole meters because it is under 1000.
            // A count of 0 gives an empty distance string, which the check below leaves out.
            double meters = StepDistanceCalculator.distanceMeters(todaySteps, 0, 0);
            String distanceText = StepDistanceCalculator.formatDistanceFa(meters);
            bigText = getString(R.string.step_notification_big_text, String.format(
                    Locale.getDefault(), "%,d", todaySteps));
            if (distanceText != null && !distanceText.isEmpty()) {
                bigText += "\n" + distanceText;
            }
            bigText += "\n\n" + getString(R.string.step_notification_tap_open);
        }

        // Ongoing and only-alert-once keep the frequent count refreshes silent, and the user
        // cannot swipe the notification away.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_steps)
                .setContentTitle(title)
                .setContentText(content)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(bigText))
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .setContentIntent(openPendingIntent)
                .addAction(R.drawable.ic_logout, getString(R.string.step_notification_exit),
                        closePendingIntent)
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC);

        // The running subtext appears only for real counts, not for the sentinel states.
        if (todaySteps >= 0) {
            builder.setSubText(getString(R.string.step_notification_running));
        }

        return builder.build();
    }

    private void createNotificationChannel() {
        // Channels exist only from API 26. On older versions NotificationCompat ignores
        // CHANNEL_ID, and PRIORITY_LOW plays the role of the low channel importance.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && notificationManager != null) {
            NotificationChannel channel = new NotificationChannel(
                    CHANNEL_ID,
                    getString(R.string.step_notification_channel_name),
                    NotificationManager.IMPORTANCE_LOW
            );
            channel.setDescription(getString(R.string.step_notification_channel_desc));
            channel.setShowBadge(false);
            notificationManager.createNotificationChannel(channel);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The service is only started, never bound.
        return null;
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "Service destroyed");
        // Drops a still-queued setup call so it cannot run after the service is gone.
        mainHandler.removeCallbacksAndMessages(null);
        if (stepCounterHelper != null) {
            stepCounterHelper.stopCounting();
            stepCounterHelper = null;
        }
        super.onDestroy();
    }
}
