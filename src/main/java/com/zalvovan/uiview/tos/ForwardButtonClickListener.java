/*
 * Click handler that moves the dialog's WebView forward one history entry, only when a WebView
 * exists and has a later page.
 */
package com.zalvovan.uiview.tos;

import android.view.View;

import com.zalvovan.Log;

class ForwardButtonClickListener implements View.OnClickListener{

    final BuyLimitDialog outer;

    ForwardButtonClickListener(BuyLimitDialog outer) {
        this.outer = outer;
    }

    @Override
    public void onClick(View v) {
        Log.d(outer.getLogTag(), "User Click : forwardButton");
        if(outer.getWebView() != null && outer.getWebView().canGoForward()){
            outer.getWebView().goForward();
        }
    }
}
