package com.zalvovan.uiview;

import com.zalvovan.UIView;

/**
 * Re-enters showTermsOfServiceUnique with the second argument set to true.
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
        outer.showTermsOfServiceUnique(listener, true);
    }
}
