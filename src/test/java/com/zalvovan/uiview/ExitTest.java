/*
 * Shows the exit view through UIView.show after a new sign-in and presses its buttons. The exit
 * button tells the listener "closed"; the cancel button closes the view and tells it nothing; with
 * no listener, the exit button finishes the activity. Exit is one object for the process, so each
 * test closes it afterwards, and Exit.isExitViewProcessKill is set back to true after being
 * switched off.
 */
package com.zalvovan.uiview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.Button;
import android.widget.ImageView;

import com.epicgames.ue4.GameActivity;
import com.zalvovan.TestSession;
import com.zalvovan.UIView;
import com.zalvovan.uiview.exit.ExitDialog;

import java.util.Collections;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The exit view, shown through UIView.show from a signed-in session. */
@RunWith(RobolectricTestRunner.class)
public class ExitTest {
    private static final int EXIT = 1101;

    /** The plug-in is one object for the process: an exit view left open would block the next show. */
    @After
    public void closeViews() {
        Exit.getInstance().close();
    }

    private static ExitDialog showExit(Events events) {
        // The request count is taken before the sign-in, so only requests made by this sign-in are
        // searched for the exit view's data.
        int from = TestSession.server.requests.size();
        Events.session();
        // The exit view's data is asked for at sign in.
        Events.requested(from, "GET /marblePopUrl");
        UIView.show(EXIT, events);
        return Events.shown(ExitDialog.class);
    }

    @Test
    public void exitConfirmedClosesTheViewAndTellsTheListener() {
        Events events = new Events();
        ExitDialog dialog = showExit(events);

        // The game button has an image loaded from the data the view was given.
        assertTrue(Events.<ImageView>view(dialog, "marblepop_exitview_gamebutton").getDrawable() != null);
        Events.<Button>view(dialog, "marblepop_exitview_exitbutton").performClick();

        assertEquals(Collections.singletonList("closed"), events.await(1));
        assertFalse(dialog.isShowing());
    }

    @Test
    public void exitCancelledOnlyClosesTheView() {
        Events events = new Events();
        ExitDialog dialog = showExit(events);

        Events.<Button>view(dialog, "marblepop_exitview_cancelbutton").performClick();
        // The dialog closes asynchronously, so the test waits for it before checking that the
        // listener heard nothing.
        Events.until(() -> !dialog.isShowing());

        assertEquals(Collections.emptyList(), events.events);
    }

    @Test
    public void exitWithoutListenerFinishesTheGame() {
        GameActivity activity = Events.session();
        // Switched off only for this test and set back to true in the finally block, so later
        // tests see it unchanged.
        Exit.isExitViewProcessKill = false;
        try {
            UIView.show(EXIT, null);
            Events.<Button>view(Events.shown(ExitDialog.class), "marblepop_exitview_exitbutton").performClick();

            // With no listener to tell, exiting finishes the game's activity.
            assertTrue(activity.isFinishing());
        } finally {
            Exit.isExitViewProcessKill = true;
        }
    }
}
