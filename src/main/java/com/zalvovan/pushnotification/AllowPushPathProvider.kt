/*
 * Supplies a fixed relative endpoint path for push-allow queries.
 */
package com.zalvovan.pushnotification

internal object AllowPushPathProvider : () -> String {
    override fun invoke(): String =
        "/v1/push/allow"
}
