/*
 * Holds one quest's state as filled in through its setters: completion flags, the reward select
 * count, and the lists of tasks and rewards.
 */
package com.zalvovan.uiview.eventcalendar.data;

import java.util.List;

/**
 * The quest of a quest event: its tasks and their rewards, paired by index.
 */
public class Quest {
    private int questNo;
    /**
     * Quest completion and reward completion are separate flags, so a quest can be complete while
     * its reward is not.
     */
    private boolean questComplete;
    private boolean rewardComplete;
    private int rewardSelectCount;
    /**
     * Both lists are stored as given and stay null until set; code that pairs them by index needs
     * them in matching order.
     */
    private List<QuestTask> questTaskList;
    private List<Reward> rewardList;

    public void setQuestNo(int questNo) {
        this.questNo = questNo;
    }

    public boolean isQuestComplete() {
        return questComplete;
    }

    public void setQuestComplete(boolean questComplete) {
        this.questComplete = questComplete;
    }

    public boolean isRewardComplete() {
        return rewardComplete;
    }

    public void setRewardComplete(boolean rewardComplete) {
        this.rewardComplete = rewardComplete;
    }

    public void setRewardSelectCount(int rewardSelectCount) {
        this.rewardSelectCount = rewardSelectCount;
    }

    public List<QuestTask> getQuestTaskList() {
        return questTaskList;
    }

    public void setQuestTaskList(List<QuestTask> questTaskList) {
        this.questTaskList = questTaskList;
    }

    public List<Reward> getRewardList() {
        return rewardList;
    }

    public void setRewardList(List<Reward> rewardList) {
        this.rewardList = rewardList;
    }
}
