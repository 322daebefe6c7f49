/*
 * Supplies the shared settings for self-certification content: contents code 6, the name
 * selfcertification and a preference store named ZalvovanS.SelfCertification, reusing one config
 * instance on each call.
 */
package com.zalvovan.uiview.contents

import com.zalvovan.uiview.internal.util.WebViewPreference

internal object SelfCertificationGlobal : Contents.Global() {

    private var contentsId: Int = 6


    private val config: WebViewPreference.Config = WebViewPreference.Config("ZalvovanS.SelfCertification")

    override fun createPreferenceConfig(): WebViewPreference.Config = config

    override val contentsName: String = "selfcertification"

    override fun computeContentsCode(): Int = contentsId
}
