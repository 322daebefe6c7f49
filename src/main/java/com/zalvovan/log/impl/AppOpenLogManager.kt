/*
 * Sends two platform logs: a one-time "app open" log and a "zone changed" log. The object's init
 * block runs the configuration setup before any method body runs. sendAppOpenLogWhenForeground
 * waits on the main looper and calls sendAppOpenLog only if the process is in the foreground.
 * sendAppOpenLog sets a flag, waits for the advertising ID callback and then hands a zone, SDK
 * type and game code map to sendPlatformLog. sendPlatformLog wraps that map in a JSON unit and
 * posts it through LogManager. Both send paths need ActivityManager's applicationContext to be set
 * first.
 */
package com.zalvovan.log.impl

import android.app.ActivityManager
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.Process
import android.util.Log
import com.zalvovan.Configuration
import com.zalvovan.core.ConfigurationImpl
import com.zalvovan.util.Utils
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

object AppOpenLogManager {
    private val TAG = AppOpenLogManager::class.java.name

    /**
     * Set to true before the advertising ID arrives, so a repeated call while the lookup is still
     * pending returns early. Nothing in this object resets it.
     */
    var isSentAppOpenLog = false

    /**
     * Lazy, so the Handler is created on the first delayed send. It is bound to the main looper,
     * so the delayed foreground check runs on the main thread.
     */
    private val mainHandler: Handler by lazy {
        Handler(Looper.getMainLooper())
    }

    /**
     * Runs once, when the object is first accessed, so the configuration is loaded before the
     * first called method runs.
     */
    init {
        initConfiguration()
    }

    /**
     * Returns true only when an entry with this process's pid has IMPORTANCE_FOREGROUND. A missing
     * service or a null process list counts as empty and gives false.
     */
    fun isAppForeground(context: Context): Boolean {
        val myPid = Process.myPid()
        val runningAppProcesses = context.getSystemService(Context.ACTIVITY_SERVICE)
            .let { activityManager -> activityManager as? ActivityManager }
            ?.runningAppProcesses

        for (appProcess in runningAppProcesses ?: emptyList()) {
            if (appProcess.pid == myPid && appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                return true
            }
        }
        return false
    }

    private fun initConfiguration() {
        Log.v("AOLManager", "initConfiguration")

        // Every step acts on the same singleton instance, in the order listed.
        ConfigurationImpl.getInstance().apply {
            initWithXml()
            disableUseLogIfRealZone()
            disableUsePushIfNChina()
            setDefaultLanguage()
            checkDynamicConfiguration()
        }
    }

    fun sendAppOpenLog() {
        com.zalvovan.Log.d(TAG, "sendAppOpenLog")

        val activityManager = com.zalvovan.core.ActivityManager.getInstance()
        val context = activityManager.applicationContext

        // Returning here leaves isSentAppOpenLog false, so a later call can still send the log
        // once a context exists.
        if (context == null) {
            com.zalvovan.Log.w(TAG, "ActivityManager.getInstance().applicationContext is null")
            return
        }

        if (isSentAppOpenLog) {
            com.zalvovan.Log.d(TAG, "isSentAppOpenLog")
            return
        }

        // The flag is set before the asynchronous lookup starts, so a second call made during the
        // lookup is dropped instead of sending twice.
        isSentAppOpenLog = true
        Utils.getAdvertisingId(context, object : Utils.AdvertisingIdCallback {
            override fun onReceived(advertisingId: String?) {
                com.zalvovan.Log.d(TAG, "sendAppOpenLog complete")
                val map = hashMapOf(
                    "zone" to Configuration.getZone(),
                    "SDKType" to Configuration.getSDKType().toString(),
                    "GameCode" to Configuration.getGameCode()
                )

                // log id 4, detail id 6: app open
                sendPlatformLog(
                    4, 6, map
                )
            }
        })
    }

    fun sendAppOpenLogWhenForeground(delayMills: Long) {
        com.zalvovan.Log.d(TAG, "sendAppOpenLogWhenForeground")

        val activityManager = com.zalvovan.core.ActivityManager.getInstance()
        val context = activityManager.applicationContext

        if (context == null) {
            com.zalvovan.Log.w(TAG, "ActivityManager.getInstance().applicationContext is null")
            return
        }

        // Foreground state is checked when the delay ends, not when this is called. With the
        // provider's 500, the process must be in the foreground half a second after startup.
        mainHandler.postDelayed(Runnable {
            if (isAppForeground(context)) {
                sendAppOpenLog()
            } else {
                com.zalvovan.Log.d(TAG, "is not foreground")
            }
        }, delayMills)
    }

    fun sendZoneChangedLog() {
        val zone = Configuration.getZone()
        com.zalvovan.Log.d(TAG, "sendZoneChangedLog : $zone")

        // A "real" zone never sends this log, and any other zone value does.
        if ("real" == zone) {
            com.zalvovan.Log.d(TAG, "SKIP: real zone")
        } else {
            val map = hashMapOf(
                "zone" to zone,
                "SDKType" to Configuration.getSDKType().toString(),
                "GameCode" to Configuration.getGameCode()
            )
            // log id 4, detail id 7: zone changed
            sendPlatformLog(
                4, 7, map
            )
        }
    }

    private fun sendPlatformLog(id: Int, detail: Int, map: Map<String, Any?>?) {
        val context = com.zalvovan.core.ActivityManager.getInstance().applicationContext
        // The count goes up before the payload is built, so it is counted even if a JSON put fails
        // below.
        LogDataManager.addPlatformLogCount(context)

        val sdkLogUnit = JSONObject()
        // If a put throws, the exception is only printed and the partly filled sdkLogUnit is still
        // sent.
        try {
            sdkLogUnit.put("I_LogId", id)
            sdkLogUnit.put("I_LogDetailId", detail)
            sdkLogUnit.put("I_PCSeq", "0")
            sdkLogUnit.put(
                "I_LogDes",
                Utils.toJSON(map ?: emptyMap<String, Any?>())
            )
        } catch (e: JSONException) {
            e.printStackTrace()
        }

        val logData = LogManager.getInstance().makeOriginLog(
            1, sdkLogUnit
        )

        val data = JSONArray()
        data.put(logData)

        // The manifest metadata value wins. Only when it is absent does the SDK type choose the
        // endpoint: NChina gets the China collector and every other type gets the general one.
        var url = Utils.getMetaDataString(context, "com.zalvovan.log.AppStartLogUrl")

        if (url == null) {
            when (Configuration.getSDKType()) {
                Configuration.SDKType.NChina -> url = "https://collector-cn.example"
                else -> url = "https://collector.example"
            }
        }

        LogManager.getInstance().postLogData("origin", data, url)
    }
}
