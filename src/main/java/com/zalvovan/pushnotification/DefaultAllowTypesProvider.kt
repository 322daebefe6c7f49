/*
 * Supplies fallback allow types with notice, game and night-notice all set to OFF, building a new
 * instance on each call.
 */
package com.zalvovan.pushnotification

internal object DefaultAllowTypesProvider : () -> PushNotification.AllowTypes {
    override fun invoke(): PushNotification.AllowTypes =
        PushNotification.AllowTypes(
            notice = PushNotification.AllowType.OFF,
            game = PushNotification.AllowType.OFF,
            nightNotice = PushNotification.AllowType.OFF
        )
}
