/*
 * Test helpers that wait for the engine bridge. They poll Engine.calls, the list of calls the
 * engine was told, until an entry starts with the expected text, reading the list under a lock on
 * Engine.class. awaitCall drives the main looper itself, while awaitStarting hands the wait to
 * ActivityStarts.until.
 */
package com.zalvovan.revolutionthm;

import static org.junit.Assert.fail;

import com.epicgames.ue4.engine.Engine;

import java.util.ArrayList;
import java.util.List;

import host.ActivityStarts;

import org.robolectric.shadows.ShadowLooper;

/** What the engine was told, awaited: the bridge parts answer on the main thread, some after background work. */
final class Bridge {
    private Bridge() {
    }

    /** Waits as awaitCall does, while the device starts the activities the game asks for. */
    static void awaitStarting(String call) {
        ActivityStarts.until(() -> {
            synchronized (Engine.class) {
                return Engine.calls.stream().anyMatch(told -> told.startsWith(call));
            }
        });
    }

    /**
     * Runs the main looper until the engine was told the call (or a call that starts with the
     * given text), for up to 10 s; gives the calls so far.
     */
    static List<String> awaitCall(String call) {
        // The deadline is taken once, before the loop, so the 10 s bound covers all the polling
        // and not each round.
        long end = System.currentTimeMillis() + 10_000;
        while (true) {
            // Idling first lets main-thread callbacks posted by background work run before the
            // list is checked.
            ShadowLooper.idleMainLooper();
            List<String> calls;
            synchronized (Engine.class) {
                // The copy is what the caller gets, so calls appended later don't change it while
                // the caller asserts on it.
                calls = new ArrayList<>(Engine.calls);
            }
            if (calls.stream().anyMatch(told -> told.startsWith(call))) {
                return calls;
            }
            // fail throws, which ends the loop; because the match check comes first, a match found
            // on the last round still wins.
            if (System.currentTimeMillis() > end) {
                fail("the engine was not told " + call + " within 10 s: " + calls);
            }
            try {
                // The short sleep gives background threads time to post their results before the
                // next look.
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
