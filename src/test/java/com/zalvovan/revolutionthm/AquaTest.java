/*
 * Checks that Aqua.RunOnUiThread passes its long argument back to the engine as a single OnRun
 * call.
 */
package com.zalvovan.revolutionthm;

import static org.junit.Assert.assertEquals;

import com.epicgames.ue4.GameActivity;
import com.epicgames.ue4.engine.Engine;
import com.zalvovan.TestSession;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AquaTest {
    @Test
    public void runOnUiThreadHandsTheCodeBackToTheEngine() {
        GameActivity activity = TestSession.activity();
        Engine.calls.clear();

        Aqua.RunOnUiThread(activity, 42L);

        // The calls were cleared first and are checked right after the call with no looper idling,
        // so OnRun must already be the only recorded call.
        assertEquals("[OnRun(42)]", Engine.calls.toString());
    }
}
