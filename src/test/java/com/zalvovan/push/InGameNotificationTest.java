/*
 * Tests in-game notifications, which the server holds per game and player and the SDK keeps and
 * counts. item builds a NotificationItem whose window is given in seconds from now, send queues it
 * on TestSession.server, and keptKeys lists the keys the SDK keeps for one service code. Delivery
 * is asynchronous, so each check polls with PushHost.awaitTrue while the main looper runs. The
 * counts from getNewNotificationCount are checked against which items are current, not hidden, in
 * the device's language, not deleted and not read.
 */
package com.zalvovan.push;

import static org.junit.Assert.assertEquals;

import android.os.Bundle;

import com.zalvovan.Configuration;
import com.zalvovan.Notification;
import com.zalvovan.Session;
import com.zalvovan.TestSession;
import com.zalvovan.notification.nano.FilterValues;
import com.zalvovan.notification.nano.NotificationItem;
import com.zalvovan.plugin.Transfer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * In-game notifications, which the player's TCP session asks the server for and the
 * server sends while the session is up.
 */
@RunWith(RobolectricTestRunner.class)
public class InGameNotificationTest {

    @Before
    public void startHost() {
        PushHost.start();
    }

    /**
     * A notification of the service, valid from startOffset to endOffset seconds from now. Each
     * test has its own service, as the player and the server's notifications outlive a test.
     */
    private static NotificationItem item(String serviceCode, String serviceDataKey, long startOffset, long endOffset, String filterKey, String... filterValues) {
        // Dates are in seconds since the epoch; with offsets -60 and 3600 the item is valid from a
        // minute ago to an hour from now.
        long now = System.currentTimeMillis() / 1000;
        NotificationItem item = new NotificationItem();
        item.serviceCode = serviceCode;
        item.serviceDataKey = serviceDataKey;
        item.startDate = now + startOffset;
        item.endDate = now + endOffset;
        // The extra data holds the item's own key, so the test can tell each kept item's payload
        // apart.
        item.extraData = "{\"reward\":\"" + serviceDataKey + "\"}";
        // A null filterKey gives an item with no filter; otherwise the filter map holds just that
        // one key.
        if (filterKey != null) {
            FilterValues values = new FilterValues();
            values.values = filterValues;
            item.filter = new HashMap<>();
            item.filter.put(filterKey, values);
        }
        return item;
    }

    private static void send(NotificationItem item) {
        TestSession.server.addNotification(Configuration.getGameCode(), Session.getInstance().getPlayerID(), item);
    }

    private static List<String> keptKeys(String serviceCode) {
        List<String> keys = new ArrayList<>();
        for (Notification.NotificationDetails details : Notification.getNotificatonDetailsList()) {
            if (details.serviceCode.equals(serviceCode)) {
                keys.add(details.serviceDataKey);
            }
        }
        // Sorting makes the result independent of the order in which the items arrived.
        Collections.sort(keys);
        return keys;
    }

    @Test
    public void notificationsKeptForThePlayerAndSentLaterAreCounted() {
        TestSession.signedIn();

        // Kept as the player signs in, and asked for by the TCP session.
        send(item("event", "event-1", -60, 3600, null));
        // The first item is already on the server at sign-in, so it comes with the session's first
        // request.
        PushHost.awaitTrue(() -> Notification.getNewNotificationCount("event") == 1);
        // Sent by the server while the session is up.
        send(item("event", "event-2", -60, 3600, null));
        PushHost.awaitTrue(() -> Notification.getNewNotificationCount("event") == 2);

        assertEquals(List.of("event-1", "event-2"), keptKeys("event"));
        // Counts are per service code, so the other code stays at zero.
        assertEquals(0, Notification.getNewNotificationCount("guild"));
        for (Notification.NotificationDetails details : Notification.getNotificatonDetailsList()) {
            if (details.serviceCode.equals("event")) {
                assertEquals("{\"reward\":\"" + details.serviceDataKey + "\"}", details.extraData);
            }
        }
    }

    @Test
    public void onlyCurrentUnreadNotificationsForThisDeviceAreCounted() {
        TestSession.signedIn();
        send(item("mail", "now", -60, 3600, null));
        PushHost.awaitTrue(() -> Notification.getNewNotificationCount("mail") == 1);

        // Only "now" and "english" are expected to count: "over" has ended, "later" has not
        // started, "hidden" is filtered out by NMDisplay and "korean" by NMLanguage.
        send(item("mail", "over", -3600, -60, null));
        send(item("mail", "later", 3600, 7200, null));
        send(item("mail", "hidden", -60, 3600, "NMDisplay", "N"));
        send(item("mail", "english", -60, 3600, "NMLanguage", "en_GB"));
        send(item("mail", "korean", -60, 3600, "NMLanguage", "ko_KR"));
        // The expired one is kept only until the next full fetch, if the session was renewed meanwhile.
        PushHost.awaitTrue(() -> keptKeys("mail").containsAll(List.of("now", "later", "hidden", "english", "korean")));
        assertEquals(2, Notification.getNewNotificationCount("mail"));

        // The server deletes one.
        NotificationItem deleted = item("mail", "now", -60, 3600, null);
        // An item flagged as deleted with the same code and key is expected to remove the kept
        // one.
        deleted.deleted = true;
        send(deleted);
        PushHost.awaitTrue(() -> !keptKeys("mail").contains("now"));
        assertEquals(1, Notification.getNewNotificationCount("mail"));

        // Another kit marks one read.
        Transfer.TransferMessage read = new Transfer.TransferMessage();
        read.sender = "community";
        read.receiver = "notification";
        read.action = "notification/read";
        read.type = 0;
        read.requestParams = new Bundle();
        read.requestParams.putString("serviceCode", "mail");
        // putStringArrayList takes an ArrayList, so the immutable List.of result is copied into
        // one.
        read.requestParams.putStringArrayList("serviceDataKeys", new ArrayList<>(List.of("english")));
        assertEquals(0, Transfer.send(read));
        assertEquals(0, Notification.getNewNotificationCount("mail"));
    }
}
