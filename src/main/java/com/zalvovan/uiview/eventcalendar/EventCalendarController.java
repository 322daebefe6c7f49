/*
 * Fetches the event calendar from the server through EventCalendarNetwork, turns each JSON event
 * into a NoticeEvent, QuestEvent or WinnersEvent, sorts them by display order, keeps a copy in
 * eventCalendarList and hands the list to the caller's callback. The calendar and reward entry
 * points post their work to the main looper; the calendar request first resets the quest and
 * winners cache states, and a successful fetch marks a state SUCCESS when no event of that type
 * came back. Static helpers fetch the badge count and report an event as read. A mock builder
 * delivers a fixed three-event list synchronously.
 */
package com.zalvovan.uiview.eventcalendar;

import android.os.Handler;
import android.os.Looper;

import com.zalvovan.Log;
import com.zalvovan.Result;
import com.zalvovan.network.HttpAsyncTask;
import com.zalvovan.uiview.EventCalendar;
import com.zalvovan.uiview.eventcalendar.data.Quest;
import com.zalvovan.uiview.eventcalendar.data.QuestTask;
import com.zalvovan.uiview.eventcalendar.data.Reward;
import com.zalvovan.uiview.eventcalendar.event.Event;
import com.zalvovan.uiview.eventcalendar.event.NoticeEvent;
import com.zalvovan.uiview.eventcalendar.event.QuestEvent;
import com.zalvovan.uiview.eventcalendar.event.WinnersEvent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EventCalendarController {

    private static final String TAG = EventCalendarController.class.getName();

    /**
     * Last successfully parsed and sorted list. It is replaced as a whole only after a full parse
     * succeeds, so a failed or empty response leaves the previous contents in place.
     */
    private List<Event> eventCalendarList = new ArrayList<Event>();

    String lastImpressDateTime = "";


    /**
     * The posted Runnable runs on the main thread whatever thread calls this. Both cache states
     * are reset to NONE before the fetch starts, so a new fetch carries no detail state from an
     * earlier list.
     */
    public void requestEventCalendar(final EventCalendar.EventCalendarCallback callback) {
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                winnersCacheState = CacheState.NONE;
                questCacheState = CacheState.NONE;
                requestEventCalendarFromServer(callback);
            }
        });
    }

    public void requestReward(final Event event, final List<String> rewardCodeList, final Event.OnRewardCallback callback ) {

        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {

                if (event.getType() == Event.EventType.QUEST) {
                } else if(event.getType() == Event.EventType.WINNERS) {
                }
            }
        });
    }

    /**
     * Static, so it needs no controller instance. Every path calls the callback exactly once,
     * using -1 whenever there is no count: on transport failure it passes the original result, and
     * on a JSON error it passes a new error result. If errorCode is missing it passes the original
     * result; if errorCode is non-zero it passes the server's errorMessage. For example
     * {"errorCode":0,"newEventCount":3} yields (result, 3).
     */
    public static void requestBageCount(final EventCalendar.BadgeCountCallback callback) {
        EventCalendarNetwork.requestBadgeCount(new HttpAsyncTask.HttpAsyncTaskListener() {
            @Override
            public void onReceive(Result result, String resultMessage) {
                if( result.isSuccess() ) {
                   try {
                       JSONObject responseJSON = new JSONObject(resultMessage);

                       // A successful response without errorCode is reported as success but with
                       // no count.
                       if(false == responseJSON.has("errorCode")) {
                           callback.onResponse(result, -1);
                       } else {
                           if(0 != responseJSON.getInt("errorCode")) {
                               // If errorMessage is absent, getString throws and the catch below
                               // reports a JSON error instead.
                               Result errorResult = new Result(65538, responseJSON.getString("errorMessage"));
                               callback.onResponse(errorResult, -1);
                           } else {
                               int badgeCount = responseJSON.getInt("newEventCount");
                               callback.onResponse(result, badgeCount);
                           }
                       }
                   } catch(JSONException e) {
                       // Reached for a body that is not valid JSON, and for a missing
                       // newEventCount when errorCode is 0.
                       e.printStackTrace();
                       Result errorResult = new Result(196613, "json exception occurred");
                       callback.onResponse(errorResult, -1);
                   }
                } else {
                    callback.onResponse(result, -1);
                }
            }
        });
    }

    /**
     * Fire and forget: the outcome is only logged at verbose level and nothing reaches the caller.
     */
    public static void requestReadEvent(final int eventIds) {
        EventCalendarNetwork.requestReadEvent(eventIds, new HttpAsyncTask.HttpAsyncTaskListener() {
            @Override
            public void onReceive(Result result, String resultMessage) {
                if( result.isSuccess() ) {
                    Log.v(TAG, "requestReadEvent Success");
                } else {
                    Log.v(TAG, "requestReadEvent Fail");
                }
            }
        });
    }


    /**
     * Callback outcomes: on transport failure, the server result with a null list; on a JSON
     * error, an error result with a null list. A response without "events" gives success with an
     * empty list. Otherwise it gives success with the sorted list. The callback runs before the
     * cache states are updated.
     */
    private void requestEventCalendarFromServer(final EventCalendar.EventCalendarCallback callback) {
        EventCalendarNetwork.requestEventCalendar(new HttpAsyncTask.HttpAsyncTaskListener() {
            @Override
            public void onReceive(Result result, String resultMessage) {
                if( result.isSuccess() ) {
                    try {
                        JSONObject responseJSON = new JSONObject(resultMessage);

                        // An empty list rather than null lets the caller tell "no events" apart
                        // from a failure. eventCalendarList and the cache states are left
                        // untouched on this path.
                        if(false == responseJSON.has("events")) {
                            List<Event> eventList = new ArrayList<Event>();

                            callback.onResponse(result, eventList);
                        } else {
                            boolean isNeedQuestDetail = false;
                            boolean isNeedWinnersDetail = false;

                            // A missing required field in any single event aborts the whole list,
                            // because parseEvent throws and nothing is stored until the loop has
                            // finished.
                            try {
                                List<Event> eventList = new ArrayList<Event>();

                                JSONArray events = responseJSON.getJSONArray("events");
                                for(int i=0 ; i<events.length() ; i++) {
                                    JSONObject eventJson = events.getJSONObject(i);

                                    String eventTypeString = eventJson.getString("eventType");
                                    Event.EventType eventType = Event.EventType.getType(eventTypeString);

                                    // Any type not matched in createEvent falls back to a
                                    // NoticeEvent.
                                    Event event = createEvent(eventType);

                                    parseEvent(event, eventJson);

                                    if(eventType == Event.EventType.QUEST) {
                                        isNeedQuestDetail = true;
                                    } else if(eventType == Event.EventType.WINNERS) {
                                        isNeedWinnersDetail = true;
                                    }

                                    eventList.add(event);
                                }

                                // Ascending by dispOrder. Collections.sort is stable, so events
                                // with equal dispOrder keep their server order; for example orders
                                // 2,1,1 become the two 1s in their arrival order, then 2.
                                Collections.sort(eventList, new EventComparator());

                                eventCalendarList.clear();
                                eventCalendarList.addAll(eventList);

                                // The caller receives the local list, which is a separate object
                                // from eventCalendarList, so a later clear() of the cached list
                                // does not empty the caller's list.
                                callback.onResponse(result, eventList);

                                // With no quest event there is no quest detail to load, so the
                                // state is marked SUCCESS; if a quest event is present the state
                                // stays as requestEventCalendar left it.
                                if(true != isNeedQuestDetail) {
                                    questCacheState = CacheState.SUCCESS;
                                }
                                if(true != isNeedWinnersDetail) {
                                    winnersCacheState = CacheState.SUCCESS;
                                }
                            } catch(JSONException e) {
                                e.printStackTrace();
                                Result errorResult = new Result(196613, "json exception occurred");
                                callback.onResponse(errorResult, null);
                            }
                        }
                    } catch(JSONException e) {
                        e.printStackTrace();
                        Result errorResult = new Result(196613, "json exception occurred");
                        callback.onResponse(errorResult, null);
                    }
                } else {
                    // Transport failure passes the network layer's own Result through unchanged.
                    callback.onResponse(result, null);
                }
            }
        });
    }

    /**
     * Maps a type to its Event subclass. Unlisted types go to the default branch and become a
     * NoticeEvent. A null type would make the switch throw a NullPointerException.
     */
    private Event createEvent(Event.EventType type) {
        Event event = null;

        switch (type) {
            case NOTICE:
                event = new NoticeEvent();
                break;
            case QUEST:
                event = new QuestEvent();
                break;
            case WINNERS:
                event = new WinnersEvent();
                break;
            default:
                event = new NoticeEvent();
                break;
        }

        return event;
    }

    /**
     * getString, getInt and getJSONObject throw JSONException when a key is missing, so eventId,
     * dispOrder, the display dates, badge, useUserTimeZoneYn, eventContent, contentType, title,
     * content, contentImageUrl, buttonUseYn, endEventText and language are required. Fields read
     * with optString become "" when absent. Dates are stored as raw strings and are not parsed
     * here.
     */
    private void parseEvent(Event event, JSONObject eventJson) throws JSONException
    {
        String eventId = eventJson.getString("eventId");
        int dispOrder = eventJson.getInt("dispOrder");
        String eventStartDate = eventJson.optString("eventStartDate");
        String eventEndDate = eventJson.optString("eventEndDate");
        String displayStartDate = eventJson.getString("dispStartDate");
        String displayEndDate = eventJson.getString("dispEndDate");
        String badge = eventJson.getString("badge");
        // Only "y" or "Y" gives true; any other value, such as "N" or "yes", gives false.
        boolean useUserTimeZone = (eventJson.getString("useUserTimeZoneYn").equalsIgnoreCase("y")) ? true : false;

        JSONObject eventContentJson = eventJson.getJSONObject("eventContent");

        Event.ContentType contentType = Event.ContentType.getType(eventContentJson.getString("contentType"));
        String thumbnailImageUrl = eventContentJson.optString("thumbnailImageUrl");
        String title = eventContentJson.getString("title");
        String content = eventContentJson.getString("content");
        String contentImageUrl = eventContentJson.getString("contentImageUrl");
        boolean buttonUse = (eventContentJson.getString("buttonUseYn").equalsIgnoreCase("y")) ? true : false;

        // buttonType is read, and required, only when buttonUseYn is y; otherwise the button stays
        // NONE.
        Event.ButtonType buttonType = Event.ButtonType.NONE;
        if(buttonUse) {
            buttonType = Event.ButtonType.getType(eventContentJson.getString("buttonType"));
        }

        String buttonText = eventContentJson.optString("buttonText");
        String buttonTargetLink = eventContentJson.optString("buttonTargetLink");
        String startDateText = eventContentJson.optString("startDateText");
        String endDateText = eventContentJson.optString("endDateText");
        String closedTitle = eventContentJson.getString("endEventText");
        String locale = eventContentJson.getString("language");

        // The setters run only after every read has succeeded, so a JSONException never leaves a
        // half-filled event in the list.
        event.setEventId(eventId);
        event.setDispOrder(dispOrder);
        event.setEventStartDate(eventStartDate);
        event.setEventEndDate(eventEndDate);
        event.setDisplayStartDate(displayStartDate);
        event.setDisplayEndDate(displayEndDate);
        event.setUseUserTimeZone(useUserTimeZone);
        event.setBadge(badge);
        event.setContentType(contentType);
        event.setThumbnailImageUrl(thumbnailImageUrl);
        event.setTitle(title);
        event.setContent(content);
        event.setContentImageUrl(contentImageUrl);
        event.setButtonType(buttonType);
        event.setButtonText(buttonText);
        event.setButtonTargetLink(buttonTargetLink);
        event.setStartDateText(startDateText);
        event.setEndDateText(endDateText);
        event.setClosedTitle(closedTitle);
        event.setLocale(locale);
    }

    /**
     * Calls the callback on the calling thread with a success Result. It leaves eventCalendarList
     * and the cache states untouched, and does not sort, so the order is notice, quest, winners
     * even though the quest shares dispOrder 1 with the notice.
     */
    public void makeMockForEventCalendar(final EventCalendar.EventCalendarCallback callback) {
        List<Event> eventList = new ArrayList<Event>();

        // NoticeEvent
        NoticeEvent noticeEvent = new NoticeEvent();
        noticeEvent.setEventId("1");
        noticeEvent.setDispOrder(1);
        noticeEvent.setEventStartDate("2016-06-02T00:00:00.000Z");
        noticeEvent.setEventEndDate("2016-06-06T00:00:00.000Z");
        noticeEvent.setDisplayStartDate("2016-06-01T00:00:00.000Z");
        noticeEvent.setDisplayEndDate("2016-06-31T00:00:00.000Z");
        noticeEvent.setLocale("ko_KR");
        noticeEvent.setContentType(Event.ContentType.IMAGE);
        noticeEvent.setThumbnailImageUrl("http://imagepath");
        noticeEvent.setTitle("타이틀");
        noticeEvent.setContent("http://imagepath");
        noticeEvent.setButtonType(Event.ButtonType.URL);
        noticeEvent.setButtonText("바로가기");
        noticeEvent.setButtonTargetLink("http://m.portal.example");
        noticeEvent.setClosedTitle("이벤트가 종료되었습니다.");

        // QuestEvent
        QuestEvent questEvent = new QuestEvent();
        questEvent.setEventId("2");
        questEvent.setDispOrder(1);
        questEvent.setEventStartDate(null);
        questEvent.setEventEndDate(null);
        questEvent.setDisplayStartDate("2016-01-01T00:00:00.000Z");
        questEvent.setDisplayEndDate("2016-01-31T00:00:00.000Z");
        questEvent.setLocale("ko_KR");
        questEvent.setContentType(Event.ContentType.TEXT);
        questEvent.setThumbnailImageUrl("http://imagepath");
        questEvent.setTitle("퀘스트");
        questEvent.setContent("퀘스트 이벤트입니다. 퀘스트를 달성하세요.");
        questEvent.setButtonType(Event.ButtonType.NONE);
        questEvent.setButtonText(null);
        questEvent.setButtonTargetLink(null);
        questEvent.setClosedTitle("이벤트가 종료되었습니다.");
        questEvent.setEndDateText("다음 업데이트까지");
        questEvent.setStartDateText("별도공지시부터");

        // The quest has one task at 1 of 5 progress and one reward, with a single reward to
        // select.
        Quest quest = new Quest();
        quest.setQuestNo(1234);
        quest.setQuestComplete(false);
        quest.setRewardComplete(false);
        quest.setRewardSelectCount(1);

        List<QuestTask> questTaskList = new ArrayList<QuestTask>();
        QuestTask questTask = new QuestTask();
        questTask.setCode("columbus_quest_task_1");
        questTask.setComplete(false);
        questTask.setCompleteCount(5);
        questTask.setCompleteDate(null);
        questTask.setCurrentCount(1);
        questTask.setTitle("모험");
        questTaskList.add(questTask);

        List<Reward> rewardList = new ArrayList<Reward>();
        Reward reward = new Reward();
        reward.setCode("crystal_10");
        reward.setReceived(false);
        reward.setThumbnailImageUrl("http://imagepath");
        reward.setTitle("크리스탈 10개");
        rewardList.add(reward);

        quest.setQuestTaskList(questTaskList);
        quest.setRewardList(rewardList);

        questEvent.setQuest(quest);

        // WinnersEvent
        WinnersEvent winnersEvent = new WinnersEvent();
        winnersEvent.setEventId("3");
        winnersEvent.setDispOrder(2);
        winnersEvent.setEventStartDate("2016-01-10T00:00:00.000Z");
        winnersEvent.setEventEndDate("2016-01-31T00:00:00.000Z");
        winnersEvent.setDisplayStartDate("2016-01-10T00:00:00.000Z");
        winnersEvent.setDisplayEndDate("2016-01-31T00:00:00.000Z");
        winnersEvent.setLocale("ko_KR");
        winnersEvent.setContentType(Event.ContentType.TEXT);
        winnersEvent.setThumbnailImageUrl("http://imagepath");
        winnersEvent.setTitle("당첨자발표");
        winnersEvent.setContent("당첨되신 것을 축하드립니다.");
        winnersEvent.setButtonType(Event.ButtonType.NONE);
        winnersEvent.setButtonText(null);
        winnersEvent.setButtonTargetLink(null);
        winnersEvent.setClosedTitle("이벤트가 종료되었습니다.");

        // The winners event carries two unreceived rewards, and its reward is not yet complete.
        List<Reward> winnersRewardList = new ArrayList<Reward>();
        Reward crystalReward = new Reward();
        crystalReward.setCode("crystal_10");
        crystalReward.setReceived(false);
        crystalReward.setThumbnailImageUrl("http://imagepath");
        crystalReward.setTitle("크리스탈 10개");

        Reward keyReward = new Reward();
        keyReward.setCode("key_100");
        keyReward.setReceived(false);
        keyReward.setThumbnailImageUrl("http://imagepath");
        keyReward.setTitle("열쇠 100개");

        winnersRewardList.add(crystalReward);
        winnersRewardList.add(keyReward);

        winnersEvent.setRewardComplete(false);
        winnersEvent.setRewardList(winnersRewardList);

        eventList.add(noticeEvent);
        eventList.add(questEvent);
        eventList.add(winnersEvent);

        callback.onResponse(new Result(0, "Success"), eventList);
    }

    /**
     * Load progress of the quest and winners detail data. requestEventCalendar resets both states
     * to NONE, and a fetch sets SUCCESS for a type absent from the list.
     */
    private enum CacheState {
        NONE,
        DOING,
        FAILURE,
        SUCCESS
    }

    /**
     * Orders events by ascending dispOrder; equal orders compare as 0. The explicit comparisons
     * avoid the int overflow that subtracting the two values could cause. For example, 1 versus 2
     * gives -1.
     */
    static class EventComparator implements Comparator<Event> {
        @Override
        public int compare(Event event1, Event event2) {

            int result = 0;

            if(event1.getDispOrder() < event2.getDispOrder()) {
                result = -1;
            } else if(event1.getDispOrder() > event2.getDispOrder()) {
                result = 1;
            }

            return result;
        }

    }

    Event waitEvent = null;
    Event.EventDetailCallback waitCallback = null;


    /**
     * These states are shared between requestEventCalendar, which resets them, and the fetch
     * listener, which sets them.
     */
    CacheState winnersCacheState = CacheState.NONE;
    CacheState questCacheState = CacheState.NONE;

}
