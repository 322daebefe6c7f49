/*
 * Connects the GooglePlus channel by answering Google's sign-in activity directly. signInScreen
 * builds a GoogleSignInAccount from JSON and saves it as the default account for games sign-in. It
 * then returns the intent extras the sign-in result is read from. The test starts
 * connectToChannel, idles the looper, and delivers that intent under request code 9001. It then
 * checks the channel id and the profile that requestMyProfile returns.
 */
package com.zalvovan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.internal.Storage;
import com.google.android.gms.common.api.Status;
import com.zalvovan.core.ActivityManager;

import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import host.ShadowGoogleApiAvailability;

/**
 * The Google profile, on a device with Play services (GoogleApiAvailability answers for
 * the device; the sign-in service behind it is not there, so signing out is tested without it).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowGoogleApiAvailability.class)
public class GoogleChannelTest {

    /**
     * Google's sign-in screen: it keeps the account as the last signed-in one and answers with it,
     * as play-services-auth reads it.
     */
    public static Intent signInScreen(String id) throws JSONException {
        // expirationTime is Long.MAX_VALUE divided by 1000, so the account never expires, and a
        // later multiplication by 1000 cannot overflow.
        GoogleSignInAccount account = GoogleSignInAccount.zab(new JSONObject()
                .put("id", id).put("displayName", "player " + id).put("serverAuthCode", "code-" + id)
                .put("expirationTime", Long.MAX_VALUE / 1000).put("obfuscatedIdentifier", id)
                .put("grantedScopes", new JSONArray()).toString());
        // The account is saved under DEFAULT_GAMES_SIGN_IN, so code that asks play-services-auth
        // for the stored account finds this one.
        Storage.getInstance(ActivityManager.getInstance().getApplicationContext())
                .saveDefaultGoogleSignInAccount(account, GoogleSignInOptions.DEFAULT_GAMES_SIGN_IN);
        // The account and a success Status travel under the extra names that play-services-auth
        // reads the sign-in answer from.
        return new Intent().putExtra("googleSignInAccount", account).putExtra("googleSignInStatus", Status.RESULT_SUCCESS);
    }

    @Test
    public void theGoogleProfileIsThePlayGamesPlayerOfTheSignedInAccount() throws JSONException {
        TestSession.signedIn();
        AtomicReference<Result> connected = new AtomicReference<>();
        Session.getInstance().connectToChannel("GooglePlus", (result, options) -> connected.set(result));
        ShadowLooper.idleMainLooper();

        // RESULT_OK with the account intent under request code 9001 completes the connect started
        // above.
        Session.getInstance().onActivityResult(9001, Activity.RESULT_OK, signInScreen("1170"));

        assertTrue(String.valueOf(TestSession.await(connected)), connected.get().isSuccess());
        // The channel id is the account id 1170 with a g prefix.
        assertEquals("g1170", Session.getInstance().getChannelID("GooglePlus"));
        AtomicReference<GooglePlus.GooglePlusProfile> profile = new AtomicReference<>();
        GooglePlus.requestMyProfile((result, googlePlusProfile) -> profile.set(googlePlusProfile));
        // One string compares the Google id, the nickname taken from displayName and the session's
        // player id together.
        assertEquals("g1170 player 1170 " + Session.getInstance().getPlayerID(), TestSession.await(profile).getGooglePlusID()
                + " " + profile.get().getNickname() + " " + profile.get().getPlayerID());
    }
}
