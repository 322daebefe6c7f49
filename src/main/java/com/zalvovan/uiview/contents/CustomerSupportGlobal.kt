/*
 * Turns the location code parsed from a show-path URI into one of five customer support screens.
 * Any other code makes it call showError and return null, so no screen is opened.
 */
package com.zalvovan.uiview.contents

import android.app.Activity
import android.net.Uri
import com.zalvovan.uiview.internal.util.WebViewPreference

internal object CustomerSupportGlobal : Contents.Global() {
    const val LOCATION_HOME = 12001
    const val LOCATION_FAQ = 12002
    const val LOCATION_INQUIRY = 12003
    const val LOCATION_GUIDE = 12004
    const val LOCATION_INQUIRY_HISTORY = 12005

    /**
     * Maps each LOCATION_ code to a name string. Two names differ from their constants:
     * LOCATION_INQUIRY maps to "consult" and LOCATION_INQUIRY_HISTORY maps to "myList".
     */
    internal val LOCATION_NAMES = hashMapOf(
        LOCATION_HOME to "home",
        LOCATION_FAQ to "faq",
        LOCATION_INQUIRY to "consult",
        LOCATION_GUIDE to "guide",
        LOCATION_INQUIRY_HISTORY to "myList"
    )

    /**
     * Built once with the object and returned by every createPreferenceConfig call.
     */
    private val config = WebViewPreference.Config("ZalvovanS.CustomerSupport")

    override fun computeContentsCode() = 2
    override val contentsName = "customersupport"

    override fun createPreferenceConfig() = config

    override fun createContents(activity: Activity, showPathUri: Uri): Contents? {
        val location = parseLocation(showPathUri)
        val customerSupport = when (location) {
            LOCATION_HOME -> CustomerSupport.Home()
            LOCATION_FAQ -> CustomerSupport.Faq()
            LOCATION_INQUIRY -> CustomerSupport.Inquiry()
            LOCATION_GUIDE -> CustomerSupport.Guide()
            LOCATION_INQUIRY_HISTORY -> CustomerSupport.InquiryHistory()
            else -> {
                // Covers any code outside the five constants, for example 12006. It reports the
                // error and returns null from createContents.
                showError(activity, location)
                return null
            }
        }

        return customerSupport
    }
}
