/*
 * Validates arguments for guild, game-player and game-character operations on a forum server,
 * builds a string-to-string request body, and passes it to the matching GuildNetwork call along
 * with the server URL read from ConfigurationImpl. Each reply arrives in an HttpAsyncTask
 * listener, is parsed as JSON and is forwarded to the caller's ForumGuild listener. Every request
 * method reports outcomes through the same four paths: a failed local check gives Result code
 * 196610, a transport failure passes the network Result through unchanged, a reply whose
 * resultCode is not SUCCESS gives code 65538 with the server's resultMessage, and a JSONException
 * gives code 196613. The player ID and region come from the session singletons, so the session
 * must be set up before calls that read them.
 */
package com.zalvovan.forum.Impl;

import android.text.TextUtils;

import com.zalvovan.ForumArticleParameter;
import com.zalvovan.ForumArticleType;
import com.zalvovan.ForumCharacterParameter;
import com.zalvovan.ForumCommunityType;
import com.zalvovan.ForumGuild;
import com.zalvovan.ForumGuildParameter;
import com.zalvovan.ForumPlayerParameter;
import com.zalvovan.Log;
import com.zalvovan.Result;
import com.zalvovan.Session;
import com.zalvovan.forum.network.GuildNetwork;
import com.zalvovan.network.HttpAsyncTask;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds no mutable state: every field is a constant, so one shared instance or several separate
 * instances behave the same. Each request method returns as soon as the request is handed off. A
 * failed argument check calls the listener synchronously, before the method returns, so callers
 * must be ready for the callback to arrive either inside the call or later from the network layer.
 */
public class GuildImpl {
    /**
     * The fully qualified class name is used as the log tag for argument errors, raw server
     * replies and parse failures.
     */
    private static final String TAG = GuildImpl.class.getName();

    /**
     * These values are handed to listeners whenever a call fails, so the callback signature stays
     * the same on every path. The same values also serve as optInt, optBoolean and optLong
     * fallbacks. A Result that reports success can therefore still carry them when the server
     * leaves a key out, for example an isNews reply without "count" gives count 0.
     */
    private final int DEFAULT_COUNT = 0;
    private final boolean DEFAULT_IS_NEWS = false;
    private final long DEFAULT_ARTICLE_ID = -1L;
    private final long DEFAULT_BBS_ID = -1L;
    private final boolean DEFAULT_IS_LINKED = false;
    private final boolean DEFAULT_IS_GUILD = false;

    /**
     * Compared with equalsIgnoreCase, so a resultCode of "success" or "Success" from the server
     * also counts as success.
     */
    private final String SUCCESS = "SUCCESS";

    /**
     * Limits are compared with String.length(), which counts UTF-16 code units, and the checks use
     * a strict greater-than. A guild ID of exactly 100 characters passes, and one of 101 is
     * rejected with code 196610 and a message that includes the actual size.
     */
    private final int MAX_GUILD_ID_LENGTH = 100;
    private final int MAX_CHARACTER_ID_LENGTH = 100;
    private final int MAX_GUILD_NAME_LENGTH = 50;
    private final int MAX_GUILD_MARK_IMAGE_URL_LENGTH = 200;
    private final int MAX_GUILD_DESCRIPTION_LENGTH = 200;
    private final int MAX_GUILD_INFO_LENGTH = 500;
    /**
     * Applied only to the optional managerCharId in updateGuild. It is half the 100-character
     * limit that other methods use for character IDs.
     */
    private final int MAX_MANAGER_CHARACTER_ID_LENGTH = 50;

    /**
     * The character limits apply in createGameCharacter and updateGameCharacter.
     * MAX_STATUS_CODE_LENGTH is also used for player status, so any status code longer than one
     * character, such as "AB", is rejected before a request is made.
     */
    private final int MAX_CHARACTER_NAME_LENGTH = 50;
    private final int MAX_CHARACTER_IMAGE_URL_LENGTH = 200;
    private final int MAX_STATUS_CODE_LENGTH = 1;
    private final int MAX_SERVER_ID_LENGTH = 50;
    private final int MAX_SERVER_NAME_LENGTH = 50;
    private final int MAX_CHARACTER_INFO_LENGTH = 500;

    /**
     * Used by createGamePlayer and updateGamePlayer. The player name must be non-empty in create,
     * but is optional and checked only when present in update.
     */
    private final int MAX_PLAYER_NAME_LENGTH = 50;
    private final int MAX_PLAYER_IMAGE_URL_LENGTH = 200;
    private final int MAX_PLAYER_INFO_LENGTH = 500;
    /**
     * Public, so callers can build their own instances alongside the shared one returned by
     * getInstance. Because the class has no per-instance state, a separate instance gives the same
     * results.
     */
    public GuildImpl() {
    }

    /**
     * Initialization-on-demand holder: the JVM initializes this nested class, and so builds the
     * shared instance, the first time getInstance reads the field. Class initialization is
     * thread-safe, so concurrent first calls still see one instance.
     */
    private static class GuildImplHolder {
        static final GuildImpl instance = new GuildImpl();
    }

    /**
     * Returns the instance created once by the holder class. Every later call returns that same
     * object.
     */
    public static GuildImpl getInstance() {
        return GuildImplHolder.instance;
    }

    /**
     * Asks the server whether there is news for a character in a community, and reports a count
     * and a flag. The checks run in order (community type, then empty ID, then ID length), and the
     * first one that fails is the only one reported. Every failure path sends count 0 and isNews
     * false.
     */
    public void isNews(ForumCommunityType communityType, String characterID, final ForumGuild.IsNewsListener isNewsListener) {
        if (communityType == null) {
            String errMsg = "'communityType' is null";
            Log.e(TAG, errMsg);

            // Code 196610 is used in this class for every failed local argument check. Listeners
            // can tell these apart from server rejections (65538) and parse failures (196613).
            Result contract = new Result(196610, errMsg);
            isNewsListener.onReceived(contract, DEFAULT_COUNT, DEFAULT_IS_NEWS);
            return;
        }

        if (TextUtils.isEmpty(characterID)) {
            String errMsg = "'characterID' is null or empty";
            Log.e(TAG, errMsg);

            Result contract = new Result(196610, errMsg);
            isNewsListener.onReceived(contract, DEFAULT_COUNT, DEFAULT_IS_NEWS);
            return;
        }

        // This check runs after the emptiness test, so characterID cannot be null here. A
        // 150-character ID fails with the message "'characterID' is exceed 100, size : 150".
        int characterIDLength = characterID.length();
        if (characterIDLength > MAX_CHARACTER_ID_LENGTH) {
            String errMsg = "'characterID' is exceed " + MAX_CHARACTER_ID_LENGTH + ", size : " + characterIDLength;
            Log.e(TAG, errMsg);

            Result contract = new Result(196610, errMsg);
            isNewsListener.onReceived(contract, DEFAULT_COUNT, DEFAULT_IS_NEWS);
            return;
        }

        Map<String, String> bodyParam = new HashMap<>();

        // The type is sent as its string form from ForumCommunityType. That same string is then
        // compared to the OFFICIAL type's string to decide whether the region is added.
        String type = communityType.getTypeToString();
        bodyParam.put("type", type);

        // The region is attached only for the official community type, and the comparison ignores
        // case. For other types the body holds just "type".
        if (type.equalsIgnoreCase(ForumCommunityType.OFFICIAL.getTypeToString())) {
            // region
            String region = com.zalvovan.core.SessionImpl.getInstance().getRegion();
            // A null or empty region from the session is left out instead of being sent as an
            // empty value.
            if (!TextUtils.isEmpty(region)) {
                bodyParam.put("region", region);
            }
        }
        // The URL is read from the configuration singleton on every call, not cached, so a change
        // to the configured server takes effect on the next request.
        String url = ConfigurationImpl.getInstance().getForumServerURL();
        // The character ID is passed to GuildNetwork as its own argument rather than put in the
        // body map.
        GuildNetwork.isNews(url, bodyParam, characterID, new HttpAsyncTask.HttpAsyncTaskListener() {
            @Override
            public void onReceive(Result result, String jsonResult) {
                // The raw reply body is logged at debug level before any check, including when the
                // transport reports failure.
                Log.d(TAG, "result : " + jsonResult);

                // A transport or HTTP failure is forwarded as-is, with the defaults, and the body
                // is not parsed.
                if (!result.isSuccess()) {
                    isNewsListener.onReceived(result, DEFAULT_COUNT, DEFAULT_IS_NEWS);
                    return;
                }

                try {
                    JSONObject jsonObj = new JSONObject(jsonResult);

                    // optString returns an empty string when the key is missing. A reply without
                    // resultCode therefore fails the SUCCESS comparison and is reported as a
                    // server failure with code 65538.
                    String resultCode = jsonObj.optString("resultCode");
                    if (!resultCode.equalsIgnoreCase(SUCCESS)) {
                        // resultMessage may also be missing, in which case the listener gets code
                        // 65538 with an empty message.
                        String resultMessage = jsonObj.optString("resultMessage");
                        Result retResult = new Result(65538, resultMessage);
                        isNewsListener.onReceived(retResult, DEFAULT_COUNT, DEFAULT_IS_NEWS);
                        return;
                    }

                    // json parse
                    boolean isNews = jsonObj.optBoolean("isNews", DEFAULT_IS_NEWS);
                    int count = jsonObj.optInt("count", DEFAULT_COUNT);

                    // On success the listener gets the original transport Result, not a new one.
                    isNewsListener.onReceived(result, count, isNews);

                } catch (JSONException e) {
                    e.printStackTrace();
                    // Code 196613 marks a body that is not valid JSON. The exception message
                    // becomes the Result message.
                    Result retResult = new Result(196613, e.getMessage());
                    isNewsListener.onReceived(retResult, DEFAULT_COUNT, DEFAULT_IS_NEWS);
                }

            }
        });
    }

    /**
     * Posts an article to a guild board and reports the new article ID and board ID. Checks run in
     * order: guild ID, the parameter object, its article type, then the fields that the type
     * requires. Every failure path reports article ID -1 and board ID -1.
     */
    public void createArticle(String guildID, ForumArticleParameter forumArticleparameter, final ForumGuild.CreateArticleListener createArticleListener) {
        if (TextUtils.isEmpty(guildID)) {
            String errMsg = "'guildID' is null or empty";
            Log.e(TAG, errMsg);

            Result retResult = new Result(196610, errMsg);
            createArticleListener.onReceived(retResult, DEFAULT_ARTICLE_ID, DEFAULT_BBS_ID);
            return;
        }

        // Runs only after the emptiness check, so guildID is non-null here. There is no length
        // limit on the article text fields.
        int guildIDLength = guildID.length();
        if (guildIDLength > MAX_GUILD_ID_LENGTH) {
            String errMsg = "'guildID' is exceed " + MAX_GUILD_ID_LENGTH + ", size : " + guildIDLength;
            Log.e(TAG, errMsg);

            Result retResult = new Result(196610, errMsg);
            createArticleListener.onReceived(retResult, DEFAULT_ARTICLE_ID, DEFAULT_BBS_ID);
            return;
        }

        if (forumArticleparameter == null) {
            String errMsg = "'forumArticleparameter' is null";
            Log.e(TAG, errMsg);

            Result retResult = new Result(196610, errMsg);
            createArticleListener.onReceived(retResult, DEFAULT_ARTICLE_ID, DEFAULT_BBS_ID);
            return;
        }

        // The article type decides which fields are required below, and it is also passed to
        // GuildNetwork separately from the body.
        ForumArticleType forumArticleType = forumArticleparameter.getArticleType();
        if (forumArticleType == null) {
            String errMsg = "'forumArticleparameter.forumArticleType' is null";
            Log.e(TAG, errMsg);

            Result retResult = new Result(196610, errMsg);
            createArticleListener.onReceived(retResult, DEFAULT_ARTICLE_ID, DEFAULT_BBS_ID);
            return;
        }

        String nickname = forumArticleparameter.getNickname();
        String prevLevelName = forumArticleparameter.getPrevLevelName();
        String afterLevelName = forumArticleparameter.getAfterLevelName();
        String title = forumArticleparameter.getTitle();
        String content = forumArticleparameter.getContent();
        // Each known type has its own required fields: GUILDMEMBER_JOIN needs nickname;
        // MEMBERLEVEL_CHANGE needs nickname, prevLevelName and afterLevelName; CUSTOM needs title
        // and content; NOTICE needs content. A type not listed in this chain has no required
        // fields checked. For example, MEMBERLEVEL_CHANGE with nickname "A", prevLevelName
        // "Member" and an empty afterLevelName is rejected with code 196610.
        if (forumArticleType.equals(ForumArticleType.GUILDMEMBER_JOIN)) {
            if (TextUtils.isEmpty(nickname)) {
                String errMsg = "'forumArticleparameter.nickname' is null";
                Log.e(TAG, errMsg);

                Result retResult = new Result(196610, errMsg);
                createArticleListener.onReceived(retResult, DEFAULT_ARTICLE_ID, DEFAULT_BBS_ID);
                return;
            }
        } else if (forumArticleType.equals(ForumArticleType.MEMBERLEVEL_CHANGE)) {
            // One combined message names all three fields, so the caller cannot tell which one was
            // empty.
            if (TextUtils.isEmpty(nickname) || TextUtils.isEmpty(prevLevelName) || TextUtils.isEmpty(afterLevelName)) {
                String errMsg = "'forumArticleparameter.nickname' or 'forumArticleparameter.prevLevelName' or 'forumArticleparameter.afterLevelName' is null";
                Log.e(TAG, errMsg);

                Result retResult = new Result(196610, errMsg);
                createArticleListener.onReceived(retResult, DEFAULT_ARTICLE_ID, DEFAULT_BBS_ID);
                return;
            }
        } else if (forumArticleType.equals(ForumArticleType.CUSTOM)) {
            if (TextUtils.isEmpty(title) || TextUtils.isEmpty(content)) {
                String errMsg = "'forumArticleparameter.title' or 'forumArticleparameter.content' is null";
                Log.e(TAG, errMsg);

                Result retResult = new Result(196610, errMsg);
                createArticleListener.onReceived(retResult, DEFAULT_ARTICLE_ID, DEFAULT_BBS_ID);
                return;
            }
        } else if (forumArticleType.equals(ForumArticleType.NOTICE)) {
            if (TextUtils.isEmpty(content)) {
                String errMsg = "'forumArticleparameter.content' is null";
                Log.e(TAG, errMsg);

                Result retResult = new Result(196610, errMsg);
                createArticleListener.onReceived(retResult, DEFAULT_ARTICLE_ID, DEFAULT_BBS_ID);
                return;
            }
        }


        // Every non-empty field is sent whatever the type. A CUSTOM article that also has a
        // nickname therefore sends "nickname" along with title and content. An empty or null field
        // is left out instead of being sent as blank.
        Map<String, String> bodyParam = new HashMap<>();
        if (!TextUtils.isEmpty(nickname)) {
            bodyParam.put("nickname", nickname);
        }
        if (!TextUtils.isEmpty(prevLevelName)) {
            bodyParam.put("prevLevelName", prevLevelName);
        }
        if (!TextUtils.isEmpty(afterLevelName)) {
            bodyParam.put("afterLevelName", afterLevelName);
        }
        if (!TextUtils.isEmpty(title)) {
            bodyParam.put("title", title);
        }
        if (!TextUtils.isEmpty(content)) {
            bodyParam.put("content", content);
        }

        String url = ConfigurationImpl.getInstance().getForumServerURL();
        // The type is read again from the parameter object here. It is the same value checked
        // above, because nothing between the two reads changes it.
        GuildNetwork.createArticle(url, guildID, forumArticleparameter.getArticleType(), bodyParam, new HttpAsyncTask.HttpAsyncTaskListener() {
            @Override
            public void onReceive(Result result, String jsonResult) {
                Log.d(TAG, "result : " + jsonResult);

                if (!result.isSuccess()) {
                    createArticleListener.onReceived(result, DEFAULT_ARTICLE_ID, DEFAULT_BBS_ID);
                    return;
                }

                try {
                    JSONObject jsonObj = new JSONObject(jsonResult);

                    String resultCode = jsonObj.optString("resultCode");
                    if (!resultCode.equalsIgnoreCase(SUCCESS)) {
                        String resultMessage = jsonObj.optString("resultMessage");
                        Result retResult = new Result(65538, resultMessage);
                        createArticleListener.onReceived(retResult, DEFAULT_ARTICLE_ID, DEFAULT_BBS_ID);
                        return;
                    }

                    // json parse
                    long articleId = jsonObj.optLong("articleId", DEFAULT_ARTICLE_ID);
                    long bbsId = jsonObj.optLong("bbsId", DEFAULT_BBS_ID);
                    createArticleListener.onReceived(result, articleId, bbsId);

                } catch (JSONException e) {
                    e.printStackTrace();
                    Result retResult = new Result(196613, e.getMessage());
                    createArticleListener.onReceived(retResult, DEFAULT_ARTICLE_ID, DEFAULT_BBS_ID);
                }
            }
        });
    }

    /**
     * Builds a player object from the "player" JSON object of a requestGamePlayer reply. It never
     * returns null: a null input gives a freshly constructed, unfilled object, and each missing
     * key falls back to 0 for the numeric fields or "" for the text fields.
     */
    private ForumPlayerParameter makePlayer(JSONObject jsonObject) {
        ForumPlayerParameter forumPlayerParameter = new ForumPlayerParameter();

        if (jsonObject == null) {
            Log.e(TAG, "jsonObject is null");
            return forumPlayerParameter;
        }

        // json parse
        long userSeq = jsonObject.optLong("userSeq", 0);
        long playerSeq = jsonObject.optLong("playerSeq", 0);
        String gameCode = jsonObject.optString("gameCode", "");
        String playerId = jsonObject.optString("pid", "");
        String playerName = jsonObject.optString("playerName", "");
        String guildId = jsonObject.optString("guildId", "");
        String languageCd = jsonObject.optString("languageCd", "");
        String statusCd = jsonObject.optString("statusCd", "");
        String playerInfo = jsonObject.optString("playerInfo", "");
        long memberSeq = jsonObject.optLong("memberSeq", 0);
        String playerImgUrl = jsonObject.optString("playerImgUrl", "");
        String serverId = jsonObject.optString("serverId", "");
        String serverName = jsonObject.optString("serverName", "");
        String memberLevelCd = jsonObject.optString("memberLevelCd", "");


        // Every one of the fourteen values read above is copied across. characterList is not read
        // from the reply, so it stays at whatever value ForumPlayerParameter starts with.
        forumPlayerParameter.setUserSeq(userSeq);
        forumPlayerParameter.setPlayerSeq(playerSeq);
        forumPlayerParameter.setGameCode(gameCode);
        forumPlayerParameter.setPlayerId(playerId);
        forumPlayerParameter.setPlayerName(playerName);
        forumPlayerParameter.setGuildId(guildId);
        forumPlayerParameter.setLanguageCd(languageCd);
        forumPlayerParameter.setStatusCd(statusCd);
        forumPlayerParameter.setPlayerInfo(playerInfo);
        forumPlayerParameter.setMemberSeq(memberSeq);
        forumPlayerParameter.setPlayerImgUrl(playerImgUrl);
        forumPlayerParameter.setServerId(serverId);
        forumPlayerParameter.setServerName(serverName);
        forumPlayerParameter.setMemberLevelCd(memberLevelCd);
        return forumPlayerParameter;
    }

    /**
     * Registers the current session's player with the forum. The listener gets only a Result. The
     * player ID comes from Session, not from the parameter object. The name, status code and
     * character list are required, and the image URL and info are optional.
     */
    public void createGamePlayer(ForumPlayerParameter forumPlayerParameter, final ForumGuild.CreateGamePlayerListener createGamePlayerListener) {
        if (forumPlayerParameter == null) {
            String errMsg = "'forumPlayerParameter' is null";
            Log.e(TAG, errMsg);

            Result contract = new Result(196610, errMsg);
            createGamePlayerListener.onReceived(contract);
            return;
        }

        String playerName = forumPlayerParameter.getPlayerName();
        String statusCode = forumPlayerParameter.getStatusCd();
        String characterList = forumPlayerParameter.getCharacterList();

        // All three required values are tested together before any length check, so a null value
        // never reaches the length() calls below.
        if (TextUtils.isEmpty(playerName) || TextUtils.isEmpty(statusCode) || TextUtils.isEmpty(characterList)) {
            String errMsg = "'forumPlayerParameter.playerName' or 'forumPlayerParameter.statusCd' or 'forumPlayerParameter.characterList' is null";
            Log.e(TAG, errMsg);

            Result contract = new Result(196610, errMsg);
            createGamePlayerListener.onReceived(contract);
            return;
        }

        // For example, a 60-character name fails with "'playerName' is exceed 50, size : 60".
        int playerNameLength = playerName.length();
        if (playerNameLength > MAX_PLAYER_NAME_LENGTH) {
            String errMsg = "'playerName' is exceed " + MAX_PLAYER_NAME_LENGTH + ", size : " + playerNameLength;
            Log.e(TAG, errMsg);

            Result contract = new Result(196610, errMsg);
            createGamePlayerListener.onReceived(contract);
            return;
        }

        // Because the limit is 1, only a single-character status code is accepted. The emptiness
        // test above already rules out length 0.
        int statusCodeLength = statusCode.length();
        if (statusCodeLength > MAX_STATUS_CODE_LENGTH) {
            String errMsg = "'statusCd' is exceed " + MAX_STATUS_CODE_LENGTH + ", size : " + statusCodeLength;
            Log.e(TAG, errMsg);

            Result contract = new Result(196610, errMsg);
            createGamePlayerListener.onReceived(contract);
            return;
        }


        // The optional fields are limit-checked only when non-empty. A null or empty image URL or
        // info is accepted and then left out of the body.
        String playerImgUrl = forumPlayerParameter.getPlayerImgUrl();
        if (!TextUtils.isEmpty(playerImgUrl)) {
            int imgUrlLength = playerImgUrl.length();
            if (imgUrlLength > MAX_PLAYER_IMAGE_URL_LENGTH) {
                String errMsg = "'playerImgUrl' is exceed " + MAX_PLAYER_IMAGE_URL_LENGTH + ", size : " + imgUrlLength;
                Log.e(TAG, errMsg);

                Result contract = new Result(196610, errMsg);
                createGamePlayerListener.onReceived(contract);
                return;
            }
        }

        String playerInfo = forumPlayerParameter.getPlayerInfo();
        if (!TextUtils.isEmpty(playerInfo)) {
            int infoLength = playerInfo.length();
            if (infoLength > MAX_PLAYER_INFO_LENGTH) {
                String errMsg = "'playerInfo' is exceed " + MAX_PLAYER_INFO_LENGTH + ", size : " + infoLength;
                Log.e(TAG, errMsg);

                Result contract = new Result(196610, errMsg);
                createGamePlayerListener.onReceived(contract);
                return;
            }
        }

        // Read at the moment of the call. The player ID is the path key for GuildNetwork and is
        // not placed in the body.
        String playerID = Session.getInstance().getPlayerID();

        Map<String, String> bodyParam = new HashMap<>();
        // The three required values are always put in the body. The two optional ones are added
        // only when non-empty.
        bodyParam.put("playerName", playerName);
        if (!TextUtils.isEmpty(playerImgUrl)) {
            bodyParam.put("playerImgUrl", playerImgUrl);
        }
        bodyParam.put("statusCd", statusCode);
        bodyParam.put("characterList", characterList);
        if (!TextUtils.isEmpty(playerInfo)) {
            bodyParam.put("playerInfo", playerInfo);
        }

        String url = ConfigurationImpl.getInstance().getForumServerURL();
        GuildNetwork.createGamePlayer(url, playerID, bodyParam, new HttpAsyncTask.HttpAsyncTaskListener() {
            @Override
            public void onReceive(Result result, String jsonResult) {
                Log.d(TAG, "result : " + jsonResult);

                // On every path the listener receives exactly one Result and no data: the
                // transport failure, a 65538 server failure, a 196613 parse failure, or the
                // original success.
                if (!result.isSuccess()) {
                    createGamePlayerListener.onReceived(result);
                    return;
                }

                try {
                    JSONObject jsonObject = new JSONObject(jsonResult);

                    String resultCode = jsonObject.optString("resultCode");
                    if (!resultCode.equalsIgnoreCase(SUCCESS)) {
                        String resultMessage = jsonObject.optString("resultMessage");
                        Result contract = new Result(65538, resultMessage);
                        createGamePlayerListener.onReceived(contract);
                        return;
                    }

                    // No fields are read from a successful reply. Success is judged by resultCode
                    // alone.
                    createGamePlayerListener.onReceived(result);

                } catch (JSONException e) {
                    e.printStackTrace();
                    Result contract = new Result(196613, e.getMessage());
                    createGamePlayerListener.onReceived(contract);
                }
            }
        });
    }

    /**
     * Updates the session player's forum profile. Every field is optional, and each one is
     * limit-checked and sent only when non-empty. If all four are empty, a request with an empty
     * body map is still sent.
     */
    public void updateGamePlayer(ForumPlayerParameter forumPlayerParameter, final ForumGuild.UpdateGamePlayerListener updateGamePlayerListener) {
        if (forumPlayerParameter == null) {
            String errMsg = "'forumPlayerParameter' is null";
            Log.e(TAG, errMsg);

            Result contract = new Result(196610, errMsg);
            updateGamePlayerListener.onReceived(contract);
            return;
        }

        String playerName = forumPlayerParameter.getPlayerName();
        if (!TextUtils.isEmpty(playerName)) {
            int playerNameLength = playerName.length();
            if (playerNameLength > MAX_PLAYER_NAME_LENGTH) {
                String errMsg = "'playerName' is exceed " + MAX_PLAYER_NAME_LENGTH + ", size : " + playerNameLength;
                Log.e(TAG, errMsg);

                Result contract = new Result(196610, errMsg);
                updateGamePlayerListener.onReceived(contract);
                return;
            }
        }

        String playerImgUrl = forumPlayerParameter.getPlayerImgUrl();
        if (!TextUtils.isEmpty(playerImgUrl)) {
            int imgUrlLength = playerImgUrl.length();
            if (imgUrlLength > MAX_PLAYER_IMAGE_URL_LENGTH) {
                String errMsg = "'playerImgUrl' is exceed " + MAX_PLAYER_IMAGE_URL_LENGTH + ", size : " + imgUrlLength;
                Log.e(TAG, errMsg);

                Result contract = new Result(196610, errMsg);
                updateGamePlayerListener.onReceived(contract);
                return;
            }
        }

        // Any non-empty status code longer than one character is rejected, the same rule used in
        // createGamePlayer.
        String statusCode = forumPlayerParameter.getStatusCd();
        if(!TextUtils.isEmpty(statusCode)) {
            int statusCodeLength = statusCode.length();
            if (statusCodeLength > MAX_STATUS_CODE_LENGTH) {
                String errMsg = "'statusCd' is exceed " + MAX_STATUS_CODE_LENGTH + ", size : " + statusCodeLength;
                Log.e(TAG, errMsg);

                Result contract = new Result(196610, errMsg);
                updateGamePlayerListener.onReceived(contract);
                return;
            }
        }

        String playerInfo = forumPlayerParameter.getPlayerInfo();
        if (!TextUtils.isEmpty(playerInfo)) {
            int infoLength = playerInfo.length();
            if (infoLength > MAX_PLAYER_INFO_LENGTH) {
                String errMsg = "'playerInfo' is exceed " + MAX_PLAYER_INFO_LENGTH + ", size : " + infoLength;
                Log.e(TAG, errMsg);

                Result contract = new Result(196610, errMsg);
                updateGamePlayerListener.onReceived(contract);
                return;
            }
        }


        // Only non-empty values are included, so a field the caller leaves empty is simply not
        // sent in the update.
        Map<String, String> bodyParam = new HashMap<>();
        if (!TextUtils.isEmpty(playerName)) {
            bodyParam.put("playerName", playerName);
        }
        if (!TextUtils.isEmpty(playerImgUrl)) {
            bodyParam.put("playerImgUrl", playerImgUrl);
        }
        if (!TextUtils.isEmpty(playerInfo)) {
            bodyParam.put("playerInfo", playerInfo);
        }
        if(!TextUtils.isEmpty(statusCode)) {
            bodyParam.put("statusCd", statusCode);
        }

        // The player ID comes from the session and goes to GuildNetwork as its own argument, as in
        // createGamePlayer.
        String pid = Session.getInstance().getPlayerID();
        String url = ConfigurationImpl.getInstance().getForumServerURL();
        GuildNetwork.updateGamePlayer(url, pid, bodyParam, new HttpAsyncTask.HttpAsyncTaskListener() {
            @Override
            public void onReceive(Result result, String jsonResult) {
                Log.d(TAG, "result : " + jsonResult);

                // A transport failure is forwarded unchanged, and the body is neither checked nor
                // parsed.
                if (!result.isSuccess()) {
                    updateGamePlayerListener.onReceived(result);
                    return;
                }

                try {
                    JSONObject jsonObject = new JSONObject(jsonResult);

                    // A missing resultCode reads as "" and is reported as code 65538.
                    String resultCode = jsonObject.optString("resultCode");
                    if (!resultCode.equalsIgnoreCase(SUCCESS)) {
                        String resultMessage = jsonObject.optString("resultMessage");
                        Result contract = new Result(65538, resultMessage);
                        updateGamePlayerListener.onReceived(contract);
                        return;
                    }

                    updateGamePlayerListener.onReceived(result);

                } catch (JSONException e) {
                    e.printStackTrace();

                    if (updateGamePlayerListener != null) {
                        Result contract = new Result(196613, e.getMessage());
                        Log.e(TAG, "'createGamePlayer' function's response Parsing failed");
                        updateGamePlayerListener.onReceived(contract);
                    }
                }
            }
        });
    }

    /**
     * Fetches the session player's forum profile. There are no arguments to check, so every
     * outcome comes through the network callback. On each failure path the listener gets a newly
     * constructed ForumPlayerParameter, never null.
     */
    public void requestGamePlayer(final ForumGuild.RequestGamePlayerListener listener) {
        String pid = Session.getInstance().getPlayerID();

        String url = ConfigurationImpl.getInstance().getForumServerURL();
        GuildNetwork.requestGamePlayer(url, pid, new HttpAsyncTask.HttpAsyncTaskListener() {
            @Override
            public void onReceive(Result result, String jsonResult) {
                Log.d(TAG, "result : " + jsonResult);

                if (!result.isSuccess()) {
                    listener.onReceived(result, new ForumPlayerParameter());
                    return;
                }

                try {
                    JSONObject jsonObject = new JSONObject(jsonResult);

                    // The server's own result must be SUCCESS before the "player" object is looked
                    // at.
                    String resultCode = jsonObject.optString("resultCode");
                    if (!resultCode.equalsIgnoreCase(SUCCESS)) {
                        String resultMessage = jsonObject.optString("resultMessage");
                        Result retResult = new Result(65538, resultMessage);
                        listener.onReceived(retResult, new ForumPlayerParameter());
                        return;
                    }

                    // A successful resultCode without a "player" JSON object is reported with code
                    // 65538 and the message "player is null". The same code is used for
                    // server-side rejections.
                    final String PLAYER = "player";
                    JSONObject playerJSONObject = jsonObject.optJSONObject(PLAYER);
                    if (playerJSONObject == null) {
                        String errMsg = PLAYER + " is null";
                        Result retResult = new Result(65538, errMsg);
                        listener.onReceived(retResult, new ForumPlayerParameter());
                        return;
                    }


                    // makePlayer fills missing keys with 0 or "", so a partly filled "player"
                    // object still counts as success.
                    ForumPlayerParameter forumPlayerParameter = makePlayer(playerJSONObject);

                    listener.onReceived(result, forumPlayerParameter);

                } catch (JSONException e) {
                    e.printStackTrace();
                    Result retResult = new Result(196613, e.getMessage());
                    listener.onReceived(retResult, new ForumPlayerParameter());
                }
            }
        });
    }

    /**
     * Adds a character to a guild as a member. memberCount is checked first, and a negative value
     * is rejected before the parameter object is even looked at. Zero is accepted and, unlike a
     * positive count, is not sent. Character ID, name, guild ID and status are required but have
     * no length limits here.
     */
    public void createGuildMember(ForumCharacterParameter forumCharacterParameter, int memberCount, final ForumGuild.CreateGuildMemberListener createGuildMemberListener) {


        // The check is strictly less than zero, so for example -1 is rejected and 0 passes. The
        // error text runs the value straight on after the closing parenthesis, giving "...> 0)-1".
        if (memberCount < 0) {
            String errMsg = "guildMemberCount is Invalid number(ex. guildMemberCount > 0)" + memberCount;
            Log.e(TAG, errMsg);

            Result contract = new Result(196610, errMsg);
            createGuildMemberListener.onReceived(contract);
            return;
        }

        if (forumCharacterParameter == null) {
            String errMsg = "'forumCharacterParameter' is null";
            Log.e(TAG, errMsg);

            Result contract = new Result(196610, errMsg);
            createGuildMemberListener.onReceived(contract);
            return;
        }

        String characterId = forumCharacterParameter.getCharacterId();
        if (TextUtils.isEmpty(characterId)) {
            String errMsg = "'characterId' is null or empty";
            Log.e(TAG, errMsg);

            Result contract = new Result(196610, errMsg);
            createGuildMemberListener.onReceived(contract);
            return;
        }

        String characterName = forumCharacterParameter.getCharacterName();
        if (TextUtils.isEmpty(characterName)) {
            String errMsg = "'characterName' is null or empty";
            Log.e(TAG, errMsg);

            Result contract = new Result(196610, errMsg);
            createGuildMemberListener.onReceived(contract);
            return;
        }

        String guildId = forumCharacterParameter.getGuildId();
        if (TextUtils.isEmpty(guildId)) {
            String errMsg = "'guildId' is null or empty";
            Log.e(TAG, errMsg);

            Result contract = new Result(196610, errMsg);
            createGuildMemberListener.onReceived(contract);
            return;
        }

        // Status is only required to be non-empty here; the one-character limit used elsewhere is
        // not applied.
        String statusCd = forumCharacterParameter.getStatusCd();
        if (TextUtils.isEmpty(statusCd)) {
            String errMsg = "'statucCd' is null or empty";
            Log.e(TAG, errMsg);

            Result contract = new Result(196610, errMsg);
            createGuildMemberListener.onReceived(contract);
            return;
        }

        // Body keys use the shortened forms "charId" and "charName" rather than the parameter's
        // getter names.
        final String CHAR_ID = "charId";
        final String CHAR_NAME = "charName";
        final String GUILD_ID = "guildId";
        final String STATUS_CD = "statusCd";
        Map<String, String> param = new HashMap<>();
        param.put(CHAR_ID, characterId);
        param.put(CHAR_NAME, characterName);
        param.put(GUILD_ID, guildId);
        param.put(STATUS_CD, statusCd);

        // A count of 0 leaves "guildMemberCount" out entirely. A count of 5 is sent as the string
        // "5", since every body value is a String.
        if (memberCount > 0) {
            final String GUILD_MEMBER_COUNT = "guildMemberCount";
            param.put(GUILD_MEMBER_COUNT, String.valueOf(memberCount));
        }

        // 옵션 parameter
        String characterImgUrl = forumCharacterParameter.getCharacterImgUrl();
        // The four optional fields are added only when non-empty, with no length checks, unlike
        // createGameCharacter which limits the same fields.
        if (!TextUtils.isEmpty(characterImgUrl)) {
            final String CHAR_IMG_URL = "charImgUrl";
            param.put(CHAR_IMG_URL, characterImgUrl);
        }

        String serverId = forumCharacterParameter.getServerId();
        if (!TextUtils.isEmpty(serverId)) {
            final String SERVER_ID = "serverId";
            param.put(SERVER_ID, serverId);
        }

        String serverName = forumCharacterParameter.getServerName();
        if (!TextUtils.isEmpty(serverName)) {
            final String SERVER_NAME = "serverName";
            param.put(SERVER_NAME, serverName);
        }


        String charInfo = forumCharacterParameter.getCharacterInfo();
        if (!TextUtils.isEmpty(charInfo)) {
            final String CHAR_INFO = "charInfo";
            param.put(CHAR_INFO, charInfo);
        }

        String url = ConfigurationImpl.getInstance().getForumServerURL();
        // The guild ID goes to GuildNetwork both in the body under "guildId" and as a separate
        // argument. It is read again from the parameter, which gives the same value checked above.
        GuildNetwork.createGuildMember(url, forumCharacterParameter.getGuildId(), param, new HttpAsyncTask.HttpAsyncTaskListener() {
            @Override
            public void onReceive(Result result, String jsonResult) {
                Log.d(TAG, "result : " + jsonResult);

                // As in the other result-only methods, the listener gets the transport Result,
                // 65538, 196613 or the original success, and no data.
                if (!result.isSuccess()) {
                    createGuildMemberListener.onReceived(result);
                    return;
                }

                try {
                    JSONObject jsonObject = new JSONObject(jsonResult);

                    String resultCode = jsonObject.optString("resultCode");
                    if (!resultCode.equalsIgnoreCase(SUCCESS)) {
                        String resultMessage = jsonObject.optString("resultMessage");
                        Result retResult = new Result(65538, resultMessage);
                        createGuildMemberListener.onReceived(retResult);
                        return;
                    }

                    createGuildMemberListener.onReceived(result);

                } catch (JSONException e) {
                    e.printStackTrace();
                    Result retResult = new Result(196613, e.getMessage());
                    createGuildMemberListener.onReceived(retResult);
                }
            }
        });
    }

    /**
     * Removes a character from a guild. Guild ID and character ID are checked for emptiness and
     * length before memberCount, so with bad IDs and a negative count only the ID error is
     * reported. No body map is built; all values go to GuildNetwork as arguments.
     */
    public void withdrawGuildMember(String guildId, String characterId, int memberCount, final ForumGuild.WithdrawUserListener withdrawUserListener) {
        if (TextUtils.isEmpty(guildId)) {
            String errMsg = "'guildId' is null or empty";
            Log.e(TAG, errMsg);

            Result contract = new Result(196610, errMsg);
            withdrawUserListener.onReceived(contract);
            return;
        }

        int guildIdLength = guildId.length();
        if (guildIdLength > MAX_GUILD_ID_LENGTH) {
            String errMsg = "'guildID' is exceed " + MAX_GUILD_ID_LENGTH + ", size : " + guildIdLength;
            Log.e(TAG, errMsg);

            Result contract = new Result(196610, errMsg);
            withdrawUserListener.onReceived(contract);
            return;
        }

        if (TextUtils.isEmpty(characterId)) {
            String errMsg = "'characterId' is null or empty";
            Log.e(TAG, errMsg);

            Result contract = new Result(196610, errMsg);
            withdrawUserListener.onReceived(contract);
            return;
        }

        int characterIdLength = characterId.length();
        if (characterIdLength > MAX_CHARACTER_ID_LENGTH) {
            String errMsg = "'characterID' is exceed " + MAX_CHARACTER_ID_LENGTH + ", size : " + characterIdLength;
            Log.e(TAG, errMsg);

            Result contract = new Result(196610, errMsg);
            withdrawUserListener.onReceived(contract);
            return;
        }

        // Rejects only negative counts. Zero passes this check.
        if (memberCount < 0) {
            String errMsg = "guildMemberCount is Invalid number(ex. guildMemberCount > 0)" + memberCount;
            Log.e(TAG, errMsg);

            Result contract = new Result(196610, errMsg);
            withdrawUserListener.onReceived(contract);
            return;
        }

        String url = ConfigurationImpl.getInstance().getForumServerURL();
        // memberCount is passed as-is, including 0. The create and update methods, by contrast,
        // drop a zero count from their bodies.
        GuildNetwork.withdrawGuildMember(url, guildId, characterId, memberCount, new HttpAsyncTask.HttpAsyncTaskListener() {
            @Override
            public void onReceive(Result result, String jsonResult) {
                Log.d(TAG, "result : " + jsonResult);

                if (!result.isSuccess()) {
                    withdrawUserListener.onReceived(result);
                    return;
                }

                try {
                    JSONObject jsonObject = new JSONObject(jsonResult);

                    String resultCode = jsonObject.optString("resultCode");
                    if (!resultCode.equalsIgnoreCase(SUCCESS)) {
                        String resultMessage = jsonObject.optString("resultMessage");
                        Result retResult = new Result(65538, resultMessage);
                        withdrawUserListener.onReceived(retResult);
                        return;
                    }

                    withdrawUserListener.onReceived(result);

                } catch (JSONException e) {
                    e.printStackTrace();
                    Result retResult = new Result(196613, e.getMessage());
                    withdrawUserListener.onReceived(retResult);
                }
            }
        });
    }

    /**
     * Asks the server whether a guild with this ID exists. Every failure path reports false, so
     * false alone does not mean the guild is absent; the caller has to check the Result.
     */
    public void isGuild(String guildID, final ForumGuild.CheckGuildExistenceListener isGuildListener) {
        if (TextUtils.isEmpty(guildID)) {
            String errMsg = "'guildID' is null or empty";
            Log.e(TAG, errMsg);

            Result result = new Result(196610, errMsg);
            isGuildListener.onReceived(result, DEFAULT_IS_GUILD);
            return;
        }

        // guildID is known non-empty here. IDs up to 100 characters are accepted.
        int guildIDLength = guildID.length();
        if (guildIDLength > MAX_GUILD_ID_LENGTH) {
            String errMsg = "'guildID' is exceed " + MAX_GUILD_ID_LENGTH + ", size : " + guildIDLength;
            Log.e(TAG, errMsg);

            Result result = new Result(196610, errMsg);
            isGuildListener.onReceived(result, DEFAULT_IS_GUILD);
            return;
        }

        String url = ConfigurationImpl.getInstance().getForumServerURL();
        GuildNetwork.isGuild(url, guildID, new HttpAsyncTask.HttpAsyncTaskListener() {
            @Override
            public void onReceive(Result result, String jsonResult) {
                Log.d(TAG, "result : " + jsonResult);

                if (!result.isSuccess()) {
                    isGuildListener.onReceived(result, DEFAULT_IS_GUILD);
                    return;
                }

                try {
                    JSONObject jsonObject = new JSONObject(jsonResult);

                    String resultCode = jsonObject.optString("resultCode");
                    if (!resultCode.equalsIgnoreCase(SUCCESS)) {
                        String resultMessage = jsonObject.optString("resultMessage");
                        Result retResult = new Result(65538, resultMessage);
                        isGuildListener.onReceived(retResult, DEFAULT_IS_GUILD);
                        return;
                    }

                    // json parse
                    boolean isGuild = jsonObject.optBoolean("isGuild", DEFAULT_IS_GUILD);
                    isGuildListener.onReceived(result, isGuild);

                } catch (JSONException e) {
                    e.printStackTrace();

                    Result retResult = new Result(196613, e.getMessage());
                    isGuildListener.onReceived(retResult, DEFAULT_IS_GUILD);
                }
            }
        });
    }

    /**
     * Creates a guild owned by a character. The character ID, guild ID and guild name are required
     * and length-limited. The mark image URL, description and info are optional but still
     * length-limited. The member list is only checked for emptiness, and the member count must not
     * be negative.
     */
    public void createGuild(ForumGuildParameter forumGuildParameter, final ForumGuild.CreateGuildListener createGuildListener) {
        if (forumGuildParameter == null) {
            String errMsg = "'forumGuildParameter' is null";
            Log.e(TAG, errMsg);

            Result contract = new Result(196610, errMsg);
            createGuildListener.onReceived(contract);
            return;
        }

        String characterID = forumGuildParameter.getCharacterId();
        String guildID = forumGuildParameter.getGuildId();
        String guildName = forumGuildParameter.getGuildName();
        // The three required values are tested in one combined condition, so the error does not
        // say which of them was empty.
        if (TextUtils.isEmpty(characterID) || TextUtils.isEmpty(guildID) || TextUtils.isEmpty(guildName)) {
            String errMsg = "'forumGuildParameter.characterID' or 'forumGuildParameter.guildID' or 'forumGuildParameter.guildName' is null";
            Log.e(TAG, errMsg);

            Result contract = new Result(196610, errMsg);
            createGuildListener.onReceived(contract);
            return;
        }

        int characterIDLength = characterID.length();
        if (characterIDLength > MAX_CHARACTER_ID_LENGTH) {
            String errMsg = "'characterID' is exceed " + MAX_CHARACTER_ID_LENGTH + ", size : " + characterIDLength;
            Log.e(TAG, errMsg);

            Result contract = new Result(196610, errMsg);
            createGuildListener.onReceived(contract);
            return;
        }

        int guildIDLength = guildID.length();
        if (guildIDLength > MAX_GUILD_ID_LENGTH) {
            String errMsg = "'guildID' is exceed " + MAX_GUILD_ID_LENGTH + ", size : " + guildIDLength;
            Log.e(TAG, errMsg);

            Result contract = new Result(196610, errMsg);
            createGuildListener.onReceived(contract);
            return;
        }

        // For example, a 51-character name fails with "'guildName' is exceed 50, size : 51".
        int guildNameLength = guildName.length();
        if (guildNameLength > MAX_GUILD_NAME_LENGTH) {
            String errMsg = "'guildName' is exceed " + MAX_GUILD_NAME_LENGTH + ", size : " + guildNameLength;
            Log.e(TAG, errMsg);

            Result contract = new Result(196610, errMsg);
            createGuildListener.onReceived(contract);
            return;
        }

        String guildMarkImgUrl = forumGuildParameter.getGuildMarkImgUrl();
        // Unlike the required fields above, guildMarkImgUrl, guildDescription and guildInfo are
        // optional. A null value counts as length 0 here and, like an empty string, is later left
        // out of the request.
        int guildMarkImgUrlLength = guildMarkImgUrl == null ? 0 : guildMarkImgUrl.length();
        if (guildMarkImgUrlLength > MAX_GUILD_MARK_IMAGE_URL_LENGTH) {
            String errMsg = "'guildMarkImgUrl' is exceed " + MAX_GUILD_MARK_IMAGE_URL_LENGTH + ", size : " + guildMarkImgUrlLength;
            Log.e(TAG, errMsg);

            Result contract = new Result(196610, errMsg);
            createGuildListener.onReceived(contract);
            return;
        }

        // Like the mark image URL above, a null description counts as length 0, passes, and is
        // later left out of the body.
        String guildDescription = forumGuildParameter.getGuildDescription();
        int guildDescriptionLength = guildDescription == null ? 0 : guildDescription.length();
        if (guildDescriptionLength > MAX_GUILD_DESCRIPTION_LENGTH) {
            String errMsg = "'guildDescription' is exceed " + MAX_GUILD_DESCRIPTION_LENGTH + ", size : " + guildDescriptionLength;
            Log.e(TAG, errMsg);

            Result contract = new Result(196610, errMsg);
            createGuildListener.onReceived(contract);
            return;
        }

        String guildInfo = forumGuildParameter.getGuildInfo();
        int guildInfoLength = guildInfo == null ? 0 : guildInfo.length();
        if (guildInfoLength > MAX_GUILD_INFO_LENGTH) {
            String errMsg = "'guildInfo' is exceed " + MAX_GUILD_INFO_LENGTH + ", size : " + guildInfoLength;
            Log.e(TAG, errMsg);

            Result contract = new Result(196610, errMsg);
            createGuildListener.onReceived(contract);
            return;
        }

        // guildMembers has no length limit. It is sent only when non-empty.
        String guildMembers = forumGuildParameter.getGuildMembers();

        // Checked after every string field, so a negative count is reported only when all the
        // strings are valid.
        int guildMemberCount = forumGuildParameter.getGuildMemberCount();
        if (guildMemberCount < 0) {
            String errMsg = "guildMemberCount is Invalid number(ex. guildMemberCount > 0)" + guildMemberCount;
            Log.e(TAG, errMsg);

            Result contract = new Result(196610, errMsg);
            createGuildListener.onReceived(contract);
            return;
        }

        Map<String, String> bodyParam = new HashMap<>();

        // The session region is always attached here when non-empty, whatever the community type.
        // isNews adds it only for the official type.
        String region = com.zalvovan.core.SessionImpl.getInstance().getRegion();
        if (!TextUtils.isEmpty(region)) {
            bodyParam.put("region", region);
        }

        // Sends the device's default locale in Locale.toString() form, for example "en_US" for
        // English in the United States.
        bodyParam.put("languageCd", Locale.getDefault().toString());
        bodyParam.put("charId", characterID);
        bodyParam.put("guildId", guildID);
        bodyParam.put("guildName", guildName);


        // A zero count is not sent. A positive count goes out as its decimal string.
        if (guildMemberCount > 0) {
            bodyParam.put("guildMemberCount", String.valueOf(guildMemberCount));
        }

        if (!TextUtils.isEmpty(guildMarkImgUrl)) {
            bodyParam.put("guildMarkImgUrl", guildMarkImgUrl);
        }
        if (!TextUtils.isEmpty(guildDescription)) {
            bodyParam.put("guildDescription", guildDescription);
        }
        if (!TextUtils.isEmpty(guildInfo)) {
            bodyParam.put("guildInfo", guildInfo);
        }
        if (!TextUtils.isEmpty(guildMembers)) {
            bodyParam.put("guildMembers", guildMembers);
        }

        String url = ConfigurationImpl.getInstance().getForumServerURL();
        // Everything goes in the body, including guildId. No separate path argument is passed.
        GuildNetwork.createGuild(url, bodyParam, new HttpAsyncTask.HttpAsyncTaskListener() {
            @Override
            public void onReceive(Result result, String jsonResult) {
                Log.d(TAG, "result : " + jsonResult);

                if (!result.isSuccess()) {
                    createGuildListener.onReceived(result);
                    return;
                }

                try {
                    JSONObject jsonObject = new JSONObject(jsonResult);

                    String resultCode = jsonObject.optString("resultCode");
                    if (!resultCode.equalsIgnoreCase(SUCCESS)) {
                        String resultMessage = jsonObject.optString("resultMessage");
                        Result contract = new Result(65538, resultMessage);
                        createGuildListener.onReceived(contract);
                        return;
                    }

                    // No field is read from the reply; success depends only on resultCode.
                    createGuildListener.onReceived(result);

                } catch (JSONException e) {
                    e.printStackTrace();

                    Result contract = new Result(196613, e.getMessage());
                    createGuildListener.onReceived(contract);
                }
            }
        });
    }

    /**
     * Changes a guild's settings. Unlike createGuild, the member count is checked first, before
     * the IDs. The character ID and guild ID are required, and every other field is optional,
     * checked and sent only when non-empty.
     */
    public void updateGuild(ForumGuildParameter forumGuildParameter, final ForumGuild.UpdateGuildInfoListener updateGuildInfoListener) {
        if (forumGuildParameter == null) {
            String errMsg = "'forumGuildParameter' is null";
            Log.e(TAG, errMsg);

            Result contract = new Result(196610, errMsg);
            updateGuildInfoListener.onReceived(contract);
            return;
        }

        int guildMemberCount = forumGuildParameter.getGuildMemberCount();
        if (guildMemberCount < 0) {
            String errMsg = "guildMemberCount is Invalid number(ex. guildMemberCount > 0)" + guildMemberCount;
            Log.e(TAG, errMsg);

            Result contract = new Result(196610, errMsg);
            updateGuildInfoListener.onReceived(contract);
            return;
        }

        String characterID = forumGuildParameter.getCharacterId();
        String guildID = forumGuildParameter.getGuildId();

        // Both IDs are tested together, so a failure message names both fields.
        if (TextUtils.isEmpty(characterID) || TextUtils.isEmpty(guildID)) {
            String errMsg = "'forumGuildParameter.characterID' or 'forumGuildParameter.guildID' is null";
            Log.e(TAG, errMsg);

            Result contract = new Result(196610, errMsg);
            updateGuildInfoListener.onReceived(contract);
            return;
        }

        int characterIDLength = characterID.length();
        if (characterIDLength > MAX_CHARACTER_ID_LENGTH) {
            String errMsg = "'characterID' is exceed " + MAX_CHARACTER_ID_LENGTH + ", size : " + characterIDLength;
            Log.e(TAG, errMsg);

            Result contract = new Result(196610, errMsg);
            updateGuildInfoListener.onReceived(contract);
            return;
        }

        int guildIDLength = guildID.length();
        if (guildIDLength > MAX_GUILD_ID_LENGTH) {
            String errMsg = "'guildID' is exceed " + MAX_GUILD_ID_LENGTH + ", size : " + guildIDLength;
            Log.e(TAG, errMsg);

            Result contract = new Result(196610, errMsg);
            updateGuildInfoListener.onReceived(contract);
            return;
        }

        // An empty or null name skips the limit check and is not sent, so the name cannot be
        // cleared through this call.
        String guildName = forumGuildParameter.getGuildName();
        if (!TextUtils.isEmpty(guildName)) {
            int guildNameLength = guildName.length();
            if (guildNameLength > MAX_GUILD_NAME_LENGTH) {
                String errMsg = "'guildName' is exceed " + MAX_GUILD_NAME_LENGTH + ", size : " + guildNameLength;
                Log.e(TAG, errMsg);

                Result contract = new Result(196610, errMsg);
                updateGuildInfoListener.onReceived(contract);
                return;
            }
        }

        String guildMarkImgUrl = forumGuildParameter.getGuildMarkImgUrl();
        if (!TextUtils.isEmpty(guildMarkImgUrl)) {
            int guildMarkImgUrlLength = guildMarkImgUrl.length();
            if (guildMarkImgUrlLength > MAX_GUILD_MARK_IMAGE_URL_LENGTH) {
                String errMsg = "'guildMarkImgUrl' is exceed " + MAX_GUILD_MARK_IMAGE_URL_LENGTH + ", size : " + guildMarkImgUrlLength;
                Log.e(TAG, errMsg);

                Result contract = new Result(196610, errMsg);
                updateGuildInfoListener.onReceived(contract);
                return;
            }
        }


        String guildDescription = forumGuildParameter.getGuildDescription();
        if (!TextUtils.isEmpty(guildDescription)) {
            int guildDescriptionLength = guildDescription.length();
            if (guildDescriptionLength > MAX_GUILD_DESCRIPTION_LENGTH) {
                String errMsg = "'guildDescription' is exceed " + MAX_GUILD_DESCRIPTION_LENGTH + ", size : " + guildDescriptionLength;
                Log.e(TAG, errMsg);

                Result contract = new Result(196610, errMsg);
                updateGuildInfoListener.onReceived(contract);
                return;
            }
        }

        String guildInfo = forumGuildParameter.getGuildInfo();
        if (!TextUtils.isEmpty(guildInfo)) {
            int guildInfoLength = guildInfo.length();
            if (guildInfoLength > MAX_GUILD_INFO_LENGTH) {
                String errMsg = "'guildInfo' is exceed " + MAX_GUILD_INFO_LENGTH + ", size : " + guildInfoLength;
                Log.e(TAG, errMsg);

                Result contract = new Result(196610, errMsg);
                updateGuildInfoListener.onReceived(contract);
                return;
            }
        }

        // The manager's character ID has a 50-character limit, lower than the 100 allowed for the
        // acting character's ID above.
        String managerCharacterID = forumGuildParameter.getManagerCharacterId();
        if (!TextUtils.isEmpty(managerCharacterID)) {
            int managerCharacterIdLength = managerCharacterID.length();
            if (managerCharacterIdLength > MAX_MANAGER_CHARACTER_ID_LENGTH) {
                String errMsg = "'managerCharacterID' is exceed " + MAX_MANAGER_CHARACTER_ID_LENGTH + ", size : " + managerCharacterIdLength;
                Log.e(TAG, errMsg);

                Result contract = new Result(196610, errMsg);
                updateGuildInfoListener.onReceived(contract);
                return;
            }
        }


        // charId is always sent. The guild ID goes to GuildNetwork separately and is not in the
        // body.
        Map<String, String> bodyParam = new HashMap<>();
        bodyParam.put("charId", characterID);
        if (!TextUtils.isEmpty(guildName)) {
            bodyParam.put("guildName", guildName);
        }
        if (!TextUtils.isEmpty(guildMarkImgUrl)) {
            bodyParam.put("guildMarkImgUrl", guildMarkImgUrl);
        }
        if (!TextUtils.isEmpty(guildDescription)) {
            bodyParam.put("guildDescription", guildDescription);
        }
        if (!TextUtils.isEmpty(guildInfo)) {
            bodyParam.put("guildInfo", guildInfo);
        }
        // Sent under "managerCharId", a shortened key that differs from the parameter's getter
        // name.
        if (!TextUtils.isEmpty(managerCharacterID)) {
            bodyParam.put("managerCharId", managerCharacterID);
        }
        // Zero leaves the count out of the update. Negative values have already been rejected at
        // the top of the method.
        if (guildMemberCount > 0) {
            bodyParam.put("guildMemberCount", String.valueOf(guildMemberCount));
        }

        String url = ConfigurationImpl.getInstance().getForumServerURL();
        GuildNetwork.updateGuild(url, guildID, bodyParam, new HttpAsyncTask.HttpAsyncTaskListener() {
            @Override
            public void onReceive(Result result, String jsonResult) {
                Log.d(TAG, "result : " + jsonResult);

                if (!result.isSuccess()) {
                    updateGuildInfoListener.onReceived(result);
                    return;
                }

                try {
                    JSONObject jsonObject = new JSONObject(jsonResult);

                    String resultCode = jsonObject.optString("resultCode");
                    if (!resultCode.equalsIgnoreCase(SUCCESS)) {
                        String resultMessage = jsonObject.optString("resultMessage");
                        Result retResult = new Result(65538, resultMessage);
                        updateGuildInfoListener.onReceived(retResult);
                        return;
                    }

                    updateGuildInfoListener.onReceived(result);

                } catch (JSONException e) {
                    e.printStackTrace();

                    Result retResult = new Result(196613, e.getMessage());
                    updateGuildInfoListener.onReceived(retResult);
                }
            }
        });
    }

    /**
     * Closes a guild on behalf of a character. Both IDs must be non-empty and within 100
     * characters, and they are checked in order: guild ID emptiness, guild ID length, character ID
     * emptiness, character ID length.
     */
    public void closeGuild(String guildId, String characterId, final ForumGuild.CloseGuildListener closeGuildListener) {
        if (TextUtils.isEmpty(guildId)) {
            String errMsg = "'guildId' is null or empty";
            Log.e(TAG, errMsg);

            Result contract = new Result(196610, errMsg);
            closeGuildListener.onReceived(contract);
            return;
        }

        int guildIdLength = guildId.length();
        if (guildIdLength > MAX_GUILD_ID_LENGTH) {
            String errMsg = "'guildID' is exceed " + MAX_GUILD_ID_LENGTH + ", size : " + guildIdLength;
            Log.e(TAG, errMsg);

            Result contract = new Result(196610, errMsg);
            closeGuildListener.onReceived(contract);
            return;
        }

        if (TextUtils.isEmpty(characterId)) {
            String errMsg = "'characterId' is null or empty";
            Log.e(TAG, errMsg);

            Result contract = new Result(196610, errMsg);
            closeGuildListener.onReceived(contract);
            return;
        }

        int characterIdLength = characterId.length();
        if (characterIdLength > MAX_CHARACTER_ID_LENGTH) {
            String errMsg = "'characterId' is exceed " + MAX_CHARACTER_ID_LENGTH + ", size : " + characterIdLength;
            Log.e(TAG, errMsg);

            Result contract = new Result(196610, errMsg);
            closeGuildListener.onReceived(contract);
            return;
        }


        final String CHAR_ID = "charId";
        Map<String, String> bodyParam = new HashMap<>();
        bodyParam.put(CHAR_ID, characterId);

        String url = ConfigurationImpl.getInstance().getForumServerURL();
        // Both IDs are passed to GuildNetwork as separate arguments.
        GuildNetwork.closeGuild(url, guildId, characterId, new HttpAsyncTask.HttpAsyncTaskListener() {
            @Override
            public void onReceive(Result result, String jsonResult) {
                Log.d(TAG, "result : " + jsonResult);

                // As elsewhere, the listener gets a single Result and no data.
                if (!result.isSuccess()) {
                    closeGuildListener.onReceived(result);
                    return;
                }

                try {
                    JSONObject jsonObject = new JSONObject(jsonResult);

                    String resultCode = jsonObject.optString("resultCode");
                    if (!resultCode.equalsIgnoreCase(SUCCESS)) {
                        String resultMessage = jsonObject.optString("resultMessage");
                        Result retResult = new Result(65538, resultMessage);
                        closeGuildListener.onReceived(retResult);
                        return;
                    }

                    closeGuildListener.onReceived(result);

                } catch (JSONException e) {
                    e.printStackTrace();

                    Result retResult = new Result(196613, e.getMessage());
                    closeGuildListener.onReceived(retResult);
                }
            }
        });
    }

    /**
     * Registers a game character. ID, name and status are required, and the status must be one
     * character. The image URL, server ID, server name, info and guild ID are optional, and each
     * is limit-checked only when non-empty.
     */
    public void createGameCharacter(ForumCharacterParameter forumCharacterParameter, final ForumGuild.CreateGameCharacterListener createGameCharacterListener) {
        if (forumCharacterParameter == null) {
            String errMsg = "'forumCharacterParameter' is null or empty";
            Log.e(TAG, errMsg);

            Result contract = new Result(196610, errMsg);
            createGameCharacterListener.onReceived(contract);
            return;
        }

        String characterID = forumCharacterParameter.getCharacterId();
        String characterName = forumCharacterParameter.getCharacterName();
        // The guild ID is read here along with the required fields but is not part of the required
        // check. It is validated and sent only when non-empty.
        String guildID = forumCharacterParameter.getGuildId();
        String statusCode = forumCharacterParameter.getStatusCd();
        if (TextUtils.isEmpty(characterID) || TextUtils.isEmpty(characterName) || TextUtils.isEmpty(statusCode)) {
            String errMsg = "'forumGuildParameter.characterID' or 'forumGuildParameter.characterName' or 'forumGuildParameter.statusCd' is null or empty";
            Log.e(TAG, errMsg);

            Result contract = new Result(196610, errMsg);
            createGameCharacterListener.onReceived(contract);
            return;
        }

        int characterIDLength = characterID.length();
        if (characterIDLength > MAX_CHARACTER_ID_LENGTH) {
            String errMsg = "'characterID' is exceed " + MAX_CHARACTER_ID_LENGTH + ", size : " + characterIDLength;
            Log.e(TAG, errMsg);

            Result contract = new Result(196610, errMsg);
            createGameCharacterListener.onReceived(contract);
            return;
        }

        // The name limit is 50, half the 100 allowed for the ID.
        int characterNameLength = characterName.length();
        if (characterNameLength > MAX_CHARACTER_NAME_LENGTH) {
            String errMsg = "'characterName' is exceed " + MAX_CHARACTER_NAME_LENGTH + ", size : " + characterNameLength;
            Log.e(TAG, errMsg);

            Result contract = new Result(196610, errMsg);
            createGameCharacterListener.onReceived(contract);
            return;
        }

        // For example, a status of "1" passes and "10" fails with size 2.
        int statusCodeLength = statusCode.length();
        if (statusCodeLength > MAX_STATUS_CODE_LENGTH) {
            String errMsg = "'statusCd' is exceed " + MAX_STATUS_CODE_LENGTH + ", size : " + statusCodeLength;
            Log.e(TAG, errMsg);

            Result contract = new Result(196610, errMsg);
            createGameCharacterListener.onReceived(contract);
            return;
        }

        String characterImageUrl = forumCharacterParameter.getCharacterImgUrl();
        if (!TextUtils.isEmpty(characterImageUrl)) {
            int characterImageUrlLength = characterImageUrl.length();
            if (characterImageUrlLength > MAX_CHARACTER_IMAGE_URL_LENGTH) {
                String errMsg = "'characterImageUrl' is exceed " + MAX_CHARACTER_IMAGE_URL_LENGTH + ", size : " + characterImageUrlLength;
                Log.e(TAG, errMsg);

                Result contract = new Result(196610, errMsg);
                createGameCharacterListener.onReceived(contract);
                return;
            }
        }

        String serverID = forumCharacterParameter.getServerId();
        if (!TextUtils.isEmpty(serverID)) {
            int serverIDLength = serverID.length();
            if (serverIDLength > MAX_SERVER_ID_LENGTH) {
                String errMsg = "'serverID' is exceed " + MAX_SERVER_ID_LENGTH + ", size : " + serverIDLength;
                Log.e(TAG, errMsg);

                Result contract = new Result(196610, errMsg);
                createGameCharacterListener.onReceived(contract);
                return;
            }
        }

        String serverName = forumCharacterParameter.getServerName();
        if (!TextUtils.isEmpty(serverName)) {
            int serverNameLength = serverName.length();
            if (serverNameLength > MAX_SERVER_NAME_LENGTH) {
                String errMsg = "'serverName' is exceed " + MAX_SERVER_NAME_LENGTH + ", size : " + serverNameLength;
                Log.e(TAG, errMsg);

                Result contract = new Result(196610, errMsg);
                createGameCharacterListener.onReceived(contract);
                return;
            }
        }

        String characterInfo = forumCharacterParameter.getCharacterInfo();
        if (!TextUtils.isEmpty(characterInfo)) {
            int characterInfoLength = characterInfo.length();
            if (characterInfoLength > MAX_CHARACTER_INFO_LENGTH) {
                String errMsg = "'characterInfo' is exceed " + MAX_CHARACTER_INFO_LENGTH + ", size : " + characterInfoLength;
                Log.e(TAG, errMsg);

                Result contract = new Result(196610, errMsg);
                createGameCharacterListener.onReceived(contract);
                return;
            }
        }

        // A character may be created without a guild. A guild ID over 100 characters is still
        // rejected.
        if (!TextUtils.isEmpty(guildID)) {
            int guildIdLength = guildID.length();
            if (guildIdLength > MAX_GUILD_ID_LENGTH) {
                String errMsg = "'guildID' is exceed " + MAX_GUILD_ID_LENGTH + ", size : " + guildIdLength;
                Log.e(TAG, errMsg);

                Result contract = new Result(196610, errMsg);
                createGameCharacterListener.onReceived(contract);
                return;
            }
        }

        // The three required values are always sent. Each optional one is added only when
        // non-empty.
        Map<String, String> bodyParam = new HashMap<>();
        bodyParam.put("charId", characterID);
        bodyParam.put("charName", characterName);
        bodyParam.put("statusCd", statusCode);
        if (!TextUtils.isEmpty(characterImageUrl)) {
            bodyParam.put("charImgUrl", characterImageUrl);
        }
        if (!TextUtils.isEmpty(serverID)) {
            bodyParam.put("serverId", serverID);
        }
        if (!TextUtils.isEmpty(serverName)) {
            bodyParam.put("serverName", serverName);
        }
        if (!TextUtils.isEmpty(characterInfo)) {
            bodyParam.put("charInfo", characterInfo);
        }
        if (!TextUtils.isEmpty(guildID)) {
            bodyParam.put("guildId", guildID);
        }

        String url = ConfigurationImpl.getInstance().getForumServerURL();
        // Every value, including charId, travels in the body. No path argument is passed.
        GuildNetwork.createGameCharacter(url, bodyParam, new HttpAsyncTask.HttpAsyncTaskListener() {
            @Override
            public void onReceive(Result result, String jsonResult) {
                Log.d(TAG, "result : " + jsonResult);

                if (!result.isSuccess()) {
                    createGameCharacterListener.onReceived(result);
                    return;
                }

                try {
                    JSONObject jsonObject = new JSONObject(jsonResult);

                    String resultCode = jsonObject.optString("resultCode");
                    if (!resultCode.equalsIgnoreCase(SUCCESS)) {
                        String resultMessage = jsonObject.optString("resultMessage");
                        Result retResult = new Result(65538, resultMessage);
                        createGameCharacterListener.onReceived(retResult);
                        return;
                    }

                    createGameCharacterListener.onReceived(result);

                } catch (JSONException e) {
                    e.printStackTrace();

                    Result retResult = new Result(196613, e.getMessage());
                    createGameCharacterListener.onReceived(retResult);
                }
            }
        });
    }

    /**
     * Changes a game character's fields. Only the character ID is required; it goes to
     * GuildNetwork as a separate argument and not in the body. Each other field is limit-checked
     * and sent only when non-empty, so if all are empty a request with an empty body is still
     * sent.
     */
    public void updateGameCharacter(ForumCharacterParameter forumCharacterParameter, final ForumGuild.UpdateGameCharacterListener updateGameCharacterListener) {
        if (forumCharacterParameter == null) {
            String errMsg = "'forumCharacterParameter' is null or empty";
            Log.e(TAG, errMsg);

            Result contract = new Result(196610, errMsg);
            updateGameCharacterListener.onReceived(contract);
            return;
        }

        String characterID = forumCharacterParameter.getCharacterId();
        if (TextUtils.isEmpty(characterID)) {
            String errMsg = "'forumGuildParameter.characterID' is null or empty";
            Log.e(TAG, errMsg);

            Result contract = new Result(196610, errMsg);
            updateGameCharacterListener.onReceived(contract);
            return;
        }

        int characterIDLength = characterID.length();
        if (characterIDLength > MAX_CHARACTER_ID_LENGTH) {
            String errMsg = "'characterID' is exceed " + MAX_CHARACTER_ID_LENGTH + ", size : " + characterIDLength;
            Log.e(TAG, errMsg);

            Result contract = new Result(196610, errMsg);
            updateGameCharacterListener.onReceived(contract);
            return;
        }

        String characterName = forumCharacterParameter.getCharacterName();
        if (!TextUtils.isEmpty(characterName)) {
            int characterNameLength = characterName.length();
            if (characterNameLength > MAX_CHARACTER_NAME_LENGTH) {
                String errMsg = "'characterName' is exceed " + MAX_CHARACTER_NAME_LENGTH + ", size : " + characterNameLength;
                Log.e(TAG, errMsg);

                Result contract = new Result(196610, errMsg);
                updateGameCharacterListener.onReceived(contract);
                return;
            }
        }

        // Unlike createGameCharacter, the status is optional here, but when present it must still
        // be a single character.
        String statusCode = forumCharacterParameter.getStatusCd();
        if (!TextUtils.isEmpty(statusCode)) {
            int statusCodeLength = statusCode.length();
            if (statusCodeLength > MAX_STATUS_CODE_LENGTH) {
                String errMsg = "'statusCd' is exceed " + MAX_STATUS_CODE_LENGTH + ", size : " + statusCodeLength;
                Log.e(TAG, errMsg);

                Result contract = new Result(196610, errMsg);
                updateGameCharacterListener.onReceived(contract);
                return;
            }
        }

        String characterImageUrl = forumCharacterParameter.getCharacterImgUrl();
        if (!TextUtils.isEmpty(characterImageUrl)) {
            int characterImageUrlLength = characterImageUrl.length();
            if (characterImageUrlLength > MAX_CHARACTER_IMAGE_URL_LENGTH) {
                String errMsg = "'characterImageUrl' is exceed " + MAX_CHARACTER_IMAGE_URL_LENGTH + ", size : " + characterImageUrlLength;
                Log.e(TAG, errMsg);

                Result contract = new Result(196610, errMsg);
                updateGameCharacterListener.onReceived(contract);
                return;
            }
        }

        String serverID = forumCharacterParameter.getServerId();
        if (!TextUtils.isEmpty(serverID)) {
            int serverIDLength = serverID.length();
            if (serverIDLength > MAX_SERVER_ID_LENGTH) {
                String errMsg = "'serverID' is exceed " + MAX_SERVER_ID_LENGTH + ", size : " + serverIDLength;
                Log.e(TAG, errMsg);

                Result contract = new Result(196610, errMsg);
                updateGameCharacterListener.onReceived(contract);
                return;
            }
        }

        String serverName = forumCharacterParameter.getServerName();
        if (!TextUtils.isEmpty(serverName)) {
            int serverNameLength = serverName.length();
            if (serverNameLength > MAX_SERVER_NAME_LENGTH) {
                String errMsg = "'serverName' is exceed " + MAX_SERVER_NAME_LENGTH + ", size : " + serverNameLength;
                Log.e(TAG, errMsg);

                Result contract = new Result(196610, errMsg);
                updateGameCharacterListener.onReceived(contract);
                return;
            }
        }

        String characterInfo = forumCharacterParameter.getCharacterInfo();
        if (!TextUtils.isEmpty(characterInfo)) {
            int characterInfoLength = characterInfo.length();
            if (characterInfoLength > MAX_CHARACTER_INFO_LENGTH) {
                String errMsg = "'characterInfo' is exceed " + MAX_CHARACTER_INFO_LENGTH + ", size : " + characterInfoLength;
                Log.e(TAG, errMsg);

                Result contract = new Result(196610, errMsg);
                updateGameCharacterListener.onReceived(contract);
                return;
            }
        }

        String guildID = forumCharacterParameter.getGuildId();
        if (!TextUtils.isEmpty(guildID)) {
            int guildIDLength = guildID.length();
            if (guildIDLength > MAX_GUILD_ID_LENGTH) {
                String errMsg = "'guildID' is exceed " + MAX_GUILD_ID_LENGTH + ", size : " + guildIDLength;
                Log.e(TAG, errMsg);

                Result contract = new Result(196610, errMsg);
                updateGameCharacterListener.onReceived(contract);
                return;
            }
        }

        // An empty value leaves that field out, so this call cannot set a field to an empty
        // string.
        Map<String, String> bodyParam = new HashMap<>();
        if (!TextUtils.isEmpty(characterName)) {
            bodyParam.put("charName", characterName);
        }
        if (!TextUtils.isEmpty(characterImageUrl)) {
            bodyParam.put("charImgUrl", characterImageUrl);
        }
        if (!TextUtils.isEmpty(statusCode)) {
            bodyParam.put("statusCd", statusCode);
        }
        if (!TextUtils.isEmpty(serverID)) {
            bodyParam.put("serverId", serverID);
        }
        if (!TextUtils.isEmpty(serverName)) {
            bodyParam.put("serverName", serverName);
        }
        if (!TextUtils.isEmpty(characterInfo)) {
            bodyParam.put("charInfo", characterInfo);
        }
        if (!TextUtils.isEmpty(guildID)) {
            bodyParam.put("guildId", guildID);
        }

        String url = ConfigurationImpl.getInstance().getForumServerURL();
        // The character ID identifies which character to update.
        GuildNetwork.updateGameCharacter(url, characterID, bodyParam, new HttpAsyncTask.HttpAsyncTaskListener() {
            @Override
            public void onReceive(Result result, String jsonResult) {
                Log.d(TAG, "result : " + jsonResult);

                if (!result.isSuccess()) {
                    updateGameCharacterListener.onReceived(result);
                    return;
                }

                try {
                    JSONObject jsonObject = new JSONObject(jsonResult);

                    String resultCode = jsonObject.optString("resultCode");
                    if (!resultCode.equalsIgnoreCase(SUCCESS)) {
                        String resultMessage = jsonObject.optString("resultMessage");
                        Result retResult = new Result(65538, resultMessage);
                        updateGameCharacterListener.onReceived(retResult);
                        return;
                    }

                    updateGameCharacterListener.onReceived(result);

                } catch (JSONException e) {
                    e.printStackTrace();
                    Result retResult = new Result(196613, e.getMessage());
                    updateGameCharacterListener.onReceived(retResult);
                }
            }
        });
    }

    /**
     * Deletes a game character by ID. The ID must be non-empty and at most 100 characters, and it
     * is the only value sent.
     */
    public void deleteGameCharacter(String characterID, final ForumGuild.DeleteGameCharacterListener deleteGameCharacterListener) {
        if (TextUtils.isEmpty(characterID)) {
            String errMsg = "'characterID' is null or empty";
            Log.e(TAG, errMsg);

            Result contract = new Result(196610, errMsg);
            deleteGameCharacterListener.onReceived(contract);
            return;
        }

        int characterIDLength = characterID.length();
        if (characterIDLength > MAX_CHARACTER_ID_LENGTH) {
            String errMsg = "'characterID' is exceed " + MAX_CHARACTER_ID_LENGTH + ", size : " + characterIDLength;
            Log.e(TAG, errMsg);

            Result contract = new Result(196610, errMsg);
            deleteGameCharacterListener.onReceived(contract);
            return;
        }


        String url = ConfigurationImpl.getInstance().getForumServerURL();
        // The ID is passed straight to GuildNetwork, with no body map.
        GuildNetwork.deleteGameCharacter(url, characterID, new HttpAsyncTask.HttpAsyncTaskListener() {
            @Override
            public void onReceive(Result result, String jsonResult) {
                Log.d(TAG, "result : " + jsonResult);

                // A transport failure is forwarded unchanged, without parsing the body.
                if (!result.isSuccess()) {
                    deleteGameCharacterListener.onReceived(result);
                    return;
                }

                try {
                    JSONObject jsonObject = new JSONObject(jsonResult);

                    String resultCode = jsonObject.optString("resultCode");
                    if (!resultCode.equalsIgnoreCase(SUCCESS)) {
                        String resultMessage = jsonObject.optString("resultMessage");
                        Result retResult = new Result(65538, resultMessage);
                        deleteGameCharacterListener.onReceived(retResult);
                        return;
                    }

                    deleteGameCharacterListener.onReceived(result);

                } catch (JSONException e) {
                    e.printStackTrace();

                    Result retResult = new Result(196613, e.getMessage());
                    deleteGameCharacterListener.onReceived(retResult);
                }
            }
        });
    }

    /**
     * Fetches one game character by ID. Every failure path, local or remote, hands the listener a
     * newly constructed ForumCharacterParameter, never null.
     */
    public void requestGameCharacter(String characterID, final ForumGuild.RequestGameCharacterListener listener) {
        if (TextUtils.isEmpty(characterID)) {
            String errMsg = "'characterID' is null or empty";
            Log.e(TAG, errMsg);

            Result contract = new Result(196610, errMsg);
            listener.onReceived(contract, new ForumCharacterParameter());
            return;
        }

        int characterIDLength = characterID.length();
        if (characterIDLength > MAX_CHARACTER_ID_LENGTH) {
            String errMsg = "'characterID' is exceed " + MAX_CHARACTER_ID_LENGTH + ", size : " + characterIDLength;
            Log.e(TAG, errMsg);

            Result contract = new Result(196610, errMsg);
            listener.onReceived(contract, new ForumCharacterParameter());
            return;
        }

        String url = ConfigurationImpl.getInstance().getForumServerURL();
        GuildNetwork.requestGameCharacter(url, characterID, new HttpAsyncTask.HttpAsyncTaskListener() {
            @Override
            public void onReceive(Result result, String jsonResult) {
                Log.d(TAG, "result : " + jsonResult);

                if (!result.isSuccess()) {
                    listener.onReceived(result, new ForumCharacterParameter());
                    return;
                }

                try {
                    JSONObject jsonObject = new JSONObject(jsonResult);

                    String resultCode = jsonObject.optString("resultCode");
                    if (!resultCode.equalsIgnoreCase(SUCCESS)) {
                        String resultMessage = jsonObject.optString("resultMessage");
                        Result retResult = new Result(65538, resultMessage);
                        listener.onReceived(retResult, new ForumCharacterParameter());
                        return;
                    }

                    // A successful resultCode without a "character" JSON object is reported with
                    // code 65538 and the message "character is null".
                    final String CHARACTER = "character";
                    JSONObject characterJSONObject = jsonObject.optJSONObject(CHARACTER);
                    if (characterJSONObject == null) {
                        String errMsg = CHARACTER + " is null";
                        Result retResult = new Result(65538, errMsg);
                        listener.onReceived(retResult, new ForumCharacterParameter());
                        return;
                    }

                    // json parse
                    long charSeq = characterJSONObject.optLong("charSeq", 0);
                    long playerSeq = characterJSONObject.optLong("playerSeq", 0);
                    String charId = characterJSONObject.optString("charId", "");
                    String charName = characterJSONObject.optString("charName", "");
                    String charImgUrl = characterJSONObject.optString("charImgUrl", "");
                    String serverId = characterJSONObject.optString("serverId", "");
                    String serverName = characterJSONObject.optString("serverName", "");
                    String charInfo = characterJSONObject.optString("charInfo", "");
                    String guildId = characterJSONObject.optString("guildId", "");
                    String statusCd = characterJSONObject.optString("statusCd", "");
                    long userSeq = characterJSONObject.optLong("userSeq", 0);
                    long memberSeq = characterJSONObject.optLong("memberSeq", 0);
                    boolean isStaff = characterJSONObject.optBoolean("staff", false);


                    // The returned object carries ID, name, image URL, server ID, server name,
                    // info, guild ID and status. Any of them missing from the reply comes through
                    // as "".
                    ForumCharacterParameter forumCharacterParameter = new ForumCharacterParameter();
                    forumCharacterParameter.setCharacterId(charId);
                    forumCharacterParameter.setCharacterName(charName);
                    forumCharacterParameter.setCharacterImgUrl(charImgUrl);
                    forumCharacterParameter.setServerId(serverId);
                    forumCharacterParameter.setServerName(serverName);
                    forumCharacterParameter.setCharacterInfo(charInfo);
                    forumCharacterParameter.setGuildId(guildId);
                    forumCharacterParameter.setStatusCd(statusCd);

                    // The original transport Result is reused for success, as in the other
                    // methods.
                    listener.onReceived(result, forumCharacterParameter);

                } catch (JSONException e) {
                    e.printStackTrace();

                    Result retResult = new Result(196613, e.getMessage());
                    listener.onReceived(retResult, new ForumCharacterParameter());
                }
            }
        });
    }

    /**
     * Fetches the ID of the official cafe. There is no input to check, so every outcome arrives
     * through the network callback. Failure paths report an empty string, not null.
     */
    public void officialCafeId(final ForumGuild.OfficialCafeIdListener officialCafeIdListener) {
        String url = ConfigurationImpl.getInstance().getForumServerURL();
        GuildNetwork.officialCafeId(url, new HttpAsyncTask.HttpAsyncTaskListener() {
            @Override
            public void onReceive(Result result, String jsonResult) {
                Log.d(TAG, "result : " + jsonResult);

                // A transport failure is forwarded with an empty cafe ID, and the body is not
                // parsed.
                if (!result.isSuccess()) {
                    officialCafeIdListener.onReceived(result, "");
                    return;
                }

                try {
                    JSONObject jsonObject = new JSONObject(jsonResult);

                    String resultCode = jsonObject.optString("resultCode");
                    if (!resultCode.equalsIgnoreCase(SUCCESS)) {
                        String resultMessage = jsonObject.optString("resultMessage");
                        Result retResult = new Result(65538, resultMessage);
                        officialCafeIdListener.onReceived(retResult, "");
                        return;
                    }

                    // A successful reply without "cafeId" still reports success, with an empty ID.
                    // Callers should check the value as well as the Result.
                    String cafeId = jsonObject.optString("cafeId", "");
                    officialCafeIdListener.onReceived(result, cafeId);

                } catch (JSONException e) {
                    e.printStackTrace();

                    // Parse failures use code 196613 with the exception message, and an empty cafe
                    // ID.
                    Result retResult = new Result(196613, e.getMessage());
                    officialCafeIdListener.onReceived(retResult, "");
                }
            }
        });
    }

}
