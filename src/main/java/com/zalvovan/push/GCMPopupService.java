/*
 * Short-lived service that acts on one push intent and then stops. onStartCommand picks a branch
 * from the extras. openGame logs the push as executed, cancels the notification and brings the
 * game's launch activity forward with the same extras. showPopup decodes the title and alert and
 * shows them as a long toast, using the application name when there is no title. stopSelf(startId)
 * ends the service only when no later start is pending, and START_NOT_STICKY keeps the system from
 * restarting it with a null intent.
 */
package com.zalvovan.push;

import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.text.TextUtils;
import android.widget.Toast;

import com.zalvovan.Configuration;
import com.zalvovan.Log;
import com.zalvovan.log.ZalvovanLog;
import com.zalvovan.util.Utils;

import java.net.URLDecoder;

/**
 * Started by the push notifications of FcmListenerService and GCMIntentService, with the push's
 * data. With "isShowPopup" false it is the tap on notification "notificationID": the push is
 * logged as executed, the notification removed and the game opened with the push's data. With
 * "isShowPopup" true the screen was off when the push came: its title and message are shown as a
 * popup once the wake lock has turned the screen on.
 */
public class GCMPopupService extends Service {
    private static final String TAG = GCMPopupService.class.getCanonicalName();

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent, or one without extras, is only logged; the service still stops below.
        Bundle extras = intent == null ? null : intent.getExtras();
        if (extras == null) {
            Log.e(TAG, "extras is null");
        } else if (extras.getBoolean("isShowPopup", false)) {
            showPopup(extras);
        } else {
            openGame(extras);
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private void openGame(Bundle extras) {
        String pushId = extras.getString("pushId");
        // A missing or empty pushId is logged as "0".
        ZalvovanLog.receivedPushExecute(getApplicationContext(), Configuration.getGameCode(), TextUtils.isEmpty(pushId) ? "0" : pushId);

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(extras.getInt("notificationID"));

        Intent launchIntent = getPackageManager().getLaunchIntentForPackage(getPackageName());
        if (launchIntent == null) {
            Log.e(TAG, "launch intent is null");
            return;
        }
        launchIntent.putExtras(extras);
        // NEW_TASK is needed to start an activity from a service context; SINGLE_TOP reuses an
        // instance already at the top instead of stacking a new one.
        launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(launchIntent);
    }

    private void showPopup(Bundle extras) {
        String title = decode(extras.getString("title"));
        if (TextUtils.isEmpty(title)) {
            title = Utils.getApplicationName(getApplicationContext());
        }
        String message = decode(extras.getString("alert"));
        if (TextUtils.isEmpty(message)) {
            Log.e(TAG, "alert is null or empty");
            return;
        }
        Toast.makeText(getApplicationContext(), title + "\n" + message, Toast.LENGTH_LONG).show();
    }

    /**
     * Push text comes URL-encoded; text that does not decode is shown as it came.
     */
    private String decode(String text) {
        try {
            // A null text makes URLDecoder throw; the catch then returns null, and the caller's
            // isEmpty check treats it as missing.
            return URLDecoder.decode(text, "UTF-8");
        } catch (Exception e) {
            return text;
        }
    }
}
