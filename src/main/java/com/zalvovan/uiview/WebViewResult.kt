/*
 * Defines the result object returned by the WebView contents and the layout of its numeric codes.
 * makeResultCode folds a type (65 unless one is given), a contents code and a per-content code
 * into one negative number. A negative resultCode therefore means failure, and 0 means success.
 * getErrorMessage maps a code back to a message template, first by the full contents-specific code
 * and otherwise by its last three digits as a common error. create keeps one Factory per contents
 * code. That Factory builds the code, fills the template's %s with its format argument, and
 * prepends an optional deeplink marker and prefix.
 */
package com.zalvovan.uiview

import android.util.SparseArray

import com.zalvovan.uiview.contents.ChannelConnectGlobal
import com.zalvovan.uiview.contents.ForumGlobal
import com.zalvovan.uiview.contents.NoticeGlobal
import com.zalvovan.uiview.contents.PromotionGlobal
import com.zalvovan.uiview.contents.SelfCertificationGlobal

/**
 * resultCode follows the makeResultCode layout; data is an optional payload that toString appends.
 */
class WebViewResult(
    val resultCode: Int,
    val message: String,
    val data: Any? = null
) {
    companion object {
        @JvmField
        val RESULT_OK = WebViewResult(0, "")

        // Common error codes, matched against the last three digits of a result code
        const val ERROR_CODE_UNKNOWN             = 0
        const val ERROR_CODE_NOT_SIGN_IN         = 1
        const val ERROR_CODE_EMPTY_URL           = 2
        const val ERROR_CODE_NOT_CREATE_SESSION  = 3
        const val ERROR_CODE_JSON_PARSING_FAILED = 4
        const val ERROR_CODE_IS_NOT_SHOW_TODAY   = 5
        const val ERROR_CODE_SKIP                = 6
        const val ERROR_CODE_INVALID_LOCATION    = 7
        const val ERROR_CODE_ALREADY_SHOWING     = 8
        const val ERROR_CODE_ALREADY_CALLED_SHOW        = 9
        const val ERROR_CODE_ACTIVITY_IS_FINISHING      = 10
        const val ERROR_CODE_EMPTY_DEEPLINK_PATH        = 11
        const val ERROR_CODE_UNDEFINED_DEEPLINK_PATH    = 12
        const val ERROR_CODE_NETWORK_ERROR              = 13
        const val ERROR_CODE_FAILED_RESPONSE            = 14
        const val ERROR_CODE_EMPTY_PID                  = 15
        const val ERROR_CODE_EMPTY_GAME_CODE            = 16

        const val RESULT_CODE_OK = 0

        /**
         * These are vals, not consts, because they are computed from each contents object's
         * contentsCode when the companion is initialized. The same per-content code, such as 101,
         * stays distinct across contents through that part.
         */
        @JvmField
        val RESULT_CODE_NOTICE_EMPTY = makeResultCode(101, NoticeGlobal.contentsCode)

        @JvmField
        val RESULT_CODE_FORUM_CAFE_NOT_EXIST             = makeResultCode(101, ForumGlobal.contentsCode)
        @JvmField
        val RESULT_CODE_FORUM_INVALID_FORUM_TYPE         = makeResultCode(103, ForumGlobal.contentsCode)
        @JvmField
        val RESULT_CODE_FORUM_EMPTY_GUILD_ID             = makeResultCode(104, ForumGlobal.contentsCode)
        @JvmField
        val RESULT_CODE_FORUM_INTRO_DISABLE              = makeResultCode(106, ForumGlobal.contentsCode)
        @JvmField
        val RESULT_CODE_FORUM_NOTICE_EMPTY               = makeResultCode(107, ForumGlobal.contentsCode)

        @JvmField
        val RESULT_CODE_CHANNEL_CONNECT_DEFAULT_LOCATION_DISABLED = makeResultCode(101, ChannelConnectGlobal.contentsCode)
        @JvmField
        val RESULT_CODE_CHANNEL_CONNECT_IMPRESSION_EXCEED         = makeResultCode(102, ChannelConnectGlobal.contentsCode)
        @JvmField
        val RESULT_CODE_CHANNEL_CONNECT_ALREADY_SHOWN_TODAY       = makeResultCode(103, ChannelConnectGlobal.contentsCode)
        @JvmField
        val RESULT_CODE_CHANNEL_CONNECT_ALREADY_GET_ALL_REWARD    = makeResultCode(104, ChannelConnectGlobal.contentsCode)
        @JvmField
        val RESULT_CODE_CHANNEL_CONNECT_NOT_GUEST                 = makeResultCode(105, ChannelConnectGlobal.contentsCode)
        @JvmField
        val RESULT_CODE_CHANNEL_CONNECT_GUEST_LOCATION_DISABLED   = makeResultCode(106, ChannelConnectGlobal.contentsCode)

        @JvmField
        val RESULT_CODE_SELF_CERTIFICATION_CANCELED  = makeResultCode(101, SelfCertificationGlobal.contentsCode)
        @JvmField
        val RESULT_CODE_SELF_CERTIFICATION_FAILED    = makeResultCode(102, SelfCertificationGlobal.contentsCode)

        @JvmField
        val RESULT_CODE_PROMOTION_EMPTY_PROMOTION           = makeResultCode(101, PromotionGlobal.contentsCode)

        /**
         * Cache keyed by contents code: a Factory is added the first time a code is seen and
         * reused afterwards, always with an empty prefix.
         */
        private val factories = SparseArray<Factory>()

        @JvmStatic
        fun create(
            code: Int,
            contentsCode: Int,
            type: Int? = null,
            isDeeplink: Boolean = false,
            data: Any? = null,
            format: String = "",
            prefix: String = "",
            errorMessage: String? = null
        ): WebViewResult {
            // A per-call prefix still overrides the cached factory's empty one, and Factory holds
            // only vals, so sharing it across callers carries no per-caller state.
            var factory = factories.get(contentsCode)
            if (factory == null) {
                factories.append(contentsCode, Factory(contentsCode))
                factory = factories.get(contentsCode)!!
            }
            return factory.create(code, type, isDeeplink, data, format, prefix, errorMessage)
        }

        @JvmStatic
        fun getErrorMessage(errorCode: Int): String {
            var message = ""
            // Positive codes have no message and return an empty string. Zero reaches the common
            // branch: its text "0" parses to 0 and yields "Unknown error occurred".
            if (errorCode > 0) {
                return message
            }

            // when compares these vals by equality, so a contents-specific code is matched before
            // the last-three-digits fallback is tried.
            message = when (errorCode) {
                RESULT_CODE_NOTICE_EMPTY -> "Notice count is 0"

                RESULT_CODE_FORUM_CAFE_NOT_EXIST            -> "Cafe not exist :\n%s"
                RESULT_CODE_FORUM_INVALID_FORUM_TYPE        -> "Invalid forum type (%s)"
                RESULT_CODE_FORUM_EMPTY_GUILD_ID            -> "guildId is null or empty"
                RESULT_CODE_FORUM_INTRO_DISABLE             -> "forumIntroEnable is disabled"
                RESULT_CODE_FORUM_NOTICE_EMPTY              -> "Forum notice count is 0"

                RESULT_CODE_CHANNEL_CONNECT_DEFAULT_LOCATION_DISABLED   -> "Default popup disabled"
                RESULT_CODE_CHANNEL_CONNECT_IMPRESSION_EXCEED           -> "Max impressions exceeded (%s)"
                RESULT_CODE_CHANNEL_CONNECT_ALREADY_SHOWN_TODAY         -> "Already shown today"
                RESULT_CODE_CHANNEL_CONNECT_ALREADY_GET_ALL_REWARD      -> "Already got all reward"
                RESULT_CODE_CHANNEL_CONNECT_NOT_GUEST                   -> "Not guest"
                RESULT_CODE_CHANNEL_CONNECT_GUEST_LOCATION_DISABLED     -> "Guest popup disabled"

                RESULT_CODE_SELF_CERTIFICATION_CANCELED -> "Canceled self certification"
                RESULT_CODE_SELF_CERTIFICATION_FAILED  -> "Failed self certification"

                RESULT_CODE_PROMOTION_EMPTY_PROMOTION  -> "promotionList is null or empty"

                else -> {
                    // Example with type 65, contents code 3 and code 1: the result code is
                    // -6503001, its text ends in "001", which parses to 1 and gives the
                    // not-signed-in message. A short negative code such as -5 keeps its sign,
                    // parses to -5 and yields "Unknown message".
                    var result = errorCode.toString()
                    if (result.length > 3) {
                        result = result.substring(result.length - 3)
                    }

                    val commonCode = try {
                        // If the text does not parse, the code falls back to 0, the unknown-error
                        // code.
                        result.toInt()
                    } catch (e: NumberFormatException) {
                        0
                    }

                    when (commonCode) {
                        ERROR_CODE_UNKNOWN               -> "Unknown error occurred"
                        ERROR_CODE_NOT_SIGN_IN           -> "Not authorized. Please call Session.getInstance().signIn()"
                        ERROR_CODE_EMPTY_URL             -> "Url is null or empty"
                        ERROR_CODE_NOT_CREATE_SESSION    -> "Can't find activity. Please call Session.createSession"
                        ERROR_CODE_JSON_PARSING_FAILED   -> "Json parsing failed, : \n%s"
                        ERROR_CODE_IS_NOT_SHOW_TODAY     -> "Not show today"
                        ERROR_CODE_SKIP                  -> "Skipped WebView. (%s)"
                        ERROR_CODE_INVALID_LOCATION      -> "Invalid location. (%s)"
                        ERROR_CODE_ALREADY_SHOWING       -> "WebView already showing"
                        ERROR_CODE_ALREADY_CALLED_SHOW       -> "Already called show(). Waiting for createSession..."
                        ERROR_CODE_ACTIVITY_IS_FINISHING     -> "Activity is finishing"
                        ERROR_CODE_EMPTY_DEEPLINK_PATH       -> "Deeplink path is null or empty"
                        ERROR_CODE_UNDEFINED_DEEPLINK_PATH   -> "Undefined deeplink path"
                        ERROR_CODE_NETWORK_ERROR             -> "Occurred network error"
                        ERROR_CODE_FAILED_RESPONSE           -> "Received failed response : %s"
                        ERROR_CODE_EMPTY_PID                 -> "pid is null or empty"
                        ERROR_CODE_EMPTY_GAME_CODE           -> "gameCode is null or empty"
                        else -> "Unknown message"
                    }

                }
            }

            return message
        }

        // Builds a negative result code from the type (65 by default), the contents code and the code
        @JvmStatic
        fun makeResultCode(code: Int, contentsCode: Int, type: Int? = null): Int {
            // Worked example: type 65 and contents code 3 give base -(6500000 + 3000) = -6503000;
            // code 101 is at least base, so the result is -6503101. A code already below base,
            // such as one made earlier by this method, is returned unchanged, so applying it twice
            // does not shift the code again. Code 0 returns base itself.
            val base = ((type ?: 65) * 100000 + contentsCode * 1000) * -1
            return if (code >= base) base - code else code
        }
    }

    /**
     * Success means a code of 0 or more; with positive type and contents codes, every code built
     * by makeResultCode is negative.
     */
    val isSuccess: Boolean = resultCode >= RESULT_CODE_OK

    override fun toString(): String {
        // Data, when present, goes on its own line after "[code] message".
        return "[$resultCode] $message".run {
            if (data == null) this else "$this\n$data"
        }
    }

    class Factory(val contentsCode: Int, val prefix: String = "") {
        fun create(
            code: Int,
            type: Int? = null,
            isDeeplink: Boolean = false,
            data: Any? = null,
            format: String = "",
            prefix: String = "",
            errorMessage: String? = null,
        ): WebViewResult {
            // A non-null type replaces the default 65 for this one result only.
            val resultCode = makeResultCode(code, contentsCode, type)
            return WebViewResult(
                resultCode = resultCode,
                message = buildString {
                    // The message is built in this order: the optional "Deeplink | " marker, then
                    // the per-call prefix (or the factory's own prefix if that is empty), then the
                    // template.
                    if (isDeeplink) append("Deeplink | ")

                    if (prefix.isNotEmpty()) {
                        append(prefix)
                    } else {
                        append(this@Factory.prefix)
                    }

                    // An explicit errorMessage replaces the looked-up template. format fills a %s
                    // in it, and a template without %s comes out as is, because String.format
                    // ignores extra arguments.
                    append((errorMessage ?: getErrorMessage(resultCode)).format(format))
                },
                data
            )
        }
    }
}
