/*
 * Checks, through the engine's recorded calls, what follows AD.PlayVideoAD once
 * AD.IsRewardedVideoAvailable returns true. Setup waits for that, then clears Engine.calls, so
 * each test sees only the calls its own requests produce.
 */
package com.zalvovan.revolutionthm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.epicgames.ue4.engine.Engine;
import com.zalvovan.TestSession;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/** Rewarded video ads: a video played through gives the engine its reward. */
@RunWith(RobolectricTestRunner.class)
public class AdTest {

    @Before
    public void initializedWithAnAdReady() throws InterruptedException {
        AD.Initialize(TestSession.activity(), "app-key", "user-1");
        // Ten-second deadline. Each pass runs the work posted to the main looper, then sleeps 5
        // ms.
        long end = System.currentTimeMillis() + 10_000;
        while (!AD.IsRewardedVideoAvailable()) {
            ShadowLooper.idleMainLooper();
            if (System.currentTimeMillis() > end) {
                fail("no rewarded video within 10 s");
            }
            Thread.sleep(5);
        }
        Engine.calls.clear();
    }

    @Test
    public void aVideoPlayedThroughIsRewarded() {
        AD.PlayVideoAD("Main_Menu");

        // The whole sequence must match in order: the opened, rewarded and closed logs, each with
        // code 0 and empty text, then a true result.
        assertEquals(List.of(
                "OnVideoLog(onRewardedVideoAdOpened, 0, )",
                "OnVideoLog(onRewardedVideoAdRewarded, 0, )",
                "OnVideoLog(onRewardedVideoAdClosed, 0, )",
                "OnVideoADResult(true)"), Bridge.awaitCall("OnVideoADResult(true)"));
    }

    @Test
    public void aVideoAskedForBeforeTheNextIsReadyFailsToShowAndRewardsNothing() {
        AD.PlayVideoAD("Main_Menu");
        // Issued straight after the first, with no looper idling between. The test expects a
        // show-failure log with code 509, and exactly one OnVideoADResult among the calls up to
        // it.
        AD.PlayVideoAD("Main_Menu");

        List<String> calls = Bridge.awaitCall("OnVideoLog(onRewardedVideoAdShowFailed, 509, Show Fail - No ads to show)");
        assertEquals(1, calls.stream().filter(call -> call.startsWith("OnVideoADResult")).count());
    }
}
