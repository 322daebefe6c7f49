/*
 * Singleton promotion plug-in that fetches promotion popup info from the server, preloads HTML
 * popup pages and their images into the app's files directory, and shows the entries in a
 * PromotionDialog. popupStatus tracks the fetch (0 not fetched or last fetch failed, 1 request in
 * flight, 2 info parsed). A show call made before the session or the popup info is ready is
 * wrapped in a runnable, queued, and replayed with isRequestAtQueue set to true; a replay that
 * still finds things not ready fails instead of waiting again. isCalledPromotion keeps direct show
 * calls from overlapping, and session callbacks reset the state on initialize and refetch on
 * sign-in and updates. The remaining public helpers rewrite special link URLs and send a close log
 * for the entry shown at the current location.
 */
package com.zalvovan.uiview;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.text.TextUtils;

import com.zalvovan.Log;
import com.zalvovan.Result;
import com.zalvovan.UIView;
import com.zalvovan.core.ActivityManager;
import com.zalvovan.core.SessionImpl;
import com.zalvovan.core.SessionStatus;
import com.zalvovan.uiview.v2.promotion.PromotionLog;
import com.zalvovan.network.HttpAsyncTask;
import com.zalvovan.plugin.IUIView;
import com.zalvovan.uiview.promotion.PromotionDataManager;
import com.zalvovan.uiview.promotion.PromotionDialog;
import com.zalvovan.uiview.promotion.PromotionNetwork;
import com.zalvovan.util.CookieHelper;
import com.zalvovan.util.ThreadPoolManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Promotion implements IUIView {
    private static final String TAG = Promotion.class.getName();

    private PromotionDialog promotionDialog;

    /**
     * Set by setLocation from the lower bound only; being static, it is shared by every caller of
     * the class.
     */
    public static int PROMOTION_BASE;

    /**
     * Written in the network callback and read by show calls, hence volatile;
     * requestPromotionViewInfo sends no second request while it is 1.
     */
    private volatile int popupStatus = 0;
    /**
     * Set while a show call is pending or a dialog is open, so a second direct show call is
     * rejected. It is cleared on dismiss, on the "no data" result and on every failure path of
     * the call that set it; the rejection of a second call leaves it set.
     */
    private volatile boolean isCalledPromotion = false;
    /**
     * Deferred showWebView replays waiting for the popup info; the fetch callback drains it after
     * popupStatus is updated.
     */
    private volatile Queue<Runnable> queue = new LinkedList<>();

    private JSONArray webViews = new JSONArray(); // 프로모션 팝업 정보 전체 데이터
    /**
     * Filled by preLoading with the entries whose stored date is not today, then handed to the
     * dialog.
     */
    private ArrayList<JSONObject> showUrls = new ArrayList<>(); // 보여줄 팝업의 정보 (우선순위 위치별)

    @SuppressLint("UseSparseArrays")
    private Map<Integer, List<JSONObject>> showUrlMap = new HashMap<>(); // 설정된 위치별 보여줄 팝업 정보
    /**
     * Set when a dialog opens; getWebViewData searches showUrlMap only under this key.
     */
    private int currentLocation = 0;  // 현재 활성된 위치의 키값

    @Override
    public void setLocation(int lower, int upper) {
        // The upper bound is ignored.
        PROMOTION_BASE = lower;
    }

    @Override
    public void show(int location, UIView.UIViewListener listener) {
        // A direct call passes false, so it goes through the duplicate-call check rather than the
        // replay checks.
        showWebView(location, listener, false);
    }

    @Override
    public void close() {
        if (promotionDialog != null && promotionDialog.isShowing()) {
            promotionDialog.dismiss();
        }
    }

    @Override
    public void onCreatedSession() {

    }

    @Override
    public void onInitializedSession() {
        // Replacing the queue drops any replays still waiting in the old one; they never run and
        // their listeners are not called.
        popupStatus = 0;
        isCalledPromotion = false;
        queue = new LinkedList<>();

        webViews = new JSONArray(); // 프로모션 팝업 정보 전체 데이터
        showUrls = new ArrayList<>(); // 보여줄 팝업의 정보 (우선순위 위치별)
        showUrlMap = new HashMap<>(); // 설정된 위치별 보여줄 팝업 정보
        currentLocation = 0;  // 현재 활성된 위치의 키값
    }

    @Override
    public void onSignedSession() {
        // Sign-in triggers a fresh fetch, so popup info reflects the signed-in player.
        requestPromotionViewInfo();
    }

    @Override
    public void onUpdatedSession(int action) {
        // Every update except action 2 refetches the popup info.
        if(action != 2)
            requestPromotionViewInfo();
    }

    @Override
    public void onResume() {
        if (promotionDialog != null && promotionDialog.isShowing()) {
            promotionDialog.onResume();
        }
    }

    @Override
    public void onPause() {

    }

    @Override
    public void onStop() {

    }

    @Override
    public void onDestroy() {
        // Dismisses without checking isShowing, unlike close; the field keeps its reference.
        if (promotionDialog != null) {
            promotionDialog.dismiss();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        if (promotionDialog != null && promotionDialog.isShowing()) {
            promotionDialog.onConfigurationChanged();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

    }

    /**
     * Streams the URL into tempFile in 2048-byte chunks and only then renames it to imageFile, so
     * the final name is never seen half-written. The result turns true as soon as the copy loop
     * ends and both streams are closed; the rename outcome does not change it, and any IOException
     * leaves it false.
     */
    private boolean saveBitmapToFile(String imageUrl, File imageFile, File tempFile) {
        boolean isSaveFileImage = false;
        try {
            URL url = new URL(imageUrl);
            InputStream in = url.openStream();
            OutputStream out = new FileOutputStream(tempFile);

            int read;
            byte[] bytes = new byte[2048];

            while ((read = in.read(bytes)) != -1) {
                out.write(bytes, 0, read);
            }

            in.close();
            out.close();

            isSaveFileImage = true;
            if (tempFile != null && tempFile.canRead()) {   // temp파일이 존재하면 실이미지로 리네임 후 temp 삭제
                boolean renameResult = tempFile.renameTo(imageFile);
                if(renameResult) {
                    tempFile.delete();
                }
            }

        } catch (IOException e) {

        }

        return isSaveFileImage;
    }

    private boolean saveBitmapFromUrl(String imageUrl) {
        boolean isSaveFileImage = true;

        Context applicationContext = ActivityManager.getInstance().getApplicationContext();

        StringBuffer message = new StringBuffer();
        message.append("preLoading UiView imageUrl\n");
        message.append(imageUrl);
        message.append("\n");

        String[] imageNameArr = imageUrl.split("/");
        String imageName = (imageNameArr[imageNameArr.length - 1]);
        String tempFileName = imageName + "temp";

        File imageFile = new File(applicationContext.getFilesDir(), imageName);
        File tempFile = new File(applicationContext.getFilesDir(), tempFileName);

        if (imageFile != null && imageFile.exists()) {
            message.append("preLoading UiView image is already cached\n");
            message.append("preLoading UiView End");
            Log.v(TAG, message.toString());
        } else {
            isSaveFileImage = saveBitmapToFile(imageUrl, imageFile, tempFile);
            if (true == isSaveFileImage) {
                message.append("preLoading webViewPopUp image cache completed\n");
                Log.v(TAG, message.toString());
            } else {
                if (imageFile != null && imageFile.exists()) {
                    imageFile.delete();
                }
                Log.v(TAG, message.toString());
            }
        }

        return isSaveFileImage;
    }

    private void getHTMLData(String encodeUrl) {
        if (true != TextUtils.isEmpty(encodeUrl)) {
            Context applicationContext = ActivityManager.getInstance().getApplicationContext();

            final String[] fileNameAndExtension = encodeUrl.split("/");
            final String htmlFileName = fileNameAndExtension[fileNameAndExtension.length - 1];

            HttpAsyncTask httpAsyncTask = new HttpAsyncTask(encodeUrl, "GET");

            Map<String, String> params = new HashMap<>();
            httpAsyncTask.execute(params, new HttpAsyncTask.HttpAsyncTaskListener() {
                @Override
                public void onReceive(final Result result, final String response) {

                    Runnable callback = new Runnable() {
                        public void run() {
                            if (true == result.isSuccess()) {
                                ArrayList<String> matchedPatternArr = new ArrayList<String>();
                                String imgPatternRegex = "(?<=<img src=\")[^\"]*";  // 정규 표현식
                                boolean isSaveFileImage = true;

                                Pattern imgPattern = Pattern.compile(imgPatternRegex);
                                Matcher matcher = imgPattern.matcher(response);

                                while (matcher.find()) {   // 가져온 HTML에 img src=" 정규 표현식 패턴이 존재하는지 검색
                                    matchedPatternArr.add(matcher.group());
                                }

                                final String[] webViewImageFileNameArr = new String[matchedPatternArr.size()]; // 이미지 파일 이름 리스트

                                // 이미지 태그를 저장한 ArrayList와 HTML을 정규식 표현으로 Split한 값을 저장한 배열을 조합해서 DB에 저장할 최종 HTML 값 완성
                                String[] splitResultArr = response.split("(?<=<img src=\")[^\"]*");
                                StringBuffer appendHtmlBuffer = new StringBuffer();
                                StringBuffer appendImageNameBuffer = new StringBuffer();


                                int i = 0;
                                // Every image is attempted even after a failure, so one failed
                                // image does not stop the rest from being cached.
                                for (i = 0; i < matchedPatternArr.size(); i++) {
                                    String imageUrl = matchedPatternArr.get(i);
                                    boolean isSavedBitmap = saveBitmapFromUrl(imageUrl); // 이미지 다운로드 및 캐시
                                    if (false == isSavedBitmap) {
                                        isSaveFileImage = false;
                                        Log.v(TAG, "WebViewFileName : " + htmlFileName + " / " + (i + 1) + "'s Image Download FAIL.");
                                    } else {
                                        Log.v(TAG, "WebViewFileName : " + htmlFileName + " / " + (i + 1) + "'s Image Download SUCCESS.");
                                    }

                                    final String[] imageNameArr = imageUrl.split("/");
                                    webViewImageFileNameArr[i] = imageNameArr[imageNameArr.length - 1];
                                }

                                for (i = 0; i < splitResultArr.length; i++) {
                                    appendHtmlBuffer.append(splitResultArr[i]);

                                    // True only while i is below the image count, so with two
                                    // images pieces 0 and 1 get a local path appended and piece 2
                                    // ends the page unchanged.
                                    if (i + 1 <= webViewImageFileNameArr.length) { // 이미지 src 자리에 로컬 파일 경로를 넣음
                                        appendHtmlBuffer.append("file://" + applicationContext.getFilesDir() + "/");
                                        appendHtmlBuffer.append(webViewImageFileNameArr[i]);
                                        appendImageNameBuffer.append(webViewImageFileNameArr[i] + "/");
                                    }
                                }

                                // If any image failed, nothing is written for this page.
                                if (true == isSaveFileImage) {
                                    Log.v(TAG, "WebViewFileName : " + htmlFileName + " / Image Download COMPLETE.");
                                    PromotionDataManager.insertHtmlToDB(applicationContext, htmlFileName, appendHtmlBuffer.toString());
                                }
                            }
                        }
                    };

                    ThreadPoolExecutor poolExecutor = ThreadPoolManager.getInstance().getThreadPool();
                    if (poolExecutor == null) {
                        Thread thread = new Thread(callback);
                        thread.start();
                    } else {
                        poolExecutor.execute(callback);
                    }
                }
            });

        }
    }


    /**
     * Copies the fetched entries into a list; a JSONException while copying keeps the entries
     * copied so far. For each entry, the date stored for its fileUrl is compared with today's date
     * in yyyyMMdd form, and only entries whose date differs go into showUrls. Of those, type "0"
     * entries with no stored page data also start an HTML download.
     */
    private void preLoading() {
        Context applicationContext = ActivityManager.getInstance().getApplicationContext();
        ArrayList<JSONObject> sortedUrlList = new ArrayList<>();
        try {
            for (int i = 0; i < webViews.length(); i++) {
                JSONObject webViewJSONObject = webViews.getJSONObject(i);
                sortedUrlList.add(webViewJSONObject);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        for (int i = 0; i < sortedUrlList.size(); i++) {
            JSONObject jsonObject = sortedUrlList.get(i);
            String fileUrl = jsonObject.optString("fileUrl");

            String yymmdd = PromotionDataManager.loadTransactions(applicationContext, fileUrl); //파일 데이터에서 오늘 조회한 파일 날자 가져옴
            SimpleDateFormat formmater = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());
            Date today = new Date();
            String curruntTime = formmater.format(today);

            if (!yymmdd.equals(curruntTime)) { // 로컬 데이터에 params 날자와 오늘 curruntTime이 서로 다르면
                JSONObject data = sortedUrlList.get(i);
                String webViewTypeCd = data.optString("webViewTypeCd");
                StringBuffer message = new StringBuffer();

                message.append("preLoading UiView fileUrl\n");
                message.append(fileUrl);
                message.append("\n");

                // Only webViewTypeCd "0" is preloaded as HTML; other types are added to showUrls
                // without any download.
                if (true == webViewTypeCd.equals("0")) {
                    String[] fileNameAndExtension = fileUrl.split("/");
                    String fileName = fileNameAndExtension[fileNameAndExtension.length - 1];
                    String webviewFileData = PromotionDataManager.getFileData(applicationContext, fileName);
                    if (webviewFileData == null) { // 가져온 데이터가 null인 경우 HTML과 HTML에 포함된 이미지를 다운로드
                        Log.v(TAG, message.toString());
                        getHTMLData(fileUrl);
                    } else {
                        message.append("preLoading UiView fileUrl is already cached");
                        Log.v(TAG, message.toString());
                    }

                }

                // Added whether or not the HTML download has finished, because getHTMLData
                // completes asynchronously; a dialog may open before the page is stored.
                showUrls.add(data);
            }
        }
    }

    /**
     * Skipped while a request is in flight (status 1); otherwise sends the request and marks it in
     * flight. The callback parses webView.webViews, rebuilds showUrls through preLoading and sets
     * status 2. A parse error or a failed request sets status 0.
     */
    private void requestPromotionViewInfo() {
        HttpAsyncTask.HttpAsyncTaskListener httpCallback = new HttpAsyncTask.HttpAsyncTaskListener() {
            @Override
            public void onReceive(Result result, String response) {
                if (true == result.isSuccess()) {
                    try {
                        JSONObject resJsonObject = new JSONObject(response);
                        JSONObject webView = resJsonObject.getJSONObject("webView");
                        webViews = webView.getJSONArray("webViews");

                        // Reset before preLoading so showUrls holds only entries from this
                        // response.
                        showUrls = new ArrayList<>();
                        preLoading();
                        popupStatus = 2;
                    } catch (JSONException e) {
                        e.printStackTrace();
                        popupStatus = 0;
                    }
                } else {
                    popupStatus = 0;
                }

                // Drained only after popupStatus is set, because each replay reads it: with status
                // 2 it opens the dialog, with 0 it fails. Draining earlier would make replays see
                // status 1 and fail.
                while (queue.peek() != null) {
                    Log.d(TAG, "queue poll...");
                    Runnable r = (Runnable) queue.poll();
                    r.run();
                }
            }
        };

        if (1 == popupStatus) {
            Log.v(TAG, "popupStatus : " + popupStatus);
        } else {
            SessionImpl sessionImpl = SessionImpl.getInstance();
            Context applicationContext = ActivityManager.getInstance().getApplicationContext();
            String reqUrl = sessionImpl.getUrl("marblePopUrl");
            String userId = sessionImpl.getPlayerID();

            PromotionNetwork.requestPromotionViewInfo(applicationContext, reqUrl, userId, httpCallback);
            popupStatus = 1;
        }
    }

    /**
     * Checks run in order. A replay that finds the session not initialized, or popup info not at
     * status 2, fails and clears the flag, so a call is deferred at most once at each stage. A
     * direct call while the flag is set is rejected. Otherwise the flag is set and the call is
     * deferred on the session queue, deferred on the popup queue, or shown on the UI thread.
     */
    public void showWebView(final int webViewLocation, final UIView.UIViewListener showViewListener, boolean isRequestAtQueue) {
        final SessionImpl sessionImpl = SessionImpl.getInstance();
        final SessionStatus sessionStatus = sessionImpl.getStatus();

        // Applies only to replays; compare reporting the session below INITIALIZED means the
        // session queue ran the replay without a usable session.
        if (true == isRequestAtQueue && sessionStatus.compare(SessionStatus.INITIALIZED) < 0) {
            Log.e(TAG, "Fail to get zalvovanS constants");

            if (showViewListener != null) {
                showViewListener.onFailed();
            }

            isCalledPromotion = false;

        } else if (true == isRequestAtQueue && 2 > popupStatus) {
            Log.e(TAG, "Fail to get popup Info");

            if (showViewListener != null) {
                showViewListener.onFailed();
            }

            isCalledPromotion = false;
        } else if (false == isRequestAtQueue && true == isCalledPromotion) {
            Log.e(TAG, "Already API called : showPromotionView");

            if (showViewListener != null) {
                showViewListener.onFailed();
            }

            // The flag is left set: it is the guard of the earlier call that is still in
            // progress.

        } else {
            isCalledPromotion = true;

            // With no session yet, the replay is queued on the session's own queue before
            // initialize is called, so it is already waiting when initialization proceeds.
            if (SessionStatus.NONE == sessionStatus) {
                Log.d(TAG, "session not initialized. waiting...");

                Runnable r = new Runnable() {
                    @Override
                    public void run() {
                        showWebView(webViewLocation, showViewListener, true);
                    }
                };

                sessionImpl.getQueue().add(r);
                sessionImpl.initialize();
            } else if (SessionStatus.INITIALIZING == sessionStatus) {
                Log.d(TAG, "session initialing.. waiting...");

                Runnable r = new Runnable() {
                    @Override
                    public void run() {
                        showWebView(webViewLocation, showViewListener, true);
                    }
                };

                sessionImpl.getQueue().add(r);
            } else {
                // The session is usable but popup info was never fetched or the last fetch failed,
                // so queue the replay and start a fetch that will drain it.
                if (popupStatus == 0) {
                    Log.d(TAG, "popup not initialized. waiting...");

                    Runnable r = new Runnable() {
                        @Override
                        public void run() {
                            showWebView(webViewLocation, showViewListener, true);
                        }
                    };

                    queue.add(r);
                    requestPromotionViewInfo();
                } else if (1 == popupStatus) {
                    Log.d(TAG, "popup initialing.. waiting...");

                    Runnable r = new Runnable() {
                        @Override
                        public void run() {
                            showWebView(webViewLocation, showViewListener, true);
                        }
                    };

                    queue.add(r);
                } else {
                    final Activity activity = ActivityManager.getInstance().getActivity();
                    final String userId = sessionImpl.getPlayerID();    // userId
                    final String gameInfoUrl = sessionImpl.getUrl("gameInfoUrl"); // game Info

                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            int theme = android.R.style.Theme_Translucent_NoTitleBar_Fullscreen;

                            // The dialog and showUrlMap get the same showUrls list under this
                            // location, and currentLocation is updated so later close logs search
                            // that list.
                            promotionDialog = new PromotionDialog(activity, webViewLocation, theme, showUrls, gameInfoUrl, userId, showViewListener);
                            showUrlMap.put(webViewLocation, showUrls);
                            currentLocation = webViewLocation;
                            // Clearing the flag on dismiss is what allows the next direct show
                            // call.
                            promotionDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                @Override
                                public void onDismiss(DialogInterface dialog) {
                                    Log.v(TAG, "webViewDialog onDismiss");
                                    isCalledPromotion = false;
                                }
                            });

                            // Session cookies and common cookies are both set before open so the
                            // page loads with them.
                            Map<String, String> cookies = sessionImpl.getCookieForPromotionView(); // getCookies
                            CookieHelper.setZalvovanCookies(activity, cookies); // Set Cookie

                            Map<String, String> commonCookies = sessionImpl.getCommonCookies(); // getCommonCookies
                            CookieHelper.setZalvovanCookies(activity, commonCookies); // Set Common Cookie

                            // Only this exact result clears the flag here; for any other result
                            // the flag stays set until the dialog is dismissed.
                            String isSuccess = promotionDialog.open();  // PromotionDialog Open
                            if (isSuccess.equals("There is no data to show WebView")) { // no data case
                                isCalledPromotion = false;
                            }
                        }
                    });
                }
            }
        }
    }

    /**
     * Lets callers outside this class clear or set the duplicate-call guard directly.
     */
    public void setIsCalledPromotion(boolean isCalledPromotion) {
        this.isCalledPromotion = isCalledPromotion;
    }

    public String getActionScript(String url) {
        String reloadUrl = null;

        if (url.startsWith("http://receiveRewardOk") || url.startsWith("http://receiverewardok")) {
            int subStart = url.indexOf("action=");
            if (subStart > -1) {
                reloadUrl = url.substring(subStart + ("action=".length()));
                Log.v(TAG, "reload url : " + reloadUrl);
            }
        }
        return reloadUrl;
    }

    public String getUserIDUrl(String url) {
        Log.i(TAG, "USERID WINDOW");
        String userIdUrl = null;

        if (url.contains("http://[userIdLink]")) {
            int cmdIndex = "http://[userIdLink]".length();

            String userID = SessionImpl.getInstance().getPlayerID();
            userIdUrl = url.substring(cmdIndex);

            if (userIdUrl.contains("?")) {
                userIdUrl += "&userId=" + userID;
            } else {
                userIdUrl += "?userId=" + userID;
            }
        }

        return userIdUrl;
    }

    /**
     * Same prefix cut as getUserIDUrl, without adding any parameter; returns null when the marker
     * is absent.
     */
    public String getCurrentWindowUrl(String url) {
        String selfUrl = null;

        if (url.contains("http://[selfLink]")) {
            int cmdIndex = "http://[selfLink]".length();
            selfUrl = url.substring(cmdIndex);
        }

        return selfUrl;
    }

    /**
     * Logs nothing when the seq is not found at currentLocation. Segment fields missing from the
     * entry are sent as -1, and a missing seq is sent as 0.
     */
    public void sendClosePromotionViewLog(int seq) {
        JSONObject showData = getWebViewData(seq);

        if (showData == null) {
            return;
        }

        int closeSeq = showData.optInt("seq", 0);
        int csId = -1;
        long hId = -1L;
        long sId = -1L;

        JSONObject segmentInfo = showData.optJSONObject("segmentInfo");
        if (segmentInfo != null) {
            csId = segmentInfo.optInt("csId", -1);
            hId = segmentInfo.optLong("hId", -1L);
            sId = segmentInfo.optLong("sId", -1L);
        }

        PromotionLog.closePopupView(currentLocation, closeSeq, csId, hId, sId);
    }

    /**
     * Linear search of the list stored for currentLocation; the first entry whose int "seq" equals
     * the argument wins. An entry without an int seq throws, which ends the search with null,
     * since a match before it would already have stopped the loop.
     */
    private JSONObject getWebViewData(int seq) {

        JSONObject showData = null;

        if (showUrlMap.containsKey(currentLocation)) {

            try {
                final List<JSONObject> datas = showUrlMap.get(currentLocation);

                for (JSONObject webViewData : datas) {
                    int webViewDataSeq = webViewData.getInt("seq");

                    if (seq == webViewDataSeq) {
                        showData = webViewData;
                        break;
                    }
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }

        }

        return showData;
    }


    /**
     * Holder idiom: the single instance is created when getInstance first touches this class.
     */
    private static class PromotionHolder {
        static final Promotion instance = new Promotion();
    }

    private Promotion() {
    }

    public static Promotion getInstance() {
        return PromotionHolder.instance;
    }
}
