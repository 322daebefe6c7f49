/*
 * Runnable that passes its Result to onLoad of the receiver's parent callback listener.
 */
package com.zalvovan.auth

import com.zalvovan.Result

internal class SignInApiCallbackRunnable(
    private val receiver: SignInReceiver,
    private val result: Result
) : Runnable {
    override fun run() {
        receiver.parent.callback.listener.onLoad(result)
    }
}
