/*
 * A Runnable that repeats a terms dialog request for the location it holds, passing the caller's
 * listener on so that attempt reports to the same listener.
 */
package com.zalvovan.uiview;

import com.zalvovan.UIView;

/**
 * Re-enters showTermsOfServiceDialog for the given location, with the last argument true.
 */
class ShowLocationTermsTask implements Runnable {
    final TermsOfService outer;
    final int location;
    final UIView.UIViewListener listener;

    ShowLocationTermsTask(final TermsOfService outer, final int location, final UIView.UIViewListener listener) {
        this.outer = outer;
        this.location = location;
        this.listener = listener;
    }

    @Override
    public void run() {
        outer.showTermsOfServiceDialog(location, listener, true);
    }
}
