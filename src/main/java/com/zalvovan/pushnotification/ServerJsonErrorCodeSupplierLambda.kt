/*
 * Supplies the constant -201 on every invocation and holds no state.
 */
package com.zalvovan.pushnotification

private object ServerJsonErrorCodeSupplierLambda : () -> Int {
    override fun invoke(): Int {
        return -201
    }
}
