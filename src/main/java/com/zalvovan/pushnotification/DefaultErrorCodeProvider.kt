/*
 * Supplies a fixed base error code, returned unchanged on every call.
 */
package com.zalvovan.pushnotification

internal object DefaultErrorCodeProvider : () -> Int {
    override fun invoke(): Int =
        -8903000
}
