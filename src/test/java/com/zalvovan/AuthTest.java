/*
 * Drives Auth against the server TestSession runs. One credential goes from LINK_CURRENT_PLAYER to
 * PRESERVE_CURRENT_PLAYER once linked, and under a second device key it gives LOAD_EXIST_PLAYER
 * for the owner, whom loadWithCredential then restores. Each call's callback result is collected
 * in an AtomicReference and waited for with TestSession.await. The other tests check that a
 * credential with an empty map is refused by the server, and that a blank user id is refused
 * before any channel-key request is sent.
 */
package com.zalvovan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.epicgames.ue4.GameActivity;
import com.zalvovan.auth.Auth;
import com.zalvovan.auth.AuthDataManager;
import com.zalvovan.auth.Credential;
import com.zalvovan.auth.LinkedState;
import com.zalvovan.storage.SessionDataManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Auth: the linked state the server keeps for a channel credential, link and load. */
@RunWith(RobolectricTestRunner.class)
public class AuthTest {

    /**
     * A signed-in session, its player and device key also where AuthDataManager reads them: in the
     * app they are one preferences file, but the session core holds its preferences object
     * statically while Robolectric gives each test new preferences.
     */
    private static GameActivity signedIn() {
        GameActivity activity = TestSession.signedIn();
        AuthDataManager.INSTANCE.setPlayerID(activity, Session.getInstance().getPlayerID());
        AuthDataManager.INSTANCE.setDeviceKey(activity, com.zalvovan.core.SessionImpl.getInstance().getDeviceKey());
        return activity;
    }

    /**
     * Returns the linked state and puts the player the server reports, or null, into player, so
     * callers read both from one fetch.
     */
    private static LinkedState fetch(GameActivity activity, Credential credential, AtomicReference<String> player) {
        AtomicReference<LinkedState> state = new AtomicReference<>();
        new Auth().fetchLinkedStateWithCredential(activity, credential, (result, linkedState, fetched) -> {
            // Set before state, which the wait watches, so player is in place when fetch returns.
            player.set(fetched == null ? null : fetched.getPlayerID());
            state.set(linkedState);
        });
        return TestSession.await(state);
    }

    @Test
    public void aLinkedCredentialIsKeptAndAnotherDeviceLoadsItsPlayer() {
        GameActivity activity = signedIn();
        String owner = Session.getInstance().getPlayerID();
        // The user id is built from the player id, so it differs for each signed-in player.
        String userID = "line-" + owner;
        Credential credential = new Credential(30, "lineKey", userID, Map.of("lineUserId", userID));
        AtomicReference<String> player = new AtomicReference<>();

        assertEquals(LinkedState.LINK_CURRENT_PLAYER, fetch(activity, credential, player));
        AtomicReference<Result> linked = new AtomicReference<>();
        new Auth().linkWithCredential(activity, credential, linked::set);
        assertTrue(String.valueOf(TestSession.await(linked)), linked.get().isSuccess());
        // Once linked, the same credential reports that it belongs to this player.
        assertEquals(LinkedState.PRESERVE_CURRENT_PLAYER, fetch(activity, credential, player));

        // A new device key and a session reset make the next sign-in come from another device,
        // where the credential belongs to a player other than the current one.
        SessionDataManager.setDeviceKey(activity, "second device of " + owner);
        Session.getInstance().resetSession();
        // Called again so the new session's player and device key are copied where AuthDataManager
        // reads them.
        signedIn();
        assertEquals(LinkedState.LOAD_EXIST_PLAYER, fetch(activity, credential, player));
        // The player fetch reports is the first device's owner.
        assertEquals(owner, player.get());

        AtomicReference<Result> loaded = new AtomicReference<>();
        new Auth().loadWithCredential(activity, credential, loaded::set);
        assertTrue(String.valueOf(TestSession.await(loaded)), loaded.get().isSuccess());
        // Loading stores the owner as the player, after which the credential reports it is current
        // again.
        assertEquals(owner, AuthDataManager.INSTANCE.getPlayerID(activity));
        assertEquals(LinkedState.PRESERVE_CURRENT_PLAYER, fetch(activity, credential, player));
    }

    @Test
    public void aCredentialThatNamesNoAccountIsRefused() {
        GameActivity activity = signedIn();
        // An empty map gives the server no account, and the refusal shows as detail code 400.
        Credential credential = new Credential(31, "kakaoKey", "kakao-1", Map.of());

        AtomicReference<Result> linked = new AtomicReference<>();
        new Auth().linkWithCredential(activity, credential, linked::set);

        assertEquals(400, TestSession.await(linked).getDetailCode());
    }

    @Test
    public void aCredentialWithoutUserIsRefusedBeforeAnyRequest() {
        GameActivity activity = signedIn();
        // The request count before the call marks where this test's own requests start in the
        // server's shared list.
        int requests = TestSession.server.requests.size();

        AtomicReference<Result> loaded = new AtomicReference<>();
        // A user id of a single space counts as missing.
        new Auth().loadWithCredential(activity, new Credential(30, "lineKey", " ", Map.of()), loaded::set);

        assertEquals(-2003103, TestSession.await(loaded).getDetailCode());
        List<String> sent = new ArrayList<>(TestSession.server.requests);
        // Only requests sent after the call are checked; none of them may reach a /channelKeys/
        // path.
        for (String request : sent.subList(requests, sent.size())) {
            assertFalse(request, request.contains("/channelKeys/"));
        }
    }
}
