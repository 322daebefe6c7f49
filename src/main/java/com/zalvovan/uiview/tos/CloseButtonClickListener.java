/*
 * Click handler that loads about:blank into the dialog's WebView, when there is one, to clear the
 * page, and then dismisses the dialog.
 */
package com.zalvovan.uiview.tos;

import android.view.View;

import com.zalvovan.Log;

class CloseButtonClickListener implements View.OnClickListener{

    final BuyLimitDialog outer;

    CloseButtonClickListener(BuyLimitDialog outer) {
        this.outer = outer;
    }

    @Override
    public void onClick(View v) {
        if(outer.getWebView() != null) {
            outer.getWebView().loadUrl("about:blank");
        }

        Log.d(outer.getLogTag(), "View closed");
        outer.dismissDialog();
    }
}
