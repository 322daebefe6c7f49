/*
 * Forwards an alarm broadcast to GCMIntentService as a new service intent, with the same action
 * and all of the broadcast's extras.
 */
package com.zalvovan.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.zalvovan.Log;

/**
 * Receives the reserved-push alarms that GCMIntentService sets. At the reserved time the push's
 * data goes to GCMIntentService as a received GCM message, which shows it.
 */
public class PushBroadcastReceiver extends BroadcastReceiver {
    private static final String TAG = PushBroadcastReceiver.class.getCanonicalName();

    @Override
    public void onReceive(Context context, Intent intent) {
        // Intents with any other action, or with none, are logged and dropped, so only
        // reserved-push alarms reach the service.
        if (intent == null || !GCMIntentService.INTENT_FROM_GCM_MESSAGE.equals(intent.getAction())) {
            Log.w(TAG, "not a reserved push : " + intent);
            return;
        }

        Intent message = new Intent(context, GCMIntentService.class);
        message.setAction(GCMIntentService.INTENT_FROM_GCM_MESSAGE);
        message.putExtras(intent);
        context.startService(message);
    }
}
