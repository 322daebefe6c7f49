package com.zalvovan.network

import com.zalvovan.Log
import e.a.b.e_2
import e.a.b.u

class ZalvovanRetryPolicy(initialTimeoutMs: Int, maxNumRetries: Int, backoffMultiplier: Float, private val retryHttpStatusCode: Set<Int> = setOf(502)) : e_2(initialTimeoutMs, maxNumRetries, backoffMultiplier) {
    override fun retry(error: u) {
        Log.w(ZalvovanRetryPolicy::class.java.name, "retry : " + error.a?.a)

        error.a?.let {
            // it.a is the status code that is compared against the set; only codes in the set, 502
            // by default, are retried.
            val isNotRetry = !retryHttpStatusCode.contains(it.a)

            // 재시도 대상 상태 코드가 아니면 에러를 바로 던진다.
            if (isNotRetry) throw error

            super.retry(error)
        } ?: super.retry(error)
    }
}
