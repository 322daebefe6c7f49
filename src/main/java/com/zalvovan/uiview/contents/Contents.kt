/*
 * Defines one kind of web view content together with its per-kind Global singleton and a registry
 * of all kinds. A subclass supplies its URL through onLoadUrl, which LoadUrlTask runs on a
 * background thread; the result comes back on the main looper, where loadUrl either reports a
 * failure or stores url and postData before calling onLoadedUrl. The internal properties and
 * *Internal methods wrap overridable hooks and call them again on every access, so nothing is
 * cached except the lazy result factories and GLOBALS. Each Global tracks a per-player skip count
 * in preferences from session callbacks and routes deep links whose host equals its contentsName.
 * The companion finds each built-in Global by reflection and passes session events and deep links
 * on to every registered Global.
 */
package com.zalvovan.uiview.contents

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.view.WindowManager
import com.zalvovan.Log
import com.zalvovan.core.ActivityManager
import com.zalvovan.core.SessionCallback
import com.zalvovan.core.SessionImpl
import com.zalvovan.uiview.OnWebViewEventListener
import com.zalvovan.uiview.WebView
import com.zalvovan.uiview.WebViewConfig
import com.zalvovan.uiview.WebViewPlugin
import com.zalvovan.uiview.WebViewResult
import com.zalvovan.uiview.WebViewState
import com.zalvovan.uiview.internal.WebViewController
import com.zalvovan.uiview.internal.manager.ViewManager
import com.zalvovan.uiview.internal.template.BaseViewManager
import com.zalvovan.uiview.internal.template.BaseWebViewController
import com.zalvovan.uiview.internal.util.DialogUtil
import com.zalvovan.uiview.internal.util.WebViewBroadcast
import com.zalvovan.uiview.internal.util.WebViewDeepLinkUtil
import com.zalvovan.uiview.internal.util.WebViewPreference
import com.zalvovan.uiview.internal.webkit.NMWebChromeClient
import com.zalvovan.uiview.internal.webkit.NMWebViewClient
import java.util.HashMap
import java.util.Locale
import java.util.UUID
import kotlin.reflect.KClass

abstract class Contents {
    /**
     * Made fresh for each instance as 32 uppercase hex characters, because the hyphens of the UUID
     * are removed; closeThisWebView tags its close request with it.
     */
    internal val trackingId: String = UUID.randomUUID().toString().replace("-", "").toUpperCase(Locale.ENGLISH)

    // 로드된 최종 URL
    internal var url: String = ""

    /**
     * Set only on the success path of loadUrl, from the URLResult; it stays null when the result
     * carries no post data.
     */
    internal var postData: ByteArray? = null
        private set

    /**
     * Set to true by Global.showDeepLink; when true, a load failure that onLoadUrlFailed does not
     * handle also shows an error dialog.
     */
    internal var fromDeepLink = false

    /**
     * Recorded by checkDoNotShowToday before the preference is checked, so the key is kept whether
     * or not the check fails.
     */
    internal var doNotShowTodayKey: String? = null
        private set

    /**
     * 콜백 딥링크에 사용할 이름
     */
    internal var callbackKitName: String? = null

    /**
     * This getter and the ones below call their hook on every read; for example each read of
     * global calls createGlobal again.
     */
    internal val defaultConfig: WebViewConfig
        get() = createDefaultConfig()

    internal val global: Global
        get() = createGlobal()

    internal val adjustResize: Boolean
        get() = shouldAdjustResize()

    internal val softInputMode: Int
        get() = resolveSoftInputMode()

    internal val forcedConfig: WebViewConfig?
        get() = getForcedConfigValue()

    internal val isHardwareAcceleration: Boolean
        get() = shouldUseHardwareAcceleration()

    internal val isShowInvisibly: Boolean
        get() = shouldShowInvisibly()

    internal fun getViewManagerInternal(controller: WebViewController, config: WebViewConfig.Value): BaseViewManager {
        return createViewManager(controller, config)
    }

    // 실제로 사용될 URL 은 onLoadedUrl 에서 얻을 수 있음.
    // onFailed 콜백을 호출하는 경우가 있고, 이 경우에는 onLoadedUrl 콜백이 호출되지 않음.
    internal open fun loadUrl(context: Context, webViewEventListener: OnWebViewEventListener?, onLoadedUrl: () -> Unit) {
        // The first lambda runs on a new thread, so onLoadUrl must not touch views; the second
        // runs on the main thread with its result.
        LoadUrlTask(
                {
                    onLoadUrl(context)
                },
                { result ->
                    val errorResult = result.failedResult
                    // On failure onLoadedUrl is never called and url and postData keep their
                    // earlier values; a subclass that returns true from onLoadUrlFailed suppresses
                    // both the dialog and the FAILED event.
                    if (errorResult != null) {
                        Log.w(TAG, errorResult.message)
                        if (!onLoadUrlFailed(context, result, webViewEventListener)) {
                            if (fromDeepLink) {
                                // A Context that is not an Activity reaches showErrorDialog as
                                // null.
                                DialogUtil.showErrorDialog(context as? Activity, errorResult.resultCode)
                            }
                            webViewEventListener?.onEvent(WebViewState.FAILED, errorResult)
                        }
                        return@LoadUrlTask
                    }

                    // A success result with a null url is stored as an empty string.
                    url = result.url ?: ""
                    postData = result.postData
                    // Called only after url and postData are stored, so the callback can read
                    // both.
                    onLoadedUrl()
                }).execute()
    }

    internal fun getWebViewClientInternal(controller: BaseWebViewController) = createWebViewClient(controller)

    /**
     * Overridable factory; getWebViewClientInternal calls it each time it is invoked, so each call
     * builds a new client.
     */
    protected open fun createWebViewClient(controller: BaseWebViewController) = NMWebViewClient(controller)

    internal fun getWebChromeClientInternal(controller: BaseWebViewController) = createWebChromeClient(controller)

    protected open fun createWebChromeClient(controller: BaseWebViewController) = NMWebChromeClient(controller)

    /**
     * Runs off the main thread. It must return a URLResult holding either failedResult or a url;
     * the check helpers return null when they pass, so they can be chained with the elvis operator
     * before the success result.
     */
    abstract protected  fun onLoadUrl(context: Context): URLResult

    /**
     * Return true to claim the failure; loadUrl then neither shows a dialog nor sends FAILED to
     * the listener.
     */
    open protected fun onLoadUrlFailed(context: Context, result: URLResult, listener: OnWebViewEventListener?): Boolean = false

    protected abstract fun createGlobal(): Global

    protected abstract fun createDefaultConfig(): WebViewConfig

    protected open fun getForcedConfigValue(): WebViewConfig? = null

    /**
     * default = true
     */
    protected open fun shouldAdjustResize(): Boolean = true

    /**
     * default = true
     */
    protected open fun shouldUseHardwareAcceleration(): Boolean = true

    /**
     * default = false
     */
    protected open fun shouldShowInvisibly(): Boolean = false

    /**
     * Follows shouldAdjustResize: true gives SOFT_INPUT_ADJUST_RESIZE and false gives
     * SOFT_INPUT_ADJUST_NOTHING, so overriding only shouldAdjustResize changes both adjustResize
     * and softInputMode.
     */
    protected open fun resolveSoftInputMode(): Int = if (shouldAdjustResize()) {
        WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
    } else {
        WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING
    }
    protected open fun createViewManager(controller: WebViewController, config: WebViewConfig.Value): BaseViewManager =
            ViewManager(controller, config)

    /**
     * By default this only forwards to onActivityReady; an override that does not call super skips
     * onActivityReady.
     */
    open protected fun onActivityOpened(activity: Activity, controller: BaseWebViewController) {
        onActivityReady(activity)
    }

    open protected fun onActivityReady(activity:Activity) {}

    /**
     * onClosedInternal calls this overload, which defaults to the two-argument one, so overriding
     * either one can change the close result.
     */
    open protected fun applyResult(activity: Activity, controller:BaseWebViewController, result: WebViewResult?) = applyResult(activity, result)

    /**
     * 웹뷰 컨텐츠를 닫기위해 사용합니다.
     *
     * @param result default 값은 WebViewResult.RESULT_OK 입니다.
     *               에러시 WebViewResult.create()로 생성해서 보내면 됩니다.
     */
    protected fun closeThisWebView(result: WebViewResult = WebViewResult.RESULT_OK) {
        // The request carries this instance's trackingId along with the result.
        WebViewBroadcast.requestClose(result, trackingId)
    }

    /**
     * Whatever is returned, including null, becomes the close result; the default passes the input
     * through.
     */
    open protected fun applyResult(activity: Activity, result: WebViewResult?): WebViewResult? = result

    /**
     * Returning false means the broadcast was not consumed here.
     */
    open protected fun onReceivedBroadcast(activity: Activity, action: String, extras: Bundle, controller: WebViewController): Boolean = false

    /**
     * Reads global.contentsCode only once, on first use; createGlobal is called at that point, not
     * at construction.
     */
    protected val resultFactory: WebViewResult.Factory by lazy {
        WebViewResult.Factory(global.contentsCode)
    }

    internal fun onReceivedBroadcastInternal(activity: Activity, action: String, extras: Bundle, controller: WebViewController) = onReceivedBroadcast(activity, action, extras, controller)

    internal fun onOpenedInternal(activity: Activity, controller: BaseWebViewController) {
        onActivityOpened(activity, controller)
    }

    internal fun onClosedInternal(activity: Activity, controller: BaseWebViewController, result: WebViewResult?): WebViewResult? {
        return applyResult(activity, controller, result)
    }

    /**
     * The extension form and the toUrlResultOf function below build the same failure-only
     * URLResult.
     */
    protected fun WebViewResult.toUrlResult(): URLResult = URLResult(this)

    /**
     * The extension above compiles to the same JVM signature, toUrlResult(WebViewResult), so this
     * overload needs a different JVM name.
     */
    @JvmName("toUrlResultOf")
    protected fun toUrlResult(result: WebViewResult): URLResult = URLResult(result)

    /**
     * 로그인 여부 체크
     *
     * @return 로그인 되어있지 않으면 오류 결과, 그외 null.
     */
    protected fun checkSignIn(prefix: String = ""): URLResult? {
        // A missing session instance, a null token and an empty token all count as not signed in.
        val channelID = SessionImpl.getInstance()?.gameToken
        if (channelID.isNullOrEmpty()) {
            return URLResult(
                    resultFactory.create(1,
                            prefix = prefix))
        }
        return null
    }

    /**
     * 오늘 하루 보지 않기 여부 체크
     *
     * @return 오늘 하루 보지 않기가 설정되어 있으면 오류 결과, 그외 null.
     */
    protected fun checkDoNotShowToday(context: Context, key: String, prefix: String = ""): URLResult? {
        doNotShowTodayKey = key
        // Uses the Global's preference config, so the stored flag is looked up under this contents
        // kind's settings.
        if (WebViewPreference.with(context, global.preferenceConfig).isNotShowToday(key)) {
            return resultFactory.create(5, prefix = prefix).toUrlResult()
        }
        return null
    }

    /**
     * 건너뛰기 카운트 체크
     *
     * @return 건너뛰기 카운트가 gmc2SkipCount 이하이면 오류 결과, 그외 null.
     */
    protected fun checkSkipCount(context: Context, prefix: String = ""): URLResult? {
        val preference = WebViewPreference.with(context, global.preferenceConfig)
        val skipCount = preference.getSkipCount(SessionImpl.getInstance().playerID)
        // With a threshold of 3, stored counts 0 to 3 return an error whose format argument is the
        // count, and a count of 4 returns null.
        if (skipCount <= Global.gmc2SkipCount) {
            return resultFactory.create(6, format = skipCount.toString(), prefix = prefix).toUrlResult()
        }
        return null
    }

    /**
     * Holds either a failure or a url with optional post data; the secondary constructors create
     * each shape with the other fields null.
     */
    data class URLResult(val failedResult: WebViewResult?, val url: String?, val postData: ByteArray?) {
        constructor(failedResult: WebViewResult) : this(failedResult, null, null)

        constructor(url: String?, postData: ByteArray?) : this(null, url, postData)
    }

    /**
     * Each execute call starts a new thread that runs the background task and then posts the
     * result back to the main looper.
     */
    protected class LoadUrlTask(
            private val doInBackgroundTask: () -> URLResult,
            private val onPostExecuteTask: (URLResult) -> Unit): Runnable {
        /**
         * Bound to the main looper, so onPostExecuteTask runs on the main thread whichever thread
         * calls execute.
         */
        private val handler = object: Handler(Looper.getMainLooper()) {
            override fun handleMessage(msg: Message) {
                super.handleMessage(msg)
                // run stores mResult before sending the message, so it is set by the time this
                // runs.
                onPostExecuteTask(mResult ?: throw NullPointerException())
            }
        }
        private var mResult: URLResult? = null

        fun execute() {
            Thread(this).start()
        }

        override fun run() {
            mResult = doInBackgroundTask()
            handler.sendEmptyMessage(0)
        }
    }

    /**
     * One singleton object per contents kind, found by reflection or passed to registerContents.
     * It keeps the skip count through session callbacks and answers deep links whose host equals
     * contentsName.
     */
    abstract class Global: SessionCallback {
        abstract val contentsName: String

        /**
         * Overridable factory used by getWebViewControllerInternal.
         */
        protected open fun createWebViewController(activity: Activity, dialog: Dialog, contents: Contents, listener: OnWebViewEventListener, config: WebViewConfig.Value): WebViewController = WebViewController(activity, dialog, contents, listener, config)

        protected abstract fun createPreferenceConfig(): WebViewPreference.Config

        protected abstract fun computeContentsCode(): Int

        protected open fun shouldDisableSetConfig(): Boolean = false

        /**
         * Like the Contents factory, reads contentsCode once on first use.
         */
        protected val resultFactory: WebViewResult.Factory by lazy {
            WebViewResult.Factory(contentsCode)
        }

        /**
         * default = false
         */
        protected open fun shouldWaitForGmc2(): Boolean = false

        /**
         * Does nothing when the preference config has no skipCountKey; otherwise it adds one to
         * the player's stored count. createPreferenceConfig is called again for each step.
         */
        override fun onSignedSession() {
            if (createPreferenceConfig().skipCountKey == null) {
                return
            }

            val context = ActivityManager.getInstance().applicationContext

            val skipCount = WebViewPreference.with(context, createPreferenceConfig()).getSkipCount(SessionImpl.getInstance()?.playerID)
            WebViewPreference.with(context, createPreferenceConfig()).setSkipCount(SessionImpl.getInstance()?.playerID, skipCount + 1)
        }

        /**
         * Only codes 3 and 4 change the count, and only when a skipCountKey is configured.
         */
        override fun onUpdatedSession(what: Int) {
            if (createPreferenceConfig().skipCountKey == null) {
                return
            }

            when (what) {
                // With a threshold of 3, a stored count of 1 becomes 4 and a count of 5 becomes 6,
                // so afterwards checkSkipCount returns null for this player.
                4, 3 -> {
                    val context = ActivityManager.getInstance().applicationContext

                    val preference = WebViewPreference.with(context, createPreferenceConfig())
                    var skipCount = preference.getSkipCount(SessionImpl.getInstance().playerID)
                    // 건너뛰기 카운트가 gmc2SkipCount 이하이면 gmc2SkipCount + 1로 맞춘다.
                    skipCount = if (skipCount <= gmc2SkipCount) {
                        (gmc2SkipCount + 1).toLong()
                    } else {
                        skipCount + 1
                    }
                    preference.setSkipCount(SessionImpl.getInstance().playerID, skipCount)
                }
            }
        }

        override fun onCreatedSession() {
        }

        internal fun getWebViewControllerInternal(activity: Activity, dialog: Dialog, contents: Contents, listener: OnWebViewEventListener, config: WebViewConfig.Value) = createWebViewController(activity, dialog, contents, listener, config)

        internal fun onDeepLinkInternal(activity: Activity?, uri: Uri?)  = handleDeepLink(activity, uri)

        override fun onInitializedSession() {
        }

        /**
         * The return value tells Contents.onDeepLink whether to stop: a null activity or uri
         * returns true, so no other Global tries it, and a host that does not match returns false,
         * so the next Global does.
         */
        protected open fun handleDeepLink(activity: Activity?, uri: Uri?): Boolean {
            if (activity == null) {
                Log.w(TAG, "activity is null")
                return true
            } else if (uri == null) {
                Log.w(TAG, "onDeepLink: uri is null")
                return true
            } else if (uri.host != contentsName) {
                return false
            }

            val path = uri.path
            // A matching host with no path still counts as handled, after logging and showing the
            // error dialog.
            if (path.isNullOrEmpty()) {
                val result = resultFactory.create(11, isDeeplink = true)
                Log.w(TAG, result.message)
                DialogUtil.showErrorDialog(activity, result.resultCode)
                return true
            }

            when (path) {
                "/show" -> {
                    showDeepLink(activity, uri)
                }
                "/callback" -> {
                    // The listener is used once and then cleared, so a second callback link
                    // notifies no one.
                    WebViewPlugin.onDeepLinkListener?.onEvent(WebViewState.CLOSED, WebViewResult.RESULT_OK)
                    WebViewPlugin.onDeepLinkListener = null
                }
                "/close" -> {
                    // closeId may be absent, in which case null is passed as the id.
                    WebViewBroadcast.requestClose(null, uri.getQueryParameter("closeId"))
                }
                else -> {
                    // Unknown paths go to handleCustomDeepLink; whether or not it handles them,
                    // the link counts as handled.
                    if (!handleCustomDeepLink(activity, uri)) {
                        val result = resultFactory.create(12, isDeeplink = true)
                        Log.w(TAG, result.message)
                        DialogUtil.showErrorDialog(activity, result.resultCode)
                    }
                }
            }
            return true
        }

        /**
         * Reads the callback, close and closeId query parameters, then shows the contents built by
         * createContents. That hook returns null by default, and a null result shows nothing.
         */
        open protected fun showDeepLink(activity: Activity, showPathUri: Uri) {
            val callbackKitName = showPathUri.getQueryParameter("callback")
            val closeContentsName = showPathUri.getQueryParameter("close")
            val closeWebViewID = showPathUri.getQueryParameter("closeId")

            createContents(activity, showPathUri)?.apply {
                // Marks the instance so load failures show a dialog; the stored callbackKitName is
                // the same value the CLOSED branch uses.
                this.fromDeepLink = true
                this.callbackKitName = callbackKitName
                WebView.contents(this)
                    .listener(object : OnWebViewEventListener {
                        override fun onEvent(state: WebViewState, result: WebViewResult) {
                            when (state) {
                                WebViewState.OPENED -> {
                                    Log.d(TAG, "onDeepLink " + contentsName + " Opened")
                                    // close 파라미터가 전달되었을 경우
                                    if (!closeContentsName.isNullOrEmpty()) {
                                        Log.d(TAG, "start close $closeContentsName deeplink.")
                                        // Uses the application context, unlike the callback and
                                        // rewarded links below.
                                        WebViewDeepLinkUtil.startDeepLink(activity.applicationContext, WebViewDeepLinkUtil.getCloseUri(closeContentsName, closeWebViewID))
                                    }
                                }
                                WebViewState.FAILED -> {
                                    Log.d(TAG, "onDeepLink " + contentsName + " Failed")
                                }
                                WebViewState.CLOSED -> {
                                    Log.d(TAG, "onDeepLink " + contentsName + " Closed")
                                    // callback 파라미터가 전달되었을 경우
                                    if (!callbackKitName.isNullOrEmpty()) {
                                        Log.d(TAG, "start callback deeplink.")
                                        WebViewDeepLinkUtil.startDeepLink(activity, WebViewDeepLinkUtil.getCallbackUri(callbackKitName))
                                    }
                                }
                                // The rewarded link is started every time, without any query
                                // parameter.
                                WebViewState.REWARDED -> {
                                    Log.d(TAG, "onDeepLink " + contentsName + " Rewarded")
                                    WebViewDeepLinkUtil.startDeepLink(activity, WebViewDeepLinkUtil.getRewardedUri())
                                }
                            }
                        }
                    })
                    .show()
            }
        }

        /**
         * The location number is passed as the format argument of the error result.
         */
        protected fun showError(activity: Activity, location: Int) {
            val result = resultFactory.create(7, isDeeplink = true, format = location.toString())
            Log.w(TAG, "[" + contentsName + "] " + result.message)
            DialogUtil.showErrorDialog(activity, result.resultCode)
        }

        /**
         * For example location=12 gives 12, while a missing or non-numeric value such as abc gives
         * -9999.
         */
        protected fun parseLocation(uri: Uri): Int {
            return try {
                val location = uri.getQueryParameter("location") ?: "-9999"
                Integer.parseInt(location)
            } catch (ignored: NumberFormatException) {
                -9999
            }
        }

        /**
         * Override to build contents from the show link; returning null makes showDeepLink do
         * nothing.
         */
        protected open fun createContents(activity: Activity, showPathUri: Uri): Contents? {
            return null
        }

        /**
         * 다른 로직에서 사용하지 않을 deeplink.
         */
        protected open fun handleCustomDeepLink(activity: Activity, uri: Uri): Boolean = false

        /**
         * Computed on each access, so computeContentsCode runs every time it is read.
         */
        internal val contentsCode
            get() = computeContentsCode()

        internal val preferenceConfig
            get() = createPreferenceConfig()

        internal val disableSetConfig: Boolean
            get() = shouldDisableSetConfig()

        internal val waitForGMC2Loaded: Boolean
            get() = shouldWaitForGmc2()

        companion object {
            private val TAG = Global::class.java.name

            // Read again on every access from the session's skipCount URL value: "5" gives 5,
            // while "-1", a missing session or value gives 3, and "x" also gives 3 after a warning
            // is logged.
            val gmc2SkipCount: Int
                get() {
                    // default known count
                    var skipCount = 3

                    val skipCountURL = SessionImpl.getInstance()?.getUrl("skipCount")
                    if (!skipCountURL.isNullOrEmpty()) {
                        try {
                            val skipCountInt = Integer.parseInt(skipCountURL)
                            if (skipCountInt >= 0) {
                                skipCount = skipCountInt
                            }
                        } catch (e: NumberFormatException) {
                            Log.w(TAG, "Invalid skipCount : $skipCountURL")
                        }
                    }
                    return skipCount
                }
        }
    }

    companion object {
        private val TAG = Contents::class.java.name

        /**
         * Built on first access by reflection over the listed classes; a HashMap does not keep
         * insertion order, so the order of dispatch below is unspecified.
         */
        internal val GLOBALS: HashMap<KClass<out Contents>, Global> by lazy {
            hashMapOf(
                    getGlobalContentsPair(CommonWebView::class),
                    getGlobalContentsPair(Notice::class),
                    getGlobalContentsPair(GameGuide::class),
                    getGlobalContentsPair(SelfCertification::class),
                    getGlobalContentsPair(ChannelConnect::class),
                    getGlobalContentsPair(Coupon::class),
                    getGlobalContentsPair(CustomerSupport::class),
                    getGlobalContentsPair(Forum::class),
                    getGlobalContentsPair(Promotion::class)
            )
        }

        /**
         * Looks up a class named after the contents class with Global appended and reads its
         * static INSTANCE field, which a Kotlin object declaration exposes. Each lookup failure is
         * rethrown with an explanatory message.
         */
        private fun getGlobalContentsPair(cls: KClass<out Contents>): Pair<KClass<out Contents>, Global> {
            val className = cls.java.name + "Global"
            val global: Global
            try {
                val field = Class.forName(className).getField("INSTANCE")
                // The safe cast gives null when INSTANCE is not a Global, which is turned into the
                // exception below.
                global = field.get(null) as? Global
                    ?: throw NullPointerException("$className" + "는 Contents.Global을 상속받아야합니다. ex. object NewContentsObject: Contents.Global()")
            } catch (e: ClassNotFoundException) {
                throw ClassNotFoundException("$className" + "를 구현해주세요. ex. object NewContentsObject: Contents.Global()")
            } catch (e: NoSuchFieldException) {
                throw NoSuchFieldException("$className" + "는  object 클래스여야 합니다. ex. object NewContentsObject: Contents.Global()")
            }
            return cls to global
        }

        /**
         * Touching GLOBALS first runs the reflective setup; registering a class that is already
         * present replaces its Global.
         */
        fun registerContents(contentsCls: KClass<out Contents>, contentsGlobal: Global) {
            GLOBALS[contentsCls] = contentsGlobal
        }

        /**
         * Every registered Global gets the event, each applying its own skipCountKey guard.
         */
        internal fun onSignedSession() {
            for ((_, global) in GLOBALS) {
                global.onSignedSession()
            }
        }

        internal fun onUpdatedSession(what: Int) {
            for ((_, global) in GLOBALS) {
                global.onUpdatedSession(what);
            }
        }

        /**
         * Stops at the first Global that returns true; with a null activity or uri, whichever
         * Global comes first returns true and ends the loop.
         */
        internal fun onDeepLink(activity: Activity?, uri: Uri?) {
            for ((_, global) in GLOBALS) {
                if (global.onDeepLinkInternal(activity, uri)) {
                    break;
                }
            }
        }

        /**
         * These callbacks are no-ops in Global unless a subclass overrides them.
         */
        internal fun onInitializedSession() {
            for ((_, global) in GLOBALS) {
                global.onInitializedSession()
            }
        }

        internal fun onCreatedSession() {
            for ((_, global) in GLOBALS) {
                global.onCreatedSession()
            }
        }
    }
}
