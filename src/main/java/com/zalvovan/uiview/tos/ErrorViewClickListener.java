/*
 * Click handler on the error view that reloads the dialog's WebView when there is one. It does not
 * change the error view's own visibility.
 */
package com.zalvovan.uiview.tos;

import android.view.View;

import com.zalvovan.Log;

class ErrorViewClickListener implements View.OnClickListener{

    final BuyLimitDialog outer;

    ErrorViewClickListener(BuyLimitDialog outer) {
        this.outer = outer;
    }

    @Override
    public void onClick(View v) {
        Log.v(outer.getLogTag(), "errorView click");

        if(outer.getWebView() != null) {
            outer.getWebView().reload();
        }
    }
}
