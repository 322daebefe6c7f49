/*
 * Holds a game character's details as strings and converts them to and from org.json objects:
 * identifier, name, image URL, status code, server, free-form info and guild. Both constructors
 * start every field as an empty string, the JSON one reading each key with optString and an empty
 * default. toJSONObject writes the same eight keys back, so parsing its output gives the same
 * values.
 */
package com.zalvovan;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fields are package-private, so classes in com.zalvovan can read and write them directly without
 * going through the setters.
 */
public class ForumCharacterParameter {
    // characterId
    String characterId = "";

    // characterName
    String characterName = "";

    // characterImgUrl
    String characterImgUrl = "";

    // statusCd
    String statusCd = "";

    // serverId
    String serverId = "";

    // serverName
    String serverName = "";

    // characterInfo
    String characterInfo = "";

    // guildId
    String guildId = "";

    /**
     * Assigns the same empty strings the field declarations already give, so a new instance has no
     * null fields until a setter stores one.
     */
    public ForumCharacterParameter()
    {
        // characterId
        characterId = "";

        // characterName
        characterName = "";

        // characterImgUrl
        characterImgUrl = "";

        // statusCd
        statusCd = "";

        // serverId
        serverId = "";

        // serverName
        serverName = "";

        // characterInfo
        characterInfo = "";

        // guildId
        guildId = "";
    }

    /**
     * A null jsonObject leaves every field empty rather than throwing. Present values that are not
     * strings are turned into text by optString, so a characterId sent as the number 42 is stored
     * as "42".
     */
    public ForumCharacterParameter(JSONObject jsonObject)
    {
        if(jsonObject != null)
        {
            // characterId
            characterId = jsonObject.optString("characterId", "");

            // characterName
            characterName = jsonObject.optString("characterName", "");

            // characterImgUrl
            characterImgUrl = jsonObject.optString("characterImgUrl", "");

            // statusCd
            statusCd = jsonObject.optString("statusCd", "");

            // serverId
            serverId = jsonObject.optString("serverId", "");

            // serverName
            serverName = jsonObject.optString("serverName", "");

            // characterInfo
            characterInfo = jsonObject.optString("characterInfo", "");

            // guildId
            guildId = jsonObject.optString("guildId", "");
        }
        else
        {
            // characterId
            characterId = "";

            // characterName
            characterName = "";

            // characterImgUrl
            characterImgUrl = "";

            // statusCd
            statusCd = "";

            // serverId
            serverId = "";

            // serverName
            serverName = "";

            // characterInfo
            characterInfo = "";

            // guildId
            guildId = "";
        }

    }

    public String getCharacterId() {
        return characterId;
    }

    /**
     * Setters store the argument exactly as given, null included, with no trimming or checks.
     */
    public void setCharacterId(String characterId) {
        this.characterId = characterId;
    }

    public String getCharacterName() {
        return characterName;
    }

    public void setCharacterName(String characterName) {
        this.characterName = characterName;
    }

    public String getCharacterImgUrl() {
        return characterImgUrl;
    }

    public void setCharacterImgUrl(String characterImgUrl) {
        this.characterImgUrl = characterImgUrl;
    }

    public String getStatusCd() {
        return statusCd;
    }

    public void setStatusCd(String statusCd) {
        this.statusCd = statusCd;
    }

    public String getServerId() {
        return serverId;
    }

    public void setServerId(String serverId) {
        this.serverId = serverId;
    }

    public String getServerName() {
        return serverName;
    }

    public void setServerName(String serverName) {
        this.serverName = serverName;
    }

    public String getCharacterInfo() {
        return characterInfo;
    }

    public void setCharacterInfo(String characterInfo) {
        this.characterInfo = characterInfo;
    }

    public String getGuildId() {
        return guildId;
    }

    public void setGuildId(String guildId) {
        this.guildId = guildId;
    }

    /**
     * Each value is shown in single quotes, so an empty field prints as '' and a null one,
     * possible only through a setter, as 'null'.
     */
    @Override
    public String toString() {
        return "ForumCharacterParameter{" +
                "characterId='" + characterId + '\'' +
                ", characterName='" + characterName + '\'' +
                ", characterImgUrl='" + characterImgUrl + '\'' +
                ", statusCd='" + statusCd + '\'' +
                ", serverId='" + serverId + '\'' +
                ", serverName='" + serverName + '\'' +
                ", characterInfo='" + characterInfo + '\'' +
                ", guildId='" + guildId + '\'' +
                '}';
    }

    /**
     * Keys are added only for non-null fields. An object built by either constructor always gives
     * all eight keys, while a field nulled through a setter is left out entirely; the JSON
     * constructor then reads that missing key back as an empty string.
     */
    public JSONObject toJSONObject()
    {
        JSONObject jsonObject = new JSONObject();

        try {
            // characterId
            if (this.characterId != null) {
                jsonObject.put("characterId", this.characterId);
            }

            // characterName
            if (this.characterName != null) {
                jsonObject.put("characterName", this.characterName);
            }

            // characterImgUrl
            if (this.characterImgUrl != null) {
                jsonObject.put("characterImgUrl", this.characterImgUrl);
            }

            // statusCd
            if (this.statusCd != null) {
                jsonObject.put("statusCd", this.statusCd);
            }

            // serverId
            if (this.serverId != null) {
                jsonObject.put("serverId", this.serverId);
            }

            // serverName
            if (this.serverName != null) {
                jsonObject.put("serverName", this.serverName);
            }

            // characterInfo
            if (this.characterInfo != null) {
                jsonObject.put("characterInfo", this.characterInfo);
            }

            // guildId
            if (this.guildId != null) {
                jsonObject.put("guildId", this.guildId);
            }
        }

        catch (JSONException e) {
            // A JSONException is only printed, and the partly filled object is returned.
            e.printStackTrace();
        }

        return jsonObject;
    }
}
