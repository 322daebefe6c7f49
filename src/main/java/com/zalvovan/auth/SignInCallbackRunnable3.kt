/*
 * Runnable that forwards its stored Result to the receiver's parent listener onLoad.
 */
package com.zalvovan.auth

import com.zalvovan.Result

internal class SignInCallbackRunnable3(
    private val result: Result,
    private val receiver: SignInReceiver
) : Runnable {

    override fun run() {
        receiver.parent.callback.listener.onLoad(result)
    }
}
