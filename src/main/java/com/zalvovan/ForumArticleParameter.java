/*
 * Carries the fields of a forum article and converts them to and from org.json objects: an article
 * type plus nickname, level names, title and content. The JSON constructor maps an integer
 * articleType to ForumArticleType, and toJSONObject writes it back through getArticleTypeToInt, so
 * a parameter survives a round trip unchanged.
 */
package com.zalvovan;

import org.json.JSONException;
import org.json.JSONObject;

public class ForumArticleParameter {

    /**
     * Fields default to GUILDMEMBER_JOIN and empty strings; setters accept null, which
     * toJSONObject then omits.
     */
    ForumArticleType articleType = ForumArticleType.GUILDMEMBER_JOIN;
    String nickname = "";
    String prevLevelName = "";
    String afterLevelName = "";
    String title = "";
    String content = "";

    public ForumArticleParameter()
    {
        articleType = ForumArticleType.GUILDMEMBER_JOIN;
        nickname = "";
        prevLevelName = "";
        afterLevelName = "";
        title = "";
        content = "";
    }

    /**
     * A null jsonObject yields the same values as the no-argument constructor, and absent string
     * keys read as empty strings.
     */
    public ForumArticleParameter(JSONObject jsonObject)
    {
        if(jsonObject != null)
        {
            //article type
            switch(jsonObject.optInt("articleType", 0))
            {
                // Values 0 to 3 match getArticleTypeToInt of each constant; anything else,
                // including a missing key, falls back to GUILDMEMBER_JOIN, so articleType 7 reads
                // as GUILDMEMBER_JOIN while 3 reads as CUSTOM.
                case 0 :
                    articleType = ForumArticleType.GUILDMEMBER_JOIN;
                    break;
                case 1 :
                    articleType = ForumArticleType.NOTICE;
                    break;
                case 2 :
                    articleType = ForumArticleType.MEMBERLEVEL_CHANGE;
                    break;
                case 3 :
                    articleType = ForumArticleType.CUSTOM;
                    break;
                default:
                    articleType = ForumArticleType.GUILDMEMBER_JOIN;
                    break;
            }

            //nickname
            nickname = jsonObject.optString("nickname", "");

            //prevLevelName
            prevLevelName = jsonObject.optString("prevLevelName", "");

            //afterLevelName
            afterLevelName = jsonObject.optString("afterLevelName", "");

            //title
            title = jsonObject.optString("title", "");

            //content
            content = jsonObject.optString("content", "");
        }
        else
        {
            articleType = ForumArticleType.GUILDMEMBER_JOIN;
            nickname = "";
            prevLevelName = "";
            afterLevelName = "";
            title = "";
            content = "";
        }
    }

    public ForumArticleType getArticleType() {
        return articleType;
    }

    public void setArticleType(ForumArticleType articleType) {
        this.articleType = articleType;
    }

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public String getPrevLevelName() {
        return prevLevelName;
    }

    public void setPrevLevelName(String prevLevelName) {
        this.prevLevelName = prevLevelName;
    }

    public String getAfterLevelName() {
        return afterLevelName;
    }

    public void setAfterLevelName(String afterLevelName) {
        this.afterLevelName = afterLevelName;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    /**
     * Each key is written only when its field is non-null, so a field set to null through a setter
     * drops out of the output, while a freshly parsed object always produces all six keys. The
     * type goes out as its number, e.g. NOTICE as 1, not as its string value.
     */
    public JSONObject toJSONObject()
    {
        JSONObject jsonObject = new JSONObject();

        try {
            // articleType
            if (this.articleType != null) {
                jsonObject.put("articleType", this.articleType.getArticleTypeToInt());
            }

            // nickname
            if (this.nickname != null) {
                jsonObject.put("nickname", this.nickname);
            }

            // prevLevelName
            if (this.prevLevelName != null) {
                jsonObject.put("prevLevelName", this.prevLevelName);
            }

            // afterLevelName
            if (this.afterLevelName != null) {
                jsonObject.put("afterLevelName", this.afterLevelName);
            }

            // title
            if (this.title != null) {
                jsonObject.put("title", this.title);
            }

            // content
            if (this.content != null) {
                jsonObject.put("content", this.content);
            }
        }

        catch (JSONException e) {
            // A JSONException is only printed; the object built so far is still returned.
            e.printStackTrace();
        }

        return jsonObject;
    }
}
