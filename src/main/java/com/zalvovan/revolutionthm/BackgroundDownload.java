/*
 * Drives a bound DownloadService from static entry points and reports its progress either to
 * native code or to a status-bar notification. StartDownload stores the URL and path in statics,
 * makes a new instance and binds the service on the UI thread. Once the connection completes, it
 * registers the progress callback, passes the URL and path, and starts the download. Progress
 * updates are throttled and routed by inForeground, which OnPause and OnResume flip. Finishing
 * unbinds, clears the cached notification objects and calls native onDownloadFinished. Create must
 * run first, because binding, notifications and UI-thread posting all need the activity.
 */
package com.zalvovan.revolutionthm;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.provider.Settings;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.epicgames.ue4.GameActivity;

public class BackgroundDownload {
    /**
     * Host activity set by Create. While it is null, the notification getters return null and
     * UI-thread posts are dropped, so StartDownload never binds the service.
     */
    static Activity activity;
    static String logTag = "L2BackgroundDownload";
    /**
     * A single id is shared by the progress and final notifications, so each notify replaces the
     * previous one and CancelNotification removes whichever is shown.
     */
    static int notificationId = 10000;
    static String baseUrl;
    static String localPath;
    /**
     * True while the app is visible, which sends progress to native onProgressUpdate. False sends
     * it to the notification instead.
     */
    static boolean inForeground = true;

    public native static void onProgressUpdate(long progress);
    public native static void onDownloadFinished();

    static String completeMessage = "Download Complete.";
    static String failedMessage = "Download Failed.";
    static String progressMessage = "[Value] Download in progress.";
    static NotificationCompat.Builder builder;
    static NotificationCompat.BigTextStyle bigTextStyle;
    static NotificationManagerCompat ms_notificationManager;

    /**
     * Replaces the three notification texts. The progress text needs the [Value] token for the
     * percentage to appear, because reportProgress substitutes that token.
     */
    public static void SetMessages(String complete, String faild, String progress) {
        completeMessage = complete;
        failedMessage = faild;
        progressMessage = progress;
    }

    /**
     * Minimum gap in milliseconds between reported progress updates. Updates that arrive sooner
     * only store the byte counts.
     */
    static int updateIntervalMs = 100;

    DownloadService service;
    /**
     * Per-download state written by the service callback: the latest byte counts and the time of
     * the last reported update.
     */
    long downloadedBytes = 0;
    long totalBytes = 0;
    long lastUpdateTime = 0;

    public static void Create(Context context) {
        Log.i(logTag, "Create");
        activity = (Activity) context;
    }

    /**
     * Going to the background re-sends the latest progress at once, so the notification appears
     * without waiting for the next update.
     */
    public static void OnPause() {
        Log.i(logTag, "BackgroundDownload onPause");
        inForeground = false;

        if (instance != null) {
            instance.Refresh();
        }
    }

    /**
     * Removes any download notification and re-sends the latest counts to native code.
     */
    public static void OnResume() {
        Log.i(logTag, "BackgroundDownload OnResume");
        inForeground = true;
        CancelNotification();

        if (instance != null) {
            instance.Refresh();
        }
    }

    /**
     * Set once the service connection has started the download. Refresh reports nothing before
     * then.
     */
    boolean serviceBound = false;

    /**
     * Opens the system battery-optimization settings screen. It does nothing before API 23 or when
     * there is no activity.
     */
    public static void ActionIgnoreBatteryOptimizationSettings() {
        if(android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.M)
        {
            return;
        }

        if(activity == null) {
            return;
        }

        @SuppressLint("BatteryLife") Intent intent = new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
        activity.startActivity(intent);
    }

    /**
     * Before API 23 there is no battery optimization, so this reports true. Without an activity it
     * cannot query PowerManager, so it reports false.
     */
    public static boolean IsIgnoringBatteryOptimizations() {
        if(android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.M) {
            return true;
        }

        if(activity == null) return false;

        PowerManager pm = (PowerManager) activity.getSystemService(Activity.POWER_SERVICE);        
        return pm.isIgnoringBatteryOptimizations(activity.getPackageName());
    }

    public static void CancelNotification() {
        NotificationManagerCompat notificationManager = getNotificationManager();
        if(notificationManager != null) {
            notificationManager.cancel(notificationId);
        }
    }

    static void postToActivity(Runnable runnable) {
        runOnMainThread(runnable);
    }

    /**
     * Created lazily and cached. StartDownload and the completion path reset these caches to null,
     * so the next download builds fresh ones.
     */
    static NotificationCompat.BigTextStyle getBigTextStyle() {
        if (bigTextStyle == null) {
            bigTextStyle = new NotificationCompat.BigTextStyle();
        }

        return bigTextStyle;
    }

    static NotificationManagerCompat getNotificationManager() {
        if(activity == null) {
            return null;
        }

        if (ms_notificationManager == null) {
            ms_notificationManager = NotificationManagerCompat.from(activity);
        }

        return ms_notificationManager;
    }

    /**
     * Builds the builder once and caches it. The title is the app label, the channel id is that
     * label plus a suffix, and tapping the notification opens GameActivity. On API 26 and above a
     * channel must exist before notifying, so one is created here with high importance.
     */
    static NotificationCompat.Builder getBuilder() {
        if (activity == null) {
            return null;
        }

        NotificationManager notificationManager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);

        if (builder == null) {
            String id_str = activity.getApplicationInfo().loadLabel(activity.getPackageManager()).toString();

            String channelId = id_str + "_DownloadNotifyChannel";

                /* On android O need to crate NotificationChannel */
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                NotificationChannel notificationChannel = new NotificationChannel(channelId, id_str, NotificationManager.IMPORTANCE_HIGH);
                notificationManager.createNotificationChannel(notificationChannel);
            }

            builder = new NotificationCompat.Builder(activity, channelId);

            builder.setSmallIcon(R.drawable.ic_notification1);
            builder.setContentTitle((CharSequence) id_str);

            Intent notificationIntent = new Intent(activity, GameActivity.class);
            // From API 31 a PendingIntent must declare its mutability, so the immutable flag is
            // used there. Older versions pass no flags.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
                PendingIntent contentIntent = PendingIntent.getActivity(activity, 0, notificationIntent, PendingIntent.FLAG_IMMUTABLE);
                builder.setContentIntent(contentIntent);
            } else {
                PendingIntent contentIntent = PendingIntent.getActivity(activity, 0, notificationIntent, 0);
                builder.setContentIntent(contentIntent);
            }
        }

        return builder;
    }

    /**
     * The current download. StartDownload sets it, and completion or a service disconnect clears
     * it, so OnPause and OnResume refresh nothing when it is null.
     */
    static BackgroundDownload instance;

    /**
     * The URL and path go into statics because the service connection reads them later, once
     * binding completes.
     */
    public static void StartDownload(String baseUrl_, String localPath_) {
        
        Log.i(logTag, "AOS Foreground Download StartDownload Start");

        localPath = localPath_;
        baseUrl = baseUrl_;

        instance = new BackgroundDownload();
        instance.StartDownload();
        
        Log.i(logTag, "AOS Foreground Download StartDownload End");
    }

    public void Refresh() {
        if (serviceBound) {
            reportProgress(downloadedBytes, totalBytes);
        }
    }

    /**
     * Nothing is reported until the total size is known, that is while the total is zero. In the
     * foreground, the posted runnable reads the instance's downloadedBytes when it runs rather
     * than using the argument.
     */
    private void reportProgress(long downloadedBytes, long totalBytes) {
        if (totalBytes == 0) {
            return;
        }

        if (inForeground) {
            runOnMainThread(new Runnable() {
                public void run() {
                    onProgressUpdate(BackgroundDownload.this.downloadedBytes);
                }
            });

        } else {
            NotificationCompat.Builder builder = getBuilder();
            NotificationManagerCompat notificationManager = getNotificationManager();

            if (builder != null && notificationManager != null) {

                // Both counts are scaled to thousands so large byte counts fit the int arguments
                // of setProgress. For example, 3,500,000,000 bytes becomes 3,500,000.
                int total = (int) (totalBytes / 1000);
                int current = (int) (downloadedBytes / 1000);
                builder.setProgress(total, current, false);

                // A hundredth is added and the result is capped at 1. For example, 450 of 1000
                // gives 0.46, which shows as 46.00%. A zero scaled total counts as done.
                float ratio = (total == 0 ? 1.0f : (float) current / total) + 0.01f;
                if (ratio > 1) {
                    ratio = 1;
                }

                String progressStr = String.format("%3.2f%%", ratio * 100f);

                String complete = progressMessage.replace("[Value]", progressStr);
                // Low priority and alert-once keep repeated progress updates quiet. Ongoing stops
                // the user from swiping the notification away.
                builder.setPriority(-1);
                builder.setContentText((CharSequence) complete);

                NotificationCompat.BigTextStyle bigStyle = getBigTextStyle();
                bigStyle.bigText(complete);
                builder.setStyle(bigStyle);

                builder.setOngoing(true);
                builder.setOnlyAlertOnce(true);
                notificationManager.notify(notificationId, builder.build());
            }
        }
    }

    private static void runOnMainThread(Runnable runnable) {
        if (activity == null) return;
        activity.runOnUiThread(runnable);
    }

    /**
     * Binding completion does the actual start. It wires the callback, hands over the URL and
     * path, starts the download, then sets the NotificationCancelService flag and starts that
     * service.
     */
    private ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            DownloadService.LocalBinder binder = (DownloadService.LocalBinder) service;
            BackgroundDownload.this.service = binder.getService();
            BackgroundDownload.this.service.registerCallback(callback);
            BackgroundDownload.this.service.SetDownloadBaseUrl(baseUrl);
            BackgroundDownload.this.service.SetLocalPath(localPath);
            BackgroundDownload.this.service.startDownload();

            serviceBound = true;
            NotificationCancelService.runByApplication = true;
            BackgroundDownload.this.service.startService(new Intent(activity, NotificationCancelService.class));
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            if (callback != null) {
                callback.onDownloadFinished(DownloadFileStatus.Status.ErrorUnknown);
            }

            serviceBound = false;
            instance = null;
        }
    };

    /**
     * Counters are reset and cached notification objects dropped before binding, so a new download
     * does not reuse the previous builder's progress or finished state.
     */
    public void StartDownload() {
        downloadedBytes = 0;
        totalBytes = 0;
        lastUpdateTime = 0;

        ms_notificationManager = null;
        builder = null;
        bigTextStyle = null;

        runOnMainThread(new Runnable() {
            public void run() {
                Log.i(logTag, "AOS Foreground Download StartDownload Sandbox Path : " + localPath);
                Log.i(logTag,"AOS Foreground Download StartDownload base url : " + baseUrl);

                Intent intent = new Intent(activity, DownloadService.class);
                activity.bindService(intent, connection, Context.BIND_AUTO_CREATE);
            }
        });
    }

    private DownloadService.ICallback callback = new DownloadService.ICallback() {
        @Override
        public void onDownloadFinished(DownloadFileStatus.Status status) {
            Log.i(logTag, "onDownloadFinished lastError: " + status);

            try {
                // In the background, the ongoing progress notification becomes a dismissible final
                // one. Only Complete selects the completion text; every other status shows the
                // failure text.
                if (!inForeground) {
                    String notification = status == DownloadFileStatus.Status.Complete ? completeMessage : failedMessage;
                    NotificationCompat.Builder builder = getBuilder();
                    NotificationManagerCompat notificationManager = getNotificationManager();

                    if (builder != null && notificationManager != null) {
                        builder.setPriority(1);
                        builder.setOngoing(false);
                        builder.setProgress(0, 0, false);
                        builder.setContentText((CharSequence) notification);
                        notificationManager.notify(notificationId, builder.build());
                    }
                }

                // Stops NotificationCancelService, unbinds and clears the caches. Native code then
                // gets the final byte count and the finish call on the UI thread. Any exception is
                // logged, and instance is cleared in every case.
                service.stopService(new Intent(activity, NotificationCancelService.class));

                activity.unbindService(connection);
                serviceBound = false;
                ms_notificationManager = null;
                builder = null;
                bigTextStyle = null;
                postToActivity(new Runnable() {
                    public void run() {
                        BackgroundDownload.onProgressUpdate(downloadedBytes);
                        BackgroundDownload.onDownloadFinished();
                    }
                });

            } catch (Exception ex) {
                Log.e(logTag, "onDownloadFinished throws exception : " + ex.getMessage());
            } finally {
                instance = null;
            }
        }

        @Override
        public void onProgressUpdate(long downloaded, long total) {
            downloadedBytes = downloaded;
            totalBytes = total;

            long now = System.currentTimeMillis();
            if (lastUpdateTime > now) {
                lastUpdateTime = 0;
            }

            if (now - lastUpdateTime > updateIntervalMs) {
                lastUpdateTime = now;
                reportProgress(downloaded, total);
            }
        }
    };
}
