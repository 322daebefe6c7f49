/*
 * Handles in-game pushes exactly like notice pushes, showing them as regular notifications.
 */
package com.zalvovan.pushnotification.remote

import com.google.firebase.messaging.RemoteMessage

open class NMFcmListenerService : AbstractFcmListenerService() {

    override fun inGameNotification(message: RemoteMessage) {
        showPushNotification(applicationContext, message.data)
    }
}
