/*
 * Bridges the advertising ID lookup to the sign-in. The request values come from callback, and
 * SignInReceiver is handed this handler so the later steps reach the same callback.
 */
package com.zalvovan.auth

import com.zalvovan.base.PlatformDetails
import com.zalvovan.util.Utils

/**
 * First step of loading a new player for a free channel account: with the advertising ID at hand,
 * a new player is signed in on this device (no player ID), and SignInReceiver links the account.
 */
internal class LoadNewPlayerAdvertisingHandler(
    val callback: LoadWithCredentialCallback
) : Utils.AdvertisingIdCallback {
    override fun onReceived(advertisingId: String?) {
        // The Android ID is read again here, at sign-in time.
        callback.auth.signIn(
            callback.gameCode,
            "",
            callback.deviceKey,
            callback.auth.getAndroidID(callback.context),
            PlatformDetails.getCountryCode(callback.context),
            advertisingId,
            SignInReceiver(this)
        )
    }
}
