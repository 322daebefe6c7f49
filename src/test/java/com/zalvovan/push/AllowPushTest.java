/*
 * Tests the player's push allow flags through PushNotification.INSTANCE. The helpers register, set
 * and get wrap the callback calls: each callback stores its result in an AtomicReference and
 * returns Unit.INSTANCE as the Kotlin function type needs, and TestSession.await blocks until the
 * result is there. PushHost.start runs before each test to set up the provider and gateway. The
 * tests cover a round trip of the flags, calls that must send no request, and calls that fail
 * without sign-in.
 */
package com.zalvovan.push;

import static com.zalvovan.pushnotification.PushNotification.AllowType.NONE;
import static com.zalvovan.pushnotification.PushNotification.AllowType.OFF;
import static com.zalvovan.pushnotification.PushNotification.AllowType.ON;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.epicgames.ue4.GameActivity;
import com.zalvovan.Push;
import com.zalvovan.Push.AllowPushNotification;
import com.zalvovan.Result;
import com.zalvovan.Session;
import com.zalvovan.TestSession;
import com.zalvovan.pushnotification.PushNotification;
import com.zalvovan.pushnotification.PushNotification.AllowTypes;

import java.util.concurrent.atomic.AtomicReference;

import kotlin.Pair;
import kotlin.Unit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The allow flags of push notifications, kept by the push server per player and world. */
@RunWith(RobolectricTestRunner.class)
public class AllowPushTest {

    @Before
    public void startHost() {
        PushHost.start();
    }

    private static Result register(GameActivity activity) {
        // The callback may run on another thread; the AtomicReference hands its Result over to the
        // test thread waiting in TestSession.await.
        AtomicReference<Result> registered = new AtomicReference<>();
        PushNotification.INSTANCE.registerForRemoteNotification(activity, result -> {
            registered.set(result);
            return Unit.INSTANCE;
        });
        return TestSession.await(registered);
    }

    private static Result set(GameActivity activity, AllowTypes allowTypes) {
        AtomicReference<Result> set = new AtomicReference<>();
        PushNotification.INSTANCE.setAllowPushNotification(activity, allowTypes, result -> {
            set.set(result);
            return Unit.INSTANCE;
        });
        return TestSession.await(set);
    }

    private static Pair<Result, AllowTypes> get(GameActivity activity) {
        AtomicReference<Pair<Result, AllowTypes>> got = new AtomicReference<>();
        PushNotification.INSTANCE.getAllowPushNotification(activity, (result, allowTypes) -> {
            got.set(new Pair<>(result, allowTypes));
            return Unit.INSTANCE;
        });
        return TestSession.await(got);
    }

    @Test
    public void theFlagsThePlayerSetsComeBackFromThePushServer() {
        GameActivity activity = TestSession.signedIn();
        assertTrue(register(activity).isSuccess());
        // Registering is expected to map the device's FCM token to the signed-in player on the
        // push server.
        assertEquals(Session.getInstance().getPlayerID(), TestSession.server.pushPlayerOf(PushHost.token()));

        assertTrue(set(activity, new AllowTypes(ON, OFF, ON)).isSuccess());
        Pair<Result, AllowTypes> got = get(activity);
        assertTrue(String.valueOf(got.getFirst()), got.getFirst().isSuccess());
        assertEquals(new AllowTypes(ON, OFF, ON), got.getSecond());

        // NONE keeps a flag as it is.
        assertTrue(set(activity, new AllowTypes(OFF, NONE, NONE)).isSuccess());
        // With OFF, NONE, NONE applied to ON, OFF, ON only the first flag changes, which gives
        // OFF, OFF, ON.
        assertEquals(new AllowTypes(OFF, OFF, ON), get(activity).getSecond());
    }

    @Test
    public void aDeviceThatNeverRegisteredAsksNothingAndAnEmptySetSendsNothing() {
        // Auto-registration is turned off before sign-in, so signing in never registers this
        // device's token.
        PushNotification.INSTANCE.disableAutoRegister(TestSession.activity());
        GameActivity activity = TestSession.signedIn();

        // The GET count is taken before and after the call to prove the failing get made no
        // request to the server.
        long allowGets = TestSession.server.requests.stream().filter(request -> request.startsWith("GET /pushUrl/v1/push/allow")).count();
        Pair<Result, AllowTypes> got = get(activity);
        assertFalse(got.getFirst().isSuccess());
        // The failure carries this exact detail code, and the flags come back as all NONE.
        assertEquals(-8903000 - 4, got.getFirst().getDetailCode());
        assertEquals(new AllowTypes(NONE, NONE, NONE), got.getSecond());
        assertEquals(allowGets, TestSession.server.requests.stream().filter(request -> request.startsWith("GET /pushUrl/v1/push/allow")).count());

        long devicePosts = TestSession.server.requests.stream().filter(request -> request.startsWith("POST /authUrl/push/v4/devices")).count();
        // Setting with no flags still succeeds, but sends no device POST and leaves no player
        // mapped to the token.
        assertTrue(set(activity, new AllowTypes()).isSuccess());
        assertEquals(devicePosts, TestSession.server.requests.stream().filter(request -> request.startsWith("POST /authUrl/push/v4/devices")).count());
        assertNull(TestSession.server.pushPlayerOf(PushHost.token()));
    }

    @Test
    public void withoutSignInOrAKeptTokenTheCallsFailBeforeAnyRequest() {
        GameActivity activity = TestSession.created();
        // The session is reset after the activity is created, so nothing is signed in when the
        // calls below run.
        Session.getInstance().resetSession();

        Pair<Result, AllowTypes> got = get(activity);
        assertEquals(-8903000 - 2, got.getFirst().getDetailCode());
        assertEquals(Result.SERVICE, set(activity, new AllowTypes(ON, ON, ON)).getCode());

        AtomicReference<Result> setJava = new AtomicReference<>();
        // The Java facade Push fails with a detail code of its own; a method reference stores the
        // Result.
        Push.setAllowPushNotification(AllowPushNotification.ON, AllowPushNotification.ON, AllowPushNotification.ON, setJava::set);
        assertEquals(-110001, TestSession.await(setJava).getDetailCode());

        AtomicReference<Result> worlds = new AtomicReference<>();
        Push.getWorldsAllowPushNotification((result, list) -> worlds.set(result));
        assertEquals(-113100, TestSession.await(worlds).getDetailCode());
    }
}
