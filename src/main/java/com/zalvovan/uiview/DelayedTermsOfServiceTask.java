/*
 * Keeps the outer object and the listener until the runnable fires, then hands the listener to the
 * terms dialog request, so the listener gets that attempt's result.
 */
package com.zalvovan.uiview;

import com.zalvovan.UIView;

/**
 * Re-enters showTermsOfServiceDialog for TERMS_OF_SERVICE with retry set to true.
 */
class DelayedTermsOfServiceTask implements Runnable {
    final TermsOfService outer;
    final UIView.UIViewListener listener;

    DelayedTermsOfServiceTask(final TermsOfService outer, final UIView.UIViewListener listener) {
        this.outer = outer;
        this.listener = listener;
    }

    @Override
    public void run() {
        outer.showTermsOfServiceDialog(TermsOfService.TERMS_OF_SERVICE, listener, true);
    }
}
