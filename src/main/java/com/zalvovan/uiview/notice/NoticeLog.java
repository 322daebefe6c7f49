/*
 * Sends notice-view platform logs through LogImpl: close (13), click (14) and shortcut (27) under
 * category PROMOTION, and a new-kit-version event (1) under SDK_VERSION. Each event carries the
 * game code. showNoticeView must be called first so that closeNoticeView can report how many
 * milliseconds the view stayed open.
 */
package com.zalvovan.uiview.notice;

import android.annotation.SuppressLint;

import com.zalvovan.Configuration;
import com.zalvovan.core.LogImpl;

import java.util.HashMap;
import java.util.Map;

public class NoticeLog {
    public static final int PROMOTION = 102;
    public static final int SDK_VERSION = 6;
    /**
     * One static start time is shared by all notice views, so a second show overwrites the first.
     */
    private static long noticeTime = 0;

    public static void showNoticeView() {
        noticeTime = System.currentTimeMillis();
    }

    @SuppressLint("SimpleDateFormat")
    public static void closeNoticeView() {
        long curTime = System.currentTimeMillis();
        // If showNoticeView was never called, noticeTime is 0 and remainTime is the full current
        // epoch time in milliseconds.
        long remainTime = curTime - noticeTime;

        Map<String, Object> logDesc = new HashMap<>();
        logDesc.put("RemainTime", remainTime);
        logDesc.put("GameCode", Configuration.getGameCode());

        LogImpl.getInstance().sendPlatformLog(PROMOTION, 13, logDesc);
    }

    public static void clickNoticeView(int key){
        Map<String, Object> logDesc = new HashMap<>();
        logDesc.put("NoticeKey", key);
        logDesc.put("GameCode", Configuration.getGameCode());

        LogImpl.getInstance().sendPlatformLog(PROMOTION, 14, logDesc);
    }

    public static void clickShoutCut(String runGameCode){
        Map<String, Object> logDesc = new HashMap<>();
        logDesc.put("GameCode", Configuration.getGameCode());
        logDesc.put("RunGameCode", runGameCode);

        LogImpl.getInstance().sendPlatformLog(PROMOTION, 27, logDesc);
    }

    public static void sendNewVersion(String kitName, String version, String gameCode){
        Map<String, Object> logDesc = new HashMap<>();
        logDesc.put("kitName", kitName);
        logDesc.put("version", version);
        logDesc.put("gameCode", gameCode);

        LogImpl.getInstance().sendPlatformLog(SDK_VERSION, 1, logDesc);
    }
}
