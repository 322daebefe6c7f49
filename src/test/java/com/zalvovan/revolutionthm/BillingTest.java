/*
 * Exercises the ZalvovanSIAP billing bridge and the billing-linked UI views against PlayStore and
 * the test server, reading outcomes from the engine's recorded calls. Setup signs in, resets
 * PlayStore and puts matching products on sale at both ends, so a purchase can pass regist, the
 * store, verify and consume. The private helpers take the game server's part (regist, verify,
 * subscription status) and the host's part (starting the store activity, pumping the main looper
 * under 10-second deadlines). Because awaitCall returns the earliest matching call, tests clear
 * Engine.calls before awaiting a callback name already seen.
 */
package com.zalvovan.revolutionthm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.epicgames.ue4.GameActivity;
import com.epicgames.ue4.engine.Engine;
import com.zalvovan.Session;
import com.zalvovan.TestSession;
import com.zalvovan.core.ConfigurationImpl;
import com.zalvovan.core.SessionImpl;
import com.zalvovan.uiview.CustomShop;
import com.zalvovan.uiview.customshop.CustomShopDataManager;
import com.zalvovan.uiview.customshop.CustomShopDialog;
import com.zalvovan.uiview.tos.BuyLimitDialog;
import com.zalvovan.uiview.tos.TosDataManager;
import com.zalvovan.uiview.virtualad.VirtualAdModalView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Predicate;

import host.ActivityStarts;
import host.ShadowWebViewEngine;

import net.zalvovan.m.billing.raven.helper.PreferencesManager;
import net.zalvovan.m.billing.raven.helper.WvHelper;
import net.zalvovan.m.billing.raven.impl.google.GooglePlayIAP;
import net.zalvovan.m.billing.raven.network.Network;
import net.zalvovan.m.billing.raven.pay.PayView;
import net.zalvovan.m.billing.raven.refer.IAP;
import net.zalvovan.m.billing.raven.refer.IAPResult;
import net.zalvovan.m.billing.raven.refer.TransactionData;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import store.PlayStore;

/**
 * The game's billing through ZalvovanSIAP from the started GameActivity, with the Play
 * Store stand-in (unpaid unless a test says the buyer pays) and the stand-in billing server; and
 * the purchases of the custom shop and the virtual ad and the billing library's purchase
 * link, through the billing links the device starts (host.ActivityStarts).
 */
@RunWith(RobolectricTestRunner.class)
public class BillingTest {
    /**
     * The app's package name. It is used to look up resource ids and as the package in server
     * sales and verify.
     */
    private static final String APP = "com.zalvovan.revolutionthm";

    private GameActivity activity;
    /**
     * The game code from ConfigurationImpl, used in server sales, SkuList and the deep-link
     * scheme.
     */
    private String game;

    @Before
    public void signInAndSellItems() {
        activity = TestSession.signedIn();
        game = ConfigurationImpl.getInstance().getGameCode();
        PlayStore.reset();
        // Store prices are in millionths of a unit: 1_200_000_000 is 1200 KRW, matching the
        // server's price "1200" for item 100.
        PlayStore.offer("gem_100", "inapp", 1_200_000_000L, "KRW");
        PlayStore.offer("vip_month", "subs", 9_900_000_000L, "KRW");
        // Item 101's store product is not on sale at the store.
        TestSession.server.sellItem(game, APP, "100", "gem_100", "1200", "KRW");
        // gem_500 is never offered to PlayStore, which SkuList's output and the mistaken-item test
        // rely on.
        TestSession.server.sellItem(game, APP, "101", "gem_500", "5500", "KRW");
        TestSession.server.sellSubscription(game, APP, "300", "vip_month", "9900", "KRW", "vip", 1);
        // Setup's own calls are dropped, so awaitCall and the size checks see only the test's
        // calls.
        Engine.calls.clear();
    }

    @Test
    public void skuListGivesTheGamesItemsPricedByTheStore() {

        assertTrue(ZalvovanSIAP.CreateIAP("googleplay", false));
        ZalvovanSIAP.SkuList(activity, "googleplay", game, "");

        // Only item 100 is expected, with the store's formatted price ₩1,200 beside the server's
        // 1200 KRW. No other call may reach the engine.
        assertEquals("OnSkuList(0, Success, 100, ₩1,200, 1200, KRW)", awaitCall("OnSkuList"));
        assertEquals(1, Engine.calls.size());
    }

    @Test
    public void aPurchaseTheBuyerDoesNotPayEndsInItsFailureCallback() {

        ZalvovanSIAP.Purchase(activity, "100", game, regist("100"));
        openStore(activity);

        // With no payNextPurchase, PlayStore leaves the purchase unpaid. The bridge reports this
        // as -1006 'User canceled.'
        assertEquals("OnPurchase(-1006, 1, User canceled., false, )", awaitCall("OnPurchase"));
        // Nothing remains owned, so no item was granted.
        assertTrue(PlayStore.owned("inapp").isEmpty());
    }

    @Test
    public void aPaidPurchaseIsVerifiedAndConsumed() throws JSONException {
        // Makes the next purchase paid. It must come before Purchase.
        PlayStore.payNextPurchase();
        String registAnswer = regist("100");

        ZalvovanSIAP.Purchase(activity, "100", game, registAnswer);
        openStore(activity);

        JSONArray purchases = purchaseData(awaitCall("OnPurchase"));
        // The purchase carries the transactionId that the regist answer issued.
        assertEquals(new JSONObject(registAnswer).getString("transactionId"), purchases.getJSONObject(0).getString("transactionId"));
        String verifyAnswer = verify(purchases);
        // Result 0 marks a verified purchase; the forged-token test gets 1 instead.
        assertEquals(0, new JSONObject(verifyAnswer).getJSONArray("results").getJSONObject(0).getInt("result"));

        // Consuming with the verify answer succeeds. After that no transaction remains, shown by
        // the empty argument list.
        ZalvovanSIAP.ConsumeItems(activity, true, verifyAnswer);
        assertEquals("OnConsumeItems(0, Success, true)", awaitCall("OnConsumeItems"));
        ZalvovanSIAP.GetRemainTransactions(activity);
        assertEquals("OnGetRemainTransactions()", awaitCall("OnGetRemainTransactions"));
    }

    @Test
    public void aPurchaseTheServerDoesNotVerifyIsNotConsumedAndRemains() throws JSONException {
        PlayStore.payNextPurchase();
        ZalvovanSIAP.Purchase(activity, "100", game, regist("100"));
        openStore(activity);
        JSONArray purchases = purchaseData(awaitCall("OnPurchase"));
        String transactionId = purchases.getJSONObject(0).getString("transactionId");

        // A receipt the store never issued.
        purchases.getJSONObject(0).put("token", "forged");
        String verifyAnswer = verify(purchases);
        assertEquals(1, new JSONObject(verifyAnswer).getJSONArray("results").getJSONObject(0).getInt("result"));
        // ConsumeItems gets the failed verify answer. The check that no OnConsumeItems came is
        // made only once OnGetRemainTransactions has arrived.
        ZalvovanSIAP.ConsumeItems(activity, true, verifyAnswer);
        ZalvovanSIAP.GetRemainTransactions(activity);

        // The regex strips the OnGetRemainTransactions(...) wrapper and leaves the JSON array.
        JSONArray remains = new JSONArray(awaitCall("OnGetRemainTransactions").replaceAll("^OnGetRemainTransactions\\((.*)\\)$", "$1"));
        // The unverified purchase is still listed under its transactionId.
        assertEquals(transactionId, remains.getJSONObject(0).getString("transactionId"));
        assertTrue(Engine.calls.toString(), calls("OnConsumeItems").isEmpty());
    }

    @Test
    public void aPendingPurchaseIsGivenOnlyOnceItsPaymentArrivesAndKeepsItsTransaction() throws JSONException {
        // PlayStore holds the next purchase as pending. That is reported as -1007, with nothing
        // granted and no remaining transaction.
        PlayStore.leaveNextPurchasePending();
        String registAnswer = regist("100");
        String transactionId = new JSONObject(registAnswer).getString("transactionId");
        ZalvovanSIAP.Purchase(activity, "100", game, registAnswer);
        openStore(activity);

        assertEquals("OnPurchase(-1007, 0, Purchase is pending, false, )", awaitCall("OnPurchase"));
        ZalvovanSIAP.GetRemainTransactions(activity);
        assertEquals("OnGetRemainTransactions()", awaitCall("OnGetRemainTransactions"));

        // Cleared because awaitCall returns the earliest match, which would otherwise be the empty
        // answer above.
        Engine.calls.clear();
        PlayStore.completePendingPayments();
        ZalvovanSIAP.GetRemainTransactions(activity);
        JSONArray remains = new JSONArray(awaitCall("OnGetRemainTransactions").replaceAll("^OnGetRemainTransactions\\((.*)\\)$", "$1"));
        assertEquals(transactionId, remains.getJSONObject(0).getString("transactionId"));
        // Once paid, the same transactionId is listed with purchaseState 1.
        assertEquals(1, remains.getJSONObject(0).getInt("purchaseState"));
    }

    @Test
    public void aSubscriptionNeedsTheStatusFirstAndOnceBoughtIsNotSoldAgain() throws JSONException {
        // A new player, with no subscription status kept yet.
        Session.getInstance().resetSession();
        // Signing in again after the reset gives a player with no subscription status kept.
        activity = TestSession.signedIn();

        // Fails before any store screen with -8610120, asking for getSubscriptionStatus.
        ZalvovanSIAP.Purchase(activity, "300", game, regist("300"));
        assertEquals("OnPurchase(-8610120, 0, subscriptionStatusList is null. Please call getSubscriptionStatus., false, )",
                awaitCall("OnPurchase"));
        // subscriptionStatus() calls IAP.getSubscriptionStatus, which is empty for this player.
        // After it, the second purchase goes on to the store.
        assertEquals(0, subscriptionStatus().size());

        Engine.calls.clear();
        PlayStore.payNextPurchase();
        ZalvovanSIAP.Purchase(activity, "300", game, regist("300"));
        openStore(activity);
        JSONArray purchases = purchaseData(awaitCall("OnPurchase"));
        // itemType "subs" marks the subscription purchase.
        assertEquals("subs", purchases.getJSONObject(0).getString("itemType"));
        assertEquals(0, new JSONObject(verify(purchases)).getJSONArray("results").getJSONObject(0).getInt("result"));
        // After verify, the status lists vip_month as active.
        List<Map<String, Object>> status = subscriptionStatus();
        assertEquals("vip_month", status.get(0).get("productId"));
        assertEquals("active", status.get(0).get("subscriptionState"));

        Engine.calls.clear();
        ZalvovanSIAP.Purchase(activity, "300", game, regist("300"));
        assertEquals("OnPurchase(-8610101, 0, This product is owned., false, )", awaitCall("OnPurchase"));
        // An owned subscription is refused with -8610101 before any activity starts.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void aMistakenItemIdTakesItsCheckedPath() {

        // The server knows no item 999: its regist answer fails, and the bridge drops the purchase
        // before the store, with no callback.
        ZalvovanSIAP.Purchase(activity, "999", game, regist("999"));
        // A single idle of the main looper. No store intent and no engine call may follow.
        ShadowLooper.idleMainLooper();
        assertNull(nextStoreIntent(activity));
        assertEquals("[]", Engine.calls.toString());

        // The store does not sell item 101's product.
        PlayStore.payNextPurchase();
        ZalvovanSIAP.Purchase(activity, "101", game, regist("101"));
        openStore(activity);
        // A paid purchase of a product the store does not sell fails as -1004 'The item is
        // invalid.'
        assertEquals("OnPurchase(-1004, 0, The item is invalid., false, )", awaitCall("OnPurchase"));
    }

    @Test
    public void antiFraudShowsTheFraudPageAndAnswersWhenThePageClosesIt() {

        // Starts PayView. Robolectric does not launch started activities, so the test builds and
        // sets it up from the intent.
        ZalvovanSIAP.AntiFraud(activity, "googleplay", game, "", "");
        Intent payViewIntent = shadowOf(activity).getNextStartedActivity();
        assertEquals(PayView.class.getName(), payViewIntent.getComponent().getClassName());
        PayView payView = Robolectric.buildActivity(PayView.class, payViewIntent).setup().get();

        // wvHelper is a private field of PayView, read by reflection.
        WvHelper page = ReflectionHelpers.getField(payView, "wvHelper");
        String url = awaitPage(page);
        Uri loaded = Uri.parse(url);
        // The loaded URL must be the server's fraudFrontUrl, with the player ID as userAccount.
        assertEquals(TestSession.server.baseUrl() + "/fraudFrontUrl", url.substring(0, url.indexOf('?')));
        assertEquals(SessionImpl.getInstance().getPlayerID(), loaded.getQueryParameter("userAccount"));
        // Page-finished is fired by hand through the shadow's WebViewClient. After it, the page
        // must sit inside the activity's view tree.
        shadowOf(page).getWebViewClient().onPageFinished(page, url);
        assertTrue(contains(payView.getWindow().getDecorView(), page));

        ((PayView.PaymentBridge) shadowOf(page).getJavascriptInterface("IAP")).closeView();
        assertEquals("OnAntiFraud(0, Success)", awaitCall("OnAntiFraud"));
        assertTrue(payView.isFinishing());

        // With the fraud server down its page does not load.
        Engine.calls.clear();
        TestSession.server.setDown("fraudFrontUrl", true);
        // The finally restores fraudFrontUrl even if an assertion fails, so later tests find it
        // up.
        try {
            ZalvovanSIAP.AntiFraud(activity, "googleplay", game, "", "");
            PayView down = Robolectric.buildActivity(PayView.class, shadowOf(activity).getNextStartedActivity()).setup().get();
            // A page that fails to load gives -1999 and finishes PayView.
            assertEquals("OnAntiFraud(-1999, Exception occurred)", awaitCall("OnAntiFraud"));
            assertTrue(down.isFinishing());
        } finally {
            TestSession.server.setDown("fraudFrontUrl", false);
        }
    }

    @Test
    public void aPaidCustomShopPurchaseFromTheShopPageIsRewarded() {
        // Opens UI view 1301. Its dialog holds a WebView, looked up by resource name in the app
        // package.
        ZalvovanS.ShowUIView(1301);
        Bridge.awaitCall("OnShowUIViewOpened(1301)");
        CustomShopDialog shop = (CustomShopDialog) ShadowDialog.getLatestDialog();
        WebView page = shop.findViewById(activity.getResources().getIdentifier("nm_customshop_webview", "id", APP));
        ShadowWebViewEngine.awaitLoaded(page);
        // The title "Shop of <game>" shows that this game's shop page has loaded.
        assertEquals("Shop of " + game, page.getTitle());

        // The shop's purchase link goes through the billing link's proxy to the store and back.
        PlayStore.payNextPurchase();
        ShadowWebViewEngine.click(page, "buy-100");
        Bridge.awaitStarting("OnShowUIViewRewarded(1301)");
        // The shop page got purchaseResult('0') back through a script.
        assertTrue(((ShadowWebViewEngine) shadowOf(page)).scripts().contains("javascript:purchaseResult('0')"));
        // Nothing is left owned, so the purchase was consumed.
        assertTrue(PlayStore.owned("inapp").isEmpty());
        shop.findViewById(activity.getResources().getIdentifier("nm_customshop_close_button", "id", APP)).performClick();
        Bridge.awaitCall("OnShowUIViewClosed(1301)");
    }

    @Test
    public void aVirtualAdGoesOnToItsSecondStepWhosePurchaseRewardsTheGame() {
        ZalvovanS.ShowUIView(1401);
        Bridge.awaitCall("OnShowUIViewOpened(1401)");
        Dialog first = ShadowDialog.getLatestDialog();
        // Clicks "next" in the first step's page.
        ShadowWebViewEngine.click(first.findViewById(activity.getResources().getIdentifier("nm_virtual_ad_webview", "id", APP)), "next");

        // The next step is a link of the game, which its activity takes back to the virtual ad.
        Predicate<Dialog> secondStep = dialog -> dialog instanceof VirtualAdModalView && dialog != first && dialog.isShowing();
        // Waits with ActivityStarts.until for a showing VirtualAdModalView other than the first
        // dialog.
        ActivityStarts.until(() -> ShadowDialog.getShownDialogs().stream().anyMatch(secondStep));
        Dialog next = ShadowDialog.getShownDialogs().stream().filter(secondStep).findFirst().get();
        WebView second = next.findViewById(activity.getResources().getIdentifier("nm_virtual_ad_webview", "id", APP));
        // Waiting for the second page's title ensures it has loaded before "buy" is clicked.
        ActivityStarts.until(() -> "Ad popup1401, step 2".equals(second.getTitle()));
        PlayStore.payNextPurchase();
        ShadowWebViewEngine.click(second, "buy");
        Bridge.awaitStarting("OnRewarded()");
        // By the time of the reward, closing 1401 must already be recorded.
        assertTrue(Engine.calls.toString(), Engine.calls.contains("OnShowUIViewClosed(1401)"));
    }

    @Test
    public void theCustomShopsSkuListAndBadgeComeThroughTheBillingLinks() throws JSONException {
        // At a start the custom shop's link has the proxy copy the SKU list the billing library keeps.
        List<Activity> proxies = ActivityStarts.run();
        // The custom shop's SKU list must equal what the billing library stored under
        // NM_IAP_SKU_LIST.
        assertEquals(PreferencesManager.read(activity, "ZalvovanS.IAP", "NM_IAP_SKU_LIST"), new CustomShopDataManager(activity).getSkuList());
        // The last started activity, the proxy, must have finished itself.
        assertTrue(proxies.get(proxies.size() - 1).isFinishing());

        // The badge counts the shop's items the player has not seen.
        AtomicReference<Integer> badge = new AtomicReference<>();
        // Stores the count on success and -1 on failure, so null means no answer yet.
        CustomShop.requestBadgeCount((result, count) -> badge.set(result.isSuccess() ? count : -1));
        ActivityStarts.until(() -> badge.get() != null);
        JSONObject unseen = new JSONObject(new CustomShopDataManager(activity).getBadgeItemList());
        // Item 101 is unseen, and the badge must equal the number of unseen entries.
        assertEquals(1, unseen.getInt("101"));
        assertEquals(unseen.length(), (int) badge.get());
    }

    @Test
    public void aPurchaseLinkWaitsForTheBuyLimitPagesAnswerThenPaysAndRewards() {
        // The SDK keeps its preference files for the process, which a test's application starts
        // anew: they are read again, from a start of this one.
        ReflectionHelpers.setStaticField(TosDataManager.class, "preferences", null);
        ReflectionHelpers.setStaticField(PreferencesManager.class, "preferencesFactory", new HashMap<>());
        // Signing in again after clearing the static fields makes the preference files be read
        // afresh.
        activity = TestSession.signedIn();
        PlayStore.payNextPurchase();
        // A link from outside the game, which its activity takes to the billing library.
        activity.startActivity(new Intent(Intent.ACTION_VIEW,
                Uri.parse("nm" + game + "://iap/purchase?productCode=100&type=A&purchaseResult=app.event.manager/iapResult")));

        // The player joined in Korea and has no buy limit yet: the buy-limit page asks first.
        ActivityStarts.until(() -> ShadowDialog.getLatestDialog() instanceof BuyLimitDialog && ShadowDialog.getLatestDialog().isShowing());
        // The TOS WebView is the first child of the frame found by its resource name.
        ViewGroup frame = ShadowDialog.getLatestDialog().findViewById(activity.getResources().getIdentifier("nm_tos_webview", "id", APP));
        WebView page = (WebView) frame.getChildAt(0);
        ShadowWebViewEngine.awaitLoaded(page);
        // Choosing level-0 loads another page. Waiting again before "done" keeps the click on the
        // loaded page.
        ShadowWebViewEngine.click(page, "level-0");
        ShadowWebViewEngine.awaitLoaded(page);
        ShadowWebViewEngine.click(page, "done");

        // The result goes to the link's purchaseResult target with resultCode=0.
        Bridge.awaitStarting("OnDeepLink(nm" + game + "://app.event.manager/iapResult?resultCode=0&");
        Bridge.awaitStarting("OnRewarded()");
        assertTrue(PlayStore.owned("inapp").isEmpty());
        // The purchase was verified through the server's iapProxyUrl endpoint.
        assertTrue(TestSession.server.requests.toString().contains("POST /iapProxyUrl/v1/verify"));
    }

    // ---------------------------------------------------------------- the game's and host's part

    /** What the game's server gets from the billing server's regist for the player's item. */
    private static String regist(String itemId) {
        // Only the item id is set. String.valueOf turns a null answer into "null".
        TransactionData transactionData = new TransactionData();
        transactionData.setItemId(itemId);
        AtomicReference<String> answer = new AtomicReference<>();
        new Network().sendRegist(transactionData, (code, data) -> answer.set(String.valueOf(data)));
        return TestSession.await(answer);
    }

    /** The game's server asks the billing server to verify the purchases the game got. */
    private static String verify(JSONArray purchases) {
        AtomicReference<String> answer = new AtomicReference<>();
        // Verify gets an empty TransactionData and the purchases as one JSON string.
        new Network().sendVerify(APP, new TransactionData(), purchases.toString(), (code, data) -> answer.set(data));
        return TestSession.await(answer);
    }

    private static List<Map<String, Object>> subscriptionStatus() {
        AtomicReference<List<Map<String, Object>>> status = new AtomicReference<>();
        AtomicReference<IAPResult> result = new AtomicReference<>();
        IAP.getSubscriptionStatus((iapResult, subscriptions) -> {
            result.set(iapResult);
            status.set(subscriptions);
        });
        // Fails, with the result's text as the message, unless the status call succeeded.
        assertTrue(String.valueOf(TestSession.await(result)), result.get().isSuccess());
        return status.get();
    }

    /** The host starts the activity the purchase asked for, where the store shows its screen. */
    private static void openStore(Activity activity) {
        // Ten-second deadline. Each pass runs the work posted to the main looper, then sleeps 5
        // ms.
        long end = System.currentTimeMillis() + 10_000;
        Intent intent;
        while ((intent = nextStoreIntent(activity)) == null) {
            ShadowLooper.idleMainLooper();
            if (System.currentTimeMillis() > end) {
                fail("no purchase activity started within 10 s: " + Engine.calls);
            }
            sleep();
        }
        // The started activity must be GooglePlayIAP. setup drives it through create, start and
        // resume, so its store screen runs.
        assertEquals(GooglePlayIAP.class.getName(), intent.getComponent().getClassName());
        Robolectric.buildActivity(GooglePlayIAP.class, intent).setup();
    }

    /** The next activity the game started by name, passing over the deep links it sent. */
    private static Intent nextStoreIntent(Activity activity) {
        Intent intent;
        // The empty loop body drains intents that have no component, such as deep links, and stops
        // at the first explicit one or at null. The drained intents are lost to later checks.
        while ((intent = shadowOf(activity).getNextStartedActivity()) != null && intent.getComponent() == null) {
        }
        return intent;
    }

    private static JSONArray purchaseData(String onPurchase) throws JSONException {
        // Only a success call is accepted. The array runs from the first '[' up to the closing
        // ')'.
        assertTrue(onPurchase, onPurchase.startsWith("OnPurchase(0, 0, Success, true, ["));
        return new JSONArray(onPurchase.substring(onPurchase.indexOf('['), onPurchase.length() - 1));
    }

    private static List<String> calls(String name) {
        List<String> calls = new ArrayList<>();
        for (String call : Engine.calls) {
            // Matching the name plus "(" stops one name from matching a longer name it prefixes.
            if (call.startsWith(name + "(")) {
                calls.add(call);
            }
        }
        return calls;
    }

    /** Runs the main looper until the engine is told the callback, for up to 10 s. */
    private static String awaitCall(String name) {
        long end = System.currentTimeMillis() + 10_000;
        while (calls(name).isEmpty()) {
            ShadowLooper.idleMainLooper();
            if (System.currentTimeMillis() > end) {
                fail("no " + name + " within 10 s: " + Engine.calls);
            }
            sleep();
        }
        // Returns the earliest match, which is why tests clear Engine.calls before awaiting a name
        // seen earlier.
        return calls(name).get(0);
    }

    private static String awaitPage(WebView page) {
        long end = System.currentTimeMillis() + 10_000;
        // Done once the shadow records any loaded URL.
        while (shadowOf(page).getLastLoadedUrl() == null) {
            ShadowLooper.idleMainLooper();
            if (System.currentTimeMillis() > end) {
                fail("no page loaded within 10 s");
            }
            sleep();
        }
        return shadowOf(page).getLastLoadedUrl();
    }

    private static boolean contains(View root, View view) {
        // Depth-first search of the view tree, comparing views by identity.
        if (root == view) {
            return true;
        }
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                if (contains(group.getChildAt(i), view)) {
                    return true;
                }
            }
        }
        return false;
    }

    private static void sleep() {
        try {
            Thread.sleep(5);
        } catch (InterruptedException e) {
            // An interrupt becomes an AssertionError, so the waiting loops need no throws clause.
            throw new AssertionError(e);
        }
    }
}
