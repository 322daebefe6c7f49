/*
 * Drives the bridge's static entry points the way the engine calls them, on a session that
 * TestSession creates or signs in, and checks the strings the bridge records in Engine.calls as
 * its native callbacks. Each test clears Engine.calls right before the step it checks, so
 * Bridge.awaitCall sees only that step's answers. Sign-in screens are answered by handing their
 * results to OnActivityResult once the main looper has run the request. Preferences and server
 * records outlive a test, so the tests use fresh random account IDs and log marks, and they
 * restore the language and activity they change.
 */
package com.zalvovan.revolutionthm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.text.TextUtils;
import android.view.ViewGroup;

import com.epicgames.ue4.GameActivity;
import com.epicgames.ue4.engine.Engine;
import com.facebook.internal.CallbackManagerImpl;
import com.facebook.login.LoginManager;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.games.AchievementsClient;
import com.google.android.gms.games.LeaderboardsClient;
import com.zalvovan.Configuration;
import com.zalvovan.FacebookChannelTest;
import com.zalvovan.GoogleChannelTest;
import com.zalvovan.Result;
import com.zalvovan.Session;
import com.zalvovan.TestSession;
import com.zalvovan.cache.NetworkExtensionCache;
import com.zalvovan.core.ActivityManager;
import com.zalvovan.core.SessionImpl;
import com.zalvovan.core.SessionStatus;
import com.zalvovan.storage.SessionDataManager;
import com.zalvovan.push.PushHost;
import com.zalvovan.pushnotification.PushNotification;
import com.zalvovan.uiview.WebView;
import com.zalvovan.uiview.WebViewTest;

import java.io.IOException;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;

import host.ShadowWebViewEngine;

import kotlin.Unit;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * The bridge's jobs as the engine calls them during play, from the started GameActivity: each
 * answer comes back through the bridge's native callbacks.
 */
@RunWith(RobolectricTestRunner.class)
public class ZalvovanSTest {

    /** The engine connects the Google channel and Google's sign-in screen answers with the account. */
    private static void connectGoogle(String id, String told) throws JSONException {
        // Idling the main looper lets the work the connect posted run before the sign-in screen's
        // answer is handed back.
        ZalvovanS.ConnectToChannel(2);
        ShadowLooper.idleMainLooper();
        // Hands the sign-in screen's answer for this account back under request code 9001, the way
        // the activity's result would arrive.
        ZalvovanS.OnActivityResult(9001, Activity.RESULT_OK, GoogleChannelTest.signInScreen(id));
        // Callers pass the prefix they expect, e.g. "OnConnectToChannel(2, 0, " for a connected
        // account or "OnConnectToChannel(2, 2, [" for one that belongs to another player.
        Bridge.awaitCall(told);
    }

    /** The player closes Google's sign-in screen. */
    private static Intent googleCancel() {
        // The bridge reports this result as code 4 with an empty list, as the first connect in the
        // channel test asserts.
        return new Intent().putExtra("googleSignInStatus", new Status(12501));
    }

    private static String uniqueId() {
        // A positive decimal taken from a random UUID's high 64 bits, so an account ID or log mark
        // never matches one left over from an earlier test.
        return String.valueOf(Math.abs(UUID.randomUUID().getMostSignificantBits()));
    }

    @Test
    public void signInTellsTheEngineTheTokenAndTheCommonLog() {
        TestSession.created();
        Engine.calls.clear();

        ZalvovanS.SignIn();
        // The calls were cleared just before SignIn, so the first recorded call is the sign-in
        // answer.
        String told = Bridge.awaitCall("OnSignInSuccess(").get(0);

        String player = ZalvovanS.GetPlayerId();
        // The game token is the access token the server issued to the signed-in player.
        assertEquals(TestSession.server.accessTokenOf(player), ZalvovanS.GetGameToken());
        // The callback carries the token first and then a JSON object, e.g.
        // "OnSignInSuccess(<token>, {...".
        assertTrue(told, told.startsWith("OnSignInSuccess(" + ZalvovanS.GetGameToken() + ", {"));
        Map<String, Object> commonLog = ZalvovanS.GetCommonLog();
        // The common log is built from the bridge's own getters: player ID, device key, tracking
        // ID and the game version.
        assertEquals(player, commonLog.get("I_PID"));
        assertEquals(ZalvovanS.GetNMDeviceKey(), commonLog.get("I_UDID"));
        assertEquals(ZalvovanS.getTrackingID(), commonLog.get("I_TID"));
        assertEquals("1.0.0", commonLog.get("I_GameVersion"));
        assertFalse(ZalvovanS.GetCountryCode().isEmpty());
    }

    @Test
    public void aSignInWhileTheConstantsAreOnTheirWayWaitsForThemOnAFreshInstall() {
        // The stand-in answers one request at a time: while the test holds it, its GMC2 answer waits.
        synchronized (TestSession.server) {
            GameActivity activity = TestSession.activity();
            // A fresh install keeps no constants (the SDK's preferences outlive a test here), and the
            // start asks for them.
            SessionDataManager.saveConstants(activity, "netmarbles", Configuration.getZone(), Configuration.getMajorVersion(), "");
            SessionImpl.getInstance().requestGmc2(null);
            // The session is still INITIALIZING when SignIn arrives, which is the case this test
            // covers.
            assertEquals(SessionStatus.INITIALIZING, SessionImpl.getInstance().getStatus());
            Engine.calls.clear();
            ZalvovanS.SignIn();
            ShadowLooper.idleMainLooper();
        }

        // awaitCall returns every recorded call, so the filter picks the first sign-in answer; an
        // OnSignInFailed would then fail the assertion below rather than be skipped.
        String told = Bridge.awaitCall("OnSignIn").stream().filter(call -> call.startsWith("OnSignIn")).findFirst().get();
        assertTrue(told, told.startsWith("OnSignInSuccess(" + TestSession.server.accessTokenOf(ZalvovanS.GetPlayerId()) + ", {"));
    }

    @Test
    public void aGoogleChannelOfAnotherPlayerIsLoadedThroughTheBridgeAndACancelIsToldAsSuch() throws JSONException {
        GameActivity activity = TestSession.signedIn();
        Engine.calls.clear();

        // The first connect is cancelled; the second connects a fresh account, which gives result
        // 0 and a channel ID of "g" followed by the account ID.
        ZalvovanS.ConnectToChannel(2);
        ShadowLooper.idleMainLooper();
        ZalvovanS.OnActivityResult(9001, Activity.RESULT_CANCELED, googleCancel());
        Bridge.awaitCall("OnConnectToChannel(2, 4, [])");

        String id = uniqueId();
        String owner = ZalvovanS.GetPlayerId();
        connectGoogle(id, "OnConnectToChannel(2, 0, ");
        assertEquals("g" + id, ZalvovanS.GetChannelId(2));

        // On another device the account belongs to another player: the engine is offered to load it.
        SessionDataManager.setDeviceKey(activity, "second device of " + owner);
        Session.getInstance().resetSession();
        TestSession.signedIn();
        Engine.calls.clear();
        connectGoogle(id, "OnConnectToChannel(2, 2, [");
        ZalvovanS.SelectChannelConnectOption(Session.ChannelConnectOptionType.LoadChannelConnection.getValue());
        Bridge.awaitCall("OnSelectChannelConnectOption(true)");
        assertEquals(owner, ZalvovanS.GetPlayerId());

        // Disconnecting clears the stored channel ID, so the next test starts unlinked.
        ZalvovanS.DisconnectFromChannel(2);
        Bridge.awaitCall("OnDisconnectFromChannelSuccess(2)");
        assertTrue(TextUtils.isEmpty(ZalvovanS.GetChannelId(2)));
    }

    @Test
    public void aGoogleChannelOfAnotherPlayerMovesHereWithTheCreateOption() throws JSONException {
        // As above, but the create option moves the account to the new player, so the player ID
        // does not change on the next connect.
        GameActivity activity = TestSession.signedIn();
        String id = uniqueId();
        connectGoogle(id, "OnConnectToChannel(2, 0, ");

        SessionDataManager.setDeviceKey(activity, "other device of " + ZalvovanS.GetPlayerId());
        Session.getInstance().resetSession();
        TestSession.signedIn();
        String player = ZalvovanS.GetPlayerId();
        Engine.calls.clear();
        connectGoogle(id, "OnConnectToChannel(2, 2, [");
        ZalvovanS.SelectChannelConnectOption(Session.ChannelConnectOptionType.CreateChannelConnection.getValue());
        Bridge.awaitCall("OnSelectChannelConnectOption(true)");

        // The account is this player's now: connecting it again connects at once.
        Engine.calls.clear();
        connectGoogle(id, "OnConnectToChannel(2, 0, ");
        assertEquals(player, ZalvovanS.GetPlayerId());
        Engine.calls.clear();
        ZalvovanS.DisconnectFromChannel(2);
        Bridge.awaitCall("OnDisconnectFromChannelSuccess(2)");
    }

    @Test
    public void aFacebookChannelConnectIsToldToTheEngine() throws IOException, JSONException {
        GameActivity activity = TestSession.signedIn();
        // Logging out first removes any Facebook login left by an earlier test.
        LoginManager.getInstance().logOut();
        Engine.calls.clear();

        ZalvovanS.ConnectToChannel(1);
        ShadowLooper.idleMainLooper();
        // The request code is the Facebook SDK's login offset, so the bridge hands the result to
        // Facebook's callback manager.
        ZalvovanS.OnActivityResult(CallbackManagerImpl.RequestCodeOffset.Login.toRequestCode(), Activity.RESULT_OK, FacebookChannelTest.loggedIn(activity));
        Bridge.awaitCall("OnConnectToChannel(1, 0, ");

        ZalvovanS.DisconnectFromChannel(1);
        Bridge.awaitCall("OnDisconnectFromChannelSuccess(1)");
    }

    @Test
    public void gameCenterCallsReachPlayGamesForTheSignedInGoogleAccount() throws JSONException {
        GameActivity activity = TestSession.signedIn();
        String id = uniqueId();
        connectGoogle(id, "OnConnectToChannel(2, 0, ");

        // The answer follows the device's AccountManager: it turns true only once an account of
        // type "com.google" is added.
        assertFalse(ZalvovanS.IsLinkGoogleAccount());
        shadowOf(AccountManager.get(activity)).addAccount(new Account("player@example.com", "com.google"));
        assertTrue(ZalvovanS.IsLinkGoogleAccount());

        ZalvovanS.SubmitScoreForGameCenter("board-1", 300);
        ZalvovanS.SubmitScoreForGameCenter("board-1", 200);
        ZalvovanS.UnlockAchievementForGameCenter("first-win");
        ZalvovanS.ShowLeaderboardViewForGameCenter();
        ShadowLooper.idleMainLooper();

        // Play services' signed-in account, which it keeps for the process.
        String account = GoogleSignIn.getLastSignedInAccount(activity).getId();
        // Scores and achievements are keyed by the Play Games account ID and the board or
        // achievement name, e.g. "<account>:board-1".
        assertEquals(Long.valueOf(300), LeaderboardsClient.scores.get(account + ":board-1"));
        assertTrue(AchievementsClient.unlocked.contains(account + ":first-win"));
        // The leaderboard screen is started for a result under REQUEST_SHOW_LEADERBOARD, which is
        // the code the result below comes back with.
        assertEquals(ZalvovanS.REQUEST_SHOW_LEADERBOARD, shadowOf(activity).getNextStartedActivityForResult().requestCode);
        // Signed out in the Games screen: the bridge disconnects the Google channel.
        Engine.calls.clear();
        ZalvovanS.OnActivityResult(ZalvovanS.REQUEST_SHOW_LEADERBOARD, 10001, null);
        Bridge.awaitCall("OnDisconnectFromChannelSuccess(2)");
    }

    @Test
    public void worldCharacterLanguageAndResetGoThroughTheBridge() {
        TestSession.signedIn();
        Configuration.Language language = Configuration.getLanguage();

        ZalvovanS.SetWorldId("world-9");
        // Removing the world leaves it empty, not null-checked elsewhere here, hence
        // TextUtils.isEmpty.
        assertEquals("world-9", Session.getInstance().getWorld());
        ZalvovanS.RemoveWorldId();
        assertTrue(TextUtils.isEmpty(Session.getInstance().getWorld()));
        ZalvovanS.SetCharacterId("character-3");
        assertEquals("character-3", NetworkExtensionCache.getInstance().get("NMCharacterID"));
        ZalvovanS.SetLanguage("ja_JP");
        assertEquals("ja_JP", ZalvovanS.GetLanguage());
        // An unknown code sets none, which reads back as Korean.
        ZalvovanS.SetLanguage("xx");
        assertEquals("ko_KR", ZalvovanS.GetLanguage());
        Configuration.setLanguage(language);

        Engine.calls.clear();
        // ResetSession clears the player ID at once; the terms view is told afterwards through
        // OnShowView.
        ZalvovanS.ResetSession();
        assertTrue(TextUtils.isEmpty(ZalvovanS.GetPlayerId()));
        // The terms of service are shown again.
        String told = Bridge.awaitCall("OnShowView").get(0);
        assertTrue(told, told.endsWith("(0)"));
    }

    @Test
    public void theGamesLanguageReturnsAfterADeviceLocaleChangeWhileNoActivityIsRegistered() {
        GameActivity activity = TestSession.signedIn();
        // The activity and language are restored in the finally block even if an assertion fails,
        // because later tests need both.
        Configuration.Language language = Configuration.getLanguage();
        ZalvovanS.SetLanguage("ja_JP");
        // With no registered activity, the language has to be held and applied by the bridge
        // itself.
        ActivityManager.getInstance().setActivity(null);
        try {
            // The player switches the device to English; the engine's activity passes the change on.
            Locale.setDefault(Locale.US);
            // The change is reverted: the default locale is the game's Japanese again, not the
            // device's English.
            ZalvovanS.OnConfigurationChanged(activity.getResources().getConfiguration());
            assertEquals(Locale.JAPAN, Locale.getDefault());
            // The game switches to Korean while still no activity is registered.
            ZalvovanS.SetLanguage("ko_KR");
            assertEquals("ko_KR", ZalvovanS.GetLanguage());
        } finally {
            ActivityManager.getInstance().setActivity(activity);
            Configuration.setLanguage(language);
        }
    }

    @Test
    public void intentsAndDeepLinksOfTheActivityReachTheEngine() {
        TestSession.created();
        // The started controller lets the test send new intents and run the lifecycle to destroy.
        ActivityController<GameActivity> game = TestSession.started();
        Engine.calls.clear();

        // A VIEW intent with data is told twice: as OnNewIntentEvent and as OnDeepLink, each with
        // the full URI.
        game.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("game://app.event.manager/open?item=3")));
        List<String> calls = Bridge.awaitCall("OnDeepLink(game://app.event.manager/open?item=3)");
        assertTrue(calls.toString(), calls.contains("OnNewIntentEvent(game://app.event.manager/open?item=3)"));
        // A purchase link with resultCode=0 is told as OnRewarded() with no arguments.
        game.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("game://app.event.manager/purchase?resultCode=0")));
        Bridge.awaitCall("OnRewarded()");
        // A billing link that names no segment: its callback link is answered NO_SUPPORTED_API.
        String code = Configuration.getGameCode();
        game.get().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("nmiap" + code + "://refund?gameCode=" + code + "&callbackUri=app.event.manager/refund")));
        // The answer goes to the link named by callbackUri under the "nm"+code scheme;
        // awaitStarting matches the prefix because more query parameters follow resultCode.
        Bridge.awaitStarting("OnDeepLink(nm" + code + "://app.event.manager/refund?resultCode=-1003&");

        // An intent without data tells the engine nothing.
        Engine.calls.clear();
        // Neither an intent without data nor the pause-stop-destroy run records any call, which
        // the empty list below checks.
        game.newIntent(new Intent("com.zalvovan.revolutionthm.NO_DATA"));
        game.pause().stop().destroy();
        ShadowLooper.idleMainLooper();
        assertTrue(Engine.calls.toString(), Engine.calls.isEmpty());
    }

    @Test
    public void aGameLogFromTheEngineReachesTheLogServerWithTheSignedInPlayer() throws Exception {
        TestSession.created();
        // The device's first sign-in, then a reset and the sign-in of a new player.
        for (int i = 0; i < 2; i++) {
            Engine.calls.clear();
            ZalvovanS.SignIn();
            Bridge.awaitCall("OnSignInSuccess(");
            assertEquals(ZalvovanS.GetPlayerId(), gameLog().optString("I_PID"));
            ZalvovanS.ResetSession();
        }
    }

    /** Sends a game log through the bridge and gives it as the log server got it. */
    private static JSONObject gameLog() throws InterruptedException {
        // The mark ties the sent log to this call, since the server keeps logs from earlier tests.
        String mark = uniqueId();
        java.util.HashMap<String, Object> extension = new java.util.HashMap<>();
        extension.put("mark", mark);

        // Log ID 105 with the extension map; the server gets the map back under I_LogDes.
        ZalvovanS.SendGameLog(105, 3, "stage", extension);

        // Polls the server's logs for up to 30 s, idling the main looper each round so the
        // bridge's posted work runs; the assertion fails once the deadline passes.
        long end = System.currentTimeMillis() + 30_000;
        while (true) {
            for (JSONObject log : TestSession.server.logs) {
                JSONObject des = log.optJSONObject("I_LogDes");
                if (log.optInt("I_LogId") == 105 && des != null && mark.equals(des.optString("mark"))) {
                    return log;
                }
            }
            assertTrue("no game log within 30 s", System.currentTimeMillis() < end);
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
    }

    @Test
    public void webViewsTellTheEngineTheyOpenedClosedOrFailed() {
        GameActivity activity = TestSession.signedIn();
        Engine.calls.clear();

        // The assertions pair each view with its code: common view 9, notice view 2, coupon view
        // 5, each opened and then closed by WebView.close.
        ZalvovanS.ShowCommonView(TestSession.server.baseUrl() + "/webviewUrl/page/common");
        Bridge.awaitCall("OnShowViewOpened(9)");
        WebView.close();
        Bridge.awaitCall("OnShowViewClosed(9)");
        // On closing, the game is landscape again.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, activity.getRequestedOrientation());

        ZalvovanS.ShowNoticeView(302);
        Bridge.awaitCall("OnShowViewOpened(2)");
        WebView.close();
        Bridge.awaitCall("OnShowViewClosed(2)");
        ZalvovanS.ShowCouponView();
        Bridge.awaitCall("OnShowViewOpened(5)");
        WebView.close();
        Bridge.awaitCall("OnShowViewClosed(5)");

        // A customer support location the bridge doesn't know shows nothing.
        Engine.calls.clear();
        // Location 499 records nothing: the exact list below holds only the failure of the unknown
        // UIView 999.
        ZalvovanS.ShowCustomerSupportView(499);
        ZalvovanS.ShowUIView(999);
        assertEquals("[OnShowUIViewFailed(999)]", Bridge.awaitCall("OnShowUIViewFailed(999)").toString());
    }

    @Test
    public void theCafeOpensWithItsPageAndClosesThroughTheBridge() {
        GameActivity activity = TestSession.signedIn();
        Engine.calls.clear();

        ZalvovanS.ShowUIView(601);
        Bridge.awaitCall("OnShowUIViewOpened(601)");
        Dialog cafe = ShadowDialog.getLatestDialog();
        // The cafe's page is the first child of the layout named by resource ID in the cafe
        // dialog, looked up by name at run time.
        android.webkit.WebView page = (android.webkit.WebView) ((ViewGroup) cafe.findViewById(
                activity.getResources().getIdentifier("nm_customersupport_webview_layout", "id", activity.getPackageName()))).getChildAt(0);
        // The page loads asynchronously, so the title and HTML are read only once loading has
        // finished.
        ShadowWebViewEngine.awaitLoaded(page);
        assertEquals("Cafe of " + Configuration.getGameCode(), page.getTitle());
        assertTrue(WebViewTest.html(page), WebViewTest.html(page).contains("Signed in as " + ZalvovanS.GetPlayerId()));
        cafe.findViewById(activity.getResources().getIdentifier("nm_customersupport_close", "id", activity.getPackageName())).performClick();
        Bridge.awaitCall("OnShowUIViewClosed(601)");
    }

    @Test
    public void pushSettingsAndLocalNotificationsAnswerTheEngine() {
        // Push has to be registered and given a token before the bridge reports push as enabled.
        PushHost.start();
        GameActivity activity = TestSession.signedIn();
        AtomicReference<Result> registered = new AtomicReference<>();
        PushNotification.INSTANCE.registerForRemoteNotification(activity, result -> {
            registered.set(result);
            return Unit.INSTANCE;
        });
        assertTrue(TestSession.await(registered).isSuccess());
        PushHost.newToken();
        Engine.calls.clear();
        assertTrue(ZalvovanS.IsEnablePushNotification());

        // The engine is told the scheduled notification's ID, or -1 for an empty message.
        ZalvovanS.SetLocalPushNotification(31, 60, "Your energy is full");
        // A scheduled notification is told with its own ID, so the call must not end in -1.
        String set = Bridge.awaitCall("OnSetLocalPushNotification(31, ").get(0);
        assertFalse(set, set.endsWith("-1)"));
        ZalvovanS.SetLocalPushNotification(32, 60, "");
        Bridge.awaitCall("OnSetLocalPushNotification(32, -1)");

        ZalvovanS.SetAllowPushNotification(true, false, true);
        Bridge.awaitCall("OnSetAllowPushNotification(true)");
        ZalvovanS.GetAllowPushNotification();
        // The answer is a success flag followed by the three flags that were set, in the same
        // order.
        Bridge.awaitCall("OnGetAllowPushNotification(true, true, false, true)");
        // The worlds' flags go with the token that FCM handed to the push kit.
        ZalvovanS.SetWorldsAllowPushNotification("world-4", false, true, false);
        Bridge.awaitCall("OnSetWorldsAllowPushNotification(true)");
        Engine.calls.clear();
        ZalvovanS.SetWorldsAllowPushNotification("world-5", true, false, true);
        Bridge.awaitCall("OnSetWorldsAllowPushNotification(true)");
        ZalvovanS.GetWorldsAllowPushNotification();
        List<String> calls = Bridge.awaitCall("OnGetWorldsAllowPushNotification(true, world-5, true, false, true)");
        assertTrue(calls.toString(), calls.contains("OnGetWorldsAllowPushNotification(true, world-4, false, true, false)"));
    }

    @Test
    public void aDetectionOfTheSecurityServiceIsToldToTheEngine() throws ReflectiveOperationException {
        TestSession.created();
        Engine.calls.clear();

        // The detection is told at once: the assertion reads Engine.calls without waiting.
        nmss.app.NmssSa.getInstObj().detected(3, "speed hack");

        assertEquals("[OnDetectNotifyEvent(3, speed hack)]", Engine.calls.toString());
        // The three bits of 0x1C must all be set in the detect code; the other bits are not
        // checked.
        assertEquals(0x1C, ZalvovanS.GetDetectNotifyCode() & 0x1C);
    }
}
