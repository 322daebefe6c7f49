/*
 * Shows a coupon web dialog as a singleton plug-in driven by the host's activity and session
 * callbacks. show looks up the current activity; on its UI thread, it writes coupon cookies for
 * three fixed hosts and then the session's common cookies. It then builds the dialog with the
 * coupon url, the game-info url and the caller's listener, shows it, logs the display and reports
 * it opened. Dismissal reports it closed. Resume and configuration changes are forwarded to a
 * showing dialog, and session creation sends a version report once per change of the stored
 * version.
 */
package com.zalvovan.uiview;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;

import com.zalvovan.Log;
import com.zalvovan.UIView;
import com.zalvovan.core.ActivityManager;
import com.zalvovan.core.ConfigurationImpl;
import com.zalvovan.core.SessionImpl;
import com.zalvovan.plugin.IUIView;
import com.zalvovan.uiview.coupon.CouponDataManager;
import com.zalvovan.uiview.coupon.CouponDialog;
import com.zalvovan.uiview.coupon.CouponLog;
import com.zalvovan.util.CookieHelper;
import com.zalvovan.util.Utils;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * 쿠폰 UI 제어 클래스.
 */
public class Coupon implements IUIView {
    /**
     * Last location given to setLocation; static and not read in this class.
     */
    public static int COUPON;

    private static final String TAG = Coupon.class.getName();
    /**
     * Dialog from the latest show, null until the first one. Each show replaces it.
     */
    private CouponDialog couponDialog;

    private static final String VERSION = "1.0.1.4000";

    @Override
    public void setLocation(int location, int screenOrientation) {
        this.COUPON = location;
    }

    @Override
    public void show(int location, final UIView.UIViewListener listener) {
        // The location is ignored, and a null activity here makes showCoupon fail synchronously.
        Activity mainActivity = ActivityManager.getInstance().getActivity();
        showCoupon(mainActivity, listener);
    }

    @Override
    public void close() {
        // Dismisses only a visible dialog; the dismiss listener then reports onClosed.
        if (couponDialog != null && couponDialog.isShowing()) {
            couponDialog.dismiss();
        }
    }

    @Override
    public void onCreatedSession() {
        // isNewVersion caches the new version as a side effect, so the report is sent once per
        // version change.
        if (isNewVersion(ActivityManager.getInstance().getApplicationContext())) {
            String kitName = "Coupon";
            String version = Coupon.VERSION;
            String gameCode = ConfigurationImpl.getInstance().getGameCode();
            CouponLog.sendNewVersion(kitName, version, gameCode);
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
        if (couponDialog != null && couponDialog.isShowing()) {
            couponDialog.onResume();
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
        if (couponDialog != null) {
            couponDialog.dismiss();
        }

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        if (couponDialog != null && couponDialog.isShowing()) {
            couponDialog.onConfigurationChanged();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

    }

    /**
     * Returns true and caches VERSION when the stored value differs. The stored value must be
     * non-null for equals.
     */
    boolean isNewVersion(Context context) {
        boolean isNew = false;

        String version = CouponDataManager.getVersion(context);
        if (!version.equals(VERSION)) {
            CouponDataManager.setVersion(context, VERSION);
            isNew = true;
        }
        return isNew;
    }

    /**
     * Everything except the null-activity failure runs later on the UI thread. Unlike the cafe
     * dialog, the orientation is left unchanged and the theme is not fullscreen.
     */
    private void showCoupon(final Activity activity, final UIView.UIViewListener uiViewListener) {
        if (activity == null) {
            Log.e(TAG, "Activity is null");

            if (uiViewListener != null) {
                uiViewListener.onFailed();
            }
        } else {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    SessionImpl session = SessionImpl.getInstance();
                    String contextUrl = session.getUrl("couponUrl");
                    // The coupon url is also used as the reference cookie value.
                    setCouponCookie(activity.getApplicationContext(), contextUrl);

                    Map<String, String> cookieTable = session.getCommonCookies();
                    CookieHelper.setZalvovanCookies(activity, cookieTable);

                    String gameInfoUrl = session.getUrl("gameInfoUrl");
                    int style = android.R.style.Theme_Translucent_NoTitleBar;
                    // The listener goes into the dialog as well as into the dismiss listener and
                    // the onOpened call below.
                    couponDialog = new CouponDialog(activity, style, contextUrl, gameInfoUrl, uiViewListener);
                    couponDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            if (uiViewListener != null) {
                                uiViewListener.onClosed();
                            }
                        }
                    });
                    couponDialog.show();
                    // The display is logged right after show returns, and onOpened follows without
                    // waiting for the page.
                    CouponLog.showCoupon();

                    if (uiViewListener != null) {
                        uiViewListener.onOpened();
                    }
                }
            });

        }
    }

    // Cookie 설정
    private void setCouponCookie(Context context, String referenceUrl) {
        SessionImpl session = SessionImpl.getInstance();

        Map<String, String> cookieTable = new HashMap<String, String>();
        cookieTable.put("marketType", com.zalvovan.Configuration.getMarket());
        cookieTable.put("gameCode", com.zalvovan.Configuration.getGameCode());
        String gameToken = session.getGameToken();
        cookieTable.put("gameToken", gameToken);

        cookieTable.put("channelingCode", "100");
        cookieTable.put("userId", session.getPlayerID());
        cookieTable.put("reference", referenceUrl);
        cookieTable.put("couponVersion", com.zalvovan.Configuration.getSDKVersion());
        cookieTable.put("timeZone", Utils.getTimeZone());
        cookieTable.put("NS_Lang", Locale.getDefault().toString());

        String region = session.getRegion();
        // The region is stored as returned, with no empty-string fallback, so a null region goes
        // into the HashMap as null.
        cookieTable.put("NS_Region", region);

        // The same map is written to three fixed hosts, each bare and with a leading dot to cover
        // subdomains. No host is derived from the coupon url.
        String url = "portal-one.example";
        CookieHelper.setCookies(context, url, cookieTable);
        CookieHelper.setCookies(context, "." + url, cookieTable);
        url = "portal-two.example";
        CookieHelper.setCookies(context, url, cookieTable);
        CookieHelper.setCookies(context, "." + url, cookieTable);
        url = "portal-three.example";
        CookieHelper.setCookies(context, url, cookieTable);
        CookieHelper.setCookies(context, "." + url, cookieTable);
    }

    private String convertMarketType(String type) {
        String code = "001";
        if (true == type.equalsIgnoreCase("googleplay")) {
            code = "001";
        } else if (true == type.equalsIgnoreCase("onestore")) {
            code = "003";
        }

        return code;
    }

    /**
     * Holder idiom: the single instance is created lazily on the first getInstance call.
     */
    private static class CouponHolder {
        static final Coupon instance = new Coupon();
    }

    /**
     * Private, so getInstance is the only way to obtain a Coupon. Logs the plug-in version once,
     * when the instance is created.
     */
    private Coupon() {
        android.util.Log.i(TAG, "[Plug-in Version] Coupon : " + VERSION);
    }

    public static Coupon getInstance() {
        return CouponHolder.instance;
    }

}
