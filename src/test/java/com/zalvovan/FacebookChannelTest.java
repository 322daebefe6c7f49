/*
 * Drives the Facebook channel of Session under Robolectric by answering the SDK's login activity
 * directly. connect() starts connectToChannel and idles the main looper so the SDK launches its
 * login activity for a result. Each test then hands Session.onActivityResult the answer that
 * activity would give. loggedIn builds a successful answer from a token fetched from the test
 * server, while the cancel test passes RESULT_CANCELED with no data. Results arrive through
 * callbacks into AtomicReferences, which TestSession.await waits on.
 */
package com.zalvovan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;

import com.facebook.AccessToken;
import com.facebook.AccessTokenSource;
import com.facebook.FacebookSdk;
import com.facebook.internal.CallbackManagerImpl;
import com.facebook.login.LoginClient;
import com.facebook.login.LoginFragment;
import com.facebook.login.LoginManager;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

/** The Facebook channel: a login that connects and disconnects, and a cancelled login. */
@RunWith(RobolectricTestRunner.class)
public class FacebookChannelTest {
    /**
     * Only starts the connect: the returned reference stays empty until an activity result is
     * delivered to the session.
     */
    private static AtomicReference<Result> connect() {
        // Logging out first means no access token from an earlier test is still held by the SDK
        // when the channel connects.
        LoginManager.getInstance().logOut();
        AtomicReference<Result> result = new AtomicReference<>();
        Session.getInstance().connectToChannel("Facebook", (connected, options) -> result.set(connected));
        // Idling runs the work connectToChannel posted to the main thread, which is what starts
        // the login activity that loggedIn reads back.
        ShadowLooper.idleMainLooper();
        return result;
    }

    /**
     * Facebook's login activity, started by the SDK, answers as the SDK reads it: the player logged
     * in at Facebook's login (the stand-in server's), which issued the token for the asked permissions.
     */
    public static Intent loggedIn(Activity activity) throws IOException, JSONException {
        // The next activity started for a result is the SDK's login; its intent bundle carries the
        // LoginClient.Request whose application id and permissions the answer must echo.
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        LoginClient.Request request = started.intent.getBundleExtra(LoginFragment.REQUEST_KEY).getParcelable(LoginFragment.EXTRA_REQUEST);
        JSONObject login;
        // The server's access_token endpoint answers with a JSON object whose access_token and
        // user_id fields are read below; try-with-resources closes the stream.
        try (InputStream in = new URL(TestSession.server.baseUrl() + "/graph/oauth/access_token?client_id=" + request.getApplicationId()).openStream()) {
            login = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        // The token expires one hour ahead (3_600_000 ms), was refreshed now, grants exactly the
        // requested permissions and lists no declined or expired ones.
        AccessToken token = new AccessToken(login.getString("access_token"), request.getApplicationId(), login.getString("user_id"),
                request.getPermissions(), Collections.emptySet(), Collections.emptySet(), AccessTokenSource.CHROME_CUSTOM_TAB,
                new Date(System.currentTimeMillis() + 3_600_000L), new Date(), null, null);
        // createTokenResult pairs the token with the original request, and the result goes under
        // RESULT_KEY, where the SDK's login fragment looks for it.
        return new Intent().putExtra(LoginFragment.RESULT_KEY, LoginClient.Result.createTokenResult(request, token));
    }

    @Test
    public void aFacebookLoginConnectsTheAppScopedIdAndDisconnects() throws IOException, JSONException {
        Activity activity = TestSession.signedIn();
        AtomicReference<Result> connected = connect();

        // The request code is the SDK's Login offset, the code CallbackManagerImpl uses for login
        // answers.
        Session.getInstance().onActivityResult(CallbackManagerImpl.RequestCodeOffset.Login.toRequestCode(), Activity.RESULT_OK, loggedIn(activity));

        assertTrue(String.valueOf(TestSession.await(connected)), connected.get().isSuccess());
        // The channel ID is the app-scoped ID, which the game's server now knows as this player's.
        String channelId = Session.getInstance().getChannelID("Facebook");
        AtomicReference<Map<String, String>> profiles = new AtomicReference<>();
        // requestProfiles maps each channel id to the player id the server holds for it.
        Facebook.requestProfiles(Collections.singletonList(channelId), (result, players) -> profiles.set(players));
        // A single entry mapping the new channel id to the current player shows that the server
        // stored the link.
        assertEquals(Collections.singletonMap(channelId, Session.getInstance().getPlayerID()), TestSession.await(profiles));
        AtomicReference<Result> disconnected = new AtomicReference<>();
        Session.getInstance().disconnectFromChannel("Facebook", disconnected::set);
        assertTrue(TestSession.await(disconnected).isSuccess());
        // TextUtils.isEmpty accepts both null and "", so either way of clearing the id passes.
        assertTrue(TextUtils.isEmpty(Session.getInstance().getChannelID("Facebook")));
    }

    @Test
    public void aCancelledFacebookLoginReportsTheCancel() {
        TestSession.signedIn();
        AtomicReference<Result> connected = connect();

        // A cancel carries no intent, yet the connect callback must still fire, with code 131073.
        Session.getInstance().onActivityResult(CallbackManagerImpl.RequestCodeOffset.Login.toRequestCode(), Activity.RESULT_CANCELED, null);

        assertEquals(131073, TestSession.await(connected).getCode());
    }
}
