/*
 * Once registered, listens for the package's push click broadcast and turns each one into a click
 * log and, when a web URL is present, a viewer launch. setOnIntentEventReceiver creates and
 * registers a single receiver per process, which forwards every broadcast with a context to
 * handleClickIntent.
 */
package com.zalvovan.pushnotification.remote

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Build
import android.util.Log
import com.zalvovan.pushnotification.impl.PushNotificationLog
import org.json.JSONObject

internal object NotificationClickReceiver {

    /**
     * Null until the first registration. Later calls find it set and register nothing more.
     */
    private var receiver: BroadcastReceiver? = null

    internal fun setOnIntentEventReceiver(context: Context) {

        Log.d("NotificationClick", "Set intent event receiver")
        if (null == receiver) {
            receiver = object : BroadcastReceiver() {
                override fun onReceive(context: Context?, intent: Intent?) {
                    context?.let {
                        handleClickIntent(context, intent)
                    } ?: Log.w("NotificationClick", "Context is null")
                }
            }

            val filter = IntentFilter().apply { addAction(context.packageName + ".push.action.CLICK") }
            // On Android 13 and later the receiver is registered as not exported, so broadcasts
            // from other apps are not delivered to it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED)
            } else {
                context.registerReceiver(receiver, filter)
            }
        }
    }

    private fun handleClickIntent(context: Context, intent: Intent?) {
        if (null != intent) {
            val sender = intent.getStringExtra("broadcastSenderName")
            sender?.let { Log.d("NotificationClick", "Received new intent event from $it") }

            val pushClickLog = intent.getStringExtra("pushClickLog")
            pushClickLog?.let {
                val json = JSONObject(it)
                val gameCode = json.optString("gameCode")
                val pushId = json.optString("pushId")
                // abTest stays null when absent, and becomes -1 when present but not an integer.
                val abTest = if (json.has("abTest")) json.optInt("abTest", -1) else null

                // A click is logged only when the JSON carries a non-empty game code.
                if (gameCode.isNotEmpty()) {
                    PushNotificationLog.clickNotification(gameCode, pushId, abTest)
                }
            }

            val execUrl = intent.getStringExtra("pushExecuteUrl")
            if (null != execUrl && execUrl.isNotEmpty() && (execUrl.contains("http://") || execUrl.contains("https://"))) {
                val newIntent = Intent(Intent.ACTION_VIEW, Uri.parse(execUrl))
                newIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                context.startActivity(newIntent)
            }
        }
    }
}
