/*
 * A Runnable that tells the listener it holds onFailed when it runs; a null listener makes it do
 * nothing.
 */
package com.zalvovan.uiview;

import com.zalvovan.UIView;

class NotifyFailedTask implements Runnable {
    final UIView.UIViewListener listener;

    NotifyFailedTask(final UIView.UIViewListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        if (null != listener) {
            listener.onFailed();
        }
    }
}
