/*
 * Drives the session through the local server reached via TestSession: creating the session with
 * the server's constants, signing in and resetting, issuing OTPs and using one from another device
 * key, refreshing the token on pause, and world, cipher and logging settings.
 * TestSession.created() and signedIn() put the shared Session/SessionImpl instance into a known
 * state. Each test then calls the session with callbacks that fill an AtomicReference, which
 * TestSession.await reads. The test that changes the zone sets it back to real in a finally block
 * and calls created() again. One test bypasses the session and runs Volley's RequestQueue directly
 * to see how ZalvovanRequest parses deflated bodies.
 */
package com.zalvovan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.NoCache;
import com.epicgames.ue4.GameActivity;
import com.zalvovan.core.SessionImpl;
import com.zalvovan.network.ZalvovanRequest;
import com.zalvovan.storage.SessionDataManager;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicReference;
import java.util.zip.Deflater;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import server.StandInServer;

/** The session created, signed in, its OTPs, world, ciphers and settings. */
@RunWith(RobolectricTestRunner.class)
public class SessionTest {

    @Test
    public void createSessionTakesTheServersConstantsAndThenSaysItIsCreated() {
        // created() leaves a session that already holds the server's constants, so the key
        // "authUrl" resolves to the server's base URL with that path appended.
        GameActivity activity = TestSession.created();

        assertEquals(TestSession.server.baseUrl() + "/authUrl", SessionImpl.getInstance().getUrl("authUrl"));
        AtomicReference<Result> again = new AtomicReference<>();
        // A second createSession on a session that is already created must still report success
        // through its callback.
        Session.createSession(activity, again::set);
        assertTrue(TestSession.await(again).isSuccess());
        assertNotNull(Session.getInstance());
    }

    @Test
    public void createSessionFailsWhileTheServerIsDownAndRetriesLater() {
        TestSession.activity();
        // A server that is started and then stopped gives a URL on which nothing answers, so the
        // constants request below fails.
        StandInServer down = StandInServer.start();
        down.stop();
        Configuration.setGMC2Url(down.gmc2Url());
        // Another zone has no constants kept from an earlier run.
        Configuration.setZone("dev");
        try {
            AtomicReference<Result> result = new AtomicReference<>();
            // The result is not awaited here, so the sign-in below is made while this request is
            // still in flight.
            SessionImpl.getInstance().requestGmc2(result::set);
            // A sign-in made while the constants are on their way waits for them, and fails with them.
            AtomicReference<Result> waiting = new AtomicReference<>();
            SessionImpl.getInstance().signIn(waiting::set, false);

            assertFalse(TestSession.await(result).isSuccess());
            assertEquals(-101001, TestSession.await(waiting).getDetailCode());
            // A sign-in made after the failure carries the same detail code as the one that waited
            // for the constants.
            AtomicReference<Result> signIn = new AtomicReference<>();
            SessionImpl.getInstance().signIn(signIn::set, false);
            assertEquals(-101001, TestSession.await(signIn).getDetailCode());
        } finally {
            Configuration.setZone("real");
        }
        // Rebuilds the created state on the real zone after the failed attempts.
        TestSession.created();
    }

    @Test
    public void signInGivesThePlayerAndTokenTheServerIssued() {
        TestSession.signedIn();
        Session session = Session.getInstance();

        // The session's token must equal the access token the server recorded for that player.
        assertEquals(TestSession.server.accessTokenOf(session.getPlayerID()), session.getGameToken());
        String playerID = session.getPlayerID();
        // resetSession drops the token, and the next sign-in yields a different player ID, so a
        // reset also forgets the player.
        session.resetSession();
        assertNull(session.getGameToken());
        TestSession.signedIn();
        assertNotEquals(playerID, session.getPlayerID());
    }

    @Test
    public void anOtpCopiesThePlayerToAnotherDevice() {
        TestSession.signedIn();
        Session session = Session.getInstance();
        String owner = session.getPlayerID();
        AtomicReference<String> otp = new AtomicReference<>();
        // A failure still sets the reference, with text that starts with "failed: " and carries
        // the result, so the length check fails instead of passing.
        session.issueOTP((result, OTP, histories) -> otp.set(result.isSuccess() ? OTP : "failed: " + result));
        assertEquals(8, TestSession.await(otp).length());

        AtomicReference<Session.OTPInfo> info = new AtomicReference<>();
        session.requestOTPInfo(otp.get(), (result, OTPInfo, input) -> info.set(OTPInfo));
        assertEquals(owner, TestSession.await(info).getPlayerID());

        // A new device key plus a reset makes the next sign-in produce a different player, who
        // then takes the owner's ID through the OTP.
        SessionDataManager.setDeviceKey(TestSession.activity(), "another device");
        session.resetSession();
        TestSession.signedIn();
        assertNotEquals(owner, session.getPlayerID());
        AtomicReference<Result> copied = new AtomicReference<>();
        session.copyPlayerIDWithOTP(otp.get(), (result, input) -> copied.set(result));
        assertTrue(String.valueOf(TestSession.await(copied)), copied.get().isSuccess());
        assertEquals(owner, session.getPlayerID());

        AtomicReference<Result> reused = new AtomicReference<>();
        // The fixed code given here must not copy any player.
        session.copyPlayerIDWithOTP("00000000", (result, input) -> reused.set(result));
        assertFalse(TestSession.await(reused).isSuccess());
    }

    @Test
    public void theGameTokenStaysGoodAfterThePauseOfTheGame() {
        TestSession.signedIn();
        ActivityController<GameActivity> game = TestSession.started();
        // Counts the requests already recorded, so the wait below only looks at requests made
        // after the pause.
        int before = TestSession.server.requests.size();
        // Prefix of this player's token refresh as the server records it: method, a space, then
        // the path.
        String refresh = "PUT /authUrl/mobileauth/v2/players/" + Session.getInstance().getPlayerID() + "/";

        // The pause refreshes the token in the background: the refresh is awaited.
        game.pause();
        TestSession.until(() -> TestSession.server.requests.stream().skip(before).anyMatch(request -> request.startsWith(refresh)));
        game.resume();

        AtomicReference<Result> issued = new AtomicReference<>();
        Session.getInstance().issueOTP((result, OTP, histories) -> issued.set(result));
        // After the resume, the OTP issue is expected to succeed with the token as it stands after
        // the refresh.
        assertTrue(String.valueOf(TestSession.await(issued)), issued.get().isSuccess());
    }

    /**
     * The timeout bounds the waits on Volley's background dispatcher threads.
     */
    @Test(timeout = 60_000)
    public void aDeflatedAnswerCutShortIsAParseErrorAndAnEmptyOneIsEmpty() {
        // With nowrap true, Deflater writes raw deflate with no zlib header or checksum; here that
        // is the body sent under "Content-Encoding: deflate".
        Deflater deflater = new Deflater(Deflater.DEFAULT_COMPRESSION, true);
        deflater.setInput("player data".getBytes(StandardCharsets.UTF_8));
        deflater.finish();
        // 64 bytes is more than enough for the compressed form of this short text; size is the
        // count actually written.
        byte[] whole = new byte[64];
        int size = deflater.deflate(whole);
        // Volley's dispatchers parse what the network answered: here a cut body and a whole empty one.
        RequestQueue queue = new RequestQueue(new NoCache(), request -> new NetworkResponse(
                request.getUrl().endsWith("/empty") ? new byte[] {3, 0} : Arrays.copyOf(whole, size - 2),
                Collections.singletonMap("Content-Encoding", "deflate")));
        queue.start();
        AtomicReference<Object> empty = new AtomicReference<>();
        AtomicReference<Object> cut = new AtomicReference<>();
        // The same reference takes both the success and the error callback, so it holds whichever
        // comes: the parsed String or the Volley error.
        queue.add(new ZalvovanRequest(Request.Method.GET, "http://127.0.0.1/empty", null, null, empty::set, empty::set));
        queue.add(new ZalvovanRequest(Request.Method.GET, "http://127.0.0.1/cut", null, null, cut::set, cut::set));

        assertEquals("", TestSession.await(empty));
        assertTrue(String.valueOf(TestSession.await(cut)), cut.get() instanceof ParseError);
        // Stops the dispatcher threads that queue.start() began.
        queue.stop();
    }

    @Test
    public void worldCiphersAndSettingsFollowTheSession() {
        TestSession.signedIn();
        Session session = Session.getInstance();
        Configuration.setUseLog(true);
        // The session is on the real zone, where setUseLog(true) has no effect.
        assertFalse("the real zone keeps logging off", Configuration.getUseLog());

        session.setWorld("world 7");
        assertEquals("world 7", session.getWorld());
        session.removeWorld();
        assertNull(session.getWorld());
        // Every cipher type must round-trip the same text; the type's value labels the assertion
        // if it fails.
        for (CipherType type : CipherType.values()) {
            Cipher cipher = session.getCipherData(type);
            assertEquals(type.getValue(), "player data", cipher.decrypt(cipher.encrypt("player data")));
        }
    }
}
