package com.zalvovan.log;

import android.text.TextUtils;

import com.zalvovan.Log;
import com.zalvovan.log.impl.CommonLogManager;
import com.zalvovan.log.impl.LogManager;

import java.util.HashMap;
import java.util.Map;

/**
 * CommonLog 관련 처리를 담당한다.
 */
public class CommonLog {
    /**
     * CommonLog를 통해 수집된 요소를 전달한다.
     */
    public interface ElementListener {
        /**
         * CommonLog를 통해 수집된 요소가 있으면 호출된다.
         *
         * @param elements 수집된 element
         */
        void onGetElements(String elements);
    }

    /**
     * CommonLog 업데이트에 대한 정보를 전달한다.
     */
    public interface CommonLogEventListener {
        /**
         * CommonLog 업데이트가 완료되면 호출된다.
         */
        void onUpdated();
    }

    /**
     * CommonLog를 쌓는다.
     *
     * @param logId       전송하고자하는 로그ID
     * @param logDetailId logId에 대한 로그 상세 ID
     * @param pcSeq       비어 있으면 "0"으로 보낸다
     * @param logDes      로그의 parameter 들 key : value, null이면 빈 map
     */
    public static void sendGameLog(int logId, int logDetailId, String pcSeq, Map<String, Object> logDes) {
        // The raw pcSeq and logDes go into this text before defaulting, so an empty pcSeq logs as
        // blank and a null logDes as "null" here even though "0" and an empty map are what get
        // queued.
        String params = "Parameters\nlogID : " + logId
                + "\nlogDetailID : " + logDetailId
                + "\npcSeq : " + pcSeq
                + "\nlogDes : " + logDes;
        Log.APICalled("void CommonLog.sendGameLog()", params);
        Log.d("CommonLog", params);
        // Queued rather than sent inline, so this returns before any network work; defaults keep
        // the queue free of empty pcSeq and null maps.
        LogManager.getInstance().enqueueGameLog(
                logId,
                logDetailId,
                TextUtils.isEmpty(pcSeq) ? "0" : pcSeq,
                logDes != null ? logDes : new HashMap<String, Object>());
    }

    /**
     * CommonLog를 통해 수집된 요소를 전달 받도록 설정한다.
     *
     * @param listener CommonLog를 통해 수집된 요소를 전달 받을 리스너
     */
    public static void getElements(ElementListener listener) {
        Log.APICalled("void CommonLog.getElements()", "Parameters\n" +
                "elementListener : " + listener);
        // The listener is handed over as is; any null handling is left to CommonLogManager.
        CommonLogManager.getInstance().getElements(listener);
    }

    /**
     * CommonLog 업데이트에 대한 리스너를 설정한다.
     *
     * @param commonLogEventListener CommonLog 업데이트에 대한 리스너
     */
    public static void setCommonLogEventListener(CommonLogEventListener commonLogEventListener) {
        Log.APICalled("void CommonLog.setCommonLogEventListener()", "Parameters\n" +
                "commonLogEventListener : " + commonLogEventListener);
        // Replaces whatever listener CommonLogManager held; passing null is forwarded unchanged.
        CommonLogManager.getInstance().setCommonLogEventListener(commonLogEventListener);
    }
}
