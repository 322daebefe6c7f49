/*
 * Click handler that moves the dialog's WebView back one history entry, and does nothing when
 * there is no WebView or no earlier page.
 */
package com.zalvovan.uiview.tos;

import android.view.View;

import com.zalvovan.Log;

class BackPressedButtonClickListener implements View.OnClickListener{

    final BuyLimitDialog outer;

    BackPressedButtonClickListener(BuyLimitDialog outer) {
        this.outer = outer;
    }

    @Override
    public void onClick(View v) {
        Log.d(outer.getLogTag(), "User Click : backPressedButton");
        if(outer.getWebView() != null && outer.getWebView().canGoBack()){
            outer.getWebView().goBack();
        }
    }
}
