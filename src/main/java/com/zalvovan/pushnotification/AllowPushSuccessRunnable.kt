package com.zalvovan.pushnotification

import com.zalvovan.Result

/**
 * Delivers a successful allow-types result to the owner's wrapped listener.
 */
internal class AllowPushSuccessRunnable(
    private val holder: AllowPushHttpListener,
    private val result: Result,
    private val allowTypes: PushNotification.AllowTypes
) : Runnable {

    override fun run() {
        holder.owner.wrappedListener(result, allowTypes)
    }
}
