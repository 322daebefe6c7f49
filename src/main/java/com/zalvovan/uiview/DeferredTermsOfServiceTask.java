/*
 * A Runnable that repeats the terms-of-service dialog request with the listener it holds; each run
 * makes one new request.
 */
package com.zalvovan.uiview;

import com.zalvovan.UIView;

/**
 * Same as DelayedTermsOfServiceTask: calls showTermsOfServiceDialog(TERMS_OF_SERVICE, listener, true).
 */
class DeferredTermsOfServiceTask implements Runnable{
    final TermsOfService outer;
    final UIView.UIViewListener listener;

    DeferredTermsOfServiceTask(final TermsOfService outer, final UIView.UIViewListener listener) {
        this.outer = outer;
        this.listener = listener;
    }

    @Override
    public void run() {
        outer.showTermsOfServiceDialog(TermsOfService.TERMS_OF_SERVICE, listener, true);
    }
}
