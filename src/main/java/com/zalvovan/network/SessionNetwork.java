/*
 * Sends session requests (sign-in, token refresh, and OTP issue, lookup and verify) as
 * HttpAsyncTask calls. Each of these checks its base URL, appends an endpoint path and hands the
 * outcome to the caller's listener. The deprecated constants calls can first deliver a cached map
 * from SessionDataManager. They then send a GET carrying the stored checksum, and retry once on
 * HTTP 502. A successful response goes to parseConstants, which stores country, city and client
 * IP, sets country cookies, builds a key/value map and saves the raw result text only when
 * checkConstants finds every required key. All requests are asynchronous, and the class keeps no
 * mutable static state of its own.
 */
package com.zalvovan.network;

import android.content.Context;
import android.text.TextUtils;

import com.zalvovan.Configuration;
import com.zalvovan.Log;
import com.zalvovan.Result;
import com.zalvovan.base.PlatformDetails;
import com.zalvovan.storage.SessionDataManager;
import com.zalvovan.util.CookieHelper;

import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SessionNetwork {

    /**
     * The log tag is the fully qualified class name, not the simple name.
     */
    private static final String logTag = SessionNetwork.class.getName();

    public static final String CHANNEL_EMA = "0";
    public static final String CHANNEL_FACEBOOK = "1";
    public static final String CHANNEL_GOOGLE_PLUS = "5";

    /**
     * checkConstants requires every one of these keys when the service name is the default one. If
     * any key is missing, the map is rejected, the listener gets an error Result and nothing is
     * saved. The order of the keys does not matter.
     */
    public static final String[] NETMARBLES_URLS = {
            "attributionUrl",
            "applicationSignUrl",
            "authUrl",
            "consultUrl",
            "couponUrl",
            "gameInfoUrl",
            "loginUrl",
            "logUrl",
            "marblePopUrl",
            "noticeUrl",
            "pushUrl",
            "reviewInfoUrl",
            "reviewUrl",
            "webviewUrl",
            "cafeUrl",
            "latencyUrl",
            "columbusPushUrl",
            "eventCalendarUrl",
    };

    public static final String SECURITY = "security";
    /**
     * The required keys when the service name equals SECURITY, ignoring case. getConstants and
     * getGMC2 compare against the literal "security" with case-sensitive equals.
     */
    public static final String[] SECURITY_URLS = {
            "iv",
            "key",
            "salt",
    };

    /**
     * Uses the configured major version as the version parameter. The inner method uses the same
     * value as the cache key, so both agree here.
     */
    @Deprecated
    public static void getConstants(final Context context, final String gameCode, final String communityId, final GetConstantsV2Listener listener, boolean useCache) {
        getConstants(context, "netmarbles", Configuration.getMajorVersion(), gameCode, communityId, listener, useCache);
    }

    /**
     * The same defaults as the getConstants overload above, with a single-callback listener.
     */
    @Deprecated
    public static void getGMC2(final Context context, final String gameCode, final String communityId, final GetGMC2Listener listener, boolean useCache) {
        getGMC2(context, "netmarbles", Configuration.getMajorVersion(), gameCode, communityId, listener, useCache);
    }

    /**
     * The base URL comes from PlatformDetails under "authUrl" and the game code from
     * Configuration. If the URL is absent or empty, the listener gets the error from isUrlValid
     * and no task is created.
     */
    public static void signIn(String playerId, String deviceKey, String nmDeviceKey, String countryCode, String adId, final HttpAsyncTask.HttpAsyncTaskListener listener) {
        String url = PlatformDetails.INSTANCE.get("authUrl");
        SignInInfos infos = new SignInInfos();
        infos.gameCode = Configuration.getGameCode();
        infos.deviceKey = deviceKey;
        infos.playerId = playerId;
        infos.nmDeviceKey = nmDeviceKey;
        infos.countryCode = countryCode;
        infos.adId = adId;
        signIn(url, infos, listener);
    }

    /**
     * The URL is validated before "/signin" is appended. Checking afterwards would let an empty
     * base URL pass as "/signin".
     */
    public static void signIn(String url, SignInInfos infos, final HttpAsyncTask.HttpAsyncTaskListener listener) {
        Log.d(logTag, "Request signIn");
        if (!isUrlValid(url, listener)) {
            return;
        }
        url += "/signin";
        HttpAsyncTask task = new HttpAsyncTask(url, "POST");
        task.addHeader("Accept", "application/json");

        Map<String, String> protocolMap = new HashMap<>();
        protocolMap.put("deviceKey", infos.deviceKey);
        protocolMap.put("gameCode", infos.gameCode);
        protocolMap.put("playerId", infos.playerId);
        protocolMap.put("nmDeviceKey", infos.nmDeviceKey);
        protocolMap.put("countryCode", infos.countryCode);
        // A null or empty adId is sent as an empty string, so the key always has a non-null value.
        // The other fields are passed through as they are, including nulls.
        protocolMap.put("adId", (TextUtils.isEmpty(infos.adId) ? new String() : infos.adId));
        // execute returns at once. The listener is called later, when the task completes.
        task.execute(protocolMap, listener);
    }

    /**
     * Reports failure to the listener synchronously and returns false, so callers must stop. The
     * message always names authUrl, even when called from refresh or the OTP methods. The listener
     * is dereferenced here, so it must not be null.
     */
    private static boolean isUrlValid(String url, final HttpAsyncTask.HttpAsyncTaskListener listener) {
        if (TextUtils.isEmpty(url)) {
            listener.onReceive(new Result(65538, "authUrl is null or empty"), null);
            return false;
        }
        return true;
    }

    /**
     * A plain holder with no validation. signIn copies each field into the request map by its own
     * name.
     */
    public static class SignInInfos {
        public String deviceKey;
        public String gameCode;
        public String playerId;
        public String nmDeviceKey;
        public String countryCode;
        public String adId;
    }

    /**
     * Sends a GET to base URL + "/refresh" with the token and identity fields as parameters. No
     * Accept header other than JSON is set, and there is no body of its own.
     */
    public static void refresh(String url, String deviceKey, String playerId, String gameCode, String gameToken, final HttpAsyncTask.HttpAsyncTaskListener listener) {
        Log.d(logTag, "Request refresh");
        if (!isUrlValid(url, listener)) {
            return;
        }
        url += "/refresh";
        HttpAsyncTask task = new HttpAsyncTask(url, "GET");
        task.addHeader("Accept", "application/json");

        Map<String, String> protocolMap = new HashMap<>();
        protocolMap.put("gameToken", gameToken);
        protocolMap.put("gameCode", gameCode);
        protocolMap.put("playerId", playerId);
        protocolMap.put("deviceKey", deviceKey);
        task.execute(protocolMap, listener);
    }

    /**
     * POSTs to base URL + "/otp/issue". The int fields become decimal strings, so an OTPIssueInfos
     * with otpLength 6 sends "6", and an unset int field sends "0". includeHistories is always
     * sent as "true", whatever the caller wants.
     */
    public static void otpIssue(String url, OTPIssueInfos infos, HttpAsyncTask.HttpAsyncTaskListener listener) {
        Log.d(logTag, "Request otp issue");
        if (!isUrlValid(url, listener)) {
            return;
        }
        url += "/otp/issue";
        HttpAsyncTask task = new HttpAsyncTask(url, "POST");
        task.addHeader("Accept", "application/json");

        Map<String, String> protocolMap = new HashMap<>();
        protocolMap.put("playerId", infos.playerId);
        protocolMap.put("deviceKey", infos.deviceKey);
        protocolMap.put("gameCode", infos.gameCode);
        protocolMap.put("gameToken", infos.gameToken);
        protocolMap.put("otpLength", String.valueOf(infos.otpLength));
        protocolMap.put("otpLifeCycle", String.valueOf(infos.otpLifeCycle));
        protocolMap.put("includeHistories", String.valueOf(true));
        protocolMap.put("period", String.valueOf(infos.period));
        protocolMap.put("nmDeviceKey", infos.nmDeviceKey);
        task.execute(protocolMap, listener);
    }

    /**
     * Request data for otpIssue. The int fields default to 0 if never assigned.
     */
    public static class OTPIssueInfos {
        public String playerId;
        public String deviceKey;
        public String gameCode;
        public String gameToken;
        public int otpLength;
        public int otpLifeCycle;
        public int period;
        public String nmDeviceKey;
    }

    /**
     * POSTs to base URL + "/otp" with the OTP code and period. Like otpIssue, it always asks for
     * histories.
     */
    public static void requestOTPInfo(String url, OTPRequestInfos infos, HttpAsyncTask.HttpAsyncTaskListener listener) {
        Log.d(logTag, "Request opt info");
        if (!isUrlValid(url, listener)) {
            return;
        }
        url += "/otp";
        HttpAsyncTask task = new HttpAsyncTask(url, "POST");
        task.addHeader("Accept", "application/json");

        Map<String, String> protocolMap = new HashMap<>();
        protocolMap.put("playerId", infos.playerId);
        protocolMap.put("deviceKey", infos.deviceKey);
        protocolMap.put("gameCode", infos.gameCode);
        protocolMap.put("gameToken", infos.gameToken);
        protocolMap.put("otpCode", infos.otpCode);
        protocolMap.put("includeHistories", String.valueOf(true));
        protocolMap.put("period", String.valueOf(infos.period));
        protocolMap.put("nmDeviceKey", infos.nmDeviceKey);
        task.execute(protocolMap, listener);
    }

    public static class OTPRequestInfos {
        public String playerId;
        public String deviceKey;
        public String gameCode;
        public String gameToken;
        public String otpCode;
        public int period;
        public String nmDeviceKey;
    }

    /**
     * POSTs to base URL + "/otp/verify". It sends no period or history flag, unlike the other two
     * OTP calls.
     */
    public static void otpVerify(String url, OTPVerifyInfos infos, HttpAsyncTask.HttpAsyncTaskListener listener) {
        Log.d(logTag, "Request otp verify");
        if (!isUrlValid(url, listener)) {
            return;
        }
        url += "/otp/verify";
        HttpAsyncTask task = new HttpAsyncTask(url, "POST");
        task.addHeader("Accept", "application/json");

        Map<String, String> protocolMap = new HashMap<>();
        protocolMap.put("playerId", infos.playerId);
        protocolMap.put("deviceKey", infos.deviceKey);
        protocolMap.put("gameCode", infos.gameCode);
        protocolMap.put("gameToken", infos.gameToken);
        protocolMap.put("otpCode", infos.otpCode);
        protocolMap.put("nmDeviceKey", infos.nmDeviceKey);
        task.execute(protocolMap, listener);
    }

    public static class OTPVerifyInfos {
        public String playerId;
        public String deviceKey;
        public String gameCode;
        public String gameToken;
        public String otpCode;
        public String nmDeviceKey;
    }

    /**
     * onGet receives the first delivery, whether that is the cached map or the network result.
     * onRefreshed is used only when a cached map was already sent through onGet, and it carries
     * the later network result.
     */
    @Deprecated
    public interface GetConstantsV2Listener {
        public void onRefreshed(Result result, Map<String, String> map);
        public void onGet(Result result, Map<String, String> map);
    }

    @Deprecated
    public interface GetGMC2Listener {
        public void onGetGMC2(Result result, Map<String, String> map);
    }

    /**
     * Flow: an optional synchronous cache delivery, then URL selection, then an asynchronous GET
     * whose result goes to onGet or onRefreshed. The version parameter is sent to the server,
     * while the cache and checksum keys use Configuration's major version.
     */
    @Deprecated
    public static void getConstants(final Context context, final String serviceName, final String version, final String gameCode, final String communityId, final GetConstantsV2Listener listener, boolean useCache) {
        Log.d(logTag, "Get gamehubS constants");
        final String majorVersion = Configuration.getMajorVersion();
        boolean loaded = false;
        // On a cache hit, onGet fires before any network call. The loaded flag then routes the
        // network result to onRefreshed instead. A cached map that is empty counts as a miss.
        if (useCache) {
            Map<String, String> loadedMap = SessionDataManager.loadConstants(context, serviceName, communityId, majorVersion);
            if (loadedMap.size() > 0) {
                Log.d(logTag, "Already GamehubS constants saved. return success");
                loaded = true;
                listener.onGet(new Result(0, "Success"), loadedMap);
            }
        }

        // A configured URL replaces the built-in default. An empty or null configuration falls
        // back to it.
        String url = Configuration.getGMC2Url();
        if (!TextUtils.isEmpty(url)) {
            Log.v(logTag, "GMC2Url is set. " + url);
        } else {
            url = "https://mobileapi.gamehub.example/v2/commonCs/getKey";
        }

        if (serviceName.equals("security")) {
            url = url.replace("http://", "https://");
        }

        final String fixedUrl = url;
        // The checksum stored for this service, community and major version is sent with the
        // request. parseConstants returns null for resCode 2, so that reply reaches the listener
        // as an error Result.
        String checksum = SessionDataManager.loadChecksum(context, serviceName, communityId, majorVersion);
        Map<String, String> params = new HashMap<>();
        params.put("serviceCode", serviceName);
        // The locale code is fixed rather than taken from the device. The time zone ID comes from
        // the device default, for example "Asia/Seoul".
        params.put("localeCode", "ko_kr");
        params.put("version", version);
        params.put("zone", communityId);
        params.put("gameCode", gameCode);
        params.put("checksum", checksum);
        params.put("timeZoneID", TimeZone.getDefault().getID());

        // isRetry is true so that requestConstants may resend once after a 502.
        requestConstants(context, serviceName, communityId, fixedUrl, params, listener, true, loaded);
    }

    /**
     * This is the same request as getConstants, but the listener has one callback method. After a
     * cache hit the listener is cleared, so only the cached map reaches the caller and the
     * refreshed data is only saved.
     */
    @Deprecated
    public static void getGMC2(final Context context, final String serviceName, final String version, final String gameCode, final String communityId, GetGMC2Listener listener, boolean useCache) {
        Log.d(logTag, "Get gamehubS constants");
        final String majorVersion = Configuration.getMajorVersion();

        if (useCache) {
            Map<String, String> loadedMap = SessionDataManager.loadConstants(context, serviceName, communityId, majorVersion);
            if (loadedMap.size() > 0) {
                Log.d(logTag, "Already GamehubS constants saved. return success");
                listener.onGetGMC2(new Result(0, "Success"), loadedMap);
                // Cached constants were already delivered; the request below runs without a callback
                listener = null;
            }
        }

        String url = Configuration.getGMC2Url();

        if (!TextUtils.isEmpty(url)) {
            Log.v(logTag, "GMC2Url is setted. " + url);
        } else {
            url = "https://mobileapi.gamehub.example/v2/commonCs/getKey";
        }

        if (serviceName.equals("security")) {
            url = url.replace("http://", "https://");
        }

        final String fixedUrl = url;
        String checksum = SessionDataManager.loadChecksum(context, serviceName, communityId, majorVersion);
        Map<String, String> params = new HashMap<>();
        params.put("serviceCode", serviceName);
        params.put("localeCode", "ko_kr");
        params.put("version", version);
        params.put("zone", communityId);
        params.put("gameCode", gameCode);
        params.put("checksum", checksum);
        params.put("timeZoneID", TimeZone.getDefault().getID());

        requestGmc2(context, serviceName, communityId, fixedUrl, params, listener, true);
    }

    /**
     * Sends the GET and interprets the result in the callback. isFirstCallback chooses which
     * listener method receives the outcome. Parsing happens inside the callback, so storage and
     * cookie side effects occur on whatever thread HttpAsyncTask uses for onReceive.
     */
    @Deprecated
    private static void requestConstants(final Context context, final String serviceName, final String communityId, final String url, Map<String, String> params, final GetConstantsV2Listener listener, final boolean isRetry, final boolean isFirstCallback) {
        Log.d(logTag, "Request gamehubS constants");
        HttpAsyncTask task = new HttpAsyncTask(url, "GET");
        task.execute(params, new HttpAsyncTask.HttpAsyncTaskListener() {
            @Override
            public void onReceive(Result result, String contents) {
                // On HTTP success, the response still counts as a failure unless parseConstants
                // returns a map.
                if (result.isSuccess()) {
                    Map<String, String> constantsMap = parseConstants(context, serviceName, communityId, contents);
                    // Any null from parseConstants replaces the success Result with an error,
                    // including empty content, bad JSON, resCode 1 or 2, and missing required
                    // keys.
                    if (constantsMap == null) {
                        result = new Result(196610, "No constants, Error is occured.");
                    }
                    if (null != listener) {
                        if (isFirstCallback) {
                            listener.onRefreshed(result, constantsMap);
                        } else {
                            listener.onGet(result, constantsMap);
                        }
                    }
                } else if (HttpURLConnection.HTTP_BAD_GATEWAY == result.getCode()) {
                    Log.e(logTag, "GMC2 error HTTP_STATUS_BAD_GATEWAY : Retry = " + (isRetry ? "true" : "false"));
                    // Only one retry is made, and only for HTTP 502. On the retry isRetry is
                    // false, so a second 502 is reported to the listener as an error.
                    if (true == isRetry) {
                        requestConstants(context, serviceName, communityId, url, params, listener, false, isFirstCallback);
                    } else if (null != listener) {
                        if (isFirstCallback) {
                            listener.onRefreshed(result, null);
                        } else {
                            listener.onGet(result, null);
                        }
                    }
                } else {
                    // Non-502 failures are reported at once, with no retry and a null map.
                    if (null != listener) {
                        if (isFirstCallback) {
                            listener.onRefreshed(result, null);
                        } else {
                            listener.onGet(result, null);
                        }
                    }
                }
            }
        });
    }

    /**
     * This is the single-callback form of requestConstants. Each branch either returns or falls
     * through to the final error callback, so the listener is called at most once per request
     * chain.
     */
    @Deprecated
    private static void requestGmc2(final Context context, final String serviceName, final String communityId, final String url, Map<String, String> params, final GetGMC2Listener listener, final boolean isRetry) {
        Log.d(logTag, "Request gamehubS constants");
        HttpAsyncTask task = new HttpAsyncTask(url, "GET");
        task.execute(params, new HttpAsyncTask.HttpAsyncTaskListener() {
            @Override
            public void onReceive(Result result, String contents) {
                if (result.isSuccess()) {
                    Map<String, String> constantsMap = parseConstants(context, serviceName, communityId, contents);
                    if (constantsMap == null) {
                        result = new Result(196610, "No constants, Error is occured.");
                    }
                    if (null != listener) {
                        listener.onGetGMC2(result, constantsMap);
                    }
                    return;
                }
                // When the retry is used up, a 502 falls through to the error callback below. This
                // matches requestConstants, which also reports the error in that case.
                if (HttpURLConnection.HTTP_BAD_GATEWAY == result.getCode()) {
                    Log.e(logTag, "GMC2 error HTTP_STATUS_BAD_GATEWAY : Retry = " + (isRetry ? "true" : "false"));
                    if (true == isRetry) {
                        requestGmc2(context, serviceName, communityId, url, params, listener, false);
                        return;
                    }
                }
                if (null != listener) {
                    listener.onGetGMC2(result, null);
                }
            }
        });
    }

    /**
     * Returns null for empty content, invalid JSON, resCode 1 or 2, a missing resCode, or an empty
     * or invalid result array. It also returns null when checkConstants fails. The geo, country
     * and IP side effects run before the resCode check, so they apply even when the constants are
     * not returned.
     */
    private static Map<String, String> parseConstants(Context context, String serviceName, String communityId, String contents) {
        if (TextUtils.isEmpty(contents)) {
            return null;
        }

        JSONObject json;
        try {
            json = new JSONObject(contents);
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }

        // The city is stored before anything else is read from the response.
        applyGeoIps(context, json);

        String countryCode = json.optString("geoLocation", null);

        if (countryCode != null) {
            SessionDataManager.setCountryCode(context, countryCode);

            // The cookies use the value read back from SessionDataManager rather than the raw JSON
            // value.
            String savedCountryCode = SessionDataManager.getCountryCode(context);
            Log.v(logTag, "countryCode : " + savedCountryCode);

            // The country cookie is set on both the dotted and the bare form of each of three
            // domains.
            CookieHelper.setCookie(context, ".gamehub-net.example", "countryCode", savedCountryCode);
            CookieHelper.setCookie(context, "gamehub-net.example", "countryCode", savedCountryCode);
            CookieHelper.setCookie(context, ".gamehub.example", "countryCode", savedCountryCode);
            CookieHelper.setCookie(context, "gamehub.example", "countryCode", savedCountryCode);
            CookieHelper.setCookie(context, ".gamehub-cn.example", "countryCode", savedCountryCode);
            CookieHelper.setCookie(context, "gamehub-cn.example", "countryCode", savedCountryCode);
        }

        String clientIp = json.optString("clientIp", null);
        if (null != clientIp) {
            SessionDataManager.setClientIP(context, clientIp);
        }

        // A missing resCode defaults to 1, so it is handled like a server error.
        int resCode = json.optInt("resCode", 1);
        if (2 == resCode) {
            Log.d(logTag, "GamehubS constants is equals. return saved data.");
            return null;
        } else if (1 == resCode) {
            Log.d(logTag, "GamehubS constants server error. return saved data.");
            return null;
        } else {
            // Any code other than 1 or 2, such as 0, is treated as new constants to parse.
            Map<String, String> constantMap = new HashMap<>();
            JSONArray array = json.optJSONArray("result");
            // Raw JSON text of the "result" value, without the closing brace of the response
            String resultKey = "\"result\":";
            // Takes the raw text after the result key, minus the last character. For contents
            // {"resCode":0,"result":[{"key":"a","value":"b"}]}, tempResult is
            // [{"key":"a","value":"b"}]. This assumes "result" is the last member and that the
            // text ends with the closing brace.
            String tempResult = contents.substring(contents.indexOf(resultKey) + resultKey.length(), contents.length() - 1);
            // A missing or empty array skips the map building and the save, and null is returned.
            if (null != array && array.length() != 0) {
                for (int i=0; i<array.length(); i++) {
                    json = array.optJSONObject(i);
                    if (null != json) {
                        // Entries that are not objects, or that have no key or an empty key, are
                        // skipped. A missing value becomes an empty string, and for a repeated key
                        // the later entry overwrites the earlier one in the HashMap.
                        String key = json.optString("key", new String());
                        if (key.length() != 0) {
                            String value = json.optString("value", new String());
                            constantMap.put(key, value);
                        }
                    }
                }

                Log.v(logTag, "serviceName : " + serviceName);
                Log.v(logTag, "before save contants, check required urls");
                if (checkConstants(constantMap, serviceName)) {
                    Log.v(logTag, "OK. done");
                    // Saves the raw result text, not the parsed map, under Configuration's major
                    // version. It does this only after every required key is present.
                    SessionDataManager.saveConstants(context, serviceName, communityId, Configuration.getMajorVersion(), tempResult);
                    return constantMap;
                } else {
                    Log.e(logTag, "Required url not contains. check Gamehub constants server");
                }
            }
            return null;
        }
    }

    /**
     * Scans geoIPs for the first entry whose type is 1 and stores its isoCity, which can be null
     * if absent, then stops. Other types and later matches are ignored. If no entry matches, the
     * stored city is left unchanged.
     */
    private static void applyGeoIps(Context context, JSONObject json) {

        JSONArray jsonArray = json.optJSONArray("geoIPs");
        JSONObject ipInfoJson;
        String isoCity;
        if (jsonArray != null) {
            for (int i = 0; i < jsonArray.length(); i++) {
                ipInfoJson = jsonArray.optJSONObject(i);
                if (ipInfoJson != null) {
                    int type = ipInfoJson.optInt("type", -1);
                    if ( 1 == type) {
                        isoCity = ipInfoJson.optString("isoCity", null);
                        Log.v(logTag, "isoCity : " + isoCity);
                        SessionDataManager.setCity(context, isoCity);
                        return;
                    }
                }
            }
        }

    }

    /**
     * Returns false for an empty service name or one that matches neither known name, ignoring
     * case. Otherwise it checks every required key before returning, so a single log line lists
     * all of the missing keys. Only the presence of a key is checked, so empty values still pass.
     */
    public static boolean checkConstants(Map<String, String> map, String serviceName) {
        boolean result = true;
        StringBuffer buffer = new StringBuffer();
        buffer.append("Required url not contains");
        String[] urls;

        if (TextUtils.isEmpty(serviceName)) {
            Log.e(logTag, "serviceCode is null or empty");
            return false;
        }

        if (serviceName.equalsIgnoreCase("netmarbles")) {
            urls = NETMARBLES_URLS;
        } else if (serviceName.equalsIgnoreCase("security")) {
            urls = SECURITY_URLS;
        } else {
            Log.e(logTag, "Invalid serviceCode : " + serviceName);
            return false;
        }

        for (String key : urls) {
            if (!map.containsKey(key)) {
                buffer.append("\n :" + key);
                result = false;
            } else {
                String value = map.get(key);
                Log.v(logTag, key + " : " + value);
            }
        }

        if (!result) {
            Log.e(logTag, buffer.toString());
        }

        return result;
    }
}
