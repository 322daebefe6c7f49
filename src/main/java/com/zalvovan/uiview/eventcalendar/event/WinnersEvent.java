/*
 * Winners event holding a reward list and a completion flag, with requestReward acting as a
 * one-time claim guard on this object.
 */
package com.zalvovan.uiview.eventcalendar.event;

import com.zalvovan.uiview.eventcalendar.data.Reward;

import java.util.List;

public class WinnersEvent extends Event {

    private List<Reward> rewardList;
    private boolean rewardComplete;
    private boolean isProcessingReward = false;

    /**
     * The first call sets the processing flag and returns true, and every later call returns
     * false, since nothing in this class clears the flag; the codes are not read and the callback
     * is not called.
     */
    @Override
    public boolean requestReward(List<String> rewardCodeList, final OnRewardCallback callback) {

        if (isProcessingReward) {
            return false;
        }

        isProcessingReward = true;

        return true;
    }

    @Override
    protected void requestDetailImpl(EventDetailCallback callback) {
        // Do nothing
    }

    @Override
    public EventType getType() {
        return EventType.WINNERS;
    }

    public boolean isRewardComplete() {
        return rewardComplete;
    }

    public void setRewardComplete(boolean rewardComplete) {
        this.rewardComplete = rewardComplete;
    }

    public List<Reward> getRewardList() {
        return rewardList;
    }

    public void setRewardList(List<Reward> rewardList) {
        this.rewardList = rewardList;
    }
}
