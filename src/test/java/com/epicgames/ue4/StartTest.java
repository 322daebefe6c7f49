/*
 * Checks that TestSession.activity() yields the same object GameActivity.Get() returns, and that
 * the engine recorded an OnSessionCreated() call during start-up.
 */
package com.epicgames.ue4;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.epicgames.ue4.engine.Engine;
import com.zalvovan.TestSession;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: launches the game's activity as the host does, with the engine stand-in loaded and
 * the stand-in server running; the activity creates the session through the bridge.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void launchesGameActivityWhichCreatesTheSession() {
        GameActivity activity = TestSession.activity();

        assertSame(activity, GameActivity.Get());
        System.out.println("[start] GameActivity resumed: " + activity.getComponentName());
        // The message prints every recorded engine call, so a failure shows what the bridge did
        // call.
        assertTrue(Engine.calls.toString(), Engine.calls.contains("OnSessionCreated()"));
    }
}
