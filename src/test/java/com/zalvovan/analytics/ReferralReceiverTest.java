/*
 * Checks that the install-referrer broadcast reaches exactly one receiver, ReferralReceiver, and
 * that makeReferralUrl adds an encoded referrer only to market: links, leaving https links and the
 * empty string as they are.
 */
package com.zalvovan.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Intent;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** The install referrer: its broadcast is received (and no longer acted on); market links get a referrer. */
@RunWith(RobolectricTestRunner.class)
public class ReferralReceiverTest {

    @Test
    public void theReferrerBroadcastIsReceived() {
        Application app = RuntimeEnvironment.getApplication();
        Intent referrer = new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", "utm_source=test");

        // The matching receivers are read from the manifest registration before sending, so the
        // size check shows ReferralReceiver is the only match for this action.
        List<BroadcastReceiver> receivers = shadowOf(app).getReceiversForIntent(referrer);
        app.sendBroadcast(referrer);
        ShadowLooper.idleMainLooper();

        assertEquals(1, receivers.size());
        assertTrue(receivers.get(0) instanceof ReferralReceiver);
        assertTrue(shadowOf(app).getBroadcastIntents().contains(referrer));
    }

    @Test
    public void onlyMarketLinksGetTheReferrer() {
        // The whole referrer is URL-encoded as one query value: '=' becomes %3D and '&' becomes
        // %26, and the 7 passed in ends up as the adKey value.
        assertEquals("market://details?id=com.game&referrer=serviceName%3Dnetmarbles%26adKey%3D7",
                ReferralReceiver.makeReferralUrl("market://details?id=com.game", 7));
        assertEquals("https://play.google.com/store/apps/details?id=com.game",
                ReferralReceiver.makeReferralUrl("https://play.google.com/store/apps/details?id=com.game", 7));
        // An empty link stays empty instead of gaining a referrer.
        assertEquals("", ReferralReceiver.makeReferralUrl("", 7));
    }
}
