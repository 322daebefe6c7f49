/*
 * Abstract model of one calendar event: the server's fields are stored through plain getters and
 * setters, and subclasses decide how detail and reward requests work. requestDetail stamps the
 * time a detail view opened and then calls the subclass's requestDetailImpl. onClose later reads
 * that stamp to compute how long the view stayed open and sends a close log through
 * EventCalendarLogManager, and onLink logs a link click. The nested enums turn server type strings
 * into constants case-insensitively, falling back to NONE.
 */
package com.zalvovan.uiview.eventcalendar.event;

import com.zalvovan.uiview.eventcalendar.EventCalendarLogManager;
import com.zalvovan.uiview.eventcalendar.EventCalendarUtils;
import com.zalvovan.util.Utils;

import java.util.List;

abstract public class Event {
    protected String eventId;
    protected int dispOrder;
    protected String eventStartDate;
    protected String eventEndDate;
    protected String displayStartDate;
    protected String displayEndDate;
    protected boolean useUserTimeZone;
    protected String locale;

    protected ContentType contentType;
    protected String thumbnailImageUrl;
    protected String title;
    protected String content;
    protected String contentImageUrl;

    protected ButtonType buttonType;
    protected String buttonText;
    protected String buttonTargetLink;

    protected String startDateText;
    protected String endDateText;
    protected String closedTitle;

    protected String badge;

    /**
     * UTC date-time text of the last requestDetail call, sent with the close log.
     */
    private String openDateTime;
    /**
     * Zero means requestDetail has not run on this object; nothing resets it after onClose, so a
     * later close measures from the same open time.
     */
    private long openDateTimeMillis = 0;
    /**
     * The flag given to requestDetail, passed through to the close log.
     */
    private boolean clickOption = false;

    /**
     * If the view was never opened through requestDetail, the open time is set to now and the
     * duration is 0; otherwise the duration is close minus open, so an open at 1,000 and a close
     * at 4,500 give 3,500, and a negative gap is clamped to 0.
     */
    public void onClose() {
        long closeDateTimeMillis = Utils.getCurrentTimeMillis();
        long diff = 0;

        if (openDateTimeMillis == 0) {
            openDateTime = EventCalendarUtils.getDateAndTimeUTC();
        }
        else {
            diff = closeDateTimeMillis - openDateTimeMillis;
            if (0 > diff) {
                diff = 0;
            }
        }

        EventCalendarLogManager.getInstance().sendEventDetailCloseLog(this, clickOption, openDateTime, diff);
    }

    /**
     * Only logs the click; it does not open the target link.
     */
    public void onLink() {
        EventCalendarLogManager.getInstance().sendEventClickLinkLog(this);
    }

    /**
     * The open time and flag are set before the subclass runs, so an onClose triggered from inside
     * the detail callback already sees them.
     */
    public void requestDetail(boolean clickOpton, final EventDetailCallback callback) {
        openDateTime = EventCalendarUtils.getDateAndTimeUTC();
        openDateTimeMillis = EventCalendarUtils.getMillis(openDateTime);
        clickOption = clickOpton;

        requestDetailImpl(callback);
    }

    /**
     * Starts a reward claim for the given codes; in the subclasses shown, false means nothing was
     * started.
     */
    abstract public boolean requestReward(List<String> rewardCodeList, final OnRewardCallback callback);
    abstract protected void requestDetailImpl(final EventDetailCallback callback);
    abstract public EventType getType();

    public String getEventId() {
        return eventId;
    }

    public void setEventId(String eventId) {
        this.eventId = eventId;
    }

    public int getDispOrder() {
        return dispOrder;
    }

    public void setDispOrder(int dispOrder) {
        this.dispOrder = dispOrder;
    }

    public String getEventStartDate() {
        return  eventStartDate;
    }

    public void setEventStartDate(String eventStartDate) {
        this.eventStartDate = eventStartDate;
    }

    public String getEventEndDate() {
        return eventEndDate;
    }

    public void setEventEndDate(String eventEndDate) {
        this.eventEndDate = eventEndDate;
    }

    public String getDisplayStartDate() {
        return  displayStartDate;
    }

    public void setDisplayStartDate(String displayStartDate) {
        this.displayStartDate = displayStartDate;
    }

    public String getDisplayEndDate() {
        return displayEndDate;
    }

    public void setDisplayEndDate(String displayEndDate) {
        this.displayEndDate = displayEndDate;
    }

    public boolean getUseUserTimeZone() {
        return useUserTimeZone;
    }

    public void setUseUserTimeZone(boolean useUserTimeZone) {
        this.useUserTimeZone = useUserTimeZone;
    }

    public String getLocale() {
        return locale;
    }

    public void setLocale(String locale) {
        this.locale = locale;
    }

    public ContentType getContentType() {
        return contentType;
    }

    public void setContentType(ContentType contentType) {
        this.contentType = contentType;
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

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getContentImageUrl() {
        return contentImageUrl;
    }

    public void setContentImageUrl(String contentImageUrl) {
        this.contentImageUrl = contentImageUrl;
    }

    public ButtonType getButtonType() {
        return buttonType;
    }

    public void setButtonType(ButtonType buttonType) {
        this.buttonType = buttonType;
    }

    public String getButtonText() {
        return buttonText;
    }

    public void setButtonText(String buttonText) {
        this.buttonText = buttonText;
    }

    public String getButtonTargetLink() {
        return buttonTargetLink;
    }

    public void setButtonTargetLink(String buttonTargetLink) {
        this.buttonTargetLink = buttonTargetLink;
    }

    public String getStartDateText() {
        return startDateText;
    }

    public void setStartDateText(String startDateText) {
        this.startDateText = startDateText;
    }

    public String getEndDateText() {
        return endDateText;
    }

    public void setEndDateText(String endDateText) {
        this.endDateText = endDateText;
    }

    public String getClosedTitle() {
        return closedTitle;
    }

    public void setClosedTitle(String closedTitle) {
        this.closedTitle = closedTitle;
    }

    public String getBadge() {
        return badge;
    }

    public void setBadge(String badge) {
        this.badge = badge;
    }

    public enum ButtonType {
        NONE(0),        // 버튼 없음
        URL(1),         // URL 이동
        DEEPLINK(2),    // 딥링크(앱내부)
        GAME_START(3);  // 게임 시작

        /**
         * Matches declaration order, from 0 for NONE up to 3 for GAME_START.
         */
        int number;

        ButtonType(int number) {
            this.number = number;
        }

        public int getNumber() {
            return  number;
        }

        /**
         * Compares with the constant names ignoring case, so "deeplink" gives DEEPLINK while
         * "NONE" or an unknown text such as "link" gives NONE; a null argument throws
         * NullPointerException.
         */
        public static ButtonType getType(String typeString) {

            if (typeString.equalsIgnoreCase(URL.name())) {
                return ButtonType.URL;
            } else if (typeString.equalsIgnoreCase(DEEPLINK.name())) {
                return ButtonType.DEEPLINK;
            } else if (typeString.equalsIgnoreCase(GAME_START.name())) {
                return ButtonType.GAME_START;
            } else {
                return ButtonType.NONE;
            }
        }
    }

    public enum ContentType {
        NONE(0),
        IMAGE(1),
        TEXT(2);

        int number;

        ContentType(int number) {
            this.number = number;
        }

        public int getNumber() {
            return  number;
        }

        /**
         * Same matching as ButtonType.getType: "image" gives IMAGE and any other text except
         * "text" gives NONE, and null throws.
         */
        public static ContentType getType(String typeString) {

            if (typeString.equalsIgnoreCase(IMAGE.name())) {
                return ContentType.IMAGE;
            } else if (typeString.equalsIgnoreCase(TEXT.name())) {
                return ContentType.TEXT;
            } else {
                return ContentType.NONE;
            }
        }
    }

    public enum EventType {
        NONE(0),    // 알 수 없는 타입
        NOTICE(1),  // 공지 이벤트
        QUEST(2),   // 퀘스트(출첵) 이벤트
        WINNERS(3); // 응모게임

        int number;

        EventType(int number) {
            this.number = number;
        }

        public int getNumber() {
            return  number;
        }

        /**
         * "quest" or "QUEST" gives QUEST; anything unmatched gives NONE, and null throws.
         */
        public static EventType getType(String typeString) {

            if (typeString.equalsIgnoreCase(NOTICE.name())) {
                return EventType.NOTICE;
            } else if (typeString.equalsIgnoreCase(QUEST.name())) {
                return EventType.QUEST;
            } else if (typeString.equalsIgnoreCase(WINNERS.name())) {
                return EventType.WINNERS;
            } else {
                return EventType.NONE;
            }
        }
    }

    /**
     * Receives the result of requestDetail; NoticeEvent passes a null error together with itself
     * on success.
     */
    public interface EventDetailCallback {
        void onResponse(Error error, Event event);
    }

    public interface OnRewardCallback {
        void onResponse(Error error);
    }

}
