/*
 * Runnable that, when run, passes its stored Result to the listener reached through linkReceiver.
 */
package com.zalvovan.auth

import com.zalvovan.Result

internal class LinkApiCallbackRunnable2(
    private val linkReceiver: LinkReceiver,
    private val result: Result
) : Runnable {

    override fun run() {
        linkReceiver.signInReceiver.parent.callback.listener.onLoad(result)
    }
}
