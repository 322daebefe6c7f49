/*
 * Reports a JSON parsing failure to the owner's listener when run, with a fixed detail code.
 */
package com.zalvovan.pushnotification

import com.zalvovan.Result
import org.json.JSONException

internal class AllowPushExceptionRunnable(
    private val holder: AllowPushHttpListener,
    private val exception: JSONException
) : Runnable {

    override fun run() {
        // The message is the exception text with the owner's path in parentheses, and the allow
        // types are the owner's defaults.
        holder.owner.wrappedListener(
            Result(
                1048579,
                -8903201,
                "${exception.message} (${holder.owner.path})"
            ),
            holder.owner.defaultAllowTypes
        )
    }
}
