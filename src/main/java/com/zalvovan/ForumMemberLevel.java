package com.zalvovan;

/**
 * The enum Forum member level.
 */
public enum ForumMemberLevel {
    /**
     * Staff forum member level.
     */
    STAFF("S", 0),
    /**
     * Normal forum member level.
     */
    NORMAL("N", 1);
    private String value;
    private int number;

    /**
     * The first two assignments are overwritten right away; only inputValue and num end up in the
     * fields.
     */
    ForumMemberLevel(String inputValue, int num) {
        value = "N";
        this.number = 0;
        number = num;
        value = inputValue;
    }

    /**
     * Get level string value string.
     *
     * @return the string
     */
    public String getLevelStringValue() {
        return value;
    }

    /**
     * Get level int value int.
     *
     * @return the int
     */
    public int getLevelIntValue() {
        return number;
    }
}
