/*
 * Checks that the security bridge's calls reach the NmssSa instance. Run stores the running id,
 * SendPoint records a coordinate pair as text, and GetCertValue returns the service's answer to a
 * challenge, which here is the challenge itself. The engine is told nothing, so Engine.calls stays
 * empty.
 */
package com.zalvovan.revolutionthm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.epicgames.ue4.engine.Engine;
import com.zalvovan.TestSession;

import nmss.app.NmssSa;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The engine's security calls reach the security service. */
@RunWith(RobolectricTestRunner.class)
public class SecurityTest {

    @Test
    public void theSecurityCallsReachTheService() {
        TestSession.activity();
        Engine.calls.clear();

        ZalvovanSSecurity.Run("idc-1");
        // Engine.calls was cleared before this call, so the final emptiness check covers what this
        // call reports.
        ZalvovanSSecurity.DetectApkIntgError(true, false);
        ZalvovanSSecurity.SendPoint(10.5f, 20f);

        assertEquals("idc-1", NmssSa.getInstObj().runningId);
        assertEquals("challenge-7", ZalvovanSSecurity.GetCertValue("challenge-7"));
        // The floats are joined with Java's default float text, so 20f appears as 20.0.
        assertTrue(NmssSa.getInstObj().points.contains("10.5,20.0"));
        assertTrue("an untampered package is not reported: " + Engine.calls, Engine.calls.isEmpty());
    }
}
