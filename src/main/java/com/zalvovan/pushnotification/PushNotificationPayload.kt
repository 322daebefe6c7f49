/*
 * Holds the content of a push notification and can build it from a JSON object whose capitalised
 * keys map onto the constructor fields. The companion also defines the notification type codes,
 * the lowercase key names, and the default and local group identifiers. Bitmaps and notification
 * and group identifiers are not parsed from JSON. Their setters are internal, so only code in this
 * module assigns them after construction.
 */
package com.zalvovan.pushnotification

import android.graphics.Bitmap
import com.zalvovan.util.Utils
import org.json.JSONObject

data class PushNotificationPayload(
    var message: String = "",
    var title: String = "",
    var type: Int = TYPE_DEFAULT,
    var executeUrl: String = "",
    var fileUrl: String = "",
    var largeIconUrl: String = "",
    var bigTitle: String = "",
    var bigMessage: String = "",
    var extras: Map<String, Any>? = null
) {
    /**
     * Because these properties are declared in the class body, the data class equals, hashCode,
     * toString and copy ignore them.
     */
    var imageBitmap: Bitmap? = null
        internal set
    var largeIconBitmap: Bitmap? = null
        internal set
    var notificationID: Int = 0
        internal set
    var groupID: Int = DEFAULT_GROUP_ID
        internal set
    var groupKey: String = DEFAULT_GROUP_KEY
        internal set

    companion object {
        /**
         * Starts from an all-default instance and overwrites each field. optString returns an
         * empty string for absent keys, so missing text fields become empty rather than null.
         */
        fun fromJSONObject(jsonObject: JSONObject): PushNotificationPayload {
            val parsed = PushNotificationPayload()
            parsed.title = jsonObject.optString("Title")
            parsed.message = jsonObject.optString("Message")
            // A missing or non-numeric Type falls back to TYPE_DEFAULT.
            parsed.type = jsonObject.optInt("Type", TYPE_DEFAULT)
            parsed.executeUrl = jsonObject.optString("ExecuteUrl")
            parsed.fileUrl = jsonObject.optString("FileUrl")
            parsed.largeIconUrl = jsonObject.optString("LargeIconUrl")
            parsed.bigTitle = jsonObject.optString("BigTitle")
            // The JSON key BigContent is read into bigMessage, so the two names differ here.
            parsed.bigMessage = jsonObject.optString("BigContent")
            // Extras is converted only when it is present as a JSON object; otherwise extras stays
            // null.
            jsonObject.optJSONObject("Extras")?.let {
                parsed.extras = Utils.toMap(it)
            }
            return parsed
        }

        internal const val TYPE_DEFAULT = 0
        internal const val TYPE_IMAGE = 1
        internal const val TYPE_ANIMATION = 2
        internal const val TYPE_MOVIE = 3
        internal const val TYPE_EXPANDED = 10

        internal const val KEY_TYPE = "type"
        internal const val KEY_TITLE = "title"
        internal const val KEY_MESSAGE = "alert"
        internal const val KEY_EXECUTE_DATA_URL = "url"
        internal const val KEY_FILE_URL = "fileUrl"
        internal const val KEY_LARGE_ICON_URL = "large-icon"
        internal const val KEY_BIG_TITLE = "big-title"
        internal const val KEY_BIG_MESSAGE = "big-alert"
        internal const val KEY_EXTRAS_PREFIX = "extras_"
        internal const val KEY_EXTRAS_KEYS = "extraKeys"

        internal const val KEY_NOTIFICATION_ID = "notificationID"
        internal const val KEY_GROUP_ID = "groupID"
        internal const val KEY_GROUP_KEY = "groupKey"

        /**
         * This key shares the string url with KEY_EXECUTE_DATA_URL, so both constants address the
         * same entry.
         */
        internal const val KEY_CONTENT_DATA_URL = "url"

        /**
         * The default and local group ids differ by 100000000, and each carries its own group key.
         */
        internal const val DEFAULT_GROUP_ID = 200000000
        internal const val DEFAULT_GROUP_KEY: String = "Default"
        internal const val LOCAL_GROUP_ID = 300000000
        internal const val LOCAL_GROUP_KEY: String = "Local"
    }
}
