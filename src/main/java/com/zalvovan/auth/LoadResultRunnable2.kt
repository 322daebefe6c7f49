/*
 * Runnable that, when run, passes the stored Result to the supplied LoadListener's onLoad.
 */
package com.zalvovan.auth

import com.zalvovan.Result

internal class LoadResultRunnable2(
    private val result: Result,
    auth: Auth,
    tag: String,
    private val listener: Auth.LoadListener
) : Runnable {

    override fun run() {
        listener.onLoad(result)
    }
}
