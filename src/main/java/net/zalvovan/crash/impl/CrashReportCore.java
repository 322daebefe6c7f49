/*
 * Keeps the settings, identity values and stored flags for one crash-reporting instance, backed by
 * Android SharedPreferences. The constructor checks and stores the app key, options map, config
 * and user name. initialize() must run next: it opens the preference files into static fields,
 * captures and resets the last-session crash flag, reads the carrier codes and creates the working
 * directories. Until then, preference-backed setters do nothing and their getters return defaults.
 * Most settings come from the options map through getConfigValue, and the URL and host getters
 * cache their first non-empty result in static fields that every instance in the process shares.
 */
package net.zalvovan.crash.impl;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.zalvovan.crash.CrashReportConfig;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Relies on Component for the context field, the initialized flag and isEnabled(), which
 * initialize() and deactivate() drive.
 */
class CrashReportCore extends Component {
    /**
     * Set only inside initialize(), from the stored flag read before it is reset.
     * setDidCrashOnLastSession writes the preference but never this field.
     */
    private boolean didCrashOnLastSession;
    private String userName;
    /**
     * Cache for getDeviceId; an empty string means no hash has been computed yet.
     */
    private String deviceIdHash;
    private String appKey;
    /**
     * Computed in the constructor; getChecksum recomputes it if it ends up empty.
     */
    private String checksum;
    private Map<String, String> options;
    private CrashReportConfig config;
    /**
     * The three preference handles are static, so all instances share them; each stays null until
     * initialize() or openGmcPrefs opens it.
     */
    private static SharedPreferences authPrefs;
    private static SharedPreferences crashPrefs;
    private static SharedPreferences gmcPrefs;
    private static ConnectivityManager connectivityManager;
    /**
     * Keep the "000"/"00" defaults unless initialize() finds a non-empty network operator on a
     * device with telephony.
     */
    private static String mobileCountryCode;
    private static String mobileNetworkCode;
    /**
     * These host and URL caches use an empty string to mean "not resolved yet". A fallback default
     * is never stored here, so config is re-read until a real value appears.
     */
    private static String agreementHost;
    private static String reportHost;
    private static String latencyUrl;
    private static String appLoadUrl;
    private static String reportUrl;
    private static String minimalReportUrl;
    private static String agreementUrl;
    private static String sendInfoUrl;
    /**
     * Paths relative to context.getFilesDir(), consumed by createDirectories in list order.
     */
    private static final List<String> directoryPaths;

    /**
     * Appends a fixed suffix to the input, hashes its UTF-8 bytes with SHA-256 and returns
     * lowercase hex. It returns "" if the digest or encoding is unavailable.
     */
    private static String sha256WithSalt(String input) {
        input += "CheckSumGenerate";
        byte[] digest;
        try {
            digest = MessageDigest.getInstance("SHA-256").digest(input.getBytes("UTF-8"));
        } catch (NoSuchAlgorithmException e) {
            return "";
        } catch (UnsupportedEncodingException e) {
            return "";
        }
        StringBuffer hexString = new StringBuffer();
        for (int i = 0; i < digest.length; i++) {
            // Adding 0x100 forces three hex digits, and substring(1) drops the leading one to give
            // a zero-padded pair. For example, byte 0x0A gives 266, which is "10a", then "0a";
            // byte -1 gives 511, which is "1ff", then "ff". The result is always 64 characters.
            String hex = Integer.toString((digest[i] & 0xff) + 0x100, 16).substring(1);
            hexString.append(hex);
        }
        return hexString.toString();
    }

    static {
        mobileCountryCode = "000";
        mobileNetworkCode = "00";
        CrashReportCore.agreementHost = "";
        CrashReportCore.reportHost = "";
        CrashReportCore.latencyUrl = "";
        CrashReportCore.appLoadUrl = "";
        CrashReportCore.reportUrl = "";
        CrashReportCore.minimalReportUrl = "";
        CrashReportCore.agreementUrl = "";
        CrashReportCore.sendInfoUrl = "";
        directoryPaths = new ArrayList<String>();
        // The parent "/nmscrash" must come first because createDirectories uses mkdir, which
        // creates only the last path component and fails if the parent is missing.
        CrashReportCore.directoryPaths.add("/nmscrash");
        CrashReportCore.directoryPaths.add("/nmscrash/dump_current");
        CrashReportCore.directoryPaths.add("/nmscrash/dump_last");
        CrashReportCore.directoryPaths.add("/nmscrash/dump_cached");
        CrashReportCore.directoryPaths.add("/nmscrash/bc_current");
        CrashReportCore.directoryPaths.add("/nmscrash/bc_last");
        CrashReportCore.directoryPaths.add("/nmscrash/load");
        CrashReportCore.directoryPaths.add("/nmscrash/network");
        CrashReportCore.directoryPaths.add("/nmscrash/ndk_crashes");
        CrashReportCore.directoryPaths.add("/nmscrash/lib");
        CrashReportCore.directoryPaths.add("/nmscrash/console_current");
        CrashReportCore.directoryPaths.add("/nmscrash/console_last");
    }


    /**
     * Any null argument throws, so context, appKey, options, config and userName are non-null
     * after construction. The options map is kept by reference, not copied.
     */
    public CrashReportCore(final Context context, final String appKey, final HashMap<String, String> options, final CrashReportConfig crashReportConfig, final String userName) throws Exception {
        this.didCrashOnLastSession = false;
        this.userName = "";
        this.deviceIdHash = "";
        this.appKey = "";
        this.options = new HashMap<String, String>();
        this.config = new CrashReportConfig();
        if (context == null || appKey == null || options == null || crashReportConfig == null || userName == null) {
            throw new Exception("Invalid construct arguments.");
        }
        // context must be assigned before computeChecksum, because the checksum includes
        // getDeviceId, which reads the content resolver through it.
        this.context = context;
        this.appKey = appKey;
        this.options = options;
        this.config = crashReportConfig;
        this.userName = userName;
        this.checksum = this.computeChecksum();
    }

    /**
     * Static, so it works only after some instance's initialize() has stored connectivityManager;
     * before that it returns "unknown". Type 0 is mobile and type 1 is Wi-Fi.
     */
    static String getNetworkType() {
        if (CrashReportCore.connectivityManager == null) {
            return "unknown";
        }
        if (CrashReportCore.connectivityManager.getActiveNetworkInfo() == null) {
            return "disconnected";
        }
        final NetworkInfo activeNetworkInfo = CrashReportCore.connectivityManager.getActiveNetworkInfo();
        if (activeNetworkInfo == null) {
            return "unknown";
        }
        String s;
        if (0 == activeNetworkInfo.getType()) {
            // The subtype values are TelephonyManager network-type constants grouped into 2g, 3g
            // and lte buckets; for example, subtype 13 yields "lte". Any value not listed falls to
            // "unknown".
            switch (activeNetworkInfo.getSubtype()) {
                case 7:
                case 11:
                case 1:
                case 2:
                case 4: {
                    s = "2g";
                    break;
                }
                case 13: {
                    s = "lte";
                    break;
                }
                case 3:
                case 5:
                case 6:
                case 8:
                case 9:
                case 10:
                case 12:
                case 14:
                case 15: {
                    s = "3g";
                    break;
                }
                default: {
                    s = "unknown";
                    break;
                }
            }
        } else if (1 == activeNetworkInfo.getType()) {
            s = "wifi";
        } else {
            s = "unknown";
        }
        return s;
    }

    /**
     * Returns the "geoLocation" option, or "" when it is absent or empty.
     */
    private String getGeoLocation() {
        final String s = this.options.get("geoLocation");
        return (!TextUtils.isEmpty(s)) ? s : "";
    }

    /**
     * Stops at the first directory that neither exists nor can be created, so later paths stay
     * uncreated. initialize() stores the result as the initialized state.
     */
    private boolean createDirectories() {
        for (final String s : CrashReportCore.directoryPaths) {
            final File file = new File(this.context.getFilesDir(), s);
            // Existing directories are skipped, so repeated initialization is harmless here.
            if (!file.exists() && !file.mkdir()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Hashes the app key, a platform tag, DeviceUtils.getElapsedTime(false) and the device id with
     * SHA-256, giving uppercase hex. The device id may be "anonymous", which is still hashed.
     */
    private String computeChecksum() {
        return this.digestHex(HashAlgorithm.SHA256, this.appKey + "android" + DeviceUtils.getElapsedTime(false) + this.getDeviceId());
    }

    /**
     * A configured "agreement_url" is cached statically. The built-in default is returned without
     * caching, so each call re-checks the options until a value is set.
     */
    String getAgreementUrl() {
        if (!TextUtils.isEmpty(CrashReportCore.agreementUrl)) {
            return CrashReportCore.agreementUrl;
        }
        final String configValue = this.getConfigValue("agreement_url", "");
        if (TextUtils.isEmpty(configValue)) {
            return "https://agreement-rest.example";
        }
        return CrashReportCore.agreementUrl = configValue;
    }

    /**
     * The host is parsed from getAgreementUrl and cached. On a malformed URL it returns "" and
     * caches nothing, so the next call retries.
     */
    String getAgreementHost() {
        if (!TextUtils.isEmpty(CrashReportCore.agreementHost)) {
            return CrashReportCore.agreementHost;
        }
        try {
            return CrashReportCore.agreementHost = new URL(this.getAgreementUrl()).getHost();
        } catch (MalformedURLException ex) {
            return "";
        }
    }

    /**
     * getReportUrl returns "" unless both "domain" and "report_url" are set; new URL("") then
     * throws, so this yields "" and retries on later calls.
     */
    String getReportHost() {
        if (!TextUtils.isEmpty(CrashReportCore.reportHost)) {
            return CrashReportCore.reportHost;
        }
        try {
            return CrashReportCore.reportHost = new URL(this.getReportUrl()).getHost();
        } catch (MalformedURLException ex) {
            return "";
        }
    }

    /**
     * Missing or non-numeric values give 100, for example "abc" gives 100. Any parsed integer,
     * including a negative one, is returned unchanged.
     */
    int getBreadcrumbLimit() {
        final String configValue = this.getConfigValue("breadcrumb_limit", "");
        int breadcrumbLimit;
        if (TextUtils.isEmpty(configValue)) {
            breadcrumbLimit = 100;
        }
        else {
            try {
                breadcrumbLimit = Integer.parseInt(configValue);
            }
            catch (NumberFormatException ex) {
                breadcrumbLimit = 100;
            }
        }
        return breadcrumbLimit;
    }

    /**
     * Unlike getBreadcrumbLimit, a missing value defaults to "0" and so yields 0, while a
     * non-numeric value yields 100. Parsed values are clamped to 0..1000: 1500 gives 1000, -5
     * gives 0, 250 stays 250.
     */
    int getLogcatLineLimit() {
        final String configValue = this.getConfigValue("logcat_line", "0");
        int lineLimit;
        try {
            lineLimit = Integer.parseInt(configValue);
        }
        catch (NumberFormatException ex) {
            return 100;
        }
        int clampedLimit;
        if (lineLimit > 1000) {
            clampedLimit = 1000;
        }
        else if ((clampedLimit = lineLimit) < 0) {
            return 0;
        }
        return clampedLimit;
    }

    /**
     * The flag is stored per user, under "SendButtonFlag." plus getUserId(). It reads false before
     * initialize() opens crashPrefs.
     */
    boolean isSendButtonFlag() {
        final String userId = this.getUserId();
        return null != CrashReportCore.crashPrefs && CrashReportCore.crashPrefs.getBoolean("SendButtonFlag." + userId, false);
    }

    String getPreviousNetworkInfo() {
        if (null != CrashReportCore.crashPrefs) {
            return CrashReportCore.crashPrefs.getString("CrashReport.PreviousNetworkInfo", "");
        }
        return "";
    }

    /**
     * Fallback order: the in-memory user name, then the stored user name (copied into the field),
     * then the stored player id (not cached), then the hashed device id. The last may be
     * "anonymous".
     */
    String getUserId() {
        if (!TextUtils.isEmpty(this.userName)) {
            return this.userName;
        }
        if (null != CrashReportCore.crashPrefs) {
            final String storedUserName = CrashReportCore.crashPrefs.getString("CrashReport.UserName", "");
            if (!TextUtils.isEmpty(storedUserName)) {
                return this.userName = storedUserName;
            }
        }
        if (null != CrashReportCore.authPrefs) {
            final String playerId = CrashReportCore.authPrefs.getString("ZalvovanS.PlayerID", "");
            if (!TextUtils.isEmpty(playerId)) {
                return playerId;
            }
        }
        return this.getDeviceId();
    }

    /**
     * Like isSendButtonFlag, this is keyed by the current getUserId(), so a user name change
     * switches to a different stored flag.
     */
    boolean isAlwaysAgreement() {
        final String userId = this.getUserId();
        return null != CrashReportCore.crashPrefs && CrashReportCore.crashPrefs.getBoolean("AlwaysAgreement." + userId, false);
    }

    /**
     * appKey is non-null after construction; an empty key is reported as "unknown".
     */
    String getAppKey() {
        String appKey;
        if (TextUtils.isEmpty(this.appKey)) {
            appKey = "unknown";
        }
        else {
            appKey = this.appKey;
        }
        return appKey;
    }

    /**
     * Uses two different marker strings so a report shows whether the package info or only its
     * versionName was missing.
     */
    String getAppVersion() {
        final PackageInfo packageInfo = DeviceUtils.getPackageInfo(this.context);
        if (packageInfo != null) {
            String s;
            if (packageInfo.versionName != null) {
                s = packageInfo.versionName;
            }
            else {
                s = "versionNameIsNull";
            }
            return s;
        }
        return "packageInfoIsNull";
    }

    /**
     * Returns "Unknown" only when context is null.
     */
    String getAppPackageName() {
        String packageName;
        if (this.context == null) {
            packageName = "Unknown";
        }
        else {
            packageName = this.context.getApplicationContext().getPackageName();
        }
        return packageName;
    }

    /**
     * Empty strings count as missing, so an option set to "" still yields defaultValue.
     */
    String getConfigValue(final String key, final String defaultValue) {
        if (this.options == null) {
            return defaultValue;
        }
        final String value = this.options.get(key);
        if (TextUtils.isEmpty(value)) {
            return defaultValue;
        }
        return value;
    }

    /**
     * Every preference writer here uses commit(), which writes synchronously. Each one silently
     * does nothing before initialize() opens crashPrefs.
     */
    void setSendButtonFlag(final boolean b) {
        final String userId = this.getUserId();
        if (null != CrashReportCore.crashPrefs) {
            final SharedPreferences.Editor edit = CrashReportCore.crashPrefs.edit();
            edit.putBoolean("SendButtonFlag." + userId, b);
            edit.commit();
        }
    }

    /**
     * Only the stored flag changes. That stored value becomes the field's value at the next
     * initialize() that opens crashPrefs, which happens once per process.
     */
    void setDidCrashOnLastSession(final boolean b) {
        if (null != CrashReportCore.crashPrefs) {
            final SharedPreferences.Editor edit = CrashReportCore.crashPrefs.edit();
            edit.putBoolean("CrashReport.DidCrashOnLastSession", b);
            edit.commit();
        }
    }

    void setPreviousNetworkInfo(final String s) {
        if (null != CrashReportCore.crashPrefs) {
            final SharedPreferences.Editor edit = CrashReportCore.crashPrefs.edit();
            edit.putString("CrashReport.PreviousNetworkInfo", s);
            edit.commit();
        }
    }

    /**
     * Adding an id already in the set leaves it unchanged but still rewrites the stored set.
     */
    void addIgnoreCrash(final String s) {
        if (null != CrashReportCore.crashPrefs) {
            // Copy the stored set: the instance returned by getStringSet must not be modified.
            final Set<String> stringSet = new HashSet<String>(CrashReportCore.crashPrefs.getStringSet("CrashReport.IgnoreCrashSet", new HashSet<String>()));
            stringSet.add(s);
            final SharedPreferences.Editor edit = CrashReportCore.crashPrefs.edit();
            edit.putStringSet("CrashReport.IgnoreCrashSet", stringSet);
            edit.commit();
        }
    }

    /**
     * Only reads the returned set, so no copy is taken here. It returns false before crashPrefs is
     * opened.
     */
    boolean isIgnoreCrash(final String s) {
        return null != CrashReportCore.crashPrefs && CrashReportCore.crashPrefs.getStringSet("CrashReport.IgnoreCrashSet", new HashSet<String>()).contains(s);
    }

    /**
     * Removing an id that is not present still commits an unchanged set.
     */
    void removeIgnoreCrash(final String s) {
        if (null != CrashReportCore.crashPrefs) {
            // Copy the stored set: the instance returned by getStringSet must not be modified.
            final Set<String> stringSet = new HashSet<String>(CrashReportCore.crashPrefs.getStringSet("CrashReport.IgnoreCrashSet", new HashSet<String>()));
            stringSet.remove(s);
            final SharedPreferences.Editor edit = CrashReportCore.crashPrefs.edit();
            edit.putStringSet("CrashReport.IgnoreCrashSet", stringSet);
            edit.commit();
        }
    }

    /**
     * A non-empty "geoLocation" option overrides the default Locale's country, which may itself be
     * "" for a locale without a country.
     */
    String getCountryCode() {
        final String geoLocation = this.getGeoLocation();
        String s;
        if (TextUtils.isEmpty(geoLocation)) {
            s = Locale.getDefault().getCountry();
        }
        else {
            s = geoLocation;
        }
        return s;
    }

    boolean isDidCrashOnLastSession() {
        return this.didCrashOnLastSession;
    }

    CrashReportConfig getConfig() {
        return this.config;
    }

    /**
     * Joins the codes set by initialize(). For example, operator "12345" was split into "123" and
     * "45", giving "123/45".
     */
    String getCarrierCode() {
        final String string = CrashReportCore.mobileCountryCode + "/" + CrashReportCore.mobileNetworkCode;
        if (TextUtils.isEmpty(string)) {
            return "000/00";
        }
        return string;
    }

    /**
     * Returns config.clone() instead of the stored instance, unlike getConfig.
     */
    public CrashReportConfig getConfigCopy() {
        return this.config.clone();
    }

    /**
     * Hashes the ANDROID_ID setting plus a fixed suffix with MD5 into uppercase hex and caches it.
     * When the setting is empty, "anonymous" is returned without caching, so later calls query it
     * again.
     */
    String getDeviceId() {
        if (!TextUtils.isEmpty(this.deviceIdHash)) {
            return this.deviceIdHash;
        }
        final String string = Settings.Secure.getString(this.context.getApplicationContext().getContentResolver(), "android_id");
        if (TextUtils.isEmpty(string)) {
            return "anonymous";
        }
        // If digestHex fails it returns "anonymous", which is non-empty and therefore cached.
        return this.deviceIdHash = this.digestHex(HashAlgorithm.MD5, string + "_CrashReport");
    }

    /**
     * Recomputes only when empty. A checksum built in the constructor is kept even though it
     * includes an elapsed-time value.
     */
    String getChecksum() {
        if (TextUtils.isEmpty(this.checksum)) {
            this.checksum = this.computeChecksum();
        }
        return this.checksum;
    }

    /**
     * Initializes target object to use its system.
     * 객체를 초기화할 때 사용하는 멤버 함수
     * @throws Exception Exception 발생시 예외처리
     */
    public void initialize() throws Exception {
        // Any failure, including the already-enabled check, clears the initialized state through
        // deactivate() and is rethrown as a new Exception that carries only the original message.
        try {
            if (this.isEnabled()) {
                throw new Exception("Already enabled component.");
            }
            // The auth preferences supply the player id fallback in getUserId.
            if (null == CrashReportCore.authPrefs) {
                CrashReportCore.authPrefs = this.context.getApplicationContext().getSharedPreferences("ZalvovanS.Auth", 0);
            }
            // This block runs only when crashPrefs is still null, once per process. A second
            // instance therefore keeps didCrashOnLastSession false and does not re-clear keys or
            // rewrite the stored user name.
            if (null == CrashReportCore.crashPrefs) {
                final SharedPreferences.Editor edit = (CrashReportCore.crashPrefs = this.context.getApplicationContext().getSharedPreferences("ZalvovanS.CrashReport", 0)).edit();
                edit.remove("CrashReport.LastCrashPopup");
                edit.remove("CrashReport.Logging");
                edit.remove("CrashReport.Immediately");
                edit.remove("CrashReport.NDKSupport");
                edit.remove("CrashReport.UnityVersion");
                edit.remove("CrashReport.UnityScriptingBackend");
                if (!TextUtils.isEmpty(this.userName)) {
                    edit.putString("CrashReport.UserName", this.userName);
                }
                edit.putString("CrashReport.OsVersion", Build.VERSION.RELEASE);
                edit.putString("CrashReport.CrashReportSDKVersion", "v1.3.3p4");
                // Reading here sees the persisted flag from the previous session, because the edit
                // queued on the next line is not visible until commit(). This captures the old
                // value before resetting it.
                this.didCrashOnLastSession = CrashReportCore.crashPrefs.getBoolean("CrashReport.DidCrashOnLastSession", false);
                edit.putBoolean("CrashReport.DidCrashOnLastSession", false);
                edit.commit();
            }
            final PackageManager packageManager = this.context.getPackageManager();
            final TelephonyManager telephonyManager = (TelephonyManager) this.context.getSystemService(Context.TELEPHONY_SERVICE);
            CrashReportCore.connectivityManager = (ConnectivityManager) this.context.getSystemService(Context.CONNECTIVITY_SERVICE);
            final boolean hasSystemFeature = packageManager.hasSystemFeature("android.hardware.telephony");
            final String networkOperator = telephonyManager.getNetworkOperator();
            // The network operator string is the MCC (first three digits) followed by the MNC. It
            // is parsed only on devices reporting the telephony feature.
            if (!TextUtils.isEmpty(networkOperator) && hasSystemFeature) {
                CrashReportCore.mobileCountryCode = networkOperator.substring(0, 3);
                CrashReportCore.mobileNetworkCode = networkOperator.substring(3);
            }
            // Success depends on the directories existing; a failed mkdir leaves the component
            // uninitialized without throwing.
            this.initialized.set(this.createDirectories());
            CrashLogger.info(CrashReportCore.class.getSimpleName() + " :::: Initializing Successfully Completed :::: ");
        }
        catch (Exception ex) {
            this.deactivate();
            throw new Exception("Exception occurred during CoreComponent initializing. Exception Message : " + ex.getMessage());
        }
    }

    /**
     * Deactivates target object.
     * 객체를 종료할 때 사용하는 멤버 함수
     */
    @Override
    public void deactivate() {
        // Only the initialized state is cleared; static preference handles, carrier codes and URL
        // caches stay set.
        this.initialized.set(false);
    }

    /**
     * Returns "-1" when no "API" option is set.
     */
    String getApiVersion() {
        return this.getConfigValue("API", "-1");
    }

    String getAppLoadUrl() {
        if (!TextUtils.isEmpty(CrashReportCore.appLoadUrl)) {
            return CrashReportCore.appLoadUrl;
        }
        String s = "";
        final String configValue = this.getConfigValue("appload_url", "");
        final String domain = this.getConfigValue("domain", "");
        if (!TextUtils.isEmpty(configValue) && !TextUtils.isEmpty(domain)) {
            s = domain + configValue;
            CrashReportCore.appLoadUrl = s;
        }
        return s;
    }

    /**
     * Same join-and-cache rule as getAppLoadUrl, using "report_url".
     */
    String getReportUrl() {
        if (!TextUtils.isEmpty(CrashReportCore.reportUrl)) {
            return CrashReportCore.reportUrl;
        }
        String s = "";
        final String configValue = this.getConfigValue("report_url", "");
        final String domain = this.getConfigValue("domain", "");
        if (!TextUtils.isEmpty(configValue) && !TextUtils.isEmpty(domain)) {
            s = domain + configValue;
            CrashReportCore.reportUrl = s;
        }
        return s;
    }

    /**
     * Same join-and-cache rule, using "minimal_report_url".
     */
    String getMinimalReportUrl() {
        if (!TextUtils.isEmpty(CrashReportCore.minimalReportUrl)) {
            return CrashReportCore.minimalReportUrl;
        }
        String s = "";
        final String configValue = this.getConfigValue("minimal_report_url", "");
        final String domain = this.getConfigValue("domain", "");
        if (!TextUtils.isEmpty(configValue) && !TextUtils.isEmpty(domain)) {
            s = domain + configValue;
            CrashReportCore.minimalReportUrl = s;
        }
        return s;
    }

    /**
     * Same join-and-cache rule, using "latency_url".
     */
    String getLatencyUrl() {
        if (!TextUtils.isEmpty(CrashReportCore.latencyUrl)) {
            return CrashReportCore.latencyUrl;
        }
        String s = "";
        final String configValue = this.getConfigValue("latency_url", "");
        final String domain = this.getConfigValue("domain", "");
        if (!TextUtils.isEmpty(configValue) && !TextUtils.isEmpty(domain)) {
            s = domain + configValue;
            CrashReportCore.latencyUrl = s;
        }
        return s;
    }

    /**
     * Enabled unless the value is exactly "0", so a missing value or "false" both count as
     * enabled.
     */
    boolean isAgreementPopupEnabled() {
        final String configValue = this.getConfigValue("agreement_popup", "");
        return TextUtils.isEmpty(configValue) || !configValue.equals("0");
    }

    /**
     * Opposite default from the popup flag: enabled only when the value is exactly "1".
     */
    boolean isAgreementApiEnabled() {
        final String configValue = this.getConfigValue("agreement_api", "");
        return !TextUtils.isEmpty(configValue) && configValue.equals("1");
    }

    /**
     * Enabled unless the option is exactly "0".
     */
    boolean isMinimalInfoSendEnabled() {
        final String configValue = this.getConfigValue("minimal_info_send_use", "");
        return TextUtils.isEmpty(configValue) || !configValue.equals("0");
    }

    /**
     * Enabled unless the option is exactly "0".
     */
    boolean isAgreementMoreInfoEnabled() {
        final String configValue = this.getConfigValue("agreement_more_info", "");
        return TextUtils.isEmpty(configValue) || !configValue.equals("0");
    }

    /**
     * Same caching rule as getAgreementUrl: a configured value is cached, the fixed default is
     * not.
     */
    String getSendInfoUrl() {
        if (!TextUtils.isEmpty(CrashReportCore.sendInfoUrl)) return CrashReportCore.sendInfoUrl;
        final String configValue = this.getConfigValue("send_info_url", "");
        if (TextUtils.isEmpty(configValue)) {
            return "https://help.example/terms/crash_report";
        }
        return CrashReportCore.sendInfoUrl = configValue;
    }

    /**
     * Updates the field first, so getUserId uses the new name even before crashPrefs is opened;
     * persisting happens only once it is.
     */
    void setUserName(final String s) {
        this.userName = s;
        if (null != CrashReportCore.crashPrefs) {
            final SharedPreferences.Editor edit = CrashReportCore.crashPrefs.edit();
            edit.putString("CrashReport.UserName", s);
            edit.commit();
        }
    }

    /**
     * Returns the "isoCity" option or "". Any exception from the lookup is also turned into "".
     */
    String getCityCode() {
        try {
            final String s = this.options.get("isoCity");
            String empty = "";
            if (!TextUtils.isEmpty(s)) empty = s;
            return empty;
        }
        catch (Exception e) {
            return "";
        }
    }

    /**
     * Generic removal of any crashPrefs key; does nothing before initialize().
     */
    void removePref(final String s) {
        if (null != CrashReportCore.crashPrefs) {
            final SharedPreferences.Editor edit = CrashReportCore.crashPrefs.edit();
            edit.remove(s);
            edit.commit();
        }
    }

    String getUnityVersion() {
        return this.config.getUnityVersion();
    }

    /**
     * Generic string write to crashPrefs, paired with getPref.
     */
    void putPref(final String key, final String value) {
        if (null != CrashReportCore.crashPrefs) {
            final SharedPreferences.Editor edit = CrashReportCore.crashPrefs.edit();
            edit.putString(key, value);
            edit.commit();
        }
    }

    String getUnrealVersion() {
        return this.config.getUnrealVersion();
    }

    /**
     * Returns the "clientIp" option, or "" when it is absent or empty.
     */
    String getClientIp() {
        final String s = this.options.get("clientIp");
        return (!TextUtils.isEmpty(s)) ? s : "";
    }

    /**
     * Stored under the user id resolved at call time, matching the key isAlwaysAgreement reads.
     */
    void setAlwaysAgreement(final boolean b) {
        final String userId = this.getUserId();
        if (null != CrashReportCore.crashPrefs) {
            final SharedPreferences.Editor edit = CrashReportCore.crashPrefs.edit();
            edit.putBoolean("AlwaysAgreement." + userId, b);
            edit.commit();
        }
    }

    /**
     * Returns "" both for a missing key and before crashPrefs is opened.
     */
    String getPref(final String key) {
        if (null != CrashReportCore.crashPrefs) {
            return CrashReportCore.crashPrefs.getString(key, "");
        }
        return "";
    }

    boolean isNdkSupported() {
        return this.config.getNdkSupport();
    }

    /**
     * Returns a salted SHA-256 hash of the stored value, never the value itself; the stored key is
     * the given key plus "real". A missing key still produces a 64-character hash.
     */
    static String getGmcValue(final Context context, final String key) {
        if (null == CrashReportCore.gmcPrefs) {
            openGmcPrefs(context);
        }
        return sha256WithSalt(CrashReportCore.gmcPrefs.getString(key + "real", ""));
    }

    /**
     * Expects a JSON array of objects with "key" and "value" fields. Objects with an empty key are
     * skipped, and later duplicates overwrite earlier ones. For example,
     * [{"key":"a","value":"1"},{"key":"","value":"2"}] gives {a=1}.
     */
    static HashMap<String, String> getGmcMap(final Context context, final String key) {
        if (null == CrashReportCore.gmcPrefs) {
            openGmcPrefs(context);
        }
        final HashMap<String, String> hashMap = new HashMap<String, String>();
        final String string = CrashReportCore.gmcPrefs.getString(key + "real", "");
        if (TextUtils.isEmpty(string)) {
            return hashMap;
        }
        try {
            final JSONArray jsonArray = new JSONArray(string);
            for (int i = 0; i < jsonArray.length(); ++i) {
                final JSONObject jsonObject = jsonArray.getJSONObject(i);
                final String optString = jsonObject.optString("key", "");
                if (optString.length() != 0) {
                    hashMap.put(optString, jsonObject.optString("value", ""));
                }
            }
            return hashMap;
        }
        catch (JSONException ex) {
            CrashLogger.error("Error to parse. Error message : " + ex.getMessage());
            return new HashMap<String, String>();
        }
    }

    /**
     * Writes under key plus "real", the same key that getGmcValue and getGmcMap read.
     */
    static void putGmcValue(final Context context, final String key, final String value) {
        if (null == CrashReportCore.gmcPrefs) {
            openGmcPrefs(context);
        }
        final SharedPreferences.Editor edit = CrashReportCore.gmcPrefs.edit();
        edit.putString(key + "real", value);
        edit.commit();
    }

    /**
     * Returns "" for empty input and "anonymous" when the algorithm or encoding is unavailable.
     * Otherwise it returns uppercase hex with each byte padded to two digits; for example, 0x0A
     * gives "a", padded to "0a", then "0A".
     */
    private String digestHex(final HashAlgorithm hashAlgorithm, final String s) {
        if (TextUtils.isEmpty(s)) {
            return "";
        }
        byte[] digest;
        try {
            digest = MessageDigest.getInstance(hashAlgorithm.getAlgorithmName()).digest(s.getBytes("UTF-8"));
        }
        catch (NoSuchAlgorithmException ex) {
            CrashLogger.error("Error to get MD5Digest. Error message : " + ex.getMessage());
            return "anonymous";
        }
        catch (UnsupportedEncodingException ex2) {
            CrashLogger.error("Error to get MD5Digest. Error message : " + ex2.getMessage());
            return "anonymous";
        }
        final StringBuilder sb = new StringBuilder();
        for (final byte b : digest) {
            final String hexString = Integer.toHexString(b & 0xFF);
            if (1 == hexString.length()) {
                sb.append('0');
            }
            sb.append(hexString);
        }
        return sb.toString().toUpperCase(Locale.ENGLISH);
    }

    /**
     * Opens the GMC file once per process and, on that first open, removes three fixed keys.
     * Callers check for null first, and this repeats the check.
     */
    private static void openGmcPrefs(final Context context) {
        if (null == CrashReportCore.gmcPrefs) {
            final SharedPreferences.Editor edit = (CrashReportCore.gmcPrefs = context.getSharedPreferences("ZalvovanS.CrashReport.GMC2", 0)).edit();
            edit.remove("ZalvovanS.CountryCode");
            edit.remove("ZalvovanS.CityCode");
            edit.remove("ZalvovanS.PublicIP");
            edit.commit();
        }
    }

    /**
     * Maps each constant to the algorithm name passed to MessageDigest.getInstance in digestHex.
     */
    private enum HashAlgorithm
    {
        MD5,
        SHA256;

        String getAlgorithmName() {
            switch (this) {
                case MD5: {
                    return "MD5";
                }
                case SHA256: {
                    return "SHA-256";
                }
                default: {
                    return "";
                }
            }
        }
    }
}
