/*
 * Tests the WebView contents API and holds helpers that PromotionTest reuses: a listener keeping
 * the last result per state, file-chooser parameters, show() that waits for opened, page finders
 * that wait for loads, a deep-link opener and an until() driven by the looper. Tests sign in
 * through TestSession, show one kind of contents and read the page's URL, title, HTML or evaluated
 * scripts. They end by closing the dialog and awaiting the closed or failed result. They also
 * cover the controller bar, the error view's retry, deep links between contents, a show made
 * before the session is ready and contents refused to a player who is not signed in.
 */
package com.zalvovan.uiview;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;

import com.epicgames.ue4.GameActivity;
import com.google.android.gms.common.api.Status;
import com.zalvovan.Configuration;
import com.zalvovan.GoogleChannelTest;
import com.zalvovan.Result;
import com.zalvovan.Session;
import com.zalvovan.TestSession;
import com.zalvovan.core.ActivityManager;
import com.zalvovan.core.SessionImpl;
import com.zalvovan.uiview.contents.ChannelConnect;
import com.zalvovan.uiview.contents.Coupon;
import com.zalvovan.uiview.contents.CustomerSupport;
import com.zalvovan.uiview.contents.Forum;
import com.zalvovan.uiview.contents.Notice;
import com.zalvovan.uiview.contents.SelfCertification;
import com.zalvovan.webview.R;

import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import host.ShadowWebViewEngine;

import org.json.JSONException;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import server.StandInServer;

/** The web view contents shown from a started session, and the controller's paths. */
@RunWith(RobolectricTestRunner.class)
public class WebViewTest {
    /**
     * The deep-link scheme the tests build links with; PromotionTest builds its purchase-result
     * link from it too.
     */
    static final String SCHEME = "nmrevolutionthm://";

    /** The events a show's listener hears, one reference per state. */
    static final class Events implements OnWebViewEventListener {
        final AtomicReference<WebViewResult> opened = new AtomicReference<>();
        final AtomicReference<WebViewResult> closed = new AtomicReference<>();
        final AtomicReference<WebViewResult> failed = new AtomicReference<>();

        @Override
        public void onEvent(WebViewState state, WebViewResult result) {
            // States other than these three are ignored.
            if (state == WebViewState.OPENED) {
                opened.set(result);
            } else if (state == WebViewState.CLOSED) {
                closed.set(result);
            } else if (state == WebViewState.FAILED) {
                failed.set(result);
            }
        }
    }

    /** A page's chooser request for several files, as the engine makes it for <input type=file multiple>. */
    static final class MultipleFiles extends WebChromeClient.FileChooserParams {
        @Override public int getMode() { return MODE_OPEN_MULTIPLE; }
        @Override public String[] getAcceptTypes() { return new String[]{"image/*"}; }
        @Override public boolean isCaptureEnabled() { return false; }
        @Override public CharSequence getTitle() { return null; }
        @Override public String getFilenameHint() { return null; }
        @Override public Intent createIntent() { return null; }
    }

    /** Shows the contents and waits for its dialog. */
    static Dialog show(WebView webView, Events events) {
        // The show's opened result must be a success, and the latest dialog is taken as the
        // contents' dialog, so no other dialog may open in between.
        webView.listener(events).show();
        assertTrue(TestSession.await(events.opened).isSuccess());
        return ShadowDialog.getLatestDialog();
    }

    /** The dialog's page, loaded. */
    static android.webkit.WebView page(Dialog dialog) {
        // Contents with a single page keep it under nm_webview_webview; framePage() is for
        // contents that add pages to a frame.
        android.webkit.WebView page = dialog.findViewById(R.id.nm_webview_webview);
        ShadowWebViewEngine.awaitLoaded(page);
        return page;
    }

    public static String html(android.webkit.WebView page) {
        // html() exists only on ShadowWebViewEngine, so the cast fails if WebView has another
        // shadow.
        return ((ShadowWebViewEngine) shadowOf(page)).html();
    }

    /** Opens a deep link of the SDK's scheme as the game's activity receives it. */
    static void openDeepLink(String link) {
        // Hands an ACTION_VIEW intent to ActivityManager.onNewIntent, the way the activity passes
        // one on, without starting an activity.
        ActivityManager.getInstance().onNewIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
    }

    static String playerId() {
        return Session.getInstance().getPlayerID();
    }

    /** Runs the main looper until the condition holds, for up to 10 s. */
    static void until(String what, BooleanSupplier condition) {
        // The deadline is set once; each round idles the main looper, checks the deadline, then
        // sleeps 5 ms so other threads can progress. A condition met after 40 ms of server work
        // takes about eight rounds.
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            ShadowLooper.idleMainLooper();
            // The check comes after the looper pass, so the condition gets a pass even when the
            // deadline is close, and a failure names what was awaited.
            assertTrue("not within 10 s: " + what, System.currentTimeMillis() < end);
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                // An interrupt becomes an assertion failure, which ends the test.
                throw new AssertionError(e);
            }
        }
    }

    /** The dialog shown after the given one (null for any), once it is showing. */
    public static Dialog nextDialog(Dialog previous) {
        // A dialog counts only when it differs from previous, is not null and is showing; with
        // null as previous, any showing dialog counts.
        until("a new dialog", () -> ShadowDialog.getLatestDialog() != previous && ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog();
    }

    /** The visible page in the dialog's page frame (the contents that add their own), loaded. */
    public static android.webkit.WebView framePage(Dialog dialog) {
        ViewGroup frame = dialog.findViewById(R.id.nm_webview_webview_frame);
        // Searches from the last child back, so with two visible pages the one added last is
        // returned; hidden pages are skipped.
        for (int i = frame.getChildCount() - 1; i >= 0; i--) {
            View child = frame.getChildAt(i);
            if (child instanceof android.webkit.WebView && child.getVisibility() == View.VISIBLE) {
                ShadowWebViewEngine.awaitLoaded((android.webkit.WebView) child);
                return (android.webkit.WebView) child;
            }
        }
        // No visible web view in the frame fails the test.
        throw new AssertionError("no visible page");
    }

    @Test
    public void noticeShowsTheNoticeListInTheDimmedLayoutAndClosesWithItsButton() {
        TestSession.signedIn();
        Events events = new Events();
        Dialog dialog = show(WebView.contents(new Notice.InGame()), events);

        android.webkit.WebView page = page(dialog);
        assertEquals(TestSession.server.baseUrl() + "/noticeUrl/revolutionthm/list", page.getUrl());
        assertTrue(html(page), html(page).contains("2 notices of revolutionthm"));
        // This layout has the dimmed area; the common web view test checks that it is absent.
        assertNotNull(dialog.findViewById(R.id.nm_webview_dimmed_area));
        dialog.findViewById(R.id.nm_webview_close).performClick();
        assertEquals(WebViewResult.RESULT_OK, TestSession.await(events.closed));
        assertFalse(dialog.isShowing());
    }

    @Test
    public void customerSupportOpensTheAskedScreenForThePlayer() {
        TestSession.signedIn();
        Events events = new Events();
        Dialog dialog = show(WebView.contents(new CustomerSupport.Faq()), events);

        android.webkit.WebView page = page(dialog);
        assertEquals("Customer support: faq", page.getTitle());
        assertTrue(html(page).contains("faq of player " + playerId()));
        ShadowWebViewEngine.click(page, "close");
        // A close from the page gives result code 0.
        assertEquals(0, TestSession.await(events.closed).getResultCode());
    }

    @Test
    public void couponOpensItsEventsWithThePlayersCookies() {
        TestSession.signedIn();
        Events events = new Events();
        Dialog dialog = show(WebView.contents(new Coupon()), events);

        assertEquals("Coupon", page(dialog).getTitle());
        // Cookies are read for the portal host the coupon page uses; both the player's ID and game
        // token must be set there.
        String cookies = CookieManager.getInstance().getCookie("portal-one.example");
        assertTrue(cookies, cookies.contains("userId=" + playerId()));
        assertTrue(cookies, cookies.contains("gameToken=" + Session.getInstance().getGameToken()));
        // A close from code, not a button, still reports closed with code 0.
        WebView.close();
        assertEquals(0, TestSession.await(events.closed).getResultCode());
    }

    @Test
    public void commonWebViewShowsThePageFullScreenAndItsScriptReadsSdkValues() {
        TestSession.signedIn();
        Events events = new Events();
        Dialog dialog = show(WebView.contents(TestSession.server.baseUrl() + "/webviewUrl/page/common"), events);

        android.webkit.WebView page = page(dialog);
        assertEquals("Page common", page.getTitle());
        // No dimmed area: contents built from a URL fill the screen.
        assertNull(dialog.findViewById(R.id.nm_webview_dimmed_area));
        ShadowWebViewEngine.click(page, "values");
        ShadowWebViewEngine engine = (ShadowWebViewEngine) shadowOf(page);
        // The answer to the values link arrives as a javascript:(function URL the engine records
        // in scripts(); the test polls for it, then takes the first such script.
        until("the page's callback", () -> engine.scripts().stream().anyMatch(script -> script.startsWith("javascript:(function")));
        String callback = engine.scripts().stream().filter(script -> script.startsWith("javascript:(function")).findFirst().get();
        assertTrue(callback, callback.contains("app.onValues") && callback.contains(playerId()));
        ShadowWebViewEngine.click(page, "close");
        assertEquals(0, TestSession.await(events.closed).getResultCode());
        assertFalse(dialog.isShowing());
    }

    @Test
    public void channelConnectShowsTheRewardsOnceADay() {
        TestSession.created();
        // A new player, so the once-a-day record starts empty for it.
        Session.getInstance().resetSession();
        TestSession.signedIn();
        Events events = new Events();
        Dialog dialog = show(WebView.contents(new ChannelConnect.Default()), events);

        android.webkit.WebView page = page(dialog);
        assertTrue(html(page).contains("Player " + playerId()));
        assertTrue(html(page).contains("connect-GOOGLE"));
        dialog.findViewById(R.id.nm_webview_close).performClick();
        TestSession.await(events.closed);
        Events again = new Events();
        WebView.contents(new ChannelConnect.Default()).listener(again).show();
        // A second show on the same day fails with the already-shown code and never opens.
        assertEquals(WebViewResult.RESULT_CODE_CHANNEL_CONNECT_ALREADY_SHOWN_TODAY, TestSession.await(again.failed).getResultCode());
    }

    @Test
    public void channelConnectsGoogleLinkStartsItsSignInAndAnswersInWords() throws JSONException {
        TestSession.signedIn();
        Dialog dialog = show(WebView.contents(new ChannelConnect.Link()), new Events());
        android.webkit.WebView page = page(dialog);

        // Google's sign-in screen answers the link's connect.
        ShadowWebViewEngine.click(page, "connect-GOOGLE");
        // One looper pass lets the sign-in the link starts be requested before its result is fed
        // back.
        ShadowLooper.idleMainLooper();
        // Feeds a cancelled sign-in result back through the session under request code 9001.
        Session.getInstance().onActivityResult(9001, Activity.RESULT_CANCELED, new Intent().putExtra("googleSignInStatus", new Status(12501)));
        // The answer appears as an AlertDialog after the contents' dialog.
        AlertDialog answer = (AlertDialog) nextDialog(dialog);
        assertEquals("Connecting the account was cancelled.", shadowOf(answer).getMessage().toString());
        assertEquals("OK", answer.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        answer.dismiss();

        ShadowWebViewEngine.click(page, "connect-GOOGLE");
        ShadowLooper.idleMainLooper();
        // The account ID comes from a random UUID, so it differs on each run.
        String id = String.valueOf(Math.abs(UUID.randomUUID().getMostSignificantBits()));
        Session.getInstance().onActivityResult(9001, Activity.RESULT_OK, GoogleChannelTest.signInScreen(id));
        answer = (AlertDialog) nextDialog(answer);
        assertEquals("Your account is now connected to Google.", shadowOf(answer).getMessage().toString());
        AtomicReference<Result> disconnected = new AtomicReference<>();
        // Disconnecting "GooglePlus" undoes the connect, and the test waits for its result.
        Session.getInstance().disconnectFromChannel("GooglePlus", disconnected::set);
        TestSession.await(disconnected);
    }

    @Test
    public void theForumIntroSignsInWithTheSessionAndOpensTheOfficialForum() {
        // The intro shows from the player's fourth start on (past the skip count, 3).
        for (int start = 0; start < 4; start++) {
            TestSession.signedIn();
        }
        Events events = new Events();
        Dialog dialog = show(WebView.contents(new Forum.Intro()), events);

        // framePage, since the intro adds its pages to the frame.
        android.webkit.WebView page = framePage(dialog);
        assertTrue(html(page), html(page).contains("Signed in as " + playerId()));
        ShadowWebViewEngine.click(page, "forum");
        ShadowWebViewEngine.awaitLoaded(page);
        // The forum link loads in the same page; only the title prefix is checked.
        assertTrue(page.getTitle(), page.getTitle().startsWith("Official forum"));
        dialog.findViewById(R.id.nm_webview_close).performClick();
        assertEquals(0, TestSession.await(events.closed).getResultCode());
    }

    @Test
    public void selfCertificationClosesWithSuccessWhenCertifiedAndCanceledOtherwise() {
        TestSession.signedIn();
        Events events = new Events();
        Dialog dialog = show(WebView.contents(new SelfCertification()), events);

        android.webkit.WebView page = page(dialog);
        assertTrue(html(page), html(page).contains("Certify player " + playerId()));
        ShadowWebViewEngine.click(page, "certify");
        // certify ends the show with code 0; the second show, closed with the button, gets the
        // canceled code.
        assertEquals(0, TestSession.await(events.closed).getResultCode());

        Events canceled = new Events();
        Dialog second = show(WebView.contents(new SelfCertification()), canceled);
        page(second);
        second.findViewById(R.id.nm_webview_close).performClick();
        assertEquals(WebViewResult.RESULT_CODE_SELF_CERTIFICATION_CANCELED, TestSession.await(canceled.closed).getResultCode());
    }

    @Test
    public void selfCertificationThePlayerGivesUpClosesAsFailed() {
        TestSession.signedIn();
        Events events = new Events();
        Dialog dialog = show(WebView.contents(new SelfCertification()), events);

        // Giving up still ends with a closed event, carrying the failed code, not a failed event.
        ShadowWebViewEngine.click(page(dialog), "fail");
        assertEquals(WebViewResult.RESULT_CODE_SELF_CERTIFICATION_FAILED, TestSession.await(events.closed).getResultCode());
    }

    @Test
    public void aNoticesRunLinkForAGameNotInstalledOpensItsStorePage() {
        TestSession.signedIn();
        Dialog dialog = show(WebView.contents(new Notice.InGame()), new Events());
        android.webkit.WebView page = page(dialog);

        // Cleared so the next started activity is the one the run link starts.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "run://othergame?packageName=com.zalvovan.othergame"));
        Intent store = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull("no store page opened", store);
        assertTrue(store.getDataString(), store.getDataString().startsWith("market://details?id=com.zalvovan.othergame"));
        WebView.close();
    }

    @Test
    public void aFileChooserInMultipleModeHandsThePageTheItemPickedInClipData() {
        GameActivity activity = TestSession.signedIn();
        Dialog dialog = show(WebView.contents(TestSession.server.baseUrl() + "/webviewUrl/page/upload"), new Events());
        android.webkit.WebView page = page(dialog);

        AtomicReference<Uri[]> picked = new AtomicReference<>();
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        shadowOf(page).getWebChromeClient().onShowFileChooser(page, picked::set, new MultipleFiles());
        // The chooser is started for result on the game activity and read from its shadow.
        ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
        Uri photo = Uri.parse("content://media/external/images/media/7");
        Intent result = new Intent();
        // The picked item comes in ClipData, not in the intent's data, as in multiple mode.
        result.setClipData(ClipData.newRawUri("", photo));
        // receiveResult delivers the result to the activity as the chooser would; the page's
        // callback gets exactly the one URI.
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, result);
        assertArrayEquals(new Uri[]{photo}, TestSession.await(picked));
        WebView.close();
    }

    @Test
    public void aPageThatCannotLoadShowsTheErrorViewWhichRetries() {
        TestSession.signedIn();
        Events events = new Events();
        // A closed port: nothing answers there.
        Dialog dialog = show(WebView.contents("http://127.0.0.1:1/unreachable"), events);

        // The error view is shown in place of the page: the error layout is visible and the web
        // view is GONE.
        android.webkit.WebView page = page(dialog);
        View errorView = dialog.findViewById(R.id.nm_webview_error_layout);
        assertEquals(View.VISIBLE, errorView.getVisibility());
        assertEquals(View.GONE, page.getVisibility());
        errorView.performClick();
        // Tapping the error view reloads the page exactly once.
        assertEquals(1, shadowOf(page).getReloadInvocations());
        WebView.close();
        TestSession.await(events.closed);
    }

    @Test
    public void theControllerBarGoesBackAndForwardThroughThePages() {
        TestSession.signedIn();
        Events events = new Events();
        // The controller bar and dim are turned on for URL contents, which have no dim without
        // this config (see the common web view test).
        WebViewConfig config = new WebViewConfig().useControllerBar(true).useDim(true);
        Dialog dialog = show(WebView.contents(TestSession.server.baseUrl() + "/webviewUrl/page/first").config(config), events);

        android.webkit.WebView page = page(dialog);
        assertNotNull(dialog.findViewById(R.id.nm_webview_dimmed_area));
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.nm_webview_controller).getVisibility());
        View back = dialog.findViewById(R.id.nm_webview_backpressed);
        View forward = dialog.findViewById(R.id.nm_webview_forward);
        // The back and forward buttons follow the web view's history: back is disabled on the
        // first page and enabled after next, and forward is enabled after going back.
        assertFalse(back.isEnabled());
        ShadowWebViewEngine.click(page, "next");
        ShadowWebViewEngine.awaitLoaded(page);
        assertEquals("Page next", page.getTitle());
        assertTrue(back.isEnabled());
        back.performClick();
        ShadowWebViewEngine.awaitLoaded(page);
        assertEquals("Page first", page.getTitle());
        assertTrue(forward.isEnabled());
        forward.performClick();
        ShadowWebViewEngine.awaitLoaded(page);
        assertEquals("Page next", page.getTitle());
        dialog.findViewById(R.id.nm_webview_close).performClick();
        TestSession.await(events.closed);
    }

    @Test
    public void aDeepLinkFromThePageOpensTheOtherContentsAndCallsBackWhenItCloses() {
        TestSession.signedIn();
        Events events = new Events();
        Dialog support = show(WebView.contents(new CustomerSupport.Home()), events);

        ShadowWebViewEngine.click(page(support), "notice");
        // The notice page's link opens a second dialog on top of the customer support one.
        Dialog notice = nextDialog(support);
        assertTrue(page(notice).getUrl().endsWith("/noticeUrl/revolutionthm/list"));
        // The notice closes the customer support that opened it, without telling its listener.
        assertFalse(support.isShowing());
        assertNull(events.closed.get());
        notice.findViewById(R.id.nm_webview_close).performClick();
        // Its callback deep link tells the customer support's listener.
        assertEquals(WebViewResult.RESULT_OK, TestSession.await(events.closed));
    }

    @Test
    public void deepLinksShowTheirContentsOrAnErrorForAnUnknownLocation() {
        TestSession.signedIn();
        Dialog before = ShadowDialog.getLatestDialog();
        openDeepLink(SCHEME + "gameguide/show?location=19001&menuid=7");
        Dialog guide = nextDialog(before);
        android.webkit.WebView page = page(guide);
        // The menuid of the link ends up as the fragment #cont/7 of the guide URL.
        assertEquals(TestSession.server.baseUrl() + "/gameGuideUrl/revolutionthm#cont/7", page.getUrl());
        assertEquals("Game guide", page.getTitle());
        WebView.close();
        // The guide must be closed before the next deep link, so nextDialog(guide) picks the new
        // dialog.
        until("the guide closed", () -> !guide.isShowing());

        openDeepLink(SCHEME + "customersupport/show?location=99");
        Dialog error = nextDialog(guide);
        assertTrue(error instanceof android.app.AlertDialog);
        assertTrue(shadowOf((android.app.AlertDialog) error).getMessage().toString()
                .endsWith("[" + WebViewResult.makeResultCode(7, 2, null) + "]"));
        error.dismiss();
    }

    @Test
    public void aShowBeforeTheSessionIsInitializedWaitsForIt() {
        TestSession.signedIn();
        // A server started and stopped at once gives a GMC2 address where nothing answers, so
        // requestGmc2 fails.
        StandInServer down = StandInServer.start();
        down.stop();
        Configuration.setGMC2Url(down.gmc2Url());
        // Another zone has no constants kept from an earlier run.
        Configuration.setZone("dev");
        Events events = new Events();
        try {
            AtomicReference<Result> result = new AtomicReference<>();
            SessionImpl.getInstance().requestGmc2(result::set);
            assertFalse(TestSession.await(result).isSuccess());

            WebView.contents(new Notice.InGame()).listener(events).show();
            Events twice = new Events();
            WebView.contents(new Notice.InGame()).listener(twice).show();
            // The first show waits for the session, and a second show while it waits fails at once
            // with the code built from 9 and 1.
            assertEquals(WebViewResult.makeResultCode(9, 1, null), TestSession.await(twice.failed).getResultCode());
            // The waiting show has not opened yet.
            assertNull(events.opened.get());
        } finally {
            // The zone is set back in finally, so later tests use "real" even if an assertion
            // failed.
            Configuration.setZone("real");
        }
        Dialog before = ShadowDialog.getLatestDialog();
        // After created() the waiting show opens its dialog without another show call.
        TestSession.created();
        Dialog dialog = nextDialog(before);
        assertTrue(TestSession.await(events.opened).isSuccess());
        assertEquals("Notices", page(dialog).getTitle());
        dialog.findViewById(R.id.nm_webview_close).performClick();
        TestSession.await(events.closed);
    }

    @Test
    public void contentsThatNeedASignedInPlayerFailWithoutOne() {
        TestSession.created();
        // Created and then reset, so no player is signed in.
        Session.getInstance().resetSession();
        Events events = new Events();
        WebView.contents(new Coupon()).listener(events).show();

        WebViewResult result = TestSession.await(events.failed);
        assertEquals(WebViewResult.makeResultCode(1, 8, null), result.getResultCode());
        assertTrue(result.getMessage(), result.getMessage().startsWith("Not authorized"));
        // Leaves the process with a signed-in session after the refused show.
        TestSession.signedIn();
    }
}
