/*
 * Holds one quest task's progress as set from outside: the two counts, the complete flag, the
 * completion date text and a title.
 */
package com.zalvovan.uiview.eventcalendar.data;

/**
 * One task of a quest: done when its current count reaches its complete count.
 */
public class QuestTask {
    private String code;
    /**
     * Nothing here derives this flag from currentCount and completeCount; it holds whatever value
     * was last set.
     */
    private boolean complete;
    private int completeCount;
    private String completeDate;
    private int currentCount;
    private String title;

    public void setCode(String code) {
        this.code = code;
    }

    public boolean isComplete() {
        return complete;
    }

    public void setComplete(boolean complete) {
        this.complete = complete;
    }

    public int getCompleteCount() {
        return completeCount;
    }

    public void setCompleteCount(int completeCount) {
        this.completeCount = completeCount;
    }

    public void setCompleteDate(String completeDate) {
        this.completeDate = completeDate;
    }

    public int getCurrentCount() {
        return currentCount;
    }

    public void setCurrentCount(int currentCount) {
        this.currentCount = currentCount;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
