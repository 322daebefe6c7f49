/*
 * Static helpers used across the SDK to read device, app, network and locale facts, to hash
 * strings, and to convert between JSON and plain Java collections. The advertising ID and the
 * ads-identifier ID are cached in static fields: each getter answers from the cache once a fetch
 * has finished, and otherwise starts an asynchronous fetch and returns the value last persisted
 * through UtilsDataManager. Whether the advertising ID may be handed out depends on configuration,
 * a session value and a per-player stored flag, which setAdvertisingIdEnabled writes before it
 * refreshes the ID. The JSON helpers recurse through nested objects and arrays and rethrow
 * JSONException unchecked.
 */
package com.zalvovan.util;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.PendingIntent;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.Signature;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import com.google.android.gms.appset.AppSet;
import com.google.android.gms.appset.AppSetIdClient;
import com.google.android.gms.appset.AppSetIdInfo;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.zalvovan.Log;
import com.zalvovan.cache.LogExtensionCache;
import com.zalvovan.core.ActivityManager;
import com.zalvovan.core.ConfigurationImpl;
import com.zalvovan.core.SessionImpl;
import com.zalvovan.storage.UtilsDataManager;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Utils {
    public Utils() {
    }

    /**
     * Last advertising ID received from the background fetch, or from storage while no fetch has
     * completed; getters still hide it when the feature is disabled.
     */
    static String advertisingId = new String();
    /**
     * Set true only by the fetch callback in getAdvertisingId and never reset here, so one
     * successful fetch lasts for the process.
     */
    static boolean advertisingIdFetched = false;
    /**
     * Filled by the advertising ID fetch, or from storage by getIsLimitAdTrackingEnabled before
     * any fetch completes.
     */
    static boolean limitAdTrackingEnabled = false;
    /**
     * Set true either when the fetch callback runs or when the ads-identifier class is absent, so
     * getOaid then answers from the cache.
     */
    static boolean oaidFetched = false;
    /**
     * Holds the ID last received or loaded from storage; it stays empty when the identifier class
     * is missing.
     */
    static String oaid = "";

    /**
     * Removes the SDK's named cookies for one domain string; callers pass each host form
     * separately because a dotted and an undotted domain are stored as distinct cookies.
     */
    static void expireCookies(Context context, String domain)
    {
        expireCookiesOnDomain(context, domain);
    }

    private static void expireCookiesOnDomain(Context context, String domain) {

        // Starts cookie syncing through CookieHelper before CookieManager is touched.
        CookieHelper.startSync(context);

        CookieManager cookieManager = CookieManager.getInstance();
        // Cookie writes are made to work by enabling acceptance first; otherwise setCookie may be
        // ignored.
        cookieManager.setAcceptCookie(true);


        try {
            // Giving a cookie an empty value and an expiry date in the past makes the cookie store
            // drop it instead of keeping it.
            cookieManager.setCookie(domain, "PublicToken=;expires=Sat, 1 Jan 2000 00:00:01 UTC");
            cookieManager.setCookie(domain, "UserToken=;expires=Sat, 1 Jan 2000 00:00:01 UTC");
            cookieManager.setCookie(domain, "PersistentToken=;expires=Sat, 1 Jan 2000 00:00:01 UTC");
            cookieManager.setCookie(domain, "PersistentSignToken=;expires=Sat, 1 Jan 2000 00:00:01 UTC");
            cookieManager.setCookie(domain, "SecureToken=;expires=Sat, 1 Jan 2000 00:00:01 UTC");
            cookieManager.setCookie(domain, "MobileVerification=;expires=Sat, 1 Jan 2000 00:00:01 UTC");
            cookieManager.setCookie(domain, "UserNumber=;expires=Sat, 1 Jan 2000 00:00:01 UTC");
            cookieManager.setCookie(domain, "DisplayCn=;expires=Sat, 1 Jan 2000 00:00:01 UTC");
            cookieManager.setCookie(domain, "cn=;expires=Sat, 1 Jan 2000 00:00:01 UTC");
            // Before Lollipop, expired cookies stay in the store until removeExpiredCookie purges
            // them; later versions drop them as soon as they are set.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                cookieManager.removeExpiredCookie();
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        // Persisting the changes needs CookieSyncManager.sync on old versions and
        // CookieManager.flush from Lollipop on; without it the removals may be lost if the process
        // ends.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            CookieSyncManager.getInstance().sync();
        } else {
            CookieManager.getInstance().flush();
        }
    }

    /**
     * Returns false for a null context or permission name; otherwise reports whether this process
     * or its caller holds the permission.
     */
    public static boolean checkPermission(Context context, String permission) {
        if(null == context)
            return false;
        if(null == permission)
            return false;

        // The application context is used so that an activity context passed in is not kept or
        // relied upon.
        int result = context.getApplicationContext().checkCallingOrSelfPermission(permission);
        return (result == PackageManager.PERMISSION_GRANTED);
    }

    /**
     * Does nothing for a null activity; otherwise the expiries are posted to the UI thread, where
     * CookieManager calls are made.
     */
    public static void clearEveryZalvovanCookies(final Activity activity) {
        if(activity == null)
        {
            return;
        }

        // Each host is cleared with and without a leading dot so that cookies set for the bare
        // host and for its subdomains are both removed.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                expireCookies(activity, ".zalvovan.net");
                expireCookies(activity, "zalvovan.net");
                expireCookies(activity, ".zalvovan.com");
                expireCookies(activity, "zalvovan.com");
                expireCookies(activity, ".zalvovan.com.cn");
                expireCookies(activity, "zalvovan.com.cn");
            }
        });
    }

    /**
     * Reports whether a class can be loaded by name, so optional libraries are used only when they
     * are linked into the app.
     */
    public static boolean containsClass(String className) {
        try {
            Class.forName(className);
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    /**
     * Converts density-independent pixels using densityDpi over the 160 dpi baseline, truncating
     * toward zero.
     */
    public static int dpToPixel(float dp, Context context) {
        // For example, at 480 dpi the scale is 3.0, so 10.5 dp gives 31.5 and is cut to 31 pixels.
        final float scale = context.getResources().getDisplayMetrics().densityDpi / 160f;
        int pixels = (int) (dp * scale);
        return pixels;
    }

    /**
     * Builds a one-entry header map from the default locale, such as a US English locale giving
     * "en-us".
     */
    public static Map<String, String> getAcceptLanguage() {
        Map<String, String> acceptLanguage = new HashMap<>();
        Locale locale = Locale.getDefault();
        // Language and country are joined with a hyphen and lowercased; a locale without a country
        // still gets the hyphen, as in "en-".
        acceptLanguage.put("Accept-Language", new StringBuffer()
                .append(locale.getLanguage())
                .append("-")
                .append(locale.getCountry())
                .toString().toLowerCase(locale));
        return acceptLanguage;
    }

    /**
     * Returns null and hands the callback "" when the advertising ID client class is not linked;
     * otherwise returns the cached or stored ID, or "" when the feature is disabled, and hands the
     * callback the same.
     */
    public static String getAdvertisingId(final Context context, final AdvertisingIdCallback callback) {

        // The check uses the class name constant at the end of this class.
        if (!Utils.containsClass(GoogleAdvertisingIdClientClassName)) {
            if (null != callback) {
                callback.onReceived("");
            }
            return null;
        }

        final boolean advertisingIdEnabled = Utils.getAdvertisingIdEnabled();

        // Once a fetch has finished, both the return value and the callback come straight from the
        // cache, gated by the enabled flag read above.
        if (advertisingIdFetched) {
            String advertisingIdToReturn = "";
            if(advertisingIdEnabled) {
                advertisingIdToReturn = advertisingId;
            }

            if (null != callback) {
                callback.onReceived(advertisingIdToReturn);
            }

            return advertisingIdToReturn;
        } else {
            // Each call made before a fetch finishes starts its own background HandlerThread,
            // which AdvertisingIdHandler runs on through this thread's looper.
            final HandlerThread handlerThread = new HandlerThread("getAdvertisingIdThread", Process.THREAD_PRIORITY_BACKGROUND);
            handlerThread.start();
            Looper looper = handlerThread.getLooper();
            // The callback caches and persists the ID and limit flag, marks the fetch done, and
            // applies the enabled flag captured when getAdvertisingId was called, not a later one.
            AdvertisingIdHandler handler = new AdvertisingIdHandler(looper, context, new AdvertisingIdHandler.AdvertisingIdCallback() {
                @Override
                public void onReceived(String id, boolean isLimitAdTrackingEnabled) {
                    Utils.advertisingId = id;
                    Utils.limitAdTrackingEnabled = isLimitAdTrackingEnabled;
                    UtilsDataManager.setAdvertisingId(context, id);
                    UtilsDataManager.setIsLimitAdTrackingEnabled(context, isLimitAdTrackingEnabled);
                    advertisingIdFetched = true;

                    if (null != callback) {
                        callback.onReceived((advertisingIdEnabled) ? id : "");
                    }

                    // The thread quits only after the result is delivered, so its looper stays
                    // alive until the handler reports back.
                    handlerThread.quit();
                }
            });
            // The message only triggers the handler; the return below does not wait for it, so the
            // caller gets the stored ID at once and the fresh one later through the callback.
            handler.sendEmptyMessage(0);
            // The stored value may be from an earlier run; it replaces the static cache while the
            // fetch is still pending.
            Utils.advertisingId = UtilsDataManager.getAdvertisingId(context);
            return (advertisingIdEnabled) ? Utils.advertisingId : "";
        }
    }

    /**
     * The result is built in three layers: the configuration value, replaced by a session value of
     * "true" or "false", and then by the flag stored for the current player.
     */
    public static boolean getAdvertisingIdEnabled() {
        boolean enabled = ConfigurationImpl.getInstance().getUseAdvertisingId();
        String enabledDefault = SessionImpl.getInstance().getUrl("advertisingIdEnabledDefault");
        // Case is ignored when matching the session value, and any value other than "true" or
        // "false" leaves the configuration value in place.
        if (!TextUtils.isEmpty(enabledDefault)) {
            if (enabledDefault.equalsIgnoreCase("true")) {
                enabled = true;
            } else if (enabledDefault.equalsIgnoreCase("false")) {
                enabled = false;
            }
        }

        Context context = ActivityManager.getInstance().getApplicationContext();
        if (null == context) {
            Log.w(Utils.class.getSimpleName(), "context is null");
            return enabled;
        }

        String playerId = SessionImpl.getInstance().getPlayerID();
        if (TextUtils.isEmpty(playerId)) {
            return enabled;
        }

        // The layered value above is the default, used when nothing has been stored for this
        // player.
        return UtilsDataManager.getAdvertisingIdEnabled(context, playerId, enabled);
    }

    /**
     * android id(16 digital HEX)
     *
     * @return string
     */
    public static String getAndroidID(Context context) {
        // A null context is logged and gives null instead of querying settings.
        if(null == context)
        {
            Log.e(Utils.class.getSimpleName(), "getAndroidID. context is null");
            return null;
        }

        return Settings.Secure.getString(context.getApplicationContext().getContentResolver(),
                Settings.Secure.ANDROID_ID);
    }

    /**
     * Returns 0 when no animation resource has that name, as getIdentifier does for unknown names.
     */
    public static int getAnimId(Context context, String name) {
        return context.getResources().getIdentifier(name, "anim", context.getPackageName());
    }

    /**
     * Returns the stored app set ID at once, which is empty or null while none has been stored; in
     * that case the listener is called later, and only if the Play services task succeeds.
     */
    public static String getAppSetId(final Context context, final OnGetAppSetIdListener listener) {
        // A stored non-empty ID is handed to the listener synchronously and no request is made.
        String appSetId = UtilsDataManager.getAppSetId(context);
        if (!TextUtils.isEmpty(appSetId)) {
            if (listener != null) {
                listener.onGetAppSetId(appSetId);
            }
        } else {
            AppSetIdClient client = AppSet.getClient(context);
            Task<AppSetIdInfo> task = client.getAppSetIdInfo();
            // Only a success listener is attached, so a failed task never reaches the listener; a
            // null info is logged and dropped.
            task.addOnSuccessListener(new OnSuccessListener<AppSetIdInfo>() {
                @Override
                public void onSuccess(AppSetIdInfo appSetIdInfo) {
                    if (appSetIdInfo == null) {
                        Log.w(TAG, "AppSetIdInfo is null");
                        return;
                    }

                    UtilsDataManager.setAppSetId(context, appSetIdInfo.getId());
                    if (listener != null) {
                        listener.onGetAppSetId(appSetIdInfo.getId());
                    }
                }
            });
        }

        // When a fetch was started, this is still the empty stored value, not the fetched ID.
        return appSetId;
    }

    /**
     * Returns "" for a null context or an unknown package; the version name comes from the package
     * manifest.
     */
    public static String getAppVersion(Context context) {
        if(null == context)
        {
            return "";
        }

        String version = "";
        try {
            version = context.getApplicationContext().getPackageManager().getPackageInfo(context.getApplicationContext().getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return version;
    }

    /**
     * Returns "" when no package manager is available; otherwise the label is loaded through the
     * package manager, so a label given as a resource is resolved.
     */
    public static String getApplicationName(Context context) {
        PackageManager packageManager = context.getPackageManager();
        if(packageManager == null)
        {
            return "";
        }
        ApplicationInfo applicationInfo = context.getApplicationInfo();
        return applicationInfo.loadLabel(packageManager).toString();
    }

    //Setting : Permission Check

    @SuppressLint("MissingPermission")
    public static String getCellularKind(Context context) {
        // Returns null without a context or READ_PHONE_STATE; otherwise maps the data network type
        // to "2G", "3G", "4G", "5G" or "unknown".
        if(context == null)
        {
            return null;
        }

        if (!checkPermission(context, Manifest.permission.READ_PHONE_STATE)) {
            Log.e(Utils.class.getSimpleName(), "READ_PHONE_STATE permission not granted");
            return null;
        }

        TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        int networkType;
        // From Android N the data network type is read; older versions use getNetworkType.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
            networkType = manager.getDataNetworkType();
        } else {
            networkType = manager.getNetworkType();
        }

        String kind = "";
        // UMTS has its own case, but it yields "3G" just like the HSPA and EVDO group; any type
        // not listed, including an unknown type, gives "unknown".
        switch (networkType) {
            case TelephonyManager.NETWORK_TYPE_1xRTT:
            case TelephonyManager.NETWORK_TYPE_CDMA:
            case TelephonyManager.NETWORK_TYPE_EDGE:
            case TelephonyManager.NETWORK_TYPE_GPRS:
            case TelephonyManager.NETWORK_TYPE_IDEN:
                kind = "2G";
                break;
            case TelephonyManager.NETWORK_TYPE_UMTS:
                kind = "3G";
                break;
            case TelephonyManager.NETWORK_TYPE_EHRPD:
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
            case TelephonyManager.NETWORK_TYPE_EVDO_B:
            case TelephonyManager.NETWORK_TYPE_HSDPA:
            case TelephonyManager.NETWORK_TYPE_HSPA:
            case TelephonyManager.NETWORK_TYPE_HSUPA:
            case TelephonyManager.NETWORK_TYPE_HSPAP:
                kind = "3G";
                break;
            case TelephonyManager.NETWORK_TYPE_LTE:
                kind = "4G";
                break;
            case TelephonyManager.NETWORK_TYPE_NR:
                kind = "5G";
                break;
            default:
                kind = "unknown";
                break;
        }

        return kind;
    }

    /**
     * Matches one or more dot-separated identifiers, each starting with a letter, underscore or
     * dollar sign and then containing word characters or dollar signs.
     */
    private static final Pattern CALLBACK_NAME = Pattern.compile("[A-Za-z_$][\\w$]*(\\.[A-Za-z_$][\\w$]*)*");

    /**
     * Whether a callback a page names in a link is a dotted function name, such as
     * "app.onPurchase", and so may be spliced into script text.
     */
    public static boolean isCallbackName(String name) {
        // For example "$cb.done_2" matches, while "a..b", "1x" or "f(1)" do not, because matches()
        // requires the whole string to fit the pattern.
        return name != null && CALLBACK_NAME.matcher(name).matches();
    }

    /**
     * Whether a page is on the same host as another URL, such as the page a web view was opened
     * with; false when either is missing or has no host.
     */
    public static boolean isSameHost(String url, String otherUrl) {
        // A null on either side gives false before any parsing.
        if (url == null || otherUrl == null) {
            return false;
        }
        String host = Uri.parse(url).getHost();
        // Hosts are compared without case and without scheme, port or path, so pages that differ
        // only in those count as the same host.
        return host != null && host.equalsIgnoreCase(Uri.parse(otherUrl).getHost());
    }

    /**
     * Returns the text of the first item of the primary clip, or null when there is no clip, no
     * item or the item has no text.
     */
    @SuppressLint("NewApi")
    public static String getClipData(Context context) {
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);

        if(clipboard.hasPrimaryClip())
        {
            ClipData clip = clipboard.getPrimaryClip();
            if(clip.getItemCount()>0)
            {
                if(clip.getItemAt(0).getText() != null)
                {
                    return clip.getItemAt(0).getText().toString();
                }
            }
        }

        return null;
    }

    /**
     * The static synchronized modifier takes the Utils class lock, so calls are serialized with
     * any other static synchronized method of the class.
     */
    public static synchronized long getCurrentTimeMillis() {
        return System.currentTimeMillis();
    }

    /**
     * Prefixes the manufacturer unless the model already starts with it, which the check does with
     * case sensitivity.
     */
    public static String getDeviceModelName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        // For example, manufacturer "acme" and model "X1" give "Acme X1", while model "acme X1"
        // gives "Acme X1" without a second prefix.
        if (model.startsWith(manufacturer)) {
            return capitalize(model);
        } else {
            return capitalize(manufacturer) + " " + model;
        }
    }

    /**
     * Uppercases only the first character and leaves the rest as is; null or empty gives "".
     */
    private static String capitalize(String s) {
        if (s == null || s.length() == 0) {
            return "";
        }
        char first = s.charAt(0);
        if (Character.isUpperCase(first)) {
            return s;
        } else {
            return Character.toUpperCase(first) + s.substring(1);
        }
    }

    public static int getDrawableId(Context context, String name) {
        return context.getResources().getIdentifier(name, "drawable", context.getPackageName());
    }

    /**
     * Returns the Base64 SHA-1 digest of the first signing certificate, or null if the package or
     * the signatures cannot be read.
     */
    public static String getFacebookKeyHash(Context context) {
        PackageInfo info;
        String hashKey = null;
        try {
            info = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
            if(info.signatures.length > 0)
            {
                Signature signature = info.signatures[0];
                // "SHA" selects SHA-1 in the Java security providers.
                MessageDigest md = MessageDigest.getInstance("SHA");
                md.update(signature.toByteArray());
                // Flags 0 are Base64.DEFAULT, which wraps lines, so the result ends with a line
                // break.
                hashKey = new String(Base64.encode(md.digest(), 0));
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return hashKey;
    }

    /**
     * Returns null when no device ID is available, for example without the phone permission or on
     * newer Android versions where getMid returns null.
     */
    public static String getHashedMid(Context context) {
        String mid = getMid(context);

        if(TextUtils.isEmpty(mid))
            return null;

        // A fixed suffix is appended before hashing, so the result is the lowercase hex SHA-256 of
        // the salted ID and not of the raw ID.
        String salted = mid + "nchina";
        return getSHA256Digit(salted);
    }

    public static int getIconResourceID(Context context) {
        return context.getApplicationContext().getApplicationInfo().icon;
    }

    /**
     * Before any fetch completes, the stored flag is loaded into the static field, but the fetched
     * marker stays false, so later calls read storage again.
     */
    public static boolean getIsLimitAdTrackingEnabled(Context context) {
        if (advertisingIdFetched) {
            return limitAdTrackingEnabled;
        } else {
            limitAdTrackingEnabled = UtilsDataManager.getIsLimitAdTrackingEnabled(context);
            return limitAdTrackingEnabled;
        }
    }

    /**
     * Returns 0 when no layout resource has that name.
     */
    public static int getLayoutId(Context context, String name) {
        return context.getResources().getIdentifier(name, "layout", context.getPackageName());
    }

    /**
     * Returns null for null or empty input; otherwise returns 32 uppercase hex characters of the
     * MD5 of the UTF-8 bytes.
     */
    public static String getMD5Digest(String input) {
        if (TextUtils.isEmpty(input)) {
            Log.e(Utils.class.getSimpleName(), "input is null or empty");
            return null;
        }

        MessageDigest md = null;
        String md5String = null;
        try {
            md = MessageDigest.getInstance("MD5");
            byte[] md5MessageDigest = md.digest(input.getBytes("UTF-8"));

            StringBuilder md5StringBuilder = new StringBuilder();
            for (int i = 0; i < md5MessageDigest.length; i++) {
                // Masking with 0xFF turns a signed byte into 0 to 255 before it is converted to
                // hex.
                String eachMD5MessageDigest = Integer.toString(md5MessageDigest[i] & 0xFF, 16);
                if (1 == eachMD5MessageDigest.length()) {
                    md5StringBuilder.append('0');
                }
                md5StringBuilder.append(eachMD5MessageDigest);
            }

            // Single-digit values were padded above, so byte 0x0A gives "a", then "0a", and
            // finally "0A" after uppercasing.
            md5String = md5StringBuilder.toString().toUpperCase(Locale.ENGLISH);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            return null;
        } catch (UnsupportedEncodingException e1) {
            e1.printStackTrace();
            return null;
        }
        return md5String;
    }

    /**
     * Converts the nested object under key to a map; a missing key or a value that is not an
     * object throws the JSONException unchecked.
     */
    public static Map<String, Object> getMap(JSONObject json, String key) {
        try {
            JSONObject object = json.getJSONObject(key);
            return toMap(object);
        } catch (JSONException e) {
            throw sneakyThrow(e);
        }
    }

    /**
     * Returns false for a null context, missing metadata or an unknown package; a missing key also
     * gives Bundle's default of false.
     */
    public static boolean getMetaDataBoolean(Context context, String key) {
        if (null == context) {
            Log.e(Utils.class.getSimpleName(), "getMetaDataBoolean. context is null");
            return false;
        }

        ApplicationInfo appInfo = null;
        try {
            PackageManager pm = context.getApplicationContext().getPackageManager();
            appInfo = pm.getApplicationInfo(context.getApplicationContext().getPackageName(), PackageManager.GET_META_DATA);
            if (appInfo.metaData != null) {
                boolean value = appInfo.metaData.getBoolean(key);
                Log.v(Utils.class.getSimpleName(), "getMetaDataBoolean. value : " + value);
                return value;
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Returns 0 for a null context, missing metadata or an unknown package; a missing key or a
     * non-integer value gives Bundle's default of 0.
     */
    public static int getMetaDataInteger(Context context, String key) {
        if(null == context)
        {
            Log.e(Utils.class.getSimpleName(), "getMetaDataInteger. context is null");
            return 0;
        }

        ApplicationInfo appInfo = null;
        try {
            PackageManager pm = context.getApplicationContext().getPackageManager();
            appInfo = pm.getApplicationInfo(context.getApplicationContext().getPackageName(), PackageManager.GET_META_DATA);
            if(appInfo.metaData != null) {
                int value = appInfo.metaData.getInt(key);
                Log.v(Utils.class.getSimpleName(), "getMetaDataInteger. value : " + value);
                return value;
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * Returns null for a null context, missing metadata or an unknown package; a key holding a
     * non-string value also gives null.
     */
    public static String getMetaDataString(Context context, String key) {
        if(null == context)
        {
            Log.e(Utils.class.getSimpleName(), "getMetaDataString. context is null");
            return null;
        }

        ApplicationInfo appInfo = null;
        try {
            PackageManager pm = context.getApplicationContext().getPackageManager();
            appInfo = pm.getApplicationInfo(context.getApplicationContext().getPackageName(), PackageManager.GET_META_DATA);
            if(appInfo.metaData != null) {
                String value = appInfo.metaData.getString(key);
                Log.v(Utils.class.getSimpleName(), "getMetaDataString. " + key + " : " + value);
                return value;
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Returns the device ID only on versions up to P and only with READ_PHONE_STATE; in all other
     * cases it logs or returns null.
     */
    @SuppressLint("MissingPermission")
    public static String getMid(Context context) {
        if(context == null)
        {
            Log.e(Utils.class.getSimpleName(), "context is null");
            return null;
        }

        if (!checkPermission(context, Manifest.permission.READ_PHONE_STATE)) {
            Log.e(Utils.class.getSimpleName(), "READ_PHONE_STATE permission not granted");
            return null;
        }

        TelephonyManager telephonyManager = null;
        Object serviceName = context.getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);

        if (serviceName != null) {
            telephonyManager = (TelephonyManager) serviceName;
        }

        if(telephonyManager == null)
        {
            Log.e(Utils.class.getSimpleName(), "telephonyManager is null");
            return null;
        }

        int sdkVersion = android.os.Build.VERSION.SDK_INT;
        // Above P null is returned without asking, O through P use getImei, and older versions use
        // getDeviceId.
        if(sdkVersion > android.os.Build.VERSION_CODES.P)
        {
            return null;
        }
        else if(sdkVersion >= android.os.Build.VERSION_CODES.O) {
            return telephonyManager.getImei();
        }
        else {
            return telephonyManager.getDeviceId();
        }
    }

    /**
     * Returns "WWAN" for cellular, "WIFI" for Wi-Fi, and "NONE" otherwise, including for a null
     * context or a missing connectivity service.
     */
    public static String getNetwork(Context context) {
        if (context == null) {
            Log.w(Utils.class.getSimpleName(), "context is null");
            return "NONE";
        }

        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            Log.w(Utils.class.getSimpleName(), "connectivityManager is null");
            return "NONE";
        }

        // From Android M the active network's transports are inspected; a network with both
        // transports reports "WWAN" because cellular is checked first.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            Network currentNetwork = cm.getActiveNetwork();
            NetworkCapabilities nc = cm.getNetworkCapabilities(currentNetwork);
            if (null != nc) {
                if (nc.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
                    return "WWAN";
                } else if (nc.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                    return "WIFI";
                }
            }
        } else {
            // Before M, mobile is checked before Wi-Fi, and a connection that is still being set
            // up counts as available.
            final int NETWORK_TYPES[] = {ConnectivityManager.TYPE_MOBILE, ConnectivityManager.TYPE_WIFI};
            NetworkInfo info = null;
            NetworkInfo.State state = null;
            for (int type : NETWORK_TYPES) {
                info = cm.getNetworkInfo(type);
                if (info != null) {
                    state = info.getState();

                    if (state != null &&
                            ((state == NetworkInfo.State.CONNECTED) || (state == NetworkInfo.State.CONNECTING))) {
                        if (type == ConnectivityManager.TYPE_MOBILE) {
                            return "WWAN";
                        } else if (type == ConnectivityManager.TYPE_WIFI) {
                            return "WIFI";
                        }
                    }
                }
            }
        }

        return "NONE";
    }

    /**
     * Returns null without a context; otherwise returns the operator name that TelephonyManager
     * gives for the current network.
     */
    public static String getNetworkOperater(Context context) {
        if(context == null)
        {
            return  null;
        }

        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager.getNetworkOperatorName();
    }

    /**
     * Follows the same pattern as getAdvertisingId: it answers from the cache once fetched, and
     * otherwise starts OaidFetcher and returns the stored value at once.
     */
    public static String getOaid(final Context context, final OaidFetcher.OaidListener listener) {
        // Both the listener and the return value get the cached ID, which may be "".
        if (oaidFetched) {
            if (listener != null) listener.onReceived(oaid);
                return oaid;
        }

        // Without the identifier class the fetch is marked done with the ID left empty, so later
        // calls return "" from the cache.
        if (!isExistClass("com.huawei.hms.ads.identifier.AdvertisingIdClient")) {
            Log.e(TAG, "Huawei SDK not integrated");
            oaidFetched = true;
            if (listener != null) listener.onReceived("");
                return "";
        }

        // The callback caches and persists the ID and marks it fetched, then forwards it to the
        // caller's listener.
        OaidFetcher.fetchOaidAsync(context, new OaidFetcher.OaidListener() {
            @Override
            public void onReceived(String id) {
                oaid = id;
                UtilsDataManager.setOaid(context, id);
                oaidFetched = true;
                if (listener != null) listener.onReceived(id);
            }
        });

        // This stored value is returned before the fetch answers and may be empty on a first run.
        oaid = UtilsDataManager.getOaid(context);
        return oaid;
    }

    /**
     * Returns 0 when any argument is null or when no resource with that type and name exists in
     * this package.
     */
    public static int getResourceId(Context context, String resourceType, String name) {
        if(context == null)
        {
            return 0;
        }

        if(resourceType == null)
        {
            return 0;
        }

        if(name == null)
        {
            return 0;
        }

        String myPackageName = context.getPackageName();
        return context.getResources().getIdentifier(name, resourceType, myPackageName);
    }

    /**
     * Returns null for null or empty input; otherwise returns 64 lowercase hex characters of the
     * SHA-256 of the UTF-8 bytes.
     */
    public static String getSHA256Digit(String input) {
        if (TextUtils.isEmpty(input)) {
            Log.w(Utils.class.getSimpleName(), "input is null or empty");
            return null;
        }

        MessageDigest md = null;
        String sha256String = null;
        try {
            md = MessageDigest.getInstance("SHA-256");
            final byte[] hashBytes = md.digest(input.getBytes("UTF-8"));

            StringBuilder hexString = new StringBuilder();
            for (int i = 0; i < hashBytes.length; i++) {
                // Adding 0x100 forces three hex digits, and dropping the first keeps two, so byte
                // 0x0A gives 266, then "10a", then "0a".
                hexString.append(Integer.toString((hashBytes[i] & 0xff) + 0x100, 16).substring(1));
            }
            sha256String = hexString.toString();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            return null;
        } catch (UnsupportedEncodingException e1) {
            e1.printStackTrace();
            return null;
        }
        return sha256String;
    }

    /**
     * Returns "" for a null activity; otherwise returns "width, height" in pixels, such as "1080,
     * 2400".
     */
    public static String getScreenSize(final Activity activity) {
        if (null == activity) {
            Log.e(Utils.class.getSimpleName(), "getScreenSize. context is null");
            return "";
        }

        DisplayMetrics dm = new DisplayMetrics();
        // From Android R the activity's own display and its real metrics are used; if the display
        // is null the metrics stay at 0 and the result is "0, 0".
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            Display display = activity.getDisplay();
            if (display != null) {
                display.getRealMetrics(dm);
            }
        } else {
            WindowManager wm = (WindowManager) activity.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
            Display primaryDisplay = wm.getDefaultDisplay();
            primaryDisplay.getMetrics(dm);
        }

        int realWidth = dm.widthPixels;
        int realHeight = dm.heightPixels;

        // Width comes first, joined by a comma and a space.
        return new StringBuffer().append(realWidth).append(", ").append(realHeight).toString();
    }

    public static int getStringId(Context context, String name) {
        return context.getResources().getIdentifier(name, "string", context.getPackageName());
    }

    /**
     * Returns 0 for a null context or an unknown package; otherwise returns the theme resource
     * declared for the application.
     */
    public static int getTheme(Context context) {
        if(context == null)
            return 0;

        PackageManager p = context.getPackageManager();
        int theme = 0;

        try {
            theme = p.getPackageInfo(context.getPackageName(), PackageManager.GET_META_DATA).applicationInfo.theme;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return theme;
    }

    /**
     * Parses an ISO-style timestamp with a numeric zone offset into epoch milliseconds, returning
     * 0 when parsing fails.
     */
    public static long getTime(String time) {
        Date date = null;
        try {
            // The Z letter expects an offset such as "+0900"; the T is quoted as a literal
            // separator.
            String pattern = "yyyy-MM-dd'T'HH:mm:ssZ";
            SimpleDateFormat sdf = new SimpleDateFormat(pattern, Locale.getDefault());
            date = sdf.parse(time);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        // A failed parse leaves date null, which becomes 0.
        return (date == null) ? 0 : date.getTime();
    }

    /**
     * Builds a "GMT+hh:mm" label for the device offset; the formatter uses its default zone, not
     * the GMT calendar's, so "+0900" becomes "GMT+09:00".
     */
    @SuppressLint("SimpleDateFormat")
    public static String getTimeZone() {
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT"),
                Locale.getDefault());

        Date currentLocalTime = calendar.getTime();
        DateFormat date = new SimpleDateFormat("Z", Locale.US);
        String timezone = date.format(currentLocalTime);

        // The sign and hours are characters 0 to 3 and the minutes are characters 3 to 5 of the
        // five-character offset.
        return "GMT" + timezone.substring(0, 3) + ":" + timezone.substring(3, 5);
    }

    /**
     * Gives the device offset with a colon but without the GMT prefix, so "-0530" becomes
     * "-05:30".
     */
    @SuppressLint("SimpleDateFormat")
    public static String getTimeZoneOnLog()
    {
        Calendar calendar = Calendar.getInstance();

        Date currentLocalTime = calendar.getTime();
        DateFormat date = new SimpleDateFormat("Z", Locale.US);
        String timezone = date.format(currentLocalTime);

        return timezone.substring(0, 3) + ":" + timezone.substring(3);
    }

    /**
     * From API 23 FLAG_IMMUTABLE is added, so pending intents cannot be changed by the apps that
     * receive them.
     */
    public static int getUpdateCurrentFlag()
    {
        return Build.VERSION.SDK_INT >= 23 ? PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT : PendingIntent.FLAG_UPDATE_CURRENT;
    }

    public static int getViewId(Context context, String name) {
        return context.getResources().getIdentifier(name, "id", context.getPackageName());
    }

    /**
     * Reports whether any activity can view the URI; a null context or scheme gives false.
     */
    public static boolean isAvailableIntent(Context context, String scheme) {
        if( context == null)
            return false;

        if( scheme == null)
            return false;

        boolean ret;
        Uri uri = Uri.parse(scheme);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        // MATCH_DEFAULT_ONLY counts only activities that accept the default category, which is
        // what startActivity would resolve to.
        List<ResolveInfo> list = context.getApplicationContext().getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        if(list == null) {
            ret = false;
        } else {
            ret = list.size() > 0;
        }

        return ret;
    }

    /**
     * names() gives null when an object has no keys; a null argument is not handled here.
     */
    public static boolean isEmptyObject(JSONObject jsonObject) {
        return (jsonObject.names() == null);
    }

    /**
     * Does the same as containsClass; getOaid uses this one.
     */
    public static boolean isExistClass(String className) {
        try {
            Class.forName(className);
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    /**
     * Only looks in the app's internal files directory; a directory with that name gives false.
     */
    public static boolean isExistFile(Context context, String fileName){
        File file = new File(context.getFilesDir(), fileName);
        return file.exists() && !file.isDirectory();
    }

    /**
     * Package lookups by name succeed only when the package exists and is visible to this app;
     * otherwise false.
     */
    @Deprecated
    public static boolean isInstalledPackage(Context context, String packageName) {
        PackageManager packageManager = context.getPackageManager();

        try {
            packageManager.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }

        return true;
    }

    //Thread

    public static boolean isMainThread() {
        // Compares the calling thread's looper with the main looper; a thread without a looper
        // gets null and gives false.
        return Looper.getMainLooper() == Looper.myLooper();
    }

    /**
     * Stores the flag for the current player and then refreshes the advertising ID; it does
     * nothing without an application context or a player ID.
     */
    public static void setAdvertisingIdEnabled(boolean enabled) {
        Context context = ActivityManager.getInstance().getApplicationContext();
        if (null == context) {
            Log.w(Utils.class.getSimpleName(), "context is null");
            return;
        }

        String playerId = SessionImpl.getInstance().getPlayerID();
        if (TextUtils.isEmpty(playerId)) {
            Log.w(Utils.class.getSimpleName(), "playerId is empty");
            return;
        }

        // This store must come first, because getAdvertisingId reads the enabled flag through
        // getAdvertisingIdEnabled and would otherwise use the old value.
        UtilsDataManager.setAdvertisingIdEnabled(context, playerId, enabled);
        // The callback writes the ID, or "" when disabled, into the log extension cache under its
        // key.
        Utils.getAdvertisingId(context, new AdvertisingIdCallback() {
            @Override
            public void onReceived(String advertisingId) {
                LogExtensionCache.getInstance().put("I_PlatformADID", advertisingId);
            }
        });
    }

    /**
     * Recursively turns maps into JSONObject and iterables into JSONArray; any other value,
     * including null and JSON objects, is returned unchanged.
     */
    public static Object toJSON(Object object) {
        try {
            if (object instanceof Map) {
                JSONObject json = new JSONObject();
                Map map = (Map) object;
                // Keys are stringified, so a map with key 1 becomes "1"; a null key throws, and
                // the catch below turns that into an empty object.
                for (Object key : map.keySet()) {
                    json.put(key.toString(), toJSON(map.get(key)));
                }
                return json;
            } else if (object instanceof Iterable) {
                JSONArray array = new JSONArray();
                for (Object value : ((Iterable) object)) {
                    array.put(toJSON(value));
                }
                return array;
            } else {
                return object;
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        // Any exception during conversion discards the whole result, not just the failing entry.
        return new JSONObject();
    }

    /**
     * Converts each element through unwrapJsonValue, so nested objects become maps, nested arrays
     * become lists and JSON null becomes null.
     */
    public static List<Object> toList(JSONArray array) {
        try {
            List<Object> list = new ArrayList<Object>();
            for (int i = 0; i < array.length(); i++) {
                Object value = unwrapJsonValue(array.get(i));
                list.add(value);
            }
            return list;
        } catch (JSONException e) {
            throw sneakyThrow(e);
        }
    }

    /**
     * Builds a HashMap, so the original key order is not kept; values are unwrapped recursively as
     * in toList.
     */
    public static Map<String, Object> toMap(JSONObject object) {
        try {
            Map<String, Object> map = new HashMap<>();
            Iterator<String> keys = object.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                Object value = unwrapJsonValue(object.get(key));
                map.put(key, value);
            }
            return map;
        } catch (JSONException e) {
            throw sneakyThrow(e);
        }
    }

    /**
     * JSONObject.NULL is mapped to Java null so that callers never see the sentinel; other values
     * pass through unchanged.
     */
    private static Object unwrapJsonValue(Object value) {
        if (value == JSONObject.NULL)
            return null;

        if (value instanceof JSONObject)
            return toMap((JSONObject) value);
        else if (value instanceof JSONArray)
            return toList((JSONArray) value);

        return value;
    }

    /**
     * Older form of getScreenSize: it reads the default display of the application context, and
     * getMetrics can leave out areas used by system decorations.
     */
    @SuppressWarnings("deprecation")
    @Deprecated
    public static String getScreenSize(Context context) {
        if (null == context) {
            Log.e(Utils.class.getSimpleName(), "getScreenSize. context is null");
            return new String();
        }

        // Returns "" for a null context; otherwise returns the same "width, height" format as the
        // Activity version.
        WindowManager wm = (WindowManager) context.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);

        DisplayMetrics dm = new DisplayMetrics();
        Display primaryDisplay = wm.getDefaultDisplay();
        primaryDisplay.getMetrics(dm);

        int realWidth = dm.widthPixels;
        int realHeight = dm.heightPixels;

        return new StringBuffer().append(realWidth).append(", ").append(realHeight).toString();
    }

    // Rethrows a checked exception without declaring it in the caller's signature.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // T is inferred as RuntimeException at the call sites, so checked exceptions need no
        // throws clause; the RuntimeException return type lets callers write throw before the call
        // to show the path ends.
        throw (T) thrown;
    }

    /**
     * The tag is the simple class name, used by the app set and ads-identifier logging.
     */
    private static final String TAG = Utils.class.getSimpleName();

    /**
     * Receives the app set ID, either the stored value synchronously or a freshly fetched one
     * later.
     */
    public interface OnGetAppSetIdListener {
        void onGetAppSetId(String appSetId);
    }

    /**
     * Receives the advertising ID, or "" when it is disabled or cannot be obtained.
     */
    public interface AdvertisingIdCallback {
        void onReceived(String advertisingId);
    }

    /**
     * getAdvertisingId checks for this class by name and fetches nothing when it cannot be loaded.
     */
    public static final String GoogleAdvertisingIdClientClassName = "com.google.android.gms.ads.identifier.AdvertisingIdClient";
}
