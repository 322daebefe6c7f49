/*
 * Names forum channels, each with a display string and a numeric channel code held as text; NONE
 * carries "-1", and the codes are not consecutive.
 */
package com.zalvovan;

public enum ForumChannel
{
    NONE("None", "-1"), Facebook("Facebook", "1"), GooglePlus("GooglePlus", "5"), QQ("QQ", "9"), Twitter("Twitter", "12");

    private String value = "None";
    private String channelCode = "0";

    private ForumChannel(String value, String channelCode)
    {
        this.value = value;
        this.channelCode = channelCode;
    }

    public String getStringValue()
    {
        return value;
    }

    public String getChannelCode()
    {
        return channelCode;
    }
}
