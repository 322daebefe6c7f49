/*
 * Runs the custom shop plug-in as a single shared instance that opens a full-screen shop dialog
 * and reacts to session lifecycle events and deep links. Session hooks record the kit version,
 * reset badge state and the stored nickname, and start an SKU-list deep link after sign-in.
 * Incoming deep links are routed by URI path: badge links go to the badge manager, show links open
 * the dialog for a product code, and purchase links report the result. The shared state is the one
 * dialog reference (at most one dialog at a time), the listener saved when a dialog opened, and
 * the nickname set through the static setNickname and read when a dialog is built.
 */
package com.zalvovan.uiview;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.zalvovan.Log;
import com.zalvovan.Result;
import com.zalvovan.UIView;
import com.zalvovan.core.ActivityManager;
import com.zalvovan.core.SessionImpl;
import com.zalvovan.plugin.IDeepLink;
import com.zalvovan.plugin.IUIView;
import com.zalvovan.uiview.customshop.CustomShopBadgeManager;
import com.zalvovan.uiview.customshop.CustomShopDataManager;
import com.zalvovan.uiview.customshop.CustomShopDeepLinkManager;
import com.zalvovan.uiview.customshop.CustomShopDialog;
import com.zalvovan.uiview.customshop.CustomShopLog;
import com.zalvovan.util.CookieHelper;
import com.zalvovan.util.Utils;

import java.util.Map;

public class CustomShop implements IUIView, IDeepLink {

    /**
     * Overwritten by every setLocation call; it is static, so the value is shared by the whole
     * class rather than kept per instance.
     */
    public static int CUSTOM_SHOP;
    private static final String VERSION = "1.0.1.4002";
    private static final String TAG = CustomShop.class.getName();

    /**
     * Written only by the static setNickname on the singleton, and only with a non-empty value;
     * cleared on session initialize and update. It is read when a dialog is built, so a change
     * made while a dialog is open does not reach that dialog.
     */
    private String nickname;
    /**
     * Listener from the latest showCustomShop call that got past its checks; purchase reports
     * rewards through it. Dismissing the dialog does not clear it.
     */
    private UIView.UIViewListener uiViewListener;
    /**
     * Non-null while a dialog exists; showCustomShop refuses to open a second one while this is
     * set. It is cleared by the dismiss listener, close and onDestroy.
     */
    private CustomShopDialog customShopDialog;
    
    // 102 : 구매가능시간이 아닌 경우
    // 103 : 구매 최대 획수 초과
    private static int CUSTOM_SHOP_PURCHASE_NOT_RECEIVE = 97;
    private static int CUSTOM_SHOP_PURCHASE_MAX_NUMBER = 98;
    private static int CUSTOM_SHOP_PURCHASE_AMOUNT_LIMIT = 99;
    private static int CUSTOM_SHOP_PURCHASE_INSPECTION = 100;
    private static int CUSTOM_SHOP_PURCHASE_UNAVAILABLE_TIME = 102;
    private static int CUSTOM_SHOP_PURCHASE_MAX_NUMBER_PURCHASE = 103;

    @Override
    public void setLocation(int location, int extension) {
        CUSTOM_SHOP = location;
    }

    @Override
    public void close() {
        // The dismiss listener also clears the field and calls onClosed; clearing it here as well
        // lets a new show pass the already-open check at once.
        if( customShopDialog != null ) {
            customShopDialog.dismiss();
            customShopDialog = null;
        }
    }

    @Override
    public void onResume() {
        // Stub.
    }

    @Override
    public void onPause() {
        // Stub.
    }

    @Override
    public void onStop() {
        // Stub.
    }

    @Override
    public void onDestroy() {
        if( customShopDialog != null ) {
            customShopDialog.dismiss();
            customShopDialog = null;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Stub.
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Stub.
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Stub.
    }

    @Override
    public void onCreatedSession() {
        Context context = ActivityManager.getInstance().getApplicationContext();
        CustomShopDataManager customShopDataManager = new CustomShopDataManager(context);
        String kitVersion = customShopDataManager.getKitVersion();

        // The version is logged and stored only when none is stored yet or the stored one differs,
        // so the log fires once per version change rather than once per session.
        if( kitVersion == null || !kitVersion.equals(CustomShop.VERSION) ) {
            CustomShopLog.kitVersion(CustomShop.VERSION);

            customShopDataManager.setKitVersion(CustomShop.VERSION);
        }

        CustomShopBadgeManager.getInstance().setIntervalMillis();
    }

    @Override
    public void onInitializedSession() {
        // Clearing the nickname here keeps a value set before the session changed from being
        // passed to the next dialog.
        CustomShopBadgeManager.getInstance().reset();
        nickname = null;
    }

    @Override
    public void onSignedSession() {
        // If this link comes back through onDeepLink, its /skulist path is accepted and does
        // nothing there.
        Uri uri = CustomShopDeepLinkManager.getSkuListUri();
        CustomShopDeepLinkManager.startDeepLink(uri);
    }

    @Override
    public void onUpdatedSession(int actionCode) {
        CustomShopBadgeManager.getInstance().reset();
        nickname = null;
   }

    @Override
    public void onDeepLink(Uri uri) {
        parseUri(uri);
    }

    @Override
    public void show(int interval, @Nullable UIView.UIViewListener uiViewListener) {
        Activity activity = ActivityManager.getInstance().getActivity();
        // Opens the shop without a product code; the caller's listener, which may be null, gets
        // the open, close and fail events.
        showCustomShop(activity, null, uiViewListener);
    }

    /**
     * Checks run in order: no activity, dialog already open, empty shop URL; each failure calls
     * onFailed and opens nothing. Once they pass, the session's common cookies are applied and the
     * listener is saved before the dialog is built. The dialog is built on the UI thread because
     * callers may be on any thread.
     */
    private void showCustomShop(final Activity activity, final String displayProductCode, final UIView.UIViewListener uiviewListener) {
        if( activity == null ) {
            Log.e(TAG, "Activity is null");
            if( uiviewListener != null ) {
                uiviewListener.onFailed();
            }
        } else {
            if( customShopDialog != null ) {
                Log.e(TAG, "Already API called : showCustomShop");
                if( uiviewListener != null ) {
                    uiviewListener.onFailed();
                }
            } else {
                SessionImpl sessionImpl = SessionImpl.getInstance();
                final String customShopUrl = sessionImpl.getUrl("customShopUrl");

                if( TextUtils.isEmpty(customShopUrl) ) {
                    Log.e(TAG, "customShopUrl is null or empty ");
                    if( uiviewListener != null ) {
                        uiviewListener.onFailed();
                    }
                }  else {
                    Map<String, String> cookies = SessionImpl.getInstance().getCommonCookies();
                    CookieHelper.setZalvovanCookies(activity, cookies);
                    uiViewListener = uiviewListener;
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            int style = android.R.style.Theme_Translucent_NoTitleBar_Fullscreen;
                            Log.d(TAG, "customShopUrl : " + customShopUrl);
                            customShopDialog = new CustomShopDialog(activity, style, customShopUrl, uiviewListener);
                            // Reports onClosed and frees the dialog slot, so the next show call
                            // can open a new dialog.
                            customShopDialog.setOnDismissListener( new DialogInterface.OnDismissListener() {
                                @Override
                                public void onDismiss(DialogInterface dialog) {
                                    if( uiviewListener != null ) {
                                        uiviewListener.onClosed();
                                    }
                                    customShopDialog = null;
                                }
                            });
                             // The nickname and product code must be set before show; the product
                             // code is null when the shop was opened through the public show.
                             customShopDialog.setNickname(nickname);
                             customShopDialog.setDisplayProductCode(displayProductCode);
                             customShopDialog.show();

                             // onOpened fires on the UI thread right after show returns.
                             if ( uiviewListener != null ) {
                                 uiviewListener.onOpened();
                             }
                        }
                    });
                }
            }
        }
    }

    private void parseUri(Uri uri) {
        Log.d(TAG, "parseUri Uri : " + uri.toString());
        String path = uri.getPath();
        // Routes on the path alone; for example a link with path /purchase and query resultCode=0
        // goes to purchase, which rewards through the saved listener.
        switch (path) {
            case "/badge":
                CustomShopBadgeManager.getInstance().badge(uri);
                break;
            case "/show":
                show(uri);
                break;
            case "/purchase":
                purchase(uri);
                break;
            case "/skulist":
                break;
            default:
                Log.w(TAG, "onDeepLink: unknown path");
                break;
            }
    }

    private void show(Uri uri) {
        // Null when the link has no displayProductCode parameter; the dialog then gets null, as
        // with the public show.
        String displayProductCode = uri.getQueryParameter("displayProductCode");
        final Activity activity = ActivityManager.getInstance().getActivity();
        // If the dialog opens, this listener replaces the saved one, so a later successful
        // purchase calls onRewarded here, which starts the rewarded deep link.
        showCustomShop(activity, displayProductCode, new UIView.UIViewListener() {
            @Override
            public void onOpened() {
                Log.d(TAG, "CustomShop Opened");
            }

            @Override
            public void onClosed() {
                Log.d(TAG, "CustomShop Closed");
            }

            @Override
            public void onFailed() {
                Log.d(TAG, "CustomShop Failed");
            }

            @Override
            public void onRewarded() {
                Log.d(TAG, "CustomShop Rewarded");
                Uri uri = CustomShopDeepLinkManager.getRewardedUri();
                CustomShopDeepLinkManager.startDeepLink(uri);
            }
        });
    }

    private void purchase(Uri uri) {
        String resultCode = uri.getQueryParameter("resultCode");
        // "0" rewards through the saved listener and "-1005" shows nothing. Any other code shows
        // an alert: for example "98" gives the generic line plus the max-number line.
        if( !TextUtils.isEmpty(resultCode) && resultCode.equals("0") ) {
            if( uiViewListener != null ) {
                uiViewListener.onRewarded();
            }
        } else if( resultCode.equals("-1005") ) {
            // No alert for this result code.
        } else {
            showAlertDialog(resultCode);
        }

        // The open dialog is told the raw result code in every case, after any reward or alert.
        if( customShopDialog != null ) {
            customShopDialog.purchaseResult(resultCode);
        }
    }

    private void showAlertDialog(final String resultCode) {
        final Activity activity = ActivityManager.getInstance().getActivity();
        // With no current activity the alert is skipped without logging.
        if( activity != null ) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The code is parsed here, on the UI thread, and getPurchaseFailMessage looks
                    // up the current activity again to read the string resources.
                    String message = getPurchaseFailMessage(Integer.parseInt(resultCode));
                    String ok = activity.getString(Utils.getStringId(activity, "nm_uiview_ok"));
                    AlertDialog.Builder dialog = new AlertDialog

                            .Builder(activity);
                    // The only button just closes the alert; nothing else happens on OK.
                    dialog.setPositiveButton(ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if( dialog != null ) {
                                dialog.dismiss();
                            }
                        }
                    });
                    dialog.setMessage(message);
                    dialog.show();
                }
            });
        }
    }

    /**
     * Public static entry point: the call is logged first, and a null or empty nickname is
     * ignored, so the earlier value stays.
     */
    public static void setNickname(String nickname) {
        String args = "Parameters\n";
        args += "nickname : " + nickname;
        Log.APICalled("void CustomShop.setNickname()", args);

        if( TextUtils.isEmpty(nickname) ) {
            Log.d(TAG, "nickname is null or empty");
        } else {
            getInstance().nickname = nickname;
        }
    }

    /**
     * The call is logged and the callback is passed unchanged to the badge manager.
     */
    public static void requestBadgeCount(final BadgeCountCallback callback) {
        String args = "Parameters\n";
        args += "callback : " + callback;
        Log.APICalled("void CustomShop.requestBadgeCount()", args);

        CustomShopBadgeManager.getInstance().requestBadgeCount(callback);
    }

    /**
     * Returns null when there is no activity. Otherwise it builds the generic failure text
     * followed by the code in brackets, and adds a newline and a specific line only for the known
     * codes. For example, 102 gives the failure text, "(102)", then the unavailable-time text on
     * the next line, while 5 gives only the failure text and "(5)".
     */
    private String getPurchaseFailMessage(int resultCode) {
        Activity activity = ActivityManager.getInstance().getActivity();
        String msg = null;
        if( activity != null ) {
            String purchase = activity.getString(Utils.getStringId(activity, "nm_failed_to_purchase"));
            purchase += "(" + resultCode + ")"; // Error Code.
            StringBuilder sb = new StringBuilder(purchase);

            if( CUSTOM_SHOP_PURCHASE_NOT_RECEIVE == resultCode ) {
                sb.append("\n");
                sb.append(activity.getString(Utils.getStringId(activity, "nm_customshop_purchase_not_receive")));
            } else if( CUSTOM_SHOP_PURCHASE_MAX_NUMBER == resultCode ) {
                sb.append("\n");
                sb.append(activity.getString(Utils.getStringId(activity, "nm_customshop_purchase_max_number")));
            } else if( CUSTOM_SHOP_PURCHASE_AMOUNT_LIMIT == resultCode ) {
                sb.append("\n");
                sb.append(activity.getString(Utils.getStringId(activity, "nm_customshop_purchase_amount_limit")));
            } else if( CUSTOM_SHOP_PURCHASE_INSPECTION == resultCode ) {
                sb.append("\n");
                sb.append(activity.getString(Utils.getStringId(activity, "nm_customshop_purchase_inspection")));
            } else if( CUSTOM_SHOP_PURCHASE_UNAVAILABLE_TIME == resultCode ) {
                sb.append("\n");
                sb.append(activity.getString(Utils.getStringId(activity, "nm_customshop_purchase_unavailable_time")));
            } else if( CUSTOM_SHOP_PURCHASE_MAX_NUMBER_PURCHASE == resultCode ) {
                sb.append("\n");
                sb.append(activity.getString(Utils.getStringId(activity, "nm_customshop_purchase_max_number_purchase")));
            }

            msg = sb.toString();
        }

        return msg;
    }

    private CustomShop() {
        // Runs once, when getInstance first loads the holder class, so the plug-in version is
        // logged a single time per process.
        android.util.Log.i(TAG, "[Plug-in Version] " + "CustomShop" + " : " + CustomShop.VERSION);
    }

    public static CustomShop getInstance() {
        // The holder class is initialized on its first use, and JVM class initialization makes
        // that creation happen only once even when several threads call this at the same time.
        return CustomShopHolder.instance;
    }

    private static class CustomShopHolder {
        static final CustomShop instance = new CustomShop();
    }

    /**
     * Implemented by callers of requestBadgeCount, which hands it to the badge manager unchanged.
     */
    public interface BadgeCountCallback {
        void onResponse(Result result, int count);
    }
}
