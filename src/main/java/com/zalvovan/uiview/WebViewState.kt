/*
 * WebView display states, each tied to a fixed integer value.
 */
package com.zalvovan.uiview

enum class WebViewState(val value: Int) {
    OPENED(0),
    CLOSED(1),
    FAILED(2),
    REWARDED(3),
}
