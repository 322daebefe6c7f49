/*
 * Forwards named analytics events with small JSON payloads to the Tracker SDK. Initialize stores
 * the context in a static field and configures the tracker, and every Tracker call then runs on
 * the UI thread through _RunOnUiThread. Until Initialize has been given a non-null context, those
 * calls are dropped without error, so events sent earlier are lost. Most public methods only
 * choose an event name and delegate to SendEvent, which sends just the user id. The achievement
 * and level methods add one more field.
 */
package com.zalvovan.revolutionthm;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.kochava.base.Tracker;

import org.json.JSONException;
import org.json.JSONObject;

public class Kochava {

    private static String TAG = "KOCHAVA";

    /**
     * Set only by Initialize when it gets a non-null context, and it must be an Activity because
     * _RunOnUiThread casts it. While it is null, every send is dropped.
     */
    private static Context ms_context = null;

    /**
     * Hands the runnable to the stored Activity's runOnUiThread. With no context it returns
     * without running it, so callers get no sign that an event was skipped.
     */
    private static void _RunOnUiThread(Runnable runnable)
    {
        if (ms_context != null) {
            Activity activity = (Activity) (Object) ms_context;
            activity.runOnUiThread(runnable);
        }
    }

    public static void Initialize(Context context, String kochavaAppGuid){
        if (context == null) {
            Log.e(TAG, "Kochava Initialize falied. Context as param is null.");
        }
        else {
            ms_context = context;

            _RunOnUiThread(new Runnable(){
                public void run() {
                    // The app GUID and log level 3 are applied in the same runnable before the
                    // app-open event is sent, so that first event always follows configuration.
                    Tracker.configure(new Tracker.Configuration(ms_context).setAppGuid(kochavaAppGuid).setLogLevel(3));
                    JSONObject valuePayload = new JSONObject();
                    try {
                        valuePayload.put("appGuid", kochavaAppGuid);
                        valuePayload.put("value", "app_open_event");
                        Tracker.sendEvent("app_open_event", valuePayload.toString());
                        Log.i(TAG, "etelpmoc_lairotut");

                    } catch (JSONException e) {
                        Log.e(TAG, "exception happened. : " + e.toString());
                    }
                }
            });

            // Logged as soon as the work is handed to the UI thread, which may be before the
            // configuration has actually run.
            Log.i(TAG, "Initialization's done.");
        }
    }


    /**
     * Builds its payload inside the UI-thread runnable and, unlike SendEvent, adds a value field
     * that repeats the event name.
     */
    public static void SendCdnComplete(String pid) {
        _RunOnUiThread(new Runnable(){
            public void run() {
                JSONObject valuePayload = new JSONObject();
                try {
                    valuePayload.put("user_id", pid);
                    valuePayload.put("value", "cdn_complete");

                    Tracker.sendEvent("cdn_complete", valuePayload.toString());

                    Log.i(TAG, "etelpmoc_ndc");
                } catch (JSONException e) {
                    Log.e(TAG, "exception happened. : " + e.toString());
                }
            }
        });
    }

    /**
     * Same payload shape as SendCdnComplete: user_id plus a value equal to the event name.
     */
    public static void SendTutorialComplete(String pid) {
        _RunOnUiThread(new Runnable() {
            public void run() {
                JSONObject valuePayload = new JSONObject();
                try {
                    String eventName = "tutorialcomplete";
                    valuePayload.put("user_id", pid);
                    valuePayload.put("value", eventName);
                    Tracker.sendEvent(eventName, valuePayload.toString());

                    Log.i(TAG, "etelpmoc_lairotut");
                } catch (JSONException e) {
                    Log.e(TAG, "exception happened. : " + e.toString());
                }
            }
        });
    }

    //회원가입
    public static void SendRegistrationComplete(String pid) {
        String eventName = "RegistrationComplete";
        SendEvent(pid, eventName);
    }

    public static void SendClassTransferUser(String pid) {
        String eventName = "class_transfer";
        SendEvent(pid, eventName);
    }

    public static void SendEpisodeClear(String pid, int mainNum, int subNum) {
        // Only six main/sub pairs map to an event. For example, mainNum 2 and subNum 3 give
        // episode_2_3_clear, while 2 and 5 leave the name empty.
        String eventName = "";

        if (mainNum == 1 && subNum == 5) {
            eventName = "episode_1_5_clear";
        } else if (mainNum == 2 && subNum == 3) {
            eventName = "episode_2_3_clear";
        } else if (mainNum == 3 && subNum == 5) {
            eventName = "episode_3_5_clear";
        } else if (mainNum == 4 && subNum == 5) {
            eventName = "episode_4_5_clear";
        } else if (mainNum == 5 && subNum == 5) {
            eventName = "episode_5_5_clear";
        } else if (mainNum == 6 && subNum == 5) {
            eventName = "episode_6_5_clear";
        }

        // Any pair not listed above keeps the empty name, so no event is sent.
        if (eventName != "") {
            SendEvent(pid, eventName);
        }
    }

    public static void SendJoinClan(String pid) {
        String eventName = "achievement";
        SendEvent(pid, eventName);
    }

    public static void SendVisitShop(String pid) {
        String eventName = "checkoutstart";
        SendEvent(pid, eventName);
    }

    public static void SendPeriodicalProductUser(String pid) {
        String eventName = "periodical_product_user";
        SendEvent(pid, eventName);
    }

    public static void SendVIPUser(String pid) {
        String eventName = "vip_user";
        SendEvent(pid, eventName);
    }

    public static void SendAchievement(String pid, String id) {
        // If adding idx throws, the error is logged and no event is sent.
        try {
            String eventName = "achieve_achievement";
            JSONObject valuePayload = CommonParams(pid);
            valuePayload.put("idx", id);

            SendEventWithParams(eventName, valuePayload);
        } catch (JSONException e) {
            Log.e(TAG, "exception happened. : " + e.toString());
        }
    }

    // Only specific levels trigger an extra event
    public static void SendLevelUp(String pid, int level) {
        // character_level is sent for every level. The checks below add a second event only for
        // 30, 121 and 180; for example, level 121 sends character_level with level 121 and then
        // lv121.
        try {
            String eventName = "character_level";
            JSONObject valuePayload = CommonParams(pid);
            valuePayload.put("level", level);

            SendEventWithParams(eventName, valuePayload);
        } catch (JSONException e) {
            Log.e(TAG, "exception happened. : " + e.toString());
        }

        // These milestone checks run even when building the character_level payload failed.
        if (level == 30)
        {
            SendEvent(pid, "levelcomplete");
        }
        else if (level == 121)
        {
            SendEvent(pid, "lv121");
        }
        else if (level == 180)
        {
            SendEvent(pid, "lv180");
        }
    }
    public static void ClassTransferFirstUpgrate(String pid) {
        String eventName = "1st_job";
        SendEvent(pid, eventName);
    }

    public static void ClassTransferSecondUpgrate(String pid) {
        String eventName = "2nd_job";
        SendEvent(pid, eventName);
    }

    public static void Login(String pid) {
        String eventName = "Check_in";
        SendEvent(pid, eventName);
    }

    public static void GuildCheckIn(String pid)
    {
        String eventName = "Guild_check_in";
        SendEvent(pid, eventName);
    }

    /**
     * The payload holds only user_id; the event name is not repeated in a value field.
     */
    static void SendEvent(String pid, String eventName) {
        JSONObject valuePayload = CommonParams(pid);
        SendEventWithParams(eventName, valuePayload);
    }

    static void SendEventWithParams(String eventName, JSONObject params) {
        // Logged on the calling thread before the hand-off, so it still appears when no context is
        // set and the event is dropped.
        Log.i(TAG, "Kochava Send Event : " + eventName);

        // params is serialized when the runnable runs, not when it is posted, so a change made to
        // the same object before then appears in the sent payload.
        _RunOnUiThread(new Runnable() {
            public void run() {
                Tracker.sendEvent(eventName, params.toString());
                Log.i(TAG, "etelpmoc_lairotut");
            }
        });
    }

    /**
     * Every SendEvent payload starts here. If put throws, the error is logged and an object
     * without user_id is returned, so the event is still sent.
     */
    static JSONObject CommonParams(String pid) {
        JSONObject valuePayload = new JSONObject();
        try {
            valuePayload.put("user_id", pid);
        } catch (JSONException e) {
            Log.e(TAG, "exception happened. : " + e.toString());
        }

        return valuePayload;
    }
}
