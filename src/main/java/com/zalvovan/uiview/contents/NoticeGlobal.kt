package com.zalvovan.uiview.contents

import android.app.Activity
import android.net.Uri
import com.zalvovan.Log
import com.zalvovan.Result
import com.zalvovan.core.SessionImpl
import com.zalvovan.network.HttpAsyncTask
import com.zalvovan.uiview.internal.util.Continuation
import com.zalvovan.uiview.internal.util.WebViewPreference
import com.zalvovan.uiview.internal.util.WebViewUtil
import org.json.JSONException
import org.json.JSONObject

object NoticeGlobal : Contents.Global() {

    const val LOCATION_INTRO = 10001
    const val LOCATION_INGAME = 10002

    /**
     * Becomes true only after a successful HTTP result has been handled, even if its body failed
     * to parse; session init and update types 1 and 2 clear it.
     */
    internal var isInitNoticeCount = false
    internal var totalNoticeCount: Int = 0
    /**
     * -99 is both the starting value and the fallback when no return code could be read from the
     * response.
     */
    internal var returnCode = -99

    private val config = WebViewPreference.Config(
        "ZalvovanS.Notice", "ZalvovanS.NoticeSkipCount")

    override fun computeContentsCode() = 1

    override fun createPreferenceConfig() = config

    override fun shouldWaitForGmc2() = true

    override val contentsName = "notice"

    /**
     * Resets all three counters so that a new session does not see the previous session's notice
     * data.
     */
    override fun onInitializedSession() {
        isInitNoticeCount = false
        totalNoticeCount = 0
        returnCode = -99
    }

    override fun onSignedSession() {
        super.onSignedSession()
        // The count request runs asynchronously, so the counters change later, when the listener
        // handles the response.
        updateNoticeCount()
    }

    override fun onUpdatedSession(type: Int) {
        super.onUpdatedSession(type)
        when (type) {
            // Only update types 1 and 2 clear the ready flag and re-fetch the count; any other
            // type keeps the cached values.
            1, 2 -> {
                isInitNoticeCount = false
                updateNoticeCount()
            }
        }
    }

    private fun updateNoticeCount(callback: (() -> Unit)? = null) {
        Log.d(TAG, "Request noticeCount")
        val baseUrl = SessionImpl.getInstance().getUrl("webviewUrl") // 웹뷰서버 (공지사항 서버)

        val gameCode = com.zalvovan.Configuration.getGameCode()
        val marketType = com.zalvovan.Configuration.getMarket()

        // For example, base "B" and game code "G" give "B/mobileNotice/G/getNoticeCount".
        val url = StringBuffer().apply {
            append(baseUrl)
            append("/mobileNotice/")
            append(gameCode)
            append("/getNoticeCount")
        }.toString()

        val param = HashMap<String, String>()
        param.put("marketType", marketType)
        val task = HttpAsyncTask(url, "POST")
        // The listener receives the optional callback and runs it once the response has been
        // handled, on success or failure.
        task.execute(param, UpdateNoticeCountListener(callback))
    }

    private class UpdateNoticeCountListener(private val callback: (() -> Unit)?) :
        HttpAsyncTask.HttpAsyncTaskListener {
        override fun onReceive(result: Result, response: String?) {
            when (result.isSuccess) {
                true -> {
                    var documentElement: JSONObject? = null
                    try {
                        // A null response is parsed as an empty string, which throws and leaves
                        // documentElement null.
                        documentElement = JSONObject(response ?: "")
                    } catch (e: JSONException) {
                        e.printStackTrace()
                    }

                    // Unparsable responses fall back to no notices and return code -99
                    totalNoticeCount = documentElement?.optInt("totalCount") ?: 0
                    returnCode = documentElement?.optInt("rtnCode") ?: -99
                    isInitNoticeCount = true
                    callback?.invoke()
                }
                else -> {
                    // On failure the previous counters and ready flag stay unchanged, but the
                    // callback still runs so that a waiting caller resumes.
                    callback?.invoke()
                    return
                }
            }
        }
    }

    private object SyncUpdateFunction {
        fun updateNoticeCountAndResume(cont: Continuation<Unit>) {
            // Submitting Unit resumes the continuation when the listener finishes, whatever the
            // HTTP result.
            updateNoticeCount { cont.submit(Unit) }
        }
    }

    internal fun updateNoticeCountSync() {
        // Hands the callback-based update to WebViewUtil.toSync, which supplies the continuation
        // that the listener later resumes.
        WebViewUtil.toSync(SyncUpdateFunction::updateNoticeCountAndResume)
    }

    override fun createContents(activity: Activity, showPathUri: Uri): Contents? {
        // Only the two location constants produce contents; any other parsed value is reported
        // through showError and yields null.
        val location = parseLocation(showPathUri)
        return when (location) {
            LOCATION_INTRO -> Notice.Intro()
            LOCATION_INGAME -> Notice.InGame()
            else -> {
                showError(activity, location)
                null
            }
        }
    }

    private val TAG: String = NoticeGlobal::class.java.name
}
