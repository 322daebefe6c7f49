/*
 * Quest event that holds a Quest object; here requestReward always returns false without calling
 * its callback, and requestDetailImpl never calls its callback.
 */
package com.zalvovan.uiview.eventcalendar.event;

import com.zalvovan.uiview.eventcalendar.data.Quest;

import java.util.List;

public class QuestEvent extends Event {

    private Quest quest;
    private boolean isProcessingReward = false;

    @Override
    public boolean requestReward(List<String> rewardCodeList, final OnRewardCallback callback) {
        return false;
    }

    @Override
    protected void requestDetailImpl(final EventDetailCallback callback) {
        // Do nothing
    }

    @Override
    public EventType getType() {
        return EventType.QUEST;
    }

    public Quest getQuest() {
        return quest;
    }

    public void setQuest(Quest quest) {
        this.quest = quest;
    }

}
