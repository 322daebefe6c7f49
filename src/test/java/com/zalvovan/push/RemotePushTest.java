/*
 * Tests remote push end to end with FCM events delivered by PushHost. The tests cover token
 * registration at sign-in, the display of a message with its title, text, channel and image, the
 * handling of its tap and dismissal, and which kinds of message are shown while the game is in the
 * foreground. They also cover the flow of PermissionRequestActivity. shownTexts reads the texts
 * currently posted. pushLogsAtTheServer filters the server's shared log list to one push, which
 * lets the test poll until the expected log entries have arrived.
 */
package com.zalvovan.push;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Process;
import android.view.ViewGroup;

import com.epicgames.ue4.GameActivity;
import com.zalvovan.Session;
import com.zalvovan.TestSession;
import com.zalvovan.pushnotification.PushNotification;
import com.zalvovan.pushnotification.permission.PermissionRequestActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

/**
 * The device's FCM token registered with the push server, an FCM message shown, its tap
 * and its dismissal, and the notification permission request.
 */
@RunWith(RobolectricTestRunner.class)
public class RemotePushTest {

    @Before
    public void startHost() {
        PushHost.start();
    }

    private static List<String> shownTexts(Context context) {
        List<String> texts = new ArrayList<>();
        for (Notification notification : shadowOf(context.getSystemService(NotificationManager.class)).getAllNotifications()) {
            CharSequence text = notification.extras.getCharSequence(Notification.EXTRA_TEXT);
            // Group summaries are skipped, so each message counts once by its own text;
            // notifications with no text are skipped too.
            if (!notification.isGroupSummary() && text != null) {
                texts.add(text.toString());
            }
        }
        return texts;
    }

    /** The push kit's logs of this push that reached the log server: each as its eventType and value. */
    private static List<String> pushLogsAtTheServer(String pushId) {
        List<String> logs = new ArrayList<>();
        for (JSONObject log : TestSession.server.logs) {
            JSONObject entry = log.optJSONObject("I_LogDes");
            // Only entries of the PushKit service code whose instanceId equals this push's id are
            // kept.
            if (entry != null && entry.optString("serviceCode").equals("PushKit") && entry.optString("instanceId").equals(pushId)) {
                // Each entry becomes its eventType and value; with an abTest of "2" the test
                // expects entries such as "RECEIVED 2".
                logs.add(entry.optString("eventType") + " " + entry.opt("value"));
            }
        }
        return logs;
    }

    @Test
    public void signingInRegistersTheDevicesTokenWithThePushServer() {
        TestSession.signedIn();
        String token = PushHost.token();
        // Registration happens asynchronously after sign-in, so the test polls until the server
        // maps the token to the player.
        PushHost.awaitTrue(() -> Session.getInstance().getPlayerID().equals(TestSession.server.pushPlayerOf(token)));
    }

    @Test
    public void aMessageIsShownWithItsImageAndItsTapAndDismissalReachTheirReceiversAndTheLogServer() throws Exception {
        TestSession.created();
        ActivityController<GameActivity> game = TestSession.started();
        GameActivity activity = game.get();
        // Marking the app's process as cached makes the game look like it is in the background, so
        // the message is shown without any foreground setting.
        ActivityManager.RunningAppProcessInfo background = new ActivityManager.RunningAppProcessInfo(
                activity.getPackageName(), Process.myPid(), null);
        background.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf(activity.getSystemService(ActivityManager.class)).setProcesses(Collections.singletonList(background));
        // The image is written to local files, and its path is used as the content-data url, so
        // the large picture loads without a network.
        File image = new File(activity.getFilesDir(), "weekend.png");
        try (FileOutputStream out = new FileOutputStream(image)) {
            Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        NotificationManager notifications = activity.getSystemService(NotificationManager.class);
        // nanoTime gives an id unique to this run, so log entries left on the shared server by
        // other tests do not match.
        String pushId = String.valueOf(System.nanoTime());

        PushHost.message("pushId", pushId, "abTest", "2", "title", "Double%20EXP", "alert", "All weekend long",
                "content-data", "{\"big-title\":\"Weekend event\",\"url\":\"" + image.getPath()
                        + "\",\"execute-data\":{\"url\":\"https://event.example/weekend\"}}");
        // The remote message is expected under notification id 1; its percent-encoded title
        // "Double%20EXP" comes out as "Double EXP".
        Notification shown = shadowOf(notifications).getNotification(1);
        assertEquals("Double EXP", shown.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("All weekend long", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("default", shown.getChannelId());
        assertTrue(shown.extras.containsKey(Notification.EXTRA_PICTURE) || shown.extras.containsKey(Notification.EXTRA_PICTURE_ICON));

        // The tap brings the running game to the front with the intent, which the bridge hands to
        // the SDK: the click receiver opens the event page.
        shown.contentIntent.send();
        Intent tap = shadowOf(activity.getApplication()).getNextStartedActivity();
        assertEquals(activity.getPackageName() + ".push.action.CLICK", tap.getAction());
        // The tap is handed to the running game as a new intent; idling the looper lets the click
        // receiver start the VIEW activity.
        game.newIntent(tap);
        ShadowLooper.idleMainLooper();
        Intent opened = shadowOf(activity.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals(Uri.parse("https://event.example/weekend"), opened.getData());

        // RECEIVED and CLICK are awaited before the dismissal is sent, so the three entries arrive
        // in the asserted order.
        PushHost.awaitTrue(() -> pushLogsAtTheServer(pushId).size() == 2);
        shown.deleteIntent.send();
        PushHost.awaitTrue(() -> pushLogsAtTheServer(pushId).size() == 3);
        assertEquals(List.of("RECEIVED 2", "CLICK 2", "DISMISS 2"), pushLogsAtTheServer(pushId));
    }

    @Test
    public void inTheForegroundOnlyTheKindsTheGameAllowsAreShownAndAnEmptyAlertIsNot() {
        GameActivity activity = TestSession.created();

        // A created activity counts as the foreground here, and by default neither kind of message
        // is shown.
        PushHost.message("pushId", "1", "alert", "Maintenance tonight");
        PushHost.message("alert", "Your base is under attack");
        assertEquals(List.of(), shownTexts(activity));

        PushNotification.INSTANCE.setEnabledForegroundNoticeNotification(activity, true);
        // With notices allowed, only the message with a pushId and a non-empty alert is shown; the
        // one without a pushId and the empty alert are not.
        PushHost.message("pushId", "2", "alert", "");
        PushHost.message("pushId", "3", "alert", "Maintenance tonight");
        PushHost.message("alert", "Your base is under attack");
        assertEquals(List.of("Maintenance tonight"), shownTexts(activity));

        // Allowing game notifications as well lets the message without a pushId be shown too.
        PushNotification.INSTANCE.setEnabledForegroundGameNotification(activity, true);
        PushHost.message("alert", "Your base is under attack");
        assertTrue(shownTexts(activity).contains("Your base is under attack"));
    }

    @Test
    public void thePermissionActivityAsksForPostNotificationsAndReportsTheAnswer() {
        GameActivity activity = TestSession.created();
        assertEquals(PushNotification.PERMISSION_CODE_GRANTED, PushNotification.getCurrentNotificationPermissionCode(activity));
        // Turning notifications off makes the code DENIED even though the check above reported
        // GRANTED.
        shadowOf(activity.getSystemService(NotificationManager.class)).setNotificationsEnabled(false);
        assertEquals(PushNotification.PERMISSION_CODE_DENIED, PushNotification.getCurrentNotificationPermissionCode(activity));

        // The two arrays pair up: answer i must end with the callback getting code i, first denied
        // and then granted.
        int[] answers = {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED};
        int[] codes = {PushNotification.PERMISSION_CODE_DENIED, PushNotification.PERMISSION_CODE_GRANTED};
        for (int i = 0; i < answers.length; i++) {
            AtomicReference<Integer> code = new AtomicReference<>();
            PushNotification.requestNotificationPermission(activity, code::set);
            Intent request = shadowOf(activity).getNextStartedActivity();
            assertEquals(PermissionRequestActivity.class.getName(), request.getComponent().getClassName());

            PermissionRequestActivity screen = Robolectric.buildActivity(PermissionRequestActivity.class, request).setup().get();
            assertNotNull(((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0));
            ShadowActivity.PermissionsRequest asked = shadowOf(screen).getLastRequestedPermission();
            assertArrayEquals(new String[] {Manifest.permission.POST_NOTIFICATIONS}, asked.requestedPermissions);

            if (answers[i] == PackageManager.PERMISSION_GRANTED) {
                // The permission is granted before the result is delivered, so the check made
                // after the answer sees it as granted.
                shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
            }
            screen.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[] {answers[i]});
            // The screen finishes once it has the answer, and only then does the callback receive
            // its code.
            assertTrue(screen.isFinishing());
            assertEquals(Integer.valueOf(codes[i]), TestSession.await(code));
        }
    }
}
