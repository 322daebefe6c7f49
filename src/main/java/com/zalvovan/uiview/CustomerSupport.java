/*
 * Shows a customer-support web page inside a dialog, run as a single shared UI plug-in. show()
 * builds a default configuration if none was set. showConsult then checks the INTERNET permission,
 * caches the game code and player ID, reads the consult base URL from the session and builds a
 * long query string from session, device and cache values. If the date stored for that URL equals
 * today, it ends with onClosed. Otherwise it sets the session cookies and creates the dialog on
 * the UI thread. Until setLocation runs, every public page constant is 0 and only location 0
 * resolves to a page name.
 */
package com.zalvovan.uiview;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.zalvovan.UIView;
import com.zalvovan.cache.NetworkExtensionCache;
import com.zalvovan.core.ActivityManager;
import com.zalvovan.core.ChannelManager;
import com.zalvovan.core.ConfigurationImpl;
import com.zalvovan.core.SessionImpl;
import com.zalvovan.plugin.IUIView;
import com.zalvovan.uiview.customersupport.CustomerSupportDataManager;
import com.zalvovan.uiview.customersupport.CustomerSupportDialog;
import com.zalvovan.uiview.customersupport.CustomerSupportLog;
import com.zalvovan.util.CookieHelper;
import com.zalvovan.util.Utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * The only instance lives in CustomerSupportHolder, so every caller works on the same gameCode,
 * pinId, configuration and dialog fields.
 */
public class CustomerSupport implements IUIView {
    private static final String TAG = CustomerSupport.class.getName();

    /**
     * Offsets from DEFAULT_LOCATION; each offset is also the index of its page name in
     * CUSTOMER_SUPPORT_PAGE_NAMES.
     */
    private static final int LOC_HOME = 0;
    private static final int LOC_FAQ = 1;
    private static final int LOC_INQUIRY = 2;
    private static final int LOC_GUIDE = 3;
    private static final int LOC_INQUIRY_HISTORY = 4;

    /**
     * Absolute page numbers handed to show(), written by setLocation; they stay 0 until it is
     * called.
     */
    public static int HOME;
    public static int FAQ;
    public static int INQUIRY;
    public static int GUIDE;
    public static int INQUIRY_HISTORY;
    /**
     * Base of the page range; getPageName subtracts it from the requested location to get an array
     * index.
     */
    private static int DEFAULT_LOCATION = 0;

    /**
     * Order must match the LOC_ offsets: index 0 is home, 1 faq, 2 consult, 3 guide, 4 myList.
     */
    private static final String[] CUSTOMER_SUPPORT_PAGE_NAMES = {"home", "faq", "consult", "guide", "myList"};

    /**
     * Compared with the stored value in isNewVersion, so changing it makes the next created
     * session send one new-version log.
     */
    private static final String VERSION = "1.2.0.4002.1";
    private final String osType = "DVTY0001";
    private String consultType = "SDTY0003";
    private String partnerCode = "zalvovan";

    /**
     * gameCode and pinId are refreshed by initializeConsult on each show that passes the check,
     * and getConsultUrl then reads them, so that order must stay.
     */
    private String gameCode;
    private String pinId;
    private String mobileNumber;

    /**
     * Null until setViewConfiguration is called or the first show builds a default one, which is
     * then reused.
     */
    private CustomerSupportViewConfiguration configuration;

    /**
     * Holds only the most recently created dialog, which close, the lifecycle callbacks and
     * onActivityResult act on.
     */
    private CustomerSupportDialog customerSupportDialog;

    private CustomerSupport() {
        Log.i(TAG, "[Plug-in Version] CustomerSupport : " + VERSION);
    }

    /**
     * Only lower is read. For example, lower = 100 gives HOME 100, FAQ 101, INQUIRY 102, GUIDE 103
     * and INQUIRY_HISTORY 104.
     */
    @Override
    public void setLocation(int lower, int upper) {
        DEFAULT_LOCATION = lower;
        HOME = DEFAULT_LOCATION + LOC_HOME;
        FAQ = DEFAULT_LOCATION + LOC_FAQ;
        INQUIRY = DEFAULT_LOCATION + LOC_INQUIRY;
        GUIDE = DEFAULT_LOCATION + LOC_GUIDE;
        INQUIRY_HISTORY = DEFAULT_LOCATION + LOC_INQUIRY_HISTORY;
    }

    /**
     * The activity comes from ActivityManager and may be null, in which case showConsult reports
     * onFailed and no dialog is made.
     */
    @Override
    public void show(int location, UIView.UIViewListener uiViewListener) {
        if(configuration == null) {
            configuration = new CustomerSupportViewConfiguration.Builder().build();
        }

        Activity activity = ActivityManager.getInstance().getActivity();
        showConsult(activity, location, configuration, uiViewListener);
    }

    @Override
    public void close() {
        if(customerSupportDialog != null) {
            customerSupportDialog.dismiss();
        }
    }

    @Override
    public void onResume() {
    }

    @Override
    public void onPause() {
    }

    @Override
    public void onStop() {
    }

    @Override
    public void onDestroy() {
        if(customerSupportDialog != null) {
            customerSupportDialog.dismiss();
        }
    }

    /**
     * Forwarded only while the dialog is on screen.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        if (customerSupportDialog != null && customerSupportDialog.isShowing()) {
            customerSupportDialog.onConfigurationChanged();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // request code used by the dialog's image chooser
        if(requestCode == 40828 && customerSupportDialog != null) {
            customerSupportDialog.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Sends the new-version log at most once per change of VERSION, because isNewVersion stores
     * the new value when it differs.
     */
    @Override
    public void onCreatedSession() {
        Context applicationContext = ActivityManager.getInstance().getApplicationContext();
        if(this.isNewVersion(applicationContext)) {
            String kitName = "CustomerSupport";
            String kitVersion = VERSION;
            String gameCode = ConfigurationImpl.getInstance().getGameCode();
            CustomerSupportLog.sendNewVersion(kitName, kitVersion, gameCode);
        }
    }

    @Override
    public void onInitializedSession() {
    }

    @Override
    public void onSignedSession() {
    }

    @Override
    public void onUpdatedSession(int result) {
    }

    /**
     * Returns true and saves VERSION when the stored string differs, so a second call with the
     * same VERSION returns false. The stored value is dereferenced, so getVersion must not return
     * null.
     */
    boolean isNewVersion(Context context) {
        boolean isNewVersion = false;
        String oldVersion = CustomerSupportDataManager.getVersion(context);
        String newVersion = VERSION;
        if(!oldVersion.equals(newVersion)) {
            isNewVersion = true;
            CustomerSupportDataManager.setVersion(context, newVersion);
        }
        return isNewVersion;
    }

    /**
     * Each failed precondition (no activity, check failed, no consultUrl) calls onFailed and
     * returns before any cookie or dialog work.
     */
    private void showConsult(final Activity activity, final int location, final CustomerSupportViewConfiguration configuration, final UIView.UIViewListener uiViewListener) {
        if (activity == null) {
            if (uiViewListener != null) {
                uiViewListener.onFailed();
            }
            return;
        }

        boolean isCheckPass = initializeConsult(activity.getApplicationContext());
        if (!isCheckPass) {
            if (uiViewListener != null) {
                uiViewListener.onFailed();
            }
            return;
        }

        SessionImpl sessionImpl = SessionImpl.getInstance();

        String consultUrl = sessionImpl.getUrl("consultUrl");

        if (consultUrl == null) {
            com.zalvovan.Log.e(TAG, "consultUrl: " + consultUrl);
            if (uiViewListener != null) {
                uiViewListener.onFailed();
            }
            return;
        }

        com.zalvovan.Log.d(TAG, "consultUrl: " + consultUrl);
        // Must follow initializeConsult, which fills the gameCode and pinId fields that this URL
        // embeds.
        final String url = getConsultUrl(activity.getApplicationContext(), consultUrl, location);

        com.zalvovan.Log.d(TAG, "url: " + url);
        // The full built URL is the lookup argument, and the result is compared with today's date
        // as yyyyMMdd. If they are equal, the listener gets onClosed, not onFailed, and nothing is
        // shown. The result must not be null.
        String date = CustomerSupportDataManager.loadTransactions(activity.getApplicationContext(), url);
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());
        Date systemDate = new Date();
        String systemTime = dateFormat.format(systemDate);
        if(date.equals(systemTime) == true) {
            com.zalvovan.Log.i(TAG, "Not Show Today");
            if (uiViewListener != null) {
                uiViewListener.onClosed();
            }
            return;
        }
        // Cookies are written before the dialog work is handed to the UI thread.
        Map<String, String> cookies = sessionImpl.getCommonCookies();
        CookieHelper.setZalvovanCookies(activity, cookies);

        this.showCustomerSupportDialog(activity, url, location, configuration, uiViewListener);

        // runOnUiThread runs at once on the UI thread but only posts from another thread, so this
        // log may be sent before the dialog appears.
        CustomerSupportLog.showConsultView();
    }

    /**
     * The only check is the INTERNET permission. On failure it logs a manifest hint and leaves
     * gameCode and pinId as they were. On success it reloads both.
     */
    private boolean initializeConsult(Context context) {
        boolean isCheckPass = true;

        boolean isPermissionGrantedInternet = Utils.checkPermission(context, Manifest.permission.INTERNET);

        StringBuffer stringBuffer = new StringBuffer();

        if (!isPermissionGrantedInternet) {
            stringBuffer.append("Permission Denied");
            stringBuffer.append("\n");
            stringBuffer.append("Please Check AndroidManifest");
            stringBuffer.append("\n");
            stringBuffer.append("<uses-permission android:name=\"");
            stringBuffer.append("android.permission.INTERNET");
            stringBuffer.append("\"/>");
            stringBuffer.append("\n");
            isCheckPass = false;
        }

        if (!isCheckPass) {
            com.zalvovan.Log.i(TAG, stringBuffer.toString());
        } else {
            gameCode = com.zalvovan.Configuration.getGameCode();

            SessionImpl sessionImpl = SessionImpl.getInstance();
            pinId = sessionImpl.getPlayerID();
        }

        return isCheckPass;
    }

    private void showCustomerSupportDialog(final Activity activity,
                                           final String url,
                                           final int location,
                                           final CustomerSupportViewConfiguration configuration,
                                           final UIView.UIViewListener uiViewListener) {
        // Dialog creation and orientation changes are done inside a Runnable passed to
        // runOnUiThread.
        activity.runOnUiThread(new Runnable() {
            public void run() {
                // The current orientation is saved before switching to sensor rotation, so the
                // dismiss listener can restore it.
                final int requestedOrientation = activity.getRequestedOrientation();
                if(configuration.isUseRotation()) {
                    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
                }
                // The field is replaced on each show, so later callbacks reach only the newest
                // dialog.
                customerSupportDialog = null;

                int theme = com.zalvovan.Configuration.UIVIEW_DEFAULT_THEME;

                com.zalvovan.Log.d(TAG, "consultUrl : " + url);
                customerSupportDialog = new CustomerSupportDialog(activity, theme, url, configuration);
                customerSupportDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        if(configuration.isUseRotation()) {
                            activity.setRequestedOrientation(requestedOrientation);
                        }
                        if (uiViewListener != null) {
                            uiViewListener.onClosed();
                        }
                    }
                });
                // onOpened fires right after show(). onClosed comes later from the dismiss
                // listener.
                customerSupportDialog.show();
                if (uiViewListener != null) {
                    uiViewListener.onOpened();
                }
            }
        });
    }

    /**
     * Every value is passed through Uri.encode. The player ID fills four parameters. If no
     * language is configured, the default locale string is used, such as "en_US".
     */
    private String getConsultUrl(Context applicationContext, String url, int location) {
        SessionImpl sessionImpl = SessionImpl.getInstance();

        String lcCountry = sessionImpl.getCountryCode();
        String lcLocale = ConfigurationImpl.getInstance().getLanguage();

        if (TextUtils.isEmpty(lcLocale)) {
            lcLocale = Locale.getDefault().toString();
        }

        String osVersion = Build.VERSION.RELEASE;
        String gameVersion = Utils.getAppVersion(applicationContext);
        String device = Build.MODEL;

        StringBuffer stringBuffer = new StringBuffer();
        stringBuffer.append(url);
        // With DEFAULT_LOCATION 0 and location 1 this gives "?urlparam=faq".
        stringBuffer.append("?urlparam=")
                .append(Uri.encode(getPageName(location)));
        stringBuffer.append("&gameCode=").append(Uri.encode(gameCode));
        stringBuffer.append("&consultType=").append(Uri.encode(consultType));
        stringBuffer.append("&consultUserPinId=").append(Uri.encode(pinId));
        stringBuffer.append("&pinId=").append(Uri.encode(pinId));
        stringBuffer.append("&nickName=").append(Uri.encode(pinId));
        stringBuffer.append("&userId=").append(Uri.encode(pinId));
        stringBuffer.append("&partnerCode=").append(Uri.encode(partnerCode));
        stringBuffer.append("&osType=").append(Uri.encode(osType));
        stringBuffer.append("&osVersion=").append(Uri.encode(osVersion));
        stringBuffer.append("&gameVersion=").append(Uri.encode(gameVersion));
        stringBuffer.append("&lcCountry=").append(Uri.encode(lcCountry));
        stringBuffer.append("&lcLocale=").append(Uri.encode(lcLocale));
        stringBuffer.append("&device=").append(Uri.encode(device));
        // The channel map is sent as a JSON text, encoded as one parameter value.
        stringBuffer.append("&channelUserId=").append(Uri.encode(getChannelUserIDList()));
        stringBuffer.append("&nickNameOpenFlag=1");

        // Added only when the number is non-empty.
        if (!TextUtils.isEmpty(mobileNumber)) {
            stringBuffer.append("&mobileNumber=").append(Uri.encode(mobileNumber));
        }

        stringBuffer.append("&store=");
        stringBuffer.append(Uri.encode(com.zalvovan.Configuration.getMarket()));

        stringBuffer.append("&sdkVer=");
        stringBuffer.append(Uri.encode(com.zalvovan.Configuration.getSDKVersion()));

        stringBuffer.append("&nmlocalizedlevel=");
        stringBuffer.append(Uri.encode(com.zalvovan.Configuration.getLocalizedLevel()));

        // Each cache entry is appended as an extra parameter, in the set's iteration order. Keys
        // go in raw and only values are encoded.
        Set<String> keySet = NetworkExtensionCache.getInstance().keySet();
        if( keySet != null ) {
            for (String key : keySet) {
                String value = NetworkExtensionCache.getInstance().get(key);
                stringBuffer.append("&").append(key).append("=").append(Uri.encode(value));
            }
        }

        return stringBuffer.toString();
    }

    /**
     * Returns null for a location outside DEFAULT_LOCATION..INQUIRY_HISTORY. With DEFAULT_LOCATION
     * 100, location 103 gives index 3, "guide", and 105 gives null.
     */
    private String getPageName(int location) {
        String pageName = null;

        if(DEFAULT_LOCATION <= location && INQUIRY_HISTORY >= location) {
            pageName = CUSTOMER_SUPPORT_PAGE_NAMES[(location - DEFAULT_LOCATION)];
        }

        return pageName;
    }

    /**
     * Builds a flat JSON object of channel name to ID and skips empty IDs. Channels a→"1", b→""
     * and c→"3" give {"a":"1","c":"3"}. If no channel has an ID, it returns the empty string.
     */
    private String getChannelUserIDList() {
        StringBuilder stringBuilder = new StringBuilder();
        Set<String> channelNameSet = ChannelManager.getInstance().getChannelKeys();
        for (String channelName : channelNameSet) {
            String channelID = ChannelManager.getInstance().getChannelID(channelName);
            if (!TextUtils.isEmpty(channelID)) {
                if (stringBuilder.length() == 0) {
                    stringBuilder.append("{\"");
                } else {
                    stringBuilder.append("\",\"");
                }
                stringBuilder.append(channelName).append("\":\"").append(channelID);
            }
        }
        if (stringBuilder.length() != 0) {
            stringBuilder.append("\"}");
        }
        return stringBuilder.toString();
    }

    /**
     * Holder idiom: the JVM creates the instance once, when CustomerSupportHolder is first used,
     * with thread-safe class initialization.
     */
    public static CustomerSupport getInstance() {
        return CustomerSupportHolder.instance;
    }

    /**
     * Affects only later show calls. A dialog already open keeps the configuration object it was
     * given.
     */
    public static void setViewConfiguration(CustomerSupportViewConfiguration configuration) {
        CustomerSupportHolder.instance.configuration = configuration;
    }

    private static class CustomerSupportHolder {
        static final CustomerSupport instance = new CustomerSupport();
    }
}
