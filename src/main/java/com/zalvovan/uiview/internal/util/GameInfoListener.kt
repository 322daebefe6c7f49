/*
 * Handles the game server's reply for DialogUtil.showRunOrInstallGame. It picks the game's package
 * for the configured market, then either offers to start the game if it is installed or opens a
 * store page with a referral. A failed request, bad JSON and a missing package all show the
 * network error toast and clear isShowPopup. The store path clears the flag itself, while the
 * installed path leaves that to the start dialog's listeners.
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

internal class GameInfoListener(val activity: Activity, val runnable: Runnable?, val adKey: Int) : HttpAsyncTask.HttpAsyncTaskListener {

    override fun onReceive(result: Result, response: String?) {
        if (!result.isSuccess) {
            DialogUtil.showErrorToast(activity)
            DialogUtil.isShowPopup = false
            return
        }
        try {
            // Only the first entry of the games array is used. A missing key or an empty array
            // throws JSONException, which is handled at the end.
            val obj = JSONObject(response).getJSONArray("games").getJSONObject(0)
            val pack = obj.getJSONObject("packageName")

            var marketKey = Configuration.getMarket()
            // For example, market key m looks up mPackage in the packageName object, and falls
            // back to googlePackage when that is absent or empty.
            val value = marketKey + "Package"

            var packageName: String = ""

            if (pack.has(value)) {
                packageName = pack.getString(value)
            }

            if (TextUtils.isEmpty(packageName)) {
                packageName = pack.getString("googlePackage")
            }

            // The installed check uses the chosen package before the store URL is resolved.
            val installed = DialogUtil.isInstalledPackage(activity.applicationContext, packageName)

            if (!TextUtils.isEmpty(marketKey)) {
                // Only tStore is lowercased, giving tstore. Any other key is matched exactly as
                // Configuration returned it.
                if (marketKey == "tStore") {
                    marketKey = marketKey.toLowerCase()
                }
            }

            var url = ""
            val stores = obj.getJSONArray("appStores")
            // The first store whose appStoreType contains both the market key and Mobile wins.
            // With key tstore, a type such as tstoreMobile would match. An empty appStores array
            // gives the range 0..-1, so the loop never runs and url stays empty.
            for (i in 0..stores.length() - 1) {
                val store = stores.getJSONObject(i)
                val marketName = store.getString("appStoreType")
                val marketUrl = store.getString("appStoreUrl")
                if (marketName.contains(marketKey) && marketName.contains("Mobile")) {
                    url = marketUrl
                    break
                }
            }

            // getString returns the stored value as is, so this catches a googlePackage that is
            // present but empty.
            if (TextUtils.isEmpty(packageName)) {
                DialogUtil.showErrorToast(activity)
                DialogUtil.isShowPopup = false
                return
            }

            if (installed) {
                // The start dialog's buttons or its dismissal clear isShowPopup later, so the flag
                // is not cleared here.
                DialogUtil.showStartGameDialog(activity, packageName, runnable)
            } else {
                if (TextUtils.isEmpty(url)) {
                    // With no matching store entry, the URL falls back to the market details URI
                    // for the package.
                    url = "market://details?id=$packageName"
                }
                try {
                    // Errors from building the referral URL or from startActivity, such as no app
                    // being able to open the URI, are logged and ignored.
                    val referralUrl = ReferralReceiver.makeReferralUrl(url, adKey)
                    activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(referralUrl)))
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
