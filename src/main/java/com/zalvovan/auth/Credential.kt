/*
 * Immutable bundle of channel code, channel key, user ID and auth parameters.
 */
package com.zalvovan.auth

data class Credential(
    val channelCode: Int,
    val channelKey: String,
    val userID: String,
    val authParams: Map<String, Any>
) {
}
