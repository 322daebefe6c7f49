/*
 * Logs messages to Logcat and, for levels at or above a configured write level, stores each one as
 * its own file under the app's files directory, then asks WorkManager to upload the files. Each
 * log call builds a bracketed tag header and prints to the console. It then hands the message to
 * addBuffer on a shared single-thread executor. Messages below the write level are kept only in an
 * in-memory ring of recent lines, and the next message at the write level writes that ring into
 * its file body and clears it. The companion object holds state shared by every instance, so init
 * must run before any call reaches buffering, file writing or send scheduling.
 */
package com.zalvovan.logger

import android.app.Application
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.work.Constraints
import androidx.work.Data
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import org.json.JSONObject
import java.io.File
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

/**
 * Instances differ only in tag and context; the buffer, the log directory and the send schedule
 * live in the companion object, so every Logger writes into the same ones.
 */
@Suppress("IMPLICIT_CAST_TO_ANY")
open class Logger(val tag: String?, var context: LogContext) {
    /**
     * Logger
     * @param context : 로그에 기록할 Context
     */
    constructor(context: LogContext) : this(null, context)

    private fun levelToTag(level: LogLevel): String {
        return when (level) {
            LogLevel.Error -> LogConst.LOG_TAG_ERROR
            LogLevel.Warning -> LogConst.LOG_TAG_WARNING
            LogLevel.Info -> LogConst.TAG_INFORMATION
            LogLevel.Debug -> LogConst.LOG_TAG_DEBUG
            LogLevel.Verbose -> LogConst.LOG_TAG_VERBOSE
        }
    }

    private fun callerLocation(): String {
        val trace = Thread.currentThread().stackTrace
        var isFinded = false

        for (st in trace) {
            if (!isFinded) {
                isFinded = st.methodName == "getMethodInfo"
                if (!isFinded) {
                    continue
                }
            }
            if (st.className != Logger::class.qualifiedName) {
                st.fileName
                val pkgName = st.className.split(".").first()
                return "($pkgName.${st.methodName}, ${st.lineNumber})"
            }

        }
        return ""
    }

    /**
     * Runs on the single-thread executor, so calls are handled one at a time in submission order
     * and this method's changes to logBuffer all happen on that thread.
     */
    fun addBuffer(message: String?, functionName: String, type: LogLevel, errorCode: String?, extra: HashMap<String, Any?>?) {
        executor.submit(Runnable {
            if (type >= config.writeLogLevel) {
                // write log flow.

                val params = context.p.toMutableMap() as HashMap<String, Any?> // context 에 담겨져 오는 properties 를 접목요 힙니다.
                // Later putAll calls overwrite earlier keys, so precedence rises from the
                // context's map to commonParams, makeDefaultContext, extra and finally the
                // errorCode argument.
                params.putAll(commonParams) // 공용 parameters
                // 파일 로깅을 위한 context 값들을 구성합니다.
                val defaultContext = makeDefaultContext()
                if (defaultContext != null) {
                    params.putAll(defaultContext)
                }
                if (extra != null) {
                    params.putAll(extra)
                }

                // error code.
                if (errorCode != null) {
                    params[LogConst.ERRORCODE] = errorCode
                }
                // remove null
                while (params.values.remove(null)) {
                }

                // size of context
                val contextSize = JSONObject(params).toString().length

                // The file body joins message, error code and the buffered lines with
                // TEMP_NEWLINE; the JSON length of the null-free params measured above is taken
                // out of the size budget for the buffered lines.
                val logString = arrayListOf<String>().apply {
                    if (message != null) {
                        add(message)
                    }
                    // get error code
                    val errcode = params[LogConst.ERRORCODE]
                    // This also picks up an error code that arrived through extra or commonParams,
                    // not only one from the errorCode argument.
                    if (errcode != null) {
                        add(errcode as String)
                    }

                    var buffer = logBuffer.joinToString(LogConst.TEMP_NEWLINE)
                    if (buffer.isNotEmpty()) {
                        // The budget is in characters: config.loggerTotalSize times 1024, minus
                        // the context size. When it is zero or less, the buffered lines are left
                        // out of the file but are still cleared below.
                        val bufferSize = config.loggerTotalSize * 1024 - contextSize
                        if (bufferSize > 0) {
                            if (buffer.length > bufferSize) {
                                // 넘치는 만큼 앞쪽 항목을 줄 단위로 잘라냅니다.
                                val trimSize = buffer.length - bufferSize
                                val delimiterRegex = Regex(LogConst.TEMP_NEWLINE)
                                // Finds the first delimiter at or after the overflow index and
                                // drops everything up to and including it, so whole lines go from
                                // the front. E.g. a budget of 3000 and a buffer length of 3500
                                // give trimSize 500, and the cut falls at the first delimiter from
                                // index 500 on. With no later delimiter, the buffer is kept whole.
                                val search = delimiterRegex.find(buffer, trimSize)
                                if (search != null) {
                                    buffer = buffer.substring(search.range.last + 1)
                                }
                            }

                            add(buffer)
                        }
                    }
                }.joinToString(LogConst.TEMP_NEWLINE)

                // force is true, so a file already using the same millisecond name is never
                // overwritten; the merged params become extra fields of the JSON record.
                writeLogFile(logString, type, params, true)
                // The buffer is cleared even when its lines did not fit the budget, so lines
                // trimmed above are not kept anywhere.
                logBuffer.clear()
                // 전송 레벨 이상이면 바로 전송 요청을 호출 해 줍니다.
                if (type >= config.sendLogLevel) {
                    // Passes false, so the one-hour guard in scheduleSendLog is skipped and any
                    // waiting send request is replaced with a fresh delayed one.
                    scheduleSendLog(false)
                }
            } else {
                // Drops the oldest line once the buffer has reached config.bufferCount, so for a
                // positive count it never holds more than that many lines.
                if (logBuffer.size >= config.bufferCount) {
                    logBuffer.removeAt(0)
                }
                // logFormatter is set only in init, so this branch needs init to have run; the
                // line holds local time to milliseconds, the message and the caller location.
                logBuffer.add("[${logFormatter.format(Date())}] ${message ?: ""} $functionName")
            }
        })
    }

    /**
     * These shorthands pass no category; only w and e carry an error code.
     */
    fun d(message: String) {
        log(message, null, LogLevel.Debug, null, null)
    }

    fun i(message: String) {
        log(message, null, LogLevel.Info, null, null)
    }

    fun w(message: String, errorCode: String) {
        log(message, null, LogLevel.Warning, errorCode, null)
    }

    fun e(message: String, errorCode: String) {
        log(message, null, LogLevel.Error, errorCode, null)
    }

    fun w(message: String, errorCode: String, extra: HashMap<String, Any?>) {
        log(message, null, LogLevel.Warning, errorCode, extra)
    }

    fun e(message: String, errorCode: String, extra: HashMap<String, Any?>) {
        log(message, null, LogLevel.Error, errorCode, extra)
    }

    /**
     * A null message is logged as empty, and the method name becomes the header's category
     * segment.
     */
    fun methodCall(message: String?) {
        log(message ?: "", "MethodCall", LogLevel.Debug, null, null)
    }

    fun methodFinish(message: String?) {
        log(message ?: "", "MethodFinish", LogLevel.Debug, null, null)
    }

    /**
     * With tag "Net" and category "MethodCall", the header is "[NML|Net|<kitName>|<level
     * tag>|MethodCall]". Console printing happens before the early return and the enable check,
     * and the caller location is computed once and used for both the console and the buffer line.
     */
    fun log(message: String, category: String?, level: LogLevel, errorCode: String?, extra: HashMap<String, Any?>?) {
        val tags = arrayListOf<String>()
        tags.add(logTag)
        if (tag != null) {
            tags.add(tag)
        }
        tags.add(context.kitName())
        tags.add(levelToTag(level))
        if (category != null) {
            tags.add(category)
        }
        val header = "[" + tags.joinToString("|") + "]"
        val functionName = callerLocation()
        // Debug mode prints the full message with the caller location. Otherwise, levels below
        // config.writeLogLevel print the message, and the rest print the error code, or
        // ERROR_UNKNOWN when no error code was given.
        if (config.debug) {
            printToConsole(level, "$header $message $functionName")
        } else {
            // 기록 레벨 이상인 로그는 메시지 대신 오류 코드만 콘솔에 출력합니다.
            val msg = if (level < config.writeLogLevel) message else (errorCode ?: "ERROR_UNKNOWN")
            printToConsole(level, "$header $msg")
        }

        if (android.os.Build.VERSION.SDK_INT <= android.os.Build.VERSION_CODES.KITKAT) {
            // KitKat(19) 이하에서는 로그 버퍼와 파일 기록을 하지 않습니다.
            return
        }
        // With config.enable false, nothing from this call is buffered, written or scheduled for
        // sending.
        if (config.enable) {
            addBuffer(message, functionName, level, errorCode, extra)
        }
    }

    /**
     * Debug mode prints every level; otherwise only levels at or above config.consoleLogLevel
     * reach Logcat, under the context's kitName as the tag.
     */
    private fun printToConsole(level: LogLevel, text: String) {
        if (config.debug || level >= config.consoleLogLevel) {
            when (level) {
                LogLevel.Error -> Log.e(context.kitName(), text)
                LogLevel.Warning -> Log.w(context.kitName(), text)
                LogLevel.Info -> Log.i(context.kitName(), text)
                LogLevel.Debug -> Log.d(context.kitName(), text)
                LogLevel.Verbose -> Log.v(context.kitName(), text)
            }
        }
    }

    /**
     * Files go into _monitoringLog under filesDir, which is created on first use; the method
     * returns false only when force is off and the name is already taken.
     */
    private fun writeLogFile(message: String, level: LogLevel, extra: HashMap<String, Any?>, force: Boolean): Boolean {
        val path = File(applicationContext.filesDir, "_monitoringLog")
        if (!path.exists()) {
            path.mkdir()
        }
        val ts = System.currentTimeMillis()
        // The file name is the current millisecond time; when that file already exists and force
        // is set, the next free millisecond value is used so the earlier file is kept.
        var fileTs = ts
        var tempFile = File(path, "$fileTs.nmlog")
        while (force && tempFile.exists()) {
            fileTs++
            tempFile = File(path, "$fileTs.nmlog")
        }
        if (!force && tempFile.exists()) {
            // 강제 기록이 아니면 이미 있는 파일을 덮어쓰지 않습니다.
            return false
        }
        // The record keeps the original time ts even when the file name moved forward, and the
        // file holds the string returned by AES256.encode, not the raw JSON.
        val logJson = buildLogJson(message, level, ts, extra)
        val encryptString = AES256.encode(logJson)

        tempFile.writeText(encryptString)

        return true
    }

    /**
     * Device and app fields go in first and extra goes in last, so keys in extra can replace
     * level, message or time fields; null values are removed before the map is serialised.
     */
    private fun buildLogJson(message: String, level: LogLevel, logTime: Long, extra: HashMap<String, Any?>): String {
        val logCtx = HashMap<String, Any?>().apply {
            put(LogConst.contextKey("bundleId"), applicationContext.packageName)
            put(LogConst.contextKey("modelName"), LoggerUtil.deviceName())
            put(LogConst.contextKey("appVersion"), applicationContext.packageManager.getPackageInfo(applicationContext.packageName, 0).versionName)
            put(LogConst.contextKey("loggerVersion"), "1.0.4")
            put(LogConst.contextKey("os"), "AOS")
            put(LogConst.contextKey("osVersion"), Build.VERSION.RELEASE)
            put(LogConst.contextKey("networkType"), networkType())

            put(LogConst.LEVEL, LoggerUtil.convertLogLevel(level))
            put(LogConst.MESSAGE, message)
            put(LogConst.LOGTIME, logTime)
            // Stores the same instant as a UTC string with milliseconds and a trailing Z.
            put(LogConst.TIMESTAMP, createUtcFormatter().format(Date(logTime)))
            putAll(extra)
            while (this.values.remove(null)) {
                // values에서 null 값을 제거 합니다.
            }
        }
        return JSONObject(logCtx).toString()
    }

    /**
     * Returns "wifi", "celluar" or "none". On API 23 and later, Wi-Fi is checked before cellular,
     * so a network with both transports reports wifi, and a missing network or missing
     * capabilities reports none.
     */
    private fun networkType(): String {
        val cm = applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            val network = cm.activeNetwork
            val capatibilities = cm.getNetworkCapabilities(network)
            if (capatibilities != null) {
                return when {
                    capatibilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "wifi"
                    capatibilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "celluar"
                    else -> "none"
                }
            }
        } else {
            // Before API 23, the older active-network info is used: TYPE_MOBILE and TYPE_WIFI are
            // mapped, and any other type gives none.
            @Suppress("DEPRECATION")
            val networkInfo = cm.activeNetworkInfo
            if (networkInfo != null) {
                return when (networkInfo.type) {
                    ConnectivityManager.TYPE_MOBILE -> "celluar"
                    ConnectivityManager.TYPE_WIFI -> "wifi"
                    else -> "none"
                }
            }
        }
        return "none"
    }

    /**
     * 로그를 남기는 시점에 파일에 기록을 하기 위한 콘텍스트를 구성하기 위하여 상속후 재정의해서 쓰세요
     */
    open fun makeDefaultContext(): HashMap<String, Any?>? = null

    /**
     * init registers this once on the process lifecycle. Each move to the foreground reloads the
     * last send time from shared preferences, which defaults to 0 so a first run passes the hour
     * check, and then calls scheduleSendLog(true).
     */
    internal class LoggerLifeCycleObserver : Application(), LifecycleObserver {
        @OnLifecycleEvent(Lifecycle.Event.ON_START)
        fun enterForeground() {
            android.util.Log.i("Logger", "logger into foreground!")
            lastSendTime = Logger.applicationContext.getSharedPreferences(LogConst.PREF_NAME, Context.MODE_PRIVATE)
                    .getLong(LogConst.PREF_KEY_LASTTIME, 0)
            scheduleSendLog(true)
        }

        @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
        fun enterBackground() {
            android.util.Log.i("Logger", "logger into background!")
        }
    }

    /**
     * Shared by all Logger instances; applicationContext and logFormatter are lateinit and are set
     * only by init.
     */
    companion object {
        /**
         * 로그 태그 필터용 공용 String
         */
        val logTag = "NML"

        /**
         *  로거 콘피그.
         */
        @JvmStatic
        val config = LoggerConfig()

        /**
         *  공용 컨텍스트 정보
         */
        @JvmStatic
        val commonParams = hashMapOf<String, Any?>()
        /**
         *  디테일 로그 버퍼
         */
        internal val logBuffer = ArrayList<String>()

        /**
         * 로거 명령 수행시 사용하는 공용 큐
         */
        private val executor: ExecutorService = Executors.newSingleThreadExecutor()

        /**
         * ms 단위 로그 시간 포맷
         */
        private lateinit var logFormatter: SimpleDateFormat

        /**
         * 로그 파일 기록과 전송 예약에 쓰는 Context
         */
        private lateinit var applicationContext: Context

        /**
         * Stays non-null after the first init, so repeated init calls never add a second observer.
         */
        private var lifeCycleObserver: LoggerLifeCycleObserver? = null

        var lastContext: LogContext? = null

        /**
         * Epoch milliseconds checked in scheduleSendLog; it is set from preferences on each
         * foreground event and by updateSendLogTime.
         */
        private var lastSendTime: Long = 0

        @JvmStatic
        var authenticateValue: String? = null
            private set

        /**
         * Each call builds its own formatter, so no formatter instance is shared between threads.
         */
        private fun createUtcFormatter(): SimpleDateFormat {
            val utcFormatter = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.ENGLISH)
            utcFormatter.timeZone = TimeZone.getTimeZone("UTC")
            return utcFormatter
        }

        /**
         * The observer is added through a post to the main looper because lifecycle observers must
         * be added on the main thread; the context and url are replaced on every call.
         */
        @JvmStatic
        fun init(context: Context, url: URL) {
            applicationContext = context;
            this.url = url
            if (lifeCycleObserver == null) {
                lifeCycleObserver = LoggerLifeCycleObserver()
                Handler(Looper.getMainLooper()).post {
                    ProcessLifecycleOwner.get().lifecycle.addObserver(lifeCycleObserver as LoggerLifeCycleObserver)
                }
            }

            this.logFormatter = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.ENGLISH)
        }

        /**
         * Adds the "BASIC " prefix unless the value already starts with it in any letter case,
         * e.g. "abc" becomes "BASIC abc" and "basic abc" is kept. The stored value is also passed
         * to AES256.setSecretKey.
         */
        @JvmStatic
        fun setAuthenticateValue(authenticateValue: String?) {
            var value = authenticateValue
            if (value == null || !value.startsWith("BASIC ", true)) {
                value = String.format("BASIC %s", value ?: "")
            }
            this.authenticateValue = value
            AES256.setSecretKey(this.authenticateValue)
        }

        /**
         * Read when the send request is built; when it is null, the work input gets a null URL
         * entry.
         */
        var url: URL? = null
            internal set

        /**
         * 마지막 로그 전송한 시간(EPOCH TIME)을 변경합니다.
         */
        fun updateSendLogTime(time: Long) {
            // Changes only the in-memory time; the next foreground event replaces it with the
            // value stored in preferences.
            lastSendTime = time
        }

        /**
         * 로그 전송 스케쥴을 설정합니다.
         */
        internal fun scheduleSendLog(isImmediate: Boolean) {
            // The one-hour guard of 3600000 ms applies only to immediate requests; callers passing
            // false always reach the enqueue below.
            if (isImmediate && System.currentTimeMillis() - lastSendTime < 3600000) {
                // 1시간 이내에는 로그 전송 요청을 하지 않습니다.
                return
            }
            val logTag = Logger.logTag
            // Cancelling all work tagged logTag first means a new request replaces any send still
            // waiting instead of queuing beside it.
            val workManager = WorkManager.getInstance(applicationContext).apply {
                cancelAllWorkByTag(logTag)
            }

            // The worker receives the upload URL, the authenticate value and config.validationDay
            // through its input data.
            val builder = Data.Builder().apply {
                putString(LogConst.KEY_URL, url?.toString())
                putString(LogConst.KEY_AUTHENTICATE, authenticateValue)
                putInt(LogConst.KEY_VALIDATEDAY, config.validationDay)
            }
            val data = builder.build()


            val constraints = Constraints.Builder().apply {
                setRequiredNetworkType(NetworkType.CONNECTED)
            }.build()

            val SendLogWorkBuilder = OneTimeWorkRequest.Builder(SendLogWorker::class.java)
            val sendLogWork = SendLogWorkBuilder.addTag(logTag).run {
                setConstraints(constraints)
                // The work runs only once a network is connected and config.periodSeconds have
                // passed, even when it is requested from the foreground event.
                setInitialDelay(config.periodSeconds.toLong(), TimeUnit.SECONDS)
                setInputData(data)
                build()
            }

            workManager.enqueue(sendLogWork)
        }
    }
}
