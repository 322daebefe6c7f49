/*
 * Returns the same fixed push allow request path on every call.
 */
package com.zalvovan.pushnotification

private object AllowPathSupplier : () -> String {
    override fun invoke(): String {
        return "/v1/push/allow"
    }
}
