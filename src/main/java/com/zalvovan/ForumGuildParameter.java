package com.zalvovan;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A mutable guild record with a JSON round trip. Every string field starts as an empty string and
 * the count starts at 0, so a fresh object never holds null unless a setter stores one.
 */
public class ForumGuildParameter {
    String characterId = "";
    String guildId = "";
    String guildName = "";
    String guildMarkImgUrl = "";
    String guildDescription = "";
    String guildInfo = "";
    String guildMembers = "";
    String managerCharacterId = "";
    int guildMemberCount = 0;

    public ForumGuildParameter() {
        this.characterId = "";
        this.guildId = "";
        this.guildName = "";
        this.guildMarkImgUrl = "";
        this.guildDescription = "";
        this.guildInfo = "";
        this.guildMembers = "";
        this.managerCharacterId = "";
        this.guildMemberCount = 0;
    }

    /**
     * A null JSON object gives the same empty state as the no-argument constructor. Missing keys
     * fall back to "" or 0 instead of throwing.
     */
    public ForumGuildParameter(JSONObject jsonObject) {
        if (jsonObject != null) {
            // optString turns a non-string value into its string form. For example, a numeric
            // guildId of 42 becomes "42".
            this.characterId = jsonObject.optString("characterId", "");
            this.guildId = jsonObject.optString("guildId", "");
            this.guildName = jsonObject.optString("guildName", "");
            this.guildMarkImgUrl = jsonObject.optString("guildMarkImgUrl", "");
            this.guildDescription = jsonObject.optString("guildDescription", "");
            this.guildInfo = jsonObject.optString("guildInfo", "");
            this.guildMembers = jsonObject.optString("guildMembers", "");
            this.managerCharacterId = jsonObject.optString("managerCharacterId", "");
            // optInt coerces numeric strings. For example, "5" becomes 5, while a value that
            // cannot be read as a number gives 0.
            this.guildMemberCount = jsonObject.optInt("guildMemberCount", 0);
        } else {
            this.characterId = "";
            this.guildId = "";
            this.guildName = "";
            this.guildMarkImgUrl = "";
            this.guildDescription = "";
            this.guildInfo = "";
            this.guildMembers = "";
            this.managerCharacterId = "";
            this.guildMemberCount = 0;
        }
    }

    /**
     * Get manager character id.
     *
     * @return the manager character id
     */
    public String getManagerCharacterId() {
        return managerCharacterId;
    }

    /**
     * Set manager character id.
     *
     * @param managerCharacterId the manager character id
     */
    public void setManagerCharacterId(String managerCharacterId) {
        this.managerCharacterId = managerCharacterId;
    }

    /**
     * Get character id string.
     *
     * @return the string
     */
    public String getCharacterId() {
        return characterId;
    }

    /**
     * Set character id.
     *
     * @param characterId the character id
     */
    public void setCharacterId(String characterId) {
        this.characterId = characterId;
    }

    /**
     * Get guild id string.
     *
     * @return the string
     */
    public String getGuildId() {
        return guildId;
    }

    /**
     * Set guild id.
     *
     * @param guildId the guild id
     */
    public void setGuildId(String guildId) {
        this.guildId = guildId;
    }

    /**
     * Get guild name string.
     *
     * @return the string
     */
    public String getGuildName() {
        return guildName;
    }

    /**
     * Set guild name.
     *
     * @param guildName the guild name
     */
    public void setGuildName(String guildName) {
        this.guildName = guildName;
    }

    /**
     * Get guild mark img url string.
     *
     * @return the string
     */
    public String getGuildMarkImgUrl() {
        return guildMarkImgUrl;
    }

    /**
     * Set guild mark img url.
     *
     * @param guildMarkImgUrl the guild mark img url
     */
    public void setGuildMarkImgUrl(String guildMarkImgUrl) {
        this.guildMarkImgUrl = guildMarkImgUrl;
    }

    /**
     * Get guild description string.
     *
     * @return the string
     */
    public String getGuildDescription() {
        return guildDescription;
    }

    /**
     * Set guild description.
     *
     * @param guildDescription the guild description
     */
    public void setGuildDescription(String guildDescription) {
        this.guildDescription = guildDescription;
    }

    /**
     * Get guild info string.
     *
     * @return the string
     */
    public String getGuildInfo() {
        return guildInfo;
    }

    /**
     * Set guild info.
     *
     * @param guildInfo the guild info
     */
    public void setGuildInfo(String guildInfo) {
        this.guildInfo = guildInfo;
    }

    /**
     * Get guild members string.
     *
     * @return the string
     */
    public String getGuildMembers() {
        return guildMembers;
    }

    /**
     * Set guild members.
     *
     * @param guildMembers the guild members
     */
    public void setGuildMembers(String guildMembers) {
        this.guildMembers = guildMembers;
    }

    /**
     * Get guild member count
     *
     * @return int
     */
    public int getGuildMemberCount() {
        return guildMemberCount;
    }

    /**
     * Set guild member count
     *
     * @param guildMemberCount the guild member count
     */
    public void setGuildMemberCount(int guildMemberCount) {
        this.guildMemberCount = guildMemberCount;
    }

    /**
     * Builds JSON from the fields. String fields are omitted only when a setter stored null; an
     * empty string is still written.
     */
    public JSONObject toJSONObject() {
        JSONObject json = new JSONObject();

        try {
            if (this.characterId != null) {
                json.put("characterId", this.characterId);
            }
            if (this.guildId != null) {
                json.put("guildId", this.guildId);
            }
            if (this.guildName != null) {
                json.put("guildName", this.guildName);
            }
            if (this.guildMarkImgUrl != null) {
                json.put("guildMarkImgUrl", this.guildMarkImgUrl);
            }
            if (this.guildDescription != null) {
                json.put("guildDescription", this.guildDescription);
            }
            if (this.guildInfo != null) {
                json.put("guildInfo", this.guildInfo);
            }
            if (this.guildMembers != null) {
                json.put("guildMembers", this.guildMembers);
            }
            if (this.managerCharacterId != null) {
                json.put("managerCharacterId", this.managerCharacterId);
            }
            // The count is always written, since a primitive int cannot be null.
            json.put("guildMemberCount", this.guildMemberCount);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return json;
    }

}
