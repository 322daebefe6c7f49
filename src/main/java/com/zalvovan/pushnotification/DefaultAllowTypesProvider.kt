package com.zalvovan.pushnotification

/**
 * Default allow types, all OFF, reported whenever the server's answer is unavailable.
 */
internal object DefaultAllowTypesProvider : () -> PushNotification.AllowTypes {
    override fun invoke(): PushNotification.AllowTypes =
        PushNotification.AllowTypes(
            allowNoticePush = PushNotification.AllowType.OFF,
            allowGamePush = PushNotification.AllowType.OFF,
            allowNightNoticePush = PushNotification.AllowType.OFF
        )
}
