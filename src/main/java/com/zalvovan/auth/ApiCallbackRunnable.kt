/*
 * Adapts a no-argument lambda to Runnable, and each run invokes it once.
 */
package com.zalvovan.auth

class ApiCallbackRunnable(val callback: () -> Unit) : Runnable {
    override fun run() {
        callback.invoke()
    }
}
