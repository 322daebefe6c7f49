/*
 * Carries one player's forum profile as plain fields, filled either with fixed defaults or from a
 * JSONObject, and turned back into a JSONObject or a debug string. Both constructors give the same
 * blank record: -1 for userSeq, playerSeq and memberSeq, "Y" for statusCd and empty strings for
 * every other field. Setters store whatever they are given, including null. toJSONObject leaves
 * out a null string field, so reading that JSON back through the JSONObject constructor puts the
 * default in its place.
 */
package com.zalvovan;

import org.json.JSONException;
import org.json.JSONObject;

public class ForumPlayerParameter {
    /**
     * Fields have package access, so other classes in com.zalvovan can read and write them
     * directly without going through the setters.
     */
    long userSeq;
    long playerSeq;
    String gameCode;
    String playerId;
    String playerName;
    String guildId;
    String languageCd;
    String statusCd;
    String playerInfo;
    long memberSeq;
    String playerImgUrl;
    String serverId;
    String serverName;
    String memberLevelCd;
    /**
     * Kept as one string; nothing here parses it, and toJSONObject writes it back as a string
     * value.
     */
    String characterList;

    /**
     * Produces the same values as the null branch of the JSONObject constructor; a change to any
     * default has to be made in all three places to keep the records alike.
     */
    public ForumPlayerParameter() {
        this.userSeq = -1L;
        this.playerSeq = -1L;
        this.gameCode = "";
        this.playerId = "";
        this.playerName = "";
        this.guildId = "";
        this.languageCd = "";
        // The only string default that is not empty; the JSONObject constructor uses the same "Y"
        // both for a missing key and for a null object.
        this.statusCd = "Y";
        this.playerInfo = "";
        this.memberSeq = -1L;
        this.playerImgUrl = "";
        this.serverId = "";
        this.serverName = "";
        this.memberLevelCd = "";
        this.characterList = "";
    }

    /**
     * Each key is read with an opt call, so a missing key gives that field's default instead of
     * throwing. For example {"userSeq":7,"playerId":"p1"} yields userSeq 7, playerSeq -1, playerId
     * "p1", statusCd "Y" and empty strings elsewhere.
     */
    public ForumPlayerParameter(JSONObject jsonObj) {
        if (jsonObj != null) {
            // optLong falls back to -1 when the key is absent or its value cannot be read as a
            // number.
            this.userSeq = jsonObj.optLong("userSeq", -1L);
            this.playerSeq = jsonObj.optLong("playerSeq", -1L);
            this.gameCode = jsonObj.optString("gameCode", "");
            this.playerId = jsonObj.optString("playerId", "");
            this.playerName = jsonObj.optString("playerName", "");
            this.guildId = jsonObj.optString("guildId", "");
            this.languageCd = jsonObj.optString("languageCd", "");
            this.statusCd = jsonObj.optString("statusCd", "Y");
            this.playerInfo = jsonObj.optString("playerInfo", "");
            this.memberSeq = jsonObj.optLong("memberSeq", -1L);
            this.playerImgUrl = jsonObj.optString("playerImgUrl", "");
            this.serverId = jsonObj.optString("serverId", "");
            this.serverName = jsonObj.optString("serverName", "");
            this.memberLevelCd = jsonObj.optString("memberLevelCd", "");
            this.characterList = jsonObj.optString("characterList", "");
        } else {
            this.userSeq = -1L;
            this.playerSeq = -1L;
            this.gameCode = "";
            this.playerId = "";
            this.playerName = "";
            this.guildId = "";
            this.languageCd = "";
            this.statusCd = "Y";
            this.playerInfo = "";
            this.memberSeq = -1L;
            this.playerImgUrl = "";
            this.serverId = "";
            this.serverName = "";
            this.memberLevelCd = "";
            this.characterList = "";
        }
    }

    public String getCharacterList() {
        return this.characterList;
    }

    /**
     * Stores the value as given, with no check; null is allowed and is then left out by
     * toJSONObject.
     */
    public void setCharacterList(String characterList) {
        this.characterList = characterList;
    }

    public long getUserSeq() {
        return this.userSeq;
    }

    public void setUserSeq(long userSeq) {
        this.userSeq = userSeq;
    }

    public long getPlayerSeq() {
        return this.playerSeq;
    }

    public void setPlayerSeq(long playerSeq) {
        this.playerSeq = playerSeq;
    }

    public String getGameCode() {
        return this.gameCode;
    }

    public void setGameCode(String gameCode) {
        this.gameCode = gameCode;
    }

    public String getPlayerId() {
        return this.playerId;
    }

    public void setPlayerId(String playerId) {
        this.playerId = playerId;
    }

    public String getPlayerName() {
        return this.playerName;
    }

    public void setPlayerName(String playerName) {
        this.playerName = playerName;
    }

    public String getGuildId() {
        return this.guildId;
    }

    public void setGuildId(String guildId) {
        this.guildId = guildId;
    }

    public String getLanguageCd() {
        return this.languageCd;
    }

    public void setLanguageCd(String languageCd) {
        this.languageCd = languageCd;
    }

    public String getStatusCd() {
        return this.statusCd;
    }

    public void setStatusCd(String statusCd) {
        this.statusCd = statusCd;
    }

    public String getPlayerInfo() {
        return this.playerInfo;
    }

    public void setPlayerInfo(String playerInfo) {
        this.playerInfo = playerInfo;
    }

    public long getMemberSeq() {
        return this.memberSeq;
    }

    public void setMemberSeq(long memberSeq) {
        this.memberSeq = memberSeq;
    }

    public String getPlayerImgUrl() {
        return this.playerImgUrl;
    }

    public void setPlayerImgUrl(String playerImgUrl) {
        this.playerImgUrl = playerImgUrl;
    }

    public String getServerId() {
        return this.serverId;
    }

    public void setServerId(String serverId) {
        this.serverId = serverId;
    }

    public String getServerName() {
        return this.serverName;
    }

    public void setServerName(String serverName) {
        this.serverName = serverName;
    }

    public String getMemberLevelCd() {
        return this.memberLevelCd;
    }

    public void setMemberLevelCd(String memberLevelCd) {
        this.memberLevelCd = memberLevelCd;
    }

    /**
     * Prints every field; string values are wrapped in single quotes and a null one shows as
     * 'null'.
     */
    public String toString() {
        return "ForumPlayerParameter{userSeq=" + this.userSeq + ", playerSeq=" + this.playerSeq + ", gameCode='" + this.gameCode + '\'' + ", playerId='" + this.playerId + '\'' + ", playerName='" + this.playerName + '\'' + ", guildId='" + this.guildId + '\'' + ", languageCd='" + this.languageCd + '\'' + ", statusCd='" + this.statusCd + '\'' + ", playerInfo='" + this.playerInfo + '\'' + ", memberSeq=" + this.memberSeq + ", playerImgUrl='" + this.playerImgUrl + '\'' + ", serverId='" + this.serverId + '\'' + ", serverName='" + this.serverName + '\'' + ", memberLevelCd='" + this.memberLevelCd + '\'' + ", characterList='" + this.characterList + '\'' + '}';
    }

    /**
     * The three long fields are always written, -1 included, while each string field is written
     * only when it is not null.
     */
    public JSONObject toJSONObject() {
        JSONObject jsonObj = new JSONObject();

        try {
            jsonObj.put("userSeq", this.userSeq);
            jsonObj.put("playerSeq", this.playerSeq);
            jsonObj.put("memberSeq", this.memberSeq);
            // Skipping a null leaves the key absent; the JSONObject constructor then restores that
            // field's default, such as "Y" for statusCd.
            if (this.gameCode != null) {
                jsonObj.put("gameCode", this.gameCode);
            }

            if (this.playerId != null) {
                jsonObj.put("playerId", this.playerId);
            }

            if (this.playerName != null) {
                jsonObj.put("playerName", this.playerName);
            }

            if (this.guildId != null) {
                jsonObj.put("guildId", this.guildId);
            }

            if (this.languageCd != null) {
                jsonObj.put("languageCd", this.languageCd);
            }

            if (this.statusCd != null) {
                jsonObj.put("statusCd", this.statusCd);
            }

            if (this.playerInfo != null) {
                jsonObj.put("playerInfo", this.playerInfo);
            }

            if (this.playerImgUrl != null) {
                jsonObj.put("playerImgUrl", this.playerImgUrl);
            }

            if (this.serverId != null) {
                jsonObj.put("serverId", this.serverId);
            }

            if (this.serverName != null) {
                jsonObj.put("serverName", this.serverName);
            }

            if (this.memberLevelCd != null) {
                jsonObj.put("memberLevelCd", this.memberLevelCd);
            }

            if (this.characterList != null) {
                jsonObj.put("characterList", this.characterList);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return jsonObj;
    }
}
