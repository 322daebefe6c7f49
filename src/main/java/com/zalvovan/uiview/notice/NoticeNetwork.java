/*
 * Requests the remaining notice count by POSTing marketType to baseUrl + "/mobileNotice/" +
 * gameCode + "/getNoticeCount". The call runs through HttpAsyncTask, and the result goes to the
 * caller's listener.
 */
package com.zalvovan.uiview.notice;

import com.zalvovan.Log;
import com.zalvovan.network.HttpAsyncTask;

import java.util.HashMap;
import java.util.Map;

public class NoticeNetwork {

    public static final String GET_NOTICE_COUNT							= "/getNoticeCount";

    private static final String TAG = NoticeNetwork.class.getName();

	public static void getNoticeCount(String baseUrl, String gameCode,
                                      String marketType, HttpAsyncTask.HttpAsyncTaskListener httpAsyncTaskListener) {
        Log.d(TAG, "Request noticeCount");

        StringBuffer strBuffer = new StringBuffer();
        // With baseUrl "B" and gameCode "G1", the request URL is
        // "B/mobileNotice/G1/getNoticeCount".
        strBuffer.append(baseUrl);
        strBuffer.append("/mobileNotice/");
        strBuffer.append(gameCode);
        strBuffer.append(GET_NOTICE_COUNT);

        HttpAsyncTask httpAsyncTask = new HttpAsyncTask(strBuffer.toString(), "POST");

        Map<String, String> tempStrMap = new HashMap<String, String>();
        tempStrMap.put("marketType", marketType);
        // 공지 남은 수 출력을 위한 HTTP 비동기 통신
        httpAsyncTask.execute(tempStrMap, httpAsyncTaskListener);
    }
}
