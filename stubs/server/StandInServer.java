// Stand-in for the maker's servers: the GMC2 constants server, the mobileauth v2 sign-in and
// token refresh, the OTP issue/info/verify endpoints and the channel get/set endpoints served under
// authUrl, and the member login, application sign-in and profile access of the EveryZalvovan channel. It keeps players,
// device keys, access tokens and OTPs in memory and computes every answer from the request and
// that state. It also serves the game's download files (its CDN for background downloads) with
// their list and MD5s, and the TAS app's expansion. It listens on 127.0.0.1 on a free port and is started in-process.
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
    private final Map<String, Member> members = new LinkedHashMap<>();
    /** "channelCode:channelUserKey" to the player the channel account is connected to. */
    private final Map<String, String> channelOwners = new HashMap<>();
    /** A device that was told a channel account's other player, to the player it may load. */
    private final Map<String, String> loadablePlayers = new HashMap<>();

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

    /** An EveryZalvovan member account: its user number and its tokens. */
    private static class Member {
        final String cn;
        String publicToken;
        String persistentToken;

        Member(String cn) {
            this.cn = cn;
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
        http.createContext(DOWNLOAD_PATH, this::download);
        http.createContext(DOWNLOAD_LIST_PATH, this::downloadList);
        http.createContext(TAS_EXPANSION_PATH, this::tasExpansion);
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
        if (method.equals("GET") && path.equals("/authUrl/channel/get")) {
            return channelGet(params);
        }
        if (method.equals("POST") && path.equals("/authUrl/channel/set")) {
            return channelSet(params);
        }
        if (method.equals("GET") && path.equals("/loginUrl/login")) {
            return login(exchange);
        }
        if (method.equals("POST") && path.equals("/applicationSignUrl")) {
            return applicationSignIn(params);
        }
        if (method.equals("PUT") && path.startsWith("/profileUrl/v2-2/access/")) {
            return access(exchange.getRequestHeaders().getFirst("Cookie"));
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
        if (player != null && playerId.equals(loadablePlayers.remove(deviceKey))) {
            // The device chose to load the player its channel account belongs to.
            for (Player other : players.values()) {
                other.deviceKeys.remove(deviceKey);
            }
            player.deviceKeys.add(deviceKey);
        }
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

    // ---------------------------------------------------------------- channels

    private JSONObject channelGet(Map<String, String> params) {
        Player asking = tokenOwner(params);
        if (asking == null) {
            return json("resultCode", 401, "errorCode", 401, "resultMessage", "invalid game token");
        }
        String ownerId = channelOwners.get(params.get("channelCode") + ":" + params.get("channelUserKey"));
        Player owner = ownerId == null ? null : players.get(ownerId);
        if (owner != null && owner != asking) {
            loadablePlayers.put(params.getOrDefault("deviceKey", ""), owner.id);
        }
        return json("resultCode", 200, "errorCode", 0, "resultMessage", "OK",
                "playerId", owner == null ? "" : owner.id,
                "region", owner == null ? "" : owner.gameRegion);
    }

    /** Connects the channel account that the channel access token proves to the target player. */
    private JSONObject channelSet(Map<String, String> params) {
        Player asking = tokenOwner(params);
        if (asking == null) {
            return json("resultCode", 401, "errorCode", 401, "resultMessage", "invalid game token");
        }
        Member member = memberByPublicToken(params.get("channelAccessToken"));
        Player target = players.get(params.get("targetPlayerId"));
        if (member == null || target == null) {
            return json("resultCode", 400, "errorCode", 400, "resultMessage", "unknown channel account or player");
        }
        channelOwners.put(params.get("channelCode") + ":" + member.cn, target.id);
        return json("resultCode", 200, "errorCode", 0, "resultMessage", "OK");
    }

    /** The login page: signs a new member in and gives its number and tokens as cookies. */
    private JSONObject login(HttpExchange exchange) {
        Member member = new Member(String.valueOf(1000000 + members.size()));
        member.publicToken = randomHex(32);
        member.persistentToken = randomHex(32);
        members.put(member.cn, member);
        exchange.getResponseHeaders().add("Set-Cookie", "UserNumber=" + member.cn);
        exchange.getResponseHeaders().add("Set-Cookie", "PublicToken=" + member.publicToken);
        exchange.getResponseHeaders().add("Set-Cookie", "PersistentToken=" + member.persistentToken);
        return json("errorCode", 0);
    }

    /** Signs a member in with its persistent token, which is replaced by a new one each time. */
    private JSONObject applicationSignIn(Map<String, String> params) {
        Member member = null;
        for (Member each : members.values()) {
            if (each.persistentToken.equals(params.get("persistentSignToken"))) {
                member = each;
            }
        }
        if (member == null) {
            return json("response", json("errorCode", 401, "errorMessage", "unknown persistent token"));
        }
        member.publicToken = randomHex(32);
        member.persistentToken = randomHex(32);
        return json("response", json("errorCode", 0, "errorMessage", "",
                "cookies", json("PublicToken", member.publicToken, "SecureToken", json("$", randomHex(16))),
                "clients", json("cn", member.cn, "DisplayCn", "member " + member.cn,
                        "MobileVerification", false, "PersistentSignToken", member.persistentToken)));
    }

    private JSONObject access(String cookie) {
        String token = cookie == null ? null : cookie.replaceAll(".*PublicToken=([^;]*).*", "$1");
        return memberByPublicToken(token) == null
                ? json("errorCode", 401, "errorMessage", "unknown public token")
                : json("errorCode", 0);
    }

    private Member memberByPublicToken(String publicToken) {
        for (Member member : members.values()) {
            if (member.publicToken.equals(publicToken)) {
                return member;
            }
        }
        return null;
    }

    // ---------------------------------------------------------------- download files (the game's CDN)

    private static final String DOWNLOAD_PATH = "/download/";
    private static final String DOWNLOAD_LIST_PATH = "/downloadList";
    private static final Pattern RANGE = Pattern.compile("bytes=(\\d+)-(\\d*)");

    private final Map<String, byte[]> downloadFiles = new java.util.TreeMap<>();

    /** The base URL the game downloads its files from: each file is at downloadUrl() + "/" + name. */
    public String downloadUrl() {
        return baseUrl() + DOWNLOAD_PATH.substring(0, DOWNLOAD_PATH.length() - 1);
    }

    /** The URL of the list of download files. */
    public String downloadListUrl() {
        return baseUrl() + DOWNLOAD_LIST_PATH;
    }

    /** Publishes a file for download, or replaces it. */
    public synchronized void putDownloadFile(String name, byte[] content) {
        downloadFiles.put(name, content.clone());
    }

    /**
     * The list of download files, one "name|localName|size|md5" line each (the form of the game's
     * download request file), the local name being the file's name and the MD5 that of its content.
     */
    private void downloadList(HttpExchange exchange) throws IOException {
        requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI().getRawPath());
        StringBuilder list = new StringBuilder();
        synchronized (this) {
            for (Map.Entry<String, byte[]> file : downloadFiles.entrySet()) {
                list.append(file.getKey()).append('|').append(file.getKey()).append('|')
                        .append(file.getValue().length).append('|').append(md5Hex(file.getValue())).append('\n');
            }
        }
        send(exchange, 200, "text/plain; charset=utf-8", list.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** A download file, whole or the part a "Range: bytes=from-[to]" header asks for. */
    private void download(HttpExchange exchange) throws IOException {
        String name = decode(exchange.getRequestURI().getRawPath().substring(DOWNLOAD_PATH.length()));
        String range = exchange.getRequestHeaders().getFirst("Range");
        requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI().getRawPath() + (range == null ? "" : " " + range));
        byte[] content;
        synchronized (this) {
            content = downloadFiles.get(name);
        }
        if (content == null || !exchange.getRequestMethod().equals("GET")) {
            send(exchange, 404, "text/plain", "no such file".getBytes(StandardCharsets.UTF_8));
            return;
        }
        Matcher bytes = range == null ? null : RANGE.matcher(range);
        if (bytes == null || !bytes.matches()) {
            send(exchange, 200, "application/octet-stream", content);
            return;
        }
        long from = Long.parseLong(bytes.group(1));
        long to = bytes.group(2).isEmpty() ? content.length - 1 : Math.min(Long.parseLong(bytes.group(2)), content.length - 1);
        if (from >= content.length || from > to) {
            exchange.getResponseHeaders().set("Content-Range", "bytes */" + content.length);
            send(exchange, 416, "text/plain", new byte[0]);
            return;
        }
        exchange.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + content.length);
        send(exchange, 206, "application/octet-stream", java.util.Arrays.copyOfRange(content, (int) from, (int) to + 1));
    }

    private static void send(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static String md5Hex(byte[] content) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(content)) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    // ---------------------------------------------------------------- the TAS app's expansion

    private static final String TAS_EXPANSION_PATH = "/sdk";

    private byte[] tasExpansion;

    /** The port to give the TAS app's provider: the expansion is at http://localhost:port/sdk. */
    public int port() {
        return http.getAddress().getPort();
    }

    /** Publishes the TAS expansion (a jar), or replaces it. */
    public synchronized void putTasExpansion(byte[] jar) {
        tasExpansion = jar.clone();
    }

    private void tasExpansion(HttpExchange exchange) throws IOException {
        requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI().getRawPath());
        byte[] jar;
        synchronized (this) {
            jar = tasExpansion;
        }
        if (jar == null || !exchange.getRequestURI().getRawPath().equals(TAS_EXPANSION_PATH)) {
            send(exchange, 404, "text/plain", "no expansion".getBytes(StandardCharsets.UTF_8));
            return;
        }
        send(exchange, 200, "application/java-archive", jar);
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
