/*
 * Functional listener for web view state changes and their results. Its companion wraps a listener
 * so that internal per-state callbacks run before it.
 */
package com.zalvovan.uiview

fun interface OnWebViewEventListener {
    fun onEvent(state: WebViewState, result: WebViewResult)

    companion object {
        internal fun addCallback(
            listener: OnWebViewEventListener?,
            callbackMap: HashMap<WebViewState, () -> Unit>
        ): OnWebViewEventListener {
            return OnWebViewEventListener { state, result ->
                when (state) {
                    WebViewState.OPENED -> callbackMap[WebViewState.OPENED]?.invoke()
                    WebViewState.CLOSED -> callbackMap[WebViewState.CLOSED]?.invoke()
                    WebViewState.FAILED -> callbackMap[WebViewState.FAILED]?.invoke()
                    WebViewState.REWARDED -> callbackMap[WebViewState.REWARDED]?.invoke()
                    else -> Unit
                }
                // The outer listener is called after the map callback and is skipped when null. A
                // state with no map entry only reaches the outer listener.
                listener?.onEvent(state, result)
            }
        }
    }
}
