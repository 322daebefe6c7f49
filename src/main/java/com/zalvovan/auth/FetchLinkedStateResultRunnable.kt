/*
 * When run, hands the stored result, state and player to outer.listener.onFetch; it is posted on
 * the main looper for results without detail code -201.
 */
package com.zalvovan.auth

import com.zalvovan.Result

internal class FetchLinkedStateResultRunnable(
    private val outer: FetchLinkedStateWithCredentialCallback,
    private val result: Result,
    private val state: LinkedState,
    private val player: Player?
) : Runnable  {

    override fun run()
    {
        outer.listener.onFetch(result, state, player)
    }
}
