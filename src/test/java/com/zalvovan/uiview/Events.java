/*
 * Collects what a UIView tells its listener and holds the waits and lookups that the UIView tests
 * share. Every wait goes through until, which runs the main looper between checks, fails after 30
 * s and runs the looper once more when the condition holds. session gives each test a new
 * signed-in player, requested watches the server's request log from a given index, and shown and
 * view find the dialog and its views by resource name, failing when one is missing.
 */
package com.zalvovan.uiview;

import static org.junit.Assert.fail;

import android.app.Dialog;
import android.view.View;

import com.epicgames.ue4.GameActivity;
import com.zalvovan.TestSession;
import com.zalvovan.UIView;
import com.zalvovan.core.SessionImpl;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * A UIView listener that keeps what it was told ("opened", "closed", "failed", "rewarded"), and
 * the waits the UIView tests share.
 */
public class Events implements UIView.UIViewListener {
    /**
     * A CopyOnWriteArrayList, so the test thread can read or return the list while listener calls
     * are still adding to it.
     */
    public final List<String> events = new CopyOnWriteArrayList<>();

    @Override
    public void onOpened() {
        events.add("opened");
    }

    @Override
    public void onClosed() {
        events.add("closed");
    }

    @Override
    public void onFailed() {
        events.add("failed");
    }

    @Override
    public void onRewarded() {
        events.add("rewarded");
    }

    /**
     * A started session, signed in as a new player: the SDK keeps the player of the last sign in,
     * and what the plug-ins store is kept per player.
     */
    public static GameActivity session() {
        TestSession.created();
        // Resetting before the sign-in makes signedIn create a new player.
        SessionImpl.getInstance().resetSession();
        return TestSession.signedIn();
    }

    /** Runs the main looper until the listener has been told n things, for up to 30 s. */
    public List<String> await(int n) {
        until(() -> events.size() >= n);
        // Returns the live list, which may hold more than n entries by then.
        return events;
    }

    /** Runs the main looper until the condition holds, for up to 30 s. */
    public static void until(java.util.function.BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 30_000;
        while (!condition.getAsBoolean()) {
            ShadowLooper.idleMainLooper();
            // The deadline is checked after each looper run, so a condition met during the last
            // run is still seen at the next check.
            if (System.currentTimeMillis() > end) {
                fail("not within 30 s");
            }
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // One more looper run after the condition holds lets the work posted by the last step
        // finish before the caller goes on.
        ShadowLooper.idleMainLooper();
    }

    /** Waits for a request to the stand-in server, made after the first `from` requests, that starts with the text. */
    public static void requested(int from, String start) {
        until(() -> {
            // The server's list is copied before subList, since requests can arrive while the
            // check runs; `from` must not exceed the copy's size.
            List<String> requests = new ArrayList<>(TestSession.server.requests);
            return requests.subList(from, requests.size()).stream().anyMatch(r -> r.startsWith(start));
        });
    }

    /** The dialog shown last, once it is showing and of the given type. */
    public static <T extends Dialog> T shown(Class<T> type) {
        // The dialog must be both of the type and showing, since the latest dialog may still be an
        // earlier one.
        until(() -> type.isInstance(ShadowDialog.getLatestDialog()) && ShadowDialog.getLatestDialog().isShowing());
        return type.cast(ShadowDialog.getLatestDialog());
    }

    /** A view of the dialog by its resource name. */
    public static <T extends View> T view(Dialog dialog, String name) {
        // getIdentifier gives 0 for an unknown name, so findViewById finds nothing and the test
        // fails with the name.
        int id = dialog.getContext().getResources().getIdentifier(name, "id", dialog.getContext().getPackageName());
        T view = dialog.findViewById(id);
        if (view == null) {
            fail("no view " + name);
        }
        return view;
    }

    /** A view inside the given one by its resource name. */
    public static <T extends View> T view(View parent, String name) {
        int id = parent.getContext().getResources().getIdentifier(name, "id", parent.getContext().getPackageName());
        T view = parent.findViewById(id);
        if (view == null) {
            fail("no view " + name);
        }
        return view;
    }
}
