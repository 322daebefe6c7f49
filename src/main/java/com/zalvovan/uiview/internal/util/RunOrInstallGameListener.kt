/*
 * Private counterpart of GameInfoListener that reads the same server reply. It picks the package
 * for the configured market (googlePackage as the fallback), then shows the start dialog if the
 * package is installed, or otherwise opens a store URL through ReferralReceiver. The failure, bad
 * JSON and empty-package paths show the network error toast and clear isShowPopup. The store path
 * clears the flag after its attempt.
 */
package com.zalvovan.uiview.internal.util

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.text.TextUtils

import com.zalvovan.Configuration
import com.zalvovan.Result
import com.zalvovan.analytics.ReferralReceiver
import com.zalvovan.network.HttpAsyncTask

import org.json.JSONException
import org.json.JSONObject

private class RunOrInstallGameListener(val activity: Activity, val runnable: Runnable?, val adKey: Int) : HttpAsyncTask.HttpAsyncTaskListener {
    override fun onReceive(result: Result, response: String?){
        if (!result.isSuccess) {
            DialogUtil.showErrorToast(activity)
            DialogUtil.isShowPopup = false
            return
        }
        try {
            // Only the first element of games is read. A missing key or an empty array throws
            // JSONException, which is caught at the end.
            val obj = JSONObject(response).getJSONArray("games").getJSONObject(0)
            val pack = obj.getJSONObject("packageName")

            var marketKey = Configuration.getMarket()
            // For example, market key m reads mPackage. If that key is absent or empty,
            // googlePackage is required instead, and getString throws if it is missing too.
            val value = marketKey + "Package"

            var app: String = ""

            if (pack.has(value)) {
                app = pack.getString(value)
            }

            if (TextUtils.isEmpty(app)) {
                app = pack.getString("googlePackage")
            }

            // The installed state is taken from the chosen package before the store list is
            // searched.
            val installed = DialogUtil.isInstalledPackage(activity.applicationContext, app)

            if (!TextUtils.isEmpty(marketKey)) {
                // Only the exact key tStore is lowercased before it is compared against
                // appStoreType values.
                if (marketKey == "tStore") {
                    marketKey = marketKey.toLowerCase()
                }
            }

            var url = ""
            val stores = obj.getJSONArray("appStores")
            // The first store type containing both the key and Mobile supplies the URL. An empty
            // array gives the range 0..-1, so url stays empty.
            for (i in 0..stores.length()-1) {
                val store = stores.getJSONObject(i)
                val marketName = store.getString("appStoreType")
                val marketUrl = store.getString("appStoreUrl")
                if (marketName.contains(marketKey) && marketName.contains("Mobile")) {
                    url = marketUrl
                    break
                }
            }

            // This rejects a googlePackage value that exists but is empty.
            if (TextUtils.isEmpty(app)) {
                DialogUtil.showErrorToast(activity)
                DialogUtil.isShowPopup = false
                return
            }

            if (installed) {
                // The start dialog's listeners clear isShowPopup when the user answers or the
                // dialog closes.
                DialogUtil.showStartGameDialog(activity, app, runnable)
            } else {
                if (TextUtils.isEmpty(url)) {
                    // With no matching store entry, the market details URI for the package is
                    // used.
                    url = "market://details?id=" + app
                }
                try {
                    // This inner url shadows the outer one and holds the URL returned by
                    // makeReferralUrl for this ad key.
                    val url = ReferralReceiver.makeReferralUrl(url, adKey)
                    activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
                } catch (e: Exception) {
                    e.printStackTrace()
                }
                DialogUtil.isShowPopup = false
            }
        } catch (e: JSONException) {
            e.printStackTrace()
            DialogUtil.showErrorToast(activity)
            DialogUtil.isShowPopup = false
        }
    }
}
