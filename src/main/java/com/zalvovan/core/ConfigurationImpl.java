/*
 * Holds the SDK's process-wide configuration. It combines values parsed from the app's
 * res/xml/nmconfiguration.xml resource with runtime overrides that take precedence over them. Each
 * getter returns the override when it is non-null and otherwise the parsed field, so setters never
 * change the XML-derived values, and toString shows only those parsed values. initWithXml is meant
 * to run first, then checkConfiguration validates the effective values and the manifest, and
 * checkDynamicConfiguration layers a stored "key=value&key=value" string on top as further
 * overrides. Language is not kept in fields: it is read from and written to
 * ConfigurationDataManager through the application context, and changeApplicationLocale applies it
 * to the default Locale and to the current activity's resources.
 */
package com.zalvovan.core;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.XmlResourceParser;
import android.text.TextUtils;

import com.zalvovan.Configuration;
import com.zalvovan.base.GameDetails;
import com.zalvovan.logger.Logger;
import com.zalvovan.storage.ConfigurationDataManager;
import com.zalvovan.util.Utils;

import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;

public class ConfigurationImpl {
    public static final String TAG = ConfigurationImpl.class.getName();

    /**
     * Set only after parseXmlConfig walks the whole document without an exception, so a failed or
     * skipped parse leaves initWithXml able to run again.
     */
    private boolean initialized = false;
    private String gameCode;    // 모바일 게임코드
    private String zone;    // real, beta, alpha, dev
    /**
     * Used when the XML has no market tag; checkConfiguration also resets this field to the same
     * value when it is empty.
     */
    private String market = "googleplay";
    private boolean useLog = false;
    /**
     * Seconds; the XML can replace this only with a positive, digits-only value.
     */
    private int httpTimeOutSec = 15;
    private boolean usePush = true;                 // 푸시를 이용할지 말지.
    @Deprecated
    private String gmc2Url;
    /**
     * Not read from the XML, so only setLocalizedLevel can change the effective value.
     */
    private String localizedLevel = "1";
    private Configuration.SDKType sdkType = Configuration.SDKType.Default;
    /**
     * Stays true unless the XML text is exactly "false", in any case.
     */
    private boolean useAdvertisingId = true;

    private class TopPriorityConfiguration {
        private Boolean useLog;
        private String zone;
        private String localizedLevel;
        private Boolean useAdvertisingId;
        private Boolean usePush;
        private String market;
        private String gameCode;
        @Deprecated
        private String gmc2Url;
        private Configuration.SDKType sdkType;
        private Integer httpTimeOutSec;
    }

    /**
     * Runtime overrides, in which a null field means "not overridden" so the matching getter falls
     * back to the parsed value.
     */
    private ConfigurationOverrides overrides = new ConfigurationOverrides();

    /**
     * The nested holder class is initialized on the first getInstance call, and class
     * initialization guarantees one instance even when threads race.
     */
    private static class ConfigurationSingletonHolder {
        static final ConfigurationImpl instance = new ConfigurationImpl();
    }

    public static ConfigurationImpl getInstance() {
        return ConfigurationSingletonHolder.instance;
    }

    private ConfigurationImpl() {
    }

    /**
     * Uses the persisted language; when that is empty, the overload falls back to the persisted
     * default language.
     */
    public boolean changeApplicationLocale() {
        return changeApplicationLocale(getLanguage());
    }

    /**
     * nmconfiguration 이 정상적인지 체크한다.
     *
     * @return true if pass, false if not pass
     */
    public boolean checkConfiguration() {
        // Uses the getters so overrides count. Checks run in order and the first failure returns
        // false.
        String gameCode = getGameCode();
        if (TextUtils.isEmpty(gameCode)) {
            StringBuffer sb = new StringBuffer();
            sb.append("gameCode is not setting.\n");
            sb.append("<!-- set your issued gameCode -->\n");
            sb.append("<gameCode>banana</gameCode>");
            com.zalvovan.Log.e(TAG, sb.toString());
            return false;
        }

        String zone = getZone();
        if (TextUtils.isEmpty(zone)) {
            StringBuffer sb = new StringBuffer();
            sb.append("zone is not setting.\n");
            sb.append("<!-- dev, real -->\n");
            sb.append("<zone>real</zone>");
            com.zalvovan.Log.e(TAG, sb.toString());
            return false;
        }

        com.zalvovan.Log.v(TAG, "check zone");
        // Only dev, beta, alpha and real pass, compared ignoring case, e.g. "Real" passes and
        // "stage" fails.
        if (zone.equalsIgnoreCase("dev") || zone.equalsIgnoreCase("beta") || zone.equalsIgnoreCase("alpha") || zone.equalsIgnoreCase("real")) {
        } else {
            com.zalvovan.Log.e(TAG, "zone is wrong : " + zone);
            return false;
        }


        // Reads the parsed field rather than getMarket, so an override does not affect this check.
        // An empty market is only a warning and is replaced by the default instead of failing the
        // check.
        if (TextUtils.isEmpty(market)) {
            StringBuffer sb = new StringBuffer();
            sb.append("nmconfiguration.xml is wrong.\n");
            sb.append("market is not setting.\n");
            sb.append("<!-- googleplay, onestore, facebook, kakaomarket, marblestore, ljsdk -->\n");
            sb.append("<market>googleplay</market>");
            com.zalvovan.Log.w(TAG, sb.toString());
            market = "googleplay";
        }

        // Once the configuration values pass, the overall result is the manifest check.
        return checkManifestPermissions();
    }

    /**
     * With no application context, nothing is applied and the overrides are left as they are.
     */
    public void checkDynamicConfiguration() {
        Context context = ActivityManager.getInstance().getApplicationContext();
        if (context == null) {
            com.zalvovan.Log.w(TAG, "context is null");
            return;
        }

        // The stored string is parsed into key/value entries by applyDynamicConfig.
        String customConfiguration = ConfigurationDataManager.getCustomConfiguration(context);
        applyDynamicConfig(customConfiguration);
    }

    /**
     * Passes forceChange so the real-zone lock in applyLogSetting, which refuses setUseLog there,
     * does not stop logging from being turned off.
     */
    public void disableUseLogIfRealZone() {
        String zone = getZone();
        if (!TextUtils.isEmpty(zone) && zone.equalsIgnoreCase("real")) {
            applyLogSetting(false, true);
        }
    }

    /**
     * Checks the parsed sdkType field, not getSDKType, so a type given through setSDKType does not
     * trigger this.
     */
    public void disableUsePushIfNChina() {
        if (sdkType == Configuration.SDKType.NChina) {
            setUsePush(false);
        }
    }

    public String getDefaultLanguage() {
        Context context = ActivityManager.getInstance().getApplicationContext();
        return ConfigurationDataManager.getDefaultLanguage(context);
    }

    /**
     * The getters from here on share one pattern: return the override when set, otherwise the
     * value parsed from the XML.
     */
    public String getGameCode() {
        if (null != overrides.gameCode) {
            return overrides.gameCode;
        }
        return gameCode;
    }

    @Deprecated
    public String getGmc2Url() {
        if (null != overrides.gmc2Url) {
            return overrides.gmc2Url;
        }
        return gmc2Url;
    }

    /**
     * The override is an Integer, so it is unboxed here; a set override is never null at this
     * point.
     */
    public int getHttpTimeOutSec() {
        if (null != overrides.httpTimeOutSec) {
            return overrides.httpTimeOutSec;
        }
        return httpTimeOutSec;
    }

    public String getLanguage() {
        Context context = ActivityManager.getInstance().getApplicationContext();
        return ConfigurationDataManager.getLanguage(context);
    }

    public String getLocalizedLevel() {
        if (null != overrides.localizedLevel) {
            return overrides.localizedLevel;
        }
        return localizedLevel;
    }

    public String getMarket() {
        if (null != overrides.market) {
            return overrides.market;
        }
        return market;
    }

    public Configuration.SDKType getSDKType() {
        if (null != overrides.sdkType) {
            return overrides.sdkType;
        }
        return sdkType;
    }

    public boolean getUseAdvertisingId() {
        if (null != overrides.useAdvertisingId) {
            return overrides.useAdvertisingId;
        }
        return useAdvertisingId;
    }

    public boolean getUseLog() {
        if (null != overrides.useLog) {
            return overrides.useLog;
        }
        return useLog;
    }

    public boolean getUsePush() {
        if (null != overrides.usePush) {
            return overrides.usePush;
        }
        return usePush;
    }

    public String getZone() {
        if (null != overrides.zone) {
            return overrides.zone;
        }
        return zone;
    }

    /**
     * synchronized together with the initialized flag, so concurrent or repeated calls parse at
     * most once after a successful parse.
     */
    public synchronized void initWithXml() {
        // prevent multi-call
        if (initialized) {
            return;
        }
        Context context = ActivityManager.getInstance().getApplicationContext();
        if (context == null) {
            android.util.Log.e(TAG, "context is null");
            return;
        }
        // getIdentifier returns 0 when the package has no xml resource with this name.
        int configId = context.getResources().getIdentifier("nmconfiguration", "xml", context.getPackageName());

        if (configId == 0) {
            com.zalvovan.Log.e(TAG, "res/xml/nmconfiguration.xml file is not found.");
            return;
        }

        XmlResourceParser parser = context.getResources().getXml(configId);
        parseXmlConfig(parser);
    }

    /**
     * Unlike toString, this prints the effective values, with overrides applied.
     */
    public void print() {
        android.util.Log.i("ZalvovanS", "ZalvovanS SDK version " + Configuration.getSDKVersion());

        StringBuffer sb = new StringBuffer();
        sb.append("<<< Configuration Start >>>\n");
        sb.append("    GameCode : ").append(getGameCode()).append("\n");
        sb.append("    Zone : ").append(getZone()).append("\n");
        sb.append("    Market : ").append(getMarket()).append("\n");
        sb.append("    UseLog : ").append(getUseLog()).append("\n");
        sb.append("<<< Configuration End >>>\n");

        android.util.Log.i("ZalvovanS", sb.toString());
    }

    /**
     * Stores the current default Locale string, such as "en_US", as the default language that
     * later empty-language cases fall back to.
     */
    public void setDefaultLanguage() {
        ConfigurationDataManager.setDefaultLanguage(ActivityManager.getInstance().getApplicationContext(), Locale.getDefault().toString());
    }

    /**
     * Setters from here on write only overrides; setUseLog is the exception and goes through
     * applyLogSetting.
     */
    public void setGameCode(String gameCode) {
        overrides.gameCode = gameCode;
    }

    @Deprecated
    public void setGmc2Url(String gmc2Url) {
        overrides.gmc2Url = gmc2Url;
    }

    /**
     * Applies the locale first and notifies ActivityManager only when it actually changed. It then
     * persists the language in both GameDetails and ConfigurationDataManager. Without a context,
     * the locale may still change but nothing is saved.
     */
    public void setLanguage(String language) {
        com.zalvovan.Log.d(TAG, "Save language : " + language);

        boolean changed = changeApplicationLocale(language);
        if (changed) {
            ActivityManager.getInstance().onConfigurationChanged();
        }

        Context context = ActivityManager.getInstance().getApplicationContext();

        if (null == context) {
            return;
        }

        GameDetails.INSTANCE.set(context, "language", language);
        ConfigurationDataManager.setLanguage(context, language);
    }

    public void setHttpTimeOutSec(int httpTimeOutSec) {
        overrides.httpTimeOutSec = httpTimeOutSec;
    }

    public void setLocalizedLevel(String localizedLevel) {
        overrides.localizedLevel = localizedLevel;
    }

    public void setMarket(String market) {
        overrides.market = market;
    }

    public void setSDKType(Configuration.SDKType sdkType) {
        overrides.sdkType = sdkType;
    }

    public void setUseAdvertisingId(boolean useAdvertisingId) {
        overrides.useAdvertisingId = useAdvertisingId;
    }

    /**
     * forceChange is false, so this call is refused while the effective zone is "real".
     */
    public void setUseLog(boolean useLog) {
        applyLogSetting(useLog, false);
    }

    public void setUsePush(boolean usePush) {
        overrides.usePush = usePush;
    }

    public void setZone(String zone) {
        overrides.zone = zone;
    }

    /**
     * Shows the parsed fields only, so values set through the setters do not appear.
     */
    @Override
    public String toString() {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append(ConfigurationImpl.class.getSimpleName());
        stringBuilder.append('{');
        stringBuilder.append("GameCode=").append(gameCode);
        stringBuilder.append(", Zone=").append(zone);
        stringBuilder.append(", Market=").append(market);
        stringBuilder.append(", UseLog=").append(useLog);
        stringBuilder.append(", HttpTimeOutSec=").append(httpTimeOutSec);
        stringBuilder.append(", UsePush=").append(usePush);
        stringBuilder.append(", GMC2Url=").append(gmc2Url);
        stringBuilder.append(", sdkType=").append(sdkType.name());
        stringBuilder.append(", useAdvertisingId=").append(useAdvertisingId);
        stringBuilder.append('}');
        return stringBuilder.toString();
    }

    /**
     * An empty language falls back to the stored default language, and if that is also empty the
     * method returns false.
     */
    public boolean changeApplicationLocale(String language) {
        Context context = ActivityManager.getInstance().getApplicationContext();

        if (TextUtils.isEmpty(language)) {
            language = ConfigurationDataManager.getDefaultLanguage(context);
        }

        if (TextUtils.isEmpty(language)) {
            com.zalvovan.Log.e(TAG, "language is null or empty");
            return false;
        }

        // convert - to _ and split
        String convertedLanguage = language.replace("-", "_");
        com.zalvovan.Log.v(TAG, "language  : " + convertedLanguage);
        // After "-" becomes "_", "ko-kr" turns into "ko_kr" and splits into ["ko", "kr"], which
        // yields Locale("ko", "KR"). A value with three or more parts, such as "zh_Hant_TW",
        // leaves newLocale null, so the current default is used.
        String[] split = convertedLanguage.split("_");

        Locale newLocale = null;
        if (1 == split.length) {
            // language only
            newLocale = new Locale(split[0]);
        } else if (2 == split.length) {
            // language + country
            newLocale = new Locale(split[0], split[1].toUpperCase(Locale.getDefault()));
        } else {
            // should not be happened
            com.zalvovan.Log.v(TAG, "split.length : " + split.length);
            com.zalvovan.Log.e(TAG, "error occured");
        }

        if (null == newLocale) {
            com.zalvovan.Log.d(TAG, "locale is null. set default.");
            newLocale = Locale.getDefault();
        }

        com.zalvovan.Log.v(TAG, "get Language : " + newLocale.getLanguage());
        com.zalvovan.Log.v(TAG, "get Country : " + newLocale.getCountry());

        // nothing change, return
        if (Locale.getDefault().toString().equalsIgnoreCase(convertedLanguage)) {
            com.zalvovan.Log.v(TAG, "Equal locale return.");
            return false;
        }

        // The JVM default changes even when no activity is available. Resources are updated only
        // when both the activity and the application context exist, yet the method returns true
        // either way.
        Locale.setDefault(newLocale);

        ActivityManager activityManager = ActivityManager.getInstance();
        Activity activity = activityManager.getActivity();

        Context appContext = activityManager.getApplicationContext();
        if (null != activity && null != appContext) {
            // Takes the application context's configuration, sets its locale, and applies it to
            // the activity's base-context resources with the activity's display metrics.
            android.content.res.Configuration config = appContext.getResources().getConfiguration();
            config.locale = newLocale;
            activity.getBaseContext().getResources().updateConfiguration(config, activity.getResources().getDisplayMetrics());
        }
        com.zalvovan.Log.v(TAG, "Locale.getDefault().toString() : " + Locale.getDefault());

        return true;
    }

    /**
     * Only the network-state, internet and vibrate permissions affect the result. A missing
     * receive permission and a missing push icon only log warnings.
     */
    private boolean checkManifestPermissions() {
        String PERMISSION_RECEIVE = "com.google.android.c2dm.permission.RECEIVE";

        Context context = ActivityManager.getInstance().getApplicationContext();

        if (context == null) {
            com.zalvovan.Log.e(TAG, "context is null");
            return false;
        }

        if (!Utils.checkPermission(context, PERMISSION_RECEIVE)) {
            com.zalvovan.Log.w(TAG, "com.google.android.c2dm.permission.RECEIVE\" permission denied");
        }

        checkPushIconResource();

        boolean check = true;
        // Builds a manifest-shaped snippet that lists only the missing permissions. It is logged
        // only when at least one is missing.
        StringBuffer warning = new StringBuffer();

        warning.append("Check AndroidManifest.xml").append("\n");
        warning.append("<manifest>").append("\n");
        warning.append("   <application>").append("\n");
        if (!Utils.checkPermission(context, "android.permission.ACCESS_NETWORK_STATE")) {
            warning.append("       <uses-permission android:name=\"android.permission.ACCESS_NETWORK_STATE\" />").append("\n");
            check = false;
        }

        if (!Utils.checkPermission(context, "android.permission.INTERNET")) {
            warning.append("       <uses-permission android:name=\"android.permission.INTERNET\" />").append("\n");
            check = false;
        }

        if (!Utils.checkPermission(context, "android.permission.VIBRATE")) {
            warning.append("       <uses-permission android:name=\"android.permission.VIBRATE\" />").append("\n");
            check = false;
        }


        if (!check) {
            warning.append("   </application>").append("\n");
            warning.append("</manifest>");

            com.zalvovan.Log.e(TAG, warning.toString());
        }

        return check;
    }

    /**
     * Empty keys or values are skipped. Keys are matched ignoring case.
     */
    private void applyConfigEntry(String key, String value) {
        if (TextUtils.isEmpty(key)) {
            android.util.Log.w(TAG, "key is null or empty");
            return;
        }

        if (TextUtils.isEmpty(value)) {
            android.util.Log.w(TAG, "value is null or empty");
            return;
        }

        if (key.equalsIgnoreCase("zone")) {
            setZone(value);
            android.util.Log.d(TAG, "Set custom configuration. " + key + " : " + value);

        } else if (key.equalsIgnoreCase("useLog")) {
            boolean setEnable = Boolean.parseBoolean(value);
            applyLogSetting(setEnable, true);
            android.util.Log.d(TAG, "Set custom configuration. " + key + " : " + value);

        } else if (key.equalsIgnoreCase("useTraceLog")) {
            boolean setEnable = Boolean.parseBoolean(value);
            android.util.Log.d(TAG, "set " + key + " : " + value);
            // Sets a static flag on the SDK Log class rather than an override field, so getters do
            // not reflect it.
            com.zalvovan.Log.useTraceLog = setEnable;

        } else {
            android.util.Log.w(TAG, "Wrong key name key : " + key + ", value : " + value);
        }
    }

    private void applyDynamicConfig(String customConfiguration) {
        android.util.Log.v(TAG, "initDynamicConfigurationValue : " + customConfiguration);

        if (TextUtils.isEmpty(customConfiguration)) {
            return;
        }

        // A pair without "=" or with an empty value has no value, and applyConfigEntry skips it.
        // Only the first two "="-separated parts are used.
        String[] splitAnd = customConfiguration.split("&");

        // Pairs are applied left to right, so in "useLog=true&useLog=false" the last one wins, and
        // "=beta" yields an empty key that is skipped.
        for (String keyValuePair : splitAnd) {
            String[] keyValue = keyValuePair.split("=");

            String key = keyValue[0];
            String value = keyValue.length > 1 ? keyValue[1] : "";

            applyConfigEntry(key, value);
        }
    }

    /**
     * Checks the effective zone. When allowed, it updates the override and the Logger debug flag
     * together, so getUseLog and Logger's debug setting agree.
     */
    private void applyLogSetting(boolean setEnable, boolean forceChange) {
        String zone = getZone();
        if (!forceChange && !TextUtils.isEmpty(zone) && zone.equalsIgnoreCase("real")) {
            // real 에서는 변경 불가.
            com.zalvovan.Log.w(TAG, "setUseLog not available in real zone");
            return;
        }
        overrides.useLog = setEnable;
        Logger.getConfig().setDebug(setEnable);
    }

    /**
     * Remembers the most recent start-tag name and assigns each text event to the field for that
     * tag. Unknown tags are ignored.
     */
    private void parseXmlConfig(XmlPullParser parser) {
        try {
            String tag = null;
            int eventType = parser.getEventType();

            while (eventType != XmlPullParser.END_DOCUMENT) {
                if (eventType == XmlPullParser.START_TAG) {
                    tag = parser.getName();
                } else if (eventType == XmlPullParser.TEXT) {
                    if (true == tag.equalsIgnoreCase("gameCode")) {
                        this.gameCode = parser.getText();
                    } else if (true == tag.equalsIgnoreCase("zone")) {
                        this.zone = parser.getText();
                    } else if (true == tag.equalsIgnoreCase("market")) {
                        this.market = parser.getText();
                    } else if (true == tag.equalsIgnoreCase("useLog")) {
                        this.useLog = Boolean.parseBoolean(parser.getText());
                    } else if (true == tag.equalsIgnoreCase("httpTimeOutSec")) {
                        String text = parser.getText();
                        // For example, "30" sets 30, "0" logs an error, and "-5" or "abc" is
                        // rejected as non-digits. A digit string too large for int throws in
                        // parseInt, which ends the whole parse through the catch below.
                        if (!TextUtils.isEmpty(text) && TextUtils.isDigitsOnly(text)) {
                            int timeOut = Integer.parseInt(text);
                            if (0 < timeOut) {
                                this.httpTimeOutSec = timeOut;
                            } else {
                                com.zalvovan.Log.e(TAG, "httpTimeOutSec <= 0");
                            }
                        } else {
                            com.zalvovan.Log.e(TAG, "httpTimeOutSec is null or empty or not digits");
                        }
                    } else if (true == tag.equalsIgnoreCase("usePush")) {
                        this.usePush = Boolean.parseBoolean(parser.getText());
                    } else if (true == tag.equalsIgnoreCase("gmc2Url")) {
                        this.gmc2Url = parser.getText();
                    } else if (true == tag.equalsIgnoreCase("SDKType")) {
                        this.sdkType = Configuration.SDKType.get(parser.getText());
                    } else if (tag.equalsIgnoreCase("useAdvertisingId")) {
                        String text = parser.getText();
                        boolean useAdvertisingId = true;
                        // Anything other than "false", including empty text, keeps the advertising
                        // ID enabled.
                        if (!TextUtils.isEmpty(text) && text.equalsIgnoreCase("false")) {
                            useAdvertisingId = false;
                        }
                        this.useAdvertisingId = useAdvertisingId;
                    }
                }
                eventType = parser.next();
            }
            initialized = true;
        } catch (Exception e) {
            com.zalvovan.Log.w(TAG, "nmconfiguration.xml file parsing fail.");
            e.printStackTrace();
        }
    }

    /**
     * Checks the push_icon drawable only when the app targets SDK 21 or higher. A missing icon
     * only logs a warning.
     */
    private void checkPushIconResource() {
        Context context = ActivityManager.getInstance().getApplicationContext();
        if (context == null) {
            com.zalvovan.Log.e(TAG, "context is null");
            return;
        }

        PackageManager pm = context.getPackageManager();
        String packageName = context.getPackageName();

        try {
            ApplicationInfo applicationInfo = pm.getApplicationInfo(packageName, PackageManager.GET_META_DATA);

            // targetSdkVersion 21 이상일 때만 push_icon 리소스를 확인한다.
            if (21 <= applicationInfo.targetSdkVersion) {
                int drawableId = Utils.getDrawableId(context, "push_icon");
                if (drawableId == 0) {
                    com.zalvovan.Log.w(TAG, "\"push_icon\" is not contations at res. please check your resources");
                } else {
                    com.zalvovan.Log.v(TAG, "\"push_icon\" founded");
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    private static class ConfigurationImplHolder {
        static final ConfigurationImpl instance = new ConfigurationImpl();
    }

    /**
     * Boxed types let null stand for "not overridden", which every getter tests before falling
     * back to the parsed field.
     */
    private class ConfigurationOverrides {
        private String zone;
        private Boolean useLog;
        private Boolean usePush;
        private String market;
        private Integer httpTimeOutSec;
        private Boolean useAdvertisingId;
        private String gameCode;
        @Deprecated
        private String gmc2Url;
        private String localizedLevel;
        private Configuration.SDKType sdkType;
    }
}
