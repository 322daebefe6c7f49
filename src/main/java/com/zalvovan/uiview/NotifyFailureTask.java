/*
 * Calls onFailed on the listener it holds when run, and skips the call when that listener is null.
 */
package com.zalvovan.uiview;

import com.zalvovan.UIView;

class NotifyFailureTask implements Runnable {
    final UIView.UIViewListener listener;

    NotifyFailureTask(final UIView.UIViewListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        if (null != listener){
            listener.onFailed();
        }
    }
}
