/*
 * Bridges JSON messages from page script to native code. postMessage parses the text on the
 * calling thread, then on the main looper dispatches on the "method" field: the message goes first
 * to onPostMessage, and otherwise to the built-in value lookups, share or close. The lookups build
 * a JSON object of found values through collectValues, and callback returns the request to a named
 * script function with the result attached. All WebView and controller work is posted to one
 * main-thread handler, so each reply or log runs after the message that queued it.
 */
package com.zalvovan.uiview.internal.webkit

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.webkit.JavascriptInterface
import android.webkit.WebView
import com.zalvovan.Log
import com.zalvovan.auth.AuthDataManager
import com.zalvovan.base.GameDetails
import com.zalvovan.base.PlatformDetails
import com.zalvovan.core.SessionImpl
import com.zalvovan.uiview.internal.WebViewController
import com.zalvovan.uiview.internal.util.WebViewUtil
import java.util.Locale
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

open class NMJavascriptInterface(
    protected val webView: WebView,
    protected val controller: WebViewController
) {
    protected val handler = Handler(Looper.getMainLooper())

    /**
     * Subclass hook: returning true as first claims the method, and second becomes the result
     * handed to callback; the default claims nothing.
     */
    protected open fun onPostMessage(method: String, jsonObj: JSONObject) = Pair(false, null as String?)

    @JavascriptInterface
    fun postMessage(json: String?) {
        // Empty or malformed text yields null here, and the failure is reported only after posting
        // to the main thread.
        val jsonObj: JSONObject? = try {
            if (json.isNullOrEmpty()) {
                null
            } else {
                JSONObject(json)
            }
        } catch (e: JSONException) {
            null
        }

        handler.post {
            log(json.toString())

            if (jsonObj == null) {
                logW("Json parsing failed")
                return@post
            }

            val method = jsonObj.optString("method")
            var ret: String? = null
            with (onPostMessage(method, jsonObj)) {
                if (!this.first) {
                    when (method) {
                        "getSDKValue" -> ret = getSDKValue(jsonObj)
                        "getClientValue" -> ret = getClientValue(jsonObj)
                        "share" -> share(jsonObj)
                        "close" -> close()
                        else -> {
                            logW("Not defined method")
                            // Unknown methods return before callback, so the page never gets a
                            // reply for them.
                            return@post
                        }
                    }
                } else {
                    ret = second
                }
                callback(jsonObj, ret)
            }
        }
    }

    private fun callback(jsonObj: JSONObject, ret: String?) {
        val callback = jsonObj.optString("callback")
        if (callback.isNullOrEmpty())
            return

        var obj: Any? = ret
        // A result that parses as JSON is attached as an object, anything else as a plain string;
        // a null or empty result adds no "result" key, yet the callback still fires.
        if (!ret.isNullOrEmpty()) {
            obj = try {
                JSONObject(ret)
            } catch (e: JSONException) {
                ret
            }
            jsonObj.put("result", obj)
        }

        handler.post {
            // The script splits the callback name on dots and walks it from window, so
            // "app.onValue" calls window.app.onValue with window.app as this; a missing step or a
            // non-function ends silently.
            webView.loadUrl(
                "javascript:(function(n,a){var p=n.split('.'),o=window,t=window;" +
                    "for(var i=0;i<p.length;i++){t=o;o=(o==null)?undefined:o[p[i]];}" +
                    "if(typeof o==='function')o.call(t,a);})(" +
                    JSONObject.quote(callback) + "," + JSONObject.quote(jsonObj.toString()) + ")"
            )
        }
    }

    private fun getSDKValue(jsonObj: JSONObject): String? {
        return collectValues(jsonObj) {
            // Sources are tried in order and empty strings count as absent, so a key found in auth
            // data hides the same key in platform, game or cookie data.
            orNull(getAuthData(it)) ?: orNull(PlatformDetails.get(it))
                ?: orNull(GameDetails.get(webView.context, it))
                ?: orNull(SessionImpl.getInstance().commonCookies[it])
        }
    }

    private fun getClientValue(jsonObj: JSONObject): String? {
        return collectValues(jsonObj) {
            orNull(controller.userData[it])
        }
    }

    private fun collectValues(jsonObj: JSONObject, valueFor: (String) -> String?): String? {
        val params: MutableList<String> = mutableListOf()

        val paramObj = jsonObj.opt("param")
        if (paramObj is JSONArray) {
            for (i in 0 until paramObj.length()) {
                params.add(paramObj[i].toString())
            }
        } else if (paramObj is String) {
            params.add(paramObj)
        } else {
            logW("Invalid param. String or StringArray required")
            return null
        }

        val callback = jsonObj.opt("callback")
        // The lookup stops before reading any value when there is no callback to deliver it to.
        if (callback == null) {
            logW("callback is null")
            return null
        }

        // Keys without a value are left out: param ["a","b"] with only "a" found gives {"a":...}.
        val returnObj = JSONObject()
        for (key in params) {
            val value = valueFor(key)
            if (value != null) {
                returnObj.put(key, value)
            }
        }
        return returnObj.toString()
    }

    // Reads a value through AuthDataManager's private getValue via reflection.
    private fun getAuthData(s: String): String? {
        try {
            val method = AuthDataManager::class.java.getDeclaredMethod(
                "getValue",
                Context::class.java, String::class.java
            ).also { it.isAccessible = true }

            val instance = AuthDataManager::class.java.getDeclaredField("INSTANCE")

            // Any failure, or a non-String result, ends in null, so the lookup falls through to
            // the next source.
            return method.invoke(instance.get(null), webView.context, s) as? String
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return null
    }

    protected open fun close() {
        handler.post {
            controller.close()
        }
    }

    protected fun log(message: String, level: String = "d") {
        handler.post {
            webView.loadUrl("javascript:console.log(" + JSONObject.quote(message) + ")")

            // Every message also goes to the page console; an unrecognised level reaches only the
            // console, not logcat.
            when (level.lowercase(Locale.ENGLISH)) {
                "e" -> Log.e(TAG, message)
                "w" -> Log.w(TAG, message)
                "i" -> Log.i(TAG, message)
                "d" -> Log.d(TAG, message)
                "v" -> Log.v(TAG, message)
            }
        }
    }

    private fun logW(s: String) {
        log(s, "w")
    }

    private fun share(jsonObj: JSONObject) {
        val s: String = jsonObj.optString("param")
        handler.post {
            WebViewUtil.share(webView.context, s)
        }
    }

    private fun orNull(s: String?): String? {
        return if (s.isNullOrEmpty()) null else s
    }

    companion object {
        private val TAG = NMJavascriptInterface::class.java.name
    }
}
