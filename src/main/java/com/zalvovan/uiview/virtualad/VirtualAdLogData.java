/*
 * Mutable holder for the identifiers and step timing sent with each ad log event. VirtualAdLog
 * reads every field, and VirtualAdModalView treats any step other than the initial 1 as user
 * interaction.
 */
package com.zalvovan.uiview.virtualad;

public class VirtualAdLogData {

    private String campaignId;
    private String popupId;
    private String patternCode;
    private String trackingId;
    private String personId;
    /**
     * Starts at 1, which hasInteraction reads as no interaction yet.
     */
    private int step = 1;
    /**
     * Stays zero until a caller records the time spent on the previous step.
     */
    private long timeOnPrevStep = 0;

    /**
     * popup id
     */
    public String getPopupId() {
        return popupId;
    }
    public void setPopupId(String popupId) {
        this.popupId = popupId;
    }

    /**
     * campaign id
     */
    public String getCampaignId() {
        return campaignId;
    }
    public void setCampaignId(String campaignId) {
        this.campaignId = campaignId;
    }

    /**
     * virtual ad pattern code
     */
    public String getPatternCode() {
        return patternCode;
    }
    public void setPatternCode(String patternCode) {
        this.patternCode = patternCode;
    }

    /**
     * tracking id
     */
    public String getTrackingId() { return trackingId; }
    public void setTrackingId(String trackingId){ this.trackingId = trackingId; }

    /**
     * person id
     */
    public String getPersonId() { return  personId; }
    public void setPersonId(String personId){ this.personId = personId; }

    public int getStep() { return step; }
    public void setStep(int step){ this.step = step; }

    public long getTimeOnPrevStep() { return timeOnPrevStep; }
    public void setTimeOnPrevStep(long timeOnPrevStep){ this.timeOnPrevStep = timeOnPrevStep; }
}
