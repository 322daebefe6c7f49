/*
 * Contract for a virtual ad popup: initialize it with the url, placement and listeners, then open
 * it; the other methods close, cancel or query it, and LoadingListener reports whether loading
 * failed.
 */
package com.zalvovan.uiview.virtualad;

import com.zalvovan.UIView;

public interface VirtualAdPopup {
    interface LoadingListener {
        void onLoad(boolean failed);
    }

    void initialize(VirtualAdLogData logData, String url, Rect rect, UIView.UIViewListener uiViewListener, LoadingListener loadingListener);

    void open();

    void close();

    boolean isShow();

    boolean hasInteraction();

    void closeByDismiss();

    void closeByStartGame();

    void closeByOtherAD();

    boolean isCancellable();

    void cancel();
}
