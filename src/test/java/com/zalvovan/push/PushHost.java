/*
 * Helpers shared by the push tests, all static. start resets per-process state and installs
 * PushNotificationInitProvider before each test. token reads the FCM token, and newToken and
 * message build the intents FCM would deliver. deliver resolves the app's messaging service, runs
 * its handleIntent on a separate thread, joins that thread and then drains the main looper, so
 * whatever the service posted has run when the call returns. awaitTrue polls a condition while it
 * drains the looper.
 */
package com.zalvovan.push;

import static org.junit.Assert.fail;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.zalvovan.TestSession;
import com.zalvovan.base.PlatformDetails;
import com.zalvovan.pushnotification.impl.PushNotificationInitProvider;

import java.lang.reflect.Field;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * What the host does for the push tests that Robolectric does not: it starts the app's push
 * provider as Android does at process start, points the gateway at the stand-in server, and hands
 * FCM's events (the token, messages) to the service that the device picks for them.
 */
public final class PushHost {
    private PushHost() {
    }

    /**
     * A new process of the app: the provider registers the click receiver again (its guard is
     * per process) and the gateway requests go to the stand-in server.
     */
    public static void start() {
        // Gateway requests go to the server's "/authUrl" path, which is where the tests count
        // device POSTs.
        PlatformDetails.INSTANCE.setGateWayUrlForTest$revolutionthm(TestSession.server.baseUrl() + "/authUrl");
        try {
            // The receiver's static "receiver" field is set to null through reflection, so the
            // provider set up below registers the receiver again; any reflection failure becomes
            // an AssertionError.
            Class<?> clickReceiver = Class.forName("com.zalvovan.pushnotification.remote.NotificationClickReceiver");
            Field receiver = clickReceiver.getDeclaredField("receiver");
            receiver.setAccessible(true);
            receiver.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        // setupContentProvider creates the provider and calls its onCreate, as Android does at
        // process start.
        Robolectric.setupContentProvider(PushNotificationInitProvider.class);
    }

    /** The device's FCM token, as Google Play services gives it. */
    static String token() {
        return FirebaseInstanceId.getInstance().getInstanceId().getResult().getToken();
    }

    /** FCM hands the device's token to the app's FCM service, as it does after install. */
    public static void newToken() {
        deliver(new Intent("com.google.firebase.messaging.NEW_TOKEN").putExtra("token", token()));
    }

    /** An FCM message with these data keys and values, as Google Play services delivers it. */
    public static void message(String... keysAndValues) {
        // Each message gets a random message id, so no two deliveries look like the same message.
        Intent message = new Intent("com.google.android.c2dm.intent.RECEIVE")
                .putExtra("from", "fcm-sender").putExtra("google.message_id", "0:" + UUID.randomUUID());
        // The arguments are read as key and value pairs; an odd count makes the last key's value
        // index run past the array.
        for (int i = 0; i < keysAndValues.length; i += 2) {
            message.putExtra(keysAndValues[i], keysAndValues[i + 1]);
        }
        deliver(message);
    }

    /**
     * FCM starts the service that the package manager resolves for MESSAGING_EVENT in the app,
     * which handles the event on its own thread.
     */
    private static void deliver(Intent event) {
        Context app = RuntimeEnvironment.getApplication();
        // The package manager picks the service that declares MESSAGING_EVENT in this app; if none
        // does, picked is null and the next line fails.
        ResolveInfo picked = app.getPackageManager().resolveService(
                new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(app.getPackageName()), 0);
        try {
            Class<? extends Service> type = Class.forName(picked.serviceInfo.name).asSubclass(Service.class);
            FirebaseMessagingService service = (FirebaseMessagingService) Robolectric.buildService(type).create().get();
            // handleIntent runs off the main thread, and join waits for it to end before the
            // looper is drained.
            Thread worker = new Thread(() -> service.handleIntent(event));
            worker.start();
            worker.join();
        } catch (ReflectiveOperationException | InterruptedException e) {
            throw new AssertionError(e);
        }
        // Runs what the service posted to the main looper, such as showing the notification.
        ShadowLooper.idleMainLooper();
    }

    /** Runs the main looper until the condition holds, for up to 10 s. */
    static void awaitTrue(BooleanSupplier condition) {
        // The condition is checked before each pass, so one that is already true returns at once;
        // otherwise the loop fails once 10 s of real time have passed.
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
