/*
 * Runs the EveryZalvovan channel through Session against the server TestSession runs: logIn takes
 * the member cookies set by the login page, and connect waits for connectToChannel's result and
 * options. The main test connects a first player's member, moves to a second device key, and
 * checks that connecting then offers three options led by loading the owner's player. It then
 * checks that selecting that option restores the owner and that disconnecting clears the channel
 * id. Other tests read the member profile after connecting and expect an unknown channel name to
 * be refused.
 */
package com.zalvovan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.epicgames.ue4.GameActivity;
import com.zalvovan.everynetmarble.EveryZalvovanDataManager;
import com.zalvovan.storage.SessionDataManager;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Connect, select an option and disconnect through the EveryZalvovan channel plug-in. */
@RunWith(RobolectricTestRunner.class)
public class ChannelTest {

    /** Logs in on the stand-in member page, as the login screen does, and keeps its persistent token. */
    private static String logIn(GameActivity activity) throws IOException {
        // A plain GET, sent when the headers are first read.
        HttpURLConnection connection = (HttpURLConnection) new URL(TestSession.server.baseUrl() + "/loginUrl/login").openConnection();
        String userNumber = null;
        // The status-line entry has a null key, which fails equalsIgnoreCase and is skipped.
        for (Map.Entry<String, List<String>> header : connection.getHeaderFields().entrySet()) {
            if (!"Set-Cookie".equalsIgnoreCase(header.getKey())) {
                continue;
            }
            for (String cookie : header.getValue()) {
                // Each cookie is read as name=value; the persistent token is saved through
                // EveryZalvovanDataManager and the user number is returned.
                String[] pair = cookie.split("=");
                if (pair[0].equals("UserNumber")) {
                    userNumber = pair[1];
                } else if (pair[0].equals("PersistentToken")) {
                    EveryZalvovanDataManager.setPersistentToken(activity, pair[1]);
                }
            }
        }
        connection.disconnect();
        // null when the page set no UserNumber cookie.
        return userNumber;
    }

    private static Result connect(AtomicReference<List<Session.ChannelConnectOption>> options) {
        AtomicReference<Result> result = new AtomicReference<>();
        // Options are set before the result, so they are in place once the wait returns the
        // result.
        Session.getInstance().connectToChannel("EveryZalvovan", (connected, connectOptions) -> {
            options.set(connectOptions);
            result.set(connected);
        });
        return TestSession.await(result);
    }

    @Test
    public void aChannelAccountOfAnotherPlayerOffersToLoadIt() throws IOException {
        GameActivity activity = TestSession.signedIn();
        Session session = Session.getInstance();
        String owner = session.getPlayerID();
        String userNumber = logIn(activity);
        AtomicReference<List<Session.ChannelConnectOption>> options = new AtomicReference<>();

        // A first connect offers no options and records the logged-in member's user number as the
        // channel id.
        assertTrue(String.valueOf(connect(options)), options.get().isEmpty() && session.getChannelID("EveryZalvovan").equals(userNumber));

        SessionDataManager.setDeviceKey(activity, "second device of " + owner);
        // Read before the reset, so the wait below can tell when the new sign-in has replaced it.
        String persistentToken = EveryZalvovanDataManager.getPersistentToken(activity);
        session.resetSession();
        TestSession.signedIn();
        // The start signs the member in again with its persistent token, which the server replaces.
        TestSession.until(() -> !persistentToken.equals(EveryZalvovanDataManager.getPersistentToken(activity)));
        // The member now belongs to the first player, so connecting fails with the expected detail
        // code and returns options.
        assertEquals(-102105, connect(options).getDetailCode());
        assertEquals(3, options.get().size());
        Session.ChannelConnectOption load = options.get().get(0);
        assertEquals(Session.ChannelConnectOptionType.LoadChannelConnection, load.getType());
        assertEquals(owner, load.getPlayerID());

        AtomicReference<Result> selected = new AtomicReference<>();
        // Selecting the load option signs the owner's player in again.
        session.selectChannelConnectOption(load, selected::set);
        assertTrue(String.valueOf(TestSession.await(selected)), selected.get().isSuccess());
        assertEquals(owner, session.getPlayerID());

        AtomicReference<Result> disconnected = new AtomicReference<>();
        session.disconnectFromChannel("EveryZalvovan", disconnected::set);
        assertTrue(TestSession.await(disconnected).isSuccess());
        // isEmpty covers both an empty and a null channel id.
        assertTrue(android.text.TextUtils.isEmpty(session.getChannelID("EveryZalvovan")));
    }

    @Test
    public void theSignedInMembersProfileIsRead() throws IOException {
        GameActivity activity = TestSession.signedIn();
        String userNumber = logIn(activity);
        // The fresh reference throws the options away; only the result is checked.
        assertTrue(connect(new AtomicReference<>()).isSuccess());

        // The profile is asked for with the security constants, which come over TLS.
        AtomicReference<EveryZalvovan.EveryZalvovanProfile> profile = new AtomicReference<>();
        AtomicReference<Result> result = new AtomicReference<>();
        EveryZalvovan.requestMyProfile((answer, myProfile) -> {
            profile.set(myProfile);
            result.set(answer);
        });
        assertTrue(String.valueOf(TestSession.await(result)), result.get().isSuccess());
        // With user number 7 this expects "7 member 7 " followed by the session's player id: the
        // id is the user number and the nickname is "member " plus that number.
        assertEquals(userNumber + " member " + userNumber + " " + Session.getInstance().getPlayerID(), profile.get().getEveryZalvovanID()
                + " " + profile.get().getNickname() + " " + profile.get().getPlayerID());
        AtomicReference<Result> disconnected = new AtomicReference<>();
        Session.getInstance().disconnectFromChannel("EveryZalvovan", disconnected::set);
        // Awaited but not checked; it only returns the channel to the disconnected state.
        TestSession.await(disconnected);
    }

    @Test
    public void anUnknownChannelIsRefused() {
        TestSession.signedIn();
        AtomicReference<Result> result = new AtomicReference<>();
        // The callback's options are ignored; only the detail code is checked.
        Session.getInstance().connectToChannel("NoSuchChannel", (connected, options) -> result.set(connected));

        assertEquals(-102002, TestSession.await(result).getDetailCode());
    }
}
