/*
 * Sets up one SDK session that all the Robolectric tests share, talking to a local StandInServer.
 * The static initialiser starts the server and makes HTTPS connections trust its certificate
 * before any test runs. started() points the SDK's URLs at the server, prepares the process as a
 * device would and builds GameActivity; activity(), created() and signedIn() each build on the one
 * before, in that order. await() and until() drive the main looper, because the SDK posts its
 * callbacks there and they would never run while the test thread only waited.
 */
package com.zalvovan;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;

import androidx.startup.InitializationProvider;

import com.epicgames.ue4.GameActivity;
import com.facebook.internal.FacebookInitProvider;
import com.google.android.gms.common.api.Status;
import com.zalvovan.base.PlatformDetails;
import com.zalvovan.core.ActivityManager;
import com.zalvovan.core.SessionImpl;
import com.zalvovan.core.SessionStatus;
import com.zalvovan.revolutionthm.ZalvovanS;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import server.StandInServer;

/**
 * The stand-in server, started once, and the session that the tests share: the SDK keeps its
 * session in static state, so it is created once per run, from a started GameActivity.
 */
public final class TestSession {
    /**
     * Started when the class loads, so every test in the run shares one server and the requests
     * and logs it records.
     */
    public static final StandInServer server = StandInServer.start();

    static {
        // The device trusts the maker's servers' certificate, as the stand-in's here.
        try {
            // An empty PKCS12 store, loaded with a null stream and password, is given only the
            // server's certificate, so the trust managers built from it accept that certificate
            // alone; new HttpsURLConnection instances use the resulting factory unless they are
            // given their own.
            KeyStore trusted = KeyStore.getInstance("PKCS12");
            trusted.load(null, null);
            trusted.setCertificateEntry("stand-in", StandInServer.keyStore().getCertificate(StandInServer.CERTIFICATE_ALIAS));
            TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            trust.init(trusted);
            SSLContext tls = SSLContext.getInstance("TLS");
            tls.init(null, trust.getTrustManagers(), null);
            HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());
        } catch (IOException | GeneralSecurityException e) {
            // A failure here fails class initialisation, so every test that touches TestSession
            // errors out instead of running against a server it cannot reach.
            throw new IllegalStateException(e);
        }
    }

    private TestSession() {
    }

    /** A started GameActivity that the SDK uses as its current activity. */
    public static GameActivity activity() {
        // Each call builds and starts a fresh GameActivity, and registering it with
        // ActivityManager makes it the current activity for the SDK.
        GameActivity activity = started().get();
        ActivityManager.getInstance().setActivity(activity);
        return activity;
    }

    /**
     * The game started as the host starts it: GameActivity created and resumed, which creates the
     * session through the bridge, against the stand-in server.
     */
    public static ActivityController<GameActivity> started() {
        // The URLs must be set before setup() below, because creating and resuming GameActivity
        // already makes the GMC2 request.
        Configuration.setGMC2Url(server.gmc2Url());
        // The mobile auth gateway is the stand-in too, through the setting PlatformDetails keeps for tests.
        PlatformDetails.INSTANCE.setGateWayUrlForTest$revolutionthm(server.baseUrl() + "/authUrl");
        // The normal permissions that the manifest asks for, granted at install as on a device.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.INTERNET,
                Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.WAKE_LOCK, Manifest.permission.VIBRATE);
        // A device names the app's process after its package (Robolectric leaves it unset): WorkManager
        // runs work in that process only.
        RuntimeEnvironment.getApplication().getApplicationInfo().processName = RuntimeEnvironment.getApplication().getPackageName();
        // Android runs the manifest's providers at process start (Robolectric only when asked): the
        // Facebook SDK's and androidx.startup's (which initialises WorkManager) run before the game starts.
        Robolectric.setupContentProvider(FacebookInitProvider.class, "com.zalvovan.revolutionthm.FacebookInitProvider");
        Robolectric.setupContentProvider(InitializationProvider.class, "com.zalvovan.revolutionthm.androidx-startup");
        // setup() takes the activity through create, start, post-create, resume and visible, and
        // that is the start that creates the session through the bridge.
        ActivityController<GameActivity> game = Robolectric.buildActivity(GameActivity.class).setup();
        // The start's Google auto sign-in opened Google's sign-in screen: the player closes it,
        // and Play services answers the cancel to the game's activity, which hands it to the bridge.
        ZalvovanS.OnActivityResult(9001, Activity.RESULT_CANCELED, new Intent().putExtra("googleSignInStatus", new Status(12501)));
        // The controller is returned so callers can drive further lifecycle steps; activity()
        // keeps only the activity it holds.
        return game;
    }

    /** Creates the session (or finds it created) with gmc2Url pointing at the stand-in server. */
    public static GameActivity created() {
        GameActivity activity = activity();
        // The GMC2 request that the start made is answered first: a create meanwhile is refused.
        until(() -> SessionImpl.getInstance().getStatus() != SessionStatus.INITIALIZING);
        // The callback may run on the main looper after createSession returns, so the result is
        // caught in a reference and await() pumps the looper until it is set.
        AtomicReference<Result> result = new AtomicReference<>();
        Session.createSession(activity, result::set);
        // The message is the Result as text, so a failed create shows why; the second await()
        // returns at once because the reference is already set.
        assertTrue(String.valueOf(await(result)), await(result).isSuccess());
        return activity;
    }

    /** Creates the session and signs in. */
    public static GameActivity signedIn() {
        GameActivity activity = created();
        AtomicReference<Result> result = new AtomicReference<>();
        // Sign-in relies on the session that created() left behind, and collects its answer with
        // the same reference-and-await pattern.
        Session.getInstance().signIn(result::set);
        assertTrue(String.valueOf(await(result)), await(result).isSuccess());
        return activity;
    }

    /** Runs the main looper until the reference is set by a callback, for up to 30 s. */
    public static <T> T await(AtomicReference<T> reference) {
        // Null is the "not yet" signal, so a callback that delivers null is never seen and the
        // wait ends in the 30 s failure.
        until(() -> reference.get() != null);
        return reference.get();
    }

    /** Runs the main looper until the condition holds, for up to 30 s. */
    public static void until(BooleanSupplier condition) {
        // The deadline is real time; the condition is checked before any looper work, so one that
        // already holds returns at once, and one that never holds fails after about 30 s of
        // polling.
        long end = System.currentTimeMillis() + 30_000;
        while (!condition.getAsBoolean()) {
            // Runs the callbacks posted to the main looper on the test thread; without this,
            // results delivered through the looper would never arrive.
            ShadowLooper.idleMainLooper();
            if (System.currentTimeMillis() > end) {
                fail("no answer within 30 s");
            }
            try {
                // The short sleep lets other threads make progress between looper passes instead
                // of spinning.
                Thread.sleep(5);
            } catch (InterruptedException e) {
                // An interrupt becomes a test failure rather than being swallowed while the wait
                // carries on.
                throw new AssertionError(e);
            }
        }
    }
}
