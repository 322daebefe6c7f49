/*
 * Delivers a server-reported push-allow error to the owner's listener when run.
 */
package com.zalvovan.pushnotification

import com.zalvovan.Result

internal class AllowPushErrorRunnable(
    private val holder: AllowPushHttpListener,
    private val errorCode: Int,
    private val errorMessage: String
) : Runnable {

    override fun run() {
        // The message embeds the error code, the error text and the owner's path, and the allow
        // types fall back to the owner's defaults.
        holder.owner.wrappedListener(
            Result(
                1048579,
                errorCode,
                "resultCode : $errorCode, resultMessage : $errorMessage (${holder.owner.path})"
            ),
            holder.owner.defaultAllowTypes
        )
    }
}
