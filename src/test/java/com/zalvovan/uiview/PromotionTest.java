/*
 * Shows promotions through WebView.contents(...).show() and through the UIView plug-in, against
 * promotions served by TestSession.server. newPlayerSignedIn makes a fresh player with a chosen
 * number of signed sessions, which decides whether the main promotions are skipped. The helpers
 * imported from WebViewTest open the dialog and read the page in its frame; ShadowWebViewEngine
 * clicks links inside that page. The listener Events objects have failed and closed fields that
 * TestSession.await reads. The tests cover skipping before the fourth session, the order of
 * promotions and "not show today", a promotion the server stops offering, a down server, a
 * purchase from the page, the plug-in's one-popup rule and its close logs.
 */
package com.zalvovan.uiview;

import static com.zalvovan.uiview.WebViewTest.framePage;
import static com.zalvovan.uiview.WebViewTest.nextDialog;
import static com.zalvovan.uiview.WebViewTest.openDeepLink;
import static com.zalvovan.uiview.WebViewTest.show;
import static com.zalvovan.uiview.WebViewTest.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;

import com.epicgames.ue4.engine.Engine;
import com.zalvovan.Configuration;
import com.zalvovan.Result;
import com.zalvovan.Session;
import com.zalvovan.TestSession;
import com.zalvovan.UIView;
import com.zalvovan.uiview.WebViewTest.Events;
import com.zalvovan.uiview.contents.Promotion;
import com.zalvovan.uiview.contents.PromotionGlobal;
import com.zalvovan.uiview.promotion.PromotionDialog;
import com.zalvovan.webview.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import host.ActivityStarts;
import host.ShadowWebViewEngine;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import store.PlayStore;

/** The promotions of a location, shown one after another. */
@RunWith(RobolectricTestRunner.class)
public class PromotionTest {
    /**
     * The second argument of WebViewResult.makeResultCode for promotion results.
     */
    private static final int PROMOTION = 9;
    /** The location of the first promotion view, the UIView plug-in. */
    private static final int PLUG_IN = 201;

    /** A new player, signed in as many times (each signed session counts for the skip count). */
    private static Activity newPlayerSignedIn(int times) {
        // created() followed by resetSession drops the previous player, so signedIn() makes a new
        // player with no history.
        TestSession.created();
        Session.getInstance().resetSession();
        Activity activity = TestSession.signedIn();
        // The loop starts at 1 because signedIn() already made one session; for example, times 4
        // adds three more sign-ins.
        for (int i = 1; i < times; i++) {
            AtomicReference<Result> result = new AtomicReference<>();
            Session.getInstance().signIn(result::set);
            assertTrue(TestSession.await(result).isSuccess());
        }
        return activity;
    }

    /** Shows the plug-in's popups and gives what its listener is told first. */
    private static String showPlugIn() {
        com.zalvovan.uiview.Events events = new com.zalvovan.uiview.Events();
        UIView.show(PLUG_IN, events);
        // Waits for one listener message and returns it, such as "opened" or "failed".
        return events.await(1).get(0);
    }

    /** The popup key of each close log of the plug-in's location that the player's session sent. */
    private static List<Integer> plugInCloseLogs() {
        List<Integer> keys = new ArrayList<>();
        for (JSONObject log : TestSession.server.logs) {
            JSONObject des = log.optJSONObject("I_LogDes");
            // A close log has detail 15 and the plug-in's location; the player-ID check drops logs
            // sent for players of earlier sign-ins.
            if (log.optInt("I_LogDetailId") == 15 && des != null && des.optInt("Location") == PLUG_IN
                    && Session.getInstance().getPlayerID().equals(log.optString("I_PID"))) {
                keys.add(des.optInt("PopupKey"));
            }
        }
        return keys;
    }

    @Test
    public void theMainPromotionsShowOneAfterAnotherFromTheFourthSignedSession() {
        newPlayerSignedIn(1);
        Events skipped = new Events();
        WebView.contents(new Promotion.Main()).listener(skipped).show();
        WebViewResult result = TestSession.await(skipped.failed);
        // With one signed session the show is skipped, so it fails with the code built from 6 and
        // PROMOTION.
        assertEquals(WebViewResult.makeResultCode(6, PROMOTION, null), result.getResultCode());
        assertEquals("Skipped WebView. (1)", result.getMessage());

        newPlayerSignedIn(4);
        Events events = new Events();
        Dialog dialog = show(WebView.contents(new Promotion.Main()), events);
        android.webkit.WebView first = framePage(dialog);
        assertEquals("Promotion 101", first.getTitle());
        // The page is rendered for the signed-in player, whose ID appears in its HTML.
        assertTrue(((ShadowWebViewEngine) shadowOf(first)).html().contains("for player " + Session.getInstance().getPlayerID()));
        // The "not show today" row is visible on the first promotion and hidden on the second.
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.nm_webview_not_show_today).getVisibility());
        ShadowWebViewEngine.click(first, "close");
        // Closing the first page takes its WebView out of the frame before the next page is shown.
        until("the next promotion", () -> first.getParent() == null);
        assertEquals("Promotion 102", framePage(dialog).getTitle());
        assertEquals(View.GONE, dialog.findViewById(R.id.nm_webview_not_show_today).getVisibility());
        ShadowWebViewEngine.click(framePage(dialog), "close");
        // Closing the last promotion ends the whole sequence with RESULT_OK.
        assertEquals(WebViewResult.RESULT_OK, TestSession.await(events.closed));
        assertFalse(dialog.isShowing());
    }

    @Test
    public void notShowTodayIsKeptAndLeavesThatPromotionOutOfTheNextShow() {
        newPlayerSignedIn(4);
        Events events = new Events();
        Dialog dialog = show(WebView.contents(new Promotion.Main()), events);
        assertEquals("Promotion 101", framePage(dialog).getTitle());
        // Ticking the box moves on to the next promotion at once, as the title shows.
        dialog.findViewById(R.id.nm_webview_not_show_today_checkbox).performClick();
        assertEquals("Promotion 102", framePage(dialog).getTitle());
        dialog.findViewById(R.id.nm_webview_close).performClick();
        TestSession.await(events.closed);

        Events again = new Events();
        Dialog next = show(WebView.contents(new Promotion.Main()), again);
        // The next show starts at 102, and the frame holds only that one page.
        assertEquals("Promotion 102", framePage(next).getTitle());
        assertEquals(1, next.<ViewGroup>findViewById(R.id.nm_webview_webview_frame).getChildCount());
        next.findViewById(R.id.nm_webview_close).performClick();
        TestSession.await(again.closed);
    }

    @Test
    public void theServerStopsOfferingAPromotionThePlayersHistoryShowsSeenEnough() {
        newPlayerSignedIn(1);
        // The event promotion is shown and closed twice; after that the server stops offering it,
        // so the third show fails with EMPTY_PROMOTION.
        for (int shown = 0; shown < 2; shown++) {
            Events events = new Events();
            Dialog dialog = show(WebView.contents(new Promotion.Event()), events);
            assertEquals("Promotion 201", framePage(dialog).getTitle());
            dialog.findViewById(R.id.nm_webview_close).performClick();
            TestSession.await(events.closed);
        }
        Events third = new Events();
        WebView.contents(new Promotion.Event()).listener(third).show();
        assertEquals(WebViewResult.RESULT_CODE_PROMOTION_EMPTY_PROMOTION, TestSession.await(third.failed).getResultCode());
    }

    @Test
    public void aPromotionFailsWithANetworkErrorWhileItsServerIsDown() {
        newPlayerSignedIn(1);
        // Only the promotion URL is down; the sign-in has already happened.
        TestSession.server.setDown("promotionUrl", true);
        try {
            Events events = new Events();
            WebView.contents(new Promotion(PromotionGlobal.LOCATION_EVENT)).listener(events).show();
            WebViewResult result = TestSession.await(events.failed);
            // The network error code is built from 13 and PROMOTION.
            assertEquals(WebViewResult.makeResultCode(13, PROMOTION, null), result.getResultCode());
            assertEquals("Occurred network error", result.getMessage());
        } finally {
            TestSession.server.setDown("promotionUrl", false);
        }
    }

    @Test
    public void aPurchaseFromThePageRewardsTheGameAndAPurchaseResultLinkReachesThePage() {
        newPlayerSignedIn(1);
        TestSession.server.sellItem(Configuration.getGameCode(), "com.zalvovan.revolutionthm", "gem_201", "gem_201", "1200", "KRW");
        // The store offers the item at 1200 KRW, written in micros as 1,200,000,000, matching the
        // price the server sells it for.
        PlayStore.offer("gem_201", "inapp", 1_200_000_000L, "KRW");
        Events events = new Events();
        Dialog dialog = show(WebView.contents(new Promotion.Event()), events);
        android.webkit.WebView page = framePage(dialog);

        // The page's purchase link answers app.event.manager/purchase: paid, the game is rewarded.
        synchronized (Engine.class) {
            // Engine.calls is cleared under the class lock, the same lock the wait below reads it
            // under.
            Engine.calls.clear();
        }
        // The next purchase flow is paid, so the click on the page completes a purchase.
        PlayStore.payNextPurchase();
        ShadowWebViewEngine.click(page, "buy");
        ActivityStarts.until(() -> {
            synchronized (Engine.class) {
                return Engine.calls.contains("OnRewarded()");
            }
        });
        // After the reward the store lists no owned in-app item.
        assertTrue(PlayStore.owned("inapp").isEmpty());
        // A purchase result link of the promotion (as the billing library's links answer) reaches the page.
        openDeepLink(WebViewTest.SCHEME + "promotion/purchaseResult?resultCode=0&resultMessage=OK&productCode=gem_201");
        // The link's query values reach the page, in order, as the arguments of app.onPurchase.
        until("the page told", () -> "app.onPurchase(\"0\", \"OK\", \"gem_201\")".equals(shadowOf(page).getLastEvaluatedJavascript()));
        dialog.findViewById(R.id.nm_webview_close).performClick();
        TestSession.await(events.closed);
    }

    @Test
    public void aSecondShowOfThePlugInWhileItsPopupIsOpenFailsAndSoDoesAThird() {
        newPlayerSignedIn(1);
        assertEquals("opened", showPlugIn());
        // While the first popup is open, every later show fails.
        assertEquals("failed", showPlugIn());
        assertEquals("failed", showPlugIn());
        // Closes the popup that the first show left open.
        com.zalvovan.uiview.Promotion.getInstance().close();
    }

    @Test
    public void theCloseOfAPopupOfThePlugInSentByItsKeyAfterItClosedIsLogged() {
        newPlayerSignedIn(1);
        assertEquals("opened", showPlugIn());
        ((PromotionDialog) nextDialog(null)).close();
        TestSession.until(() -> plugInCloseLogs().size() == 1);
        int key = plugInCloseLogs().get(0);
        com.zalvovan.uiview.Promotion.getInstance().sendClosePromotionViewLog(key);
        TestSession.until(() -> plugInCloseLogs().size() == 2);
        // Both close logs must carry the same popup key.
        assertEquals(Arrays.asList(key, key), plugInCloseLogs());
    }
}
