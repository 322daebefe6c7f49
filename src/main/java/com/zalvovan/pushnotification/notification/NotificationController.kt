/*
 * Posts a push notification built from a PushNotificationPayload and, on Android N and later, a
 * group summary under the same group key. showNotification is the entry point: it skips payloads
 * with an empty message and makes sure the default channel exists. It then builds the child
 * notification with HTML-rendered title and text, optionally expanded with a picture or long-text
 * style, and posts it under payload.notificationID before posting the summary under
 * payload.groupID. Both notifications use the "default" channel and the same icon lookup, and
 * group alerts come from the children, not the summary.
 */
package com.zalvovan.pushnotification.notification

import android.app.Notification
import android.app.PendingIntent
import android.content.Context
import android.graphics.Bitmap
import android.os.Build
import android.text.Html
import android.text.Spanned
import androidx.annotation.DrawableRes
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.zalvovan.pushnotification.PushNotificationPayload

internal class NotificationController {

    /**
     * Builds the group summary titled with the app label. It shares payload.groupKey with the
     * child so the system folds them together, and GROUP_ALERT_CHILDREN keeps the summary itself
     * from alerting.
     */
    private fun buildSummaryNotification(
        context: Context,
        payload: PushNotificationPayload
    ): Notification {
        val title = getAppName(context)
        val notification = NotificationCompat.Builder(context, "default").apply {
            setContentTitle(title)
            setContentText(title)
            setSmallIcon(getNotificationIcon(context))
            priority = NotificationCompat.PRIORITY_MAX
            setGroup(payload.groupKey)
            setGroupSummary(true)
            @Suppress("DEPRECATION")
            setGroupAlertBehavior(NotificationCompat.GROUP_ALERT_CHILDREN)
            setAutoCancel(true)
        }

        return notification.build()
    }

    /**
     * Looks up a drawable named push_icon in the app's own package. getIdentifier returns 0 when
     * no such resource exists, and then the application's own icon is used instead.
     */
    @DrawableRes
    private fun getNotificationIcon(context: Context): Int {
        val resID = context.resources
            .getIdentifier("push_icon", "drawable", context.packageName)
        return if (resID != 0) resID else context.applicationInfo.icon
    }

    fun showNotification(
        context: Context,
        payload: PushNotificationPayload,
        contentIntent: PendingIntent? = null,
        deleteIntent: PendingIntent? = null
    ) {
        // An empty message posts neither the notification nor the summary.
        if (payload.message.isEmpty()) {
            return
        }

        // Called before building so that the "default" channel id used by both builders refers to
        // a created channel.
        NotificationChannelManager.createDefaultChannel(context)

        val notification = NotificationCompat.Builder(context, "default").apply {
            setContentTitle(toSpanned(payload.title))
            setContentText(toSpanned(payload.message))
            setSmallIcon(getNotificationIcon(context))
            priority = NotificationCompat.PRIORITY_MAX
            setDefaults(NotificationCompat.DEFAULT_SOUND or NotificationCompat.DEFAULT_VIBRATE or NotificationCompat.DEFAULT_LIGHTS)
            setAutoCancel(true)

            // Grouping is applied only on N and later, matching the summary posted at the end.
            // Older versions show the child alone.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                setGroup(payload.groupKey)
                @Suppress("DEPRECATION")
                setGroupAlertBehavior(NotificationCompat.GROUP_ALERT_CHILDREN)
            }

            payload.largeIconBitmap?.let {
                setLargeIcon(it)
            }

            // The expanded style is used when there is an image or a dedicated big title or
            // message. Each big field falls back to the plain one when empty, e.g. bigTitle ""
            // with title "Sale" gives the expanded title "Sale".
            if (payload.imageBitmap != null || payload.bigMessage.isNotEmpty() || payload.bigTitle.isNotEmpty()) {
                val bigTitle = if (payload.bigTitle.isNotEmpty()) {
                    payload.bigTitle
                } else {
                    payload.title
                }

                val bigMessage = if (payload.bigMessage.isNotEmpty()) {
                    payload.bigMessage
                } else {
                    payload.message
                }

                // With an image, BigPictureStyle shows it with bigMessage as summary text, and the
                // null bitmap hides the large icon while expanded. The cast selects the Bitmap
                // overload. Without an image the style is null and BigTextStyle is used below.
                val style = payload.imageBitmap?.let {
                    NotificationCompat.BigPictureStyle().run {
                        bigPicture(it)
                        bigLargeIcon(null as? Bitmap)
                        setBigContentTitle(toSpanned(bigTitle))
                        setSummaryText(toSpanned(bigMessage))
                    }
                }

                if (style != null) {
                    setStyle(style)
                } else {
                    setStyle(
                        NotificationCompat.BigTextStyle().run {
                            setBigContentTitle(toSpanned(bigTitle))
                            bigText(toSpanned(bigMessage))
                        }
                    )
                }
            }

            contentIntent?.let {
                setContentIntent(it)
            }

            deleteIntent?.let {
                setDeleteIntent(it)
            }
        }.build()

        val notificationManager = NotificationManagerCompat.from(context)
        // Posting again with the same notificationID replaces the earlier notification with that
        // ID.
        notificationManager.notify(payload.notificationID, notification)

        // The summary is re-posted after every child with the same groupID, so repeated calls
        // update one summary rather than stacking several.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            val summary = buildSummaryNotification(context, payload)
            notificationManager.notify(payload.groupID, summary)
        }
    }

    /**
     * Yields an empty summary title when no package manager is available.
     */
    private fun getAppName(context: Context): String {
        val packageManager = context.packageManager
        return if (packageManager != null) {
            context.applicationInfo.loadLabel(packageManager).toString()
        } else {
            ""
        }
    }

    /**
     * Renders payload strings as HTML, so tags such as <b> become styling and literal angle
     * brackets or ampersands must be escaped in the payload. Legacy mode on N and later matches
     * the older single-argument call.
     */
    private fun toSpanned(source: String): Spanned {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return Html.fromHtml(source, Html.FROM_HTML_MODE_LEGACY)
        } else {
            @Suppress("DEPRECATION")
            return Html.fromHtml(source)
        }
    }
}
