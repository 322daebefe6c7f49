/*
 * Keeps an in-process list of receivers and hands each event to them by calling onReceive directly
 * with a new Intent, not through the system broadcast mechanism. Callers register first, then send
 * a Bundle whose event name is stored under EXTRA_ACTION. Every send variant ends in the
 * Bundle-taking send, which walks a copy of the list while holding its lock. requestClose turns a
 * WebViewResult into a close event, and sendWithMethodName uses the calling method's name as the
 * event name.
 */
package com.zalvovan.uiview.internal.util

import android.content.Context
import android.content.Intent
import android.os.Bundle
import com.zalvovan.core.ActivityManager
import com.zalvovan.uiview.WebViewResult

object WebViewBroadcast {
    /**
     * onReceive runs on the sender's thread while the list lock is held; the lock is reentrant, so
     * a receiver may unregister itself from inside it.
     */
    interface WebViewBroadcastReceiver {
        fun onReceive(context: Context?, intent: Intent?)
    }

    /**
     * Guarded by synchronizing on the list itself; registration order is delivery order.
     */
    private val receivers = ArrayList<WebViewBroadcastReceiver>()

    /**
     * Keys of the entries in the Intent extras a receiver gets; EXTRA_ACTION is always present
     * because every send path writes it.
     */
    @JvmStatic
    val EXTRA_ACTION = "action"
        get() = field

    @JvmStatic
    val EXTRA_CLOSE_ID = "closeId"
        get() = field

    @JvmStatic
    val EXTRA_ACTION_CODE = "actionCode"
        get() = field

    @JvmStatic
    val EXTRA_REQUEST_CODE = "requestCode"
        get() = field

    @JvmStatic
    val EXTRA_PERMISSIONS = "permissions"
        get() = field

    @JvmStatic
    val EXTRA_GRANT_RESULTS = "grantResults"
        get() = field

    @JvmStatic
    val EXTRA_RESULT_CODE = "resultCode"
        get() = field

    @JvmStatic
    val EXTRA_DATA = "data"
        get() = field

    @JvmStatic
    val EXTRA_EXTRAS = "extras"
        get() = field

    @JvmStatic
    val EXTRA_ORIENTATION = "orientation"
        get() = field

    @JvmStatic
    val EXTRA_MESSAGE = "message"
        get() = field

    /**
     * Event names stored under EXTRA_ACTION; the lifecycle ones equal method names, so
     * sendWithMethodName called from onPause produces exactly ACTION_ON_PAUSE.
     */
    @JvmStatic
    val ACTION_CALL_ON_CLOSED = "callOnClosed"
        get() = field

    @JvmStatic
    val ACTION_CALL_ON_REWARDED = "callOnRewarded"
        get() = field

    @JvmStatic
    val ACTION_CLOSE = "close"
        get() = field

    @JvmStatic
    val ACTION_ON_RESUME = "onResume"
        get() = field

    @JvmStatic
    val ACTION_ON_PAUSE = "onPause"
        get() = field

    @JvmStatic
    val ACTION_ON_STOP = "onStop"
        get() = field

    @JvmStatic
    val ACTION_ON_DESTROY = "onDestroy"
        get() = field

    @JvmStatic
    val ACTION_ON_CONFIGURATION_CHANGED = "onConfigurationChanged"
        get() = field

    @JvmStatic
    val ACTION_ON_ACTIVITY_RESULT = "onActivityResult"
        get() = field

    @JvmStatic
    val ACTION_ON_REQUEST_PERMISSIONS_RESULT = "onRequestPermissionsResult"
        get() = field

    @JvmStatic
    val ACTION_ON_INITIALIZED_SESSION = "onInitializedSession"
        get() = field

    @JvmStatic
    val ACTION_ON_SIGNED_SESSION = "onSignedSession"
        get() = field

    @JvmStatic
    val ACTION_ON_UPDATED_SESSION = "onUpdatedSession"
        get() = field

    /**
     * Frame 0 is this method, so depth 1 reads frame 2; called from sendWithMethodName, that is
     * the method which called sendWithMethodName. A trace that is too short yields "unknown".
     */
    private fun callerMethodName(methodDepth: Int): String {
        var methodName = "unknown"
        val stackTraceElements = Throwable().fillInStackTrace().stackTrace
        if (stackTraceElements != null && stackTraceElements.size > methodDepth + 1) {
            methodName = stackTraceElements[methodDepth + 1].methodName
        }

        return methodName
    }

    @JvmStatic
    fun registerReceiver(receiver: WebViewBroadcastReceiver) {
        synchronized(receivers) {
            if (!receivers.contains(receiver))
                receivers.add(receiver)
        }
    }

    @JvmStatic
    fun requestClose(resultCode: WebViewResult?, closeId: String?) {
        val bundle = Bundle()
        if (closeId != null)
            bundle.putString(EXTRA_CLOSE_ID, closeId)
        resultCode?.let {
            bundle.putInt(EXTRA_RESULT_CODE, it.resultCode)
            bundle.putString(EXTRA_MESSAGE, it.message)
            if (it.data != null)
                bundle.putString(EXTRA_DATA, it.data.toString())
        }
        val context = ActivityManager.getInstance().applicationContext
        WebViewBroadcast.send(context, WebViewBroadcast.ACTION_CLOSE, bundle)
    }

    @JvmStatic
    fun requestClose(resultCode: WebViewResult?) {
        requestClose(resultCode, null);
    }

    @JvmStatic
    fun requestClose() {
        // Reports success with no close id.
        requestClose(WebViewResult.RESULT_OK)
    }

    @JvmStatic
    fun send(context: Context?, action: String, extras: Bundle?) {
        val bundle = Bundle()
        bundle.putString(EXTRA_ACTION, action)
        if (extras != null)
            bundle.putAll(extras)
        send(context, bundle)
    }

    @JvmStatic
    fun send(context: Context?, action: String) {
        send(context, action, null)
    }

    @JvmStatic
    fun send(context: Context?, extras: Bundle) {
        synchronized(receivers) {
            if (receivers.size > 0) {
                // A copy: a receiver that closes its dialog unregisters itself while this runs.
                for (receiver in receivers.toList()) {
                    // A fresh Intent per receiver gets its own copy of the extras, so one
                    // receiver's changes do not reach the next.
                    val intent = Intent()
                    intent.putExtras(extras);
                    receiver.onReceive(context, intent);
                }
            }
        }
    }

    @JvmStatic
    fun sendWithMethodName(context: Context?, extras: Bundle?) {
        send(context, callerMethodName(1), extras);
    }

    @JvmStatic
    fun sendWithMethodName(context: Context?) {
        send(context, callerMethodName(1));
    }

    @JvmStatic
    fun unregisterReceiver(receiver: WebViewBroadcastReceiver) {
        synchronized(receivers) {
            if (receivers.contains(receiver))
                receivers.remove(receiver)
        }
    }

}
