package com.zalvovan.network

import android.graphics.Bitmap
import android.net.Uri
import android.text.TextUtils
import com.android.volley.Request
import com.android.volley.Request.Priority
import com.android.volley.RetryPolicy
import com.zalvovan.Log
import com.zalvovan.Result
import org.json.JSONException
import org.json.JSONObject

/**
 * Network callback function type.
 *
 * @param[T] Result object type.
 */
typealias ResponseCallback<T> = (Result, T) -> Any?

/**
 * NetworkHelper with default values including retry policy configuration.
 * Supports HTTP method, request parameters, and request headers.
 *
 * @property[url] HTTP URL
 * @property[method] HTTP method : GET, POST, PUT, DELETE, HEAD, OPTIONS, TRACE, PATCH
 * @see NetworkHelper.GET
 * @see NetworkHelper.POST
 * @see NetworkHelper.PUT
 * @see NetworkHelper.DELETE
 * @see NetworkHelper.HEAD
 * @see NetworkHelper.OPTIONS
 * @see NetworkHelper.TRACE
 * @see NetworkHelper.PATCH
 * @property[requestQueueTag] Tag the request is added to the request queue with.
 * @property[timeoutSeconds] Timeout period in seconds.
 * @property[retryCount] Number of retry attempts.
 * @property[retryMultiplier] Retry backoff multiplier.
 */
class NetworkHelper<T> (
    private val url: String,
    private val method: String,
    internal val converter: (ByteArray) -> T
)
{
    /**
     * Set in logRequestStart and read in logSuccess, so with one helper running several requests
     * at once the last start time wins.
     */
    private var startTimeNanos: Long = 0
    private var durationMillis: Long = 0
    /**
     * Never set in the shown code; while false, start, success and failure are all passed to the
     * Http log calls.
     */
    private var loggingDisabled = false

    var requestQueueTag: String? = null
    private var timeoutSeconds = 15
    private var retryCount = 1
    /**
     * A multiplier of 0 keeps the timeout the same on every retry.
     */
    private var retryMultiplier = 0f
    /**
     * Empty means no Content-Type was chosen; each execute overload then fills in its own default,
     * and a value set through addHeader takes precedence.
     */
    private var contentType = ""

    /**
     * Shared by every request this helper sends, so headers added after one execute also go out
     * with the next.
     */
    private val headers = HashMap<String, String>()

    companion object {
        const val IMAGE_MAX_RETRIES_DEFAULT = 2
        const val IMAGE_MAX_MULT_DEFAULT = 2.0f
        const val IMAGE_SHOULD_CACHE_DEFAULT = true

        const val GET = "GET"
        const val POST = "POST"
        const val PUT = "PUT"
        const val DELETE = "DELETE"
        const val HEAD = "HEAD"
        const val OPTIONS = "OPTIONS"
        const val TRACE = "TRACE"
        const val PATCH = "PATCH"

        private const val TAG = "NetworkHelper"


        /**
         * Converter that decodes response bytes as UTF-8 text.
         */
        @JvmStatic
        val CONVERTER_STRING: (ByteArray) -> String = {
            String(it, Charsets.UTF_8)
        }


        /**
         * Converter that parses response bytes into a [JSONObject], or an empty one if they are not valid JSON.
         */
        @JvmStatic
        val CONVERTER_JSON_OBJECT: (ByteArray) -> JSONObject = {
            try {
                // Bytes that are not valid UTF-8 are replaced rather than rejected, so only a JSON
                // parse error reaches the fallback.
                JSONObject(String(it, Charsets.UTF_8))
            } catch (e: JSONException) {
                // An empty object instead of null lets callers read fields without a null check,
                // but it looks the same as a body that really was "{}".
                JSONObject()
            }
        }


        /**
         * Converter that passes raw bytes through unchanged.
         */
        @JvmStatic
        val CONVERTER_BYTE_ARRAY: (ByteArray) -> ByteArray = { it }
    }


    /**
     * Logs a failed HTTP request.
     *
     * @param[message] Optional message describing the failure.
     */
    internal fun logFailure(message: String?)
    {
        if (!loggingDisabled) {
            Log.HttpEndFail(hashCode(), method, url, message)
        }
    }


    /**
     * Logs a successful HTTP request.
     *
     * @param[responseBody] The response body as a string.
     */
    internal fun logSuccess(responseBody: String?)
    {
        // Nanoseconds to milliseconds; for example, 2,500,000 ns elapsed logs as 2ms.
        durationMillis = (System.nanoTime() - startTimeNanos) / 1000000
        Log.v(TAG, "$url : ${durationMillis}ms")
        if (!loggingDisabled) {
            Log.HttpEndSuccess(hashCode(), method, url, responseBody)
        }
    }


    private fun executeRequest(
        url: String,
        method: Int,
        priority: Priority,
        shouldCache: Boolean,
        retryPolicy: RetryPolicy,
        body: ByteArray?,
        callback: ResponseCallback<T?>
    )
    {
        val responseListener = RequestResponseListener<T>(this, callback)
        val errorListener = RequestErrorListener<T>(this, callback)

        val request = ZalvovanRequest(
            method,
            url,
            priority,
            headers,
            responseListener,
            errorListener
        )
        request.setShouldCache(shouldCache)
        // Volley retries server errors (5xx) only when this flag is set, so retryCount applies to
        // them as well as to timeouts.
        request.setShouldRetryServerErrors(true)
        request.setRetryPolicy(retryPolicy)
        // Sent even when contentType is empty, which is only possible if executeRequest is reached
        // without going through one of the public execute overloads.
        request.setBodyContentType(contentType, "UTF-8")
        request.setBody(body)
        // Must run before the request is queued so that the start time is already set when
        // logSuccess computes the duration.
        logRequestStart(body)
        ZalvovanRequestQueue.getInstance().add(request, requestQueueTag)
    }


    /**
     * Adds a header field to the request.
     * A value containing control or non-ASCII characters is ignored.
     *
     * @param[name] Name of the header field.
     * @param[value] Value of the header field.
     */
    fun addHeader(name: String, value: String)
    {
        // The equality check against true is redundant because isNotEmpty already returns a
        // non-null Boolean.
        if (name.isNotEmpty() == true) {
            for (c in value) {
                // Any character at or below 0x1F, or at or above 0x7F, drops the whole header
                // without logging, which keeps CR/LF from splitting the header block.
                if (c.code <= 0x1F || c.code >= 0x7F) {
                    return
                }
            }

            // Matched case-insensitively so that "content-type" also overrides the default body
            // type chosen by the execute overloads.
            if (name.equals("Content-Type", true)) {
                contentType = value
            }

            // Headers with the same name replace each other, but names that differ only in case
            // are stored as separate entries.
            headers[name] = value
        } else {
            Log.w(TAG, "Header key is null.")
        }
    }


    /**
     * Adds multiple header fields to the request.
     *
     * @param[headers] A map of header fields.
     */
    fun addHeaders(headers: Map<String, String>)
    {
        for(key in headers.keys) {
            // The cast cannot fail because the map is typed as Map<String, String>.
            addHeader(key, headers.get(key) as String)
        }
    }


    /**
     * Executes the request with body content type of JSON.
     *
     * @param[jsonObject] Request body to send.
     * @param[listener] Callback invoked with the result and response object.
     */
    fun execute(jsonObject: JSONObject, listener: ResponseCallback<T?>)
    {
        if (TextUtils.isEmpty(contentType)) {
            contentType = "application/json";
        }
        // JSON bodies go out at IMMEDIATE priority, while raw byte bodies use NORMAL.
        execute(url, method, jsonObject.toString().toByteArray(), listener, Priority.IMMEDIATE, false)
    }


    /**
     * Executes the request to download a bitmap image.
     * The callback receives a success Result with the bitmap, or a failure Result with null.
     *
     * @param listener Callback invoked with the result and the bitmap image.
     */
    fun executeBitmap(listener: ResponseCallback<Bitmap?>)
    {
        if (TextUtils.isEmpty(url)) {
            // 65538 is the same code used for a bad method and for other non-network errors.
            listener(Result(65538, "url is null or empty"), null)
            return
        }

        val responseListener = BitmapSuccessListener(this, listener)
        val errorListener = BitmapErrorListener(this, listener)

        val request = ZalvovanImageRequest(
            url,
            headers,
            responseListener,
            errorListener)

        // Image requests ignore retryCount and retryMultiplier and always use the image defaults,
        // with only the timeout taken from this helper.
        request.setRetryPolicy(ZalvovanRetryPolicy(
            timeoutSeconds * 1000,
            IMAGE_MAX_RETRIES_DEFAULT,
            IMAGE_MAX_MULT_DEFAULT
            )
        )
        request.setShouldCache(IMAGE_SHOULD_CACHE_DEFAULT)
        logRequestStart(null)
        ZalvovanRequestQueue.getInstance().add(request, requestQueueTag)
    }


    fun setRetryCount(retryCount: Int)
    {
        this.retryCount = retryCount
    }


    fun setRetryMultiplier(retryMultiplier: Float)
    {
        this.retryMultiplier = retryMultiplier
    }


    fun setTimeoutSecond(timeoutSecond: Int)
    {
        timeoutSeconds = timeoutSecond
    }


    /**
     * Executes the request with raw binary body content.
     *
     * @param contents Request body to send.
     * @param listener Callback invoked with the result and response object.
     */
    fun execute(contents: ByteArray, listener: ResponseCallback<T?>)
    {
        if (TextUtils.isEmpty(contentType)) {
            contentType = "application/octet-stream";
        }

        // NORMAL priority means a large binary upload does not jump ahead of JSON or form requests
        // in the queue.
        execute(url, method, contents, listener, Priority.NORMAL, false)
    }


    /**
     * Executes the request without parameters.
     *
     * @param listener Callback invoked with the result and response object.
     */
    fun execute(listener: ResponseCallback<T?>)
    {
        execute(emptyMap<String, String>(), listener)
    }


    /**
     * Executes the request.
     * For GET the parameters are appended to the URL, otherwise they are sent form-encoded in the body.
     * Content-Type header can be changed by [addHeaders].
     *
     * @param[params] Request parameters as key-value pairs.
     * @param[listener] Callback invoked with the result and response object.
     */
    fun execute(params: Map<String, String>, listener: ResponseCallback<T?>)
    {
        if (TextUtils.isEmpty(contentType)) {
            contentType = "application/x-www-form-urlencoded";
        }

        // GET sends an empty body and the parameters in the URL; every other method sends them
        // form-encoded.
        if (NetworkHelper.GET == method) {
            execute(
                appendQueryParams(url, params),
                method,
                ByteArray(0),
                listener,
                Priority.IMMEDIATE,
                false)
        } else {
            execute(
                url,
                method,
                encodeParams(params),
                listener,
                Priority.IMMEDIATE,
                false)
        }
    }


    private fun execute(
        url: String,
        method: String,
        body: ByteArray?,
        callback: ResponseCallback<T?>,
        priority: Priority,
        shouldCache: Boolean
    )
    {
        if (TextUtils.isEmpty(url)) {
            // Even on failure the callback gets a converted empty body, for example an empty
            // JSONObject, instead of null.
            callback(Result(65538, "url is null or empty"), converter(ByteArray(0)))
            return
        }

        val methodCode = toMethodCode(method)
        // A negative code means the method string was not one of the eight constants, so nothing
        // is queued.
        if (methodCode >= 0) {
            executeRequest(
                url,
                methodCode,
                priority,
                shouldCache,
                ZalvovanRetryPolicy(
                    timeoutSeconds * 1000,
                    retryCount,
                    retryMultiplier
                ),
                body,
                callback
            )
        } else {
            // not supportable method type
            val errorMessage = "wrong method :  " + method
            Log.e(TAG, errorMessage)
            callback(
                Result(65538, errorMessage),
                converter(ByteArray(0)))
        }
    }


    private fun logRequestStart(body: ByteArray?)
    {
        startTimeNanos = System.nanoTime()
        if (!loggingDisabled) {
            Log.HttpStart(
                hashCode(),
                method,
                url,
                headers,
                body?.let {
                    // Decoded with the platform default charset, which affects only the logged
                    // text.
                    String(it)
                }
            )
        }
    }


    private fun toMethodCode(method: String): Int
    {
        return when (method) {
            GET -> Request.Method.GET
            POST -> Request.Method.POST
            PUT -> Request.Method.PUT
            DELETE -> Request.Method.DELETE
            HEAD -> Request.Method.HEAD
            OPTIONS -> Request.Method.OPTIONS
            TRACE-> Request.Method.TRACE
            PATCH -> Request.Method.PATCH
            else -> {
                -1
            }
        }
    }


    private fun appendQueryParams(path: String, params: Map<String, String>): String
    {
        val uriBuilder = Uri.parse(path).buildUpon()
        for(key in params.keys) {
            // Values are appended to the query that is already present, so repeating a key in the
            // URL produces duplicate parameters.
            uriBuilder.appendQueryParameter(key, params.get(key) as String)
        }

        return uriBuilder.toString()
    }


    private fun encodeParams(params: Map<String, String>): ByteArray
    {
        return if (params.isEmpty()) {
            ByteArray(0)
        } else {
            val uriBuilder = Uri.Builder()
            for(key in params.keys) {
                // Empty keys are skipped here but not by appendQueryParams, so GET keeps them
                // while the other methods drop them.
                if (key.isEmpty()) continue
                uriBuilder.appendQueryParameter(key, params.get(key) as String)
            }
            // Produces percent-encoded text such as "a=1&b=x%20y", which matches the form content
            // type.
            uriBuilder.build().encodedQuery?.toByteArray() ?: ByteArray(0)
        }
    }
}
