/*
 * Checks that the Facebook bridge's profile request answers the engine through OnRequestMyProfile
 * even when no profile comes back. With a signed-in session and the bridge initialized, the
 * failure reaches the engine as false with a null profile once the main looper has run.
 */
package com.zalvovan.revolutionthm;

import static org.junit.Assert.assertEquals;

import com.epicgames.ue4.GameActivity;
import com.epicgames.ue4.engine.Engine;
import com.zalvovan.TestSession;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/** The Facebook bridge's profile request answers the engine through its native callback. */
@RunWith(RobolectricTestRunner.class)
public class ZalvovanSFacebookTest {

    @Test
    public void myProfileRequestAnswersTheEngine() {
        GameActivity activity = TestSession.signedIn();
        ZalvovanSFacebook.Initialize(activity);
        Engine.calls.clear();

        ZalvovanSFacebook.requestMyProfile();
        // The answer is there only after the main looper has run.
        ShadowLooper.idleMainLooper();

        // The Facebook plug-in no longer serves profiles (deprecated at 1.1.0): the engine hears the failure.
        assertEquals("[OnRequestMyProfile(false, null)]", Engine.calls.toString());
    }
}
