package com.zalvovan.uiview.contents.internal.notice

import com.zalvovan.Configuration
import com.zalvovan.core.LogImpl

internal object NoticeLog {
    /**
     * 공지사항 팝업 닫기 로그 전송
     *
     * @param startTime 팝업 오픈 시점
     */
    internal fun sendClosedLog(startTime: Long) {
        // Every log in this object carries the game code; only the second code and extra fields
        // differ.
        val param: MutableMap<String, Any> = hashMapOf()
        param["GameCode"] = Configuration.getGameCode()
        // Elapsed milliseconds since the popup opened; startTime must come from
        // System.currentTimeMillis, e.g. opened at 1000 and closed at 4500 gives 3500.
        param["RemainTime"] = System.currentTimeMillis() - startTime

        LogImpl.getInstance().sendPlatformLog(102, 13, param)
    }

    /**
     * 공지사항 딥링크 로그 전송
     */
    internal fun sendDeepLinkLog() {
        val param: MutableMap<String, Any> = hashMapOf()
        param["GameCode"] = Configuration.getGameCode()
        // NoticeKey is always sent as 0 here; no notice key is passed in.
        param["NoticeKey"] = 0

        LogImpl.getInstance().sendPlatformLog(102, 14, param)
    }

    /**
     * 공지사항 게임 실행 로그 전송
     *
     * @param runGameCode Game code
     */
    internal fun sendRunGameLog(runGameCode: String) {
        val param: MutableMap<String, Any> = hashMapOf()
        param["GameCode"] = Configuration.getGameCode()
        param["RunGameCode"] = runGameCode

        LogImpl.getInstance().sendPlatformLog(102, 27, param)
    }
}
