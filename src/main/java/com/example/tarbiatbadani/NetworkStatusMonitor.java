/*
 * Watches connectivity for the whole app and shows a non-cancelable offline dialog on whichever
 * activity is resumed. init installs a single instance that listens both to activity lifecycle and
 * to network changes. Network events are posted to the main thread, where updateConnectivityState
 * acts only when isOffline flips. Resume and pause track the single resumed activity, so the
 * dialog appears, moves or is dismissed as screens change. A toast announces when the connection
 * returns.
 */
package com.example.tarbiatbadani;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;

/**
 * Monitors connectivity while an activity is in the foreground and shows an
 * offline dialog when the network is lost.
 */
public final class NetworkStatusMonitor implements Application.ActivityLifecycleCallbacks {

    /**
     * Set once by init; later init calls return early, so only one set of callbacks is ever
     * registered.
     */
    private static NetworkStatusMonitor instance;
    private Application application;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private ConnectivityManager.NetworkCallback networkCallback;
    private boolean isOffline;
    @Nullable
    private AlertDialog offlineDialog;
    @Nullable
    private Activity resumedActivity;

    private NetworkStatusMonitor() {
    }

    public static void init(@NonNull Application app) {
        if (instance != null) {
            return;
        }
        instance = new NetworkStatusMonitor();
        instance.application = app;
        app.registerActivityLifecycleCallbacks(instance);
        instance.registerNetworkCallback();
        // isOffline starts from the current state, so the first network event counts as a change
        // only if the state really differs.
        instance.isOffline = !isNetworkAvailable(app);
    }

    private void registerNetworkCallback() {
        ConnectivityManager cm =
                (ConnectivityManager) application.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            return;
        }
        NetworkRequest request = new NetworkRequest.Builder()
                .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                .build();
        networkCallback = new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(@NonNull Network network) {
                // Network callbacks arrive off the main thread. Posting keeps isOffline and the
                // dialog on the main thread, and each post re-reads availability rather than
                // trusting which callback fired.
                mainHandler.post(() -> updateConnectivityState());
            }

            @Override
            public void onLost(@NonNull Network network) {
                mainHandler.post(() -> updateConnectivityState());
            }

            @Override
            public void onCapabilitiesChanged(
                    @NonNull Network network,
                    @NonNull NetworkCapabilities networkCapabilities) {
                mainHandler.post(() -> updateConnectivityState());
            }
        };
        cm.registerNetworkCallback(request, networkCallback);
    }

    /**
     * Acts only on transitions. Going online to offline shows the dialog; offline to online
     * dismisses it and shows a toast. Repeated events in the same state do nothing.
     */
    private void updateConnectivityState() {
        boolean available = isNetworkAvailable(application);
        if (!available && !isOffline) {
            isOffline = true;
            showOfflineDialogIfNeeded();
        } else if (available && isOffline) {
            isOffline = false;
            dismissOfflineDialog();
            Activity activity = resumedActivity;
            if (isValidHost(activity)) {
                Toast.makeText(activity, R.string.network_restored, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Counts as online only if the active network has both internet and validated capabilities, so
     * a connected network that has not been validated counts as offline.
     */
    private static boolean isNetworkAvailable(@NonNull Context context) {
        ConnectivityManager cm =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            return false;
        }
        Network network = cm.getActiveNetwork();
        if (network == null) {
            return false;
        }
        NetworkCapabilities caps = cm.getNetworkCapabilities(network);
        return caps != null
                && caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                && caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
    }

    /**
     * Skips when there is no usable resumed activity or a dialog is already showing. A loss
     * between screens therefore shows nothing until the next resume re-checks.
     */
    private void showOfflineDialogIfNeeded() {
        Activity activity = resumedActivity;
        if (!isValidHost(activity)) {
            return;
        }
        if (offlineDialog != null && offlineDialog.isShowing()) {
            return;
        }
        offlineDialog = new AlertDialog.Builder(activity)
                .setTitle(R.string.network_offline_title)
                .setMessage(R.string.network_offline_message)
                .setCancelable(false)
                .setPositiveButton(R.string.network_offline_ok,
                        (dialog, which) -> dialog.dismiss())
                .create();
        offlineDialog.show();
    }

    private void dismissOfflineDialog() {
        if (offlineDialog != null && offlineDialog.isShowing()) {
            offlineDialog.dismiss();
        }
        // The reference is cleared even when the dialog was not showing, so the next show always
        // builds a fresh dialog for the current activity.
        offlineDialog = null;
    }

    /**
     * Finishing activities and the ExitActivity screen never host the dialog or the toast.
     */
    private static boolean isValidHost(@Nullable Activity activity) {
        return activity != null
                && !activity.isFinishing()
                && !(activity instanceof ExitActivity);
    }

    @Override
    public void onActivityCreated(@NonNull Activity activity, @Nullable Bundle savedInstanceState) {
        // no-op
    }

    @Override
    public void onActivityStarted(@NonNull Activity activity) {
        // no-op
    }

    @Override
    public void onActivityResumed(@NonNull Activity activity) {
        // Resume checks availability directly and shows the dialog even when isOffline was already
        // true, because pause dismissed it. Coming back online here dismisses the dialog without a
        // toast.
        resumedActivity = activity;
        boolean available = isNetworkAvailable(activity);
        if (!available) {
            isOffline = true;
            showOfflineDialogIfNeeded();
        } else if (isOffline) {
            isOffline = false;
            dismissOfflineDialog();
        }
    }

    @Override
    public void onActivityPaused(@NonNull Activity activity) {
        // The guard keeps another activity recorded if the pause arrives for a different one. The
        // dialog is dismissed on every pause regardless.
        if (resumedActivity == activity) {
            resumedActivity = null;
        }
        dismissOfflineDialog();
    }

    @Override
    public void onActivityStopped(@NonNull Activity activity) {
        // no-op
    }

    @Override
    public void onActivitySaveInstanceState(@NonNull Activity activity, @NonNull Bundle outState) {
        // no-op
    }

    @Override
    public void onActivityDestroyed(@NonNull Activity activity) {
        // Only a dialog built on the activity being destroyed is dismissed here.
        if (offlineDialog != null && offlineDialog.getContext() == activity) {
            dismissOfflineDialog();
        }
    }
}
