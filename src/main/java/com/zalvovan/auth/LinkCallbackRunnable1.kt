/*
 * Runnable that delivers the stored Result to onLoad via linkReceiver's sign-in parent callback.
 */
package com.zalvovan.auth

import com.zalvovan.Result

internal class LinkCallbackRunnable1(
    private val result: Result,
    private val linkReceiver: LinkReceiver
) : Runnable {

    override fun run() {
        linkReceiver.signInReceiver.parent.callback.listener.onLoad(result)
    }
}
