/*
 * Receives Firebase Cloud Messaging pushes, records their receipt through PushNotificationLog, and
 * decides whether to show them. onMessageReceived resolves the game code and caches the push id
 * and A/B test value in fields. It then sends pushes without a pushId to the subclass hook
 * inGameNotification and all other pushes to showPushNotification. The foreground switches from
 * PushNotificationDataManager apply only while the app is in front. showPushNotification turns the
 * data map into a PushNotificationPayload, builds click and dismiss PendingIntents that carry the
 * cached fields, and hands both to NotificationController once ImageLoader calls back.
 */
package com.zalvovan.pushnotification.remote

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import android.text.TextUtils
import android.util.Log
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.zalvovan.core.ConfigurationImpl
import com.zalvovan.pushnotification.PushNotificationPayload
import com.zalvovan.pushnotification.impl.PushNotificationDataManager
import com.zalvovan.pushnotification.impl.PushNotificationLog
import com.zalvovan.pushnotification.notification.ImageLoader
import com.zalvovan.pushnotification.notification.NotificationController
import com.zalvovan.pushnotification.notification.NotificationUtils
import java.net.URLDecoder
import org.json.JSONException
import org.json.JSONObject
import org.xmlpull.v1.XmlPullParser

abstract class AbstractFcmListenerService : FirebaseMessagingService() {

    /**
     * These are assigned by onMessageReceived before the logging and intent builders read them.
     * Because they are lateinit, reaching those builders before any message has arrived throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var mGameCode: String
    private lateinit var mPushId: String
    private lateinit var mABTest: String

    /**
     * True when the current push has no pushId. While it is set, the execute URL is kept off the
     * click intent.
     */
    private var inGame = false

    /**
     * Get Game Code
     */
    private val gameCode: String
        get() {

            // The lookup order is the shared configuration first, then the nmconfiguration XML
            // resource, then an empty string, which makes onMessageReceived drop the push.
            var result: String? = ConfigurationImpl.getInstance().gameCode
            if (result == null) {
                result = readGameCodeFromXml
                if (result == null) {
                    result = ""
                }
            }

            return result
        }

    /**
     * Read GameCode from R.xml.nmconfiguration
     */
    private val readGameCodeFromXml: String?
        get() {
            // A zero id means no XML resource of that name exists in this package.
            val resId = resources.getIdentifier("nmconfiguration", "xml", packageName)
            if (resId == 0) {
                Log.w("RichNotification", "nmconfiguration.xml file is not found.")
                return null
            }

            try {
                val xmlRes = resources.getXml(resId)

                var curName = ""
                var eventType = xmlRes.eventType
                // Walks the parser events and remembers the most recent start tag. The first text
                // event seen while that tag is gameCode (in any case) is returned, so
                // <gameCode>ABC</gameCode> yields ABC.
                while (eventType != XmlPullParser.END_DOCUMENT) {
                    when (eventType) {
                        XmlPullParser.START_TAG -> curName = xmlRes.name
                        XmlPullParser.TEXT -> if (curName.equals("gameCode", ignoreCase = true)) {
                            return xmlRes.text
                        }
                    }
                    eventType = xmlRes.next()
                }
            } catch (e: Exception) {
                Log.w("RichNotification", "nmconfiguration.xml file parsing fail. Send log with no gameCode.")
                e.printStackTrace()
            }

            return null
        }

    /**
     * URL-decode the message as UTF-8, keeping the original on failure
     */
    private fun decodeMessage(message: String): String {
        var result: String
        try {
            // Decodes percent escapes and plus signs, so Hello%20World+1 becomes Hello World 1.
            // Malformed input such as a lone % throws, and the raw text is kept.
            result = URLDecoder.decode(message, "UTF-8")
        } catch (e: Exception) {
            result = message
        }

        return result
    }

    /**
     * Check whether pushId is empty
     */
    private fun isPushIdEmpty(data: Map<String, String>): Boolean {
        return TextUtils.isEmpty(data["pushId"])
    }

    /**
     * Log received push data
     */
    private fun logReceivedPush() {
        // Receipt is logged for every push that passed the game code check. The
        // disabled-notification state is logged in addition, not instead. A non-numeric or empty
        // abTest becomes null.
        PushNotificationLog.receivePush(mGameCode, mPushId, mABTest.toIntOrNull())
        if (!NotificationUtils.isNotificationEnabled(applicationContext))
            PushNotificationLog.disable(mGameCode, mPushId, mABTest.toIntOrNull())
    }

    /**
     * Build and show push notification
     */
    protected fun showPushNotification(context: Context, remoteData: Map<String, String>) {

        val pushPayload = PushNotificationPayload()
        // Below Android N every payload gets notification ID 0.
        pushPayload.notificationID = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            NotificationUtils.getNotificationId(context)
        else 0

        // A missing title falls back to the app's label. A missing alert or large icon falls back
        // to an empty string.
        pushPayload.title = remoteData["title"]?.let { decodeMessage(it) }
            ?: context.applicationInfo.loadLabel(context.packageManager).toString()
        pushPayload.message = remoteData["alert"]?.let { decodeMessage(it) }
            ?: ""
        pushPayload.largeIconUrl = remoteData["large-icon"]
            ?: ""
        // Holds the execute URL, if there is one, for the click intent. It stays empty when
        // content-data is absent, has no execute-data, or is not valid JSON, and the notification
        // is still shown in each of those cases.
        var message = ""
        remoteData["content-data"]?.let {
            try {
                val contentData = JSONObject(it)

                pushPayload.bigTitle = contentData.optString("big-title", "")
                pushPayload.bigMessage = contentData.optString("big-alert", "")
                pushPayload.fileUrl = contentData.optString("url", "")
                pushPayload.type = contentData.optInt("type", 0)

                contentData.optJSONObject("execute-data")?.let { executeData ->
                    pushPayload.executeUrl = executeData.optString("url", "")
                    message = pushPayload.executeUrl
                }
            } catch (e: JSONException) {
                e.printStackTrace()
            }
        }

        // The request code comes from the clock and is kept below 100,000,000 so it fits in an
        // Int: 1700000012345 ms gives 12345. The dismiss intent then gets 12344, so the two
        // PendingIntents use different codes.
        val uniqueRequestId = (System.currentTimeMillis() % 100000000L).toInt()
        val notificationClickIntent = getNotificationClickIntent(context, message, uniqueRequestId)
        val notificationDismissIntent = getNotificationDismissIntent(context, uniqueRequestId - 1)

        // The notification is shown from inside the image loader's callback, using the payload in
        // whatever state ImageLoader leaves it.
        ImageLoader().setImageBitmapFromPayload(pushPayload) {
            NotificationController().showNotification(context, pushPayload, notificationClickIntent, notificationDismissIntent)
        }
    }

    /**
     * Get notification click intent
     */
    open fun getNotificationClickIntent(context: Context, executeUrl: String, uniqueRequestId: Int): PendingIntent? {
        // Returns null when the package has no launch activity, which leaves the notification
        // without a click action.
        val notificationClickIntent = packageManager.getLaunchIntentForPackage(packageName) ?: return null

        // Stored as a string extra, for example {"gameCode":"G","pushId":"7","abTest":2}. abTest
        // is omitted when it is not an integer.
        val pushLog = JSONObject()
        pushLog.put("gameCode", mGameCode)
        pushLog.put("pushId", mPushId)
        mABTest.toIntOrNull()?.let { pushLog.put("abTest", it) }

        notificationClickIntent.putExtra("pushClickLog", pushLog.toString())
        if (!inGame && executeUrl.isNotEmpty())
            notificationClickIntent.putExtra("pushExecuteUrl", executeUrl)
        notificationClickIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP
        // This is the same action string that NotificationClickReceiver registers its filter for.
        notificationClickIntent.action = context.packageName + ".push.action.CLICK"

        return PendingIntent.getActivity(context, uniqueRequestId, notificationClickIntent, NotificationUtils.updateCurrentFlag)
    }

    /**
     * Get notification dismiss intent
     */
    open fun getNotificationDismissIntent(context: Context, uniqueRequestId: Int): PendingIntent {

        // An explicit broadcast to NotificationDismissReceiver, which ignores any intent whose
        // action is not ACTION_DISMISS. Its extras mirror the fields of the click log.
        val notificationDismissIntent = Intent(context, NotificationDismissReceiver::class.java).apply {
            putExtra("gameCode", mGameCode)
            putExtra("pushId", mPushId)
            this@AbstractFcmListenerService.mABTest.toIntOrNull()?.let { putExtra("abTest", it) }
            action = NotificationDismissReceiver.ACTION_DISMISS
        }

        return PendingIntent.getBroadcast(context, uniqueRequestId, notificationDismissIntent, NotificationUtils.updateCurrentFlag)
    }

    /**
     * Called for pushes whose pushId is missing or empty.
     */
    abstract fun inGameNotification(message: RemoteMessage)

    /**
     * [FirebaseMessagingService.onMessageReceived]
     */
    override fun onMessageReceived(message: RemoteMessage) {
        val remoteData = message.data
        Log.d("RichNotification", "Data: $remoteData")

        // Without a game code, nothing is logged or shown.
        mGameCode = gameCode
        if (mGameCode.isEmpty())
            return

        // A missing pushId is logged as "0". The in-game test below reads the raw map, though, so
        // such a push still counts as in-game.
        mPushId = remoteData["pushId"] ?: "0"
        mABTest = remoteData["abTest"] ?: ""

        logReceivedPush()

        inGame = isPushIdEmpty(remoteData)

        // In the foreground, each kind of push needs its own switch in
        // PushNotificationDataManager. In the background, both kinds are shown unconditionally.
        if (NotificationUtils.isAppForeground(applicationContext)) {        // Foreground state
            PushNotificationLog.foreground(mGameCode, mPushId, mABTest.toIntOrNull())

            val dataManager = PushNotificationDataManager(applicationContext)
            if (inGame) {
                if (dataManager.enabledForegroundGameNotification)
                    inGameNotification(message)
                else
                    Log.d("RichNotification", "enabledForegroundGameNotification(false)")
            } else {
                if (dataManager.enabledForegroundNoticeNotification)
                    showPushNotification(applicationContext, remoteData)
                else
                    Log.d("RichNotification", "enabledForegroundNoticeNotification(false)")
            }
        } else {                                                            // Background state
            if (inGame) {
                inGameNotification(message)
            } else {
                showPushNotification(applicationContext, remoteData)
            }
        }
    }

    /**
     * [FirebaseMessagingService.onNewToken]
     */
    override fun onNewToken(token: String) {
        Log.v("RichNotification", "onNewToken")
        val dataManager = PushNotificationDataManager(applicationContext)
        // The new token is handed to saveRegistrationId; nothing else happens on a token refresh.
        dataManager.saveRegistrationId(token)
    }

    companion object
}
