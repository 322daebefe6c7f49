/*
 * Sends game analytics events to the Singular SDK. Initialize must run first: it stores the
 * context, which must be an Activity. On that activity's UI thread it configures the SDK with
 * deep-link handling and info logging, starts the SDK, and sends an app open event. Each Send
 * method builds a payload with user_id through buildPayload, adds its own fields, and passes it to
 * trackEvent, which logs the name and posts the SDK call to the UI thread. Until Initialize stores
 * a context, runOnUiThread2 drops the work, so events sent earlier are lost without notice.
 */
package com.zalvovan.revolutionthm;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.singular.sdk.Singular;
import com.singular.sdk.SingularConfig;
import com.singular.sdk.SingularLinkHandler;
import com.singular.sdk.SingularLinkParams;

import org.json.JSONException;
import org.json.JSONObject;

public class Singuler {
    private static String logTag = "SINGULAR";

    // Set debug flags
    public static int LOG_LEVEL_DEBUG = 3;
    /**
     * These numbers match android.util.Log's DEBUG 3, INFO 4 and ERROR 6; only INFO is passed to
     * the config.
     */
    public static int LOG_LEVEL_INFO = 4;
    public static int LOG_LEVEL_ERROR = 6;



    public static void Initialize(Context context, String app_guid, String api_key)
    {
        // A null context ends setup early and leaves the stored context null, so every later event
        // is dropped.
        if(context == null)
        {
            Log.e(logTag, "Singular Initialize falied. Context as param is null.");
            return;
        }

        // The context must be stored before posting, because runOnUiThread2 checks this field and
        // casts it to Activity; a context that is not an Activity throws ClassCastException there.
        Singuler.context = context;

        // The runnable runs later on the UI thread, so the SDK may not have started yet when
        // Initialize returns and logs completion.
        runOnUiThread2(new Runnable() {
            public void run() {

                SingularConfig config = new SingularConfig(app_guid,api_key);


                // The launching intent lets the SDK resolve a deep link the app was opened with;
                // each resolved link is passed to processDeeplink.
                config.withSingularLink(((Activity)Singuler.context).getIntent(), new SingularLinkHandler() {
                    @Override
                    public void onResolved(SingularLinkParams singularLinkParams) {
                        processDeeplink(singularLinkParams);
                    }
                });

                config.withLoggingEnabled();
                config.withLogLevel(LOG_LEVEL_INFO);

                // initialize SDK with config
                Singular.init(Singuler.context, config);


                // Unlike the Send events, the open event's payload holds appGuid instead of
                // user_id.
                JSONObject openObj = new JSONObject();
                try {
                    openObj.put("appGuid", app_guid);
                    Singular.eventJSON("app_open_event",openObj);
                }
                catch(JSONException ex)
                {
                    Log.e(logTag, "exception happened. : " + ex.toString());
                }
            }
        });

        Log.i(logTag, "Initialization's done.");
    }
    /**
     * Called from the link handler set up in Initialize once the SDK resolves a link; it only
     * writes a log line.
     */
    public static void processDeeplink(SingularLinkParams linkParam) {
        String deeplink = linkParam.getDeeplink(); // The deep link
        String passthrough = linkParam.getPassthrough(); // The passthrough param
        boolean isDeferred = linkParam.isDeferred(); // Is it Deferred deep link?

        Log.i(logTag, "processDeeplink");
    }

    /**
     * The event name sent is Check_in, which differs from the method name.
     */
    public static void SendLogin(String uid)
    {
        sendEvent(uid, "Check_in");
    }
    public static void SendTutorialComplete(String uid)
    {
        sendEvent(uid, "tutorial_complete");
    }
    public static void SendRegistrationComplete(String uid)
    {
        sendEvent(uid, "registration_complete");
    }
    /**
     * trackEvent sits inside the try, so a JSONException logs an error and sends nothing.
     */
    public static void SendAchievement(String uid, String idx)
    {
        try
        {
            JSONObject extraObj = buildPayload(uid);
            extraObj.put("idx", idx);

            trackEvent("achieve_achievement", extraObj);
        }
        catch(JSONException ex)
        {
            Log.e(logTag, "exception happened. : " + ex.toString());
        }
    }

    /**
     * price is stored as a JSON number and the other fields as strings; a NaN or infinite price
     * makes put throw JSONException, so the purchase event is skipped and an error is logged.
     */
    public static void SendPurchaseEvent(String uid, String product_id, double price, String currency_code, String order_id)
    {
        try
        {
            JSONObject extraObj = buildPayload(uid);
            extraObj.put("product_id", product_id);
            extraObj.put("price", price);
            extraObj.put("currency_code", currency_code);
            extraObj.put("order_id", order_id);


            trackEvent("purchase", extraObj);
        }
        catch(JSONException e)
        {
            Log.e(logTag, "exception happened. : " + e.toString());
        }
    }
    public static void SendADTrackingView(String uid, int level, String placement_name)
    {
        try
        {
            JSONObject extraObj = buildPayload(uid);
            extraObj.put("level", level);
            extraObj.put("placement_name", placement_name);


            trackEvent("ad_view", extraObj);
        }
        catch(JSONException ex)
        {
            Log.e(logTag, "exception happened. : " + ex.toString());
        }
    }
    public static void SendADTrackingReward(String uid, int level, String placement_name, String reward_name, int reward_amount)
    {
        try
        {
            JSONObject extraObj = buildPayload(uid);
            extraObj.put("level", level);
            extraObj.put("placement_name", placement_name);
            // The reward keys end in 1: reward_name1 and reward_amount1.
            extraObj.put("reward_name1", reward_name);
            extraObj.put("reward_amount1", reward_amount);


            trackEvent("ad_reward", extraObj);
        }
        catch(JSONException ex)
        {
            Log.e(logTag, "exception happened. : " + ex.toString());
        }
    }
    /**
     * Unlike the other ad methods, the event name comes from the caller, so this one method covers
     * many listener events that share these fields.
     */
    public static void SendADTrackingEventListener(String uid, String event_name, int level, String placement_name, String error_code, String error_description)
    {
        try
        {
            JSONObject extraObj = buildPayload(uid);
            extraObj.put("level", level);
            extraObj.put("placement_name", placement_name);
            extraObj.put("error_code", error_code);
            extraObj.put("error_description", error_description);


            trackEvent(event_name, extraObj);
        }
        catch(JSONException ex)
        {
            Log.e(logTag, "exception happened. : " + ex.toString());
        }
    }

    public static void SendCdnComplete(String uid)
    {
        sendEvent(uid, "cdn_complete");
    }

    /**
     * A shop visit is reported as checkout_initiated.
     */
    public static void SendVisitShop(String uid)
    {
        sendEvent(uid, "checkout_initiated");
    }
    /**
     * character_level is sent for every level, and a milestone also sends its lvN event; for
     * example, level 60 sends character_level and lv60, while level 61 sends only character_level.
     */
    public static void SendLevelUp(String uid, int level)
    {
        try
        {
            JSONObject extraObj = buildPayload(uid);
            extraObj.put("level", level);

            trackEvent("character_level", extraObj);
        }
        catch(JSONException ex)
        {
            Log.e(logTag, "exception happened. : " + ex.toString());
        }

        // Milestone levels also get their own event
        if(level == 30)
        {
            sendEvent(uid, "lv30");
        }
        else if(level == 60)
        {
            sendEvent(uid, "lv60");
        }
        else if(level == 100)
        {
            sendEvent(uid, "lv100");
        }
        else if(level == 121)
        {
            sendEvent(uid, "lv121");
        }
        else if(level == 180)
        {
            sendEvent(uid, "lv180");
        }
        else if(level == 200)
        {
            sendEvent(uid, "lv200");
        }
        else if(level == 220)
        {
            sendEvent(uid, "lv220");
        }
        else if(level == 240)
        {
            sendEvent(uid, "lv240");
        }
        else if(level == 260)
        {
            sendEvent(uid, "lv260");
        }
        else if(level == 300)
        {
            sendEvent(uid, "lv300");
        }
        else if(level == 320)
        {
            sendEvent(uid, "lv320");
        }
    }

    public static void SendBuyGoodsEvent001(String uid) {
        sendEvent(uid, "pack_event_001");
    }

    public static void SendBuyGoodsChall001(String uid){
        sendEvent(uid, "pack_chall_001");
    }

    // Only selected episode/stage combinations are tracked
    public static void SendEpisodeClear(String uid, int episode, int level)
    {
        // An empty name means the pair is not tracked; for example, episode 2 level 3 sends
        // episode_2_3_clear, while episode 2 level 5 sends nothing.
        String event_name = "";
        if(episode == 1 && level == 5)
            event_name = "episode_1_5_clear";
        else if(episode == 2 && level == 3)
            event_name = "episode_2_3_clear";
        else if(episode == 3 && level == 5)
            event_name = "episode_3_5_clear";
        else if(episode == 4 && level == 5)
            event_name = "episode_4_5_clear";
        else if(episode == 5 && level == 5)
            event_name = "episode_5_5_clear";

        else if(episode == 6 && level == 5)
            event_name = "episode_6_5_clear";
        if(event_name == "")
            return;

        sendEvent(uid, event_name);
    }

    public static void SendGuildCheckIn(String uid){
        sendEvent(uid, "Guild_check_in");
    }

    /**
     * Joining a clan is reported under the general event name achievement.
     */
    public static void SendJoinClan(String uid){
        sendEvent(uid, "achievement");
    }

    /**
     * Buying goods is reported as add_to_wishlist.
     */
    public static void SendBuyGoods1000(String uid){
        sendEvent(uid, "add_to_wishlist");
    }

    public static void SendPeriodicalProductUser(String uid){
        sendEvent(uid, "periodical_product_user");
    }

    public static void SendVIPUser(String uid){
        sendEvent(uid, "vip_user");
    }

    public static void SendClassTransferUser(String uid){
        sendEvent(uid, "class_transfer");
    }

    public static void SendClassTransferFirstUpgrade(String uid){
        sendEvent(uid, "1st_job");
    }

    public static void SendClassTransferSecondUpgrade(String uid){
        sendEvent(uid, "2nd_job");
    }

    ////
    // ### Common Function ###
    ////
    private static Context context = null;
    /**
     * Until Initialize stores a context, the runnable is dropped here without any log.
     */
    private static void runOnUiThread2(Runnable r) {
        if (context == null) return;
        ((Activity) context).runOnUiThread(r);
    }

    /**
     * Used for events with no extra fields, so the payload holds only user_id.
     */
    static void sendEvent(String uid, String eventName)
    {
        trackEvent(eventName, buildPayload(uid));
    }

    /**
     * The log line is written at once on the calling thread, but the SDK call runs later on the UI
     * thread and reads this same payload object, so callers must not change it after this call.
     */
    static void trackEvent(String eventName, JSONObject payload)
    {
        Log.i(logTag, "### Singular Send Event : " + eventName);
        runOnUiThread2(new Runnable()
        {
            @Override
            public void run()
            {
                Singular.eventJSON(eventName, payload);
            }
        });
    }

    /**
     * A null uid adds no user_id key, because JSONObject.put with a null value removes the key; if
     * put fails, an empty object is returned and the event still goes out.
     */
    static JSONObject buildPayload(String uid)
    {

        JSONObject extraObj = new JSONObject();
        try
        {
            extraObj.put("user_id", uid);
        }
        catch (JSONException ex)
        {
            Log.e(logTag, "exception happened. : " + ex.toString());
        }

        return extraObj;
    }
}
