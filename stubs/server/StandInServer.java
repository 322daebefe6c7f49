// Stand-in for the maker's servers: the GMC2 constants server, the mobileauth v2 sign-in and
// token refresh, the OTP issue/info/verify endpoints served under authUrl, and the push server
// (device registration, allow flags) with the TCP session group of in-game notifications. It
// keeps players, device keys, access tokens, OTPs, push devices, allow flags and notifications in
// memory and computes every answer from the request and that state. It listens on 127.0.0.1 on a
// free port and is started in-process.
package server;

import com.google.protobuf.nano.MessageNano;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.zalvovan.core.nano.BasePacket;
import com.zalvovan.core.nano.Response;
import com.zalvovan.core.nano.SessionInfo;
import com.zalvovan.notification.nano.GetNotificationsReq;
import com.zalvovan.notification.nano.GetNotificationsRes;
import com.zalvovan.notification.nano.NotificationItem;
import com.zalvovan.notification.nano.NotificationNtf;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StandInServer {

    /**
     * The URL keys the client reads from the GMC2 constants: SessionNetwork.NETMARBLES_URLS first,
     * then every other URL key passed to getUrl or PlatformDetails.get in the client code.
     */
    private static final String[] URL_KEYS = {
            "attributionUrl", "applicationSignUrl", "authUrl", "consultUrl", "couponUrl",
            "gameInfoUrl", "loginUrl", "logUrl", "marblePopUrl", "noticeUrl", "pushUrl",
            "reviewInfoUrl", "reviewUrl", "webviewUrl", "cafeUrl", "latencyUrl",
            "columbusPushUrl", "eventCalendarUrl",
            "agreementUrl", "buyLimitUrl", "channel_connect_url", "communityUrl", "coppaUrl",
            "customShopUrl", "forumApiUrl", "forumServerUrl", "forumWebViewUrl", "fraudFrontUrl",
            "gameGuideUrl", "logContextUrl", "ovenUrl", "pcCommonAuthUrl", "pcMemberUrl",
            "popupUrl", "privacyPolicyURL", "profileUrl", "profilesUrl", "promotionUrl",
            "reviewConsultUrl", "secureLogUrl", "selfCertificationUrl", "termsOfLBSURL",
            "termsOfServiceURL", "zalvovanPCUrl", "zalvovanPCVerifyUrl", "zalvovanPCUserAPI",
    };

    private static final String[] SECURITY_KEYS = {"iv", "key", "salt"};

    /** The "unchanged" resCode the client's parseConstants understands. */
    private static final int CONSTANTS_UNCHANGED = 2;

    /** An empty playerId segment is dropped by Uri.Builder, so the player part is optional. */
    private static final Pattern ACCESS_TOKEN_PATH =
            Pattern.compile("/authUrl/mobileauth/v2/players/(?:([^/]*)/)?deviceKeys/([^/]+)/accessToken");

    private static final int FAILURES_BEFORE_RETRY_WAIT = 5;
    private static final long RETRY_WAIT_MILLIS = 10 * 60 * 1000L;
    private static final int DEFAULT_OTP_LENGTH = 6;
    private static final int DEFAULT_OTP_LIFE_SECONDS = 600;

    /** Each request as "METHOD /path?query", in arrival order. */
    public final List<String> requests = Collections.synchronizedList(new ArrayList<String>());

    private final HttpServer http;
    private final SecureRandom random = new SecureRandom();
    private final Map<String, Player> players = new LinkedHashMap<>();
    private final Map<String, Otp> otps = new HashMap<>();
    private final Map<String, Integer> otpFailures = new HashMap<>();
    private int createdPlayers;

    private static class Player {
        final String id;
        final List<String> deviceKeys = new ArrayList<>();
        final JSONArray histories = new JSONArray();
        String gameRegion = "GLOBAL";
        String joinedCountryCode = "";
        String accessToken;
        JSONArray cipherKeys;

        Player(String id) {
            this.id = id;
        }
    }

    private static class Otp {
        final Player owner;
        final long expiresAt;

        Otp(Player owner, long expiresAt) {
            this.owner = owner;
            this.expiresAt = expiresAt;
        }
    }

    private StandInServer() throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        http.createContext("/", this::handle);
    }

    public static StandInServer start() {
        try {
            StandInServer server = new StandInServer();
            server.http.start();
            return server;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public String gmc2Url() {
        return baseUrl() + "/gmc2/constants";
    }

    /** The access token last issued to the player, or null. */
    public synchronized String accessTokenOf(String playerId) {
        Player player = players.get(playerId);
        return player == null ? null : player.accessToken;
    }

    public void stop() {
        http.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getRawPath();
        String query = exchange.getRequestURI().getRawQuery();
        requests.add(method + " " + path + (query == null ? "" : "?" + query));

        int status = 200;
        JSONObject answer;
        try {
            Map<String, String> params = parseForm(query);
            String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
            String body = readBody(exchange.getRequestBody());
            if (contentType != null && contentType.startsWith("application/x-www-form-urlencoded")) {
                params.putAll(parseForm(body));
            }
            PushReply push = pushRoute(exchange, method, path, params, body);
            if (push != null) {
                status = push.status;
                answer = push.answer;
            } else {
                answer = route(exchange, method, path, params);
            }
            if (answer == null) {
                status = 404;
                answer = json("errorCode", 404, "errorMessage", "unknown path");
            }
        } catch (RuntimeException e) {
            status = 500;
            answer = json("errorCode", 500, "errorMessage", String.valueOf(e));
        }

        byte[] bytes = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** Returns the answer, or null when no endpoint serves this method and path. */
    private synchronized JSONObject route(HttpExchange exchange, String method, String path, Map<String, String> params) {
        if (method.equals("GET") && path.equals("/gmc2/constants")) {
            return constants(params, exchange.getRemoteAddress().getAddress().getHostAddress());
        }

        Matcher accessToken = ACCESS_TOKEN_PATH.matcher(path);
        if (accessToken.matches()) {
            String playerId = accessToken.group(1) == null ? "" : decode(accessToken.group(1));
            String deviceKey = decode(accessToken.group(2));
            if (method.equals("GET")) {
                return signIn(playerId, deviceKey, exchange.getRequestHeaders().getFirst("GameCode"), params.get("countryCode"));
            }
            if (method.equals("PUT")) {
                return refresh(playerId, exchange.getRequestHeaders().getFirst("AccessToken"));
            }
            return null;
        }

        if (method.equals("POST") && path.equals("/authUrl/otp/issue")) {
            return otpIssue(params);
        }
        if (method.equals("POST") && path.equals("/authUrl/otp")) {
            return otpInfo(params);
        }
        if (method.equals("POST") && path.equals("/authUrl/otp/verify")) {
            return otpVerify(params);
        }
        return null;
    }

    // ---------------------------------------------------------------- GMC2 constants

    private JSONObject constants(Map<String, String> params, String clientIp) {
        JSONArray result = new JSONArray();
        if ("security".equalsIgnoreCase(params.get("serviceCode"))) {
            String gameCode = params.getOrDefault("gameCode", "");
            for (String key : SECURITY_KEYS) {
                result.put(json("key", key, "value", sha256Hex(key + ":" + gameCode).substring(0, 32)));
            }
        } else {
            for (String key : URL_KEYS) {
                result.put(json("key", key, "value", urlFor(key)));
            }
        }

        String checksum = sha256Hex(result.toString());
        boolean unchanged = checksum.equals(params.get("checksum"));
        String country = countryOf(params.getOrDefault("localeCode", ""));
        JSONObject geoIp = json("type", 1, "isoCountry", country, "isoCity", country.equals("KR") ? "Seoul" : "Unknown");

        JSONObject answer = json(
                "resCode", unchanged ? CONSTANTS_UNCHANGED : 0,
                "geoLocation", country,
                "clientIp", clientIp,
                "geoIPs", new JSONArray().put(geoIp),
                "checksum", checksum);
        if (!unchanged) {
            // Kept last: the client caches the raw text from "result": up to the final brace.
            put(answer, "result", result);
        }
        return answer;
    }

    private String urlFor(String key) {
        if (key.equals("latencyUrl")) {
            // HttpAsyncTask treats every response from a host that latencyUrl contains as a latency
            // probe and swallows it, so latencyUrl names this server by another host name.
            return "http://localhost:" + http.getAddress().getPort() + "/" + key;
        }
        return baseUrl() + "/" + key;
    }

    /** "ko_kr" gives "KR"; a locale without '_' is taken whole. */
    private static String countryOf(String localeCode) {
        int underscore = localeCode.indexOf('_');
        return localeCode.substring(underscore + 1).toUpperCase(Locale.ROOT);
    }

    // ---------------------------------------------------------------- mobileauth v2

    private JSONObject signIn(String playerId, String deviceKey, String gameCode, String countryCode) {
        // A sign in without a player ID (a new device, or one that reset its session) is a new player.
        Player player = players.get(playerId);
        if (player == null || !player.deviceKeys.contains(deviceKey)) {
            player = playerId.isEmpty() ? null : ownerOf(deviceKey);
            if (player == null) {
                player = newPlayer(gameCode, deviceKey);
            }
        }
        if (player.joinedCountryCode.isEmpty() && countryCode != null && !countryCode.isEmpty()) {
            player.joinedCountryCode = countryCode.toUpperCase(Locale.ROOT);
            player.gameRegion = player.joinedCountryCode.equals("KR") ? "KOREA" : "GLOBAL";
        }
        player.accessToken = randomHex(32);

        JSONObject playerJson = json(
                "playerId", player.id,
                "gameRegion", player.gameRegion,
                "joinedCountryCode", player.joinedCountryCode,
                "deviceKey", deviceKey);
        return json("errorCode", 0, "resultData", json(
                "player", playerJson,
                "accessToken", player.accessToken,
                "cipherKeyList", player.cipherKeys));
    }

    private JSONObject refresh(String playerId, String accessToken) {
        Player player = players.get(playerId);
        if (player == null || accessToken == null || !accessToken.equals(player.accessToken)) {
            return json("errorCode", 401, "errorMessage", "invalid access token");
        }
        player.accessToken = randomHex(32);
        return json("errorCode", 0, "resultData", json("accessToken", player.accessToken));
    }

    private Player ownerOf(String deviceKey) {
        for (Player player : players.values()) {
            if (player.deviceKeys.contains(deviceKey)) {
                return player;
            }
        }
        return null;
    }

    private Player newPlayer(String gameCode, String deviceKey) {
        createdPlayers++;
        Player player = new Player(sha256Hex(createdPlayers + ":" + gameCode + ":" + deviceKey).substring(0, 16).toUpperCase(Locale.ROOT));
        player.deviceKeys.add(deviceKey);
        // Keys are hex: the client decodes AES key and IV from hex, so 32 hex digits are 16 bytes.
        player.cipherKeys = new JSONArray()
                .put(json("cipherType", "RC4_40", "secretKey", randomHex(10), "aesInitialVector", ""))
                .put(json("cipherType", "AES_128_CBC", "secretKey", randomHex(32), "aesInitialVector", randomHex(32)));
        players.put(player.id, player);
        return player;
    }

    // ---------------------------------------------------------------- OTP

    private JSONObject otpIssue(Map<String, String> params) {
        Player owner = tokenOwner(params);
        if (owner == null) {
            return invalidGameToken();
        }
        int length = positiveInt(params.get("otpLength"), DEFAULT_OTP_LENGTH);
        int lifeSeconds = positiveInt(params.get("otpLifeCycle"), DEFAULT_OTP_LIFE_SECONDS);

        otps.values().removeIf(otp -> otp.owner == owner);
        String code;
        do {
            code = randomDigits(length);
        } while (otps.containsKey(code));
        otps.put(code, new Otp(owner, System.currentTimeMillis() + lifeSeconds * 1000L));

        return json("errorCode", 0, "resultData", json("otp", code, "histories", owner.histories));
    }

    private JSONObject otpInfo(Map<String, String> params) {
        Player asking = tokenOwner(params);
        if (asking == null) {
            return invalidGameToken();
        }
        Otp otp = otps.get(params.get("otpCode"));
        JSONObject failure = checkOtp(asking, otp);
        if (failure != null) {
            return failure;
        }
        return json("errorCode", 0, "resultData", json(
                "playerId", otp.owner.id,
                "region", otp.owner.gameRegion,
                "histories", otp.owner.histories));
    }

    private JSONObject otpVerify(Map<String, String> params) {
        Player asking = tokenOwner(params);
        if (asking == null) {
            return invalidGameToken();
        }
        String code = params.get("otpCode");
        Otp otp = otps.get(code);
        JSONObject failure = checkOtp(asking, otp);
        if (failure != null) {
            return failure;
        }

        String deviceKey = params.getOrDefault("deviceKey", "");
        for (Player player : players.values()) {
            player.deviceKeys.remove(deviceKey);
        }
        otp.owner.deviceKeys.add(deviceKey);
        otp.owner.histories.put(json(
                "gameCode", params.getOrDefault("gameCode", ""),
                "playerId", asking.id,
                "creationDate", format(System.currentTimeMillis())));
        otps.remove(code);

        return json("errorCode", 0, "resultData", json("playerId", otp.owner.id));
    }

    /** Returns null for a known, live code; otherwise counts a failure and returns the error. */
    private JSONObject checkOtp(Player asking, Otp otp) {
        long now = System.currentTimeMillis();
        if (otp != null && now < otp.expiresAt) {
            otpFailures.remove(asking.id);
            return null;
        }
        int failures = otpFailures.merge(asking.id, 1, Integer::sum);
        String retryDateTime = failures >= FAILURES_BEFORE_RETRY_WAIT ? format(now + RETRY_WAIT_MILLIS) : "";
        return json(
                "errorCode", otp == null ? 404 : 410,
                "errorMessage", otp == null ? "unknown otp" : "expired otp",
                "resultData", json("failCount", failures, "retryDateTime", retryDateTime));
    }

    /** The player named by playerId when gameToken is its current access token, else null. */
    private Player tokenOwner(Map<String, String> params) {
        Player player = players.get(params.get("playerId"));
        String gameToken = params.get("gameToken");
        if (player == null || gameToken == null || !gameToken.equals(player.accessToken)) {
            return null;
        }
        return player;
    }

    private static JSONObject invalidGameToken() {
        return json("resCode", 401, "errorCode", 401, "errorMessage", "invalid game token");
    }

    // ---------------------------------------------------------------- push and notifications (issue 7)
    //
    // A device registers its FCM token with the gateway (POST /push/v4/devices), for its player
    // and world. The push URL reads and sets the allow flags of the device's player and world
    // (/pushUrl/v1/push/allow), the columbus push URL those of each world of the player
    // (/columbusPushUrl/device/v1/pushAllow/world/{gameCode}). A flag is 1000000 + notice * 100
    // + game * 10 + night notice, each 1 for allowed. The gateway's session group
    // (/session/v2/sessionGroup) names a TCP address of this server where the player signs in with
    // the session ID it gave; there the notifications kept for the player (addNotification) are
    // asked for and sent. TCP frames are a 4-byte big-endian length, then a BasePacket.

    private static final Pattern WORLD_ALLOW_PATH =
            Pattern.compile("/columbusPushUrl/device/v1/pushAllow/world/([^/]+)");

    private static class PushDevice {
        String gameCode = "";
        String playerId = "";
        String worldId = "";
    }

    private static class PushReply {
        final int status;
        final JSONObject answer;

        PushReply(int status, JSONObject answer) {
            this.status = status;
            this.answer = answer;
        }
    }

    /** Registered devices by FCM token. */
    private final Map<String, PushDevice> pushDevices = new HashMap<>();
    /** Allow flags by "gameCode|playerId|worldId", with "" for no world. */
    private final Map<String, Integer> pushFlags = new HashMap<>();
    /** The player each session ID of a session group was given to. */
    private final Map<String, String> sessionIds = new HashMap<>();
    /** Notifications kept by "gameCode|playerId", and the signed-in TCP sessions by the same key. */
    private final Map<String, List<NotificationItem>> notifications = new HashMap<>();
    private final Map<String, DataOutputStream> tcpSessions = new HashMap<>();
    private long notificationSequence;
    private ServerSocket tcp;

    /** The player the device with this FCM token is registered for, or null. */
    public synchronized String pushPlayerOf(String registrationId) {
        PushDevice device = pushDevices.get(registrationId);
        return device == null ? null : device.playerId;
    }

    /**
     * Keeps a notification for the player, with the next sequence number (returned), and sends
     * it at once to the player's signed-in TCP session, if any.
     */
    public long addNotification(String gameCode, String playerId, NotificationItem item) {
        DataOutputStream session;
        synchronized (this) {
            item.sequence = ++notificationSequence;
            String key = gameCode + "|" + playerId;
            notifications.computeIfAbsent(key, k -> new ArrayList<>()).add(item);
            session = tcpSessions.get(key);
        }
        if (session != null) {
            NotificationNtf ntf = new NotificationNtf();
            ntf.notification = new NotificationItem[] {item};
            try {
                writeFrame(session, packet("notification", 3, 0, ntf));
            } catch (IOException e) {
                // The session has gone; the player gets the notification when it asks again.
            }
        }
        return item.sequence;
    }

    /** Returns the status and answer, or null when no push endpoint serves this method and path. */
    private synchronized PushReply pushRoute(HttpExchange exchange, String method, String path, Map<String, String> params, String body) {
        Headers headers = exchange.getRequestHeaders();
        if (method.equals("POST") && path.equals("/push/v4/devices")) {
            return registerDevice(headers.getFirst("GameCode"), headers.getFirst("AccessToken"), jsonBody(body));
        }
        if (method.equals("GET") && path.equals("/pushUrl/v1/push/allow")) {
            return new PushReply(200, allowFlags(params));
        }
        if (method.equals("POST") && path.equals("/pushUrl/v1/push/allow")) {
            return new PushReply(200, setAllowFlags(headers.getFirst("gameToken"), jsonBody(body)));
        }
        Matcher world = WORLD_ALLOW_PATH.matcher(path);
        if (world.matches() && method.equals("GET")) {
            return new PushReply(200, worldAllowFlags(decode(world.group(1)), params));
        }
        if (world.matches() && method.equals("POST")) {
            return new PushReply(200, setWorldAllowFlags(decode(world.group(1)), params, jsonBody(body)));
        }
        if (method.equals("GET") && path.equals("/session/v2/sessionGroup")) {
            return sessionGroup(headers.getFirst("PlayerID"), headers.getFirst("AccessToken"));
        }
        return null;
    }

    private PushReply registerDevice(String gameCode, String accessToken, JSONObject body) {
        String playerId = body.optString("playerId");
        Player player = players.get(playerId);
        if (player == null || accessToken == null || !accessToken.equals(player.accessToken)) {
            return new PushReply(401, json("errorCode", 401, "errorMessage", "invalid access token"));
        }
        String registrationId = body.optString("registrationId");
        if (registrationId.isEmpty()) {
            return new PushReply(400, json("errorCode", 400, "errorMessage", "registrationId is empty"));
        }

        PushDevice device = pushDevices.computeIfAbsent(registrationId, id -> new PushDevice());
        device.gameCode = gameCode == null ? "" : gameCode;
        device.playerId = playerId;
        String worldId = body.optString("worldId");
        String operateType = body.optString("operateType");
        if (operateType.equals("D")) {
            // The world was left: its flags go, and the device stays with no world.
            pushFlags.remove(flagKey(device.gameCode, playerId, worldId));
            if (worldId.equals(device.worldId)) {
                device.worldId = "";
            }
        } else {
            device.worldId = worldId;
            if (body.has("agreements")) {
                pushFlags.put(flagKey(device.gameCode, playerId, worldId), body.optInt("agreements"));
            }
        }
        return new PushReply(200, json("errorCode", 0, "errorMessage", "",
                "resultData", json("registrationId", registrationId, "operateType", operateType)));
    }

    private JSONObject allowFlags(Map<String, String> params) {
        PushDevice device = pushDevices.get(params.get("registrationId"));
        if (device == null || !device.playerId.equals(params.get("userKey")) || !device.gameCode.equals(params.get("serviceCode"))) {
            return json("success", false, "errorCode", 404, "errorMessage", "unknown device");
        }
        Integer flag = pushFlags.get(flagKey(device.gameCode, device.playerId, device.worldId));
        if (flag == null) {
            return json("success", false, "errorCode", 404, "errorMessage", "no allow flags");
        }
        return json("success", true, "resultData", allowJson(flag));
    }

    private JSONObject setAllowFlags(String gameToken, JSONObject body) {
        String playerId = body.optString("userKey");
        Player player = players.get(playerId);
        if (player == null || gameToken == null || !gameToken.equals(player.accessToken)) {
            return json("success", false, "errorCode", 401, "errorMessage", "invalid game token");
        }
        PushDevice device = pushDevices.get(body.optString("registrationId"));
        if (device == null || !device.playerId.equals(playerId)) {
            return json("success", false, "errorCode", 404, "errorMessage", "unknown device");
        }
        String key = flagKey(body.optString("serviceCode"), playerId, device.worldId);
        int flag = pushFlags.getOrDefault(key, 1000000);
        // A flag left out of the request keeps its value.
        flag = withDigit(flag, 100, body, "allowNoticePush");
        flag = withDigit(flag, 10, body, "allowGamePush");
        flag = withDigit(flag, 1, body, "allowNightNoticePush");
        pushFlags.put(key, flag);
        return json("success", true, "resultData", allowJson(flag));
    }

    private JSONObject worldAllowFlags(String gameCode, Map<String, String> params) {
        PushDevice device = pushDevices.get(params.get("registrationId"));
        if (device == null || !device.gameCode.equals(gameCode)) {
            return json("success", false, "errorCode", 404, "resultData", "unknown device");
        }
        String prefix = gameCode + "|" + device.playerId + "|";
        JSONObject flags = new JSONObject();
        for (Map.Entry<String, Integer> entry : pushFlags.entrySet()) {
            String worldId = entry.getKey().startsWith(prefix) ? entry.getKey().substring(prefix.length()) : "";
            if (!worldId.isEmpty()) {
                put(flags, worldId, entry.getValue());
            }
        }
        return json("success", true, "resultData", flags);
    }

    private JSONObject setWorldAllowFlags(String gameCode, Map<String, String> params, JSONObject body) {
        PushDevice device = pushDevices.get(params.get("registrationId"));
        if (device == null || !device.gameCode.equals(gameCode)) {
            return json("success", false, "errorCode", 404, "resultData", "unknown device");
        }
        java.util.Iterator<String> worldIds = body.keys();
        while (worldIds.hasNext()) {
            String worldId = worldIds.next();
            int flag = body.optInt(worldId, -1);
            if (flag < 1000000 || flag > 1000111) {
                return json("success", false, "errorCode", 400, "resultData", "wrong allow flag for " + worldId);
            }
            pushFlags.put(flagKey(gameCode, device.playerId, worldId), flag);
        }
        return json("success", true, "resultData", "");
    }

    private PushReply sessionGroup(String playerId, String accessToken) {
        Player player = players.get(playerId);
        if (player == null || accessToken == null || !accessToken.equals(player.accessToken)) {
            return new PushReply(401, json("errorCode", 401, "errorMessage", "invalid access token"));
        }
        String sid = randomHex(32);
        sessionIds.put(sid, playerId);
        return new PushReply(200, json("errorCode", 0, "resultData", json("host", "127.0.0.1", "port", tcpPort(), "sid", sid)));
    }

    private static String flagKey(String gameCode, String playerId, String worldId) {
        return gameCode + "|" + playerId + "|" + worldId;
    }

    private static JSONObject allowJson(int flag) {
        return json("allowNoticePush", flag % 1000 / 100 == 1, "allowGamePush", flag % 100 / 10 == 1,
                "allowNightNoticePush", flag % 10 == 1);
    }

    private static int withDigit(int flag, int place, JSONObject body, String name) {
        if (!body.has(name)) {
            return flag;
        }
        int digit = body.optBoolean(name) ? 1 : 0;
        return flag - (flag / place % 10) * place + digit * place;
    }

    private static JSONObject jsonBody(String body) {
        try {
            return body.isEmpty() ? new JSONObject() : new JSONObject(body);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** The TCP port of the session group, listening from the first request for it. */
    private int tcpPort() {
        if (tcp == null) {
            try {
                tcp = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            Thread accept = new Thread(() -> {
                while (true) {
                    try {
                        Socket socket = tcp.accept();
                        Thread session = new Thread(() -> serveSession(socket), "StandInServer TCP session");
                        session.setDaemon(true);
                        session.start();
                    } catch (IOException e) {
                        return;
                    }
                }
            }, "StandInServer TCP");
            accept.setDaemon(true);
            accept.start();
        }
        return tcp.getLocalPort();
    }

    /**
     * One TCP session: the first packet signs it in (session, 1: SessionInfo, answered with
     * session, 2: Response); then notification, 1 (GetNotificationsReq) is answered with
     * notification, 2 (GetNotificationsRes) carrying the request's sequence.
     */
    private void serveSession(Socket socket) {
        String key = null;
        DataOutputStream out = null;
        try (Socket s = socket) {
            DataInputStream in = new DataInputStream(s.getInputStream());
            out = new DataOutputStream(s.getOutputStream());
            String playerId = null;
            String gameCode = null;
            while (true) {
                byte[] frame = new byte[in.readInt()];
                in.readFully(frame);
                BasePacket packet = BasePacket.parseFrom(frame);
                if (playerId == null) {
                    if (!packet.serviceCode.equals("session") || packet.msgType != 1) {
                        return;
                    }
                    SessionInfo info = SessionInfo.parseFrom(packet.payload);
                    Response response = new Response();
                    synchronized (this) {
                        String owner = sessionIds.remove(info.sid);
                        if (owner != null && owner.equals(info.pid)) {
                            playerId = info.pid;
                            gameCode = info.gameCode;
                            key = gameCode + "|" + playerId;
                            tcpSessions.put(key, out);
                        } else {
                            response.errorCode = 401;
                        }
                    }
                    writeFrame(out, packet("session", 2, packet.sequence, response));
                    if (response.errorCode != 0) {
                        return;
                    }
                } else if (packet.serviceCode.equals("notification") && packet.msgType == 1) {
                    GetNotificationsReq request = GetNotificationsReq.parseFrom(packet.payload);
                    GetNotificationsRes answer = new GetNotificationsRes();
                    if (request.user == null || !playerId.equals(request.user.pid) || !gameCode.equals(request.user.gameCode)) {
                        answer.errorCode = 10000;
                        answer.errorMessage = "not the signed-in player";
                    } else {
                        List<NotificationItem> newer = new ArrayList<>();
                        synchronized (this) {
                            for (NotificationItem item : notifications.getOrDefault(key, Collections.emptyList())) {
                                if (item.sequence > request.sequence) {
                                    newer.add(item);
                                }
                            }
                        }
                        answer.notification = newer.toArray(new NotificationItem[0]);
                    }
                    writeFrame(out, packet("notification", 2, packet.sequence, answer));
                }
            }
        } catch (IOException e) {
            // The session ended.
        } finally {
            synchronized (this) {
                if (key != null && tcpSessions.get(key) == out) {
                    tcpSessions.remove(key);
                }
            }
        }
    }

    private static BasePacket packet(String serviceCode, int msgType, long sequence, MessageNano payload) {
        BasePacket packet = new BasePacket();
        packet.serviceCode = serviceCode;
        packet.msgType = msgType;
        packet.sequence = sequence;
        packet.payload = MessageNano.toByteArray(payload);
        return packet;
    }

    private static void writeFrame(DataOutputStream out, BasePacket packet) throws IOException {
        byte[] bytes = MessageNano.toByteArray(packet);
        synchronized (out) {
            out.writeInt(bytes.length);
            out.write(bytes);
            out.flush();
        }
    }

    // ---------------------------------------------------------------- helpers

    private static JSONObject json(Object... namesAndValues) {
        JSONObject object = new JSONObject();
        for (int i = 0; i < namesAndValues.length; i += 2) {
            put(object, (String) namesAndValues[i], namesAndValues[i + 1]);
        }
        return object;
    }

    private static void put(JSONObject object, String name, Object value) {
        try {
            object.put(name, value);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** Decodes "a=1&b=x+y" form or query text; null or empty text gives an empty map. */
    private static Map<String, String> parseForm(String text) {
        Map<String, String> params = new LinkedHashMap<>();
        if (text == null || text.isEmpty()) {
            return params;
        }
        for (String pair : text.split("&")) {
            int equals = pair.indexOf('=');
            String name = equals < 0 ? pair : pair.substring(0, equals);
            String value = equals < 0 ? "" : pair.substring(equals + 1);
            params.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return params;
    }

    /** Decodes a path segment, where '+' stands for itself. */
    private static String decode(String segment) {
        return URLDecoder.decode(segment.replace("+", "%2B"), StandardCharsets.UTF_8);
    }

    private static String readBody(InputStream in) throws IOException {
        return new String(in.readAllBytes(), StandardCharsets.UTF_8);
    }

    private static int positiveInt(String text, int fallback) {
        try {
            int value = Integer.parseInt(text);
            return value > 0 ? value : fallback;
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    private static String format(long millis) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT).format(new Date(millis));
    }

    private String randomHex(int length) {
        StringBuilder hex = new StringBuilder();
        while (hex.length() < length) {
            hex.append(Integer.toHexString(random.nextInt(16)));
        }
        return hex.toString();
    }

    private String randomDigits(int length) {
        StringBuilder digits = new StringBuilder();
        while (digits.length() < length) {
            digits.append(random.nextInt(10));
        }
        return digits.toString();
    }

    private static String sha256Hex(String text) {
        try {
            byte[] hash = MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : hash) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
