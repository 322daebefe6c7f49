package com.zalvovan.uiview;

import static org.junit.Assert.fail;

import android.app.Dialog;
import android.view.View;

import com.zalvovan.UIView;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * A UIView listener that keeps what it was told ("opened", "closed", "failed", "rewarded"), and
 * the waits the UIView tests share.
 */
public class Events implements UIView.UIViewListener {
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

    /** Runs the main looper until the listener has been told n things, for up to 10 s. */
    public List<String> await(int n) {
        until(() -> events.size() >= n);
        return events;
    }

    /** Runs the main looper until the condition holds, for up to 10 s. */
    public static void until(java.util.function.BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            ShadowLooper.idleMainLooper();
            if (System.currentTimeMillis() > end) {
                fail("not within 10 s");
            }
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        ShadowLooper.idleMainLooper();
    }

    /** The dialog shown last, once it is showing and of the given type. */
    public static <T extends Dialog> T shown(Class<T> type) {
        until(() -> type.isInstance(ShadowDialog.getLatestDialog()) && ShadowDialog.getLatestDialog().isShowing());
        return type.cast(ShadowDialog.getLatestDialog());
    }

    /** A view of the dialog by its resource name. */
    public static <T extends View> T view(Dialog dialog, String name) {
        int id = dialog.getContext().getResources().getIdentifier(name, "id", dialog.getContext().getPackageName());
        T view = dialog.findViewById(id);
        if (view == null) {
            fail("no view " + name);
        }
        return view;
    }
}
