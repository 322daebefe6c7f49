/*
 * Runs an exit popup as a single shared plug-in. After sign-in, and after session updates whose
 * reason is not 2, it requests exit-view data and keeps its "exitView" JSON object in a field. On
 * a worker thread it also caches the game image named there into the app's files directory. show
 * opens ExitDialog with that JSON as text and a click handler. The handler either closes the
 * dialog and reports onClosed to the listener or, when there is no listener, ends the app. Session
 * initialisation resets the stored JSON to an empty object, so a popup shown before the next fetch
 * gets "{}".
 */
package com.zalvovan.uiview;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.view.View;

import com.zalvovan.Log;
import com.zalvovan.Result;
import com.zalvovan.UIView;
import com.zalvovan.core.ActivityManager;
import com.zalvovan.core.ConfigurationImpl;
import com.zalvovan.core.SessionImpl;
import com.zalvovan.network.HttpAsyncTask;
import com.zalvovan.plugin.IUIView;
import com.zalvovan.uiview.exit.ExitDataManager;
import com.zalvovan.uiview.exit.ExitDialog;
import com.zalvovan.uiview.exit.ExitLog;
import com.zalvovan.uiview.exit.ExitNetwork;
import com.zalvovan.util.CookieHelper;
import com.zalvovan.util.ThreadPoolManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;

import org.json.JSONException;
import org.json.JSONObject;

public class Exit implements IUIView {
    private static final String VERSION = "1.0.1.4000";

    private static final String TAG = Exit.class.getName();

    public static int EXIT = 0;
    /**
     * Chooses how the app ends when the popup is clicked without a listener: true sends the user
     * home and kills the process, false only finishes the current activity.
     */
    public static boolean isExitViewProcessKill = true;
    private ExitDialog exitDialog;
    /**
     * Replaced from a worker thread in requestExitViewInfo and read on the UI thread in showExit
     * when the dialog is built.
     */
    private JSONObject exitView;

    private Exit() {
        android.util.Log.i(TAG, "[Plug-in Version] Exit : " + VERSION);
        exitView = new JSONObject();
    }

    public static Exit getInstance() {
        return ExitHolder.instance;
    }

    private static class ExitHolder {
        static final Exit instance = new Exit();
    }

    @Override
    public void setLocation(int location, int order) {
        EXIT = location;
    }

    @Override
    public void show(int order, UIView.UIViewListener uiViewListener) {
        final UIView.UIViewListener listener = uiViewListener;
        final View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no listener the click exits the app instead of only closing the popup.
                if (listener == null) {
                    Activity activity = ActivityManager.getInstance().getActivity();
                    Log.v(TAG, "isExitViewProcessKill : " + isExitViewProcessKill);
                    if (!isExitViewProcessKill) {
                        activity.finish();
                    } else {
                        // The user is sent to the launcher first, so the app is already off screen
                        // when its process is killed.
                        Intent homeIntent = new Intent(Intent.ACTION_MAIN);
                        homeIntent.addCategory(Intent.CATEGORY_HOME);
                        homeIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        activity.startActivity(homeIntent);

                        Thread killProcess = new Thread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    // The pause gives the home intent time to start; an interrupt
                                    // is only printed, and the kill still follows.
                                    Thread.sleep(300);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }

                                android.os.Process.killProcess(android.os.Process.myPid());
                            }
                        });
                        killProcess.start();
                    }
                } else {
                    // With a listener the dialog is closed and control goes back to the caller,
                    // and the app keeps running.
                    close();
                    listener.onClosed();
                }
            }
        };

        showExit(onClickListener);
    }

    @Override
    public void close() {
        // Logs and returns when the popup was never shown, so calling close early is harmless.
        if (exitDialog == null) {
            Log.e(TAG, "exitDialog is null");
            return;
        }

        if (exitDialog.isShowing()) {
            exitDialog.dismiss();
        }
    }

    @Override
    public void onResume() {
        if (exitDialog != null && exitDialog.isShowing()) {
            exitDialog.onResume();
        }
    }

    @Override
    public void onPause() { }

    @Override
    public void onStop() { }

    @Override
    public void onDestroy() {
        // Dismisses even when the dialog is not showing.
        if (exitDialog != null) {
            exitDialog.dismiss();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration configuration) {
        if (exitDialog != null && exitDialog.isShowing()) {
            exitDialog.onConfigurationChanged();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {}

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {}

    @Override
    public void onCreatedSession() {
        Context context = ActivityManager.getInstance().getApplicationContext();
        boolean isNewVersion = isNewVersion(context);
        if (true == isNewVersion) {
            String name = "Exit";
            String plugInVersion = VERSION;
            String gameCode = ConfigurationImpl.getInstance().getGameCode();
            ExitLog.sendNewVersion(name, plugInVersion, gameCode);
        }
    }

    @Override
    public void onInitializedSession() {
        // Drops the data of the previous session until requestExitViewInfo stores a new object.
        exitView = new JSONObject();
    }

    @Override
    public void onSignedSession() {
        requestExitViewInfo();
    }

    @Override
    public void onUpdatedSession(int reason) {
        // Every update reason except 2 triggers a refetch.
        if (reason != 2) {
            requestExitViewInfo();
        }
    }

    /**
     * Returns true and stores VERSION only when the saved version differs, so the new-version log
     * fires once per change.
     */
    boolean isNewVersion(Context context) {
        boolean isNewVersion = false;
        String savedVersion = ExitDataManager.getVersion(context);
        String currentVersion = VERSION;
        if (!savedVersion.equals(currentVersion)) {
            ExitDataManager.setVersion(context, currentVersion);
            isNewVersion = true;
        }
        return isNewVersion;
    }

    private void showExit(final View.OnClickListener onClickListener) {
        SessionImpl sessionImpl = SessionImpl.getInstance();
        final Activity activity = ActivityManager.getInstance().getActivity();
        // Read on the calling thread before switching to the UI thread and passed to the dialog
        // with the exit-view data.
        final String gameInfoUrl = sessionImpl.getUrl("gameInfoUrl");

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                int theme = android.R.style.Theme_Translucent_NoTitleBar_Fullscreen;

                // Set cookies before start popup.
                Map<String, String> cookieMap = SessionImpl.getInstance().getCommonCookies();
                CookieHelper.setZalvovanCookies(activity, cookieMap);
                // The exit-view JSON is read when this runnable runs, so a fetch that finishes
                // first is included.
                exitDialog = new ExitDialog(activity, onClickListener, theme, exitView.toString(), gameInfoUrl);
                exitDialog.show();
            }
        });
    }

    private void requestExitViewInfo() {
        HttpAsyncTask.HttpAsyncTaskListener httpCallback = new HttpAsyncTask.HttpAsyncTaskListener() {
            @Override
            public void onReceive(Result result, final String response) {
                // A failed request is ignored, and the previously stored exitView stays in use.
                if (true == result.isSuccess()) {
                    Runnable run = new Runnable() {
                        @Override
                        public void run() {
                            try {
                                JSONObject responseDataJSONObject = new JSONObject(response);
                                // A missing "exitView" key throws before the field changes, but a
                                // missing "game" object throws after exitView has already been
                                // replaced, so no image is cached.
                                exitView = responseDataJSONObject.getJSONObject("exitView");
                                String imageUrl = exitView.getJSONObject("game").optString("imgUrl");
                                saveBitmapFromUrl(imageUrl);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    };

                    // The pool may be unavailable, in which case a plain thread runs the parse and
                    // download.
                    ThreadPoolExecutor threadPool = ThreadPoolManager.getInstance().getThreadPool();
                    if (threadPool == null) {
                        Thread thread = new Thread(run);
                        thread.start();
                    } else {
                        threadPool.execute(run);
                    }
                }
            }
        };

        SessionImpl sessionImpl = SessionImpl.getInstance();
        Context context = ActivityManager.getInstance().getApplicationContext();
        String url = sessionImpl.getUrl("marblePopUrl");
        String playerId = sessionImpl.getPlayerID();
        // The request sends the "marblePopUrl" session URL and the current player id, and the
        // answer arrives in httpCallback.
        ExitNetwork.requestExitViewInfo(context, url, playerId, httpCallback);
    }

    /**
     * Names the cached file after the last "/" segment of the URL. For example "a/b/logo.png"
     * becomes "logo.png", with a temporary "logo.pngtemp" beside it. Any query string stays part
     * of the name.
     */
    private boolean saveBitmapFromUrl(String imageUrl) {
        boolean isImageSave = true;
        Context context = ActivityManager.getInstance().getApplicationContext();
        StringBuffer stringBuffer = new StringBuffer();
        stringBuffer.append("preLoading UiView imageUrl");
        stringBuffer.append("\n");
        stringBuffer.append(imageUrl);
        stringBuffer.append("\n");

        String[] imageNameArray = imageUrl.split("/");
        int lastIndex = imageNameArray.length -1;
        String imageName = imageNameArray[lastIndex];
        String tempName = imageName + "temp";

        File imageFile = new File(context.getFilesDir(), imageName);
        File tempFile = new File(context.getFilesDir(), tempName);

        // An existing file counts as cached, with no freshness check, so a new image that has the
        // same file name is not fetched again.
        if (imageFile != null && imageFile.exists()) {
            stringBuffer.append("preLoading UiView image is already cached");
            stringBuffer.append("\n");
            stringBuffer.append("preLoading UiView End");
            Log.v(TAG, stringBuffer.toString());
        } else {
            // Downloads into the temporary file first; saveBitmapToFile renames it to the final
            // name.
            isImageSave = saveBitmapToFile(imageUrl, imageFile, tempFile);

            if (isImageSave == true) {
                stringBuffer.append("preLoading webViewPopUp image cache completed");
                stringBuffer.append("\n");
                Log.v(TAG, stringBuffer.toString());
            } else {
                if (imageFile != null && imageFile.exists()) {
                    imageFile.delete();
                }
                Log.v(TAG, stringBuffer.toString());
                return false;
            }
        }
        return isImageSave;
    }

    /**
     * Streams the URL into tempFile and then renames it to file. Any IOException, from a bad URL,
     * the network or a write, makes it return false.
     */
    private boolean saveBitmapToFile(String imageUrl, File file, File tempFile) {
        boolean isImageFileSave = false;

        try {
            URL url = new URL(imageUrl);
            InputStream inputStream = url.openStream();
            OutputStream outputStream = new FileOutputStream(tempFile);

            // Copies in 2048-byte chunks until read reports end of stream with -1.
            byte[] buffer = new byte[2048];
            int length = 0;
            while ((length = inputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, length);
            }

            inputStream.close();
            outputStream.close();

            if (tempFile != null && tempFile.canRead()) {
                if (tempFile.renameTo(file)) {
                    tempFile.delete();
                }
            }
            return true;
        } catch (IOException e) {}
        return isImageFileSave;
    }
}
