/*
 * Public entry point of the SDK. Static createSession checks configuration, sets the initialized
 * flag and starts SessionImpl; getInstance then returns the single Session. Its instance methods
 * log each call and forward it to SessionImpl, ChannelManager or ActivityManager. Asynchronous
 * calls first ask ActivityManager for an activity. Without one, they build a failure Result, log
 * and report it, and call the listener at once on the calling thread. Otherwise they wrap the
 * listener in a callback class that logs, reports and posts the real result to that activity's UI
 * thread. The nested types carry OTP and channel-connection data and define the listener
 * contracts.
 */
package com.zalvovan;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import com.zalvovan.core.ActivityManager;
import com.zalvovan.core.ChannelManager;
import com.zalvovan.core.ConfigurationImpl;
import com.zalvovan.core.SessionImpl;
import com.zalvovan.core.SessionStatus;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class Session {
    static final String TAG = Session.class.getName();

    //==============================================================================================
    // Options
    //==============================================================================================

    public static int OTP_HISTORY_PERIOD = 30;
    public static int OTP_LENGTH = 8;
    public static int OTP_LIFE_CYCLE = 180;

    /**
     * Sends a failed Result to a crash reporter found by reflection, so start-up and calls work
     * whether or not that class is present; any exception from the lookup or the call is
     * swallowed. Empty subtags, null results and successful results are ignored. Example: a signIn
     * failure with detail code -101003 becomes reportPlatformLog("signIn", its domain, -101003,
     * "Activity is null").
     */
    static void reportFailure(String subtag, Result result) {
        if (TextUtils.isEmpty(subtag) == true) {
            return;
        }

        if (result == null) {
            return;
        }

        // network failures (-102102, -102101) are not reported
        if (!result.isSuccess()
                && result.getDetailCode() != -102102
                && result.getDetailCode() != -102101) {
            // The static method is invoked with a null receiver. Its parameters must be exactly
            // String, String, int, String, or getDeclaredMethod throws and nothing is reported.
            try {
                Class<?> crClass = Class.forName("net.zalvovan.crash.CrashReporter");
                Method method = crClass.getDeclaredMethod("reportPlatformLog", new Class<?>[]{String.class, String.class, int.class, String.class});
                method.invoke(null, subtag, result.getDomain(), result.getDetailCode(), result.getMessage());
            } catch (Exception e) {
            }
        }
    }

    /**
     * Mutable holder for a fail count and a retry time kept as text. The no-argument form gives
     * zero and an empty string; the failure paths of requestOTPInfo and copyPlayerIDWithOTP hand
     * that to listeners in place of null.
     */
    public static class RestrictOTPInput {
        int failCount;
        String retryDateTime;

        public RestrictOTPInput() {
            failCount = 0;
            retryDateTime = new String();
        }

        public RestrictOTPInput(int failCount, String retryDateTime) {
            this.failCount = failCount;
            this.retryDateTime = retryDateTime;
        }

        public int getFailCount() {
            return failCount;
        }

        public String getRetryDateTime() {
            return retryDateTime;
        }

        public void setFailCount(int failCount) {
            this.failCount = failCount;
        }

        public void setRetryDateTime(String retryDateTime) {
            this.retryDateTime = retryDateTime;
        }

        public String toString() {
            return "RestrictOTPInput{" +
                    "FailCount=" + failCount +
                    ", RetryDateTime=" + retryDateTime +
                    '}';
        }
    }

    /**
     * Mutable record of a game code, player ID and creation date, all kept as strings exactly as
     * given. Its toString is what appears in the OTP callback log lines.
     */
    public static class OTPAuthenticationHistory {
        private String gameCode;
        private String playerID;
        private String creationDate;

        public OTPAuthenticationHistory(String gameCode, String playerID, String creationDate) {
            this.gameCode = gameCode;
            this.playerID = playerID;
            this.creationDate = creationDate;
        }

        public String getCreationDate() {
            return creationDate;
        }

        public String getGameCode() {
            return gameCode;
        }

        public String getPlayerID() {
            return playerID;
        }

        public void setCreationDate(String creationDate) {
            this.creationDate = creationDate;
        }

        public void setGameCode(String gameCode) {
            this.gameCode = gameCode;
        }

        public void setPlayerID(String playerID) {
            this.playerID = playerID;
        }

        public String toString() {
            return "OTPAuthenticationHistory{" +
                    "GameCode=" + gameCode +
                    ", PlayerID=" + playerID +
                    ", CreationDate=" + creationDate +
                    '}';
        }
    }

    public static class OTPInfo {
        private String OTP;
        private String playerID;
        private String region;
        private List<OTPAuthenticationHistory> OTPAuthenticationHistoryList;

        /**
         * Gives empty strings and a new empty ArrayList. requestOTPInfo's failure path passes this
         * to listeners, so every getter returns a non-null value there.
         */
        public OTPInfo() {
            this.OTP = new String();
            this.playerID = new String();
            this.region = new String();
            this.OTPAuthenticationHistoryList = new ArrayList<OTPAuthenticationHistory>();
        }

        /**
         * Stores the given list reference itself, so later changes to that list show through
         * getOTPAuthenticationHistoryList.
         */
        public OTPInfo(String OTP, String playerID, String region, List<OTPAuthenticationHistory> OTPAuthenticationHistoryList) {
            this.OTP = OTP;
            this.playerID = playerID;
            this.region = region;
            this.OTPAuthenticationHistoryList = OTPAuthenticationHistoryList;
        }

        public String getOTP() {
            return OTP;
        }

        public List<OTPAuthenticationHistory> getOTPAuthenticationHistoryList() {
            return OTPAuthenticationHistoryList;
        }

        public String getPlayerID() {
            return playerID;
        }

        public String getRegion() {
            return region;
        }

        public void setOTP(String OTP) {
            this.OTP = OTP;
        }

        public void setOTPAuthenticationHistoryList(List<OTPAuthenticationHistory> OTPAuthenticationHistoryList) {
            this.OTPAuthenticationHistoryList = OTPAuthenticationHistoryList;
        }

        public void setPlayerID(String playerID) {
            this.playerID = playerID;
        }

        public void setRegion(String region) {
            this.region = region;
        }

        public String toString() {
            return "OTPInfo{" +
                    "OTP=" + OTP +
                    ", PlayerID=" + playerID +
                    ", Region=" + region +
                    ", OTPAuthenticationHistoryList=" + OTPAuthenticationHistoryList +
                    '}';
        }
    }

    /**
     * One connection choice offered to a connect listener. It has only getters, and
     * selectChannelConnectOption reads its channelName field directly to name the channel the
     * choice belongs to.
     */
    public static class ChannelConnectOption {

        private ChannelConnectOptionType type;
        private String playerID;
        private String channelName;
        private String channelID;
        private String region;

        public ChannelConnectOption(ChannelConnectOptionType type, String playerID, String channelName, String channelID, String region) {
            this.type = type;
            this.playerID = playerID;
            this.channelName = channelName;
            this.channelID = channelID;
            this.region = region;
        }

        public String getChannelID() {
            return channelID;
        }

        public String getChannelName() {
            return channelName;
        }

        public String getPlayerID() {
            return playerID;
        }

        public String getRegion() {
            return region;
        }

        public ChannelConnectOptionType getType() {
            return type;
        }

        /**
         * type.getName() is called without a check, so this needs a non-null type.
         */
        public String toString() {
            return "ChannelConnectOption{" +
                    "Type=" + type.getName() +
                    ", PlayerID=" + playerID +
                    ", Channel=" + channelName +
                    ", ChannelID=" + channelID +
                    ", Region=" + region +
                    '}';
        }
    }

    /**
     * Each constant pairs a numeric code with a label equal to its own name.
     * ChannelConnectOption.toString prints the label.
     */
    public static enum ChannelConnectOptionType {
        Cancel(0, "Cancel"),
        LoadChannelConnection(2, "LoadChannelConnection"),
        CreateChannelConnection(3, "CreateChannelConnection");

        private int value;
        private String label;

        ChannelConnectOptionType(int value, String label) {
            this.value = value;
            this.label = label;
        }

        public String getName() {
            return label;
        }

        public int getValue() {
            return value;
        }

    }

    public static boolean USE_CHANNEL_CONNECTION_MODIFIED = false;

    /**
     * Callback contracts for the asynchronous calls. On the normal path the wrapper classes call
     * them on the UI thread; when no activity is held, the methods below call them directly on the
     * caller's thread.
     */
    public static interface CreateSessionListener {
        public void onComplete(Result result);
    }

    public static interface SignInListener {
        public void onSignIn(Result result);
    }

    public static interface ChannelSignInListener {
        public void onChannelSignIn(Result result, String channel);
    }

    public static interface ConnectToChannelListener {
        public void onConnect(Result result, List<ChannelConnectOption> channelConnectOptionList);
    }

    public static interface SelectChannelConnectOptionListener {
        public void onSelect(Result result);
    }

    public static interface DisconnectFromChannelListener {
        public void onDisconnect(Result result);
    }

    public static interface IssueOTPListener {
        public void onIssue(Result result, String OTP, List<OTPAuthenticationHistory> OTPAuthenticationHistoryList);
    }

    public static interface RequestOTPInfoListener {
        public void onReceived(Result result, OTPInfo OTPInfo, RestrictOTPInput input);
    }

    public static interface CopyPlayerIDWithOTPListener {
        public void onCopy(Result result, RestrictOTPInput input);
    }

    /**
     * The JVM creates this instance only when getInstance first reads the field, and that happens
     * only after initialized is true. Class initialization makes the creation thread-safe.
     */
    private static class LazyHolder {
        static final Session instance = new Session();
    }

    private static class SessionHolder {
        static final Session instance = new Session();
    }
    
    /**
     * Set only by initialize2 after both configuration checks pass, and never cleared in this
     * class. Being volatile, a write on one thread is seen by createSession, getInstance and
     * onNewIntent on other threads.
     */
    private static volatile boolean initialized = false;
    /**
     * Runs the synchronous part of start-up and returns its outcome. On success it also hands the
     * listener to SessionImpl.initialize, which delivers the final completion, so callers call the
     * listener themselves only on failure.
     */
    private static Result initialize2(Activity activity, final CreateSessionListener listener) {

        if (activity == null) {
            return new Result(196610, -100003, "Activity is null. init fail");
        }

        //Try to set topActivity
        ActivityManager.getInstance().setActivity(activity);

        //Load Plugin
        com.zalvovan.core.ClassLoader.getInstance().loadPlugin(activity);

        //Default UI view theme
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // From API 21 on, the default UI theme becomes the platform Material full-screen theme
            // without an action bar; older devices keep whatever Configuration already holds.
            Configuration.UIVIEW_DEFAULT_THEME = android.R.style.Theme_Material_NoActionBar_Fullscreen;
        }

        ConfigurationImpl configImpl = ConfigurationImpl.getInstance();
        // Reads the XML configuration first. The adjustments, the dynamic check and the validation
        // that follow all work on this same ConfigurationImpl instance.
        configImpl.initWithXml();

        configImpl.disableUseLogIfRealZone();
        configImpl.disableUsePushIfNChina();
        configImpl.setDefaultLanguage();

        configImpl.checkDynamicConfiguration();
        configImpl.print();

        ChannelManager channelManager = ChannelManager.getInstance();
        channelManager.print();

        // If either this check or the channel check below fails, the activity set earlier is
        // cleared and initialized stays false. Later instance calls then answer with their own
        // "Activity is null" failure, and createSession can run initialize2 again.
        if (!configImpl.checkConfiguration()) {
            ActivityManager.getInstance().setActivity(null);
            return new Result(196610, -100101, "Configuration setting is fail. Check nmconfiguration.xml");
        }

        if (!channelManager.checkConfiguration()) {
            ActivityManager.getInstance().setActivity(null);
            return new Result(196610, -100102, "Channel Configuration setting is fail");
        }

        // The flag is set before SessionImpl.initialize runs. A createSession call that arrives
        // during that start-up therefore takes one of the initialized branches below instead of
        // repeating initialize2.
        initialized = true;
        SessionImpl.getInstance().initialize(listener);
        return new Result(0, "Success");
    }

    /**
     * Initialize SDK.
     * Use an listener to get result.
     */
    public static void createSession(Activity activity, final CreateSessionListener listener) {
        String parameters = "Parameters\n" +
                "activity : " + activity + "\n" +
                "listener : " + listener;
        Log.APICalled("void Session.createSession()", parameters);
        android.util.Log.d(Session.class.getName(), parameters);

        // Every completion path goes through this wrapper. It logs success at debug level and
        // failure at error level, records the API callback, and only then calls the caller's
        // listener if there is one. It runs on whichever thread completes the request, not
        // necessarily the UI thread.
        CreateSessionListener interceptor = new CreateSessionListener() {
            public void onComplete(Result result) {
                if (result.isSuccess() == true) {
                    android.util.Log.d(Session.class.getName(), result.toString());
                } else {
                    android.util.Log.e(Session.class.getName(), result.toString());
                }
                Log.APICallback("void Session.createSession()", result.toString());
                if (listener != null) {
                    listener.onComplete(result);
                }
            }
        };

        SessionImpl sessionImpl = SessionImpl.getInstance();
        SessionStatus status = sessionImpl.getStatus();

        // Already initialized, and SessionImpl's status compares greater than INITIALIZING: report
        // success at once without touching SessionImpl.
        if (initialized == true && status.compare(SessionStatus.INITIALIZING) > 0) {
            Result result = new Result(0, "Success");
            android.util.Log.w(Session.class.getName(), "Already created");
            interceptor.onComplete(result);
            return;
        }

        // A second call while start-up is still running is answered with detail code -100103
        // instead of starting again.
        if (initialized == true && status == SessionStatus.INITIALIZING) {
            interceptor.onComplete(new Result(196614, -100103, "Already API called : createSession"));
            return;
        }

        // Initialized but status NONE: configuration has already passed, so only
        // SessionImpl.requestGmc2 is repeated, with the new interceptor receiving its result.
        if (initialized == true && status == SessionStatus.NONE) {
            //Retry GMC2 request
            android.util.Log.d(Session.class.getName(), "Retry to get zalvovanS constants.");
            sessionImpl.requestGmc2(interceptor);
            return;
        }

        // Every remaining case, including the first call, runs the full start-up. A success is
        // reported later through SessionImpl, so only an immediate failure is delivered here.
        Result result = initialize2(activity, interceptor);
        if (result.isSuccess() == false) {
            interceptor.onComplete(result);
        }
    }

    /**
     * Synchronous variant. It returns true at once if initialized is already set, whatever
     * SessionImpl's status is; otherwise it runs initialize2 with no listener and returns whether
     * that step passed. It therefore cannot report the later SessionImpl completion.
     */
    public static boolean createSession(Activity activity) {
        String parameters = "Parameters\n" +
                "activity : " + activity;
        Log.APICalled("boolean Session.createSession()", parameters);
        android.util.Log.d(Session.class.getName(), parameters);

        if (initialized == true) {
            android.util.Log.w(Session.class.getName(), "Already created");
            android.util.Log.d(Session.class.getName(), "return true");
            Log.APIReturn("boolean Session.createSession()", "return true");
            return true;
        }

        Result result = initialize2(activity, null);

        if (result.isSuccess() == false) {
            android.util.Log.e(Session.class.getName(), result.getMessage());
            Log.APIReturn("boolean Session.createSession()", result.getMessage() + " return false");
            return false;
        } else {
            Log.d(Session.class.getName(), "return true");
            Log.APIReturn("boolean Session.createSession()", "return true");
            return true;
        }
    }

    /**
     * get created Session instance. check a session is created.
     *
     * @return Session instance
     */
    public static Session getInstance() {
        // Returns null until a createSession call has passed initialize2, so callers must check
        // the result before using any instance method.
        if (initialized == true) {
            return LazyHolder.instance;
        } else {
            Log.e(TAG, "Session has not been created yet. call API. boolean createSession(Activity activity)");
            return null;
        }
    }
    
    /**
     * Rebroadcasts a copy of an incoming intent through the application context. The copy carries
     * only the action and the extras, plus a broadcastSenderName extra. Nothing is sent if the
     * context, the intent, its action or its extras is missing.
     */
    private static void sendBroadcastIntent(Context context, Intent intent) {
        if (context == null || intent == null) {
            return;
        }

        String action = intent.getAction();
        if (action == null) {
            return;
        }

        Bundle extras = intent.getExtras();
        if (extras == null) {
            return;
        }

        Intent sendIntent = new Intent();
        sendIntent.setAction(action);
        sendIntent.putExtras(extras);

        // The frame at index 3 of the current stack trace is read, and only its method name is
        // kept despite the variable's name. Traces shorter than four frames leave "unknown".
        StackTraceElement[] elements = Thread.currentThread().getStackTrace();
        String sourceClassName = "unknown";
        if (elements.length >= 4) {
            sourceClassName = elements[3].getMethodName();
        }
        sendIntent.putExtra("broadcastSenderName", sourceClassName);

        context.getApplicationContext().sendBroadcast(sendIntent);
    }

    /**
     * Static, so it works before createSession. It rebroadcasts the activity's launch intent; when
     * the activity is null, nothing is sent and the call is logged with null parameters.
     */
    public static void onCreated(Activity activity)
    {
        String parameters = null;
        if (activity != null) {
            Intent intent = activity.getIntent();
            sendBroadcastIntent(activity, intent);
            parameters = "Parameters\n" +
                    "newConfig : " + intent;
        }

        Log.APICalled("void Session.onCreated()", parameters);
    }

    /**
     * The intent is always rebroadcast, but it is forwarded to ActivityManager only once
     * initialized is true.
     */
    public static void onNewIntent(Context context, Intent newConfig)
    {
        Log.APICalled("void Session.onNewIntent()", "Parameters\n" +
                "newConfig : " + newConfig);
        sendBroadcastIntent(context, newConfig);

        if (Session.initialized == true) {
            ActivityManager.getInstance().onNewIntent(newConfig);
        }
    }

    /**
     * Without an activity in ActivityManager, the listener receives detail code -101003
     * synchronously on the calling thread. Otherwise SignInCallback logs SessionImpl's result and
     * posts it to that activity's UI thread.
     */
    public void signIn(SignInListener listener) {

        String parameters = "Parameters\n" +
                "listener : " + listener;
        Log.APICalled("void Session.signIn()", parameters);
        Log.d(Session.class.getName(), parameters);

        Activity activity = ActivityManager.getInstance().getActivity();
        
        if (activity == null) {
            Log.e(Session.class.getName(), "Session.createSession(Activity activity) not called");
            Result result = new Result(196610, -101003, "Activity is null");
            String returnLog = result.toString();
            Log.d(Session.class.getName(), "signIn_callback " + returnLog);
            Log.APICallback("void Session.signIn()", returnLog);
            reportFailure("signIn", result);

            if (listener != null) {
                listener.onSignIn(result);
            }
            return;
        }
        
        SignInCallback interceptor = new SignInCallback(this, listener, activity);
        SessionImpl.getInstance().signIn(interceptor, false);
    }

    /**
     * Registers a lasting listener with ChannelManager instead of starting a request. With no
     * activity, nothing is registered and the listener is called once, immediately, with detail
     * code -116003 and a null channel.
     */
    public void setChannelSignInListener(ChannelSignInListener listener) {
        String parameters = "Parameters\n" +
                "listener : " + listener;
        Log.APICalled("void Session.setChannelSignInListener()", parameters);
        Log.d(Session.class.getName(), parameters);

        Activity activity = ActivityManager.getInstance().getActivity();

        if (activity == null) {
            Log.e(Session.class.getName(), "Session.createSession(Activity activity) not called");
            Result result = new Result(196610, -116003, "Activity is null");
            // Kept null only so this log line has the same shape as the one ChannelSignInCallback
            // writes.
            String channel = null;
            String returnLog = result + "\n" + "channel : " + channel;
            Log.d(Session.class.getName(), "setChannelSignInListener_callback " + returnLog);
            Log.APICallback("void Session.setChannelSignInListener()", returnLog);
            reportFailure("setChannelSignInListener", result);

            if (listener != null) {
                listener.onChannelSignIn(result, null);
            }
            return;
        }

        ChannelSignInCallback interceptor = new ChannelSignInCallback(this, listener, activity);
        ChannelManager.getInstance().setChannelSignInListener(interceptor);
    }


    /**
     * Without an activity, the listener receives detail code -102003 with an empty, non-null
     * option list. Otherwise ChannelManager reports through a ConnectToChannelCallback that
     * remembers the requested channel for its logs.
     */
    public void connectToChannel(String channel, ConnectToChannelListener listener) {
        String parameters = "Parameters\n" +
                "channel : " + channel + "\n" +
                "listener : " + listener;
        Log.APICalled("void Session.connectToChannel()", parameters);
        Log.d(Session.class.getName(), parameters);

        Activity activity = ActivityManager.getInstance().getActivity();
        if (activity == null) {
            Log.e(Session.class.getName(), "Session.createSession(Activity activity) not called");
            Result result = new Result(196610, -102003, "Activity is null");
            List<ChannelConnectOption> channelConnectOptionList = new ArrayList<ChannelConnectOption>();
            String returnLog = result + "\nchannel : " + channel;
            Log.d(Session.class.getName(), "connectToChannel_callback " + returnLog);
            Log.APICallback("void Session.connectToChannel()", returnLog);
            reportFailure("connectToChannel", result);

            if (listener != null) {
                listener.onConnect(result, channelConnectOptionList);
            }
            return;
        }

        ConnectToChannelCallback interceptor = new ConnectToChannelCallback(this, channel, listener, activity);
        ChannelManager.getInstance().connectToChannel(channel, interceptor);
    }

    /**
     * Without an activity, the listener receives detail code -103003 at once. Otherwise
     * ChannelManager gets the option along with its channel name and reports through a
     * SelectOptionCallback.
     */
    public void selectChannelConnectOption(ChannelConnectOption channelConnectOption, SelectChannelConnectOptionListener listener) {
        String parameters = "Parameters\n" +
                "option : " + channelConnectOption + "\n" +
                "listener : " + listener;

        Log.APICalled("void Session.selectChannelConnectOption()", parameters);
        Log.d(Session.class.getName(), parameters);

        Activity activity = ActivityManager.getInstance().getActivity();
        if (activity == null) {
            Log.e(Session.class.getName(), "Session.createSession(Activity activity) not called");
            Result result = new Result(196610, -103003, "Activity is null");
            String returnLog = result.toString();
            Log.d(Session.class.getName(), "selectChannelConnectOption_callback " + returnLog);
            Log.APICallback("void Session.selectChannelConnectOption()", returnLog);
            reportFailure("selectChannelConnectOption", result);

            if (listener != null) {
                listener.onSelect(result);
            }
            return;
        }
        String channel = null;
        SelectOptionCallback interceptor = new SelectOptionCallback(this, listener, activity);
        // The name is read from the option's private field, which the outer class can access. A
        // null option is still forwarded, with a null channel.
        if (channelConnectOption != null) {
            channel = channelConnectOption.channelName;
        }
        ChannelManager.getInstance().selectChannelConnectOption(channel, channelConnectOption, interceptor);
    }

    /**
     * Without an activity, the listener receives detail code -104003 at once. The channel then
     * appears only in the debug line, not in the API callback log.
     */
    public void disconnectFromChannel(String channel, DisconnectFromChannelListener listener) {
        String parameters = "Parameters\n" +
                "channel : " + channel + "\n" +
                "listener : " + listener;

        Log.APICalled("void Session.disconnectFromChannel()", parameters);
        Log.d(Session.class.getName(), parameters);

        Activity activity = ActivityManager.getInstance().getActivity();

        if (activity == null) {
            Log.e(Session.class.getName(), "Session.createSession(Activity activity) not called");
            Result result = new Result(196610, -104003, "Activity is null");
            String returnLog = result.toString();
            Log.d(Session.class.getName(), "disconnectFromChannel_callback " + channel + ", " + returnLog);
            Log.APICallback("void Session.disconnectFromChannel()", returnLog);
            reportFailure("disconnectFromChannel", result);

            if (listener != null) {
                listener.onDisconnect(result);
            }
            return;
        }

        DisconnectCallback interceptor = new DisconnectCallback(this, channel, listener, activity);
        ChannelManager.getInstance().disconnectFromChannel(channel, interceptor);

    }

    /**
     * Synchronous lookup in ChannelManager; whatever it returns is logged and passed back
     * unchanged. It does not check for an activity or for initialization.
     */
    public String getChannelID(String channel) {
        String parameters = "Parameters\n" +
                "channel : " + channel;
        Log.APICalled("String Session.getChannelID()", parameters);
        Log.d(Session.class.getName(), parameters);
        String channelID = ChannelManager.getInstance().getChannelID(channel);
        String returnLog = "channelID : " + channelID;
        Log.d(Session.class.getName(), returnLog);
        Log.APIReturn("String Session.getChannelID()", returnLog);
        return channelID;
    }

    /**
     * Forwards the cipher type to SessionImpl and returns its Cipher unchanged after logging it.
     */
    public Cipher getCipherData(CipherType cipherType) {
        String parameters = "Parameters\n" +
                "cipherType : " + cipherType;
        Log.APICalled("Cipher Session.getCipherData()", parameters);
        Log.d(Session.class.getName(), parameters);
        Cipher cipher = SessionImpl.getInstance().getCipherData(cipherType);
        String returnLog = "cipher : " + cipher;
        Log.d(Session.class.getName(), returnLog);
        Log.APIReturn("Cipher Session.getCipherData()", returnLog);
        return cipher;
    }

    /**
     * Returns SessionImpl's string of channels connected by the auth server, logged as it is.
     */
    public String getConnectedChannelsByAuthServer() {
        Log.APICalled("String Session.getConnectedChannelsByAuthServer()", null);
        String returnValue = SessionImpl.getInstance().getConnectedChannelsByAuthServer();
        String returnLog = "connectedChannelsByAuthServer : " + returnValue;
        Log.d(Session.class.getName(), returnLog);
        Log.APIReturn("String Session.getConnectedChannelsByAuthServer()", returnLog);
        return returnValue;
    }

    /**
     * Without an activity, the listener receives detail code -106003 with an empty OTP string and
     * an empty history list, not nulls. SessionImpl is fetched before the check but used only on
     * the normal path.
     */
    public void issueOTP(IssueOTPListener listener) {
        String parameters = "Parameters\n" +
                "listener : " + listener;

        Log.APICalled("void Session.issueOTP()", parameters);
        Log.d(Session.class.getName(), parameters);

        SessionImpl sessionImpl = SessionImpl.getInstance();
        Activity activity = ActivityManager.getInstance().getActivity();
        if (activity == null) {
            Log.e(Session.class.getName(), "Session.createSession(Activity activity) not called");
            Result result = new Result(196610, -106003, "Activity is null");
            String returnLog = result.toString();
            Log.d(Session.class.getName(), "issueOTP_callback " + returnLog);
            Log.APICallback("void Session.issueOTP()", returnLog);
            reportFailure("issueOTP", result);

            if (listener != null) {
                listener.onIssue(result, new String(), new ArrayList<OTPAuthenticationHistory>());
            }
            return;
        }

        IssueOTPCallback interceptor = new IssueOTPCallback(this, listener, activity);
        sessionImpl.issueOTP(interceptor);
    }

    /**
     * Without an activity, the listener receives detail code -107003 with a default OTPInfo and
     * RestrictOTPInput, so every field it reads is non-null. Otherwise SessionImpl looks up the
     * given OTP and answers through a RequestOTPInfoCallback.
     */
    public void requestOTPInfo(String OTP, RequestOTPInfoListener listener) {
        String parameters = "Parameters\n" +
                "OTP : " + OTP + ", listener : " + listener;

        Log.APICalled("void Session.requestOTPInfo()", parameters);
        Log.d(Session.class.getName(), parameters);

        SessionImpl sessionImpl = SessionImpl.getInstance();
        Activity activity = ActivityManager.getInstance().getActivity();
        if (activity == null) {
            Log.e(Session.class.getName(), "Session.createSession(Activity activity) not called");
            Result result = new Result(196610, -107003, "Activity is null");
            String returnLog = result.toString();
            Log.d(Session.class.getName(), "requestOTP_callback " + returnLog);
            Log.APICallback("void Session.requestOTPInfo()", returnLog);
            reportFailure("requestOTPInfo", result);

            if (listener != null) {
                listener.onReceived(result, new OTPInfo(), new RestrictOTPInput());
            }
            return;
        }

        RequestOTPInfoCallback interceptor = new RequestOTPInfoCallback(this, listener, activity);
        sessionImpl.requestOTPInfo(OTP, interceptor);
    }

    /**
     * Without an activity, the listener receives detail code -108003 and a RestrictOTPInput with
     * zero failures and an empty retry time. Otherwise SessionImpl handles the OTP and answers
     * through a CopyPlayerIDCallback.
     */
    public void copyPlayerIDWithOTP(String OTP, CopyPlayerIDWithOTPListener listener) {
        String parameters = "Parameters\n" +
                "OTP : " + OTP + ", listener : " + listener;

        Log.APICalled("void Session.copyPlayerIDWithOTP()", parameters);
        Log.d(Session.class.getName(), parameters);

        SessionImpl sessionImpl = SessionImpl.getInstance();

        Activity activity = ActivityManager.getInstance().getActivity();
        if (activity == null) {
            Log.e(Session.class.getName(), "Session.createSession(Activity activity) not called");
            Result result = new Result(196610, -108003, "Activity is null");
            String returnLog = result.toString();
            Log.d(Session.class.getName(), "copyPlayerIDWithOTP_callback " + returnLog);
            Log.APICallback("void Session.copyPlayerIDWithOTP()", returnLog);
            reportFailure("copyPlayerIDWithOTP", result);

            if (listener != null) {
                listener.onCopy(result, new RestrictOTPInput());
            }
            return;
        }

        CopyPlayerIDCallback interceptor = new CopyPlayerIDCallback(this, listener, activity);
        sessionImpl.copyPlayerIDWithOTP(OTP, interceptor);
    }

    public void resetSession() {
        Log.APICalled("void Session.resetSession()", null);
        SessionImpl sessionImpl = SessionImpl.getInstance();
        sessionImpl.resetSession();
    }

    /**
     * An empty or null token is logged as it is; any other value appears as four asterisks. The
     * real token is still what the method returns.
     */
    public String getGameToken() {
        Log.APICalled("String Session.getGameToken()", null);
        SessionImpl sessionImpl = SessionImpl.getInstance();
        String returnValue = sessionImpl.getGameToken();
        // the token itself is kept out of the logs
        String returnLog = "gameToken : " + (TextUtils.isEmpty(returnValue) ? returnValue : "****");
        Log.d(Session.class.getName(), returnLog);
        Log.APIReturn("String Session.getGameToken()", returnLog);
        return returnValue;
    }

    /**
     * This getter and the ones below, except getGameToken, read their value from SessionImpl, log
     * it in plain text and return it unchanged.
     */
    public String getCountryCode() {
        Log.APICalled("String Session.getCountryCode()", null);
        SessionImpl sessionImpl = SessionImpl.getInstance();
        String returnValue = sessionImpl.getCountryCode();
        String returnLog = "countryCode : " + returnValue;
        Log.d(Session.class.getName(), returnLog);
        Log.APIReturn("String Session.getCountryCode()", returnLog);
        return returnValue;
    }

    public String getJoinedCountryCode() {
        Log.APICalled("String Session.getJoinedCountryCode()", null);
        SessionImpl sessionImpl = SessionImpl.getInstance();
        String returnValue = sessionImpl.getJoinedCountryCode();
        String returnLog = "JoinedCountryCode : " + returnValue;
        Log.d(Session.class.getName(), returnLog);
        Log.APIReturn("String Session.getJoinedCountryCode()", returnLog);
        return returnValue;
    }

    public String getPlayerID() {
        Log.APICalled("String session.getPlayerID()", null);
        SessionImpl sessionImpl = SessionImpl.getInstance();
        String returnValue = sessionImpl.getPlayerID();
        String returnLog = "playerID : " + returnValue;
        Log.d(Session.class.getName(), returnLog);
        Log.APIReturn("String session.getPlayerID()", returnLog);
        return returnValue;
    }

    public String getRegion() {
        Log.APICalled("String Session.getRegion()", null);
        SessionImpl sessionImpl = SessionImpl.getInstance();
        String returnValue = sessionImpl.getRegion();
        String returnLog = "region : " + returnValue;
        Log.d(Session.class.getName(), returnLog);
        Log.APIReturn("String Session.getRegion()", returnLog);
        return returnValue;
    }

    /**
     * setWorld, removeWorld and getWorld each log the call and delegate to the SessionImpl method
     * of the same name.
     */
    public void setWorld(String worldID) {
        String parameters = "Parameters\n" +
                "worldID : " + worldID;
        Log.APICalled("void Session.setWorld()", parameters);
        Log.d(Session.class.getName(), parameters);
        SessionImpl sessionImpl = SessionImpl.getInstance();
        sessionImpl.setWorld(worldID);
    }

    public void removeWorld() {
        Log.APICalled("void Session.removeWorld()", null);
        SessionImpl sessionImpl = SessionImpl.getInstance();
        sessionImpl.removeWorld();
    }

    public String getWorld() {
        Log.APICalled("String Session.getWorld()", null);
        SessionImpl sessionImpl = SessionImpl.getInstance();
        String returnValue = sessionImpl.getWorld();
        String returnLog = "world : " + returnValue;
        Log.d(Session.class.getName(), returnLog);
        Log.APIReturn("String Session.getWorld()", returnLog);
        return returnValue;
    }


    public String getIPAddress() {
        Log.APICalled("String Session.getIPAddress()", null);
        SessionImpl sessionImpl = SessionImpl.getInstance();
        String returnValue = sessionImpl.getClientIP();
        String returnLog = "IP address : " + returnValue;
        Log.d(Session.class.getName(), returnLog);
        Log.APIReturn("String Session.getIPAddress()", returnLog);
        return returnValue;
    }


    /**
     * These lifecycle hooks log the call and pass it unchanged to ActivityManager. As instance
     * methods, they can be reached only through the non-null Session from getInstance.
     */
    public void onStop() {
        Log.APICalled("void Session.onStop()", null);
        ActivityManager activityManager = ActivityManager.getInstance();
        activityManager.onStop();
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        String parameters = "Parameters\n" +
                "requestCode : " + requestCode + "\n" +
                "resultCode : " + resultCode + "\n" +
                "data : " + data;
        Log.APICalled("void Session.onActivityResult()", parameters);
        Log.d(Session.class.getName(), parameters);
        ActivityManager activityManager = ActivityManager.getInstance();
        activityManager.onActivityResult(requestCode, resultCode, data);
    }

    public void onConfigurationChanged(android.content.res.Configuration newConfig) {
        Log.APICalled("void Session.onConfigurationChanged()", "Parameters\n" +
                "newConfig : " + newConfig);
        ActivityManager activityManager = ActivityManager.getInstance();
        activityManager.onConfigurationChanged(newConfig);
    }


    public void onPause() {
        Log.APICalled("void Session.onPause()", null);
        ActivityManager activityManager = ActivityManager.getInstance();
        activityManager.onPause();
    }


    public void onResume() {
        Log.APICalled("void Session.onResume()", null);
        ActivityManager activityManager = ActivityManager.getInstance();
        activityManager.onResume();
    }

    public void onDestroy() {
        Log.APICalled("void Session.onDestroy()", null);
        ActivityManager activityManager = ActivityManager.getInstance();
        activityManager.onDestroy();
    }


    /**
     * The log text joins array entries with no separator, so grantResults {0, -1} is written as
     * "0-1". Null arrays are left out of the log but are still forwarded to ActivityManager as
     * given.
     */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        StringBuilder parametersStringBuilder = new StringBuilder();
        parametersStringBuilder.append("Parameters\n");
        parametersStringBuilder.append("requestCode : ");
        parametersStringBuilder.append(requestCode);
        parametersStringBuilder.append(", permissions : ");
        if (permissions != null) {
            for (String permission : permissions) {
                parametersStringBuilder.append(permission);
            }
        }
        parametersStringBuilder.append(", grantResults : ");
        if (grantResults != null) {
            for (int grantResult : grantResults) {
                parametersStringBuilder.append(grantResult);
            }
        }
        String parameters = parametersStringBuilder.toString();
        Log.APICalled("void Session.onRequestPermissionsResult()", parameters);
        Log.d(Session.class.getName(), parameters);
        ActivityManager activityManager = ActivityManager.getInstance();
        activityManager.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
    /**
     * Replaces the activity held by ActivityManager. Later asynchronous calls check this activity
     * and capture it for their callbacks; callbacks already created keep the activity they were
     * given.
     */
    public void setActivity(Activity activity) {
        String parameters = "Parameters\n" +
                "activity : " + activity;
        Log.APICalled("void Session.setActivity()", parameters);
        Log.d(Session.class.getName(), parameters);
        ActivityManager activityManager = ActivityManager.getInstance();
        activityManager.setActivity(activity);
    }

    /**
     * Private, so the only instances are those the holder classes create.
     */
    private Session() {
    }
}
