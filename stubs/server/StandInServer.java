// Stand-in for the maker's servers: the GMC2 constants server, the mobileauth v2 sign-in and
// token refresh, and the OTP issue/info/verify endpoints served under authUrl. It keeps players,
// device keys, access tokens and OTPs in memory and computes every answer from the request and
// that state. It listens on 127.0.0.1 on a free port and is started in-process.
// For the web view (issue 5) it serves the web pages of each contents URL (promotion, notice,
// customer support, coupon, game guide, self certification, channel connect, forum) and the JSON
// those contents request (promotion list, notice count, channel reward status, cafe id).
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
        String page = null;
        try {
            Map<String, String> params = parseForm(query);
            String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
            String body = readBody(exchange.getRequestBody());
            if (contentType != null && contentType.startsWith("application/x-www-form-urlencoded")) {
                params.putAll(parseForm(body));
            }
            if (isDown(path)) {
                status = 503;
                answer = json("errorCode", 503, "errorMessage", "service unavailable");
            } else {
                page = webViewPage(exchange, method, path, params);
                answer = page != null ? new JSONObject() : route(exchange, method, path, params);
            }
            if (answer == null) {
                answer = webViewRoute(exchange, method, path, params, body);
            }
            if (answer == null) {
                status = 404;
                answer = json("errorCode", 404, "errorMessage", "unknown path");
            }
        } catch (RuntimeException e) {
            status = 500;
            answer = json("errorCode", 500, "errorMessage", String.valueOf(e));
        }

        byte[] bytes = (page != null ? page : answer.toString()).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", (page != null ? "text/html" : "application/json") + "; charset=utf-8");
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
        servedGameCode = params.getOrDefault("gameCode", servedGameCode);
        if ("security".equalsIgnoreCase(params.get("serviceCode"))) {
            String gameCode = params.getOrDefault("gameCode", "");
            for (String key : SECURITY_KEYS) {
                result.put(json("key", key, "value", sha256Hex(key + ":" + gameCode).substring(0, 32)));
            }
        } else {
            for (String key : URL_KEYS) {
                result.put(json("key", key, "value", urlFor(key)));
            }
            for (Map.Entry<String, String> setting : WEB_VIEW_SETTINGS.entrySet()) {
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

    // ---------------------------------------------------------------- web view (issue 5)

    /** The web view contents' GMC2 settings that are not URLs. */
    private static final Map<String, String> WEB_VIEW_SETTINGS = new LinkedHashMap<>();

    static {
        WEB_VIEW_SETTINGS.put("channelViewConf",
                "{\"defaultPopupEnable\":true,\"guestPopupEnable\":true,\"maxDefaultPopupCount\":3}");
        WEB_VIEW_SETTINGS.put("forumIntroEnable", "true");
    }

    private static final long DAY_MILLIS = 24 * 60 * 60 * 1000L;

    /** A promotion on offer: where it shows, in what order, and how often one player may see it. */
    private static class Promotion {
        final int seq;
        final int location;
        final int priority;
        final String type;
        final boolean todayEnable;
        /** 0 for no limit. */
        final int maxExposures;

        Promotion(int seq, int location, int priority, String type, boolean todayEnable, int maxExposures) {
            this.seq = seq;
            this.location = location;
            this.priority = priority;
            this.type = type;
            this.todayEnable = todayEnable;
            this.maxExposures = maxExposures;
        }
    }

    private final List<Promotion> promotions = new ArrayList<>(List.of(
            new Promotion(101, 1, 1, "HTML", true, 0),
            new Promotion(102, 1, 2, "HTML", false, 0),
            new Promotion(201, 2, 1, "HTML", true, 2),
            new Promotion(8001, 801, 1, "LINK", false, 0)));

    /** The URL keys whose server is down: every request under them answers 503. */
    private final List<String> downKeys = Collections.synchronizedList(new ArrayList<String>());
    /** The game whose constants were last asked for: its deep links' scheme is "nm" + game code. */
    private String servedGameCode = "";
    private int noticeCount = 2;
    /** "playerId:channel" of the channel rewards claimed. */
    private final List<String> claimedRewards = new ArrayList<>();

    /** Takes the server of a URL key down, or brings it back. */
    public void setDown(String urlKey, boolean down) {
        if (down) {
            downKeys.add(urlKey);
        } else {
            downKeys.remove(urlKey);
        }
    }

    private boolean isDown(String path) {
        synchronized (downKeys) {
            for (String key : downKeys) {
                if (path.equals("/" + key) || path.startsWith("/" + key + "/")) {
                    return true;
                }
            }
        }
        return false;
    }

    /** The web pages: their HTML, or null when no page has this method and path. */
    private synchronized String webViewPage(HttpExchange exchange, String method, String path, Map<String, String> params) {
        String[] segments = path.substring(1).split("/");
        String key = segments[0];
        if (method.equals("GET") && path.startsWith("/promotionUrl/page/")) {
            String seq = segments[segments.length - 1];
            String productCode = "gem_" + seq;
            return page("Promotion " + seq, "<p>Offer " + esc(seq) + " for player " + esc(params.getOrDefault("playerId", "")) + "</p>"
                    + link("buy", deepLink("nmwebview/purchase?productCode=" + productCode + "&callback=app.onPurchase"), "Buy " + productCode)
                    + controls());
        }
        if (method.equals("GET") && key.equals("noticeUrl") && segments.length == 3 && segments[2].equals("list")) {
            return page("Notices", "<p>" + noticeCount + " notices of " + esc(segments[1]) + "</p>" + controls());
        }
        if (method.equals("GET") && path.equals("/consultUrl")) {
            String screen = params.getOrDefault("urlparam", "home");
            return page("Customer support: " + screen, "<p>" + esc(screen) + " of player " + esc(params.getOrDefault("pinId", ""))
                    + " in " + esc(params.getOrDefault("gameCode", "")) + "</p>" + controls());
        }
        if (method.equals("GET") && path.equals("/couponUrl/coupon/events")) {
            return page("Coupon", "<p>Enter a coupon code</p>" + controls());
        }
        if (method.equals("GET") && key.equals("gameGuideUrl") && segments.length == 2) {
            return page("Game guide", "<p>Guide of " + esc(segments[1]) + "</p>" + controls());
        }
        if (method.equals("GET") && path.startsWith("/webviewUrl/page/")) {
            return page("Page " + segments[segments.length - 1], "<p>" + esc(path) + "</p>" + controls());
        }
        if (method.equals("POST") && path.equals("/selfCertificationUrl/s3/mobileSelfAuth")) {
            Player player = tokenOwner(params);
            String done = baseUrl() + "/selfCertificationUrl/catchMobileSelfAuth";
            return player == null
                    ? page("Self certification", "<p>Not signed in</p>" + link("fail", done + "Error", "Back"))
                    : page("Self certification", "<p>Certify player " + esc(player.id) + "</p>"
                    + link("certify", done + "Complete?playerId=" + player.id, "Certify") + link("fail", done + "Error", "Give up"));
        }
        if (method.equals("GET") && path.startsWith("/selfCertificationUrl/catchMobileSelfAuth")) {
            return page("Self certification", "<p>" + esc(path) + "</p>");
        }
        if (method.equals("GET") && path.equals("/channel_connect_url/channelreward")) {
            List<String> connected = channelsOf(params);
            StringBuilder links = new StringBuilder();
            for (String channel : new String[]{"GOOGLE", "FACEBOOK"}) {
                links.append(connected.contains(channel)
                        ? link("claim-" + channel, baseUrl() + "/channel_connect_url/channelreward/claim?playerId="
                        + params.getOrDefault("playerId", "") + "&channel=" + channel, "Claim the " + channel + " reward")
                        : link("connect-" + channel, deepLink("nmwebview/connect?channelcode=" + channel), "Connect " + channel));
            }
            return page("Channel rewards", "<p>Player " + esc(params.getOrDefault("playerId", "")) + "</p>" + links + controls());
        }
        if (method.equals("GET") && path.equals("/channel_connect_url/channelreward/claim")) {
            claimedRewards.add(params.getOrDefault("playerId", "") + ":" + params.getOrDefault("channel", ""));
            return page("Reward claimed", "<p>" + esc(params.getOrDefault("channel", "")) + "</p>" + controls());
        }
        if (method.equals("GET") && path.equals("/ovenUrl")) {
            Player player = signedPlayer(params.get("NMPlayerID"), params.get("NMGameToken"));
            String redirect = params.getOrDefault("redirect_url", "");
            return page("Forum sign in", "<p>" + (player == null ? "Not signed in" : "Signed in as " + esc(player.id)) + "</p>"
                    + (player == null ? "" : link("forum", redirect, "Enter the forum")) + controls());
        }
        if (method.equals("GET") && key.equals("forumWebViewUrl") && segments.length == 2) {
            return page("Forum " + segments[1], "<p>Posts of " + esc(segments[1]) + "</p>" + controls());
        }
        return null;
    }

    /** The JSON that the web view contents request, or null when no endpoint serves this path. */
    private synchronized JSONObject webViewRoute(HttpExchange exchange, String method, String path, Map<String, String> params, String body) {
        if (method.equals("POST") && path.equals("/promotionUrl/v1")) {
            return promotionList(parseJson(body));
        }
        Matcher noticeCount = Pattern.compile("/webviewUrl/mobileNotice/([^/]+)/getNoticeCount").matcher(path);
        if (method.equals("POST") && noticeCount.matches()) {
            return json("rtnCode", 0, "totalCount", decode(noticeCount.group(1)).equals(servedGameCode) ? this.noticeCount : 0);
        }
        if (method.equals("GET") && path.equals("/channel_connect_url/channelreward/status")) {
            JSONArray rewards = new JSONArray();
            for (String channel : channelsOf(params)) {
                boolean claimed = claimedRewards.contains(params.getOrDefault("playerId", "") + ":" + channel);
                rewards.put(json("channel", channel, "status", claimed ? "R" : "N"));
            }
            return json("errorCode", 0, "resultData", json("channelRewards", rewards));
        }
        Map<String, String> cookies = cookies(exchange.getRequestHeaders().getFirst("Cookie"));
        if (method.equals("GET") && path.equals("/forumServerUrl/cafe/officialCafeId")) {
            Player player = signedPlayer(cookies.get("NMPlayerID"), cookies.get("NMGameToken"));
            return player == null
                    ? json("resultCode", "UNAUTHORIZED", "resultMessage", "invalid game token")
                    : json("resultCode", "SUCCESS", "cafeId", "cafe_" + cookies.get("NMGameCode"));
        }
        Matcher exist = Pattern.compile("/forumApiUrl/api/game/([^/]+)/information/exist").matcher(path);
        if (method.equals("GET") && exist.matches()) {
            return json("code", 0, "exist", true, "cafeId", "cafe_" + decode(exist.group(1)));
        }
        return null;
    }

    /**
     * The promotions of the asked location (all of them when none is asked) that the player has
     * not seen as often as allowed, by the exposure history the client sends.
     */
    private JSONObject promotionList(JSONObject request) {
        int location = request.optInt("location", -1);
        String playerId = request.optString("playerId", "");
        Map<Integer, Integer> exposures = new HashMap<>();
        JSONArray exposureData = request.optJSONArray("exposureData");
        for (int i = 0; exposureData != null && i < exposureData.length(); i++) {
            JSONObject gid = exposureData.optJSONObject(i);
            if (gid == null || playerId.isEmpty() || !playerId.equals(gid.optString("playerId"))) {
                continue;
            }
            JSONArray seen = gid.optJSONArray("exposures");
            for (int j = 0; seen != null && j < seen.length(); j++) {
                JSONObject exposure = seen.optJSONObject(j);
                exposures.put(exposure.optInt("seq"), exposure.optJSONArray("dates").length());
            }
        }
        long now = System.currentTimeMillis();
        JSONArray webviews = new JSONArray();
        for (Promotion promotion : promotions) {
            if ((location != -1 && promotion.location != location)
                    || (promotion.maxExposures > 0 && exposures.getOrDefault(promotion.seq, 0) >= promotion.maxExposures)) {
                continue;
            }
            webviews.put(json("seq", promotion.seq, "location", promotion.location,
                    "url", baseUrl() + "/promotionUrl/page/" + promotion.seq + "?playerId=" + playerId, "priority", promotion.priority,
                    "exposureType", "PID", "type", promotion.type, "endDateTime", now + 7 * DAY_MILLIS,
                    "todayEnable", promotion.todayEnable));
        }
        return json("errorCode", 0, "promotion", json("exposedDate", now, "webviews", webviews));
    }

    private Player signedPlayer(String playerId, String gameToken) {
        Map<String, String> params = new HashMap<>();
        params.put("playerId", playerId);
        params.put("gameToken", gameToken);
        return tokenOwner(params);
    }

    private static JSONObject parseJson(String text) {
        try {
            return new JSONObject(text.isEmpty() ? "{}" : text);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    private static List<String> channelsOf(Map<String, String> params) {
        List<String> channels = new ArrayList<>();
        for (String channel : params.getOrDefault("channels", "").split(",")) {
            if (!channel.isEmpty()) {
                channels.add(channel.toUpperCase(Locale.ROOT));
            }
        }
        return channels;
    }

    /** "a=1; b=2" as a map. */
    private static Map<String, String> cookies(String header) {
        Map<String, String> cookies = new HashMap<>();
        for (String pair : header == null ? new String[0] : header.split(";")) {
            int equals = pair.indexOf('=');
            if (equals > 0) {
                cookies.put(pair.substring(0, equals).trim(), pair.substring(equals + 1).trim());
            }
        }
        return cookies;
    }

    /** A link of the SDK's own deep link scheme, "nm" + game code. */
    private String deepLink(String hostAndPath) {
        return "nm" + servedGameCode + "://" + hostAndPath;
    }

    /**
     * The links every page has: close through the JavaScript interface, ask it for SDK values,
     * another page, and the in-game notice opened by a deep link.
     */
    private String controls() {
        return link("next", baseUrl() + "/webviewUrl/page/next", "Next page")
                + link("values", nativeCall("{\"method\":\"getSDKValue\",\"param\":[\"NMPlayerID\",\"NMGameCode\"],\"callback\":\"app.onValues\"}"), "Values")
                + link("notice", deepLink("notice/show?location=10002"), "Notices")
                + link("close", nativeCall("{\"method\":\"close\"}"), "Close");
    }

    private static String nativeCall(String message) {
        return "javascript:native.postMessage('" + message + "')";
    }

    private static String page(String title, String body) {
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + esc(title) + "</title></head><body><h1>"
                + esc(title) + "</h1>" + body + "</body></html>";
    }

    private static String link(String id, String href, String text) {
        return "<p><a id=\"" + id + "\" href=\"" + esc(href) + "\">" + esc(text) + "</a></p>";
    }

    private static String esc(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&#39;");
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
