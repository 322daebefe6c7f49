package com.zalvovan.push;

import static org.junit.Assert.fail;

import com.google.firebase.iid.FirebaseInstanceId;
import com.zalvovan.TestSession;
import com.zalvovan.base.PlatformDetails;
import com.zalvovan.pushnotification.impl.PushNotificationInitProvider;
import com.zalvovan.pushnotification.remote.NMFcmListenerService;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

/**
 * What the host does for the push tests that Robolectric does not: it starts the app's push
 * provider as Android does at process start, points the gateway at the stand-in server, and hands
 * FCM's token to the FCM service.
 */
public final class PushHost {
    private PushHost() {
    }

    /**
     * A new process of the app: the provider registers the click receiver again (its guard is
     * per process) and the gateway requests go to the stand-in server.
     */
    public static void start() {
        PlatformDetails.INSTANCE.setGateWayUrlForTest$revolutionthm(TestSession.server.baseUrl() + "/authUrl");
        try {
            Class<?> clickReceiver = Class.forName("com.zalvovan.pushnotification.remote.NotificationClickReceiver");
            Field receiver = clickReceiver.getDeclaredField("receiver");
            receiver.setAccessible(true);
            receiver.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        Robolectric.setupContentProvider(PushNotificationInitProvider.class);
    }

    /** The device's FCM token, as Google Play services gives it. */
    static String token() {
        return FirebaseInstanceId.getInstance().getInstanceId().getResult().getToken();
    }

    /** FCM hands the device's token to the app's FCM service, as it does after install. */
    public static void newToken() {
        Robolectric.buildService(NMFcmListenerService.class).create().get().onNewToken(token());
    }

    /** Runs the main looper until the condition holds, for up to 10 s. */
    static void awaitTrue(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            ShadowLooper.idleMainLooper();
            if (System.currentTimeMillis() > end) {
                fail("not true within 10 s");
            }
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
