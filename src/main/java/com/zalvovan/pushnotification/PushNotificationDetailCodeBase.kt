/*
 * Returns one fixed negative integer on every invocation of this private no-argument function
 * object.
 */
package com.zalvovan.pushnotification

private object PushNotificationDetailCodeBase: () -> Int {
    override operator fun invoke(): Int {
        return -8901000
    }
}
