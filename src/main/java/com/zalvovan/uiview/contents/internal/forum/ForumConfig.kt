/*
 * Reads three forum URLs from the current session on every access. Each returns an empty string
 * when there is no session, no stored URL, or a URL that fails URLUtil.isValidUrl, so callers test
 * emptiness rather than null.
 */
package com.zalvovan.uiview.contents.internal.forum

import android.webkit.URLUtil
import com.zalvovan.core.SessionImpl

object ForumConfig {

	val forumApiUrl
		get() = SessionImpl.getInstance()?.getUrl("forumApiUrl")
				?.run { if (isNullOrEmpty() || !URLUtil.isValidUrl(this)) "" else this }
			?: ""

	val forumServerUrl
		get() = SessionImpl.getInstance()?.getUrl("forumServerUrl")
				?.run { if (isNullOrEmpty() || !URLUtil.isValidUrl(this)) "" else this }
			?: ""

	val forumWebViewUrl
		get() = SessionImpl.getInstance()?.getUrl("forumWebViewUrl")
				?.run { if (isNullOrEmpty() || !URLUtil.isValidUrl(this)) "" else this }
			?: ""

}
