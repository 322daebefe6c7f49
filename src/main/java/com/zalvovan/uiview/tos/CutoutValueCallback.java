/*
 * Receives the result of a JavaScript evaluation in the dialog's WebView. When that result shows a
 * function, it calls setCutout with the dialog's cutout JSON.
 */
package com.zalvovan.uiview.tos;

import android.text.TextUtils;
import android.webkit.ValueCallback;

import com.zalvovan.Log;

class CutoutValueCallback implements ValueCallback<String> {

    final BuyLimitDialog outer;

    CutoutValueCallback(BuyLimitDialog outer) {
        this.outer = outer;
    }

    @Override
    public void onReceiveValue(String value) {
        // evaluateJavascript returns the result JSON-encoded, so a string result keeps its quotes.
        // Only the exact quoted "function", case ignored, goes on.
        if (TextUtils.isEmpty(value) || !value.equalsIgnoreCase("\"function\"")) {
            Log.d(outer.getLogTag(), "not defined Cutout function");
            return;
        }

        if (outer.getWebView() != null) {
            outer.getWebView().evaluateJavascript("setCutout(" + outer.getCutoutJson() + ")", null);
        }

    }
}
