/*
 * Keeps per-player channel connect exposure records in a preference store named
 * ZalvovanS.ChannelConnect. Each key ends with the player ID, so every player has its own date and
 * count.
 */
package com.zalvovan.uiview.contents.internal.channelconnect

import android.content.Context
import com.zalvovan.uiview.internal.util.WebViewPreference
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

internal object ChannelConnectPreference {

	internal val CONFIG: WebViewPreference.Config = WebViewPreference.Config("ZalvovanS.ChannelConnect")

	fun get(context: Context): WebViewPreference {
		return WebViewPreference.with(context, CONFIG)
	}

	fun saveExposeDate(context: Context, playerID: String) {
		// Stored as eight digits, year then month then day, in the device's default time zone.
		val dateString: String = SimpleDateFormat("yyyyMMdd", Locale.US).format(Date())
		get(context).put("ZalvovanS.ChannelConnect.ExposedDate.${playerID}", dateString)
	}

	fun getExposedDate(context: Context, playerID: String): String {
		return get(context).get("ZalvovanS.ChannelConnect.ExposedDate.${playerID}", "")!!
	}

	fun saveExposedCount(context: Context, playerID: String, count: Int) {
		get(context).put("ZalvovanS.ChannelConnect.ExposedCount.${playerID}", count)
	}

	/**
	 * An absent count reads as 0 and an absent date as an empty string, so addExposedCount on a
	 * new player stores 1.
	 */
	fun getExposedCount(context: Context, playerID: String): Int {
		return get(context).get("ZalvovanS.ChannelConnect.ExposedCount.${playerID}", 0)!!
	}

	fun addExposedCount(context: Context, playerID: String) {
		saveExposedCount(context, playerID, getExposedCount(context, playerID) + 1)
	}
}
