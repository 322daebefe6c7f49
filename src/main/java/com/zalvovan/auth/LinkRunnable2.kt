/*
 * When run, hands the stored result as it is to the listener's onLink.
 */
package com.zalvovan.auth

import com.zalvovan.Result

class LinkRunnable2 constructor(private val result: Result, auth: Auth, authorizationCode: String, private val listener: Auth.LinkListener) :
    Runnable {
    override fun run() {
        listener.onLink(result)
    }
}
