/*
 * Keeps game guide content stored in a WebView's localStorage in step with a server, then records
 * which guide version and locale are stored. requestInfo asks the contents-list endpoint for
 * changes since the stored version. parseResponse decides whether an update is needed and, for
 * each listed entry, either downloads its content or deletes it. Downloads and deletions become
 * localStorage scripts run through evaluateJavascript. updatedCount and totalCount are shared
 * across the asynchronous callbacks, and saveVersion persists the new version and locale through
 * GameGuideDataManager only once the number of finished entries equals the list length.
 */
package com.zalvovan.uiview.gameguide;

import android.os.Build;
import android.text.TextUtils;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.zalvovan.Log;
import com.zalvovan.Result;
import com.zalvovan.core.ConfigurationImpl;
import com.zalvovan.core.SessionImpl;
import com.zalvovan.network.HttpAsyncTask;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GameGuideContentManager {

    private static final String TAG = GameGuideContentManager.class.getName();

    private WebView webView;
    /**
     * Version and locale last fully applied, read from stored preferences at construction, where
     * the version defaults to 0 and the locale to null.
     */
    private long currentVersion;
    /**
     * Values announced by the latest list response; they replace the current ones only in
     * saveVersion.
     */
    private long updateVersion;
    private String currentLocale;
    private String updateLocale;
    /**
     * Number of entries in the current list and how many have finished; saveVersion compares the
     * two.
     */
    private int totalCount;
    private int updatedCount;

    /**
     * Status codes from list entries, compared ignoring case; created and updated entries are
     * handled alike by fetching their content.
     */
    public final String CONTENT_CREATED = "c";
    public final String CONTENT_UPDATED = "u";
    public final String CONTENT_DELETED = "d";


    /**
     * GameGuideDataManager's preferences must already exist, created by one of its Context-taking
     * methods, because the stored version and locale are read here.
     */
    public GameGuideContentManager(WebView webView) {
        this.webView = webView;
        this.currentVersion = GameGuideDataManager.getGameGuideVersion();
        this.updateVersion = 0L;
        this.currentLocale = GameGuideDataManager.getGameGuideLocale();
        this.updateLocale = null;
    }

    /**
     * Returns with only a log when no gameGuideUrl is configured. The configured language, or the
     * device default locale when that is empty, is sent as locale. guideLocale is the stored guide
     * locale, or that same language on a first run, so parseResponse later compares against a
     * non-null currentLocale.
     */
    public void requestInfo() {
        Log.d(TAG, "requestInfo");

        SessionImpl session = SessionImpl.getInstance();
        String gameGuideUrl = session.getUrl("gameGuideUrl");

        if (TextUtils.isEmpty(gameGuideUrl)) {
            Log.e(TAG, "GameGuideUrl is null or empty.");
            return;
        }

        ConfigurationImpl configuration = ConfigurationImpl.getInstance();
        String language = configuration.getLanguage();

        if (TextUtils.isEmpty(language)) {
            language = Locale.getDefault().toString();
        }

        if (TextUtils.isEmpty(currentLocale)) {
            currentLocale = language;
        }

        String url = String.format("%s/api/1/contentslist", gameGuideUrl);
        Map<String, String> param = new HashMap<String, String>();
        param.put("version", String.valueOf(currentVersion));
        param.put("gameCode", configuration.getGameCode());
        param.put("locale", language);
        param.put("guideLocale", currentLocale);

        // Only a successful result is parsed; a failure is logged and the stored version stays as
        // it was.
        HttpAsyncTask httpAsyncTask = new HttpAsyncTask(url, "GET");
        httpAsyncTask.addHeader("Accept", "application/json");
        httpAsyncTask.execute(param, new HttpAsyncTask.HttpAsyncTaskListener() {
            @Override
            public void onReceive(Result result, String response) {
                Log.d(TAG, response);
                if (result.isSuccess()) {
                    Log.d(TAG, response);
                    parseResponse(response);
                } else {
                    Log.e(TAG, "requestInfo error " + result.toString());
                }
            }
        });
    }

    /**
     * A nonzero errorCode or a missing guideLocale ends processing with nothing changed, and JSON
     * errors are printed and swallowed.
     */
    private void parseResponse(String response) {
        try {
            JSONObject jsonObject = new JSONObject(response);

            int errorCode = jsonObject.optInt("errorCode", 0);
            if (errorCode != 0) {
                String errorInfo = jsonObject.optString("errorInfo");
                String errorMessage = jsonObject.optString("errorMessage");
                String errorCause = jsonObject.optString("errorCause");
                StringBuilder sb = new StringBuilder();
                sb.append("RequestInfo Error");
                sb.append("errorInfo: ").append(errorInfo);
                sb.append("errorMessage: ").append(errorMessage);
                sb.append("errorCause: ").append(errorCause);
                Log.e(TAG, sb.toString());
                return;
            }

            updateLocale = jsonObject.optString("guideLocale", null);
            updateVersion = jsonObject.optLong("updateVersion", 0);
            Log.i(TAG, "CurrentLocale: " + currentLocale + ", updateLocale: " + updateLocale);
            Log.i(TAG, "CurrentVersion: " + currentVersion + ", updateVersion: " + updateVersion);

            if (TextUtils.isEmpty(updateLocale)) {
                Log.w(TAG, "Locale is null or empty.");
                return;
            }

            // An update runs when the locale changes or the version grows. With currentVersion 5
            // and updateVersion 5 in the same locale (case ignored) nothing happens, but a locale
            // switch at version 5 still processes the list.
            if (currentLocale.equalsIgnoreCase(updateLocale) && updateVersion <= currentVersion) {
                Log.i(TAG, "This is the latest version.");
                return;
            }

            JSONArray jsonArray = jsonObject.optJSONArray("list");
            // An empty or missing list returns before totalCount is set, so nothing is saved for
            // this response.
            if (jsonArray == null || jsonArray.length() <= 0) {
                return;
            }

            // Resets the progress counters for this list; each entry must later add one to
            // updatedCount for the new version to be saved.
            totalCount = jsonArray.length();
            updatedCount = 0;

            for (int i = 0; i < totalCount; i++) {
                final JSONObject object = (JSONObject)jsonArray.get(i);
                final String status = object.optString("status");
                final String detailId = object.optString("detailId");
                final String contentsURL = object.optString("contentsEditorPath");

                // Entries lacking status or detailId, and entries with an unknown status, are
                // passed over without changing updatedCount.
                if (TextUtils.isEmpty(status) || TextUtils.isEmpty(detailId)) {
                    continue;
                }

                if (status.equalsIgnoreCase(CONTENT_CREATED)) {
                    requestContentData(detailId, contentsURL);
                } else if (status.equalsIgnoreCase(CONTENT_UPDATED)) {
                    requestContentData(detailId, contentsURL);
                } else if (status.equalsIgnoreCase(CONTENT_DELETED)) {
                    deleteContentData(detailId);
                } else {
                    Log.e(TAG, "parseResponse error: Not defined status.");
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * An empty content URL counts the entry as done at once, with no request. Otherwise the body
     * is fetched and, on success, stored under detailId; a failed fetch leaves the entry
     * uncounted.
     */
    private void requestContentData(final String detailId, String contentsURL) {
        Log.d(TAG, "requestContentData: " + contentsURL);

        if (TextUtils.isEmpty(contentsURL)) {
            Log.w(TAG, "contentsURL is empty. skip request");
            updatedCount++;
            return;
        }

        HttpAsyncTask httpAsyncTask = new HttpAsyncTask(contentsURL, "GET");
        httpAsyncTask.execute(new HttpAsyncTask.HttpAsyncTaskListener() {
            @Override
            public void onReceive(Result result, String response) {
                Log.d(TAG, response);
                if (result.isSuccess()) {
                    saveContentData(detailId, response);
                } else {
                    Log.e(TAG, "requestContentData error: " + result.toString());
                }
            }
        });
    }

    /**
     * The platform line separator is removed and the result trimmed before it is written to
     * localStorage under detailId. An empty body is ignored and not counted.
     */
    private void saveContentData(final String detailId, String detailData) {
        Log.d(TAG, "saveContentData " + detailData);

        if (TextUtils.isEmpty(detailData)) {
            return;
        }

        String replacedData = detailData.replace(System.getProperty("line.separator"), "");
        String trimmedData = replacedData.trim();
        // values are quoted as JS string literals so quotes in them cannot break the script
        StringBuilder sb = new StringBuilder();
        sb.append("window.localStorage.setItem(").append(JSONObject.quote(detailId)).append(", ");
        sb.append(JSONObject.quote(trimmedData)).append(");");

        evaluateJavascript(sb, detailId);
    }

    /**
     * Removes the detailId key from the WebView's localStorage; the entry counts as done once the
     * script has been handed to the WebView.
     */
    private void deleteContentData(final String detailId) {
        Log.d(TAG, "deleteContentData " + detailId);

        StringBuilder sb = new StringBuilder();
        sb.append("window.localStorage.removeItem(").append(JSONObject.quote(detailId)).append(");");
        evaluateJavascript(sb, detailId);
    }

    /**
     * On API 19 and above, the entry is counted in the evaluateJavascript callback, after the
     * script has run. Earlier versions load the script as a javascript: URL and count the entry
     * right away, without waiting for it to execute.
     */
    private void evaluateJavascript(StringBuilder javascript, String detailId) {
        if (Build.VERSION.SDK_INT >= 19) { // kitkat
            webView.evaluateJavascript(javascript.toString(), new ValueCallback<String>() {
                @Override
                public void onReceiveValue(String value) {
                    updatedCount++;
                    saveVersion();
                }
            });
        } else {
            javascript.insert(0, "javascript:");
            webView.loadUrl(javascript.toString());
            updatedCount++;
            saveVersion();
        }
    }

    /**
     * Persists updateVersion and updateLocale and adopts them as current only when every listed
     * entry has been counted. For example, with three entries, the third completion triggers the
     * save. Until then the earlier version stays stored, so the next requestInfo asks from that
     * version again.
     */
    private void saveVersion() {
        if (updatedCount == totalCount) {
            Log.d(TAG, "save Version: " + updateVersion + ", Locale: " + " " + updateLocale);
            GameGuideDataManager.setGameGuideVersion(updateVersion);
            GameGuideDataManager.setGameGuideLocale(updateLocale);
            currentVersion = updateVersion;
            currentLocale = updateLocale;
        }
    }
}
