/*
 * Shows one Contents instance as a dialog. Callers optionally set a config and a listener, then
 * call show(). show() rejects a duplicate pending show, waits for or fails on an uninitialized
 * session, loads the URL and opens a WebViewDialog on the UI thread. Two companion maps hold
 * shared state. configs holds the config keyed by the resolved contents name, which later
 * instances read and buildConfig writes back. waitingForShow marks contents whose show is queued
 * until the session is ready.
 */
package com.zalvovan.uiview

import android.app.Activity
import com.zalvovan.Log
import com.zalvovan.core.ActivityManager
import com.zalvovan.core.SessionImpl
import com.zalvovan.core.SessionStatus
import com.zalvovan.uiview.contents.CommonWebView
import com.zalvovan.uiview.contents.Contents
import com.zalvovan.uiview.internal.WebViewDialog
import com.zalvovan.uiview.internal.util.WebViewBroadcast
import kotlin.reflect.KClass

class WebView(private val contents: Contents) {
    private var viewConfig: WebViewConfig? = null
    private var listener: OnWebViewEventListener? = null

    /**
     * Snapshot taken at construction. A later setConfig that replaces the map entry does not reach
     * this instance.
     */
    private var preViewConfig: WebViewConfig? = configs[resolveContentsName(contents.javaClass)]
    private val resultFactory by lazy {
        WebViewResult.Factory(contents.global.contentsCode)
    }

    /**
     * View settings come from viewConfig when it sets any, otherwise from the shared
     * preViewConfig. Unless the contents came from a deep link, the merged builder is then stored
     * through setConfig and becomes the preViewConfig of later instances.
     */
    private fun buildConfig(): WebViewConfig.Value {
        val builder = contents.defaultConfig
        when {
            viewConfig?.isSetViewConfig == true -> {
                Log.d(TAG, "buildConfig : viewConfig $viewConfig")
                builder.updateViewConfig(viewConfig)
            }
            else -> {
                Log.d(TAG, "buildConfig: preViewConfig $preViewConfig")
                builder.updateViewConfig(preViewConfig)
            }
        }
        // Web settings come only from the per-call config, whichever source supplied the view
        // settings.
        builder.updateWebConfig(viewConfig)
        builder.setByGMC2()
        // Applied last, so forced values override every source above.
        contents.forcedConfig?.let {
            Log.d(TAG, "buildConfig: forcedConfig $it")
            builder.update(it)
        }

        if (!contents.fromDeepLink) { // 딥링크 컨텐츠는 setConfig 대상에서 제외
            setConfig(contents.javaClass, builder)
        }

        return builder.build()
    }

    private fun showContents() {
        // All three callbacks clear the waiting flag, so a later show() of the same contents class
        // is not rejected with code 9.
        val finalListener = OnWebViewEventListener.addCallback(listener, hashMapOf(
            WebViewState.OPENED to {
                waitingForShow[contents.javaClass.name] = false
                if (!contents.fromDeepLink) { // 딥링크로 연 컨텐츠는 딥링크 갱신하지 않음
                    WebViewPlugin.onDeepLinkListener = listener
                }
            },
            WebViewState.CLOSED to { waitingForShow[contents.javaClass.name] = false },
            WebViewState.FAILED to { waitingForShow[contents.javaClass.name] = false })
        )

        // Code 3 goes through finalListener, so the waiting flag is cleared here too.
        val activity = ActivityManager.getInstance().activity
        if (activity == null) {
            val result = resultFactory.create(3)
            Log.w(TAG, result.message)
            finalListener.onEvent(WebViewState.FAILED, result)
            return
        }

        contents.loadUrl(activity, finalListener) {
            if (activity.isFinishing) {
                // 웹뷰 얼럿이 생성하려는 시점에 activity 가 사라진 경우
                val result = resultFactory.create(10)
                Log.w(TAG, result.message)
                finalListener.onEvent(WebViewState.FAILED, result)
            } else if (!contents.fromDeepLink && WebViewDialog.isShowing(contents)) {
                val result = resultFactory.create(8)
                Log.w(TAG, result.message)
                finalListener.onEvent(WebViewState.FAILED, result)
            } else {
                // buildConfig runs here, so the config reflects the state at display time, not at
                // the show() call.
                activity.runOnUiThread {
                    WebViewDialog(activity, contents, finalListener, buildConfig()).apply {
                        show()
                        // The dialog is created and shown, then hidden at once, leaving it present
                        // but invisible.
                        if (contents.isShowInvisibly) {
                            hide()
                        }
                    }
                }
            }
        }
    }

    /**
     * The guard is keyed by class name, so separate instances of one contents class share it.
     * Example: show() during INITIALIZING sets the flag and queues. A second show() before the
     * session is ready gets code 9 through the plain listener, and the flag stays true.
     */
    private fun checkAndShow() {
        val showingName = contents.javaClass.name
        if (waitingForShow[showingName] == true) {
            // 같은 컨텐츠가 로딩 대기 중일 때 show 를 중복 호출한 경우 에러로 처리한다.
            val result = resultFactory.create(9)
            Log.e(TAG, result.message)
            listener?.onEvent(WebViewState.FAILED, result)
            return
        }

        // Any status other than NONE or INITIALIZING falls through to an immediate showContents.
        when (SessionImpl.getInstance().status) {
            SessionStatus.NONE, SessionStatus.INITIALIZING -> {
                if (contents.global.waitForGMC2Loaded) {
                    Log.d(TAG, "session not initialized. waiting...")
                    Log.d(TAG, "SessionImpl.getInstance().queue.add(show)")
                    waitingForShow[showingName] = true
                    val showTask = Runnable {
                        Log.d(TAG, "reserved show start")
                        showContents()
                    }
                    // The queued task calls showContents directly and does not repeat the
                    // duplicate or session checks.
                    SessionImpl.getInstance().queue.add(showTask)
                    return
                } else {
                    val result = resultFactory.create(3)
                    Log.e(TAG, result.message)
                    listener?.onEvent(WebViewState.FAILED, result)
                    return
                }
            }
            else -> { /* Nothing */ }
        }

        showContents()
    }

    fun config(config: WebViewConfig): WebView {
        viewConfig = config
        return this
    }

    fun listener(onWebViewEventListener: OnWebViewEventListener): WebView {
        // A second call replaces the previous listener and does not chain to it.
        this.listener = OnWebViewEventListener { state, result ->
            Log.d(TAG, "WebView.show_callback ${state.name}")
            Log.APICallback("void WebView.show()", state.name)
            onWebViewEventListener.onEvent(state, result)
        }
        return this
    }

    fun show() {
        val msg = "Parameters" +
            "\nContents : " + contents.global.contentsName

        Log.APICalled("void WebView.show()", msg)
        Log.d(TAG, msg)

        checkAndShow()
    }

    companion object {
        const val VERSION = "4.7.1.3.3"
        private val TAG = WebView::class.java.name

        private val configs = hashMapOf<String, WebViewConfig>()
        /**
         * For class Foo extending Contents, the superclass name contains "Contents", so the key is
         * Foo's own name. For Bar extending Foo, the key is Foo's name, so Bar shares Foo's
         * config.
         */
        private fun <T : Contents> resolveContentsName(contentsCls: Class<out T>): String {
            val className = contentsCls.superclass?.name
            return when {
                className?.contains("Contents") == true -> contentsCls.name
                else -> className ?: contentsCls.name
            }
        }

        @JvmStatic
        fun close() {
            Log.APICalled("void WebView.close()", null)
            WebViewBroadcast.requestClose()
        }

        @JvmStatic
        fun contents(contents: Contents) = WebView(contents)

        @JvmStatic
        fun contents(name: String) = WebView(CommonWebView(name))

        fun <T : Contents> setConfig(contentsCls: KClass<out T>, webViewConfig: WebViewConfig)
            = setConfig(contentsCls.java, webViewConfig)

        @JvmStatic
        fun <T : Contents> setConfig(contentsCls: Class<out T>, webViewConfig: WebViewConfig) {
            val msg = "Parameters" +
                "\nContents : " + contentsCls.simpleName +
                ", WebViewConfig : " + webViewConfig

            Log.APICalled("void WebView.setConfig()", msg)
            Log.d(TAG, msg)

            when {
                // The lookup uses the exact class, while storage uses the resolved name. A class
                // missing from GLOBALS is stored.
                Contents.GLOBALS[contentsCls.kotlin]?.disableSetConfig == true -> Log.d(TAG, "DisableSetConfig")
                else -> configs[resolveContentsName(contentsCls)] = webViewConfig
            }
        }

        /**
         * true while a queued show for that contents class name is pending.
         */
        @get:Synchronized
        @set:Synchronized // shown map for delayed contents by gmc2 not loaded
        private var waitingForShow = hashMapOf<String, Boolean>()
    }
}
