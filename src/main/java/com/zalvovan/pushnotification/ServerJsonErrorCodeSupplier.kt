/*
 * Supplies the constant -201 on every invocation and holds no state.
 */
package com.zalvovan.pushnotification

private object ServerJsonErrorCodeSupplier : () -> Int {
    override fun invoke(): Int {
        return -201
    }
}
