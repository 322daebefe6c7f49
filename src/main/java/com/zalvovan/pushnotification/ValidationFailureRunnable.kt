/*
 * A Runnable that reports a validation failure. The detail code is the base plus the pair's first
 * value, and the pair's second value becomes the message; for example, -8902000 plus 5 gives
 * -8901995.
 */
package com.zalvovan.pushnotification

import com.zalvovan.Result

private class ValidationFailureRunnable(
    private val callback: (Result) -> Unit,
    private val detailCodeBase: Lazy<Int>,
    private val validation: Pair<Int, String>
) : Runnable {
    override fun run() {
        callback(
            Result(
                "NETMARBLES_DOMAIN",
                Result.SERVICE,
                detailCodeBase.value + validation.first,
                validation.second
            )
        )
    }
}
