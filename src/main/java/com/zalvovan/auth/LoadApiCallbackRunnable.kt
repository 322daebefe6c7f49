/*
 * Runnable that passes its stored Result to callback.listener.onLoad when run.
 */
package com.zalvovan.auth

import com.zalvovan.Result

internal class LoadApiCallbackRunnable(
    private val callback: LoadWithCredentialCallback,
    private val result: Result
) : Runnable {
    override fun run() {
        callback.listener.onLoad(result)
    }
}
