package com.zalvovan.uiview;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.zalvovan.Log;
import com.zalvovan.UIView;
import com.zalvovan.core.ActivityManager;
import com.zalvovan.core.ConfigurationImpl;
import com.zalvovan.core.SessionImpl;
import com.zalvovan.plugin.IUIView;
import com.zalvovan.uiview.gameguide.GameGuideDataManager;
import com.zalvovan.uiview.gameguide.GameGuideDialog;
import com.zalvovan.uiview.gameguide.GameGuideLog;
import com.zalvovan.util.CookieHelper;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

/**
 * Shows a web game guide in a full-screen dialog as a single shared plug-in. The page URL is built
 * from the session's "gameGuideUrl", the game code and an optional menu id. A date string stored
 * for that URL and equal to today makes it skip the guide and report onClosed. Display options
 * come from a GameGuideViewConfiguration set statically, or built with defaults on first show.
 * When rotation is enabled, the activity follows the sensor while the guide is open and gets its
 * earlier orientation back on dismiss. Lifecycle calls reach the dialog while it is showing, and a
 * version log is sent on session creation.
 */
public class GameGuide implements IUIView {
    private static final String VERSION = "1.1.0.4007";
    private static final String TAG = GameGuide.class.getName();

    public static int GAME_GUIDE = 0;

    private GameGuideDialog gameGuideDialog;
    private GameGuideViewConfiguration configuration;

    private GameGuide() {
        android.util.Log.i(TAG, "[Plug-in Version] GameGuide : " + VERSION);
    }

    public static GameGuide getInstance() {
        return GameGuideHolder.instance;
    }

    private static class GameGuideHolder {
        static final GameGuide instance = new GameGuide();
    }

    @Override
    public void setLocation(int location, int order) {
        GAME_GUIDE = location;
    }

    @Override
    public void show(int order, @Nullable UIView.UIViewListener listener) {
        // The plug-in entry point has no menu id, so the page opens without a menu anchor.
        showGameGuide(null, listener);
    }

    public static void show(String menuId, @Nullable UIView.UIViewListener listener) {
        getInstance().showGameGuide(menuId, listener);
    }

    public static void setViewConfiguration(GameGuideViewConfiguration configuration) {
        // Affects later shows only; a dialog already open keeps the configuration it captured.
        getInstance().configuration = configuration;
    }

    private void showGameGuide(String menuId, UIView.UIViewListener listener) {
        // The default is built once and stored, so later shows reuse it until setViewConfiguration
        // replaces it.
        if (configuration == null) {
            configuration = new GameGuideViewConfiguration.Builder().build();
        }

        showGameGuide(menuId, configuration, listener);
    }

    private void showGameGuide(final String menuId, final GameGuideViewConfiguration configuration, final UIView.UIViewListener uiViewListener) {
        final Activity activity = ActivityManager.getInstance().getActivity();
        if (activity == null) {
            Log.w(TAG, "activity is null");
            if (uiViewListener != null) {
                uiViewListener.onFailed();
            }
            return;
        }

        // Without a guide URL from the session nothing can be shown, so the listener is failed.
        String gameGuideUrl = SessionImpl.getInstance().getUrl("gameGuideUrl");
        if (TextUtils.isEmpty(gameGuideUrl)) {
            Log.e(TAG, "gameGuideUrl is null or empty.");
            if (uiViewListener != null) {
                uiViewListener.onFailed();
            }
            return;
        }

        StringBuilder sb = new StringBuilder();
        sb.append(gameGuideUrl);

        // A slash is added only when missing. For example, base ".../guide", game code "G1" and
        // menu "m3" give ".../guide/G1#cont/m3", and ".../guide/" gives the same result.
        if (gameGuideUrl.endsWith("/")) {
            sb.append(ConfigurationImpl.getInstance().getGameCode());
        } else {
            sb.append("/").append(ConfigurationImpl.getInstance().getGameCode());
        }

        if (!TextUtils.isEmpty(menuId)) {
            sb.append("#cont/").append(menuId);
        }

        final String url = sb.toString();
        Log.d(TAG, "GameGuideUrl : " + url);

        // The saved date is looked up by the full URL, menu anchor included, so each menu page is
        // suppressed on its own.
        String saveDate = GameGuideDataManager.loadTransactions(activity.getApplicationContext(), url);
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());
        Date date = new Date();
        String currentTime = simpleDateFormat.format(date);

        // Compares day strings in the default time zone, so suppression lasts until the local date
        // changes, and the listener gets onClosed rather than onFailed.
        if (saveDate.equals(currentTime)) {
            Log.i(TAG, "Not Show Today");
            if (uiViewListener != null) {
                uiViewListener.onClosed();
            }
            return;
        }

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                int theme = android.R.style.Theme_Translucent_NoTitleBar_Fullscreen;

                // Set cookies before start popup.
                Map<String, String> cookieMap = SessionImpl.getInstance().getCommonCookies();
                CookieHelper.setZalvovanCookies(activity, cookieMap);

                // Captured before any change so the dismiss listener can restore exactly this
                // orientation.
                final int requestedOrientation = activity.getRequestedOrientation();
                boolean isUseRotation = configuration.isUseRotation();
                if (isUseRotation == true) {
                    // Follow the device sensor while the guide is shown
                    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
                }

                // Stored on the shared instance, so close and the lifecycle callbacks can reach
                // this dialog.
                GameGuide.getInstance().gameGuideDialog = new GameGuideDialog(activity, theme, url, configuration, uiViewListener);
                GameGuide.getInstance().gameGuideDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        // Restores the orientation only when the captured configuration enabled
                        // rotation, matching the change made before showing.
                        if (configuration.isUseRotation()) {
                            activity.setRequestedOrientation(requestedOrientation);
                        }

                        if (uiViewListener != null) {
                            uiViewListener.onClosed();
                        }
                    }
                });
                GameGuide.getInstance().gameGuideDialog.show();

                // onOpened follows show(), so the caller hears it only after the dialog has been
                // asked to appear.
                if (uiViewListener != null) {
                    uiViewListener.onOpened();
                }
            }
        });
    }

    @Override
    public void close() {
        if (gameGuideDialog != null && gameGuideDialog.isShowing()) {
            gameGuideDialog.dismiss();
        }
    }

    @Override
    public void onResume() {
        if (gameGuideDialog != null && gameGuideDialog.isShowing()) {
            gameGuideDialog.onResume();
        }
    }

    @Override
    public void onPause() { }

    @Override
    public void onStop() { }

    @Override
    public void onDestroy() {
        // Unlike the other plug-ins here, destroy dismisses only a dialog that is showing.
        if (gameGuideDialog != null && gameGuideDialog.isShowing()) {
            gameGuideDialog.dismiss();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration configuration) {
        if (gameGuideDialog != null && gameGuideDialog.isShowing()) {
            gameGuideDialog.onConfigurationChanged();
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
            String name = "GameGuide";
            String plugInVersion = VERSION;
            String gameCode = ConfigurationImpl.getInstance().getGameCode();
            GameGuideLog.sendNewVersion(name, plugInVersion, gameCode);
        }
    }

    @Override
    public void onInitializedSession() { }

    @Override
    public void onSignedSession() { }

    @Override
    public void onUpdatedSession(int reason) { }

    /**
     * Stores VERSION and returns true only when the saved version differs, so the new-version log
     * is sent once per change.
     */
    public boolean isNewVersion(Context context) {
        boolean isNewVersion = false;
        String savedVersion = GameGuideDataManager.getVersion(context);
        String currentVersion = VERSION;
        if (!savedVersion.equals(currentVersion)) {
            GameGuideDataManager.setVersion(context, currentVersion);
            isNewVersion = true;
        }
        return isNewVersion;
    }
}
