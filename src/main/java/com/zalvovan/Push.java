/*
 * Wraps the PushImpl singleton behind static calls that send pushes to players, read and write
 * account-level and per-server push permissions, toggle local push use per notification ID, and
 * schedule or cancel local notifications. Each asynchronous method logs its parameters, fetches
 * the current Activity from ActivityManager, and runs its argument and session checks, building a
 * failure Result itself when one fails. Otherwise it hands PushImpl a helper listener, which logs
 * the outcome, passes failures to reportFailure and forwards the Result to the caller's listener
 * on the UI thread through the captured Activity. The synchronous local-notification methods
 * return sentinel values instead of calling back.
 */
package com.zalvovan;

import android.app.Activity;
import android.os.Build;
import android.text.TextUtils;

import com.zalvovan.core.ActivityManager;
import com.zalvovan.core.SessionImpl;
import com.zalvovan.push.impl.PushImpl;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Class for controlling global push notifications.
 */

@Deprecated
public class Push {
    /**
     * Log tag for every Log.d and Log.e call in this class; getName gives the fully qualified
     * class name, so the tag includes the package prefix.
     */
    private static final String TAG = Push.class.getName();

    /**
     * Exclusive lower bound for notification IDs. The ID-taking sendPushNotification,
     * setUseLocalPushNotification, setLocalNotification and cancelLocalNotification each reject an
     * ID less than or equal to it, so with the value 0 an ID of 0 or -5 is refused and 1 is the
     * smallest accepted. Nothing in this class assigns it after initialisation.
     */
    private static int minNotificationId = 0;

    /**
     * Type of permission of global push notification
     */
    public enum AllowPushNotification {
        /**
         * No setting
         */
        NONE,
        /**
         * Agree
         */
        ON,
        /**
         * Disagree
         */
        OFF,
        AllowPushNotification
    }

    /**
     * Listener used when sending global push notifications
     */
    public interface SendPushNotificationListener {
        /**
         * Callback for sending global push notifications
         * @param result Processing result and information
         */
        void onSend(Result result);
    }

    /**
     * Listener used when setting up global push notifications
     */
    public interface SetAllowPushNotificationListener {
        /**
         * Callback for setting up global push notifications
         * @param result  Processing result and information
         */
        void onSet(Result result);
    }

    /**
     * Listener used when checking global push setting status
     */
    public interface GetAllowPushNotificationListener {
        /**
         * Callback for checking global push setting status
         * @param result  Processing result and information
         * @param notice 공지성 푸시 수신
         * @param game 타격성 푸시 수신
         * @param nightNotice 야간 푸시 수신
         */
        void onGet(Result result, AllowPushNotification notice, AllowPushNotification game, AllowPushNotification nightNotice);
    }

    /**
     * Listener for adjusting the reception setting for each server in real time setting scenario
     */
    public interface SetWorldsAllowPushNotificationListener {
        /**
         * Callback for adjusting the reception setting for each server in real time setting scenario
         * @param result results & information
         */
        void onSet(Result result);
    }

    /**
     * Listener for checking the reception setting for each server in real time setting scenario
     */
    public interface GetWorldsAllowPushNotificationListener {
        /**
         * Callback for checking the reception setting for each server in real time setting scenario
         * @param result results & information
         * @param worldAllowPushNotificationList Reception configuration information for each server
         */
        void onGet(Result result, List<WorldAllowPushNotification> worldAllowPushNotificationList);
    }

    /**
     * Listener for exclusive use of push messages for one-to-one transmission scenarios
     */
    public interface SetUsePushNotificationListener {
        /**
         * Subscriber to the local push delivery (one-on-one exclusive) setting
         * @param result results & information
         */
        void onSet(Result result);
    }

    /**
     * Listener to deliver local push usage to game/server units
     */
    public interface GetUsePushNotificationListener {
        /**
         * Callbacks to send local push usage to game/server units
         * @param result results & information
         * @param use Local push usage
         */
        void onGet(Result result, boolean use);
    }

    /**
     * Listener for checking whether traffic is allowed per individual push ID at the game level (one-to-one)
     */
    public interface GetUsePushNotificationListListener {
        /**
         * Callbacks for checking whether traffic is allowed per individual push ID at the game/server level
         * @param result results & information
         * @param usePushList Local push sending settings list
         */
        void onGet(Result result, List<UsePush> usePushList);
    }

    /**
     * Coordinated information of whether to allow push notifications per game server
     */
    public static class WorldAllowPushNotification {
        /**
         * Mutable per-server record pairing a server ID with three permission settings. Lists of
         * it are sent through requestUpdateWorldsAllowPush and come back through
         * GetWorldsAllowPushNotificationListener. The getters and setters below store and return
         * values without any checks.
         */
        private String worldID;
        private AllowPushNotification notice;
        private AllowPushNotification game;
        private AllowPushNotification nightNotice;

        /**
         * Constructor
         * @param worldID game server ID
         * @param notice 공지성 푸시
         * @param game 타격성 푸시
         * @param nightNotice 야간 푸시
         */
        public WorldAllowPushNotification(String worldID, AllowPushNotification notice, AllowPushNotification game, AllowPushNotification nightNotice) {
            // Stores the arguments as given, with no null check. toString later calls name() on
            // each setting, so all three need to be non-null before the object is logged.
            this.worldID = worldID;
            this.notice = notice;
            this.game = game;
            this.nightNotice = nightNotice;
        }

        /**
         * Get whether to allow striking push
         * @return Whether to allow striking push
         */
        public AllowPushNotification getGame() {
            return game;
        }

        /**
         * Get whether to allow nighttime push
         * @return Whether to allow nighttime push
         */
        public AllowPushNotification getNightNotice() {
            return nightNotice;
        }

        /**
         * Get whether to allow public announcement push
         * @return Whether to allow public announcement push
         */
        public AllowPushNotification getNotice() {
            return notice;
        }

        /**
         * Get game server ID
         * @return game server ID
         */
        public String getWorldID() {
            return worldID;
        }

        /**
         * Set whether to allow striking push
         * @param game Whether to allow striking push
         */
        public void setGame(AllowPushNotification game) {
            this.game = game;
        }

        /**
         * Set whether to allow nighttime push
         * @param nightNotice Whether to allow nighttime push
         */
        public void setNightNotice(AllowPushNotification nightNotice) {
            this.nightNotice = nightNotice;
        }

        /**
         * Allow public announcement push setting
         * @param notice Allow public announcement push
         */
        public void setNotice(AllowPushNotification notice) {
            this.notice = notice;
        }

        /**
         * Set game server ID
         * @param worldID game server ID
         */
        public void setWorldID(String worldID) {
            this.worldID = worldID;
        }

        @Override
        public String toString() {
            // Calls name() on each of the three settings, so a null setting makes this throw
            // NullPointerException. setWorldsAllowPushNotification and the
            // getWorldsAllowPushNotification helper build their log text by concatenating the
            // whole list, which calls this method on each element, so such an element would throw
            // there as well.
            StringBuffer sb = new StringBuffer();
            sb.append("WorldAllowPushNotification{")
                    .append("worldID=").append(worldID)
                    .append(", notice=").append(notice.name())
                    .append(", game=").append(game.name())
                    .append(", nightNotice=").append(nightNotice.name())
                    .append("}");
            return sb.toString();
        }
    }

    /**
     * Class for one-to-one protection per push ID
     */
    public static class UsePush {
        /**
         * One per-ID local push use flag, the element type of the list delivered through
         * GetUsePushNotificationListListener. notificationID is in the same ID space that is
         * checked against minNotificationId elsewhere in this class.
         */
        private int notificationID;
        private boolean use;

        public UsePush() {
            // The no-argument form yields notificationID 0 with use set to true, so a default
            // instance holds an ID that the ID checks in this class would reject.
            this.notificationID = 0;
            this.use = true;
        }

        public UsePush(int notificationID, boolean use) {
            this.notificationID = notificationID;
            this.use = use;
        }

        public int getNotificationID() {
            return notificationID;
        }


        public boolean isUse() {
            return use;
        }

        public void setNotificationID(int notificationID) {
            this.notificationID = notificationID;
        }

        public void setUse(boolean use) {
            this.use = use;
        }

        @Override
        public String toString() {
            // Builds text such as UsePush{notificationID=3, isUse=true}; this text makes up the
            // list part of the getUseLocalPushNotificationList log lines.
            StringBuffer sb = new StringBuffer();
            sb.append("UsePush{")
                    .append("notificationID=").append(notificationID)
                    .append(", isUse=").append(use)
                    .append("}");
            return sb.toString();
        }
    }


    /**
     * Forwards a failed Result to a crash-reporting class found by name through reflection,
     * passing the tag, domain, detail code and message. Nothing is sent for an empty tag, a null
     * Result or a successful Result, so callers can pass every outcome without filtering it first.
     */
    private static void reportFailure(String tag, Result result) {
        if (TextUtils.isEmpty(tag)) return;
        if (result == null) return;

        if (result.isSuccess()) return;

        // The lookup is repeated on every call. Any exception from finding the class, finding the
        // four-parameter method or invoking it is swallowed, so the push API behaves the same
        // whether or not that class is present at runtime.
        try {
            Class<?> clazz = Class.forName("net.zalvovan.crash.CrashReporter");
            Method method = clazz.getDeclaredMethod("reportPlatformLog", String.class, String.class, int.class, String.class);
            // The null receiver means reportPlatformLog is invoked as a static method. The
            // argument order must match the String, String, int, String signature looked up on the
            // line above, or the invoke throws and the report is silently dropped.
            method.invoke(null, tag, result.getDomain(), result.getDetailCode(), result.getMessage());
        } catch (Exception ignore) {
        }
    }

    /**
     * Function to send push notifications to player IDs
     *
     * @param message Push message to send
     * @param playerIDList Player ID list to receive push notifications
     * @param listener Listener to receive events from push requests
     */
    @Deprecated
    public static void sendPushNotification(String message, List<String> playerIDList, final SendPushNotificationListener listener) {
        // Parameters are logged before any check, so every call is recorded even when validation
        // rejects it; the list and listener are printed through their own toString.
        String apiBeforeLog = "Parameters"
                + "\nmessage : " + message
                + "\nplayerIDList : " + playerIDList
                + "\nlistener : " + listener;
        Log.APICalled("void Push.sendPushNotification()", apiBeforeLog);
        Log.d(TAG, apiBeforeLog);

        // The Activity serves two purposes: its application Context is what PushImpl receives, and
        // its runOnUiThread is how every later callback reaches the main thread.
        final Activity activity = ActivityManager.getInstance().getActivity();
        // With no Activity there is nothing to post through, so this failure callback runs
        // directly on the calling thread, unlike every later failure in this method.
        if (activity == null) {
            Log.e(TAG, "Session.createSession(Activity activity) not called");
            // Argument and Activity errors share the first code 196610, while each check gets its
            // own second code; this method's codes fall in the -109xxx range.
            final Result cbResult = new Result(196610, -109003, "Activity is null");
            String cbResultLog = cbResult.toString();
            Log.d(TAG, "sendPushNotification_callback " + cbResultLog);
            Log.APICallback("void Push.sendPushNotification()", cbResultLog);
            reportFailure("sendPushNotification", cbResult);

            if(listener != null) {
                listener.onSend(cbResult);
            }
            return;
        }

        // Checks run in a fixed order (Activity, message, player list, game token), and the first
        // failure ends the call without reaching PushImpl. For example, an empty message together
        // with an empty player list reports only -109100. TextUtils.isEmpty treats both null and
        // zero-length text as empty.
        if (TextUtils.isEmpty(message)) {
            Log.e(TAG, "message is null");
            final Result cbResult = new Result(196610, -109100, "message is null");
            String cbResultLog = cbResult.toString();
            Log.d(TAG, "sendPushNotification_callback " + cbResultLog);
            Log.APICallback("void Push.sendPushNotification()", cbResultLog);
            reportFailure("sendPushNotification", cbResult);

            if(listener != null) {
                // Once an Activity exists, every failure path in this method posts through
                // runOnUiThread, so the caller's listener runs on the main thread on all of them.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        listener.onSend(cbResult);
                    }
                });
            }
            return;
        }

        // A null list and an empty list give the same result. The entries themselves are not
        // inspected, so a list holding blank IDs passes this check.
        if (playerIDList == null || playerIDList.size() == 0) {
            Log.e(TAG, "playerIDList is null or empty");
            final Result cbResult = new Result(196610, -109101, "playerIDList is null or empty");
            String cbResultLog = cbResult.toString();
            Log.d(TAG, "sendPushNotification_callback " + cbResultLog);
            Log.APICallback("void Push.sendPushNotification()", cbResultLog);
            reportFailure("sendPushNotification", cbResult);

            if(listener != null) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        listener.onSend(cbResult);
                    }
                });
            }
            return;
        }

        // The game token from SessionImpl is only tested for emptiness here; this method does not
        // pass it on to sendPush.
        String gameToken = SessionImpl.getInstance().getGameToken();
        if (TextUtils.isEmpty(gameToken)) {
            Log.e(TAG, "Not authenticated");
            // The authentication failure uses the first code 196609 rather than the 196610 used by
            // the argument checks above.
            final Result cbResult = new Result(196609, -109001, "Not authenticated");
            String cbResultLog = cbResult.toString();
            Log.d(TAG, "sendPushNotification_callback " + cbResultLog);
            Log.APICallback("void Push.sendPushNotification()", cbResultLog);
            reportFailure("sendPushNotification", cbResult);

            if(listener != null) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        listener.onSend(cbResult);
                    }
                });
            }
            return;
        }

        // PushImpl calls back through this helper. It logs and reports the outcome on whatever
        // thread PushImpl uses, then hands the same Result to the caller's listener on the UI
        // thread. Because it captures the final Activity read at call time, the callback is posted
        // to that Activity even if ActivityManager later returns another one.
        SendPushNotificationListener listenerHelper = new SendPushNotificationListener() {
            @Override
            public void onSend(final Result result) {
                String cbResultLog = result.toString();
                Log.d(TAG, "sendPushNotification_callback " + cbResultLog);
                Log.APICallback("void Push.sendPushNotification()", cbResultLog);
                reportFailure("sendPushNotification", result);

                // With a null listener the outcome is still logged and reported; only the delivery
                // step is skipped.
                if(listener != null) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            listener.onSend(result);
                        }
                    });
                }
            }
        };

        // Passes null extras, so this push carries no notificationID. The overload below differs
        // only in its ID check and in the extras map it sends.
        PushImpl.getInstance().sendPush(activity.getApplicationContext(), message, playerIDList, null, listenerHelper);
    }

    /**
     * Function that sends push notifications to player IDs, Set the push ID to differentiate between Local Push.
     *
     * @param message Push message to send
     * @param notificationID push to distinguish
     * @param playerIDList Player ID list to receive push notifications
     * @param listener Listener to receive events from push requests
     */
    @Deprecated
    public static void sendPushNotification(final String message, final int notificationID, List<String> playerIDList, final SendPushNotificationListener listener) {
        // Follows the same flow as the overload above, with one extra notificationID check placed
        // between the message check and the player list check.
        String apiBeforeLog = "Parameters"
                + "\nmessage : " + message
                + "\nnotificationID : " + notificationID
                + "\nplayerIDList : " + playerIDList
                + "\nlistener : " + listener;
        Log.APICalled("void Push.sendPushNotification()", apiBeforeLog);
        Log.d(TAG, apiBeforeLog);

        final Activity activity = ActivityManager.getInstance().getActivity();
        if (activity == null) {
            Log.e(TAG, "Session.createSession(Activity activity) not called");
            final Result cbResult = new Result(196610, -109003, "Activity is null");
            String cbResultLog = cbResult.toString();
            Log.d(TAG, "sendPushNotification_callback " + cbResultLog);
            Log.APICallback("void Push.sendPushNotification()", cbResultLog);
            reportFailure("sendPushNotification", cbResult);

            if(listener != null) {
                listener.onSend(cbResult);
            }
            return;
        }

        if (TextUtils.isEmpty(message)) {
            Log.e(TAG, "message is null");
            final Result cbResult = new Result(196610, -109100, "message is null");
            String cbResultLog = cbResult.toString();
            Log.d(TAG, "sendPushNotification_callback " + cbResultLog);
            Log.APICallback("void Push.sendPushNotification()", cbResultLog);
            reportFailure("sendPushNotification", cbResult);

            if(listener != null) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        listener.onSend(cbResult);
                    }
                });
            }
            return;
        }

        // Rejects IDs that are not above minNotificationId. With the bound at 0, notificationID 0
        // reports -109102 while 1 continues. Because this check runs before the player list check,
        // an ID of 0 combined with an empty list reports -109102 rather than -109101.
        if (minNotificationId >= notificationID) {
            Log.e(TAG, "notificationId is wrong.\n 0 : notice push\n can not be less than 0.\n notificationId : " + notificationID);
            final Result cbResult = new Result(196610, -109102, "notificationID is wrong");
            String cbResultLog = cbResult.toString();
            Log.d(TAG, "sendPushNotification_callback " + cbResultLog);
            Log.APICallback("void Push.sendPushNotification()", cbResultLog);
            reportFailure("sendPushNotification", cbResult);

            if(listener != null) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        listener.onSend(cbResult);
                    }
                });
            }
            return;
        }

        if (playerIDList == null || playerIDList.size() == 0) {
            Log.e(TAG, "playerIDList is null or empty");
            final Result cbResult = new Result(196610, -109101, "playerIDList is null or empty");
            String cbResultLog = cbResult.toString();
            Log.d(TAG, "sendPushNotification_callback " + cbResultLog);
            Log.APICallback("void Push.sendPushNotification()", cbResultLog);
            reportFailure("sendPushNotification", cbResult);

            if(listener != null) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        listener.onSend(cbResult);
                    }
                });
            }
            return;
        }

        String gameToken = SessionImpl.getInstance().getGameToken();
        if (TextUtils.isEmpty(gameToken)) {
            Log.e(TAG, "Not authenticated");
            final Result cbResult = new Result(196609, -109001, "Not authenticated");
            String cbResultLog = cbResult.toString();
            Log.d(TAG, "sendPushNotification_callback " + cbResultLog);
            Log.APICallback("void Push.sendPushNotification()", cbResultLog);
            reportFailure("sendPushNotification", cbResult);

            if(listener != null) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        listener.onSend(cbResult);
                    }
                });
            }
            return;
        }


        SendPushNotificationListener listenerHelper = new SendPushNotificationListener() {
            @Override
            public void onSend(final Result result) {
                String cbResultLog = result.toString();
                Log.d(TAG, "sendPushNotification_callback " + cbResultLog);
                Log.APICallback("void Push.sendPushNotification()", cbResultLog);
                reportFailure("sendPushNotification", result);

                if(listener != null) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            listener.onSend(result);
                        }
                    });
                }
            }
        };

        // The ID reaches PushImpl only inside this map, under the key notificationID, autoboxed to
        // an Integer.
        Map<String, Object> extras = new HashMap<String, Object>();
        extras.put("notificationID", notificationID);

        PushImpl.getInstance().sendPush(activity.getApplicationContext(), message, playerIDList, extras, listenerHelper);
    }

    /**
     * Set the permission/denial setting of the sent push notification.
     *
     * @param notice Specified permission for sending public-service push notifications
     * @param game Specified permission for sending attack-type push notifications
     * @param nightNotice Permission designation for night push notifications
     * @param listener Listener to receive events from push requests
     */
    public static void setAllowPushNotification(final AllowPushNotification notice, final AllowPushNotification game, AllowPushNotification nightNotice, final SetAllowPushNotificationListener listener) {
        // Records the three settings for the signed-in player. No argument checks are made, so
        // null settings are passed on to PushImpl as they are. The caller's listener is invoked on
        // the calling thread when there is no Activity and on the UI thread otherwise.
        String apiBeforeLog = "Parameters"
                + "\nnotice : " + notice
                + "\ngame" + game
                + "\nnightNotice" + nightNotice
                + "\nlistener : " + listener;
        Log.APICalled("void Push.setAllowPushNotification()", apiBeforeLog);
        Log.d(TAG, apiBeforeLog);

        final Activity activity = ActivityManager.getInstance().getActivity();
        if (activity == null) {
            Log.e(TAG, "Session.createSession(Activity activity) not called");
            // This method's failure codes sit in the -110xxx range. The other methods follow the
            // same pattern with their own ranges, from -111xxx for getAllowPushNotification
            // through -115xxx for getUseLocalPushNotificationList.
            final Result cbResult = new Result(196610, -110003, "Activity is null");
            String cbResultLog = cbResult.toString();
            Log.d(TAG, "setAllowPushNotification_callback " + cbResultLog);
            Log.APICallback("void Push.setAllowPushNotification()", cbResultLog);
            reportFailure("setAllowPushNotification", cbResult);

            if(listener != null) {
                listener.onSet(cbResult);
            }
            return;
        }

        // Unlike the get methods, this one requires a non-empty game token, and that token is
        // passed on to requestUpdateAllowPush.
        String gameToken = SessionImpl.getInstance().getGameToken();
        if (TextUtils.isEmpty(gameToken)) {
            Log.e(TAG, "Not authenticated");
            final Result cbResult = new Result(196609, -110001, "Not authenticated");
            String cbResultLog = cbResult.toString();
            Log.d(TAG, "setAllowPushNotification_callback " + cbResultLog);
            Log.APICallback("void Push.setAllowPushNotification()", cbResultLog);
            reportFailure("setAllowPushNotification", cbResult);

            if(listener != null) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        listener.onSet(cbResult);
                    }
                });
            }
            return;
        }

        // Applies the same logging, reporting and UI-thread forwarding as the send helpers, for
        // the onSet callback.
        SetAllowPushNotificationListener listenerHelper = new SetAllowPushNotificationListener() {
            @Override
            public void onSet(final Result result) {
                String cbResultLog = result.toString();
                Log.d(TAG, "setAllowPushNotification_callback " + cbResultLog);
                Log.APICallback("void Push.setAllowPushNotification()", cbResultLog);
                reportFailure("setAllowPushNotification", result);

                if(listener != null) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            listener.onSet(result);
                        }
                    });
                }
            }
        };
        // The player ID is read from the session at call time and is not checked for emptiness
        // before it is sent.
        String playerID = SessionImpl.getInstance().getPlayerID();
        PushImpl.getInstance().requestUpdateAllowPush(activity.getApplicationContext(), playerID, notice, game, nightNotice, gameToken, listenerHelper);
    }

    /**
     * Function to get the notification reception permission set for the server.
     *
     * @param listener Listener to receive events from push requests
     */
    public static void getAllowPushNotification(final GetAllowPushNotificationListener listener) {
        // Reads the account-level settings. Only the Activity check applies here; no game token
        // check is made.
        String apiBeforeLog = "Parameters"
                + "\nlistener : " + listener;
        Log.APICalled("void Push.getAllowPushNotification()", apiBeforeLog);
        Log.d(TAG, apiBeforeLog);

        final Activity activity = ActivityManager.getInstance().getActivity();
        if (activity == null) {
            Log.e(TAG, "Session.createSession(Activity activity) not called");
            final Result cbResult = new Result(196610, -111003, "Activity is null");
            // On the no-Activity path the caller receives OFF for all three settings rather than
            // null, so the listener can read them without a null check in that case.
            final AllowPushNotification noticePermission = AllowPushNotification.OFF;
            final AllowPushNotification gamePermission = AllowPushNotification.OFF;
            final AllowPushNotification nightNoticePermission = AllowPushNotification.OFF;
            String cbResultLog = cbResult
                    + "\nNotice : " + noticePermission
                    + "\nGame : " + gamePermission
                    + "\nNightNotice : " + nightNoticePermission;
            Log.d(TAG, "getAllowPushNotification_callback " + cbResultLog);
            Log.APICallback("void Push.getAllowPushNotification()", cbResultLog);
            reportFailure("getAllowPushNotification", cbResult);

            if(listener != null) {
                listener.onGet(cbResult, noticePermission, gamePermission, nightNoticePermission);
            }
            return;
        }

        // Logs the three settings alongside the Result, then forwards all four values unchanged to
        // the caller on the UI thread.
        GetAllowPushNotificationListener listenerHelper = new GetAllowPushNotificationListener() {
            @Override
            public void onGet(final Result cbResult, final AllowPushNotification noticePermission, final AllowPushNotification gamePermission, final AllowPushNotification nightNoticePermission) {
                String cbResultLog = cbResult
                        + "\nNotice : " + noticePermission
                        + "\nGame : " + gamePermission
                        + "\nNightNotice : " + nightNoticePermission;
                Log.d(TAG, "getAllowPushNotification_callback " + cbResultLog);
                Log.APICallback("void Push.getAllowPushNotification()", cbResultLog);
                reportFailure("getAllowPushNotification", cbResult);

                if(listener != null) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            listener.onGet(cbResult, noticePermission, gamePermission, nightNoticePermission);
                        }
                    });
                }
            }
        };
        // Only the application Context and the session's player ID are passed; every permission
        // value the caller receives comes from PushImpl's reply.
        String playerID = SessionImpl.getInstance().getPlayerID();
        PushImpl.getInstance().requestAllowPush(activity.getApplicationContext(), playerID, listenerHelper);
    }

    /**
     * A function that adjusts the reception settings of push notifications for each game server.
     *
     * @param worldAllowPushNotifications Reception configuration information for each server to be adjusted
     * @param listener Listener to adjust events from push requests
     */
    public static void setWorldsAllowPushNotification(List<WorldAllowPushNotification> worldAllowPushNotifications,
                                                      final SetWorldsAllowPushNotificationListener listener) {
        // The list is neither null-checked nor copied in this method and reaches PushImpl exactly
        // as passed. Building the log text first calls toString on each element.
        String apiBeforeLog = "Parameters"
                + "\nworldAllowPushNotifications : " + worldAllowPushNotifications
                + "\nlistener" + listener;
        Log.APICalled("void Push.setWorldsAllowPushNotification()", apiBeforeLog);
        Log.d(TAG, apiBeforeLog);

        final Activity activity = ActivityManager.getInstance().getActivity();
        if (activity == null) {
            Log.e(TAG, "Session.createSession(Activity activity) not called");
            final Result cbResult = new Result(196610, -112003, "Activity is null");
            String cbResultLog = cbResult.toString();
            Log.d(TAG, "setWorldsAllowPushNotification_callback " + cbResultLog);
            Log.APICallback("void Push.setWorldsAllowPushNotification()", cbResultLog);
            reportFailure("setWorldsAllowPushNotification", cbResult);

            if(listener != null) {
                listener.onSet(cbResult);
            }
            return;
        }

        // Requires a non-empty game token, but unlike setAllowPushNotification it passes neither
        // the token nor a player ID to requestUpdateWorldsAllowPush.
        String gameToken = SessionImpl.getInstance().getGameToken();
        if (TextUtils.isEmpty(gameToken)) {
            Log.e(TAG, "Not authenticated");
            final Result cbResult = new Result(196609, -112001, "Not authenticated");
            String cbResultLog = cbResult.toString();
            Log.d(TAG, "setWorldsAllowPushNotification_callback " + cbResultLog);
            Log.APICallback("void Push.setWorldsAllowPushNotification()", cbResultLog);
            reportFailure("setWorldsAllowPushNotification", cbResult);

            if(listener != null) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        listener.onSet(cbResult);
                    }
                });
            }
            return;
        }

        // Forwards the update outcome through the same log, report and UI-thread steps as the
        // other setters.
        SetWorldsAllowPushNotificationListener listenerHelper = new SetWorldsAllowPushNotificationListener() {
            @Override
            public void onSet(final Result result) {
                String cbResultLog = result.toString();
                Log.d(TAG, "setWorldsAllowPushNotification_callback " + cbResultLog);
                Log.APICallback("void Push.setWorldsAllowPushNotification()", cbResultLog);
                reportFailure("setWorldsAllowPushNotification", result);

                if(listener != null) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            listener.onSet(result);
                        }
                    });
                }
            }
        };
        PushImpl.getInstance().requestUpdateWorldsAllowPush(activity.getApplicationContext(), worldAllowPushNotifications, listenerHelper);
    }

    /**
     * Function to get a list of notification reception permissions set for each server.
     *
     * @param listener Listener to get events from push requests
     */
    public static void getWorldsAllowPushNotification(final GetWorldsAllowPushNotificationListener listener) {
        // Reads the per-server settings. Only the Activity check applies; no session token check
        // is made.
        String apiBeforeLog = "Parameters"
                + "\nlistener : " + listener;
        Log.APICalled("void Push.getWorldsAllowPushNotification()", apiBeforeLog);
        Log.d(TAG, apiBeforeLog);

        final Activity activity = ActivityManager.getInstance().getActivity();
        if (activity == null) {
            Log.e(TAG, "Session.createSession(Activity activity) not called");
            final Result cbResult = new Result(196610, -113003, "Activity is null");
            String cbResultLog = cbResult.toString();
            Log.d(TAG, "getWorldsAllowPushNotification_callback " + cbResultLog);
            Log.APICallback("void Push.getWorldsAllowPushNotification()", cbResultLog);
            reportFailure("getWorldsAllowPushNotification", cbResult);

            if(listener != null) {
                // The no-Activity failure delivers a null list, whereas
                // getUseLocalPushNotificationList delivers an empty one in the same case, so
                // listener code here should allow for null.
                listener.onGet(cbResult, null);
            }
            return;
        }

        // Logs the list it receives from PushImpl, then passes the same reference unchanged to the
        // caller's listener on the UI thread.
        GetWorldsAllowPushNotificationListener listenerHelper = new GetWorldsAllowPushNotificationListener() {
            @Override
            public void onGet(final Result cbResult, final List<WorldAllowPushNotification> worldAllowPushNotifications) {
                String cbResultLog = cbResult
                        + "\nworldAllowPushNotification : " + worldAllowPushNotifications;
                Log.d(TAG, "getWorldsAllowPushNotification_callback " + cbResultLog);
                Log.APICallback("void Push.getWorldsAllowPushNotification()", cbResultLog);
                reportFailure("getWorldsAllowPushNotification", cbResult);

                if(listener != null) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            listener.onGet(cbResult, worldAllowPushNotifications);
                        }
                    });
                }
            }
        };
        
        PushImpl.getInstance().requestWorldsAllowPush(activity.getApplicationContext(), listenerHelper);
    }

    /**
     * Function to enable local push delivery sent settings on an individual game server/server basis.
     *
     * @param use Local push delivery settings use or not
     * @param notificationID If you want to filter the scope of the setting specific push ID
     * @param listener Listener to receive events from push requests
     */
    public static void setUseLocalPushNotification(boolean use, int notificationID, final SetUsePushNotificationListener listener) {
        // Turns local push use on or off for one notification ID. The ID must be above
        // minNotificationId, and no game token check is made.
        String apiBeforeLog = "Parameters"
                + "\nuse : " + use
                + "\nnotificationID : " + notificationID
                + "\nlistener : " + listener;
        Log.APICalled("void Push.setUsePushNotification()", apiBeforeLog);
        Log.d(TAG, apiBeforeLog);

        final Activity activity = ActivityManager.getInstance().getActivity();
        if (activity == null) {
            Log.e(TAG, "Session.createSession(Activity activity) not called");
            final Result cbResult = new Result(196610, -114003, "Activity is null");
            String cbResultLog = cbResult.toString();
            Log.d(TAG, "setUsePushNotification_callback " + cbResultLog);
            Log.APICallback("void Push.setUsePushNotification()", cbResultLog);
            reportFailure("setUseLocalPushNotification", cbResult);

            if(listener != null) {
                listener.onSet(cbResult);
            }
            return;
        }

        // For an ID of 0 or below (with the bound at 0), the Result is created, delivered and
        // reported inside the posted runnable. As a result, reportFailure runs after the listener
        // and never runs when the listener is null. The log lines here carry fixed text rather
        // than the Result.
        if (minNotificationId >= notificationID) {
            Log.e(TAG, "notificationId is wrong.\n 0 : notice push\n can not be less than 1.\n notificationId : " + notificationID);
            Log.d(TAG, "setUsePushNotification_callback notificationID <= 0");
            Log.APICallback("void Push.setUsePushNotification()", "notificationID <= 0");
            if(listener != null) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        final Result cbResult = new Result(196610, -114101, "notificationID <= 0");
                        listener.onSet(cbResult);
                        reportFailure("setUseLocalPushNotification", cbResult);
                    }
                });
            }
            return;
        }

        SetUsePushNotificationListener listenerHelper = new SetUsePushNotificationListener() {
            @Override
            public void onSet(final Result result) {
                String cbResultLog = result.toString();
                Log.d(TAG, "setUsePushNotification_callback " + cbResultLog);
                Log.APICallback("void Push.setUsePushNotification()", cbResultLog);
                reportFailure("setUseLocalPushNotification", result);

                if(listener != null) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            listener.onSet(result);
                        }
                    });
                }
            }
        };

        // use and notificationID are passed through unchanged; the helper above applies the usual
        // logging, reporting and UI-thread delivery.
        PushImpl.getInstance().setUseLocalPushNotification(activity.getApplicationContext(), use, notificationID, listenerHelper);
    }

    /**
     * Function that checks status settings for inter-game server local push transmissions.
     *
     * @param listener Listener to receive events from push requests
     */
    public static void getUseLocalPushNotificationList(final GetUsePushNotificationListListener listener) {
        // Reads the per-ID use flags. Only the Activity check applies.
        String apiBeforeLog = "Parameters"
                + "\nlistener : " + listener;
        Log.APICalled("void Push.getUsePushNotificationList()", apiBeforeLog);
        Log.d(TAG, apiBeforeLog);

        final Activity activity = ActivityManager.getInstance().getActivity();
        if (activity == null) {
            Log.e(TAG, "Session.createSession(Activity activity) not called");
            final Result cbResult = new Result(196610, -115003, "Activity is null");
            // On the no-Activity path the caller receives a new empty list instead of null, so it
            // can be iterated without a null check.
            List<UsePush> usePushList = new ArrayList<UsePush>();
            String cbResultLog = cbResult + "\nusePushList : " + usePushList;
            Log.d(TAG, "getUsePushNotificationList_callback " + cbResultLog);
            Log.APICallback("void Push.getUsePushNotificationList()", cbResultLog);
            reportFailure("getUseLocalPushNotificationList", cbResult);

            if(listener != null) {
                listener.onGet(cbResult, usePushList);
            }
            return;
        }

        // Logs the list returned by PushImpl and forwards both values to the caller on the UI
        // thread.
        GetUsePushNotificationListListener listenerHelper = new GetUsePushNotificationListListener() {
            @Override
            public void onGet(final Result cbResult, final List<UsePush> usePushList) {
                String cbResultLog = cbResult + "\nusePushList : " + usePushList;
                Log.d(TAG, "getUsePushNotificationList_callback " + cbResultLog);
                Log.APICallback("void Push.getUsePushNotificationList()", cbResultLog);
                reportFailure("getUseLocalPushNotificationList", cbResult);

                if(listener != null) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            listener.onGet(cbResult, usePushList);
                        }
                    });
                }
            }
        };

        PushImpl.getInstance().getUseLocalPushNotificationList(activity.getApplicationContext(), listenerHelper);
    }

    /**
     * A function that sends a push notification to itself (local)
     *
     * @param second Delay in seconds before the notification is displayed
     * @param msg push message to send
     * @param notificationID A push ID that can be used to cancel the notification at a later time
     * @param soundFileName Sound file name to play as a push alert
     * @param extras Additional key-and-value pairs for the push alert
     * @return The generated notification ID Returns -1 if push is not created due to error
     */
    public static int setLocalNotification(int second, String msg, int notificationID, String soundFileName, Map<String, Object> extras) {
        // Schedules a local notification and returns its ID synchronously, or -1 when the Activity
        // is missing or an argument is rejected. These failures are only logged and never passed
        // to reportFailure, because no Result is built.
        String apiBeforeLog = "Parameters"
                + "\nsec : " + second
                + "\nmessage : " + msg
                + "\nnotificationID : " + notificationID
                + "\nsoundFileName: " + soundFileName
                + "\nextras: " + extras;
        Log.APICalled("void Push.setLocalNotification()", apiBeforeLog);
        Log.d(TAG, apiBeforeLog);

        // Reassigned on each exit path so the same return-log call records why that path ended.
        String apiAfterLog = "";

        final Activity activity = ActivityManager.getInstance().getActivity();
        if (activity == null) {
            Log.e(TAG, "Session.createSession(Activity activity) not called");
            apiAfterLog = "Activity is null"
                    + "\nlocalNotificationID : " + -1;
            Log.d(TAG, apiAfterLog);
            Log.APIReturn("void Push.setLocalNotification()", apiAfterLog);
            return -1;
        }

        // Checks run in order (Activity, delay, message, ID). Valid delays run from 1 to
        // 1892160000 seconds inclusive: 0 and 1892160001 both return -1, while 60 goes on to the
        // message check.
        if (second < 1) {
            Log.e(TAG, "sec is less than 1");
            apiAfterLog = "sec is less than 1"
                    + "\nlocalNotificationID : " + -1;
            Log.d(TAG, apiAfterLog);
            Log.APIReturn("void Push.setLocalNotification()", apiAfterLog);
            return -1;
        }

        if (second > 1892160000) {
            Log.e(TAG, "sec is greater than 1892160000");
            apiAfterLog = "sec is greater than 1892160000"
                    + "\nlocalNotificationID : " + -1;
            Log.d(TAG, apiAfterLog);
            Log.APIReturn("void Push.setLocalNotification()", apiAfterLog);
            return -1;
        }

        if (TextUtils.isEmpty(msg)) {
            Log.e(TAG, "message is null or empty");
            apiAfterLog = "message is null or empty"
                    + "\nlocalNotificationID : " + -1;
            Log.d(TAG, apiAfterLog);
            Log.APIReturn("void Push.setLocalNotification()", apiAfterLog);
            return -1;
        }

        // Uses the same ID bound as the send and cancel methods, so notificationID 0 returns -1
        // before anything is scheduled.
        if (minNotificationId >= notificationID) {
            Log.e(TAG, "notificationId is wrong.\n 0 : notice push\n can not be less than 1.\n notificationId : " + notificationID);
            apiAfterLog = "notificationID is less than 0"
                    + "\nlocalNotificationID: " + -1;
            Log.d(TAG, apiAfterLog);
            Log.APIReturn("void Push.setLocalNotification()", apiAfterLog);
            return -1;
        }

        // The API 26 and later branch does not pass soundFileName, so the sound name reaches
        // PushImpl only on older versions. The ID PushImpl returns on either branch is logged and
        // returned without further checks.
        int localNotificationID;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) { // From API 26
            localNotificationID = PushImpl.getInstance().setLocalNotificationWithJobScheduler(activity.getApplicationContext(), second, msg, notificationID, extras);
        } else {
            localNotificationID = PushImpl.getInstance().setLocalNotification(activity.getApplicationContext(), second, msg, notificationID, soundFileName, extras);
        }

        apiAfterLog = "localNotificationID : " + localNotificationID;
        Log.d(TAG, apiAfterLog);
        Log.APIReturn("void Push.setLocalNotification()", apiAfterLog);
        // This is the value that cancelLocalNotification expects as its argument.
        return localNotificationID;
    }

    /**
     * Function to cancel a created local notification.
     *
     * @param localNotificationID Identifier generated by the Push.setLocalNotification function
     * @return result
     */
    public static boolean cancelLocalNotification(int localNotificationID) {
        // Cancels one scheduled local notification. It returns false when there is no Activity or
        // the ID is not above minNotificationId; otherwise it returns whatever PushImpl reports.
        String apiBeforeLog = "Parameters"
                + "\nlocalPushID : " + localNotificationID;
        Log.APICalled("boolean Push.cancelLocalNotification()", apiBeforeLog);
        Log.d(TAG, apiBeforeLog);

        String apiAfterLog = "";

        final Activity activity = ActivityManager.getInstance().getActivity();
        if (activity == null) {
            Log.e(TAG, "Session.createSession(Activity activity) not called." + "\n activity is null");
            apiAfterLog = "Activity is null"
                    + "\nreturn : false";
            Log.d(TAG, apiAfterLog);
            Log.APIReturn("boolean Push.cancelLocalNotification()", apiAfterLog);
            return false;
        }

        boolean bResult = false;
        // An ID of 0 skips PushImpl entirely and returns false, while an ID of 7 goes to PushImpl.
        // The SDK test matches the one in setLocalNotification, so on a given device a
        // notification is cancelled through the same mechanism that scheduled it.
        if (minNotificationId < localNotificationID) {
            PushImpl pushImpl = PushImpl.getInstance();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) { // From API 26
                // The JobScheduler branch takes only the ID and needs no Context.
                bResult = pushImpl.cancelLocalNotificationWithJobScheduler(localNotificationID);
            } else {
                bResult = pushImpl.cancelLocalNotification(activity.getApplicationContext(), localNotificationID);
            }
        } else {
            // The message text is built only for the error log; this branch always returns false.
            StringBuffer sb = new StringBuffer();
            sb.append("localNotificationID is wrong.")
                    .append("\n 0 : notice push")
                    .append("\n can not be less than 1.")
                    .append("\n localNotificationID : " + localNotificationID);
            Log.e(TAG, sb.toString());

            apiAfterLog = "localPushID less than 1"
                    + "\nreturn : " + bResult;
            Log.d(TAG, apiAfterLog);
            Log.APIReturn("boolean Push.cancelLocalNotification()", apiAfterLog);
            return false;
        }

        apiAfterLog = "return : " + bResult;
        Log.d(TAG, apiAfterLog);
        Log.APIReturn("boolean Push.cancelLocalNotification()", apiAfterLog);
        return bResult;
    }

    /**
     * Removes all notifications.
     */
    public static void deleteAllNotification() {
        // Clears notifications through PushImpl using the application Context. Only the call
        // itself is logged, with null parameter text. With no Activity it logs an error and
        // returns without effect, and there is no return value or callback to signal either
        // outcome.
        String apiLog = "void Push.deleteAllNotification()";
        Log.APICalled(apiLog, null);

        final Activity activity = ActivityManager.getInstance().getActivity();
        if (activity == null) {
            Log.e(TAG, "Session.createSession(Activity activity) not called." + "\n activity is null");
            return;
        }

        PushImpl.getInstance().deleteAllNotification(activity.getApplicationContext());
    }
}
