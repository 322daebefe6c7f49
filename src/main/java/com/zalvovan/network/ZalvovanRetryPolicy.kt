package com.zalvovan.network

import com.zalvovan.Log
import com.android.volley.DefaultRetryPolicy
import com.android.volley.VolleyError

class ZalvovanRetryPolicy(initialTimeoutMs: Int, maxNumRetries: Int, backoffMultiplier: Float, private val retryHttpStatusCode: Set<Int> = setOf(502)) : DefaultRetryPolicy(initialTimeoutMs, maxNumRetries, backoffMultiplier) {
    override fun retry(error: VolleyError) {
        Log.w(ZalvovanRetryPolicy::class.java.name, "retry : " + error.networkResponse?.statusCode)

        error.networkResponse?.let {
            // it.statusCode is the status code that is compared against the set; only codes in the set, 502
            // by default, are retried.
            val isNotRetry = !retryHttpStatusCode.contains(it.statusCode)

            // 재시도 대상 상태 코드가 아니면 에러를 바로 던진다.
            if (isNotRetry) throw error

            super.retry(error)
        } ?: super.retry(error)
    }
}
