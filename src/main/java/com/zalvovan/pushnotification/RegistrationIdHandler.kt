/*
 * Handles a registration ID lookup result. A null ID posts a GOOGLE_DOMAIN failure to the optional
 * listener through PushNotification.handler. Otherwise the ID is stored and push info is updated
 * with the given update type and saved world.
 */
package com.zalvovan.pushnotification

import android.content.Context
import com.zalvovan.Result

private class RegistrationIdHandler(
    private val listener: ((Result) -> Unit)?,
    private val context: Context,
    private val updateType: String,
    private val savedWorld: String
) : (Pair<String?, String?>) -> Unit {
    override fun invoke(pair: Pair<String?, String?>) {
        val registrationId = pair.second
        if (registrationId == null) {
            PushNotification.handler.post {
                listener?.invoke(Result("GOOGLE_DOMAIN", Result.SERVICE, -1, pair.first))
            }
            return
        }

        // The ID is stored before updatePushInfo runs, and a missing listener is replaced by
        // EmptyResultCallback so updatePushInfo gets a non-null callback.
        PushNotification.getPushDM(context).saveRegistrationId(registrationId)
        PushNotification.updatePushInfo(
            context,
            registrationId,
            updateType,
            savedWorld,
            listener ?: EmptyResultCallback
        )
    }
}
