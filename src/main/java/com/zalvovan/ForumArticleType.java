/*
 * Lists the forum article kinds, each paired with a short text value and the number
 * ForumArticleParameter reads and writes as articleType; the numbers run 0 to 3 in declaration
 * order.
 */
package com.zalvovan;

public enum ForumArticleType {
    GUILDMEMBER_JOIN("join", 0),
    NOTICE("notice", 1),
    MEMBERLEVEL_CHANGE("level", 2),
    CUSTOM("custom", 3);

    private String articleTypeValue = "custom";
    private int articleTypeNumber = 0;

    private ForumArticleType(String articleTypeValue, int articleTypeNumber) {
        this.articleTypeValue = articleTypeValue;
        this.articleTypeNumber = articleTypeNumber;
    }

    public String getArticleTypeToString() {
        return articleTypeValue;
    }

    public int getArticleTypeToInt() {
        return articleTypeNumber;
    }
}
