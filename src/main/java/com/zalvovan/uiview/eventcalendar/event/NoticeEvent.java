/*
 * Notice events need no further fetch and have no reward: requestDetailImpl answers with this
 * object on the main thread, and requestReward does nothing and returns false.
 */
package com.zalvovan.uiview.eventcalendar.event;

import android.os.Handler;
import android.os.Looper;

import java.util.List;

public class NoticeEvent extends Event {

    @Override
    public boolean requestReward(List<String> rewardCodeList, final OnRewardCallback callback) {
        // Do nothing
        return false;
    }
    @Override
    protected void requestDetailImpl(final EventDetailCallback callback) {
        // Posting to the main looper makes the callback run on the UI thread, and only after
        // requestDetail has returned, even when it is called from that thread.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                callback.onResponse(null, NoticeEvent.this);
            }
        });
    }

    @Override
    public EventType getType() {
        return EventType.NOTICE;
    }
}
