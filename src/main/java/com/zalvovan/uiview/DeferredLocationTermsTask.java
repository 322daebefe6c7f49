/*
 * A Runnable that repeats the terms dialog request for a stored location, passing the caller's
 * listener on so that the open, close or fail result of that attempt reaches the same listener.
 */
package com.zalvovan.uiview;

import com.zalvovan.UIView;

/**
 * Same as ShowLocationTermsTask: calls showTermsOfServiceDialog(location, listener, true).
 */
class DeferredLocationTermsTask implements Runnable{
    final TermsOfService outer;
    final int location;
    final UIView.UIViewListener listener;

    DeferredLocationTermsTask(final TermsOfService outer, final int location, final UIView.UIViewListener listener) {
        this.outer = outer;
        this.location = location;
        this.listener = listener;
    }

    @Override
    public void run() {
        outer.showTermsOfServiceDialog(location, listener, true);
    }
}
