/*
 * Opens a cafe web page in a dialog that covers the screen, reached through a login gateway, as a
 * singleton plug-in driven by the host's activity and session callbacks. The static show entry
 * wraps the caller's listener so each callback is logged and then re-posted to the main looper,
 * and passes the cafe id to showCafe. On the activity's UI thread, showCafe writes session cookies
 * for the cafe domain, builds the dialog and reports it opened. Dismissing the dialog restores the
 * activity's earlier orientation and reports it closed. Lifecycle callbacks forward resume,
 * configuration changes and activity results to the current dialog. Session creation sends a
 * version report once per change of the stored version.
 */
package com.zalvovan.uiview;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.zalvovan.Log;
import com.zalvovan.UIView;
import com.zalvovan.core.ActivityManager;
import com.zalvovan.core.ConfigurationImpl;
import com.zalvovan.core.SessionImpl;
import com.zalvovan.plugin.IUIView;
import com.zalvovan.uiview.cafe.CafeDataManager;
import com.zalvovan.uiview.cafe.CafeDialog;
import com.zalvovan.uiview.cafe.CafeLog;
import com.zalvovan.util.CookieHelper;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class Cafe implements IUIView {
    /**
     * Holds the last location given to setLocation. It is static, so it is shared across callers,
     * and nothing in this class reads it.
     */
    public static int CAFE;

    private static final String TAG = Cafe.class.getName();
    /**
     * Dialog from the latest showCafe call, null until the first show. Each show replaces it, so
     * close and the lifecycle forwards act only on the most recent dialog.
     */
    private CafeDialog cafeDialog;

    /**
     * Compared with the cached version in isNewVersion and logged at construction.
     */
    private static final String VERSION = "1.0.0.4000";

    /**
     * Holder idiom: the instance is built lazily on the first getInstance call, and class
     * initialization runs once, so there is a single Cafe.
     */
    private static class CafeHolder {
        static final Cafe instance = new Cafe();
    }

    private Cafe() {
        android.util.Log.i(TAG, "[Plug-in Version] Cafe : " + VERSION);
    }

    public static Cafe getInstance() {
        return CafeHolder.instance;
    }

    /**
     * Static entry point that carries a cafe id into showCafe. With no current activity, it fails
     * on the caller's thread before any wrapping or reposting.
     */
    public static void show(final String cafeId, final UIView.UIViewListener listener) {
        String params = "Parameters\ncafeID : " + cafeId + "\nlistener : " + listener;
        Log.APICalled("void Cafe.show()", params);
        Log.d(TAG, params);

        Activity activity = ActivityManager.getInstance().getActivity();

        if (activity == null) {
            String message = "Session is not created. call API\nboolean Session.createSession(Activity activity)";
            Log.e(TAG, message);
            Log.d(TAG, "Cafe.show_callback onFailed");
            Log.APICallback("void Cafe.show()", "Activity is null\nonFailed");

            if (listener != null) {
                listener.onFailed();
            }
        } else {
            // Each wrapper callback logs on whatever thread raises it, then posts the caller's
            // callback to the main looper. The caller's listener therefore runs asynchronously,
            // even when the event already fires on the main thread.
            UIView.UIViewListener uiViewListener =  new UIView.UIViewListener() {
                @Override
                public void onOpened() {
                    Log.d(TAG, "Cafe.show_callback onOpened");
                    Log.APICallback("void Cafe.show()", "onOpened");
                    Handler mainThread = new Handler(Looper.getMainLooper());
                    mainThread.post(new Runnable() {
                        @Override
                        public void run() {
                            if (listener != null) {
                                listener.onOpened();
                            }
                        }
                    });
                }

                @Override
                public void onClosed() {
                    Log.d(TAG, "Cafe.show_callback onClosed");
                    Log.APICallback("void Cafe.show()", "onClosed");
                    Handler mainThread = new Handler(Looper.getMainLooper());
                    mainThread.post(new Runnable() {
                        @Override
                        public void run() {
                            if (listener != null) {
                                listener.onClosed();
                            }
                        }
                    });
                }

                @Override
                public void onFailed() {
                    Log.d(TAG, "Cafe.show_callback onFailed");
                    Log.APICallback("void Cafe.show()", "onFailed");
                    Handler mainThread = new Handler(Looper.getMainLooper());
                    mainThread.post(new Runnable() {
                        @Override
                        public void run() {
                            if (listener != null) {
                                listener.onFailed();
                            }
                        }
                    });
                }

                @Override
                public void onRewarded() {
                    Log.d(TAG, "Cafe.show_callback onRewarded");
                    Log.APICallback("void Cafe.show()", "onRewarded");
                    Handler mainThread = new Handler(Looper.getMainLooper());
                    mainThread.post(new Runnable() {
                        @Override
                        public void run() {
                            if (listener != null) {
                                listener.onRewarded();
                            }
                        }
                    });
                }
            };

            Cafe.getInstance().showCafe(cafeId, uiViewListener);
        }
    }

    @Override
    public void setLocation(int location, int screenOrientation) {
        // Only the location is kept; screenOrientation is ignored.
        this.CAFE = location;
    }

    @Override
    public void show(int location, @Nullable UIView.UIViewListener listener) {
        // The location is ignored and no cafe id is passed, so the cafeId cookie becomes an empty
        // string. The listener is called directly, without main-looper reposting.
        showCafe(null, listener);

    }

    /**
     * Returns at once. Cookie setup, dialog creation and onOpened run later on the activity's UI
     * thread, while a null activity fails immediately on the calling thread.
     */
    private void showCafe(final String cafeId, UIView.UIViewListener listener) {
        final Activity activity = ActivityManager.getInstance().getActivity();
        if (activity == null) {
            Log.e(TAG, "Activity is null");

            if (listener != null) {
                listener.onFailed();
            }
        } else {
            final UIView.UIViewListener finalListener = listener;
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    SessionImpl session = SessionImpl.getInstance();
                    String cafeUrl = session.getUrl("cafeUrl");
                    Map<String, String> cookies = session.getCommonCookies();

                    // Cookies are written before the dialog receives the gateway url, so they are
                    // already in place when the dialog is built.
                    setCafeCookie(activity.getApplicationContext(), cafeId, cafeUrl);
                    CookieHelper.setZalvovanCookies(activity, cookies);

                    String url = String.format("%s/gateway/login", cafeUrl);

                    int style = android.R.style.Theme_Translucent_NoTitleBar_Fullscreen;
                    // The current orientation is read before switching to sensor rotation so the
                    // dismiss listener can restore it. Reading it after the switch would capture
                    // the sensor value instead.
                    final int requestedOrientation = activity.getRequestedOrientation();
                    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
                    cafeDialog = new CafeDialog(activity, style, url);
                    cafeDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            activity.setRequestedOrientation(requestedOrientation);
                            if (finalListener != null) {
                                finalListener.onClosed();
                            }
                        }
                    });
                    cafeDialog.show();
                    if (finalListener != null) {
                        // Fires right after show is called, without waiting for the page to load.
                        finalListener.onOpened();
                    }
                }
            });
        }
    }

    @Override
    public void close() {
        // Dismisses only a visible dialog; the dismiss listener then restores orientation and
        // reports onClosed.
        if (cafeDialog != null && cafeDialog.isShowing()) {
            cafeDialog.dismiss();
        }
    }

    @Override
    public void onCreatedSession() {
        // isNewVersion stores the new version as a side effect, so the report is sent once per
        // version change rather than on every session.
        if (isNewVersion(ActivityManager.getInstance().getApplicationContext())) {
            String kitName = "Cafe";
            String version = Cafe.VERSION;
            String gameCode = ConfigurationImpl.getInstance().getGameCode();
            CafeLog.sendNewVersion(kitName, version, gameCode);
        }
    }

    @Override
    public void onInitializedSession() {
    }

    @Override
    public void onSignedSession() {
    }

    @Override
    public void onUpdatedSession(int updateResult) {
    }

    @Override
    public void onResume() {
        if (cafeDialog != null && cafeDialog.isShowing()) {
            cafeDialog.onResume();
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
        // Unlike close, this dismisses without checking whether the dialog is showing.
        if (cafeDialog != null) {
            cafeDialog.dismiss();
        }

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        if (cafeDialog != null && cafeDialog.isShowing()) {
            cafeDialog.onConfigurationChanged();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Forwards the result whenever a dialog has been created, even if it is no longer showing.
        if (cafeDialog != null) {
            cafeDialog.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Returns true and caches VERSION when the stored value differs, so a second call returns
     * false. The stored value must be non-null, because equals is called on it.
     */
    boolean isNewVersion(Context context) {
        boolean isNew = false;

        String cacheVersion = CafeDataManager.getVersion(context);
        if (!cacheVersion.equals(VERSION)) {
            CafeDataManager.setVersion(context, VERSION);
            isNew = true;
        }
        return isNew;
    }

    /**
     * Builds one cookie map from session and configuration values. It writes the map for both the
     * bare host and the dot-prefixed host, so the cookies cover the domain and its subdomains.
     */
    private void setCafeCookie(Context context, String cafeId, String cafeUrl) {
        SessionImpl session = SessionImpl.getInstance();

        Map<String, String> cookieTable = new HashMap<>();
        cookieTable.put("gameToken", session.getGameToken());
        cookieTable.put("gameCode", com.zalvovan.Configuration.getGameCode());
        cookieTable.put("playerId", session.getPlayerID());
        cookieTable.put("NMSDKVersion", com.zalvovan.Configuration.getSDKVersion());
        cookieTable.put("NS_Lang", Locale.getDefault().toString());

        String region = session.getRegion();
        // A null or empty region is stored as an empty string, so the cookie is always present.
        if (TextUtils.isEmpty(region)) {
            cookieTable.put("NS_Region", new String());
        } else {
            cookieTable.put("NS_Region", region);
        }

        cookieTable.put("channelingCode", "100");
        cookieTable.put("marketType", com.zalvovan.Configuration.getMarket());
        // A null or empty cafe id, as sent by the IUIView show, becomes an empty string.
        if (TextUtils.isEmpty(cafeId)) {
            cookieTable.put("cafeId", new String());
        } else {
            cookieTable.put("cafeId", cafeId);
        }

        String domain = getUrlWithoutProtocol(cafeUrl);
        // Without a usable domain, no cookies are written and only a warning is logged.
        if (TextUtils.isEmpty(domain)) {
            Log.w(TAG, "domain is null or empty");
        } else {
            Log.v(TAG, "domain : " + domain);
            CookieHelper.setCookies(context, domain, cookieTable);
            CookieHelper.setCookies(context, "." + domain, cookieTable);
        }
    }

    // URL에서 프로토콜 제거
    private String getUrlWithoutProtocol(String url) {
        String noProtocolUrl = url;

        if (url == null) {
            return null;
        }

        int idx = noProtocolUrl.indexOf(':');
        if (-1 != idx) {
            try {
                noProtocolUrl = url.substring(idx + 3);
            } catch (IndexOutOfBoundsException e) {
                e.printStackTrace();
            }
        }

        return noProtocolUrl;
    }

}
