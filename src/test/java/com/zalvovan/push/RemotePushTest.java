package com.zalvovan.push;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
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
import android.os.Bundle;
import android.os.Process;
import android.view.ViewGroup;

import com.epicgames.ue4.GameActivity;
import com.google.firebase.messaging.RemoteMessage;
import com.zalvovan.Session;
import com.zalvovan.TestSession;
import com.zalvovan.core.TransferManager;
import com.zalvovan.plugin.ITransfer;
import com.zalvovan.plugin.Transfer;
import com.zalvovan.pushnotification.PushNotification;
import com.zalvovan.pushnotification.permission.PermissionRequestActivity;
import com.zalvovan.pushnotification.remote.NMFcmListenerService;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

/**
 * Job J23: the device's FCM token registered with the push server, an FCM message shown, its tap
 * and its dismissal, and the notification permission request.
 */
@RunWith(RobolectricTestRunner.class)
public class RemotePushTest {

    @Before
    public void startHost() {
        PushHost.start();
    }

    /** An FCM message as Google Play services hands it to the app's FCM service. */
    private static void receive(String... keysAndValues) {
        Bundle data = new Bundle();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            data.putString(keysAndValues[i], keysAndValues[i + 1]);
        }
        Robolectric.buildService(NMFcmListenerService.class).create().get().onMessageReceived(new RemoteMessage(data));
    }

    private static List<String> shownTexts(Context context) {
        List<String> texts = new ArrayList<>();
        for (Notification notification : shadowOf(context.getSystemService(NotificationManager.class)).getAllNotifications()) {
            CharSequence text = notification.extras.getCharSequence(Notification.EXTRA_TEXT);
            if (!notification.isGroupSummary() && text != null) {
                texts.add(text.toString());
            }
        }
        return texts;
    }

    /**
     * The platform logs the push kit sends, as the log kit would receive them: each as its
     * eventType, instanceId and value.
     */
    private static List<String> recordPushLogs(Runnable run) throws Exception {
        List<String> logs = Collections.synchronizedList(new ArrayList<>());
        ITransfer recorder = new ITransfer() {
            @Override
            public String getKitName() {
                return "Log";
            }

            @Override
            public void onReceived(Transfer.TransferMessage message) {
                try {
                    JSONObject log = new JSONObject(message.requestParams.getString("logDataJSON")).getJSONObject("I_LogDes");
                    if (log.optString("serviceCode").equals("PushKit")) {
                        logs.add(log.optString("eventType") + " " + log.optString("instanceId") + " " + log.opt("value"));
                    }
                } catch (org.json.JSONException e) {
                    throw new AssertionError(e);
                }
            }
        };
        Field field = TransferManager.class.getDeclaredField("transfers");
        field.setAccessible(true);
        @SuppressWarnings("unchecked")
        Map<String, ITransfer> transfers = (Map<String, ITransfer>) field.get(TransferManager.getInstance());
        ITransfer logKit = transfers.put("Log", recorder);
        try {
            run.run();
        } finally {
            transfers.put("Log", logKit);
        }
        return logs;
    }

    @Test
    public void signingInRegistersTheDevicesTokenWithThePushServer() {
        TestSession.signedIn();
        String token = PushHost.token();
        PushHost.awaitTrue(() -> Session.getInstance().getPlayerID().equals(TestSession.server.pushPlayerOf(token)));
    }

    @Test
    public void aMessageIsShownWithItsImageAndItsTapAndDismissalAreHandled() throws Exception {
        GameActivity activity = TestSession.created();
        ActivityManager.RunningAppProcessInfo background = new ActivityManager.RunningAppProcessInfo(
                activity.getPackageName(), Process.myPid(), null);
        background.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf(activity.getSystemService(ActivityManager.class)).setProcesses(Collections.singletonList(background));
        File image = new File(activity.getFilesDir(), "weekend.png");
        try (FileOutputStream out = new FileOutputStream(image)) {
            Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        NotificationManager notifications = activity.getSystemService(NotificationManager.class);

        List<String> logs = recordPushLogs(() -> {
            receive("pushId", "3021", "abTest", "2", "title", "Double%20EXP", "alert", "All weekend long",
                    "content-data", "{\"big-title\":\"Weekend event\",\"url\":\"" + image.getPath()
                            + "\",\"execute-data\":{\"url\":\"https://event.example/weekend\"}}");
            Notification shown = shadowOf(notifications).getNotification(1);
            assertEquals("Double EXP", shown.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
            assertEquals("All weekend long", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
            assertEquals("default", shown.getChannelId());
            assertTrue(shown.extras.containsKey(Notification.EXTRA_PICTURE) || shown.extras.containsKey(Notification.EXTRA_PICTURE_ICON));

            // The tap opens the game, which hands the intent to the SDK: the event page opens.
            Intent tap = shadowOf(shown.contentIntent).getSavedIntent();
            assertEquals(activity.getPackageName() + ".push.action.CLICK", tap.getAction());
            Session.onNewIntent(activity, tap);
            ShadowLooper.idleMainLooper();
            Intent opened = shadowOf(activity.getApplication()).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, opened.getAction());
            assertEquals(Uri.parse("https://event.example/weekend"), opened.getData());

            try {
                shown.deleteIntent.send();
            } catch (android.app.PendingIntent.CanceledException e) {
                throw new AssertionError(e);
            }
            ShadowLooper.idleMainLooper();
        });
        assertEquals(List.of("RECEIVED 3021 2", "CLICK 3021 2", "DISMISS 3021 2"), logs);
    }

    @Test
    public void theCoreFcmServiceShowsAMessageWhoseTapOpensTheGame() {
        GameActivity activity = TestSession.created();
        NotificationManager notifications = activity.getSystemService(NotificationManager.class);
        Bundle data = new Bundle();
        data.putString("pushId", "77");
        data.putString("title", "Guild%20war");
        data.putString("alert", "Starts in ten minutes");
        Robolectric.buildService(FcmListenerService.class).create().get().onMessageReceived(new RemoteMessage(data));

        // Shown once the advertising ID lookup has answered, as notification 0 (no world).
        PushHost.awaitTrue(() -> shadowOf(notifications).getNotification(0) != null);
        Notification shown = shadowOf(notifications).getNotification(0);
        assertEquals("Guild war", shown.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Starts in ten minutes", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        // The tap starts GCMPopupService, which removes the notification and opens the game.
        Intent tap = shadowOf(shown.contentIntent).getSavedIntent();
        Robolectric.buildService(GCMPopupService.class, tap).create().startCommand(0, 1);
        assertNull(shadowOf(notifications).getNotification(0));
        Intent opened = shadowOf(activity.getApplication()).getNextStartedActivity();
        assertEquals(GameActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("77", opened.getStringExtra("pushId"));
    }

    @Test
    public void inTheForegroundOnlyTheKindsTheGameAllowsAreShownAndAnEmptyAlertIsNot() {
        GameActivity activity = TestSession.created();

        receive("pushId", "1", "alert", "Maintenance tonight");
        receive("alert", "Your base is under attack");
        assertEquals(List.of(), shownTexts(activity));

        PushNotification.INSTANCE.setEnabledForegroundNoticeNotification(activity, true);
        receive("pushId", "2", "alert", "");
        receive("pushId", "3", "alert", "Maintenance tonight");
        receive("alert", "Your base is under attack");
        assertEquals(List.of("Maintenance tonight"), shownTexts(activity));

        PushNotification.INSTANCE.setEnabledForegroundGameNotification(activity, true);
        receive("alert", "Your base is under attack");
        assertTrue(shownTexts(activity).contains("Your base is under attack"));
    }

    @Test
    public void thePermissionActivityAsksForPostNotificationsAndReportsTheAnswer() {
        GameActivity activity = TestSession.created();
        assertEquals(PushNotification.PERMISSION_CODE_GRANTED, PushNotification.getCurrentNotificationPermissionCode(activity));
        shadowOf(activity.getSystemService(NotificationManager.class)).setNotificationsEnabled(false);
        assertEquals(PushNotification.PERMISSION_CODE_DENIED, PushNotification.getCurrentNotificationPermissionCode(activity));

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
                shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
            }
            screen.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[] {answers[i]});
            assertTrue(screen.isFinishing());
            assertEquals(Integer.valueOf(codes[i]), TestSession.await(code));
        }
    }
}
