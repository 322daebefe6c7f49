package com.zalvovan;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import com.epicgames.ue4.GameActivity;
import com.zalvovan.base.PlatformDetails;
import com.zalvovan.core.ActivityManager;

import java.util.concurrent.atomic.AtomicReference;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

import server.StandInServer;

/**
 * The stand-in server, started once, and the session that the tests share: the SDK keeps its
 * session in static state, so it is created once per run, from a started GameActivity.
 */
public final class TestSession {
    public static final StandInServer server = StandInServer.start();

    private TestSession() {
    }

    /** A started GameActivity that the SDK uses as its current activity. */
    public static GameActivity activity() {
        GameActivity activity = Robolectric.buildActivity(GameActivity.class).setup().get();
        // The normal permissions that the manifest asks for, granted at install as on a device.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.INTERNET,
                Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.WAKE_LOCK, Manifest.permission.VIBRATE);
        ActivityManager.getInstance().setActivity(activity);
        return activity;
    }

    /** Creates the session (or finds it created) with gmc2Url pointing at the stand-in server. */
    public static GameActivity created() {
        Configuration.setGMC2Url(server.gmc2Url());
        // The mobile auth gateway is the stand-in too, through the setting PlatformDetails keeps for tests.
        PlatformDetails.INSTANCE.setGateWayUrlForTest$revolutionthm(server.baseUrl() + "/authUrl");
        GameActivity activity = activity();
        AtomicReference<Result> result = new AtomicReference<>();
        Session.createSession(activity, result::set);
        assertTrue(String.valueOf(await(result)), await(result).isSuccess());
        return activity;
    }

    /** Creates the session and signs in. */
    public static GameActivity signedIn() {
        GameActivity activity = created();
        AtomicReference<Result> result = new AtomicReference<>();
        Session.getInstance().signIn(result::set);
        assertTrue(String.valueOf(await(result)), await(result).isSuccess());
        return activity;
    }

    /** Runs the main looper until the reference is set by a callback, for up to 30 s. */
    public static <T> T await(AtomicReference<T> reference) {
        long end = System.currentTimeMillis() + 30_000;
        while (reference.get() == null) {
            ShadowLooper.idleMainLooper();
            if (System.currentTimeMillis() > end) {
                fail("no answer within 30 s");
            }
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        return reference.get();
    }
}
