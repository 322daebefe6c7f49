/*
 * Supplies one fixed negative integer whenever this private no-argument function object is
 * invoked.
 */
package com.zalvovan.pushnotification

private object DetailCodeProvider: () -> Int {
    override operator fun invoke(): Int {
        return -8901000
    }
}
