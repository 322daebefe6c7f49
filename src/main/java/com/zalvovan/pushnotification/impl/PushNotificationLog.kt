/*
 * Sends push-notification analytics events through LogImpl and records API-call traces. Its init
 * block runs once on first access. Only if ActivityManager already holds an application context
 * does it load plugin classes, read the XML configuration and load platform constants from the
 * game code, zone, major version and SDK type. Each event method builds a map with buildEventMap
 * and passes it to sendPlatformLog with a fixed code pair.
 */
package com.zalvovan.pushnotification.impl

import android.util.Log
import com.zalvovan.Configuration
import com.zalvovan.base.PlatformDetails
import com.zalvovan.core.ActivityManager
import com.zalvovan.core.ConfigurationImpl
import com.zalvovan.core.LogImpl

internal object PushNotificationLog {
    init {
        ActivityManager.getInstance().applicationContext?.let {context ->
            com.zalvovan.core.ClassLoader.getInstance().loadOnlyPluginClass(context)
            ConfigurationImpl.getInstance().initWithXml()
            PlatformDetails.onlyLoadConstant(context, PlatformDetails.Configuration(
                Configuration.getGameCode(),
                Configuration.getZone(),
                Configuration.getMajorVersion(),
                Configuration.getSDKType()
            ))
        }
    }

    /**
     * The CLICK, PUSH_OFF, DISMISS, RECEIVED_RUN and RECEIVED methods differ only in eventType;
     * all of them send with codes 401 and 1.
     */
    fun clickNotification(gameCode: String, pushId: String, groupId: Int?) {
        Log.v("PushNotificationLog", "clickNotification")
        LogImpl.getInstance().sendPlatformLog(401, 1,
            buildEventMap(gameCode, "CLICK", pushId, groupId))
    }


    fun disable(gameCode: String, pushId: String, groupId: Int?) {
        Log.v("PushNotificationLog", "disable")
        LogImpl.getInstance().sendPlatformLog(401, 1,
            buildEventMap(gameCode, "PUSH_OFF", pushId, groupId))
    }


    fun dismissNotification(gameCode: String, pushId: String, groupId: Int?) {
        Log.v("PushNotificationLog", "dismissNotification")
        LogImpl.getInstance().sendPlatformLog(401, 1,
            buildEventMap(gameCode, "DISMISS", pushId, groupId))
    }


    fun foreground(gameCode: String, pushId: String, groupId: Int?) {
        Log.v("PushNotificationLog", "foreground")
        LogImpl.getInstance().sendPlatformLog(401, 1,
            buildEventMap(gameCode, "RECEIVED_RUN", pushId, groupId))
    }


    /**
     * Returns "returnType methodName", taking the method name from stack frame index 3 of the
     * current thread, or "unknownMethod" when the trace has fewer than 4 frames; it also passes
     * that string and a parameter text to com.zalvovan.Log.APICalled.
     */
    fun printAPICalledLog(returnType: String, vararg params: Any?): String {
        return Thread.currentThread().let { thread ->
            thread.stackTrace.let {
                if ((it?.size ?: 0) >= 4) {
                    it[3].methodName
                }
                else
                    "unknownMethod"
            }
        }.let {methodName ->
            "$returnType $methodName"
        }.also {signatureString ->

            val paramString = if (params.isNotEmpty())
                // Pairs whose first element is a String render as "name : value", anything else as
                // "SimpleClassName : value", so printAPICalledLog("void", "id" to 5, 3) yields
                // "Parameters\nid : 5\nInteger : 3"; with no params the text is null.
                StringBuilder("Parameters").apply {
                    for (param in params) {
                        if (param is Pair<*, *> && param.first is String)
                            append("\n${param.first} : ${param.second}")
                        else
                            append("\n${param?.javaClass?.simpleName} : $param")
                    }
                }.toString()
            else
                null

            com.zalvovan.Log.APICalled(signatureString, paramString)
        }
    }


    fun receivePush(gameCode: String, pushId: String, groupId: Int?) {
        Log.v("PushNotificationLog", "receivePush")
        LogImpl.getInstance().sendPlatformLog(401, 1,
            buildEventMap(gameCode, "RECEIVED", pushId, groupId))
    }


    /**
     * Uses code 6 and a flat map instead of buildEventMap, so no service or event fields are
     * added.
     */
    fun sendNewVersion(kitName: String, version: String, gameCode: String) {
        LogImpl.getInstance().sendPlatformLog(6, 1,
            hashMapOf<String, Any>(
                "kitName" to kitName,
                "version" to version,
                "gameCode" to gameCode
            ))
    }


    fun updatePush(gameCode: String) {
        LogImpl.getInstance().sendPlatformLog(401, 1,
            buildEventMap(gameCode, "UPDATE_DEVICE"))
    }


    /**
     * Optional fields are added only when non-null: instanceId under "instanceId" and groupId
     * under "value"; updatePush passes neither.
     */
    private fun buildEventMap(gameCode: String, eventType: String, instanceId: String? = null, groupId: Int? = null): HashMap<String, Any> {
        return HashMap<String, Any>().apply {
            put("GameCode", gameCode)
            put("serviceGroupCode", "Push")
            put("serviceCode", "PushKit")
            put("eventType", eventType)
            instanceId?.also {
                put("instanceId", it)
            }
            groupId?.also {
                put("value", it)
            }
        }
    }
}
