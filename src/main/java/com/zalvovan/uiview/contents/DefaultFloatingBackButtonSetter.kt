/*
 * Logs an info message under Promotion's class name, then applies the given boolean to the
 * config's floating back button flag; Promotion registers it for the promotionFloatingBackButton
 * key.
 */
package com.zalvovan.uiview.contents

import com.zalvovan.Log
import com.zalvovan.uiview.WebViewConfig

internal object DefaultFloatingBackButtonSetter : ((WebViewConfig, Boolean) -> Unit) {
    override fun invoke(config: WebViewConfig, value: Boolean) {
        Log.i(Promotion.CLASS_NAME, "Since a useFloatingBackButton was set from gmc2, this value is ignored")
        config.useFloatingBackButton(value)
    }
}
