package com.epicgames.ue4;

import static org.junit.Assert.assertSame;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The start: launches the game's activity as the host does, with the engine stand-in loaded. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void launchesGameActivity() {
        GameActivity activity = Robolectric.buildActivity(GameActivity.class).setup().get();

        assertSame(activity, GameActivity.Get());
        System.out.println("[start] GameActivity resumed: " + activity.getComponentName());
    }
}
