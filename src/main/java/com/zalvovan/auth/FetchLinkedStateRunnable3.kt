/*
 * When run, reports the stored result to the listener's onFetch with LinkedState.NONE and a null
 * player.
 */
package com.zalvovan.auth

import com.zalvovan.Result

class FetchLinkedStateRunnable3 constructor(private val result: Result, auth: Auth, authorizationCode: String, private val listener: Auth.FetchLinkedStateListener) :
    Runnable {
    override fun run() {
        listener.onFetch(result, LinkedState.NONE, null)
    }
}
