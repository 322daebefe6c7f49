/*
 * A result callback that ignores its argument, used where no listener was supplied.
 */
package com.zalvovan.pushnotification

import com.zalvovan.Result

internal object EmptyResultCallback : (Result) -> Unit {
    override fun invoke(result: Result) {}
}
