/*
 * Runnable that, when run, hands the stored Result to callback.listener.onLoad.
 */
package com.zalvovan.auth

import com.zalvovan.Result

internal class LoadCallbackRunnable1(
    private val result: Result,
    private val callback: LoadWithCredentialCallback
) : Runnable {

    override fun run() {
        callback.listener.onLoad(result)
    }
}
