package com.zalvovan.core;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.zalvovan.Cipher;
import com.zalvovan.CipherType;
import com.zalvovan.Configuration;
import com.zalvovan.Result;
import com.zalvovan.Session;
import com.zalvovan.auth.AuthDataManager;
import com.zalvovan.auth.SignInResultHandler;
import com.zalvovan.base.PlatformDetails;
import com.zalvovan.network.HttpAsyncTask;
import com.zalvovan.storage.SessionDataManager;
import com.zalvovan.util.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Queue;
import java.util.UUID;
import java.util.Vector;
import java.util.concurrent.ConcurrentLinkedQueue;

import kotlin.Unit;
import kotlin.jvm.functions.Function4;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The session behind {@link Session}: its status, the GMC2 constants, the signed-in player and its
 * game token, the world, OTPs and the cipher keys. Its callbacks (the plug-ins) hear of each step.
 */
public class SessionImpl {

    private static class SessionImplHolder {
        static final SessionImpl instance = new SessionImpl();
    }

    private final Vector<SessionCallback> callbacks = new Vector<>();
    private volatile SessionStatus status = SessionStatus.NONE;
    private Map<String, String> constants = new HashMap<>();
    private final Map<CipherType, Cipher> ciphers = new HashMap<>();
    private String gameToken;
    private String connectedChannels;
    /** Work waiting for the session to be initialized (the GMC2 constants loaded). */
    private final Queue<Runnable> queue = new ConcurrentLinkedQueue<>();

    public static SessionImpl getInstance() {
        return SessionImplHolder.instance;
    }

    private SessionImpl() {
    }

    private Context getContext() {
        return ActivityManager.getInstance().getApplicationContext();
    }

    public SessionStatus getStatus() {
        return status;
    }

    public Queue<Runnable> getQueue() {
        return queue;
    }

    public void addCallback(SessionCallback callback) {
        callbacks.add(callback);
    }

    private Object[] callbacks() {
        synchronized (callbacks) {
            return callbacks.toArray();
        }
    }

    /**
     * Starts the session: the callbacks hear onCreatedSession, then the GMC2 constants are
     * requested and the listener is told the outcome.
     */
    public void initialize(Session.CreateSessionListener listener) {
        for (Object callback : callbacks()) {
            ((SessionCallback) callback).onCreatedSession();
        }
        requestGmc2(listener);
    }

    /**
     * Requests the GMC2 constants from the configured GMC2 URL. Cached constants answer at once,
     * and the answer from the server then replaces them.
     */
    public void requestGmc2(final Session.CreateSessionListener listener) {
        status = SessionStatus.INITIALIZING;
        com.zalvovan.network.SessionNetwork.getConstants(getContext(), Configuration.getGameCode(), Configuration.getZone(),
                new com.zalvovan.network.SessionNetwork.GetConstantsV2Listener() {
                    @Override
                    public void onGet(Result result, Map<String, String> map) {
                        if (!result.isSuccess()) {
                            status = SessionStatus.NONE;
                        } else {
                            setConstants(map);
                            status = SessionStatus.INITIALIZED;
                            for (Object callback : callbacks()) {
                                ((SessionCallback) callback).onInitializedSession();
                            }
                        }
                        // The waiters run after a failure too: each one finds the session not
                        // initialized and fails its caller.
                        Runnable waiting;
                        while ((waiting = queue.poll()) != null) {
                            waiting.run();
                        }
                        if (listener != null) {
                            listener.onComplete(result);
                        }
                    }

                    @Override
                    public void onRefreshed(Result result, Map<String, String> map) {
                        if (result.isSuccess()) {
                            setConstants(map);
                        }
                    }
                }, true);
    }

    private void setConstants(Map<String, String> map) {
        if (map == null) {
            return;
        }
        constants = new HashMap<>(map);
        // PlatformDetails serves the same constants to the Kotlin side.
        for (Map.Entry<String, String> entry : map.entrySet()) {
            PlatformDetails.INSTANCE.set(entry.getKey(), entry.getValue());
        }
    }

    /**
     * A GMC2 constant by its key, or null when the constants have no such key.
     */
    public String getUrl(String key) {
        return constants.get(key);
    }

    /**
     * Signs the player in with the auth server. A device without a player ID gets a new one from
     * the server, and a device without a device key gets a new key first.
     *
     * @param updated true when the player has changed (channel connect), so the callbacks hear
     *                onUpdatedSession instead of onSignedSession; a sign-in that brings another
     *                player than the device's is heard as onInitializedSession before onSignedSession
     */
    public void signIn(final Session.SignInListener listener, final boolean updated) {
        // While the constants are on their way, the sign-in waits for them as the SDK's parts do.
        if (status == SessionStatus.INITIALIZING) {
            queue.add(new Runnable() {
                @Override
                public void run() {
                    signIn(listener, updated);
                }
            });
            return;
        }
        if (status.compare(SessionStatus.INITIALIZED) < 0) {
            listener.onSignIn(new Result(196614, -101001, "Session is not initialized. Call createSession first"));
            return;
        }
        String authUrl = getUrl("authUrl");
        if (TextUtils.isEmpty(authUrl)) {
            listener.onSignIn(new Result(65538, "authUrl is null or empty"));
            return;
        }
        final Context context = getContext();
        String playerID = getPlayerID();
        String adId = Utils.getAdvertisingId(context, null);
        SessionNetwork.INSTANCE.signIn(authUrl, playerID == null ? "" : playerID, getDeviceKey(), Configuration.getGameCode(),
                Utils.getAndroidID(context), getCountryCode(), adId,
                new SignInResultHandler("/mobileauth/v2/players/{playerID}/deviceKeys/{deviceKey}/accessToken",
                        new Function4<Result, String, JSONObject, JSONArray, Unit>() {
                            @Override
                            public Unit invoke(Result result, String token, JSONObject player, JSONArray cipherKeyList) {
                                if (result.isSuccess()) {
                                    onSignedIn(context, token, player, cipherKeyList, updated);
                                }
                                listener.onSignIn(result);
                                return Unit.INSTANCE;
                            }
                        }));
    }

    private void onSignedIn(Context context, String token, JSONObject player, JSONArray cipherKeyList, boolean updated) {
        boolean newPlayer = !player.optString("playerId").equals(getPlayerID());
        gameToken = token;
        // The Kotlin side (Auth, push registration) reads the signed-in player's token, player and
        // channels from AuthDataManager, whose listeners hear them change.
        AuthDataManager.INSTANCE.setGameToken(context, token);
        AuthDataManager.INSTANCE.setPlayerID(context, player.optString("playerId"));
        SessionDataManager.setPlayerID(context, player.optString("playerId"));
        SessionDataManager.setRegion(context, player.optString("gameRegion"));
        SessionDataManager.setJoinedCountryCode(context, player.optString("joinedCountryCode"));

        // Every "...Key" of the player but the device key names a connected channel.
        JSONObject channels = new JSONObject();
        Iterator<String> keys = player.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            if (key.contains("Key") && !key.equals("deviceKey") && !TextUtils.isEmpty(player.optString(key))) {
                try {
                    channels.put(key, player.optString(key));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        connectedChannels = channels.toString();
        Map<String, String> channelMap = new HashMap<>();
        for (Iterator<String> names = channels.keys(); names.hasNext(); ) {
            String name = names.next();
            channelMap.put(name, channels.optString(name));
        }
        AuthDataManager.INSTANCE.setConnectedChannelsByAuthServer(context, channelMap);

        ciphers.clear();
        if (cipherKeyList != null) {
            for (int i = 0; i < cipherKeyList.length(); i++) {
                JSONObject cipherKey = cipherKeyList.optJSONObject(i);
                if (cipherKey == null) {
                    continue;
                }
                for (CipherType cipherType : CipherType.values()) {
                    if (cipherType.getValue().equals(cipherKey.optString("cipherType"))) {
                        ciphers.put(cipherType, new Cipher(cipherType, cipherKey.optString("secretKey"),
                                cipherKey.optString("aesInitialVector")));
                    }
                }
            }
        }

        status = SessionStatus.SIGNIN_COMPLETE;
        for (Object callback : callbacks()) {
            if (updated) {
                ((SessionCallback) callback).onUpdatedSession(3);
            } else {
                if (newPlayer) {
                    // The plug-ins read the player as the session is initialized.
                    ((SessionCallback) callback).onInitializedSession();
                }
                ((SessionCallback) callback).onSignedSession();
            }
        }
    }

    /**
     * Forgets the signed-in player on this device: the next sign in gets a new player ID.
     */
    public void resetSession() {
        Context context = getContext();
        gameToken = null;
        connectedChannels = null;
        AuthDataManager.INSTANCE.setGameToken(context, null);
        AuthDataManager.INSTANCE.setPlayerID(context, null);
        ciphers.clear();
        SessionDataManager.setPlayerID(context, null);
        SessionDataManager.setWorld(context, null);
        if (status == SessionStatus.SIGNIN_COMPLETE) {
            status = SessionStatus.INITIALIZED;
        }
        // The plug-ins read 1 and 2 as a world change and 3 and 4 as another player.
        for (Object callback : callbacks()) {
            ((SessionCallback) callback).onUpdatedSession(4);
        }
    }

    public void setWorld(String world) {
        SessionDataManager.setWorld(getContext(), world);
        for (Object callback : callbacks()) {
            ((SessionCallback) callback).onUpdatedSession(2);
        }
    }

    public void removeWorld() {
        setWorld(null);
    }

    public String getWorld() {
        return SessionDataManager.getWorld(getContext());
    }

    public Cipher getCipherData(CipherType cipherType) {
        return ciphers.get(cipherType);
    }

    public String getConnectedChannelsByAuthServer() {
        return connectedChannels;
    }

    public String getGameToken() {
        return gameToken;
    }

    public String getPlayerID() {
        return SessionDataManager.getPlayerID(getContext());
    }

    /**
     * This device's key, made once and kept.
     */
    public String getDeviceKey() {
        Context context = getContext();
        String deviceKey = SessionDataManager.getDeviceKey(context);
        if (TextUtils.isEmpty(deviceKey)) {
            deviceKey = UUID.randomUUID().toString();
            SessionDataManager.setDeviceKey(context, deviceKey);
        }
        return deviceKey;
    }

    public String getCountryCode() {
        // requestGmc2 stores the country that the constants server gives through SessionDataManager.
        return SessionDataManager.getCountryCode(getContext());
    }

    public String getJoinedCountryCode() {
        return SessionDataManager.getJoinedCountryCode(getContext());
    }

    public String getRegion() {
        return SessionDataManager.getRegion(getContext());
    }

    public String getCity() {
        return PlatformDetails.INSTANCE.getCity(getContext());
    }

    public String getClientIP() {
        return PlatformDetails.INSTANCE.getClientIP(getContext());
    }

    public String getTrackingID() {
        return SessionDataManager.getTrackingID(getContext());
    }

    /**
     * The device, language and SDK headers that the platform's requests carry.
     */
    public Map<String, String> getZalvovanSDeviceInfo() {
        Map<String, String> deviceInfo = new HashMap<>();
        deviceInfo.put("NMDeviceKey", getDeviceKey());
        deviceInfo.put("NMLanguage", Locale.getDefault().toString());
        deviceInfo.put("NMOSVersion", Build.VERSION.RELEASE);
        deviceInfo.put("NMDeviceModel", Build.MODEL);
        deviceInfo.put("NMSDKVersion", Configuration.getSDKVersion());
        deviceInfo.put("NMMarketType", Configuration.getMarket());
        return deviceInfo;
    }

    /**
     * The signed-in session as cookies for the platform's web pages: game, player, token, device,
     * language, region, world and market. A value the session lacks is left out.
     */
    public Map<String, String> getCommonCookies() {
        Map<String, String> cookies = new HashMap<>();
        putCookie(cookies, "NMGameCode", Configuration.getGameCode());
        putCookie(cookies, "NMPlayerID", getPlayerID());
        putCookie(cookies, "NMGameToken", gameToken);
        putCookie(cookies, "NMDeviceKey", getDeviceKey());
        putCookie(cookies, "NMLanguage", Locale.getDefault().toString());
        putCookie(cookies, "NMRegion", getRegion());
        putCookie(cookies, "NMWorld", getWorld());
        putCookie(cookies, "NMCountryCode", getCountryCode());
        putCookie(cookies, "NMJoinedCountryCode", getJoinedCountryCode());
        putCookie(cookies, "NMMarketType", Configuration.getMarket());
        putCookie(cookies, "NMSDKVersion", Configuration.getSDKVersion());
        return cookies;
    }

    /**
     * The cookies that the promotion and notice pages read: the game, the player and its token,
     * the market, language and region.
     */
    public Map<String, String> getCookieForPromotionView() {
        Map<String, String> cookies = new HashMap<>();
        putCookie(cookies, "gameCode", Configuration.getGameCode());
        putCookie(cookies, "playerId", getPlayerID());
        putCookie(cookies, "gameToken", gameToken);
        putCookie(cookies, "marketType", Configuration.getMarket());
        putCookie(cookies, "NS_Lang", Locale.getDefault().toString());
        putCookie(cookies, "NS_Region", getRegion());
        return cookies;
    }

    private static void putCookie(Map<String, String> cookies, String name, String value) {
        if (!TextUtils.isEmpty(value)) {
            cookies.put(name, value);
        }
    }

    private com.zalvovan.network.SessionNetwork.OTPIssueInfos otpIssueInfos() {
        com.zalvovan.network.SessionNetwork.OTPIssueInfos infos = new com.zalvovan.network.SessionNetwork.OTPIssueInfos();
        infos.playerId = getPlayerID();
        infos.deviceKey = getDeviceKey();
        infos.gameCode = Configuration.getGameCode();
        infos.gameToken = gameToken;
        infos.otpLength = Session.OTP_LENGTH;
        infos.otpLifeCycle = Session.OTP_LIFE_CYCLE;
        infos.period = Session.OTP_HISTORY_PERIOD;
        infos.nmDeviceKey = Utils.getAndroidID(getContext());
        return infos;
    }

    /**
     * Reads a JSON answer of the auth server: its resultData on success, else null with the
     * failure given to onError.
     */
    private interface OTPResponse {
        void onSuccess(JSONObject resultData);

        void onError(Result result, JSONObject resultData);
    }

    private HttpAsyncTask.HttpAsyncTaskListener otpListener(final OTPResponse response) {
        return new HttpAsyncTask.HttpAsyncTaskListener() {
            @Override
            public void onReceive(Result result, String contents) {
                if (!result.isSuccess()) {
                    response.onError(result, new JSONObject());
                    return;
                }
                try {
                    JSONObject json = new JSONObject(contents);
                    int errorCode = json.optInt("errorCode", -1);
                    JSONObject resultData = json.optJSONObject("resultData");
                    if (resultData == null) {
                        resultData = new JSONObject();
                    }
                    if (errorCode == 0) {
                        response.onSuccess(resultData);
                    } else {
                        response.onError(new Result(65538, errorCode, "errorCode : " + errorCode
                                + ", errorMessage : " + json.optString("errorMessage")), resultData);
                    }
                } catch (JSONException e) {
                    response.onError(new Result(65539, e.getMessage()), new JSONObject());
                }
            }
        };
    }

    private static List<Session.OTPAuthenticationHistory> histories(JSONObject resultData) {
        List<Session.OTPAuthenticationHistory> list = new ArrayList<>();
        JSONArray histories = resultData.optJSONArray("histories");
        for (int i = 0; histories != null && i < histories.length(); i++) {
            JSONObject history = histories.optJSONObject(i);
            list.add(new Session.OTPAuthenticationHistory(history.optString("gameCode"),
                    history.optString("playerId"), history.optString("creationDate")));
        }
        return list;
    }

    private static Session.RestrictOTPInput restrictInput(JSONObject resultData) {
        return new Session.RestrictOTPInput(resultData.optInt("failCount"), resultData.optString("retryDateTime"));
    }

    private Result signInRequired() {
        if (TextUtils.isEmpty(gameToken)) {
            return new Result(196614, -106001, "Not signed in. Call signIn first");
        }
        if (TextUtils.isEmpty(getUrl("authUrl"))) {
            return new Result(65538, "authUrl is null or empty");
        }
        return null;
    }

    /**
     * Issues an OTP for this player, with the players that copied this player's ID before.
     */
    public void issueOTP(final Session.IssueOTPListener listener) {
        Result failure = signInRequired();
        if (failure != null) {
            listener.onIssue(failure, "", new ArrayList<Session.OTPAuthenticationHistory>());
            return;
        }
        com.zalvovan.network.SessionNetwork.otpIssue(getUrl("authUrl"), otpIssueInfos(), otpListener(new OTPResponse() {
            @Override
            public void onSuccess(JSONObject resultData) {
                listener.onIssue(new Result(0, "Success"), resultData.optString("otp"), histories(resultData));
            }

            @Override
            public void onError(Result result, JSONObject resultData) {
                listener.onIssue(result, "", new ArrayList<Session.OTPAuthenticationHistory>());
            }
        }));
    }

    /**
     * Asks who owns an OTP. A wrong OTP gives the failure count and when the next try is allowed.
     */
    public void requestOTPInfo(final String OTP, final Session.RequestOTPInfoListener listener) {
        Result failure = signInRequired();
        if (failure != null) {
            listener.onReceived(failure, new Session.OTPInfo(), new Session.RestrictOTPInput());
            return;
        }
        com.zalvovan.network.SessionNetwork.OTPIssueInfos issue = otpIssueInfos();
        com.zalvovan.network.SessionNetwork.OTPRequestInfos infos = new com.zalvovan.network.SessionNetwork.OTPRequestInfos();
        infos.playerId = issue.playerId;
        infos.deviceKey = issue.deviceKey;
        infos.gameCode = issue.gameCode;
        infos.gameToken = issue.gameToken;
        infos.otpCode = OTP;
        infos.period = issue.period;
        infos.nmDeviceKey = issue.nmDeviceKey;
        com.zalvovan.network.SessionNetwork.requestOTPInfo(getUrl("authUrl"), infos, otpListener(new OTPResponse() {
            @Override
            public void onSuccess(JSONObject resultData) {
                Session.OTPInfo info = new Session.OTPInfo(OTP, resultData.optString("playerId"),
                        resultData.optString("region"), histories(resultData));
                listener.onReceived(new Result(0, "Success"), info, new Session.RestrictOTPInput());
            }

            @Override
            public void onError(Result result, JSONObject resultData) {
                listener.onReceived(result, new Session.OTPInfo(), restrictInput(resultData));
            }
        }));
    }

    /**
     * Moves this device to the player that owns the OTP, then signs in as that player.
     */
    public void copyPlayerIDWithOTP(final String OTP, final Session.CopyPlayerIDWithOTPListener listener) {
        Result failure = signInRequired();
        if (failure != null) {
            listener.onCopy(failure, new Session.RestrictOTPInput());
            return;
        }
        com.zalvovan.network.SessionNetwork.OTPIssueInfos issue = otpIssueInfos();
        com.zalvovan.network.SessionNetwork.OTPVerifyInfos infos = new com.zalvovan.network.SessionNetwork.OTPVerifyInfos();
        infos.playerId = issue.playerId;
        infos.deviceKey = issue.deviceKey;
        infos.gameCode = issue.gameCode;
        infos.gameToken = issue.gameToken;
        infos.otpCode = OTP;
        infos.nmDeviceKey = issue.nmDeviceKey;
        com.zalvovan.network.SessionNetwork.otpVerify(getUrl("authUrl"), infos, otpListener(new OTPResponse() {
            @Override
            public void onSuccess(JSONObject resultData) {
                SessionDataManager.setPlayerID(getContext(), resultData.optString("playerId"));
                signIn(new Session.SignInListener() {
                    @Override
                    public void onSignIn(Result result) {
                        listener.onCopy(result, new Session.RestrictOTPInput());
                    }
                }, true);
            }

            @Override
            public void onError(Result result, JSONObject resultData) {
                listener.onCopy(result, restrictInput(resultData));
            }
        }));
    }

    /** Requests the GMC2 constants for a show made before createSession got them. */
    public void initialize() {
        requestGmc2(null);
    }
}
