/*
 * Holds the key names the logger uses: record fields, context keys under the "labels" prefix,
 * preference names and level tags. @JvmStatic makes each annotated property a static getter for
 * Java callers.
 */
package com.zalvovan.logger

object LogConst {

        @JvmStatic
        val PREFIX :String="labels"

        @JvmStatic
        val LEVEL =                       "log.level"
        @JvmStatic
        val TIMESTAMP =                   "@timestamp"
        @JvmStatic
        val MESSAGE =                     "message"

        @JvmStatic
        val CONTEXT_KIT =                 "${PREFIX}.kit"
        @JvmStatic
        val CONTEXT_KITVERSION =          "${PREFIX}.kitVersion"

        @JvmStatic
        val ERRORCODE =                   "${PREFIX}.errorCode"

        /**
         * Builds a key in the same form as CONTEXT_KIT, e.g. contextKey("user") gives
         * "labels.user".
         */
        @JvmStatic
        fun contextKey(key:String):String = "${PREFIX}.${key}"

        @JvmStatic
        val LOGTIME = "logTime"
        @JvmStatic
        val KEY_URL = "url"
        @JvmStatic
        val KEY_AUTHENTICATE = "authenticate"
        @JvmStatic
        val KEY_VALIDATEDAY = "validateDay"
        @JvmStatic
        val PREF_NAME = "_logger"
        @JvmStatic
        val PREF_KEY_LASTTIME = "nm_log_monitoring_last_send_time"

        @JvmStatic
        val TAG_INFORMATION =     "INFO"

        @JvmStatic
        val LOG_TAG_VERBOSE =     "VERBOSE"   // verbose log level code
        @JvmStatic
        val LOG_TAG_DEBUG =       "DEBUG"     // debug log level code
        @JvmStatic
        val LOG_TAG_WARNING =     "WARNING"   // warning log level code
        @JvmStatic
        val LOG_TAG_ERROR =       "ERROR"     // error log level code

        val TEMP_NEWLINE =        "<_N>"
}
