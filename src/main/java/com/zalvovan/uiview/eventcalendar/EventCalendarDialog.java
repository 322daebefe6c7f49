/*
 * Shows a dialog that lists calendar events and fills a detail panel for the selected one. The
 * layout sets the mode. When a content_area view exists, the dialog runs in landscape mode: the
 * first event is preselected and every detail goes to that shared panel. Otherwise each row
 * expands its own item_content panel beneath it. Selection lives in mSelectedData, which getView,
 * onClick, setSelect and the asynchronous detail callbacks compare by identity, so a response for
 * a row that is no longer selected draws nothing. Thumbnails and reward images are downloaded,
 * cached as PNG files in the app's files directory under the URL's last path segment, and read
 * from there on later binds.
 */
package com.zalvovan.uiview.eventcalendar;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.zalvovan.Log;
import com.zalvovan.Result;
import com.zalvovan.UIView;
import com.zalvovan.Util;
import com.zalvovan.core.SessionImpl;
import com.zalvovan.network.HttpAsyncTask;
import com.zalvovan.uiview.ZalvovanDialog;
import com.zalvovan.uiview.eventcalendar.data.Quest;
import com.zalvovan.uiview.eventcalendar.data.QuestTask;
import com.zalvovan.uiview.eventcalendar.data.Reward;
import com.zalvovan.uiview.eventcalendar.event.Event;
import com.zalvovan.uiview.eventcalendar.event.QuestEvent;
import com.zalvovan.uiview.eventcalendar.event.WinnersEvent;
import com.zalvovan.util.DialogUtility;
import com.zalvovan.util.Utils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Keeps the hosting Activity so that resource ids can be looked up by name through Utils and
 * activities can be started. The event list is copied into the adapter's own ListData list once,
 * when the adapter is built, so later changes to eventList do not reach the rows.
 */
public class EventCalendarDialog extends ZalvovanDialog {
    private static final String TAG = EventCalendarDialog.class.getName();
    private Activity activity;

    /**
     * Wraps one event for one row and records the adapter position the row was last bound at; pos
     * stays -1 until getView runs. Rows, tags and the selection are matched by object identity, so
     * each event has exactly one wrapper for the life of the adapter.
     */
    private class ListData {
        Event event = null;
        int pos = -1;
    }

    private ListView mListView;
    /**
     * Holds the single selected row, or null. In landscape it starts as the first row. In portrait
     * it starts null, and a second tap on the selected row clears it again. dismiss calls onClose
     * on its event.
     */
    private ListData mSelectedData = null;
    private ListAdapter mListAdapter = null;
    /**
     * Holds the shared detail panel; it is null in the portrait layout, and onCreate uses that
     * null to detect orientation.
     */
    private View mContentArea;

    private List<Event> eventList;
    private UIView.UIViewListener uiViewListener;
    private boolean mIsLandscape;

    /**
     * eventList must be non-null, because onCreate reads its size and the adapter constructor
     * iterates it.
     */
    public EventCalendarDialog(Activity context, int resId, List<Event> eventList
            , UIView.UIViewListener uiViewListener) {
        super(context, resId);
        this.activity = context;
        this.eventList = eventList;
        this.uiViewListener = uiViewListener;
        Log.d(TAG, "EventCalendar opened");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The view is inflated without a parent and then set as the content view, so its size
        // comes from the dialog window.
        int eventcalendarLaytoutId = Utils.getLayoutId(activity, "eventcalendar_popup");
        View view = LayoutInflater.from(getContext()).inflate(eventcalendarLaytoutId, null);
        // A ColorDrawable with colour 0 is fully transparent, so only the inflated layout's own
        // background shows behind the content.
        getWindow().setBackgroundDrawable(new ColorDrawable(0));
        setContentView(view);

        int contentAreaId = Utils.getViewId(activity, "content_area");
        // findViewById returns null when the inflated layout has no view with this id; the next
        // step relies on that null.
        mContentArea = view.findViewById(contentAreaId);

        // only the landscape layout has a separate content area
        mIsLandscape = (mContentArea != null);

        // set no event layout
        int noListLayoutId = Utils.getViewId(activity, "no_list_layout");
        // The cast needs a LinearLayout with this id in both layouts. It is shown only when
        // eventList has no entries.
        LinearLayout noListLayout = (LinearLayout) view.findViewById(noListLayoutId);
        if (eventList.size() == 0) {
            noListLayout.setVisibility(View.VISIBLE);
        } else {
            noListLayout.setVisibility(View.GONE);
        }

        int listId = Utils.getViewId(activity, "list");
        ListView list = (ListView) view.findViewById(listId);
        mListView = list;
        // In landscape, an empty header view is added before setAdapter is called. A header shifts
        // ListView child positions by one. findView matches child views by their ListData tag
        // rather than by position, and the header has no such tag, so selection lookups still
        // work.
        if (mIsLandscape) {
            View dummyView = new View(getContext());
            list.addHeaderView(dummyView);
        }
        // Built after mIsLandscape is set, because getView reads that field. In landscape the
        // constructor also sets mSelectedData.
        mListAdapter = new ListAdapter(getContext(), mIsLandscape);
        list.setAdapter(mListAdapter);

        int closeId = Utils.getViewId(activity, "close");
        // The close button goes through the dismiss override below, so the selected event still
        // gets its onClose call.
        view.findViewById(closeId).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    @Override
    public void dismiss() {
        // Only the currently selected event is closed here. An event deselected while its row was
        // on screen has already had onClose called by setSelect(..., false).
        if(mSelectedData != null) {
            mSelectedData.event.onClose();
        }
        super.dismiss();
    }
    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
    }

    /**
     * Adapts the ListData wrappers to row views and also acts as the click listener for each row's
     * item_main view. All detail rendering, image downloading and file caching for the dialog
     * happen in its methods.
     */
    private class ListAdapter extends BaseAdapter implements View.OnClickListener {
        private ArrayList<ListData> mData;
        private LayoutInflater mLayoutInflater;
        /**
         * Set by notifyDataSetChanged in portrait and cleared by the next getView of the selected
         * row.
         */
        private boolean mForceUpdate = false;
        /**
         * True only after the landscape constructor preselects the first row. The first bind of
         * that row requests the event's detail before drawing it, and the flag is then cleared.
         */
        private boolean mFirstAction = false;

        /**
         * Wraps each event in a new ListData in list order. In landscape the first wrapper becomes
         * mSelectedData. With an empty event list nothing is selected and mFirstAction stays
         * false.
         */
        ListAdapter(Context context, boolean bIsLandscape) {
            mLayoutInflater = LayoutInflater.from(context);
            mData = new ArrayList<>();
            int i = 0;
            for(Event event : eventList) {
                ListData data = new ListData();
                data.event = event;
                mData.add(data);
                if(bIsLandscape && i == 0) {
                    mSelectedData = data;
                    mFirstAction = true;
                }
                ++i;
            }
        }

        @Override
        public int getCount() {
            return mData.size();
        }

        @Override
        public ListData getItem(int position) {
            return mData.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Binds a row. It reuses convertView when one is given, then sets the title, the summary,
         * the badge, the default thumbnail, any downloaded thumbnail and the unclaimed-reward
         * mark. For the selected row it then renders the detail into mContentArea in landscape or
         * the row's item_content in portrait. The row view's tag is set to its ListData, which
         * onClick, findView and setSelect rely on.
         */
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            View view = convertView;
            if (view == null) {
                int eventcalendarPopupListItemId = Utils.getLayoutId(activity, "eventcalendar_popup_list_item");
                view = mLayoutInflater.inflate(eventcalendarPopupListItemId, parent, false);
            }

            final ListData data = getItem(position);
            // Overwritten on every bind, so it holds the latest position this wrapper was drawn
            // at. The thumbnail tag below is taken from it.
            data.pos = position;
            int itemMainId = Utils.getViewId(activity, "item_main");
            View mainView = view.findViewById(itemMainId);
            int itemContentId = Utils.getViewId(activity, "item_content");
            View contentView = view.findViewById(itemContentId);

            // Compares by identity, so a recycled row view shows as selected only while it is
            // bound to the selected wrapper.
            boolean bSelected = (mSelectedData == data);
            int arrowId = Utils.getViewId(activity, "arrow");
            // In landscape the inline panel and the arrow are always hidden, because details are
            // drawn in mContentArea.
            if (mIsLandscape) {
                contentView.setVisibility(View.GONE);
                view.findViewById(arrowId).setVisibility(View.GONE);
            }
            else {
                contentView.setVisibility((bSelected == true) ? View.VISIBLE : View.GONE);
                // A clickable view consumes its touch events, so taps inside the expanded panel do
                // not reach the row behind it.
                contentView.setClickable(true);
                view.findViewById(arrowId).setVisibility(View.VISIBLE);
            }
            // onClick reads the tag from item_main's parent, so item_main must be a direct child
            // of the row view that carries the tag.
            mainView.setOnClickListener(this);
            mainView.setSelected(bSelected);
            view.setTag(data);

            int text1Id = Utils.getViewId(activity, "text1");
            TextView tv = (TextView) mainView.findViewById(text1Id);
            if(!mIsLandscape) {
                tv.setSingleLine(true);
            }
            String temp = data.event.getTitle();
            // Turns the two-character sequence backslash followed by n in the title into a real
            // line break. The same is done for the detail title.
            temp = temp.replace("\\n", "\n");
            tv.setText(temp);
            int text2Id = Utils.getViewId(activity, "text2");
            TextView summaryTv = (TextView) mainView.findViewById(text2Id);

            setSummaryText(data.event, summaryTv);

            int badgeId = Utils.getViewId(activity, "badge");
            ImageView iv = (ImageView) mainView.findViewById(badgeId);
            // A null drawable, returned for an unknown badge, clears any badge left over from a
            // recycled view.
            iv.setImageDrawable(getBadgeImageDrawable(data.event));

            int imageId = Utils.getViewId(activity, "image");
            iv = (ImageView) mainView.findViewById(imageId);
            // The type's default thumbnail is set first as a placeholder, so a recycled view never
            // shows the previous row's picture while a download runs.
            iv.setImageDrawable(getDefaultImageDrawable(data.event));
            // The tag holds the position as an Integer. loadImage applies a downloaded bitmap only
            // if this tag still equals the position it was called with, so a view recycled to
            // another row keeps that row's image.
            iv.setTag(data.pos);

            String url = data.event.getThumbnailImageUrl();
            if(url != null) {
                // The cache key is only the last path segment of the URL, so two URLs that end in
                // the same file name share one cached file.
                if(!isExistImage(getImageName(url))) {
                    // load from server
                    loadImage(iv, url, data.pos);
                } else {
                    // load from file
                    String fileName = getImageName(url);
                    Bitmap bitmap = getImage(fileName);
                    iv.setImageBitmap(bitmap);
                }
            }

            // The mark flags an unclaimed reward. A quest counts when it is complete but its
            // reward is not; a winners event counts whenever isRewardComplete is false. Both the
            // type and an instanceof check must match before the cast.
            boolean bShowMark = false;
            if (data.event.getType() == Event.EventType.QUEST && data.event instanceof QuestEvent) {
                QuestEvent qEvent = (QuestEvent) data.event;
                Quest q = qEvent.getQuest();
                if (q != null) {
                    bShowMark = (q.isQuestComplete() && q.isRewardComplete() == false);
                }
            } else if (data.event.getType() == Event.EventType.WINNERS && data.event instanceof WinnersEvent) {
                WinnersEvent wEvent = (WinnersEvent) data.event;
                bShowMark = (wEvent.isRewardComplete() == false);
            }

            int drawableId = Utils.getDrawableId(activity, "list_thumbnail_badge_exclamationmark");
            // The mark sits in the right-hand compound drawable slot of the title; 0 removes it
            // from a recycled view.
            tv.setCompoundDrawablesWithIntrinsicBounds(0, 0, bShowMark ? drawableId : 0, 0);

            // All three branches draw the same detail. They differ only in that the first
            // landscape bind fetches the detail first, and each clears its own one-time flag.
            if (bSelected) {
                if (mFirstAction) {// Landscape only
                    // The callback checks mSelectedData == data again because another row may be
                    // selected before the response arrives. On an error nothing is drawn.
                    data.event.requestDetail(false, new Event.EventDetailCallback() {
                        @Override
                        public void onResponse(Error error, Event detailEvent) {
                            if(error == null && mSelectedData == data) {
                                setContentDetailData(mSelectedData.event, mIsLandscape ? mContentArea : contentView);
                            }
                        }
                    });
                    // Cleared at once rather than in the callback, so later binds draw from
                    // whatever data the event holds without a new request.
                    mFirstAction = false;
                } else if (mForceUpdate) {
                    setContentDetailData(mSelectedData.event, mIsLandscape ? mContentArea : contentView);
                    mForceUpdate = false;
                } else {
                    setContentDetailData(mSelectedData.event, mIsLandscape ? mContentArea : contentView);
                }
            }

            return view;
        }

        /**
         * Handles taps on item_main. A tap on the selected row collapses it in portrait, leaving
         * nothing selected, and does nothing in landscape. A tap on another row deselects the
         * previous one if its view is on screen, selects the new row, reports a NEW event as read,
         * and requests its detail through setSelect. It then scrolls the list so the row reaches
         * the top in portrait, or resets the content panel to the top in landscape.
         */
        @Override
        public void onClick(View v) {
            final View parent = (View) v.getParent();
            Object obj = parent.getTag();
            // A null tag means the parent is not a bound row view, for example the header.
            if(obj == null) return;
            final ListData data = (ListData) obj;
            ListData prev = mSelectedData;
            if(prev != null) {
                // Identity comparison between the selected wrapper and the tapped row's wrapper.
                if(prev == obj) {
                    if(!mIsLandscape) {
                        final View selected = findView(prev);
                        if (selected != null) {
                            setSelect(selected, false);
                        }
                        mSelectedData = null;
                    }
                    return;
                }
                final View selected = findView(prev);
                if (selected != null) {
                    setSelect(selected, false);
                }
            }
            mSelectedData = data;

            // getBadge must not return null. For NEW events, getEventId must hold a decimal
            // integer, because Integer.parseInt throws otherwise.
            if (mSelectedData.event.getBadge().equals(("NEW"))) {
                EventCalendarController.requestReadEvent(Integer.parseInt(mSelectedData.event.getEventId()));
            }

            setSelect(parent, true);
            if(!mIsLandscape) {
                // The scroll runs 100 ms later, after pending layout has had a chance to run. It
                // moves by the row's offset below the top padding over 200 ms; for example, a row
                // at top 340 with padding 20 scrolls by 320.
                mListView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Skips the scroll if another row was selected during the delay.
                        if (mSelectedData == data) {
                            final View selected = findView(mSelectedData);
                            if (selected != null) {
                                mListView.smoothScrollBy(selected.getTop() - mListView.getPaddingTop(), 200);
                            }
                        }
                    }
                }, 100);
            }
            else {
                // scroll the content area back to the top
                if(mContentArea != null) {
                    // Delayed by the same 100 ms so the reset happens after the new detail is laid
                    // out.
                    mContentArea.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            mContentArea.scrollTo(0, 0);
                        }
                    }, 100);
                }
            }
        }

        @Override
        public void notifyDataSetChanged() {
            // In portrait the next bind of the selected row redraws its detail; in landscape the
            // flag stays false.
            mForceUpdate = mIsLandscape == false;
            super.notifyDataSetChanged();
        }

        /**
         * Searches only the child views currently attached to the list, so it returns null for
         * rows scrolled off screen. The header view is skipped because its tag is not a ListData.
         */
        private View findView(final ListData data) {
            final int count = mListView.getChildCount();
            View ret = null;

            for(int i = 0; i < count; ++i) {
                final View child = mListView.getChildAt(i);
                final Object obj = child.getTag();
                if(obj instanceof ListData) {
                    if(data == obj) { // 완전 동일 MEM 만 비교.
                        ret = child;
                        break;
                    }
                }
            }

            return ret;
        }

        /**
         * Applies selection to a row view. Selecting collapses the inline panel and asks the event
         * for its detail. The panel opens only when the response arrives and the row is still
         * selected. Deselecting calls onClose on the row's event. Returns true only for a bound
         * row with bSelected true; onClick does not use the result.
         */
        private boolean setSelect(final View parent, final boolean bSelected) {
            boolean bSuccess = false;
            Object obj = parent.getTag();
            if(obj instanceof ListData) {
                final ListData data = (ListData) obj;
                int itemMainId = Utils.getViewId(activity, "item_main");
                parent.findViewById(itemMainId).setSelected(bSelected);
                if(!mIsLandscape) {
                    int itemContentId = Utils.getViewId(activity, "item_content");
                    // Hidden even when selecting; the detail callback reopens it once the data has
                    // arrived.
                    parent.findViewById(itemContentId).setVisibility(View.GONE);
                }
                if(bSelected) {
                    data.event.requestDetail(true, new Event.EventDetailCallback() {
                        @Override
                        public void onResponse(Error error, Event detailEvent) {
                            if (error == null) {
                                final boolean bOpen = mSelectedData == data;
                                // The row is looked up again because the view passed in may have
                                // been recycled or scrolled away while the request was pending; a
                                // null result draws nothing.
                                final View selected = findView(data);

                                if(null != selected) {
                                    int itemContentId = Utils.getViewId(activity, "item_content");
                                    if(!mIsLandscape) {
                                        selected.findViewById(itemContentId).setVisibility(bOpen ? View.VISIBLE : View.GONE);
                                    }

                                    if(bOpen) {
                                        // Drawn into the row's own item_content in portrait or the
                                        // shared panel in landscape.
                                        setContentDetailData(mSelectedData.event, mIsLandscape ? mContentArea : selected.findViewById(itemContentId));
                                    }
                                }
                            }
                        }
                    });
                } else {
                    if(data != null)
                        data.event.onClose();
                }
                bSuccess = bSelected;
            }
            return bSuccess;
        }

        private Drawable getBadgeImageDrawable(Event event) {
            int id = getBadgeImageId(event);
            return (id > 0) ? getContext().getResources().getDrawable(id) : null;
        }

        /**
         * Maps the badge strings HOT, NEW and END to their drawables. Any other value gives 0,
         * which getBadgeImageDrawable turns into null. getBadge must not return null.
         */
        private int getBadgeImageId(Event event) {
            int id = 0;
            int drawableId = 0;
            if (event.getBadge().equals(("HOT"))) {
                drawableId = Utils.getDrawableId(activity, "list_thumbnail_badge_hot");
                id = drawableId;
            }
            else if (event.getBadge().equals(("NEW"))) {
                drawableId = Utils.getDrawableId(activity, "list_thumbnail_badge_new");
                id = drawableId;
            }
            else if (event.getBadge().equals(("END"))) {
                drawableId = Utils.getDrawableId(activity, "list_thumbnail_badge_end");
                id = drawableId;
            }
            return id;
        }

        private Drawable getDefaultImageDrawable(Event event) {
            int id = getDefaultImageId(event);
            return (id > 0) ? getContext().getResources().getDrawable(id) : null;
        }

        /**
         * WINNERS, QUEST and NOTICE each have their own placeholder; every other type gets
         * list_thumbnail_other, so this always returns a drawable id.
         */
        private int getDefaultImageId(Event event) {
            int id = 0;
            int drawableId = 0;
            if (event.getType() == Event.EventType.WINNERS) {
                drawableId = Utils.getDrawableId(activity, "list_thumbnail_win");
                id = drawableId;
            }
            else if (event.getType() == Event.EventType.QUEST) {
                drawableId = Utils.getDrawableId(activity, "list_thumbnail_quest");
                id = drawableId;
            }
            else if (event.getType() == Event.EventType.NOTICE) {
                drawableId = Utils.getDrawableId(activity, "list_thumbnail_notice");
                id = drawableId;
            }
            else {
                drawableId = Utils.getDrawableId(activity, "list_thumbnail_other");
                id = drawableId;
            }
            return id;
        }

        /**
         * Parses timestamps made of a date, a T, a time with milliseconds and a literal Z. The
         * quoted Z is matched as a plain character and sets no zone. Without setTimeZone the
         * formatter uses the device zone, so true reads the time as device-local and false reads
         * it in the zone named by Util.getTimeZone. Text that cannot be parsed prints a stack
         * trace and yields 0.
         */
        private long getEventDate(String eventDate, boolean isUserTimeZone) {
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
            if(!isUserTimeZone) {
                formatter.setTimeZone(TimeZone.getTimeZone(Util.getTimeZone()));
            }
            Date date = null;
            try {
                date = formatter.parse(eventDate);
            } catch (ParseException e) {
                e.printStackTrace();
            }
            return (date != null) ? date.getTime() : 0;
        }

        /**
         * Chooses one of three summaries from the start and end times. An ended event shows
         * closedTitle or event_popup_ended. An event not yet started shows a countdown to its
         * start with a watch icon. A running event shows endDateText, or else a countdown to its
         * end with a watch icon. If either date is null or empty, the text is set to null. The
         * icon is cleared first because the TextView may be reused.
         */
        private void setSummaryText(Event event, TextView tv) {
            String txt = null;

            tv.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
            Resources res = getContext().getResources();
            int eventcalendarListItemWatchId = Utils.getDrawableId(activity, "eventcalendar_list_item_watch");
            Drawable watch = res.getDrawable(eventcalendarListItemWatchId);
            if(event.getEventStartDate() != null && event.getEventEndDate() != null &&
                    !event.getEventStartDate().isEmpty() && !event.getEventEndDate().isEmpty()) {
                long eventSt = getEventDate(event.getEventStartDate(), event.getUseUserTimeZone());
                long eventEd = getEventDate(event.getEventEndDate(), event.getUseUserTimeZone());
                long currentTimeMillis = Utils.getCurrentTimeMillis();

                // A date that failed to parse is 0. A bad end date therefore reads as ended, and a
                // bad start date never reads as not yet started.
                if(currentTimeMillis > eventEd){
                    if (!TextUtils.isEmpty(event.getClosedTitle())) {
                        txt = event.getClosedTitle();
                    } else {
                        int eventPopupEndedId = Utils.getStringId(activity, "event_popup_ended");
                        txt = res.getString(eventPopupEndedId);
                    }
                } else if(eventSt > currentTimeMillis) {
                    final long REMAIN_TIME_MILLIS = eventSt - currentTimeMillis;
                    // 86400000 ms is one day. Over a day, the text shows days and leftover hours;
                    // for example, 183600000 ms is 2 days (183600000 / 86400000) and 3 hours (a
                    // remainder of 10800000 / 3600000). Exactly one day falls to the next branch.
                    if(REMAIN_TIME_MILLIS > 86400000) {
                        int days = (int) (REMAIN_TIME_MILLIS / 86400000);
                        int hours = (int) ((REMAIN_TIME_MILLIS % 86400000) / 3600000);
                        int eventPopupStartDayId = Utils.getStringId(activity, "event_popup_start_day");
                        // The string resource must take two integers in the order days, hours;
                        // Locale.US keeps the digits ASCII.
                        txt = String.format(Locale.US, res.getString(eventPopupStartDayId), days, hours);
                    } else {
                        // A day or less shows hours and minutes. For example, 5400000 ms is 1 hour
                        // (5400000 / 3600000, truncated) and 30 minutes (90 minutes mod 60).
                        // Exactly one day shows 24 hours and 0 minutes.
                        int hours = (int) (REMAIN_TIME_MILLIS / 60 / 60 / 1000);
                        int minutes = (int) ((REMAIN_TIME_MILLIS / 60 / 1000) % 60);
                        int eventPopupStartHourId = Utils.getStringId(activity, "event_popup_start_hour");
                        txt = String.format(Locale.US, res.getString(eventPopupStartHourId), hours, minutes);
                    }
                    tv.setCompoundDrawablesWithIntrinsicBounds(watch, null, null, null);
                } else {
                    // A running event with endDateText shows that text and no watch icon.
                    String endDateText = event.getEndDateText();
                    if (!TextUtils.isEmpty(endDateText)) {
                        txt = endDateText;
                    } else {
                        // Same arithmetic, counted toward the end. At the exact end instant the
                        // event still counts as running and shows 0 hours and 0 minutes.
                        final long REMAIN_TIME_MILLIS = eventEd - currentTimeMillis;
                        if (REMAIN_TIME_MILLIS > 86400000) {
                            int days = (int) (REMAIN_TIME_MILLIS / 86400000);
                            int hours = (int) ((REMAIN_TIME_MILLIS % 86400000) / 3600000);
                            int eventPopupRemainDayId = Utils.getStringId(activity, "event_popup_remain_day");
                            txt = String.format(Locale.US, res.getString(eventPopupRemainDayId), days, hours);
                        } else {
                            int hours = (int) (REMAIN_TIME_MILLIS / 60 / 60 / 1000);
                            int minutes = (int) ((REMAIN_TIME_MILLIS / 60 / 1000) % 60);
                            int eventPopupRemainHourId = Utils.getStringId(activity, "event_popup_remain_hour");
                            txt = String.format(Locale.US, res.getString(eventPopupRemainHourId), hours, minutes);
                        }
                        tv.setCompoundDrawablesWithIntrinsicBounds(watch, null, null, null);
                    }
                }
            }
            tv.setText(txt);
        }

        /**
         * Started from the application context, which has no task of its own, so the intent
         * carries FLAG_ACTIVITY_NEW_TASK.
         */
        private void sendDeepLink(Uri uri) {
            Intent intent = new Intent();
            // This action string has the same value as Intent.ACTION_VIEW, which the URL button
            // uses.
            intent.setAction("android.intent.action.VIEW");
            intent.setData(uri);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            Context appContext = activity.getApplicationContext();
            appContext.startActivity(intent);
        }

        /**
         * Fills a detail panel, either mContentArea or a row's item_content, from the event. It
         * sets the title, the summary, an image or text body, an optional link button and, for
         * quest and winners events, a rebuilt list of reward rows with claim buttons. Every branch
         * sets visibility and clears old content, because the same panel is reused for different
         * events.
         */
        private void setContentDetailData(final Event event, View v) {
            Resources resources = getContext().getResources();
            String temp = event.getTitle();
            temp = temp.replace("\\n", "\n");
            int contentTitleId = Utils.getViewId(activity, "content_title");
            TextView tv = (TextView) v.findViewById(contentTitleId);
            tv.setText(temp);

            int contentSummaryId = Utils.getViewId(activity, "content_summary");
            tv = (TextView) v.findViewById(contentSummaryId);
            tv.setEnabled(false); // 이벤트 차단
            setSummaryText(event, tv);

            int contentTextId = Utils.getViewId(activity, "content_text");
            TextView contentTextView = (TextView) v.findViewById(contentTextId);
            int contentImageId = Utils.getViewId(activity, "content_image");
            ImageView contentImageView = (ImageView) v.findViewById(contentImageId);
            if (event.getContentType() == Event.ContentType.IMAGE) {
                contentTextView.setVisibility(View.GONE);
                contentImageView.setVisibility(View.VISIBLE);
                // The old image and text are cleared before loading, so the previous event's
                // content does not stay visible while a download runs.
                contentImageView.setImageDrawable(null);
                contentTextView.setText(null);

                String url = event.getContentImageUrl();
                // getContentImageUrl must not return null for IMAGE content, because getImageName
                // splits it. The id -1 makes loadImage apply the bitmap without checking the tag.
                if(!isExistImage(getImageName(url))) {
                    loadImage(contentImageView, url, -1);
                } else {
                    contentImageView.setImageBitmap(getImage(getImageName(url)));
                }
            } else {
                contentTextView.setVisibility(View.VISIBLE);
                contentImageView.setVisibility(View.GONE);
                contentImageView.setImageDrawable(null);

                contentTextView.setText(event.getContent());
            }

            int contentButtonId = Utils.getViewId(activity, "content_button");
            Button btn1 = (Button) v.findViewById(contentButtonId);
            if (event.getButtonType() != Event.ButtonType.NONE) {
                btn1.setText(event.getButtonText());
                btn1.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // onLink runs on every tap before the action for the button type.
                        event.onLink();
                        if (event.getButtonType() == Event.ButtonType.URL) {
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(event.getButtonTargetLink()));
                            getContext().startActivity(intent);
                        } else if (event.getButtonType() == Event.ButtonType.DEEPLINK) {
                            // A deep link is sent only when the target is non-empty; an empty
                            // target leaves only the onLink call.
                            if (!TextUtils.isEmpty(event.getButtonTargetLink()))
                                sendDeepLink(Uri.parse(event.getButtonTargetLink()));
                        } else if (event.getButtonType() == Event.ButtonType.GAME_START) {
                            // For GAME_START the button's target link is passed as the game code,
                            // together with the session's gameInfoUrl.
                            SessionImpl session = SessionImpl.getInstance();
                            String gameInfoUrl = session.getUrl("gameInfoUrl");
                            String gameCode = event.getButtonTargetLink();
                            DialogUtility.showRunorInstallGame(activity, gameInfoUrl, gameCode, 0, new Runnable() {
                                @Override
                                public void run() {
                                }
                            });
                        }
                    }
                });
                btn1.setVisibility(View.VISIBLE);
            } else
                btn1.setVisibility(View.GONE);

            Event.EventType type = event.getType();
            // The reward area applies only to quest and winners events; other types hide both the
            // reward rows and the claim-all button.
            boolean bItemVisible = (type == Event.EventType.QUEST | type == Event.EventType.WINNERS);

            int rewardLayoutId = Utils.getViewId(activity, "reward_layout");
            final LinearLayout rewardLayout = (LinearLayout) v.findViewById(rewardLayoutId);
            // Old reward rows are removed so that drawing the panel again does not duplicate them.
            rewardLayout.removeAllViews();
            int rewardButtonId = Utils.getViewId(activity, "reward_button");
            final Button rewardBtn = (Button) v.findViewById(rewardButtonId);
            rewardLayout.setVisibility(bItemVisible ? View.VISIBLE : View.GONE);
            rewardBtn.setVisibility(bItemVisible ? View.VISIBLE : View.GONE);
            if (bItemVisible) {
                if (type == Event.EventType.QUEST && event instanceof QuestEvent) {
                    QuestEvent qEvent = (QuestEvent) event;
                    Quest quest = qEvent.getQuest();
                    if (quest != null) {
                        List<QuestTask> questTasks = quest.getQuestTaskList();
                        List<Reward> rewards = quest.getRewardList();
                        // Tasks and rewards are paired by index, so rows are built only when both
                        // lists are non-null, non-empty and the same length. Otherwise no rows
                        // appear, but the claim-all rule below still applies.
                        if (questTasks != null && rewards != null && questTasks.size() > 0 && questTasks.size() == rewards.size()) {
                            int size = questTasks.size();
                            for (int i = 0; i < size; ++i) {
                                int eventcalendarPopupContentItemId = Utils.getLayoutId(activity, "eventcalendar_popup_content_item");
                                final View contentItem = mLayoutInflater.inflate(eventcalendarPopupContentItemId, rewardLayout, false);
                                final QuestTask questTask = questTasks.get(i);
                                final Reward reward = rewards.get(i);
                                int titleQuestId = Utils.getViewId(activity, "title_quest");
                                ((TextView) contentItem.findViewById(titleQuestId)).setText(
                                        questTask.getTitle() + " (" + questTask.getCurrentCount() + "/" + questTask.getCompleteCount() + ")");
                                int titleRewardId = Utils.getViewId(activity, "title_reward");
                                ((TextView) contentItem.findViewById(titleRewardId)).setText(reward.getTitle());
                                int btnTakeitId = Utils.getViewId(activity, "btn_takeit");
                                final Button takeItButton = (Button) contentItem.findViewById(btnTakeitId);
                                int btnReceivedId = Utils.getViewId(activity, "btn_received");
                                final Button takenButton = (Button) contentItem.findViewById(btnReceivedId);
                                // There are three states. A completed, unclaimed task gets an
                                // enabled claim button; a completed, received one gets a disabled
                                // received button; an incomplete one gets a disabled claim button.
                                // INVISIBLE keeps both buttons' space so the rows line up.
                                if (questTask.isComplete() && reward.isReceived() == false) {
                                    takeItButton.setVisibility(View.VISIBLE);
                                    takenButton.setVisibility(View.INVISIBLE);
                                    takeItButton.setEnabled(true);
                                    int eventPopupClaimId = Utils.getStringId(activity, "event_popup_claim");
                                    takeItButton.setText(resources.getString(eventPopupClaimId));

                                    takeItButton.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            List<String> codeList = new ArrayList<String>();
                                            codeList.add(reward.getCode());
                                            // Sends only this reward's code. The response is not
                                            // used, so the row keeps its claim button until the
                                            // panel is drawn again.
                                            event.requestReward(codeList, new Event.OnRewardCallback() {
                                                @Override
                                                public void onResponse(Error error) {
                                                    // do nothing
                                                }
                                            });
                                        }
                                    });
                                } else if (questTask.isComplete() && reward.isReceived() == true) {
                                    takeItButton.setVisibility(View.INVISIBLE);
                                    takenButton.setVisibility(View.VISIBLE);
                                    takenButton.setEnabled(false);
                                    int eventPopupRewardId = Utils.getStringId(activity, "event_popup_reward");
                                    takenButton.setText(resources.getString(eventPopupRewardId));
                                } else {
                                    takeItButton.setVisibility(View.VISIBLE);
                                    takenButton.setVisibility(View.INVISIBLE);
                                    takeItButton.setEnabled(false);
                                    int eventPopupClaimId = Utils.getStringId(activity, "event_popup_claim");
                                    takeItButton.setText(resources.getString(eventPopupClaimId));
                                }

                                rewardLayout.addView(contentItem);
                                // The reward image is loaded with id -1, so the row's image view
                                // is filled without a tag check.
                                String rewardUrl = reward.getThumbnailImageUrl();
                                if(rewardUrl != null) {
                                    int imageId = Utils.getViewId(activity, "image");
                                    if(!isExistImage(getImageName(rewardUrl))) {
                                        ImageView iv = (ImageView) contentItem.findViewById(imageId);
                                        loadImage(iv, rewardUrl, -1);
                                    } else {
                                            ((ImageView) contentItem.findViewById(imageId)).setImageBitmap(
                                                    getImage(getImageName(rewardUrl)));
                                    }
                                }
                            }
                        }
                        // Claim-all appears only for quests with more than one task, and only
                        // while the quest is not both complete and fully rewarded.
                        if (questTasks != null && questTasks.size() > 1) {
                            rewardBtn.setVisibility(quest.isQuestComplete() && quest.isRewardComplete() ? View.GONE : View.VISIBLE);
                        } else {
                            rewardBtn.setVisibility(View.GONE);
                        }
                    } else {
                        rewardBtn.setVisibility(View.GONE);
                    }
                } else if(type == Event.EventType.WINNERS && event instanceof WinnersEvent) {
                    // Each winners reward gets a row with the quest title hidden. There are only
                    // two states: claimable or already received.
                    final WinnersEvent we = (WinnersEvent) event;
                    List<Reward> rewards = we.getRewardList();
                    if (rewards != null && rewards.size() > 0) {
                        for(final Reward reward : rewards) {
                            int eventcalendarPopupContentItemId = Utils.getLayoutId(activity, "eventcalendar_popup_content_item");
                            final View contentItem = mLayoutInflater.inflate(eventcalendarPopupContentItemId, rewardLayout, false);
                            int titleQuestId = Utils.getViewId(activity, "title_quest");
                            ((TextView) contentItem.findViewById(titleQuestId)).setVisibility(View.GONE);
                            int titleRewardId = Utils.getViewId(activity, "title_reward");
                            ((TextView) contentItem.findViewById(titleRewardId)).setText(reward.getTitle());
                            int btnTakeitId = Utils.getViewId(activity, "btn_takeit");
                            final Button takeItButton = (Button) contentItem.findViewById(btnTakeitId);
                            int btnReceivedId = Utils.getViewId(activity, "btn_received");
                            final Button takenButton = (Button) contentItem.findViewById(btnReceivedId);
                            if (reward.isReceived() == false) {
                                takeItButton.setVisibility(View.VISIBLE);
                                takenButton.setVisibility(View.INVISIBLE);
                                takeItButton.setEnabled(true);
                                int eventPopupClaimId = Utils.getStringId(activity, "event_popup_claim");
                                takeItButton.setText(resources.getString(eventPopupClaimId));

                                takeItButton.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        List<String> codeList = new ArrayList<String>();
                                        codeList.add(reward.getCode());
                                        event.requestReward(codeList, new Event.OnRewardCallback() {
                                            @Override
                                            public void onResponse(Error error) {
                                                // do nothing
                                            }
                                        });
                                    }
                                });
                            } else {
                                takeItButton.setVisibility(View.INVISIBLE);
                                takenButton.setVisibility(View.VISIBLE);
                                takenButton.setEnabled(false);
                                int eventPopupRewardId = Utils.getStringId(activity, "event_popup_reward");
                                takenButton.setText(resources.getString(eventPopupRewardId));
                            }

                            rewardLayout.addView(contentItem);
                            String rewardUrl = reward.getThumbnailImageUrl();
                            if(rewardUrl != null) {
                                int imageId = Utils.getViewId(activity, "image");
                                if(!isExistImage(getImageName(rewardUrl))) {
                                    ImageView iv = (ImageView) contentItem.findViewById(imageId);
                                    loadImage(iv, rewardUrl, -1);
                                } else {
                                    ((ImageView) contentItem.findViewById(imageId)).setImageBitmap(
                                            getImage(getImageName(rewardUrl)));
                                }
                            }
                        }
                    }
                    // Claim-all appears only when there is more than one reward, and only until
                    // isRewardComplete is true.
                    if (rewards != null && rewards.size() > 1) {
                        rewardBtn.setVisibility(we.isRewardComplete() ? View.GONE : View.VISIBLE);
                    } else {
                        rewardBtn.setVisibility(View.GONE);
                    }
                }
                // Set whenever the reward area is visible, even if the branch above hid the
                // button. It passes null instead of a code list, and on success only this button
                // is hidden; the reward rows stay as they are.
                int eventPopupClaimAllId = Utils.getStringId(activity, "event_popup_claim_all");
                rewardBtn.setText(resources.getString(eventPopupClaimAllId));
                rewardBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        event.requestReward(null, new Event.OnRewardCallback() {
                            @Override
                            public void onResponse(Error error) {
                                if(error == null) {
                                    rewardBtn.setVisibility(View.GONE);
                                }
                            }
                        });
                    }
                });
            }
        }

        /**
         * Downloads a bitmap. On the main thread it shows the bitmap when id is -1 or the view's
         * tag still equals id, then caches it under the URL's last path segment. The cache write
         * happens even when the view has moved on, so a later bind reads the file instead of
         * downloading again. A null bitmap changes nothing.
         */
        private void loadImage(final ImageView targetView, final String url, final int id) {
            HttpAsyncTask task = new HttpAsyncTask(url, "GET");
            task.executeBitmap(new HttpAsyncTask.HttpAsyncTaskBitmapListener() {
                @Override
                public void onReceive(Result result, final Bitmap bitmap) {
                    // Posts to the main looper because views may only be changed on the UI thread,
                    // whichever thread the listener runs on.
                    Handler handler = new Handler(Looper.getMainLooper());
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if(bitmap != null) {
                                Object obj = targetView.getTag();
                                // id is autoboxed to an Integer, which equals the Integer tag set
                                // in getView only for the same position.
                                if (id == -1 || (obj != null && obj.equals(id)))
                                    targetView.setImageBitmap(bitmap);
                                saveBitmapToFile(bitmap, getImageName(url));
                            }
                        }
                    });
                }
            });
        }

        /**
         * Returns the text after the last slash; a path ending /img/a.png gives a.png. A URL with
         * no slash is returned whole. split drops a trailing empty piece, so a path ending /img/
         * gives img.
         */
        private String getImageName(String url){
            String[] arrUrl = url.split("/");
            String fileName = arrUrl[arrUrl.length -1];
            return fileName;
        }

        private boolean isExistImage(String fileName) {
            Context appContext = activity.getApplicationContext();
            // Cached files live in the app-private files directory under the bare file name.
            File file = new File(appContext.getFilesDir(), fileName);
            return file != null && file.exists();
        }

        private Bitmap getImage(String fileName) {
            Context appContext = activity.getApplicationContext();
            // Builds the same path as isExistImage, by string concatenation.
            String filePath = appContext.getFilesDir() + "/" + fileName;
            Bitmap bitMap = BitmapFactory.decodeFile(filePath);
            return bitMap;
        }

        /**
         * Does nothing if the file already exists. Otherwise it encodes the bitmap as PNG into
         * memory, creates the file, opens a stream and writes the bytes. PNG is lossless, so the
         * quality value 100 has no effect. Exceptions are only printed.
         */
        private void saveBitmapToFile(Bitmap bitmap, String fileName) {
            if(true != isExistImage(fileName)) {
                Context appContext = activity.getApplicationContext();
                File file = new File(appContext.getFilesDir(), fileName);

                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, bos);
                byte[] bitmapdata = bos.toByteArray();

                FileOutputStream fos = null;
                try {
                    file.createNewFile();

                    fos = new FileOutputStream(file);
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    if (fos != null) {
                        try {
                            fos.write(bitmapdata);
                            fos.flush();
                            fos.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
    }
}
