/*
 * Hands an asynchronous result to a thread waiting on the shared latch.
 */
package com.zalvovan.uiview.internal.util

import java.util.ArrayDeque
import java.util.concurrent.CountDownLatch

/**
 * The answer side of WebViewUtil.toSync: an asynchronous call submits its result here, which
 * releases the thread waiting for it.
 */
internal class Continuation<T>(private val deque: ArrayDeque<T>, private val latch: CountDownLatch) {
    fun submit(value: T) {
        // The value is queued before the count drops, so the released thread finds it in the
        // deque.
        deque.add(value)
        latch.countDown()
    }
}
