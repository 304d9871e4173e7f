/*
 * Robolectric tests of the offline dialog shown by NetworkStatusMonitor. setUp clears the
 * monitor's static instance field and reruns the Application's onCreate. The network helper sets
 * or clears the active network info, calls every registered callback's onAvailable or onLost, then
 * idles the main looper. The tests check that losing the network shows a non-cancelable dialog
 * whose context unwraps to the current screen, and that its return hides the dialog and shows a
 * toast. They also check that a screen opened while offline gets a dialog of its own.
 */
package com.example.tarbiatbadani;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.os.Looper;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class NetworkStatusMonitorTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);

    @Before
    public void setUp() throws Exception {
        TestSupport.online();
        // The monitor is a process-wide singleton, which an earlier test of this JVM may have bound to
        // its own Application; start it as a new process would, from this test's Application.
        Field instance = NetworkStatusMonitor.class.getDeclaredField("instance");
        instance.setAccessible(true);
        // The field is cleared first so that the onCreate call after it builds the monitor again
        // against this test's Application.
        instance.set(null, null);
        app.onCreate();
    }

    /** Changes the device's network and tells the registered callbacks, as the system does. */
    private void network(boolean up, NetworkInfo info, Network network) {
        // Null active network info reads as offline; going up restores the info captured while
        // online.
        shadowOf(cm).setActiveNetworkInfo(up ? info : null);
        if (up) TestSupport.online();
        // The callbacks are invoked directly on each registered callback with the network captured
        // by the test.
        for (ConnectivityManager.NetworkCallback callback : shadowOf(cm).getNetworkCallbacks()) {
            if (up) callback.onAvailable(network); else callback.onLost(network);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void assertOfflineDialogOver(Activity screen) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(screen.getString(R.string.network_offline_message),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        Context context = dialog.getContext();
        while (context != screen && context instanceof ContextWrapper) context = ((ContextWrapper) context).getBaseContext();
        assertSame(screen, context);
    }

    @Test
    public void offlineDialogCoversTheCurrentScreenAndTheReturnIsAnnounced() {
        StepStatsActivity stats = Robolectric.buildActivity(StepStatsActivity.class).setup().get();
        assertEquals(0, ShadowDialog.getShownDialogs().size());
        // Captured while still online so the same info and network can be restored when the test
        // brings the network back.
        NetworkInfo info = cm.getActiveNetworkInfo();
        Network network = cm.getActiveNetwork();

        network(false, info, network);
        assertOfflineDialogOver(stats);
        // Non-cancelable, so Back cannot dismiss it while the device is offline.
        assertFalse(shadowOf(ShadowDialog.getLatestDialog()).isCancelable());

        network(true, info, network);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(app.getString(R.string.network_restored), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void whileOfflineTheNextScreenGetsTheDialogToo() {
        ActivityController<StepStatsActivity> first = Robolectric.buildActivity(StepStatsActivity.class).setup();
        network(false, cm.getActiveNetworkInfo(), cm.getActiveNetwork());
        Dialog onFirst = ShadowDialog.getLatestDialog();

        // Pausing the first screen hides its dialog; the second screen's setup must then show a
        // new one over itself.
        first.pause();
        assertFalse(onFirst.isShowing());
        StepStatsActivity second = Robolectric.buildActivity(StepStatsActivity.class).setup().get();
        assertNotSame(onFirst, ShadowDialog.getLatestDialog());
        assertOfflineDialogOver(second);
    }
}
