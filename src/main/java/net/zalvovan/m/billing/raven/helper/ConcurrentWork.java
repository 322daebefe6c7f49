/*
 * A unit of work that a subclass starts in run; the subclass must call notifyFinished when it is
 * done, and that call goes to the finish listener if one is set.
 */
package net.zalvovan.m.billing.raven.helper;

public abstract class ConcurrentWork {
    interface FinishListener {
        void onFinish();
    }

    private FinishListener finishListener;

    public void notifyFinished() {
        FinishListener listener = finishListener;
        if (listener != null) {
            listener.onFinish();
        }
    }

    public void setFinishListener(FinishListener listener) {
        finishListener = listener;
    }

    public abstract void run();
}
