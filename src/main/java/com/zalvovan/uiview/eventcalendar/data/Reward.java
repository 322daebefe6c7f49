/*
 * Holds one reward as set from outside: its code, whether it was received, a thumbnail URL and a
 * title, each read back through a getter.
 */
package com.zalvovan.uiview.eventcalendar.data;

/**
 * A reward of a quest or winners event, claimed by its code.
 */
public class Reward {
    private String code;
    /**
     * Holds only the last value set; the class itself never changes it when a reward is claimed.
     */
    private boolean received;
    private String thumbnailImageUrl;
    private String title;

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public boolean isReceived() {
        return received;
    }

    public void setReceived(boolean received) {
        this.received = received;
    }

    public String getThumbnailImageUrl() {
        return thumbnailImageUrl;
    }

    public void setThumbnailImageUrl(String thumbnailImageUrl) {
        this.thumbnailImageUrl = thumbnailImageUrl;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
