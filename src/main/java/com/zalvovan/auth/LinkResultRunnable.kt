/*
 * Runnable that, when run, delivers the stored Result to the given LinkListener's onLink.
 */
package com.zalvovan.auth

import com.zalvovan.Result

internal class LinkResultRunnable(
    private val result: Result,
    auth: Auth,
    tag: String,
    private val listener: Auth.LinkListener
) : Runnable {

    override fun run() {
        listener.onLink(result)
    }
}
