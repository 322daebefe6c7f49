/*
 * Runs an event calendar as a single shared plug-in: it asks EventCalendarController for the event
 * list and shows it in a full-screen translucent dialog on the host activity. The uiViewListener
 * field also marks a show as in progress. It is set when a show starts and cleared on failure, on
 * dismissal, on close and on destroy, so a second show while it is set fails at once. Host
 * lifecycle calls reach the dialog only while it exists. On session creation a stored version
 * string is compared with the plug-in's own, and a new-version log is sent once per change.
 */
package com.zalvovan.uiview;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.support.annotation.Nullable;

import com.zalvovan.Log;
import com.zalvovan.Result;
import com.zalvovan.UIView;
import com.zalvovan.core.ActivityManager;
import com.zalvovan.core.ConfigurationImpl;
import com.zalvovan.plugin.IUIView;
import com.zalvovan.uiview.eventcalendar.EventCalendarController;
import com.zalvovan.uiview.eventcalendar.EventCalendarDataManager;
import com.zalvovan.uiview.eventcalendar.EventCalendarDialog;
import com.zalvovan.uiview.eventcalendar.EventCalendarLogManager;
import com.zalvovan.uiview.eventcalendar.event.Event;

import java.util.List;

public class EventCalendar implements IUIView {
    private static final String VERSION = "1.0.1.4000";
    private static final String TAG = EventCalendar.class.getName();

    /**
     * Written by setLocation with the host-supplied location; the order argument is ignored.
     */
    public static int EVENT_CALENDAR = 0;

    private EventCalendarController eventCalendarController;
    private EventCalendarDialog eventCalendarDialog;

    private UIView.UIViewListener uiViewListener;

    /**
     * The holder class builds the single instance on the first getInstance call, and the JVM runs
     * that class initialisation once.
     */
    private EventCalendar() {
        android.util.Log.i(TAG, "[Plug-in Version] EventCalendar : " + VERSION);
        eventCalendarController = new EventCalendarController();
    }

    public static EventCalendar getInstance() {
        return EventCalendarHolder.instance;
    }

    private static class EventCalendarHolder {
        static final EventCalendar instance = new EventCalendar();
    }

    @Override
    public void setLocation(int location, int order) {
        EVENT_CALENDAR = location;
    }

    @Override
    public void show(int order, @Nullable UIView.UIViewListener listener) {
        // The activity may be null; showEventCalendar then reports onFailed instead of showing
        // anything.
        Activity activity = ActivityManager.getInstance().getActivity();
        showEventCalendar(activity, order, listener);
    }

    @Override
    public void close() {
        // Clearing the listener ends the in-progress state, so a later show is accepted again.
        if (eventCalendarDialog != null && eventCalendarDialog.isShowing()) {
            eventCalendarDialog.dismiss();
            uiViewListener = null;
        }
    }

    @Override
    public void onResume() {
        if (eventCalendarDialog != null && eventCalendarDialog.isShowing()) {
            eventCalendarDialog.onResume();
        }
    }

    @Override
    public void onPause() { }

    @Override
    public void onStop() { }

    @Override
    public void onDestroy() {
        // Unlike close, this dismisses even when the dialog is not showing, and it always releases
        // the in-progress state.
        if (eventCalendarDialog != null) {
            eventCalendarDialog.dismiss();
            uiViewListener = null;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration configuration) {
        if (eventCalendarDialog != null && eventCalendarDialog.isShowing()) {
            eventCalendarDialog.onConfigurationChanged();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {}

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {}

    @Override
    public void onCreatedSession() {
        Context context = ActivityManager.getInstance().getApplicationContext();
        // True only on the first session after the stored version differs from VERSION, so the log
        // goes out once per version change.
        boolean isNewVersion = isNewVersion(context);
        if (true == isNewVersion) {
            String name = "EventCalendar";
            String plugInVersion = VERSION;
            String gameCode = ConfigurationImpl.getInstance().getGameCode();
            EventCalendarLogManager.sendNewVersion(name, plugInVersion, gameCode);
        }
    }

    @Override
    public void onInitializedSession() { }

    @Override
    public void onSignedSession() { }

    @Override
    public void onUpdatedSession(int reason) { }

    /**
     * Reads the saved version and, when it differs, stores VERSION before returning true. For
     * example, a saved "1.0.0" gives true and stores VERSION, and the next call gives false.
     */
    boolean isNewVersion(Context context) {
        boolean isNewVersion = false;
        String savedVersion = EventCalendarDataManager.getVersion(context);
        String currentVersion = VERSION;
        if (!savedVersion.equals(currentVersion)) {
            EventCalendarDataManager.setVersion(context, currentVersion);
            isNewVersion = true;
        }
        return isNewVersion;
    }

    public interface EventCalendarCallback {
        void onResponse(Result result, List<Event> eventList);
    }

    public interface BadgeCountCallback {
        void onResponse(Result result, int count);
    }

    /**
     * The eventId argument is the show order and is not used. Only one show may be in progress; a
     * second call fails the new listener, not the current one.
     */
    private void showEventCalendar(final Activity activity, final int eventId, final UIView.UIViewListener uiViewListener) {
        // A missing activity fails the caller without touching the stored listener, so an ongoing
        // show is not affected.
        if (activity == null) {
            Log.e(TAG, "Activity is null");
            if (uiViewListener != null) {
                uiViewListener.onFailed();
                return;
            }
            return;
        }

        if (this.uiViewListener != null) {
            Log.e(TAG, "EventCalendar view is progress.");
            if (uiViewListener != null) {
                uiViewListener.onFailed();
            }
            return;
        }

        // Stored before the asynchronous request, so any show arriving while the request is
        // pending is rejected by the check above.
        this.uiViewListener = uiViewListener;

        eventCalendarController.requestEventCalendar(new EventCalendarCallback() {
            @Override
            public void onResponse(Result result, final List<Event> eventList) {
                if (result.isSuccess() == true) {
                    // The controller's callback thread is not assumed to be the main thread, so
                    // the dialog is built on the activity's UI thread.
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            int theme = android.R.style.Theme_Translucent_NoTitleBar_Fullscreen;
                            eventCalendarDialog = new EventCalendarDialog(activity, theme, eventList, EventCalendar.this.uiViewListener);
                            // Reports onClosed once and clears the listener, which is what lets
                            // the next show through after the user dismisses the dialog.
                            eventCalendarDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                @Override
                                public void onDismiss(DialogInterface dialog) {
                                    if (EventCalendar.this.uiViewListener != null) {
                                        EventCalendar.this.uiViewListener.onClosed();
                                        EventCalendar.this.uiViewListener = null;
                                    }
                                }
                            });

                            eventCalendarDialog.show();

                            // When show was called with a null listener nothing is stored, so the
                            // guard never blocks and no onOpened or impression log is sent.
                            if (EventCalendar.this.uiViewListener != null) {
                                EventCalendar.this.uiViewListener.onOpened();
                                EventCalendarLogManager.getInstance().sendEventCalendarImpressLog();
                            }
                        }
                    });
                } else {
                    // On failure the stored listener is told and then cleared; a null listener
                    // leaves nothing to clear.
                    if (EventCalendar.this.uiViewListener != null) {
                        EventCalendar.this.uiViewListener.onFailed();
                        EventCalendar.this.uiViewListener = null;
                    }
                }
            }
        });
    }

    private void showEventCalendar(final Activity activity, final List<Event> eventList) {
    }

    /**
     * Works without an open dialog or a stored listener: it logs the API call and hands the
     * callback straight to the controller.
     */
    public static void requestBadgeCount(BadgeCountCallback callback) {
        Log.APICalled("void EventCalendar.requestBadgeCount()", null);
        EventCalendarController.requestBageCount(callback);
    }
}
