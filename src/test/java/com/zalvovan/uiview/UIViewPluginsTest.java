/*
 * Robolectric tests that sign in a session with Events.session, show each UIView plug-in by
 * location number, and check the event strings it reports through an Events listener. Events are
 * awaited in order, so each assertion pins both which events came and their sequence. The plug-ins
 * are process-wide objects that every test shares, so closeViews shuts them all after each test.
 * Several tests reach into the shown WebView's shadow clients to drive its callbacks directly: new
 * windows, JavaScript alerts and URL overrides.
 */
package com.zalvovan.uiview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.webkit.JsResult;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.epicgames.ue4.GameActivity;
import com.zalvovan.Configuration;
import com.zalvovan.Session;
import com.zalvovan.TestSession;
import com.zalvovan.UIView;
import com.zalvovan.uiview.common.CommonWebViewDialog;
import com.zalvovan.uiview.coupon.CouponDialog;
import com.zalvovan.uiview.customersupport.CustomerSupportDialog;
import com.zalvovan.uiview.gameguide.GameGuideDialog;
import com.zalvovan.uiview.selfcertification.SelfCertificationDialog;
import com.zalvovan.uiview.virtualad.VirtualAdModalView;

import java.util.Arrays;
import java.util.Collections;

import host.ShadowWebViewEngine;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * The virtual ads and the other UIView plug-ins, each shown through UIView.show at the
 * location nmplugin.xml gives it, from a signed-in session (the custom shop and the cafe: from the
 * bridge, in BillingTest and ZalvovanSTest).
 */
@RunWith(RobolectricTestRunner.class)
public class UIViewPluginsTest {

    /** The plug-ins are one object each for the process: a view left open would block the next show. */
    @After
    public void closeViews() {
        // Every plug-in is closed, including the custom shop and cafe that no test here shows, so
        // the next test starts with none open.
        CustomShop.getInstance().close();
        VirtualAdvertising.getInstance().close();
        CustomerSupport.getInstance().close();
        Coupon.getInstance().close();
        Cafe.getInstance().close();
        GameGuide.getInstance().close();
        SelfCertification.getInstance().close();
        CommonWebView.getInstance().close();
    }

    /** The page of a common web view shown from a signed-in session, loaded. */
    private static WebView commonPage(Events events) {
        Events.session();
        CommonWebView.show(TestSession.server.baseUrl() + "/webviewUrl/page/common", events);
        FrameLayout frame = Events.view(Events.shown(CommonWebViewDialog.class), "nm_common_webview_webview");
        // The cast relies on the web view being the frame's first child.
        WebView page = (WebView) frame.getChildAt(0);
        // Waiting for the load means callers see the page's URL and clients in place before they
        // drive them.
        ShadowWebViewEngine.awaitLoaded(page);
        return page;
    }

    @Test
    public void aVirtualAdOpensWhenItsPageHasLoadedAndClosesFromThePage() {
        // The request count before showing lets Events.requested look only at requests made from
        // here on.
        int from = TestSession.server.requests.size();
        Events.session();
        Events events = new Events();
        // Location 1401 opens the virtual ad, as the VirtualAdModalView awaited next shows.
        UIView.show(1401, events);
        VirtualAdModalView ad = Events.shown(VirtualAdModalView.class);
        Events.requested(from, "GET /popupUrl/files/popup1401.html");
        WebView page = Events.view(ad, "nm_virtual_ad_webview");
        // Exactly one event is expected here: opened, reported once the ad's page has loaded.
        assertEquals(Collections.singletonList("opened"), events.await(1));
        // The close comes from inside the page, so the view must turn the page's click into a
        // closed event.
        ShadowWebViewEngine.click(page, "close");
        assertEquals(Arrays.asList("opened", "closed"), events.await(2));
        // The dialog may close after the event arrives, so this polls rather than asserting at
        // once.
        Events.until(() -> !ad.isShowing());
    }

    @Test
    public void aVirtualAdsNextStepOnAnotherHostThanTheServedAdFails() {
        GameActivity activity = Events.session();
        Events events = new Events();
        UIView.show(1401, events);
        VirtualAdModalView ad = Events.shown(VirtualAdModalView.class);
        assertEquals(Collections.singletonList("opened"), events.await(1));
        // The served ad's next page, but under another name of its host
        String page = TestSession.server.baseUrl().replace("127.0.0.1", "localhost") + "/popupUrl/files/popup1401_next.html";
        // The deep link uses the nm-plus-game-code scheme with host virtual.ad; step=2 asks for
        // the next step, and fileUrl carries the encoded page address.
        Session.onNewIntent(activity, new Intent(Intent.ACTION_VIEW,
                Uri.parse("nm" + Configuration.getGameCode() + "://virtual.ad?step=2&fileUrl=" + Uri.encode(page))));
        // The other host name makes the step fail instead of loading, while the ad itself stays
        // open on its first page.
        assertEquals(Arrays.asList("opened", "failed"), events.await(2));
        assertTrue(ad.isShowing());
    }

    @Test
    public void theOtherPlugInsOpenTheirViewsAtTheirLocations() {
        Events.session();
        // Each row pairs a location with the dialog class it must open.
        Object[][] views = {
                {401, CustomerSupportDialog.class},
                {501, CouponDialog.class},
                {901, GameGuideDialog.class},
                {1501, SelfCertificationDialog.class},
        };
        for (Object[] view : views) {
            // A fresh Events per row keeps each assertion to that plug-in's events alone.
            Events events = new Events();
            UIView.show((Integer) view[0], events);
            // The cast is unchecked because the rows are held as Object.
            @SuppressWarnings("unchecked")
            Dialog dialog = Events.shown((Class<? extends Dialog>) view[1]);
            // The message names the location, so a failure shows which row broke.
            assertEquals("location " + view[0], Collections.singletonList("opened"), events.await(1));
            // Dismissing before the next row keeps one open dialog from blocking the next show.
            dialog.dismiss();
        }
    }

    @Test
    public void aNewWindowTheGameGuidesPageOpensLoadsItsAddressInTheGuide() {
        Events.session();
        UIView.show(901, new Events());
        FrameLayout frame = Events.view(Events.shown(GameGuideDialog.class), "nm_game_guide_webview");
        WebView page = (WebView) frame.getChildAt(0);
        ShadowWebViewEngine.awaitLoaded(page);
        WebView.WebViewTransport transport = page.new WebViewTransport();
        // A true return means the guide accepted a new-window request made with a user gesture and
        // not as a dialog.
        assertTrue(shadowOf(page).getWebChromeClient().onCreateWindow(page, false, true,
                Message.obtain(new Handler(Looper.getMainLooper()), 0, transport)));
        String address = TestSession.server.baseUrl() + "/webviewUrl/page/common";
        // Loading through the transport's web view must end in the guide's own page, as the check
        // on page.getUrl shows.
        transport.getWebView().loadUrl(address);
        ShadowWebViewEngine.awaitLoaded(page);
        assertEquals(address, page.getUrl());
    }

    @Test
    public void aLocationNoPlugInHasFailsAndSoDoesTheCommonWebViewWithoutAnAddress() {
        Events.session();
        Events unknown = new Events();
        // Location 9999 has no plug-in, so show reports failed and opens no view.
        UIView.show(9999, unknown);
        assertEquals(Collections.singletonList("failed"), unknown.await(1));

        Events common = new Events();
        // Shown by location alone, the common web view gets no address and reports failed.
        UIView.show(801, common);
        assertEquals(Collections.singletonList("failed"), common.await(1));
    }

    @Test
    public void aRewardLinkWithoutAnActionRewardsTheCommonWebViewOnce() {
        Events events = new Events();
        WebView page = commonPage(events);
        String reward = "http://receiverewardok/";
        // Offering the link to the client first, and loading it only if not overridden, covers
        // both ways the reward might be handled.
        if (!shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, reward)) {
            page.loadUrl(reward);
        }
        ShadowWebViewEngine.awaitLoaded(page);
        // The list is read directly, not awaited, so a second rewarded event would show up here.
        assertEquals(Arrays.asList("opened", "rewarded"), events.events);
    }

    @Test
    public void anAlertTheCommonWebViewShowsCancelledWithBackReleasesThePagesScript() {
        WebView page = commonPage(new Events());
        // The listener ignores the outcome; the shadow records whether cancel was called.
        JsResult result = new JsResult(settled -> { });
        shadowOf(page).getWebChromeClient().onJsAlert(page, page.getUrl(), "Saved", result);
        // Cancelling the dialog stands in for pressing back.
        ShadowAlertDialog.getLatestAlertDialog().cancel();
        // Runs the cancel handling queued on the main looper before the result is checked.
        ShadowLooper.idleMainLooper();
        assertTrue("the alert's JsResult was not cancelled", shadowOf(result).wasCancelled());
    }

    @Test
    public void anIntentLinkToAnAbsentAppOnADeviceWithNoStoreIsTakenWithoutACrash() {
        WebView page = commonPage(new Events());
        // With checkActivities on, starting an activity that nothing resolves fails, as on a
        // device with neither the app nor a store.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        try {
            // True means the client took the link itself and returned without throwing.
            assertTrue(shadowOf(page).getWebViewClient()
                    .shouldOverrideUrlLoading(page, "intent://open#Intent;scheme=othergame;package=com.zalvovan.othergame;end"));
        } finally {
            // The check is turned off again even if the assertion fails.
            shadowOf(RuntimeEnvironment.getApplication()).checkActivities(false);
        }
    }
}
