/*
 * Robolectric tests that send the device's battery and connectivity broadcasts to the activity and
 * check, in order, which calls the engine was told. They also check that the battery-optimisation
 * bridge reads the power manager's exemption and opens the system settings screen. Each test takes
 * the activity from TestSession, registers the listener under test with Init, and clears
 * Engine.calls just before acting, so calls made earlier are not counted.
 */
package com.zalvovan.revolutionthm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.os.PowerManager;
import android.provider.Settings;

import com.epicgames.ue4.GameActivity;
import com.epicgames.ue4.engine.Engine;
import com.zalvovan.TestSession;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;

/** Battery and connectivity broadcasts reach the engine; the battery optimisation calls. */
@RunWith(RobolectricTestRunner.class)
public class DeviceEventsTest {

    @Test
    public void batteryAndConnectivityChangesReachTheEngine() {
        GameActivity activity = TestSession.activity();
        UxBatteryEventListener.Init(activity);
        UxNetworkEventManager.Init(activity);
        // Wi-Fi is set as the active network before the broadcast so the receiver has something to
        // report; in the expected calls Wi-Fi arrives as 1.
        shadowOf(activity.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // Cleared after both Init calls, so anything they tell the engine while registering is
        // left out of the expectation.
        Engine.calls.clear();

        // Level 37 of scale 50 gives 37 / 50 * 100 = 74.0 percent, and the charging status
        // constant, 2, is passed on as the first argument.
        activity.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 37).putExtra(BatteryManager.EXTRA_SCALE, 50)
                .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING));
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Broadcast receivers run on the main looper, so nothing reaches the engine until it is
        // idled; both calls then arrive in the order they were sent.
        ShadowLooper.idleMainLooper();

        assertEquals(List.of("OnBatteryChanged(2, 74.0)", "OnNetworkChanged(1)"), Engine.calls);
    }

    @Test
    public void noConnectivityOrAnUnavailableNetworkIsMinusOne() {
        GameActivity activity = TestSession.activity();
        UxNetworkEventManager.Init(activity);
        ConnectivityManager connectivity = activity.getSystemService(ConnectivityManager.class);
        Engine.calls.clear();

        // A connected mobile network gives 0 when the broadcast doesn't flag no connectivity; the
        // same network with the no-connectivity extra set to true gives -1, so the extra wins over
        // the active network.
        shadowOf(connectivity).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        connectivityChanged(activity, false);
        connectivityChanged(activity, true);
        // A disconnected network as the active one gives -1 even without the extra.
        shadowOf(connectivity).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, false, NetworkInfo.State.DISCONNECTED));
        connectivityChanged(activity, false);
        // No active network at all also gives -1.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        connectivityChanged(activity, false);

        assertEquals(List.of("OnNetworkChanged(0)", "OnNetworkChanged(-1)", "OnNetworkChanged(-1)", "OnNetworkChanged(-1)"), Engine.calls);
    }

    /** The broadcast the device sends when connectivity changes, delivered. */
    private static void connectivityChanged(GameActivity activity, boolean noConnectivity) {
        // Idling after each broadcast keeps exactly one engine call per broadcast, in order.
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, noConnectivity));
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void batteryOptimisationIsAskedOfTheDeviceAndItsSettingsOpened() {
        GameActivity activity = TestSession.activity();
        BackgroundDownload.Create(activity);

        // The power manager starts with the package not exempted, so this is false until the
        // package is marked as ignoring optimisations.
        assertFalse(BackgroundDownload.IsIgnoringBatteryOptimizations());
        shadowOf((PowerManager) activity.getSystemService(Context.POWER_SERVICE)).setIgnoringBatteryOptimizations(activity.getPackageName(), true);
        assertTrue(BackgroundDownload.IsIgnoringBatteryOptimizations());

        BackgroundDownload.ActionIgnoreBatteryOptimizationSettings();
        // The settings intent is read from the activity that Create was given, so the bridge
        // starts it from that activity.
        assertEquals(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
    }
}
