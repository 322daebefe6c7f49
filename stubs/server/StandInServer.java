// Stand-in for the maker's servers: the GMC2 constants server, the mobileauth v2 sign-in and
// token refresh, the OTP issue/info/verify endpoints served under authUrl, and the data of the
// UIView plug-ins (exit view, terms of service, event calendar, game review, virtual ads). It
// keeps players, device keys, access tokens and OTPs in memory and computes every answer from the
// request and that state. It listens on 127.0.0.1 on a free port and is started in-process.
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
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
            } else if (contentType != null && contentType.startsWith("application/json")) {
                params.putAll(parseJsonFields(body));
            }
            if (serveUiViewFile(exchange, method, path)) {
                return;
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
        return routeUiView(exchange, method, path, params);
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
            for (Map.Entry<String, String> setting : UIVIEW_SETTINGS.entrySet()) {
                result.put(json("key", setting.getKey(), "value", setting.getValue()));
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

    // ---------------------------------------------------------------- UIView plug-ins (issue 6)
    // Exit view, terms of service (location agreement, COPPA status, buy limit), event calendar,
    // game review and virtual advertising data, the files their views load, and the game settings
    // these plug-ins read from the GMC2 constants.

    /**
     * The game's settings for the UIView plug-ins, served with the GMC2 constants: parental
     * consent (COPPA) for players in Korea under 14, the buy limit for players who joined in
     * Korea, location terms with the terms of service, and the custom shop badge interval.
     */
    private static final Map<String, String> UIVIEW_SETTINGS = new LinkedHashMap<>();

    static {
        UIVIEW_SETTINGS.put("useCoppa", "true");
        UIVIEW_SETTINGS.put("coppaCountries", "{\"KR\":14}");
        UIVIEW_SETTINGS.put("useBuyLimit", "true");
        UIVIEW_SETTINGS.put("buyLimitCountries", "KR");
        UIVIEW_SETTINGS.put("integrateLBS", "true");
        UIVIEW_SETTINGS.put("customShopIntervalMinute", "30");
    }

    private static final long DAY_MILLIS = 24 * 60 * 60 * 1000L;

    /** Players whose location-terms agreement was registered. */
    private final java.util.Set<String> lbsAgreements = new java.util.HashSet<>();
    /** The COPPA state of each player, as the parent's answer on the COPPA pages left it. */
    private final Map<String, Integer> coppaStates = new HashMap<>();
    /** Each player's buy limit {level, expiration millis}, as the buy limit page registered it. */
    private final Map<String, long[]> buyLimits = new HashMap<>();
    /** The event ids each calendar user has read. */
    private final Map<String, java.util.Set<Integer>> readEvents = new HashMap<>();
    /** Paths (prefixes) that answer 500, as a server that is down would. */
    private final java.util.Set<String> failingPaths = new java.util.HashSet<>();

    /** The parent's answer on the COPPA pages: 4 waiting for the parent, 5 refused, 2 agreed. */
    public synchronized void setCoppaState(String playerId, int state) {
        coppaStates.put(playerId, state);
    }

    /** What the buy limit page registers for the player. */
    public synchronized void setBuyLimit(String playerId, int level, long expiration) {
        buyLimits.put(playerId, new long[]{level, expiration});
    }

    /** Requests whose path starts with the prefix answer 500 while failing is true. */
    public synchronized void setFailing(String pathPrefix, boolean failing) {
        if (failing) {
            failingPaths.add(pathPrefix);
        } else {
            failingPaths.remove(pathPrefix);
        }
    }

    /** Whether the player's location-terms agreement was registered. */
    public synchronized boolean hasLbsAgreement(String playerId) {
        return lbsAgreements.contains(playerId);
    }

    private synchronized JSONObject routeUiView(HttpExchange exchange, String method, String path, Map<String, String> params) {
        for (String failing : failingPaths) {
            if (path.startsWith(failing)) {
                throw new IllegalStateException("down: " + failing);
            }
        }
        if (method.equals("GET") && path.equals("/marblePopUrl")) {
            return exitView(params);
        }
        if (path.equals("/agreementUrl/lbs/agreement")) {
            return lbsAgreement(method, params);
        }
        if (method.equals("GET") && path.equals("/coppaUrl/v1/coppa/status")) {
            Integer state = coppaStates.get(params.get("playerId"));
            return state == null ? json("resultCode", 1000, "resultMessage", "not a COPPA player")
                    : json("resultCode", 200, "resultData", json("state", state));
        }
        if (method.equals("GET") && path.equals("/buyLimitUrl/v1/buylimit/user")) {
            long[] limit = buyLimits.get(params.get("playerId"));
            return limit == null ? json("resultCode", 1000, "resultMessage", "no buy limit set")
                    : json("resultCode", 200, "resultData", json("userLevel", (int) limit[0], "expiration", limit[1]));
        }
        if (path.startsWith("/eventCalendarUrl/v1/events")) {
            return eventCalendar(method, path, params);
        }
        if (path.equals("/reviewInfoUrl/v2/goodReview")) {
            return goodReview(exchange, method, params);
        }
        if (method.equals("POST") && path.equals("/popupUrl/columbus/views")) {
            return virtualAdViews(params);
        }
        return null;
    }

    /**
     * The player's pop-ups: the exit view's promoted game (another game of the maker, picked from
     * the player's id) and a promotion page for the first two promotion locations.
     */
    private JSONObject exitView(Map<String, String> params) {
        String gameCode = params.getOrDefault("gameCode", "");
        String userId = params.getOrDefault("userId", "");
        int seq = 1 + Math.floorMod((gameCode + ":" + userId).hashCode(), 999);
        String promoted = "game" + seq;
        JSONObject game = json(
                "seq", seq,
                "imgUrl", baseUrl() + "/marblePopUrl/images/exit_" + promoted + ".png",
                "link", baseUrl() + "/gameInfoUrl/games/" + promoted);
        JSONArray webViews = new JSONArray();
        for (int location = 201; location <= 202; location++) {
            webViews.put(json(
                    "seq", seq * 10 + location % 10,
                    "webViewLoc", location,
                    "webViewTypeCd", "1",
                    "priority", location % 10,
                    "todayEnableFlag", "Y",
                    "fileUrl", baseUrl() + "/marblePopUrl/files/promotion_" + location + "_" + promoted + ".html"));
        }
        return json("errorCode", 0, "exitView", json("game", game), "webView", json("webViews", webViews));
    }

    private JSONObject lbsAgreement(String method, Map<String, String> params) {
        Player player = tokenOwner(params);
        if (player == null) {
            return invalidGameToken();
        }
        if (method.equals("POST")) {
            lbsAgreements.add(player.id);
            return json("errorCode", 0, "errorMessage", "");
        }
        return lbsAgreements.contains(player.id) ? json("errorCode", 0, "errorMessage", "")
                : json("errorCode", 30001, "errorMessage", "not agreed");
    }

    /**
     * Three events for the user: a notice, a quest and a winners announcement, shown from a day
     * ago for a week, titled in the asked language; an event the user has not read is NEW.
     */
    private JSONObject eventCalendar(String method, String path, Map<String, String> params) {
        String user = params.getOrDefault("appUserId", "");
        java.util.Set<Integer> read = readEvents.computeIfAbsent(user, k -> new java.util.HashSet<>());
        if (method.equals("POST") && path.equals("/eventCalendarUrl/v1/events/read")) {
            read.add(Integer.parseInt(params.getOrDefault("eventId", "0")));
            return json("errorCode", 0, "errorMessage", "");
        }
        String[] types = {"NOTICE", "QUEST", "WINNERS"};
        if (path.equals("/eventCalendarUrl/v1/events/badge")) {
            int unread = 0;
            for (int id = 1; id <= types.length; id++) {
                unread += read.contains(id) ? 0 : 1;
            }
            return json("errorCode", 0, "newEventCount", unread);
        }
        if (!path.equals("/eventCalendarUrl/v1/events")) {
            return null;
        }
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.ROOT);
        format.setTimeZone(java.util.TimeZone.getTimeZone("UTC"));
        long now = System.currentTimeMillis();
        String language = params.getOrDefault("language", "en_US");
        JSONArray events = new JSONArray();
        for (int id = 1; id <= types.length; id++) {
            String title = types[id - 1].charAt(0) + types[id - 1].substring(1).toLowerCase(Locale.ROOT) + " event " + id;
            JSONObject content = json(
                    "contentType", "TEXT",
                    "thumbnailImageUrl", baseUrl() + "/eventCalendarUrl/images/event_" + id + ".png",
                    "title", title,
                    "content", title + " for " + user + " (" + language + ")",
                    "contentImageUrl", "",
                    "buttonUseYn", id == 1 ? "y" : "n",
                    "buttonType", "URL",
                    "buttonText", "Go",
                    "buttonTargetLink", baseUrl() + "/eventCalendarUrl/events/" + id,
                    "startDateText", "",
                    "endDateText", "",
                    "endEventText", "This event has ended.",
                    "language", language);
            events.put(json(
                    "eventId", String.valueOf(id),
                    "eventType", types[id - 1],
                    "dispOrder", id,
                    "eventStartDate", format.format(new Date(now - DAY_MILLIS)),
                    "eventEndDate", format.format(new Date(now + 6 * DAY_MILLIS)),
                    "dispStartDate", format.format(new Date(now - DAY_MILLIS)),
                    "dispEndDate", format.format(new Date(now + 6 * DAY_MILLIS)),
                    "badge", read.contains(id) ? "" : "NEW",
                    "useUserTimeZoneYn", "n",
                    "eventContent", content));
        }
        return json("errorCode", 0, "events", events);
    }

    /**
     * The game review's settings for a signed-in player: open, asked again every third start,
     * the game's store package, and a version that changes with the kit version asked for.
     */
    private JSONObject goodReview(HttpExchange exchange, String method, Map<String, String> params) {
        Player player = players.get(params.get("userKey"));
        String gameToken = exchange.getRequestHeaders().getFirst("gameToken");
        if (player == null || gameToken == null || !gameToken.equals(player.accessToken)) {
            return json("errorCode", 401, "errorMessage", "invalid game token");
        }
        if (method.equals("POST")) {
            return json("errorCode", 0, "errorMessage", "");
        }
        String kitVersion = params.getOrDefault("kitVersion", "");
        return json(
                "errorCode", 0,
                "open", true,
                "accessCount", 3,
                "version", (long) Math.floorMod(kitVersion.hashCode(), 100000),
                "locale", Locale.getDefault().toString(),
                "title", "Enjoying the game?",
                "description", "Tell us what you think of " + params.getOrDefault("serviceCode", ""),
                "buttonMarket", "Rate it",
                "buttonOpinion", "Send an opinion",
                "buttonLater1", "Later",
                "buttonLater2", "Do not ask again",
                "rewardTitle", "Thank you!",
                "rewardDesc", "Your reward is on its way.",
                "buttonClose", "Close",
                "bgImgUrl", baseUrl() + "/reviewInfoUrl/images/review.png",
                "marketUrl", json("googlePackage", "com.zalvovan.revolutionthm", "tStorePackage", ""));
    }

    /** The virtual ad views for the player's location: one modal view, placed from the location. */
    private JSONObject virtualAdViews(Map<String, String> params) {
        String location = params.getOrDefault("location", "");
        String playerId = params.getOrDefault("playerId", "");
        if (playerId.isEmpty()) {
            return json("errorCode", 400, "errorMessage", "playerId is empty");
        }
        String popupId = "popup" + location;
        JSONObject view = json(
                "priority", 1,
                "popupId", popupId,
                "campaignId", "campaign" + location,
                "patternCode", "modal",
                "fileUrl", baseUrl() + "/popupUrl/files/" + popupId + ".html",
                "posX", 10, "posY", 10, "width", 80, "height", 80,
                "isModal", "Y");
        return json("errorCode", 0, "errorMessage", "", "resultData",
                json("personId", sha256Hex("person:" + playerId).substring(0, 12), "webviews", new JSONArray().put(view)));
    }

    /** Images (a square in a colour made from the name) and the pages of the pop-ups and ads. */
    private boolean serveUiViewFile(HttpExchange exchange, String method, String path) throws IOException {
        byte[] bytes;
        String type;
        if (method.equals("GET") && path.contains("/images/") && path.endsWith(".png")) {
            java.awt.image.BufferedImage image = new java.awt.image.BufferedImage(64, 64, java.awt.image.BufferedImage.TYPE_INT_RGB);
            int colour = path.hashCode() & 0xFFFFFF;
            for (int x = 0; x < 64; x++) {
                for (int y = 0; y < 64; y++) {
                    image.setRGB(x, y, colour);
                }
            }
            java.io.ByteArrayOutputStream png = new java.io.ByteArrayOutputStream();
            javax.imageio.ImageIO.write(image, "png", png);
            bytes = png.toByteArray();
            type = "image/png";
        } else if (method.equals("GET") && path.contains("/files/") && path.endsWith(".html")) {
            String name = path.substring(path.lastIndexOf('/') + 1, path.length() - ".html".length());
            bytes = ("<html><body><h1>" + name + "</h1></body></html>").getBytes(StandardCharsets.UTF_8);
            type = "text/html; charset=utf-8";
        } else {
            return false;
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
        return true;
    }

    /** The top-level fields of a JSON object body, as text. */
    private static Map<String, String> parseJsonFields(String body) {
        Map<String, String> fields = new LinkedHashMap<>();
        try {
            JSONObject object = new JSONObject(body);
            java.util.Iterator<String> keys = object.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                fields.put(key, String.valueOf(object.get(key)));
            }
        } catch (JSONException e) {
            // not a JSON object: no fields
        }
        return fields;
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
