/*
 * Supplies the same constant negative detail code on every invocation.
 */
package com.zalvovan.pushnotification

private object DefaultDetailCodeSupplier : () -> Int {
    override fun invoke(): Int {
        return -8902000
    }
}
