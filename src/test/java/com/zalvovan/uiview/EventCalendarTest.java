/*
 * Shows the event calendar through UIView.show, with an Events listener, and through the bridge's
 * ShowUIView, then checks the dialog's list rows, clicks and badge count against the server's
 * events. Each test starts from Events.session, a new signed-in player, so the read state and
 * rewards of earlier tests are not carried over. Every wait runs the main looper through
 * Events.until; the @After close keeps a calendar left open from blocking the next show.
 */
package com.zalvovan.uiview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.epicgames.ue4.engine.Engine;
import com.zalvovan.TestSession;
import com.zalvovan.UIView;
import com.zalvovan.revolutionthm.ZalvovanS;
import com.zalvovan.uiview.eventcalendar.EventCalendarDialog;

import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The event calendar, shown through UIView.show (and the bridge's ShowUIView) from a signed-in session. */
@RunWith(RobolectricTestRunner.class)
public class EventCalendarTest {
    /**
     * The same ID serves both UIView.show and ShowUIView, and it appears in the bridge's
     * callbacks, e.g. OnShowUIViewClosed(1201).
     */
    private static final int EVENT_CALENDAR = 1201;

    /** The plug-in is one object for the process: a calendar left open would block the next show. */
    @After
    public void closeCalendar() {
        EventCalendar.getInstance().close();
    }

    private static int badgeCount() {
        // Integer.MIN_VALUE marks that no answer has come yet, and a failure is turned into -100,
        // so any real count can be told apart from both.
        AtomicInteger count = new AtomicInteger(Integer.MIN_VALUE);
        EventCalendar.requestBadgeCount((result, n) -> count.set(result.isSuccess() ? n : -100));
        Events.until(() -> count.get() != Integer.MIN_VALUE);
        return count.get();
    }

    /** The list's row for the event titled so, once the list has laid it out. */
    private static View row(ListView list, String title) {
        View[] found = new View[1];
        // Rows appear only after the list has laid them out on later looper passes, so the search
        // repeats until a row's text1 equals the title.
        Events.until(() -> {
            for (int i = 0; i < list.getChildCount(); i++) {
                View row = list.getChildAt(i);
                TextView text = Events.view(row, "text1");
                if (text.getText().toString().equals(title)) {
                    found[0] = row;
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    @Test
    public void theCalendarListsThePlayersEventsAndClosesThroughTheListener() {
        Events.session();
        Events events = new Events();
        UIView.show(EVENT_CALENDAR, events);
        EventCalendarDialog dialog = Events.shown(EventCalendarDialog.class);
        assertEquals(Collections.singletonList("opened"), events.events);

        ListView list = Events.view(dialog, "list");
        // The server gives this player three events, which is also the badge count before any is
        // read.
        assertEquals(3, list.getAdapter().getCount());
        row(list, "Notice event 1");
        Events.view(dialog, "close").performClick();

        assertEquals(Arrays.asList("opened", "closed"), events.await(2));
    }

    @Test
    public void aCalendarWithATappedQuestEventClosesThroughTheBridge() {
        Events.session();
        Engine.calls.clear();
        ZalvovanS.ShowUIView(EVENT_CALENDAR);
        EventCalendarDialog dialog = Events.shown(EventCalendarDialog.class);
        // Tapping a quest event, then closing, records only the opened and closed calls for 1201;
        // the tap itself tells the bridge nothing.
        Events.view(row(Events.view(dialog, "list"), "Quest event 2"), "item_main").performClick();
        Events.view(dialog, "close").performClick();

        Events.until(() -> Engine.calls.contains("OnShowUIViewClosed(1201)"));
        assertEquals("[OnShowUIViewOpened(1201), OnShowUIViewClosed(1201)]", Engine.calls.toString());
    }

    @Test
    public void aWinnersEventMarksItsRewardAndAnOpenedEventIsReadOnTheServer() {
        Events.session();
        assertEquals(3, badgeCount());
        UIView.show(EVENT_CALENDAR, new Events());
        ListView list = Events.view(Events.shown(EventCalendarDialog.class), "list");

        // The mark of an unclaimed reward sits at the end of the title.
        assertNotNull(Events.<TextView>view(row(list, "Winners event 3"), "text1").getCompoundDrawables()[2]);
        View notice = row(list, "Notice event 1");
        assertNull(Events.<TextView>view(notice, "text1").getCompoundDrawables()[2]);

        Events.view(notice, "item_main").performClick();
        // The row is looked up again after the click, because the list may lay out its rows anew.
        View opened = row(list, "Notice event 1");
        Events.until(() -> Events.view(opened, "item_content").getVisibility() == View.VISIBLE);
        assertEquals("Notice event 1", Events.<TextView>view(opened, "content_title").getText().toString());
        assertEquals("a notice has no reward", View.GONE, Events.view(opened, "reward_layout").getVisibility());
        // Opening the notice marks it as read on the server, so the count falls from 3 to 2; it is
        // polled because the read is sent asynchronously.
        Events.until(() -> badgeCount() == 2);
    }

    @Test
    public void aCalendarTheServerCannotGiveFailsAndALaterShowWorks() {
        Events.session();
        // With the calendar's URL down the show fails; the finally block brings the URL back up
        // even if the assertion fails.
        TestSession.server.setDown("eventCalendarUrl", true);
        Events failed = new Events();
        try {
            UIView.show(EVENT_CALENDAR, failed);
            assertEquals(Collections.singletonList("failed"), failed.await(1));
        } finally {
            TestSession.server.setDown("eventCalendarUrl", false);
        }

        Events events = new Events();
        UIView.show(EVENT_CALENDAR, events);
        assertEquals(Collections.singletonList("opened"), events.await(1));
        // The failed listener never later hears "opened", even though the next show works.
        assertFalse(failed.events.contains("opened"));
    }

    @Test
    public void aBadgeCountTheServerCannotGiveIsAFailure() {
        Events.session();
        TestSession.server.setDown("eventCalendarUrl", true);
        try {
            assertEquals(-100, badgeCount());
        } finally {
            TestSession.server.setDown("eventCalendarUrl", false);
        }
    }

    @Test
    public void aSecondShowWhileTheFirstIsPendingFailsAndTheFirstOpens() {
        Events.session();
        Events first = new Events();
        Events second = new Events();
        UIView.show(EVENT_CALENDAR, first);
        // The second show comes before the first has opened, so only the first gets "opened" and
        // the second only "failed".
        UIView.show(EVENT_CALENDAR, second);

        assertEquals(Collections.singletonList("opened"), first.await(1));
        assertEquals(Collections.singletonList("failed"), second.await(1));
    }
}
