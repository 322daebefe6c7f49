/*
 * A Runnable that passes a fixed Success result to its callback when run.
 */
package com.zalvovan.pushnotification

import com.zalvovan.Result

private class SuccessRunnable(private val callback: (Result) -> Unit) : Runnable {
    override fun run() {
        callback(Result(0, 2, "Success"))
    }
}
