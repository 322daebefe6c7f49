/*
 * When run, hands the stored result, state and player to outer.listener.onFetch; it is posted on
 * the main looper for remapped -201 failures.
 */
package com.zalvovan.auth

import com.zalvovan.Result

internal class FetchLinkedStateErrorRunnable(
    private val result: Result,
    private val outer: FetchLinkedStateWithCredentialCallback,
    private val state: LinkedState,
    private val player: Player?
) : Runnable  {

    override fun run()
    {
        outer.listener.onFetch(result, state, player)
    }
}
