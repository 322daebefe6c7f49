/*
 * Registers the coupon type under code 8 with its own preference config and creates Coupon
 * contents only for location 21001; any other parsed location is reported through showError and
 * yields null.
 */
package com.zalvovan.uiview.contents

import android.app.Activity
import android.net.Uri
import com.zalvovan.uiview.internal.util.WebViewPreference

internal object CouponGlobal: Contents.Global() {

    private var contentsType: Int = 8

    override val contentsName: String = "coupon"

    override fun computeContentsCode(): Int = contentsType


    private val config: WebViewPreference.Config = WebViewPreference.Config("ZalvovanS.Coupon")

    override fun createPreferenceConfig(): WebViewPreference.Config = config

    override fun createContents(activity: Activity, showPathUri: Uri): Contents? {
        val location : Int = parseLocation(showPathUri)

        return when (location) {
            21001 -> Coupon()
            else -> {
                showError(activity, location)

                null
            }
        }
    }
}
