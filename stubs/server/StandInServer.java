// Stand-in for the maker's servers: the GMC2 constants server, the mobileauth v2 sign-in and
// token refresh, the OTP issue/info/verify endpoints and the channel get/set endpoints served under
// authUrl, and the member login, application sign-in and profile access of the EveryZalvovan channel;
// for the other channels the mobileauth v2 channel get/set, the players of channel
// accounts, Facebook's login and graph, the ZalvovanPC member login, token verify and
// self-verification history, and the profile tags;
// and the billing servers: the billing proxy's regist and verify, the SKU list, the subscription
// status and verify, and the anti-fraud front page. It keeps players, device keys, access tokens,
// OTPs, the game's items for sale, transactions and subscriptions in memory and computes every
// answer from the request and that state; a purchase token is checked with the Play Store
// stand-in (store.PlayStore), as the maker's server asks Google. It listens on 127.0.0.1 on a
// free port and is started in-process.
// It also serves the data of the UIView plug-ins (exit view, terms of service, event calendar,
// game review, virtual ads) and the pages they load (terms, parental e-mail, buy limit, review
// reply, custom shop, virtual ads, cafe).
// It also takes the log kit's and the Kotlin logger's logs and the crash reporter's settings,
// reports and UDP heartbeats, and keeps what arrived.
// It also serves the game's download files (its CDN for background downloads) with their list and
// MD5s, and the TAS app's expansion.
// It also stands in for the push server (device registration, allow flags) with the TCP session
// group of in-game notifications, keeping push devices, allow flags and notifications.
// It also stands in for the forum: its API under forumServerUrl (players, characters, guilds,
// members, articles, news, official cafe id) and its web pages under forumWebViewUrl.
// For the web view it serves the web pages of each contents URL (promotion, notice,
// customer support, coupon, game guide, self certification, channel connect, forum) and the JSON
// those contents request (promotion list, notice count, channel reward status, cafe id).
// The GMC2 constants are also served over TLS (a self-signed certificate of 127.0.0.1 made with
// the JDK's keytool), as the client asks for the security constants.
package server;

import com.google.protobuf.nano.MessageNano;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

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

import store.PlayStore;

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
            "iapProxyUrl", "iapSkuUrl", "iapSubscriptionUrl",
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
    public final List<String> requests = new CopyOnWriteArrayList<String>();

    private final HttpServer http;
    /** The GMC2 constants over TLS, as the client asks for the security constants. */
    private final HttpsServer https;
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
        heartbeatSocket = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"));
        Thread heartbeatReceiver = new Thread(this::receiveHeartbeats, "stand-in heartbeat receiver");
        heartbeatReceiver.setDaemon(true);
        heartbeatReceiver.start();
        http.createContext("/forumWebViewUrl/", this::forumPage);
        https = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        try {
            SSLContext tls = SSLContext.getInstance("TLS");
            KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keys.init(keyStore(), KEY_STORE_PASSWORD);
            tls.init(keys.getKeyManagers(), null, null);
            https.setHttpsConfigurator(new HttpsConfigurator(tls));
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
        https.createContext("/", this::handle);
    }

    private static final char[] KEY_STORE_PASSWORD = "stand-in".toCharArray();
    public static final String CERTIFICATE_ALIAS = "stand-in";

    /**
     * The TLS key and self-signed certificate of 127.0.0.1, made once per run with the JDK's
     * keytool (its file is named by the system property "standin.keystore", so every server of
     * the run, and every client that trusts it, has the same).
     */
    public static KeyStore keyStore() {
        try {
            String path = System.getProperty("standin.keystore");
            if (path == null) {
                File file = File.createTempFile("stand-in", ".p12");
                file.delete();
                file.deleteOnExit();
                Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                        "-keystore", file.getPath(), "-storetype", "PKCS12", "-storepass", new String(KEY_STORE_PASSWORD),
                        "-alias", CERTIFICATE_ALIAS, "-keyalg", "EC", "-dname", "CN=127.0.0.1", "-ext", "SAN=ip:127.0.0.1",
                        "-validity", "2").redirectErrorStream(true).start();
                String output = new String(keytool.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
                if (keytool.waitFor() != 0) {
                    throw new IOException("keytool: " + output);
                }
                path = file.getPath();
                System.setProperty("standin.keystore", path);
            }
            KeyStore store = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(path)) {
                store.load(in, KEY_STORE_PASSWORD);
            }
            return store;
        } catch (IOException | GeneralSecurityException | InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    public static StandInServer start() {
        try {
            StandInServer server = new StandInServer();
            server.http.start();
            server.https.start();
            return server;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public String gmc2Url() {
        return "https://127.0.0.1:" + https.getAddress().getPort() + "/gmc2/constants";
    }

    /** The access token last issued to the player, or null. */
    public synchronized String accessTokenOf(String playerId) {
        Player player = players.get(playerId);
        return player == null ? null : player.accessToken;
    }

    public void stop() {
        http.stop(0);
        https.stop(0);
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
        String page = null;
        try {
            Map<String, String> params = parseForm(query);
            String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
            byte[] raw = exchange.getRequestBody().readAllBytes();
            // The Facebook SDK marks its GETs gzip too, though they carry no body to unzip.
            if (raw.length > 0 && "gzip".equalsIgnoreCase(exchange.getRequestHeaders().getFirst("Content-Encoding"))) {
                raw = new GZIPInputStream(new ByteArrayInputStream(raw)).readAllBytes();
            }
            String body = new String(raw, StandardCharsets.UTF_8);
            if (contentType != null && contentType.startsWith("application/x-www-form-urlencoded")) {
                params.putAll(parseForm(body));
            } else if (contentType != null && contentType.startsWith("application/json") && body.startsWith("{")) {
                params.putAll(parseJson(body));
            }
            if (method.equals("GET") && path.equals("/fraudFrontUrl")) {
                if (isDown(path)) {
                    // A page whose server is down gets no answer: the connection closes.
                    exchange.close();
                } else {
                    sendPage(exchange, fraudFront(params));
                }
                return;
            }
            if (method.equals("GET") && path.equals("/profileUrl/v2-2/profiles")) {
                sendPage(exchange, memberProfiles(params.getOrDefault("cn", ""), exchange.getRequestHeaders().getFirst("Cookie")));
                return;
            }
            if (serveUiViewFile(exchange, method, path)) {
                return;
            }
            if (isDown(path)) {
                status = 503;
                answer = json("errorCode", 503, "errorMessage", "service unavailable");
            } else {
                page = webViewPage(exchange, method, path, params);
                PushReply push = pushRoute(exchange, method, path, params, body);
                if (push != null) {
                    status = push.status;
                    answer = push.answer;
                } else {
                    answer = page != null ? new JSONObject() : route(exchange, method, path, params, body);
                }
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
    private synchronized JSONObject route(HttpExchange exchange, String method, String path, Map<String, String> params, String body) {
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
        if (path.startsWith("/forumServerUrl/")) {
            return forum(method, path.substring("/forumServerUrl".length()), params, exchange.getRequestHeaders().getFirst("Cookie"));
        }
        JSONObject billing = billing(method, path, params, body);
        if (billing != null) {
            return billing;
        }
        JSONObject channels = routeChannels(exchange, method, path, params);
        return channels != null ? channels : routeUiView(exchange, method, path, params);
    }

    // ---------------------------------------------------------------- GMC2 constants

    private JSONObject constants(Map<String, String> params, String clientIp) {
        JSONArray result = new JSONArray();
        servedGameCode = params.getOrDefault("gameCode", servedGameCode);
        if ("security".equalsIgnoreCase(params.get("serviceCode"))) {
            for (String key : SECURITY_KEYS) {
                result.put(json("key", key, "value", securityValue(key)));
            }
        } else {
            for (String key : URL_KEYS) {
                result.put(json("key", key, "value", urlFor(key)));
            }
            for (Map.Entry<String, String> setting : UIVIEW_SETTINGS.entrySet()) {
                result.put(json("key", setting.getKey(), "value", setting.getValue()));
            }
            for (Map.Entry<String, String> setting : WEB_VIEW_SETTINGS.entrySet()) {
                result.put(json("key", setting.getKey(), "value", setting.getValue()));
            }
            billingConstants(result);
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

    /** A security constant (hex) of the game that last asked for constants. */
    private String securityValue(String key) {
        return sha256Hex(key + ":" + servedGameCode).substring(0, 32);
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
        // The client reads no token back from a refresh: the token it holds stays good.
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
        // ZalvovanPC reads the owner from resultData's "channel" entry.
        JSONArray resultData = new JSONArray();
        if (owner != null) {
            resultData.put(json("type", "channel", "player", json("playerId", owner.id)));
        }
        return json("resultCode", 200, "errorCode", 0, "resultMessage", "OK",
                "playerId", owner == null ? "" : owner.id,
                "region", owner == null ? "" : owner.gameRegion,
                "resultData", resultData);
    }

    /** Connects the channel account that the channel access token proves to the target player. */
    private JSONObject channelSet(Map<String, String> params) {
        Player asking = tokenOwner(params);
        if (asking == null) {
            return json("resultCode", 401, "errorCode", 401, "resultMessage", "invalid game token");
        }
        String account = channelAccount(params.get("channelCode"), params);
        Player target = players.get(params.get("targetPlayerId"));
        if (account == null || target == null) {
            return json("resultCode", 400, "errorCode", 400, "resultMessage", "unknown channel account or player");
        }
        channelOwners.put(params.get("channelCode") + ":" + account, target.id);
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
        return memberByCookie(cookie) == null
                ? json("errorCode", 401, "errorMessage", "unknown public token")
                : json("errorCode", 0);
    }

    /**
     * EveryZalvovan's profiles of the members the encrypted cn names, asked with a member's public
     * token: encrypted with the security constants' key and IV, as the client reads them.
     */
    private synchronized String memberProfiles(String encryptedCn, String cookie) {
        if (memberByCookie(cookie) == null) {
            return json("errorCode", 401, "errorMessage", "unknown public token").toString();
        }
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            SecretKeySpec key = new SecretKeySpec(HexFormat.of().parseHex(securityValue("key")), "AES");
            IvParameterSpec iv = new IvParameterSpec(HexFormat.of().parseHex(securityValue("iv")));
            cipher.init(Cipher.DECRYPT_MODE, key, iv);
            String cn = new String(cipher.doFinal(HexFormat.of().parseHex(encryptedCn)), StandardCharsets.UTF_8);
            JSONArray profiles = new JSONArray();
            Member member = members.get(cn);
            if (member != null) {
                profiles.put(json("cn", member.cn, "nickname", "member " + member.cn, "introduceText", "",
                        "profileImage", "", "profileThumbnailImage", ""));
            }
            cipher.init(Cipher.ENCRYPT_MODE, key, iv);
            return HexFormat.of().formatHex(cipher.doFinal(json("profiles", profiles).toString().getBytes(StandardCharsets.UTF_8)));
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            throw new IllegalArgumentException("cn: " + e, e);
        }
    }

    /** The member whose public token the request's cookie carries, or null. */
    private Member memberByCookie(String cookie) {
        return memberByPublicToken(cookie == null ? null : cookie.replaceAll(".*PublicToken=([^;]*).*", "$1"));
    }

    private Member memberByPublicToken(String publicToken) {
        for (Member member : members.values()) {
            if (member.publicToken.equals(publicToken)) {
                return member;
            }
        }
        return null;
    }

    // ---------------------------------------------------------------- billing

    /** An item the game sells: kind "D" (consumed) or "P" (a subscription of a group). */
    private static class BillingItem {
        String gameCode;
        String applicationId;
        String itemId;
        String productId;
        String kindType;
        String amount;
        String currency;
        String groupId = "";
        int groupLevel;
    }

    /** A registered purchase: its player, item and, once verified, its purchase token. */
    private static class Transaction {
        String id;
        String gameCode;
        String playerId;
        BillingItem item;
        String purchaseToken;
    }

    /** A verified subscription purchase, live for a month from the purchase. */
    private static class Subscription {
        String playerId;
        BillingItem item;
        String purchaseToken;
        long startDate;
        long expiresDate;
    }

    /**
     * Every subscription here lasts 30 days from its purchase time and is never extended, though
     * it is reported as auto-renewing, whereas Google Play sets each subscription product's own
     * billing period and renews it.
     */
    private static final long SUBSCRIPTION_MILLIS = 30L * 24 * 60 * 60 * 1000;

    /** "gameCode:itemId" to the item. */
    private final Map<String, BillingItem> billingItems = new LinkedHashMap<>();
    private final Map<String, Transaction> transactions = new HashMap<>();
    /** A verified purchase token to its transaction id. */
    private final Map<String, String> verifiedTokens = new HashMap<>();
    private final Map<String, Subscription> subscriptions = new LinkedHashMap<>();
    /** A player to the number of receipts of theirs that verify refused. */
    private final Map<String, Integer> refusedReceipts = new HashMap<>();
    private int registered;
    /** The AES key and IV the client encrypts its player id with for the store (iapKey, iapIv). */
    private final byte[] iapKey = randomBytes(16);
    private final byte[] iapIv = randomBytes(16);

    /** Puts an item on sale for the game, priced in whole units of the currency (e.g. "1200"). */
    public synchronized void sellItem(String gameCode, String applicationId, String itemId, String productId,
                                      String amount, String currency) {
        sell(gameCode, applicationId, itemId, productId, "D", amount, currency, "", 0);
    }

    /** Puts a subscription of a group on sale; a higher level is an upgrade within the group. */
    public synchronized void sellSubscription(String gameCode, String applicationId, String itemId, String productId,
                                              String amount, String currency, String groupId, int groupLevel) {
        sell(gameCode, applicationId, itemId, productId, "P", amount, currency, groupId, groupLevel);
    }

    private void sell(String gameCode, String applicationId, String itemId, String productId, String kindType,
                      String amount, String currency, String groupId, int groupLevel) {
        BillingItem item = new BillingItem();
        item.gameCode = gameCode;
        item.applicationId = applicationId;
        item.itemId = itemId;
        item.productId = productId;
        item.kindType = kindType;
        item.amount = amount;
        item.currency = currency;
        item.groupId = groupId;
        item.groupLevel = groupLevel;
        billingItems.put(gameCode + ":" + itemId, item);
    }

    private void billingConstants(JSONArray result) {
        result.put(json("key", "iapKey", "value", Base64.getEncoder().encodeToString(iapKey)));
        result.put(json("key", "iapIv", "value", Base64.getEncoder().encodeToString(iapIv)));
    }

    /** Returns the answer, or null when no billing endpoint serves this method and path. */
    private JSONObject billing(String method, String path, Map<String, String> params, String body) {
        if (method.equals("POST") && path.equals("/iapProxyUrl/v1/regist")) {
            return regist(params);
        }
        if (method.equals("POST") && path.equals("/iapProxyUrl/v1/verify")) {
            return verify(params);
        }
        if (method.equals("POST") && (path.equals("/iapSkuUrl/product/product_list_select")
                || path.equals("/iapSkuUrl/product/product_list_custom_ids"))) {
            return productList(jsonBody(body));
        }
        if (method.equals("GET") && path.equals("/iapSubscriptionUrl/googleplay/status")) {
            return subscriptionStatus(params);
        }
        if (method.equals("POST") && path.equals("/iapSubscriptionUrl/googleplay/verify")) {
            return subscriptionVerify(jsonBody(body));
        }
        return null;
    }

    /**
     * Registers a purchase of the item for the player. The transaction id's first digit tells
     * the purchase's way: 5 the web pay view (modeFlag FR), 1 the game (NM), 6 a deep link.
     */
    private JSONObject regist(Map<String, String> params) {
        String playerId = params.getOrDefault("userKey", "");
        if (!players.containsKey(playerId)) {
            return json("resCode", 11, "resMsg", "unknown user");
        }
        BillingItem item = billingItems.get(params.get("gameCode") + ":" + params.get("itemId"));
        if (item == null) {
            return json("resCode", 12, "resMsg", "unknown item");
        }
        String modeFlag = params.getOrDefault("modeFlag", "");
        String way = modeFlag.equals("FR") ? "5" : modeFlag.equals("NM") ? "1" : "6";
        Transaction transaction = new Transaction();
        transaction.id = way + String.format(Locale.ROOT, "%013d%04d", System.currentTimeMillis(), ++registered % 10000);
        transaction.gameCode = item.gameCode;
        transaction.playerId = playerId;
        transaction.item = item;
        transactions.put(transaction.id, transaction);

        JSONObject answer = json("resCode", 0, "resMsg", "OK", "transactionId", transaction.id,
                "applicationId", item.applicationId, "productId", item.productId, "itemId", item.itemId,
                "amount", item.amount, "currencyUnit", item.currency,
                "productTypeCd", item.kindType.equals("P") ? "SSP" : "GAM", "provideTypeCd", "DIRECT",
                "kindType", item.kindType);
        if (item.kindType.equals("P")) {
            put(answer, "subscriptionGroupId", item.groupId);
            put(answer, "subscriptionGroupLevel", item.groupLevel);
        }
        return answer;
    }

    /**
     * Verifies each purchase (Purchase JSON) of the data against its registered transaction and
     * the store's record of its token. Results: 0 verified, 2 verified before for this transaction,
     * 1 the store's receipt does not match (unknown token, another product, not paid, another
     * account), 3 no such transaction of this player, 4 the receipt was used by another transaction.
     */
    private JSONObject verify(Map<String, String> params) {
        JSONArray purchases;
        try {
            purchases = new JSONArray(params.getOrDefault("data", ""));
        } catch (JSONException e) {
            return json("resCode", 400, "resMsg", "data is not a purchase list");
        }
        String playerId = params.getOrDefault("userKey", "");
        JSONArray results = new JSONArray();
        for (int i = 0; i < purchases.length(); i++) {
            JSONObject purchase = purchases.optJSONObject(i);
            String transactionId = purchase == null ? "" : purchase.optString("transactionId");
            Transaction transaction = transactions.get(transactionId);
            int result;
            if (transaction == null || !transaction.playerId.equals(playerId)
                    || !transaction.gameCode.equals(params.get("gameCode"))) {
                result = 3;
            } else {
                String token = purchase.optString("token");
                JSONObject receipt = PlayStore.purchase(token);
                String usedBy = verifiedTokens.get(token);
                if (receipt == null || !receipt.optString("productId").equals(transaction.item.productId)
                        || receipt.optInt("purchaseState") != PlayStore.PURCHASED
                        || !receipt.optString("packageName").equals(params.get("applicationId"))
                        || !playerId.equals(decryptAccount(receipt.optString("obfuscatedAccountId")))) {
                    result = 1;
                    refusedReceipts.merge(playerId, 1, Integer::sum);
                } else if (usedBy != null) {
                    result = usedBy.equals(transactionId) ? 2 : 4;
                } else {
                    result = 0;
                    verifiedTokens.put(token, transactionId);
                    transaction.purchaseToken = token;
                    if (transaction.item.kindType.equals("P")) {
                        Subscription subscription = new Subscription();
                        subscription.playerId = playerId;
                        subscription.item = transaction.item;
                        subscription.purchaseToken = token;
                        subscription.startDate = receipt.optLong("purchaseTime");
                        subscription.expiresDate = subscription.startDate + SUBSCRIPTION_MILLIS;
                        subscriptions.put(token, subscription);
                    }
                }
            }
            JSONObject entry = json("transactionId", transactionId, "originalTransactionId", transactionId, "result", result);
            Subscription subscription = transaction == null || transaction.purchaseToken == null
                    ? null : subscriptions.get(transaction.purchaseToken);
            if (subscription != null) {
                put(entry, "expiryTimeMillis", String.valueOf(subscription.expiresDate));
                put(entry, "paymentState", 1);
            }
            results.put(entry);
        }
        return json("resCode", 0, "resMsg", "OK", "results", results);
    }

    /** The player id in the store's obfuscated account id, or null when it is not one of ours. */
    private String decryptAccount(String obfuscatedAccountId) {
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(iapKey, "AES"), new IvParameterSpec(iapIv));
            return new String(cipher.doFinal(Base64.getDecoder().decode(obfuscatedAccountId)), StandardCharsets.UTF_8);
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            return null;
        }
    }

    /**
     * The game's items of the kind asked ("ALL" for every kind), for the SKU list and the custom
     * shop's item ids; resCode 1000 when it has none.
     */
    private JSONObject productList(JSONObject query) {
        String gameCode = query.optString("gameCode");
        String kindType = query.optString("kindType");
        JSONArray list = new JSONArray();
        for (BillingItem item : billingItems.values()) {
            if (!item.gameCode.equals(gameCode) || !(kindType.equalsIgnoreCase("ALL") || kindType.equals(item.kindType))) {
                continue;
            }
            JSONObject product = json("PRODUCT_NO", item.itemId, "PRODUCT_CODE", item.itemId, "STORE_PRODUCT_NO", item.productId,
                    "PRODUCT_NAME", item.itemId, "PRODUCT_NOTE", "", "AMOUNT", item.amount,
                    "CURRENCY_CD", item.currency, "CURRENCY_SYMBOL", "", "DISCOUNT_RATE", "0", "IMG_URL", "",
                    "PRODUCT_TYPE_CD", item.kindType.equals("P") ? "SSP" : "GAM", "KIND_TYPE", item.kindType);
            if (item.kindType.equals("P")) {
                put(product, "SUBSCRIPTION_GROUP_ID", item.groupId);
                put(product, "SUBSCRIPTION_GROUP_NAME", item.groupId);
                put(product, "SUBSCRIPTION_GROUP_LEVEL", item.groupLevel);
            }
            list.put(product);
        }
        if (list.length() == 0) {
            return json("resCode", 1000, "resMsg", "no product");
        }
        return json("resCode", 0, "resMsg", "OK", "productList", list);
    }

    /** The signed-in player's subscriptions of the game (of one group when groupId is given). */
    private JSONObject subscriptionStatus(Map<String, String> params) {
        Player player = tokenOwner(params);
        if (player == null) {
            return invalidGameToken();
        }
        String groupId = params.get("groupId");
        JSONArray list = new JSONArray();
        for (Subscription subscription : subscriptions.values()) {
            if (subscription.playerId.equals(player.id) && subscription.item.gameCode.equals(params.get("gameCode"))
                    && (groupId == null || groupId.equals(subscription.item.groupId))) {
                list.put(subscriptionJson(subscription.playerId, subscription.item, subscription.purchaseToken,
                        subscription.startDate, subscription.expiresDate));
            }
        }
        return json("errorCode", 0, "resultData", json("subscriptions", list));
    }

    /**
     * The subscriptions of the purchase tokens: ours with their player, or one the store knows but
     * no player verified, with no player. Tokens the store never issued are left out.
     */
    private JSONObject subscriptionVerify(JSONObject request) {
        Map<String, String> caller = new HashMap<>();
        caller.put("playerId", request.optString("playerId"));
        caller.put("gameToken", request.optString("gameToken"));
        if (tokenOwner(caller) == null) {
            return invalidGameToken();
        }
        JSONArray tokens = request.optJSONArray("purchaseTokens");
        JSONArray list = new JSONArray();
        for (int i = 0; tokens != null && i < tokens.length(); i++) {
            String token = tokens.optJSONObject(i) == null ? "" : tokens.optJSONObject(i).optString("purchaseToken");
            Subscription subscription = subscriptions.get(token);
            JSONObject receipt = PlayStore.purchase(token);
            if (subscription != null) {
                list.put(subscriptionJson(subscription.playerId, subscription.item, token,
                        subscription.startDate, subscription.expiresDate));
            } else if (receipt != null && receipt.optString("type").equals("subs")) {
                BillingItem item = null;
                for (BillingItem each : billingItems.values()) {
                    if (each.productId.equals(receipt.optString("productId")) && each.gameCode.equals(request.optString("gameCode"))) {
                        item = each;
                    }
                }
                if (item != null) {
                    long start = receipt.optLong("purchaseTime");
                    list.put(subscriptionJson("", item, token, start, start + SUBSCRIPTION_MILLIS));
                }
            }
        }
        return json("errorCode", 0, "resultData", json("subscriptions", list));
    }

    private static JSONObject subscriptionJson(String playerId, BillingItem item, String token, long start, long expires) {
        return json("groupId", item.groupId, "groupLevel", item.groupLevel, "itemId", item.itemId,
                "storeType", "googleplay", "productId", item.productId, "purchaseToken", token,
                "originalPurchaseToken", token, "gameCode", item.gameCode, "playerId", playerId,
                "subscriptionState", System.currentTimeMillis() < expires ? "active" : "expired",
                "autoRenew", true, "startDate", start, "expiresDate", expires);
    }

    /**
     * The anti-fraud front page of the web pay view: the account's standing, and a button that
     * closes the view through the page's IAP bridge.
     */
    private synchronized String fraudFront(Map<String, String> params) {
        String account = params.getOrDefault("userAccount", "");
        int refused = refusedReceipts.getOrDefault(account, 0);
        String standing = refused == 0 ? "No purchase of this account was refused."
                : refused + " receipt(s) of this account were refused.";
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>Purchase protection</title></head><body>"
                + "<p>" + escapeHtml(account) + "</p><p>" + standing + "</p>"
                + "<button onclick=\"IAP.closeView()\">OK</button></body></html>";
    }

    private static void sendPage(HttpExchange exchange, String page) throws IOException {
        byte[] bytes = page.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static String escapeHtml(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static JSONObject jsonBody(String body) {
        try {
            return new JSONObject(body);
        } catch (JSONException e) {
            return new JSONObject();
        }
    }

    private byte[] randomBytes(int length) {
        byte[] bytes = new byte[length];
        random.nextBytes(bytes);
        return bytes;
    }

    // ---------------------------------------------------------------- forum

    private static final String FORUM_SUCCESS = "SUCCESS";
    private static final Pattern FORUM_GUILD_PATH = Pattern.compile("/guild/([^/]+)(?:/(member|article)(?:/([^/]+))?)?");
    private static final Pattern FORUM_CHARACTER_PATH = Pattern.compile("/character/([^/]+)(/news)?");
    private static final Pattern FORUM_PLAYER_PATH = Pattern.compile("/player(?:/info)?/([^/]+)");

    /** "gameCode:playerId" to the forum's player. */
    private final Map<String, ForumPlayer> forumPlayers = new LinkedHashMap<>();
    /** "gameCode:charId" to the character. */
    private final Map<String, ForumCharacter> forumCharacters = new LinkedHashMap<>();
    /** "gameCode_guildId" (the guild's page) to the guild. */
    private final Map<String, Guild> guilds = new LinkedHashMap<>();
    private final List<Article> articles = new ArrayList<>();
    /** Game code to its official cafe id. */
    private final Map<String, String> officialCafeIds = new LinkedHashMap<>();
    private long forumSeq;

    /** The forum's copy of a game player: the values the game sent (playerName, statusCd, …). */
    private static class ForumPlayer {
        final long playerSeq;
        final String gameCode;
        final String pid;
        final Map<String, String> values = new LinkedHashMap<>();

        ForumPlayer(long playerSeq, String gameCode, String pid) {
            this.playerSeq = playerSeq;
            this.gameCode = gameCode;
            this.pid = pid;
        }
    }

    /** A game character: the values the game sent (charName, statusCd, guildId, …). */
    private static class ForumCharacter {
        final long charSeq;
        final String charId;
        final String pid;
        final Map<String, String> values = new LinkedHashMap<>();
        /** The last article id when the character joined its guild: later ones are its news. */
        long newsAfter;

        ForumCharacter(long charSeq, String charId, String pid) {
            this.charSeq = charSeq;
            this.charId = charId;
            this.pid = pid;
        }
    }

    private static class Guild {
        final String gameCode;
        final String guildId;
        final long bbsId;
        final Map<String, String> values = new LinkedHashMap<>();
        final List<String> memberCharIds = new ArrayList<>();
        String masterCharId;
        int memberCount;

        Guild(String gameCode, String guildId, long bbsId) {
            this.gameCode = gameCode;
            this.guildId = guildId;
            this.bbsId = bbsId;
        }
    }

    private static class Article {
        final long articleId;
        final Guild guild;
        final String type;
        final Map<String, String> values;

        Article(long articleId, Guild guild, String type, Map<String, String> values) {
            this.articleId = articleId;
            this.guild = guild;
            this.type = type;
            this.values = values;
        }
    }

    /** The forum API: the cookie (NMGameCode, NMPlayerID, NMGameToken) must name a signed-in player. */
    private JSONObject forum(String method, String path, Map<String, String> params, String cookie) {
        Map<String, String> cookies = parseCookie(cookie);
        String gameCode = cookies.getOrDefault("NMGameCode", "");
        Player player = players.get(cookies.get("NMPlayerID"));
        if (player == null || !player.accessToken.equals(cookies.get("NMGameToken"))) {
            return forumError("NOT_AUTHENTICATED", "invalid game token");
        }

        if (method.equals("GET") && path.equals("/cafe/officialCafeId")) {
            return forumSuccess("cafeId", officialCafeId(gameCode));
        }
        if (path.equals("/guild") && method.equals("POST")) {
            return createGuild(gameCode, params);
        }
        if (path.equals("/character") && method.equals("POST")) {
            return createCharacter(gameCode, player.id, params);
        }
        Matcher guildPath = FORUM_GUILD_PATH.matcher(path);
        if (guildPath.matches()) {
            Guild guild = guilds.get(gameCode + "_" + decode(guildPath.group(1)));
            if (guild == null) {
                return method.equals("GET") ? forumSuccess("isGuild", false) : forumError("NOT_EXIST_GUILD", "no such guild");
            }
            String part = guildPath.group(2);
            if (part == null) {
                return method.equals("GET") ? forumSuccess("isGuild", true) : manageGuild(guild, method, params);
            }
            if (part.equals("article") && method.equals("POST")) {
                return createArticle(guild, params);
            }
            return guildMember(guild, method, guildPath.group(3), params);
        }
        Matcher characterPath = FORUM_CHARACTER_PATH.matcher(path);
        if (characterPath.matches()) {
            ForumCharacter character = forumCharacters.get(gameCode + ":" + decode(characterPath.group(1)));
            if (character == null) {
                return forumError("NOT_EXIST_CHARACTER", "no such character");
            }
            return characterPath.group(2) != null ? news(gameCode, character, params) : character(gameCode, character, method, params);
        }
        Matcher playerPath = FORUM_PLAYER_PATH.matcher(path);
        if (playerPath.matches()) {
            if (!decode(playerPath.group(1)).equals(player.id)) {
                return forumError("NOT_AUTHENTICATED", "another player");
            }
            return forumPlayer(gameCode, player.id, method, params);
        }
        return null;
    }

    /** The game's official cafe, whose forum pages forumPage serves. */
    private String officialCafeId(String gameCode) {
        return officialCafeIds.computeIfAbsent(gameCode, code -> String.valueOf(10000 + officialCafeIds.size()));
    }

    private JSONObject createGuild(String gameCode, Map<String, String> params) {
        String guildId = params.getOrDefault("guildId", "");
        if (guilds.containsKey(gameCode + "_" + guildId)) {
            return forumError("ALREADY_EXIST_GUILD", "guild exists");
        }
        ForumCharacter master = forumCharacters.get(gameCode + ":" + params.get("charId"));
        if (master == null) {
            return forumError("NOT_EXIST_CHARACTER", "no such character");
        }
        Guild guild = new Guild(gameCode, guildId, ++forumSeq);
        putValues(guild.values, params, "guildName", "guildMarkImgUrl", "guildDescription", "guildInfo", "region", "languageCd");
        guild.masterCharId = master.charId;
        join(guild, master, params.get("guildMemberCount"));
        guilds.put(gameCode + "_" + guildId, guild);
        return forumSuccess();
    }

    /** Updates (PUT) or closes (DELETE, charId in the query) a guild: its master or manager only. */
    private JSONObject manageGuild(Guild guild, String method, Map<String, String> params) {
        String charId = params.get("charId");
        if (!guild.masterCharId.equals(charId) && (charId == null || !charId.equals(guild.values.get("managerCharId")))) {
            return forumError("NO_PERMISSION", "not the guild's master or manager");
        }
        if (method.equals("DELETE")) {
            for (String memberId : guild.memberCharIds) {
                forumCharacters.get(guild.gameCode + ":" + memberId).values.remove("guildId");
            }
            guilds.values().remove(guild);
            return forumSuccess();
        }
        putValues(guild.values, params, "guildName", "guildMarkImgUrl", "guildDescription", "guildInfo", "managerCharId");
        if (params.containsKey("guildMemberCount")) {
            guild.memberCount = Integer.parseInt(params.get("guildMemberCount"));
        }
        return forumSuccess();
    }

    /** Adds a member (POST, with the character's values) or withdraws one (DELETE). */
    private JSONObject guildMember(Guild guild, String method, String charId, Map<String, String> params) {
        if (method.equals("POST")) {
            String key = guild.gameCode + ":" + params.get("charId");
            ForumCharacter character = forumCharacters.get(key);
            if (character == null) {
                character = new ForumCharacter(++forumSeq, params.get("charId"), "");
                forumCharacters.put(key, character);
            }
            putValues(character.values, params, "charName", "statusCd", "charImgUrl", "serverId", "serverName", "charInfo");
            join(guild, character, params.get("guildMemberCount"));
            return forumSuccess();
        }
        if (method.equals("DELETE") && charId != null) {
            String memberId = decode(charId);
            if (!guild.memberCharIds.remove(memberId)) {
                return forumError("NOT_GUILD_MEMBER", "not a member of the guild");
            }
            forumCharacters.get(guild.gameCode + ":" + memberId).values.remove("guildId");
            guild.memberCount = positiveInt(params.get("guildMemberCount"), guild.memberCharIds.size());
            return forumSuccess();
        }
        return null;
    }

    private void join(Guild guild, ForumCharacter character, String memberCount) {
        character.values.put("guildId", guild.guildId);
        character.newsAfter = articles.isEmpty() ? 0 : articles.get(articles.size() - 1).articleId;
        if (!guild.memberCharIds.contains(character.charId)) {
            guild.memberCharIds.add(character.charId);
        }
        guild.memberCount = positiveInt(memberCount, guild.memberCharIds.size());
    }

    private JSONObject createArticle(Guild guild, Map<String, String> params) {
        Map<String, String> values = new LinkedHashMap<>();
        putValues(values, params, "nickname", "prevLevelName", "afterLevelName", "title", "content");
        Article article = new Article(++forumSeq, guild, params.getOrDefault("type", ""), values);
        articles.add(article);
        return forumSuccess("articleId", article.articleId, "bbsId", guild.bbsId);
    }

    /** Guild news: the articles of the character's guild since it joined; the official forum keeps none. */
    private JSONObject news(String gameCode, ForumCharacter character, Map<String, String> params) {
        int count = 0;
        Guild guild = guilds.get(gameCode + "_" + character.values.get("guildId"));
        if ("guild".equals(params.get("type")) && guild != null) {
            for (Article article : articles) {
                if (article.guild == guild && article.articleId > character.newsAfter) {
                    count++;
                }
            }
        }
        return forumSuccess("isNews", count > 0, "count", count);
    }

    private JSONObject createCharacter(String gameCode, String pid, Map<String, String> params) {
        String charId = params.getOrDefault("charId", "");
        if (forumCharacters.containsKey(gameCode + ":" + charId)) {
            return forumError("ALREADY_EXIST_CHARACTER", "character exists");
        }
        ForumCharacter character = new ForumCharacter(++forumSeq, charId, pid);
        putValues(character.values, params, "charName", "statusCd", "charImgUrl", "serverId", "serverName", "charInfo", "guildId");
        forumCharacters.put(gameCode + ":" + charId, character);
        return forumSuccess();
    }

    /** Reads (GET), updates (PUT) or deletes (DELETE) a character. */
    private JSONObject character(String gameCode, ForumCharacter character, String method, Map<String, String> params) {
        if (method.equals("GET")) {
            JSONObject json = new JSONObject(character.values);
            put(json, "charSeq", character.charSeq);
            put(json, "charId", character.charId);
            ForumPlayer owner = forumPlayers.get(gameCode + ":" + character.pid);
            put(json, "playerSeq", owner == null ? 0 : owner.playerSeq);
            return forumSuccess("character", json);
        }
        if (method.equals("PUT")) {
            putValues(character.values, params, "charName", "statusCd", "charImgUrl", "serverId", "serverName", "charInfo", "guildId");
            return forumSuccess();
        }
        if (method.equals("DELETE")) {
            forumCharacters.remove(gameCode + ":" + character.charId);
            Guild guild = guilds.get(gameCode + "_" + character.values.get("guildId"));
            if (guild != null) {
                guild.memberCharIds.remove(character.charId);
            }
            return forumSuccess();
        }
        return null;
    }

    /** Creates (POST), updates (PUT) or reads (GET) the signed-in player's forum player. */
    private JSONObject forumPlayer(String gameCode, String pid, String method, Map<String, String> params) {
        String key = gameCode + ":" + pid;
        ForumPlayer player = forumPlayers.get(key);
        if (method.equals("POST")) {
            if (player != null) {
                return forumError("ALREADY_EXIST_PLAYER", "player exists");
            }
            player = new ForumPlayer(++forumSeq, gameCode, pid);
            forumPlayers.put(key, player);
        } else if (player == null) {
            return forumError("NOT_EXIST_PLAYER", "no such player");
        }
        if (method.equals("GET")) {
            JSONObject json = new JSONObject(player.values);
            put(json, "playerSeq", player.playerSeq);
            put(json, "gameCode", player.gameCode);
            put(json, "pid", player.pid);
            return forumSuccess("player", json);
        }
        putValues(player.values, params, "playerName", "playerImgUrl", "statusCd", "characterList", "playerInfo");
        return forumSuccess();
    }

    /** The forum web view's pages: a guild's ("gameCode_guildId") or the official cafe's, with the forum's deep links. */
    private void forumPage(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getRawPath();
        requests.add(exchange.getRequestMethod() + " " + path);
        String page = decode(path.substring("/forumWebViewUrl/".length()));
        String html;
        synchronized (this) {
            html = forumHtml(page);
        }
        byte[] bytes = (html == null ? "<html><body>no such forum</body></html>" : html).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
        exchange.sendResponseHeaders(html == null ? 404 : 200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private String forumHtml(String page) {
        StringBuilder body = new StringBuilder();
        String gameCode = null;
        String title;
        Guild guild = guilds.get(page);
        if (guild != null) {
            gameCode = guild.gameCode;
            title = guild.values.getOrDefault("guildName", guild.guildId);
            body.append("<p>").append(guild.memberCount).append(" members</p>\n<ul>\n");
            for (Article article : articles) {
                if (article.guild == guild) {
                    body.append("<li>").append(escape(article.type + ": " + article.values.getOrDefault("title", "")
                            + " " + article.values.getOrDefault("content", article.values.getOrDefault("nickname", "")))).append("</li>\n");
                }
            }
            body.append("</ul>\n");
            body.append(link(gameCode, "forum/show?type=1", "Official forum"));
        } else {
            for (Map.Entry<String, String> cafe : officialCafeIds.entrySet()) {
                if (cafe.getValue().equals(page)) {
                    gameCode = cafe.getKey();
                }
            }
            if (gameCode == null) {
                return null;
            }
            title = "Official forum " + page;
            for (Guild each : guilds.values()) {
                if (each.gameCode.equals(gameCode)) {
                    body.append(link(gameCode, "forum/show?type=2&guildId=" + urlEncode(each.guildId), each.values.getOrDefault("guildName", each.guildId)));
                }
            }
        }
        String logDes = json("page", page).toString();
        body.append(link(gameCode, "nmwebview/sendlog?logId=600&logDetailId=6&logDes=" + urlEncode(logDes), "Visit log"));
        body.append(link(gameCode, "nmwebview/copy?text=" + urlEncode(baseUrl() + "/forumWebViewUrl/" + page), "Copy link"));
        body.append(pageLink("close", "nm" + gameCode + "://forum/close", "Close"));
        return "<!DOCTYPE html>\n<html><head><title>" + escape(title) + "</title></head><body>\n<h1>" + escape(title) + "</h1>\n" + body + "</body></html>\n";
    }

    /** A link of the game's deep link scheme ("nm" + game code). */
    private static String link(String gameCode, String hostAndPath, String text) {
        return "<p><a href=\"nm" + gameCode + "://" + escape(hostAndPath) + "\">" + escape(text) + "</a></p>\n";
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static String urlEncode(String text) {
        return java.net.URLEncoder.encode(text, StandardCharsets.UTF_8);
    }

    private static void putValues(Map<String, String> values, Map<String, String> params, String... names) {
        for (String name : names) {
            if (params.containsKey(name)) {
                values.put(name, params.get(name));
            }
        }
    }

    /** "a=1; b=2; " to its names and values. */
    private static Map<String, String> parseCookie(String cookie) {
        Map<String, String> cookies = new HashMap<>();
        if (cookie != null) {
            for (String pair : cookie.split(";")) {
                int equals = pair.indexOf('=');
                if (equals > 0) {
                    cookies.put(pair.substring(0, equals).trim(), pair.substring(equals + 1).trim());
                }
            }
        }
        return cookies;
    }

    private static JSONObject forumSuccess(Object... namesAndValues) {
        JSONObject answer = json(namesAndValues);
        put(answer, "resultCode", FORUM_SUCCESS);
        put(answer, "resultMessage", "");
        return answer;
    }

    private static JSONObject forumError(String resultCode, String resultMessage) {
        return json("resultCode", resultCode, "resultMessage", resultMessage);
    }

    // ---------------------------------------------------------------- channels
    // Facebook's login and graph, the mobileauth v2 channel get/set that the Facebook, GooglePlus
    // and Auth code use, the players of channel accounts (profiles), the ZalvovanPC member login,
    // token verify and self-verification history, and the profile tags.

    private static final Pattern V2_CHANNEL_GET_PATH =
            Pattern.compile("/authUrl/mobileauth/v2/channels/([^/]+)/channelKeys/([^/]+)");
    private static final Pattern V2_CHANNEL_SET_PATH =
            Pattern.compile("/authUrl/mobileauth/v2/players/([^/]+)/channels/([^/]+)");
    /** The app events (custom_events) that the Facebook SDK posted to the graph. */
    public final List<String> appEvents = new CopyOnWriteArrayList<String>();
    /** The SDK joins the version and a graph path that starts with '/' by another '/'. */
    private static final Pattern GRAPH_PATH = Pattern.compile("/graph/v[0-9.]+/+(.*)");

    /** A Facebook user: its global ID, the app-scoped ID the game sees and its access token. */
    private static class FacebookUser {
        final String id;
        final String appScopedId;
        final String appId;
        final String accessToken;

        FacebookUser(String id, String appScopedId, String appId, String accessToken) {
            this.id = id;
            this.appScopedId = appScopedId;
            this.appId = appId;
            this.accessToken = accessToken;
        }
    }

    private final Map<String, FacebookUser> facebookUsers = new LinkedHashMap<>();
    /** ZalvovanPC members: public token to user number (cn). */
    private final Map<String, String> pcMembers = new HashMap<>();
    /** "playerId:characterId" to the player's profile tags. */
    private final Map<String, List<String>> profileTags = new HashMap<>();

    private JSONObject routeChannels(HttpExchange exchange, String method, String path, Map<String, String> params) {
        String accessToken = exchange.getRequestHeaders().getFirst("AccessToken");
        Matcher matcher = V2_CHANNEL_GET_PATH.matcher(path);
        if (method.equals("GET") && matcher.matches()) {
            return v2ChannelGet(decode(matcher.group(1)), decode(matcher.group(2)), params.get("playerId"), accessToken);
        }
        matcher = V2_CHANNEL_SET_PATH.matcher(path);
        if (method.equals("POST") && matcher.matches()) {
            return v2ChannelSet(decode(matcher.group(1)), decode(matcher.group(2)), accessToken, params);
        }
        if (method.equals("POST") && path.equals("/authUrl/profiles")) {
            return channelProfiles(params);
        }
        if (method.equals("GET") && path.equals("/graph/oauth/access_token")) {
            return facebookLogin(params.getOrDefault("client_id", ""));
        }
        matcher = GRAPH_PATH.matcher(path);
        // Events are kept with no access token checked, unlike the Graph API, which wants an app
        // or client token for an app's activities.
        if (method.equals("POST") && matcher.matches() && matcher.group(1).endsWith("/activities")) {
            appEvents.add(params.get("custom_events"));
            return json("success", true);
        }
        if (matcher.matches()) {
            return graph(matcher.group(1), params.get("access_token"));
        }
        if (method.equals("GET") && path.equals("/pcMemberUrl/login")) {
            return pcLogin(exchange);
        }
        if (method.equals("POST") && path.equals("/zalvovanPCVerifyUrl/token/verify")) {
            String cn = pcMembers.get(params.get("publicToken"));
            return cn == null ? json("result", "INVALID_TOKEN") : json("result", "SUCCESS", "cn", cn);
        }
        if (method.equals("GET") && path.equals("/zalvovanPCUserAPI/mobileauth-self-verifications/v2/history")) {
            // No self-verification is ever recorded here, so the history is empty.
            return json("errorCode", 0, "resultData", json("selfVerifications", new JSONArray()));
        }
        if (method.equals("POST") && path.equals("/profilesUrl/tag/client/set")) {
            return setTag(params);
        }
        if (method.equals("GET") && path.equals("/profilesUrl/tag/get")) {
            return getTag(params);
        }
        return null;
    }

    /**
     * The channel account a channel's own parameters prove: EveryZalvovan (0) and Facebook (1) by the
     * token this server issued, Twitter (12) and GooglePlus (5) by their user ID, ZalvovanPC (15) by
     * its public token; null when they prove none.
     */
    private String channelAccount(String channelCode, Map<String, String> params) {
        switch (String.valueOf(channelCode)) {
            case "0": {
                Member member = memberByPublicToken(params.get("channelAccessToken"));
                return member == null ? null : member.cn;
            }
            case "1": {
                FacebookUser user = facebookUsers.get(params.get("channelAccessToken"));
                return user == null ? null : user.appScopedId;
            }
            case "5":
                return emptyToNull(params.get("googleUserId"));
            case "12":
                return emptyToNull(params.get("twitterUserId"));
            case "15":
                return pcMembers.get(params.get("nmPCPublicToken"));
            default:
                // A channel this server does not know (e.g. through Auth's credentials) names its
                // account by a "...UserId" parameter.
                for (Map.Entry<String, String> param : params.entrySet()) {
                    if (param.getKey().endsWith("UserId") && !param.getValue().isEmpty()) {
                        return param.getValue();
                    }
                }
                return null;
        }
    }

    private static String emptyToNull(String text) {
        return text == null || text.isEmpty() ? null : text;
    }

    /** The player a channel account is linked to, or 404. */
    private JSONObject v2ChannelGet(String channelCode, String channelKey, String playerId, String accessToken) {
        Player asking = players.get(playerId);
        if (asking == null || accessToken == null || !accessToken.equals(asking.accessToken)) {
            return json("errorCode", 401, "errorMessage", "invalid access token");
        }
        String ownerId = channelOwners.get(channelCode + ":" + channelKey);
        Player owner = ownerId == null ? null : players.get(ownerId);
        if (owner == null) {
            return json("errorCode", 404, "errorMessage", "channel key not linked");
        }
        return json("errorCode", 0, "resultData", json(
                "playerId", owner.id, "gameRegion", owner.gameRegion, "joinedCountryCode", owner.joinedCountryCode));
    }

    /**
     * Links the channel account to the player itself (targetPlayerId = the player), or, when the
     * target is the account's owner, lets this device load that player at its next sign-in.
     */
    private JSONObject v2ChannelSet(String playerId, String channelCode, String accessToken, Map<String, String> params) {
        Player asking = players.get(playerId);
        if (asking == null || accessToken == null || !accessToken.equals(asking.accessToken)) {
            return json("errorCode", 401, "errorMessage", "invalid access token");
        }
        String account = channelAccount(channelCode, params);
        if (account == null) {
            return json("errorCode", 400, "errorMessage", "unknown channel account");
        }
        String key = channelCode + ":" + account;
        String owner = channelOwners.get(key);
        String target = params.getOrDefault("targetPlayerId", "");
        if (target.equals(asking.id)) {
            // An account of another player moves here: the player chose to create the connection.
            channelOwners.put(key, asking.id);
            return json("errorCode", 0, "errorMessage", "");
        }
        if (!target.equals(owner)) {
            return json("errorCode", 403, "errorMessage", "channel account is not the target player's");
        }
        loadablePlayers.put(params.getOrDefault("deviceKey", ""), target);
        return json("errorCode", 0, "errorMessage", "");
    }

    /** The key under which a channel's profiles name its accounts: EveryZalvovan's (0) and Facebook's (1). */
    private static final Map<String, String> PROFILE_ID_KEYS = Map.of("0", "emailIdKey", "1", "facebookKey");

    /** The players that the listed accounts of a channel are linked to (accounts linked to none are left out). */
    private JSONObject channelProfiles(Map<String, String> params) {
        if (tokenOwner(params) == null) {
            return json("resultCode", 401, "resultMessage", "invalid game token");
        }
        String channelCode = params.getOrDefault("channelCode", "");
        JSONArray players = new JSONArray();
        for (String key : params.getOrDefault("channelKeys", "").split(",")) {
            String owner = channelOwners.get(channelCode + ":" + key);
            if (owner != null) {
                players.put(json("playerId", owner, PROFILE_ID_KEYS.getOrDefault(channelCode, "channelKey"), key));
            }
        }
        return json("resultCode", 200, "resultMessage", "", "resultData", json("count", players.length(), "players", players));
    }

    /** Facebook's login: a new user of the app, with its token. */
    private JSONObject facebookLogin(String appId) {
        // Any client_id gets a brand-new user and token on every call, with no code or secret
        // checked and the user's id in the answer, unlike Facebook's oauth/access_token, which
        // exchanges a code or app credentials for a token of an existing person.
        int number = facebookUsers.size() + 1;
        FacebookUser user = new FacebookUser(String.valueOf(100000 + number), String.valueOf(900000 + number), appId, randomHex(40));
        facebookUsers.put(user.accessToken, user);
        return json("access_token", user.accessToken, "user_id", user.id);
    }

    /** The graph: /me/ids_for_business of the token's user; any other node is unknown. */
    private JSONObject graph(String node, String accessToken) {
        FacebookUser user = accessToken == null ? null : facebookUsers.get(accessToken);
        if (node.equals("me/ids_for_business")) {
            if (user == null) {
                // This error goes out with status 200, as handle sends every routed answer,
                // whereas the Graph API gives its errors a 4xx status.
                return json("error", json("message", "Invalid OAuth access token.", "type", "OAuthException", "code", 190));
            }
            // Only one entry comes back, its app carrying just the id and with no paging, unlike
            // Facebook's ids_for_business, which lists each of the business's apps the user used,
            // with their name and other details.
            return json("data", new JSONArray().put(json("id", user.appScopedId, "app", json("id", user.appId))));
        }
        // Every other node, me included, is refused with code 100 here, unlike the Graph API,
        // which serves me and the token user's other nodes.
        return json("error", json("message", "Unsupported request: " + node, "type", "GraphMethodException", "code", 100));
    }

    /** The ZalvovanPC member login page: a new member, its tokens given as cookies. */
    private JSONObject pcLogin(HttpExchange exchange) {
        String cn = String.valueOf(5000000 + pcMembers.size());
        String publicToken = randomHex(32);
        pcMembers.put(publicToken, cn);
        exchange.getResponseHeaders().add("Set-Cookie", "NM_PublicToken=" + publicToken);
        exchange.getResponseHeaders().add("Set-Cookie", "NM_persistentSignToken=" + randomHex(32));
        return json("errorCode", 0);
    }

    private JSONObject setTag(Map<String, String> params) {
        Player player = tokenOwner(params);
        if (player == null) {
            return json("errorCode", 401, "errorMessage", "invalid game token");
        }
        List<String> tags = profileTags.computeIfAbsent(player.id + ":" + params.getOrDefault("characterId", ""), k -> new ArrayList<>());
        if (!tags.contains(params.get("tagCode"))) {
            tags.add(params.get("tagCode"));
        }
        return json("errorCode", 0, "errorMessage", "");
    }

    private JSONObject getTag(Map<String, String> params) {
        JSONArray resultData = new JSONArray();
        for (String tag : profileTags.getOrDefault(params.get("playerId") + ":" + params.getOrDefault("characterId", ""), new ArrayList<>())) {
            resultData.put(json("tagCode", tag));
        }
        return json("errorCode", 0, "resultData", resultData);
    }

    // ---------------------------------------------------------------- UIView plug-ins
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

    /** The parent's answer on the COPPA pages: 4 waiting for the parent, 5 refused, 2 agreed. */
    public synchronized void setCoppaState(String playerId, int state) {
        coppaStates.put(playerId, state);
    }

    /** Whether the player's location-terms agreement was registered. */
    public synchronized boolean hasLbsAgreement(String playerId) {
        return lbsAgreements.contains(playerId);
    }

    private synchronized JSONObject routeUiView(HttpExchange exchange, String method, String path, Map<String, String> params) {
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
                "fileUrl", baseUrl() + "/popupUrl/files/" + popupId + ".html?gameCode=" + urlEncode(params.getOrDefault("gameCode", ""))
                        + "&playerId=" + urlEncode(playerId),
                "posX", 10, "posY", 10, "width", 80, "height", 80,
                "isModal", "Y");
        return json("errorCode", 0, "errorMessage", "", "resultData",
                json("personId", sha256Hex("person:" + playerId).substring(0, 12), "webviews", new JSONArray().put(view)));
    }

    /**
     * The pages the UIView plug-ins load, for the player and game asked, with the links their
     * views read: the terms to read, the parent's e-mail (COPPA), the buy limit, the review reply,
     * the custom shop, the virtual ads and the cafe; null when no page has this method and path.
     */
    private String uiViewPage(HttpExchange exchange, String method, String path, Map<String, String> params) {
        String gameCode = params.getOrDefault("gameCode", "");
        String playerId = params.getOrDefault("playerId", "");
        String query = "?gameCode=" + urlEncode(gameCode) + "&playerId=" + urlEncode(playerId);
        Matcher reply = Pattern.compile("/reviewConsultUrl/game/([^/]+)/reply").matcher(path);
        Matcher shop = Pattern.compile("/customShopUrl/([^/]+)").matcher(path);
        Matcher ad = Pattern.compile("/popupUrl/files/([^/]+?)(_next)?\\.html").matcher(path);
        Player player = tokenOwner(params);
        if (!method.equals("GET")) {
            return null;
        } else if (path.equals("/termsOfServiceURL") || path.equals("/privacyPolicyURL") || path.equals("/termsOfLBSURL")) {
            String title = path.equals("/termsOfServiceURL") ? "Terms of service" : path.equals("/privacyPolicyURL") ? "Privacy policy" : "Location terms";
            return page(title, "<p>The " + esc(title.toLowerCase(Locale.ROOT)) + " of the game.</p>");
        } else if (path.equals("/coppaUrl/coppa")) {
            return !players.containsKey(playerId) ? page("Parental consent", "<p>Unknown player</p>")
                    : page("Parental consent", "<p>Player " + esc(playerId) + " is " + esc(params.getOrDefault("coppaAge", "")) + ": a parent agrees by e-mail.</p>"
                    + pageLink("send", baseUrl() + "/coppaUrl/coppa/email" + query + "&email=" + urlEncode("parent." + playerId + "@example.com"), "Send"));
        } else if (path.equals("/coppaUrl/coppa/email") && players.containsKey(playerId)) {
            // The e-mail is out: the child waits for the parent's answer.
            coppaStates.put(playerId, 4);
            return page("Parental consent", "<p>An e-mail was sent to " + esc(params.getOrDefault("email", "")) + ".</p>"
                    + pageLink("done", "nm" + gameCode + "://nmwebview/coppa?status=4", "OK"));
        } else if (path.equals("/buyLimitUrl/buylimit")) {
            StringBuilder levels = new StringBuilder();
            String[] names = {"20 or older", "Under 16", "16 to 19"};
            for (int level = 0; player != null && level < names.length; level++) {
                levels.append(pageLink("level-" + level, baseUrl() + "/buyLimitUrl/buylimit/set" + query + "&gameToken="
                        + urlEncode(player.accessToken) + "&level=" + level, names[level]));
            }
            return page("Purchase limit", "<p>" + (player == null ? "Not signed in" : "Age of player " + esc(player.id)) + "</p>" + levels);
        } else if (path.equals("/buyLimitUrl/buylimit/set") && player != null) {
            int level = Integer.parseInt(params.getOrDefault("level", "0"));
            long expiration = System.currentTimeMillis() + 30 * DAY_MILLIS;
            buyLimits.put(player.id, new long[]{level, expiration});
            return page("Purchase limit", "<p>Level " + level + " set.</p>"
                    + pageLink("done", "nm" + gameCode + "://nmwebview/buylimit?level=" + level + "&expire=" + expiration, "OK"));
        } else if (reply.matches()) {
            String pinId = params.getOrDefault("pinId", "");
            return !players.containsKey(pinId) ? page("Your opinion", "<p>Unknown player</p>")
                    : page("Your opinion", "<p>An opinion of " + esc(decode(reply.group(1))) + " from player " + esc(pinId) + "</p>"
                    + pageLink("send", baseUrl() + path + "/result", "Send"));
        } else if (shop.matches()) {
            String game = decode(shop.group(1));
            String personId = sha256Hex("person:" + playerId).substring(0, 12);
            StringBuilder items = new StringBuilder();
            for (BillingItem item : billingItems.values()) {
                if (players.containsKey(playerId) && item.gameCode.equals(game) && item.kindType.equals("D")) {
                    items.append(pageLink("buy-" + item.itemId, "customshop://click?productCode=" + urlEncode(item.itemId) + "&personId="
                            + personId + "&patternCode=shop&campaignId=" + urlEncode("shop-" + game), item.itemId + ": " + item.amount + " " + item.currency));
                }
            }
            return page("Shop of " + game, "<p>" + (players.containsKey(playerId) ? "For player " + esc(playerId) : "Unknown player") + "</p>" + items);
        } else if (ad.matches()) {
            // A virtual ad: its next step (on the first), a purchase of the game's first item (by id) and a close.
            String next = baseUrl() + "/popupUrl/files/" + ad.group(1) + "_next.html" + query;
            String first = null;
            for (BillingItem item : billingItems.values()) {
                if (item.gameCode.equals(gameCode) && item.kindType.equals("D") && (first == null || item.itemId.compareTo(first) < 0)) {
                    first = item.itemId;
                }
            }
            String links = (ad.group(2) == null ? pageLink("next", "virtualad://next?url=" + urlEncode(next), "More") : "")
                    + (first == null ? "" : pageLink("buy", "virtualad://click/purchase?itemId=" + urlEncode(first), "Buy " + first));
            return page("Ad " + ad.group(1) + (ad.group(2) == null ? "" : ", step 2"), "<p>For player " + esc(playerId) + "</p>" + links
                    + pageLink("close", "virtualad://close/explicit", "Close"));
        } else if (path.equals("/cafeUrl/gateway/login")) {
            Map<String, String> cookies = cookies(exchange.getRequestHeaders().getFirst("Cookie"));
            Player member = signedPlayer(cookies.get("playerId"), cookies.get("gameToken"));
            return page("Cafe of " + cookies.getOrDefault("gameCode", ""), "<p>" + (member == null ? "Not signed in" : "Signed in as " + esc(member.id)) + "</p>");
        }
        return null;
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
        } else if (method.equals("GET") && path.contains("/files/") && path.endsWith(".html") && !path.startsWith("/popupUrl/")) {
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

    // ---------------------------------------------------------------- web view

    /** The web view contents' GMC2 settings that are not URLs. */
    private static final Map<String, String> WEB_VIEW_SETTINGS = new LinkedHashMap<>();

    static {
        WEB_VIEW_SETTINGS.put("channelViewConf",
                "{\"defaultPopupEnable\":true,\"guestPopupEnable\":true,\"maxDefaultPopupCount\":3}");
        WEB_VIEW_SETTINGS.put("forumIntroEnable", "true");
    }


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

    /** The channel codes of the channel-connect page's channels, which its connect links name. */
    private static final Map<String, String> CHANNEL_CODES = Map.of("GOOGLE", "5", "FACEBOOK", "1");

    /** The web pages: their HTML, or null when no page has this method and path. */
    private synchronized String webViewPage(HttpExchange exchange, String method, String path, Map<String, String> params) {
        String[] segments = path.substring(1).split("/");
        String key = segments[0];
        if (method.equals("GET") && path.startsWith("/promotionUrl/page/")) {
            String seq = segments[segments.length - 1];
            String productCode = "gem_" + seq;
            return page("Promotion " + seq, "<p>Offer " + esc(seq) + " for player " + esc(params.getOrDefault("playerId", "")) + "</p>"
                    + pageLink("buy", deepLink("nmwebview/purchase?productCode=" + productCode + "&callback=app.onPurchase"), "Buy " + productCode)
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
                    ? page("Self certification", "<p>Not signed in</p>" + pageLink("fail", done + "Error", "Back"))
                    : page("Self certification", "<p>Certify player " + esc(player.id) + "</p>"
                    + pageLink("certify", done + "Complete?playerId=" + player.id, "Certify") + pageLink("fail", done + "Error", "Give up"));
        }
        if (method.equals("GET") && path.startsWith("/selfCertificationUrl/catchMobileSelfAuth")) {
            return page("Self certification", "<p>" + esc(path) + "</p>");
        }
        if (method.equals("GET") && path.equals("/channel_connect_url/channelreward")) {
            List<String> connected = channelsOf(params);
            StringBuilder links = new StringBuilder();
            for (String channel : new String[]{"GOOGLE", "FACEBOOK"}) {
                links.append(connected.contains(channel)
                        ? pageLink("claim-" + channel, baseUrl() + "/channel_connect_url/channelreward/claim?playerId="
                        + params.getOrDefault("playerId", "") + "&channel=" + channel, "Claim the " + channel + " reward")
                        : pageLink("connect-" + channel, deepLink("nmwebview/connect?channelcode=" + CHANNEL_CODES.get(channel)), "Connect " + channel));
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
                    + (player == null ? "" : pageLink("forum", redirect, "Enter the forum")) + controls());
        }
        return uiViewPage(exchange, method, path, params);
    }

    /** The JSON that the web view contents request, or null when no endpoint serves this path. */
    private synchronized JSONObject webViewRoute(HttpExchange exchange, String method, String path, Map<String, String> params, String body) {
        if (method.equals("POST") && path.equals("/promotionUrl/v1")) {
            return promotionList(jsonObjectOf(body));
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
        Matcher exist = Pattern.compile("/forumApiUrl/api/game/([^/]+)/information/exist").matcher(path);
        if (method.equals("GET") && exist.matches()) {
            return json("code", 0, "exist", true, "cafeId", officialCafeId(decode(exist.group(1))));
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

    private static JSONObject jsonObjectOf(String text) {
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
        return pageLink("next", baseUrl() + "/webviewUrl/page/next", "Next page")
                + pageLink("values", nativeCall("{\"method\":\"getSDKValue\",\"param\":[\"NMPlayerID\",\"NMGameCode\"],\"callback\":\"app.onValues\"}"), "Values")
                + pageLink("notice", deepLink("notice/show?location=10002"), "Notices")
                + pageLink("close", nativeCall("{\"method\":\"close\"}"), "Close");
    }

    private static String nativeCall(String message) {
        return "javascript:native.postMessage('" + message + "')";
    }

    private static String page(String title, String body) {
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + esc(title) + "</title></head><body><h1>"
                + esc(title) + "</h1>" + body + "</body></html>";
    }

    private static String pageLink(String id, String href, String text) {
        return "<p><a id=\"" + id + "\" href=\"" + esc(href) + "\">" + esc(text) + "</a></p>";
    }

    private static String esc(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&#39;");
    }

    // ---------------------------------------------------------------- logs and crash reports
    //
    // secureLogUrl: the log kit's POST of gzip "body=" + JSON, answered "OK" as LogManager reads it.
    // loggerUrl: the Kotlin logger's newline-delimited JSON logs, with its "BASIC " Authorization.
    // gmc2/constants?serviceCode=crashReport: the crash reporter's settings, read as key/value pairs.
    // crashReportUrl/report: the crash reporter's reports. Heartbeats arrive over UDP on heartbeatPort().
    // While logsDown (reportsDown) is set the log (report) endpoints answer 503, as a server that is
    // down behind its proxy.

    /** Each log entry (one element of I_LogDes) that reached secureLogUrl, in arrival order. */
    public final List<JSONObject> logs = new CopyOnWriteArrayList<JSONObject>();
    /** Each Kotlin logger line that reached loggerUrl. */
    public final List<JSONObject> loggerLogs = new CopyOnWriteArrayList<JSONObject>();
    /** Each crash report body that reached crashReportUrl/report. */
    public final List<JSONObject> crashReports = new CopyOnWriteArrayList<JSONObject>();
    /** Each heartbeat datagram's text. */
    public final List<String> heartbeats = new CopyOnWriteArrayList<String>();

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

    /**
     * The crash reporter's settings for the game code asked (the game whose GMC2 constants this
     * server serves), in the constants' result form, with the caller's location; the ANR watchdog
     * (agreement_api) is on. Another game code has none.
     */
    private JSONObject crashConstants(Map<String, String> params, String clientIp) {
        if (!servedGameCode.equals(params.get("gameCode"))) {
            return json("resCode", 404, "resMsg", "no settings for game " + params.get("gameCode"));
        }
        String country = countryOf(params.getOrDefault("localeCode", ""));
        JSONArray result = new JSONArray()
                .put(json("key", "agreement_api", "value", "1"))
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
        // A HEAD, like any method but GET, gets 404 here, whereas HTTP servers and CDNs answer
        // HEAD with the file's headers.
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

    // ---------------------------------------------------------------- push and notifications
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
        // The gateway's push and session APIs, under the gateway URL the tests set.
        if (path.startsWith("/authUrl/push/") || path.startsWith("/authUrl/session/")) {
            path = path.substring("/authUrl".length());
        }
        if (method.equals("POST") && path.equals("/push/v4/devices")) {
            return registerDevice(headers.getFirst("GameCode"), headers.getFirst("AccessToken"), pushJsonBody(body));
        }
        if (method.equals("GET") && path.equals("/pushUrl/v1/push/allow")) {
            return new PushReply(200, allowFlags(params));
        }
        if (method.equals("POST") && path.equals("/pushUrl/v1/push/allow")) {
            return new PushReply(200, setAllowFlags(headers.getFirst("gameToken"), pushJsonBody(body)));
        }
        Matcher world = WORLD_ALLOW_PATH.matcher(path);
        if (world.matches() && method.equals("GET")) {
            return new PushReply(200, worldAllowFlags(decode(world.group(1)), params));
        }
        if (world.matches() && method.equals("POST")) {
            return new PushReply(200, setWorldAllowFlags(decode(world.group(1)), params, pushJsonBody(body)));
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

    private static JSONObject pushJsonBody(String body) {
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

    /** The names and values of a JSON object body, each value as its text. */
    private static Map<String, String> parseJson(String text) {
        Map<String, String> params = new LinkedHashMap<>();
        try {
            JSONObject object = new JSONObject(text);
            for (java.util.Iterator<String> names = object.keys(); names.hasNext(); ) {
                String name = names.next();
                params.put(name, String.valueOf(object.get(name)));
            }
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return params;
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
