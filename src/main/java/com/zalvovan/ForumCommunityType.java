/*
 * Names the two community kinds, official and guild, each with a lowercase text value and a
 * number, 0 and 1, read through getTypeToString and getTypeToInt.
 */
package com.zalvovan;

public enum  ForumCommunityType {
    OFFICIAL("official", 0),
    GUILD("guild", 1);

    private String communityTypeValue = "official";
    private int communityTypeNumber = 0;

    private ForumCommunityType(String communityTypeValue, int communityTypeNumber) {
        this.communityTypeValue = communityTypeValue;
        this.communityTypeNumber = communityTypeNumber;
    }

    public String getTypeToString() {
        return communityTypeValue;
    }

    public int getTypeToInt() {
        return communityTypeNumber;
    }
}
