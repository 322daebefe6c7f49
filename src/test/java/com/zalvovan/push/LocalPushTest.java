/*
 * Tests local notifications set through Push and PushImpl, on two paths: a scheduled job and an
 * alarm. letTimePass stands in for the device's job scheduler: it moves the clock on and starts
 * each due job's JobService by hand, then cancels the job. The tests check that a notification
 * appears only when its delay has passed, that cancelled, disallowed, empty or zero-delay requests
 * schedule nothing, and that the alarm path starts LocalPushService, which shows the message.
 */
package com.zalvovan.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;

import com.epicgames.ue4.GameActivity;
import com.zalvovan.Push;
import com.zalvovan.Result;
import com.zalvovan.TestSession;
import com.zalvovan.push.impl.PushImpl;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

/** Local notifications, set for a time and shown when it comes, or cancelled. */
@RunWith(RobolectricTestRunner.class)
public class LocalPushTest {

    /**
     * After the given time, the device's job scheduler runs each job whose minimum latency has
     * passed since scheduledAt in the service the job names, and forgets it.
     */
    @SuppressWarnings("unchecked")
    private static void letTimePass(GameActivity activity, Duration time, long scheduledAt) throws Exception {
        // idleFor moves Robolectric's clock, SystemClock included, and runs main-looper tasks that
        // come due on the way.
        shadowOf(Looper.getMainLooper()).idleFor(time);
        JobScheduler scheduler = activity.getSystemService(JobScheduler.class);
        for (JobInfo job : scheduler.getAllPendingJobs()) {
            // A job runs only once its minimum latency has passed since scheduledAt: with a 60 s
            // latency it is skipped after 59 s, and after one more second 60 >= 60 lets it run.
            if (SystemClock.elapsedRealtime() - scheduledAt < job.getMinLatencyMillis()) {
                continue;
            }
            // The job names its service by class name, so the class is loaded and built as a
            // Robolectric service.
            Class<? extends Service> serviceClass = (Class<? extends Service>) Class.forName(job.getService().getClassName());
            JobService service = (JobService) Robolectric.buildService(serviceClass).create().get();
            // Only the job id and extras are filled in; the other arguments are null, zero or
            // false.
            service.onStartJob(new JobParameters(null, null, job.getId(), job.getExtras(), null, null, 0, false, false, false, null, null, null));
            // The run job is cancelled, so a later call does not run it a second time.
            scheduler.cancel(job.getId());
        }
    }

    @Test
    public void aLocalNotificationIsShownWhenItsTimeComesAndACancelledOneIsNot() throws Exception {
        GameActivity activity = TestSession.created();
        NotificationManager notifications = activity.getSystemService(NotificationManager.class);
        // scheduledAt is taken before scheduling, so the latency is measured from the same point
        // the jobs were set.
        long scheduledAt = SystemClock.elapsedRealtime();
        Map<String, Object> extras = new HashMap<>();
        extras.put("reward", "gold");

        // A positive return is the id of the scheduled request; 7 is the notification id, looked
        // up below.
        assertTrue(Push.setLocalNotification(60, "Your crops are ready", 7, "zalvovan.mp3", extras) > 0);
        int cancelled = Push.setLocalNotification(30, "Energy is full", 8, null, null);
        assertTrue(Push.cancelLocalNotification(cancelled));

        // After 59 s nothing is shown: the 60 s job is not due yet, and the cancelled 30 s job is
        // no longer pending.
        letTimePass(activity, Duration.ofSeconds(59), scheduledAt);
        assertEquals(0, shadowOf(notifications).size());
        letTimePass(activity, Duration.ofSeconds(1), scheduledAt);
        Notification shown = shadowOf(notifications).getNotification(7);
        assertEquals("Your crops are ready", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("default", shown.getChannelId());
        assertNull(shadowOf(notifications).getNotification(8));

        // Its tap opens the game with the extras it was set with.
        Intent tap = shadowOf(shown.contentIntent).getSavedIntent();
        assertEquals(GameActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals("gold", tap.getStringExtra("reward"));
    }

    @Test
    public void aDisallowedIdAnEmptyMessageOrNoDelayScheduleNothing() {
        GameActivity activity = TestSession.created();
        AtomicReference<Result> disallowed = new AtomicReference<>();
        // Turning local push off for id 7 is expected to make any later request with id 7 return
        // -1.
        Push.setUseLocalPushNotification(false, 7, disallowed::set);
        assertTrue(TestSession.await(disallowed).isSuccess());

        assertEquals(-1, Push.setLocalNotification(60, "Your crops are ready", 7, null, null));
        // An empty message and a zero delay also return -1, and the final call shows that id 8
        // itself is still allowed.
        assertEquals(-1, Push.setLocalNotification(60, "", 8, null, null));
        assertEquals(-1, Push.setLocalNotification(0, "Energy is full", 8, null, null));
        assertEquals(0, activity.getSystemService(JobScheduler.class).getAllPendingJobs().size());
        assertTrue(Push.setLocalNotification(60, "Energy is full", 8, null, null) > 0);
    }

    @Test
    public void belowAndroid8TheAlarmStartsTheServiceThatShowsIt() {
        GameActivity activity = TestSession.created();
        AlarmManager alarms = activity.getSystemService(AlarmManager.class);
        NotificationManager notifications = activity.getSystemService(NotificationManager.class);
        PushImpl push = PushImpl.getInstance();

        long now = System.currentTimeMillis();
        // These calls go to PushImpl directly; in this test it schedules them with AlarmManager.
        int id = push.setLocalNotification(activity, 5, "Raid starts", 9, null, null);
        int cancelled = push.setLocalNotification(activity, 5, "Later", 10, null, null);
        assertTrue(push.cancelLocalNotification(activity, cancelled));
        // Cancelling removed the second alarm, so only the first is left.
        assertEquals(1, shadowOf(alarms).getScheduledAlarms().size());
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).peekNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
        // The trigger is a wall-clock time 5 s (5000 ms) after the call, bounded by the time read
        // before the call and the time read after it.
        assertTrue(alarm.getTriggerAtMs() >= now + 5000 && alarm.getTriggerAtMs() <= System.currentTimeMillis() + 5000);

        // The time has come: the alarm starts the service, which shows the message.
        shadowOf(alarms).fireAlarm(alarm);
        Intent started = shadowOf(activity.getApplication()).getNextStartedService();
        // The alarm's PendingIntent carries the id that setLocalNotification returned as its
        // request code.
        assertEquals(id, shadowOf(alarm.operation).getRequestCode());
        // The started intent is handed to LocalPushService, with flags 0 and start id 1.
        Robolectric.buildService(LocalPushService.class, started).create().startCommand(0, 1);
        assertEquals("Raid starts", shadowOf(notifications).getNotification(9).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }
}
