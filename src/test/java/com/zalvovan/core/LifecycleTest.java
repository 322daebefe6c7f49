/*
 * Checks that Session passes each host lifecycle call on to an ApplicationCallback registered with
 * ActivityManager, in the order the calls are made. It also checks that onNewIntent routes view
 * intents to the listeners set through AppEvents. An open link's query reaches the deep link
 * listener. A purchase link fires the reward listener only when its resultCode is 0.
 */
package com.zalvovan.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;

import com.epicgames.ue4.GameActivity;
import com.zalvovan.AppEvents;
import com.zalvovan.Session;
import com.zalvovan.TestSession;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The host's lifecycle calls reach the plug-ins, and deep links reach their handlers. */
@RunWith(RobolectricTestRunner.class)
public class LifecycleTest {

    @Test
    public void lifecycleCallsReachTheRegisteredCallbacks() {
        TestSession.created();
        // Calls are recorded as strings, so one list comparison checks both that each call arrived
        // and their order; the request codes show the arguments were passed through.
        List<String> calls = new ArrayList<>();
        ActivityManager.getInstance().addCallback(new ApplicationCallback() {
            public void onActivityResult(int requestCode, int resultCode, Intent data) { calls.add("result " + requestCode); }
            public void onConfigurationChanged(Configuration newConfig) { calls.add("configuration"); }
            public void onDestroy() { calls.add("destroy"); }
            public void onPause() { calls.add("pause"); }
            public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) { calls.add("permissions " + requestCode); }
            public void onResume() { calls.add("resume"); }
            public void onStop() { calls.add("stop"); }
        });
        Session session = Session.getInstance();

        session.onPause();
        session.onResume();
        // The null data Intent is still forwarded, since "result 7" must appear.
        session.onActivityResult(7, 0, null);
        session.onRequestPermissionsResult(8, new String[0], new int[0]);
        session.onConfigurationChanged(new Configuration());
        session.onStop();
        session.onDestroy();

        // A missing, extra or out-of-order forward breaks this equality.
        assertEquals(List.of("pause", "resume", "result 7", "permissions 8", "configuration", "stop", "destroy"), calls);
    }

    @Test
    public void deepLinksGoToTheHandlerOfTheirHost() {
        GameActivity activity = TestSession.created();
        // The game's start set its own listeners, which these replace.
        AtomicReference<Uri> deepLink = new AtomicReference<>();
        AtomicReference<Boolean> rewarded = new AtomicReference<>();
        AppEvents.setDeepLinkListener(deepLink::set);
        AppEvents.setRewardListener(() -> rewarded.set(true));

        Session.onNewIntent(activity, new Intent(Intent.ACTION_VIEW, Uri.parse("game://app.event.manager/purchase?resultCode=1")));
        Session.onNewIntent(activity, new Intent(Intent.ACTION_VIEW, Uri.parse("game://other.host/open")));
        Session.onNewIntent(activity, new Intent(Intent.ACTION_VIEW, Uri.parse("game://app.event.manager/open?item=3")));
        assertEquals("3", TestSession.await(deepLink).getQueryParameter("item"));
        // This is checked after the wait above has run the looper, so a reward fired for the
        // resultCode=1 link would already be visible.
        assertNull(rewarded.get());

        Session.onNewIntent(activity, new Intent(Intent.ACTION_VIEW, Uri.parse("game://app.event.manager/purchase?resultCode=0")));
        // resultCode=0 is the purchase result that fires the reward listener.
        assertEquals(true, TestSession.await(rewarded));
    }
}
