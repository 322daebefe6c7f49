/*
 * Signs in a session and connects several channels by answering for their login screens. Google
 * and Twitter answers go to onActivityResult with their request codes. LoginActivity and the PC
 * dialog are driven by fetching the login page's cookies into CookieManager and firing the web
 * view client's onPageStarted for the URL that ends the login. connect() only starts a connect,
 * whose result arrives once the answer is delivered, while disconnect() waits for its own result.
 * LoginActivity is built with full screen turned off, and the static flag is restored afterwards.
 */
package com.zalvovan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.CookieManager;
import android.webkit.WebView;

import com.epicgames.ue4.GameActivity;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.Status;
import com.zalvovan.everynetmarble.EveryZalvovanDataManager;
import com.zalvovan.netmarblepc.ZalvovanPCDialog;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** The Google, Twitter, ZalvovanPC and EveryZalvovan (LoginActivity) channels, cancelled sign-ins, profile tags. */
@RunWith(RobolectricTestRunner.class)
public class SocialChannelTest {

    /**
     * Only starts the connect: the reference fills once the matching activity result or dialog
     * outcome is delivered.
     */
    private static AtomicReference<Result> connect(String channel) {
        AtomicReference<Result> result = new AtomicReference<>();
        Session.getInstance().connectToChannel(channel, (connected, options) -> result.set(connected));
        ShadowLooper.idleMainLooper();
        return result;
    }

    /**
     * Waits for the result, since a disconnect needs no answer from a login screen.
     */
    private static Result disconnect(String channel) {
        AtomicReference<Result> result = new AtomicReference<>();
        Session.getInstance().disconnectFromChannel(channel, result::set);
        return TestSession.await(result);
    }

    /** Google's sign-in screen answering with an account, as play-services-auth reads it. */
    private static Intent googleAccount(String id) throws JSONException {
        // Builds the same account shape as GoogleChannelTest.signInScreen, but does not save it as
        // the default account.
        GoogleSignInAccount account = GoogleSignInAccount.zab(new JSONObject()
                .put("id", id).put("displayName", "player " + id).put("serverAuthCode", "code-" + id)
                .put("expirationTime", Long.MAX_VALUE / 1000).put("obfuscatedIdentifier", id)
                .put("grantedScopes", new org.json.JSONArray()).toString());
        return new Intent().putExtra("googleSignInAccount", account).putExtra("googleSignInStatus", Status.RESULT_SUCCESS);
    }

    @Test
    public void googleConnectsItsPlayGamesPlayerAndDisconnects() throws JSONException {
        TestSession.signedIn();
        AtomicReference<Result> connected = connect("GooglePlus");
        Session.getInstance().onActivityResult(9001, Activity.RESULT_OK, googleAccount("1170"));

        assertTrue(String.valueOf(TestSession.await(connected)), connected.get().isSuccess());
        // g1170 is the account id with a g prefix.
        assertEquals("g1170", Session.getInstance().getChannelID("GooglePlus"));
        assertTrue(disconnect("GooglePlus").isSuccess());
        assertTrue(android.text.TextUtils.isEmpty(Session.getInstance().getChannelID("GooglePlus")));
    }

    @Test
    public void cancelledSignInsReportTheCancel() {
        TestSession.signedIn();

        AtomicReference<Result> google = connect("GooglePlus");
        // The cancel carries a Status with code 12501, and the connect must report 131073.
        Session.getInstance().onActivityResult(9001, Activity.RESULT_CANCELED,
                new Intent().putExtra("googleSignInStatus", new Status(12501)));
        assertEquals(131073, TestSession.await(google).getCode());

        AtomicReference<Result> twitter = connect("Twitter");
        // Twitter is answered on request code 140, and its cancel sends no intent; the reported
        // code is the same 131073.
        Session.getInstance().onActivityResult(140, Activity.RESULT_CANCELED, null);
        assertEquals(131073, TestSession.await(twitter).getCode());
    }

    @Test
    public void twitterConnectsReadsItsProfileAndDisconnects() {
        GameActivity activity = TestSession.signedIn();
        AtomicReference<Result> connected = connect("Twitter");
        // The connect must have started an activity for a result, whose answer the next line
        // supplies.
        assertNotNull(shadowOf(activity).getNextStartedActivityForResult());

        // The answer carries the token under tk, the secret under ts, a numeric user_id and the
        // screen name; the channel id becomes the user id as text, 42.
        Session.getInstance().onActivityResult(140, Activity.RESULT_OK, new Intent()
                .putExtra("tk", "token-42").putExtra("ts", "secret-42").putExtra("user_id", 42L).putExtra("screen_name", "rider42"));

        assertTrue(String.valueOf(TestSession.await(connected)), connected.get().isSuccess());
        assertEquals("42", Session.getInstance().getChannelID("Twitter"));
        AtomicReference<Twitter.TwitterProfile> profile = new AtomicReference<>();
        Twitter.requestMyProfile((result, twitterProfile) -> profile.set(twitterProfile));
        // Expects the id, the screen name as given and the session's player id, in one string.
        assertEquals("42 rider42 " + Session.getInstance().getPlayerID(), TestSession.await(profile).getTwitterID()
                + " " + profile.get().getFormattedScreenName() + " " + profile.get().getPlayerID());

        assertTrue(disconnect("Twitter").isSuccess());
        AtomicReference<Result> afterSignOut = new AtomicReference<>();
        Twitter.requestMyProfile((result, twitterProfile) -> afterSignOut.set(result));
        // Once disconnected, the profile request fails with 196609 instead of returning a profile.
        assertEquals(196609, TestSession.await(afterSignOut).getCode());
    }

    /**
     * The member login page's cookies, set for the given URL as the web view would keep them; gives
     * the UserNumber cookie, if the page set one.
     */
    private static String logInAt(String page, String cookieUrl) throws IOException {
        // A plain connection reads the page's Set-Cookie headers, and each cookie goes to the
        // WebView CookieManager under cookieUrl, which need not be the page's own URL.
        HttpURLConnection connection = (HttpURLConnection) new URL(page).openConnection();
        String userNumber = null;
        for (Map.Entry<String, List<String>> header : connection.getHeaderFields().entrySet()) {
            // Header names are compared ignoring case; the status line's null key simply makes
            // equalsIgnoreCase return false.
            if ("Set-Cookie".equalsIgnoreCase(header.getKey())) {
                for (String cookie : header.getValue()) {
                    CookieManager.getInstance().setCookie(cookieUrl, cookie);
                    if (cookie.startsWith("UserNumber=")) {
                        // The value is everything after UserNumber=; if several such cookies come,
                        // the last one wins.
                        userNumber = cookie.substring("UserNumber=".length());
                    }
                }
            }
        }
        connection.disconnect();
        return userNumber;
    }

    /** The login screen, started in a game that keeps the status bar. */
    private static LoginActivity startLogin() {
        // In full screen the login screen's keyboard watcher sets the window flags again at each
        // layout, which lays it out again, and Robolectric's looper then never idles.
        boolean fullScreen = Configuration.IS_CLEAR_FULLSCREEN;
        Configuration.IS_CLEAR_FULLSCREEN = false;
        try {
            // setup() runs the activity through create, start and resume, so the web view has
            // already been told to load its login URL.
            return Robolectric.buildActivity(LoginActivity.class).setup().get();
        } finally {
            // Restored in finally, so a failing setup cannot leave the static flag off for other
            // tests.
            Configuration.IS_CLEAR_FULLSCREEN = fullScreen;
        }
    }

    @Test
    public void loginActivityKeepsTheMemberOfItsCompletedLoginPage() throws IOException {
        TestSession.signedIn();
        LoginActivity login = startLogin();
        String loginUrl = TestSession.server.baseUrl() + "/loginUrl";
        WebView page = login.findViewById(com.zalvovan.revolutionthm.R.id.nm_sign_activity_webview);
        assertNotNull(login.findViewById(com.zalvovan.revolutionthm.R.id.nm_base_header_title));
        assertNotNull(login.findViewById(com.zalvovan.revolutionthm.R.id.nm_sign_activity_error));
        // The activity loads the login page with a query string appended.
        assertTrue(shadowOf(page).getLastLoadedUrl().startsWith(loginUrl + "/login?"));

        String userNumber = logInAt(loginUrl + "/login", loginUrl);
        // With the cookies in place, reporting the catchLogin URL as started is what completes the
        // activity's login.
        shadowOf(page).getWebViewClient().onPageStarted(page, loginUrl + "/catchLogin", null);

        assertTrue(login.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        // The activity finishes with RESULT_OK, and the channel id equals the UserNumber cookie
        // read from the login page.
        assertEquals(userNumber, Session.getInstance().getChannelID("EveryZalvovan"));
    }

    @Test
    public void loginActivityKeepsAPaddedPersistentTokenWholeBesideAnEmptyCookie() {
        TestSession.signedIn();
        LoginActivity login = startLogin();
        String loginUrl = TestSession.server.baseUrl() + "/loginUrl";
        // An empty PublicToken cookie sits beside a persistent token that ends in padding, and the
        // token must still be stored whole, padding included.
        CookieManager.getInstance().setCookie(loginUrl, "PublicToken=");
        CookieManager.getInstance().setCookie(loginUrl, "PersistentToken=cGVyc2lzdGVudC00Mg==");

        WebView page = login.findViewById(com.zalvovan.revolutionthm.R.id.nm_sign_activity_webview);
        shadowOf(page).getWebViewClient().onPageStarted(page, loginUrl + "/catchLogin", null);

        assertTrue(login.isFinishing());
        assertEquals("cGVyc2lzdGVudC00Mg==", EveryZalvovanDataManager.getPersistentToken(login));
    }

    @Test
    public void everyZalvovanWithoutAPersistentTokenReportsItsAutoSignInFailure() {
        TestSession.signedIn();
        AtomicReference<Result> everyZalvovan = new AtomicReference<>();
        // The listener filters to EveryZalvovan, so sign-in reports for other channels are
        // ignored.
        Session.getInstance().setChannelSignInListener((result, channel) -> {
            if ("EveryZalvovan".equals(channel)) {
                everyZalvovan.set(result);
            }
        });

        // await waits until that channel's report arrives, which must carry code 196609.
        assertEquals(196609, TestSession.await(everyZalvovan).getCode());
    }

    @Test
    public void zalvovanPCAuthenticatesInItsDialogAndConnects() throws IOException {
        TestSession.signedIn();
        AtomicReference<Result> authenticated = new AtomicReference<>();
        AtomicReference<String> token = new AtomicReference<>();
        // The token is set before the result, so once await sees authenticated filled, the token
        // is already there.
        ZalvovanPC.authenticate((result, playerID, publicToken) -> {
            token.set(publicToken);
            authenticated.set(result);
        });
        ShadowLooper.idleMainLooper();
        // The dialog shown last is the PC login dialog, whose web view starts at the member login
        // URL.
        ZalvovanPCDialog dialog = (ZalvovanPCDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        WebView page = findWebView(dialog);
        String commonAuth = TestSession.server.baseUrl() + "/pcCommonAuthUrl";
        assertTrue(shadowOf(page).getLastLoadedUrl().startsWith(TestSession.server.baseUrl() + "/pcMemberUrl/login"));

        // The member login cookies are kept for the common auth URL, and reporting /signin there
        // as started completes authentication.
        logInAt(TestSession.server.baseUrl() + "/pcMemberUrl/login", commonAuth);
        shadowOf(page).getWebViewClient().onPageStarted(page, commonAuth + "/signin", null);

        assertTrue(String.valueOf(TestSession.await(authenticated)), authenticated.get().isSuccess());
        assertNotNull(token.get());
        // Once authenticated, connecting ZalvovanPC needs no further answer, so its result arrives
        // without any delivered activity result.
        AtomicReference<Result> connected = connect("ZalvovanPC");
        assertTrue(String.valueOf(TestSession.await(connected)), connected.get().isSuccess());
        assertTrue(disconnect("ZalvovanPC").isSuccess());
    }

    private static WebView findWebView(ZalvovanPCDialog dialog) {
        // The web view is the first child of the dialog window's content view.
        android.view.ViewGroup content = dialog.getWindow().getDecorView().findViewById(android.R.id.content);
        return (WebView) content.getChildAt(0);
    }

    @Test
    public void aCancelledZalvovanPCDialogReportsTheCancel() {
        TestSession.signedIn();
        AtomicReference<Result> authenticated = new AtomicReference<>();
        ZalvovanPC.authenticate((result, playerID, publicToken) -> authenticated.set(result));
        ShadowLooper.idleMainLooper();

        // Cancelling the dialog must report 131073 to the authenticate callback, the same code as
        // the cancelled sign-ins.
        ShadowDialog.getLatestDialog().cancel();

        assertEquals(131073, TestSession.await(authenticated).getCode());
    }

    @Test
    public void profileTagsRoundTrip() {
        TestSession.signedIn();
        AtomicReference<Result> set = new AtomicReference<>();
        Profile.setTag("whale", set::set);
        assertTrue(String.valueOf(TestSession.await(set)), set.get().isSuccess());

        AtomicReference<List<String>> tags = new AtomicReference<>();
        Profile.requestMyTag((result, tagList) -> tags.set(tagList));
        // The tags read back must be exactly the one set, as a one-element list.
        assertEquals(List.of("whale"), TestSession.await(tags));
    }
}
