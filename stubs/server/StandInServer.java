// Stand-in for the maker's servers: the GMC2 constants server, the mobileauth v2 sign-in and
// token refresh, and the OTP issue/info/verify endpoints served under authUrl. It keeps players,
// device keys, access tokens and OTPs in memory and computes every answer from the request and
// that state. It listens on 127.0.0.1 on a free port and is started in-process. It also takes the
// log kit's and the Kotlin logger's logs and the crash reporter's settings, reports and UDP
// heartbeats, and keeps what arrived.
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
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
import java.util.zip.GZIPInputStream;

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
        heartbeatSocket = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"));
        Thread heartbeatReceiver = new Thread(this::receiveHeartbeats, "stand-in heartbeat receiver");
        heartbeatReceiver.setDaemon(true);
        heartbeatReceiver.start();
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
        heartbeatSocket.close();
    }

    private void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getRawPath();
        String query = exchange.getRequestURI().getRawQuery();
        requests.add(method + " " + path + (query == null ? "" : "?" + query));
        if (handleLogs(exchange, method, path)) {
            return;
        }

        int status = 200;
        JSONObject answer;
        try {
            Map<String, String> params = parseForm(query);
            String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
            String body = readBody(exchange.getRequestBody());
            if (contentType != null && contentType.startsWith("application/x-www-form-urlencoded")) {
                params.putAll(parseForm(body));
            }
            answer = route(exchange, method, path, params);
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

    // ---------------------------------------------------------------- logs and crash reports (issue 4)
    //
    // secureLogUrl: the log kit's POST of gzip "body=" + JSON, answered "OK" as LogManager reads it.
    // loggerUrl: the Kotlin logger's newline-delimited JSON logs, with its "BASIC " Authorization.
    // gmc2/constants?serviceCode=crashReport: the crash reporter's settings, read as key/value pairs.
    // crashReportUrl/report: the crash reporter's reports. Heartbeats arrive over UDP on heartbeatPort().
    // While logsDown (reportsDown) is set the log (report) endpoints answer 503, as a server that is
    // down behind its proxy.

    /** Each log entry (one element of I_LogDes) that reached secureLogUrl, in arrival order. */
    public final List<JSONObject> logs = Collections.synchronizedList(new ArrayList<JSONObject>());
    /** Each Kotlin logger line that reached loggerUrl. */
    public final List<JSONObject> loggerLogs = Collections.synchronizedList(new ArrayList<JSONObject>());
    /** Each crash report body that reached crashReportUrl/report. */
    public final List<JSONObject> crashReports = Collections.synchronizedList(new ArrayList<JSONObject>());
    /** Each heartbeat datagram's text. */
    public final List<String> heartbeats = Collections.synchronizedList(new ArrayList<String>());

    private final DatagramSocket heartbeatSocket;
    private volatile boolean logsDown;
    private volatile boolean reportsDown;

    /** A heartbeat interval short enough for a test to see several. */
    private static final int HEARTBEAT_INTERVAL_MILLIS = 1000;

    public void setLogsDown(boolean down) {
        logsDown = down;
    }

    public void setReportsDown(boolean down) {
        reportsDown = down;
    }

    public int heartbeatPort() {
        return heartbeatSocket.getLocalPort();
    }

    /** Returns true when the request was one of these endpoints and has been answered. */
    private boolean handleLogs(HttpExchange exchange, String method, String path) throws IOException {
        boolean crashConstants = method.equals("GET") && path.equals("/gmc2/constants")
                && "crashReport".equalsIgnoreCase(parseForm(exchange.getRequestURI().getRawQuery()).get("serviceCode"));
        boolean post = method.equals("POST");
        boolean log = post && (path.equals("/secureLogUrl/") || path.equals("/secureLogUrl"));
        boolean logger = post && path.startsWith("/loggerUrl");
        boolean report = post && path.equals("/crashReportUrl/report");
        if (!crashConstants && !log && !logger && !report) {
            return false;
        }
        byte[] body = exchange.getRequestBody().readAllBytes();
        if ("gzip".equalsIgnoreCase(exchange.getRequestHeaders().getFirst("Content-Encoding"))) {
            body = new GZIPInputStream(new ByteArrayInputStream(body)).readAllBytes();
        }
        String text = new String(body, StandardCharsets.UTF_8);
        if ((logsDown && (log || logger)) || (reportsDown && report)) {
            answerText(exchange, 503, "Service Unavailable");
            return true;
        }
        try {
            if (crashConstants) {
                answerText(exchange, 200, crashConstants(parseForm(exchange.getRequestURI().getRawQuery()),
                        exchange.getRemoteAddress().getAddress().getHostAddress()).toString());
            } else if (log) {
                answerText(exchange, 200, receiveLogs(text));
            } else if (logger) {
                answerText(exchange, 200, receiveLoggerLogs(exchange.getRequestHeaders().getFirst("Authorization"), text));
            } else {
                answerText(exchange, 200, receiveCrashReport(text).toString());
            }
        } catch (JSONException | IllegalArgumentException e) {
            answerText(exchange, 400, String.valueOf(e));
        }
        return true;
    }

    /** "body=" + {"I_LogDes": [entries], …}: keeps each entry with the request's context key. */
    private String receiveLogs(String text) throws JSONException {
        if (!text.startsWith("body=")) {
            throw new IllegalArgumentException("no body= form");
        }
        JSONObject body = new JSONObject(text.substring("body=".length()));
        JSONArray entries = body.getJSONArray("I_LogDes");
        for (int i = 0; i < entries.length(); i++) {
            JSONObject entry = entries.getJSONObject(i);
            if (body.has("I_NMLogContextKey")) {
                entry.put("I_NMLogContextKey", body.getString("I_NMLogContextKey"));
            }
            logs.add(entry);
        }
        return "OK";
    }

    private String receiveLoggerLogs(String authorization, String text) throws JSONException {
        if (authorization == null || !authorization.regionMatches(true, 0, "BASIC ", 0, 6)) {
            throw new IllegalArgumentException("no BASIC authorization");
        }
        int count = 0;
        for (String line : text.split("\n")) {
            if (!line.isEmpty()) {
                loggerLogs.add(new JSONObject(line));
                count++;
            }
        }
        return json("errors", false, "items", count).toString();
    }

    private JSONObject receiveCrashReport(String text) throws JSONException {
        JSONObject report = new JSONObject(text);
        crashReports.add(report);
        return json("resultCode", 0, "reportId", crashReports.size());
    }

    /** The crash reporter's settings, in the constants' result form, with the caller's location. */
    private JSONObject crashConstants(Map<String, String> params, String clientIp) {
        String country = countryOf(params.getOrDefault("localeCode", ""));
        JSONArray result = new JSONArray()
                .put(json("key", "domain", "value", baseUrl()))
                .put(json("key", "report_url", "value", "/crashReportUrl/report"))
                .put(json("key", "heartbeat_url", "value",
                        "127.0.0.1," + heartbeatPort() + "," + HEARTBEAT_INTERVAL_MILLIS))
                .put(json("key", "logcat_line", "value", "0"))
                .put(json("key", "breadcrumb_limit", "value", "100"));
        return json("resCode", 0, "geoLocation", country, "clientIp", clientIp,
                "geoIPs", new JSONArray().put(json("type", 1, "isoCountry", country, "isoCity", "Unknown")),
                "result", result);
    }

    private void receiveHeartbeats() {
        byte[] buffer = new byte[65536];
        while (!heartbeatSocket.isClosed()) {
            DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
            try {
                heartbeatSocket.receive(packet);
            } catch (IOException e) {
                return;
            }
            heartbeats.add(new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8));
        }
    }

    private static void answerText(HttpExchange exchange, int status, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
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
