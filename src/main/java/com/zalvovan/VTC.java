package com.zalvovan;

/**
 * VTC 채널 이름을 설정하기 위한 클래스다.
 *
 */
public class VTC {

    /**
     * VTC 채널 이름
     *
     * {@code
     * VTC.CHANNEL_NAME = "VTC";
     * }
     *
     */
    public static String CHANNEL_NAME = "VTC";
}
