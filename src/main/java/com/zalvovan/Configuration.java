/*
 * Gives the game app one static place to read and change SDK settings. Nearly every accessor
 * forwards to the ConfigurationImpl singleton, so a value set anywhere in the process is what
 * every later getter sees. A few flags are plain public static fields that are read and written
 * directly. The version string is a constant, and getMajorVersion derives from it. SDKType and
 * Language turn stored strings back into enum constants, falling back to Default and NONE when
 * nothing matches, so those two lookups never return null.
 */
package com.zalvovan;

import android.text.TextUtils;

import com.zalvovan.core.ConfigurationImpl;

import java.util.Locale;

public class Configuration {

    /**
     * Returns the SDK version.
     *
     * @return The SDK version.
     */
    public static String getSDKVersion() {
        // Hard-coded. getMajorVersion splits this string, so it must keep at least two
        // dot-separated parts.
        return "4.8.1.3";
    }

    /**
     * @brief UIView 의 TitleBar 노출 여부를 설정한다
     *
     * default = false
     *
     * @apiNote <i>Signature : public static boolean IS_HIDDEN_NOTICE_TITLE_BAR</i><br>
     */
    public static boolean IS_HIDDEN_NOTICE_TITLE_BAR = false;

    /**
     * 약관동의, 설정화면과 UIView 의 Theme 정보\n
     * default = Theme_Translucent_NoTitleBar
     *
     * @apiNote <i>Signature : public static int UIVIEW_DEFAULT_THEME</i><br>
     */
    public static int UIVIEW_DEFAULT_THEME = android.R.style.Theme_Translucent_NoTitleBar;


    /**
     * @brief 전체화면 설정 여부
     * \n
     * default = true
     * @apiNote <i>Signature : public static boolean IS_CLEAR_FULLSCREEN = true</i><br>
     */
    public static boolean IS_CLEAR_FULLSCREEN = true;

    /**
     * @brief Kakao SDK Version 1 과 Version 2 를 모두 포함한 경우에 대한 설정\n
     * default = true
     * @apiNote <i>Signature : public static boolean EXCEPTION_KAKAO_SDK_INCLUDED_BOTH_VER_1_AND_VER_2 = true</i><br>
     */
    public static boolean EXCEPTION_KAKAO_SDK_INCLUDED_BOTH_VER_1_AND_VER_2 = true;

    /**
     * @brief Kakao SDK Major version
     * \n default : false = version 1을 사용한다\n
     * @apiNote <i>Signature : public static boolean USE_KAKAO_SDK_VERSION_2 = false</i><br>
     */
    public static boolean USE_KAKAO_SDK_VERSION_2 = false;

    public static String getGameCode() {
        // Returns whatever ConfigurationImpl holds, and nothing here checks that setGameCode ran
        // first.
        return ConfigurationImpl.getInstance().getGameCode();
    }


    /**
     * Sets the game code.
     *
     * @param strGameCode The game code.
     */
    public static void setGameCode(String strGameCode) {
        ConfigurationImpl.getInstance().setGameCode(strGameCode);
    }

    /**
     * Marked deprecated along with its setter, but both still read and write ConfigurationImpl.
     */
    @Deprecated
    public static String getGMC2Url() {
        return ConfigurationImpl.getInstance().getGmc2Url();
    }

    /**
     * Sets the version 2.0 gateway URL.
     *
     * @param strGMC2Url The version 2.0 gateway URL.
     */
    @Deprecated
    public static void setGMC2Url(String strGMC2Url) {
        ConfigurationImpl.getInstance().setGmc2Url(strGMC2Url);
    }

    /**
     * Gets network timeout in seconds
     *
     * @return network timeout in seconds
     */
    public static int getHttpTimeOutSec() {
        // The value is in seconds as stored, and neither this getter nor its setter checks the
        // range.
        return ConfigurationImpl.getInstance().getHttpTimeOutSec();
    }

    /**
     * Sets the network timeout in seconds.
     *
     * @param nHttpTimeOutSec The maximum number of seconds that the API uses to wait for a response from the server.
     */
    public static void setHttpTimeOutSec(int nHttpTimeOutSec) {
        // Passed through unchanged, so zero or negative values reach ConfigurationImpl as they
        // are.
        ConfigurationImpl.getInstance().setHttpTimeOutSec(nHttpTimeOutSec);
    }

    /**
     * Sets whether to use logging.
     *
     * @param useLog
     *            TRUE : Uses logging.
     *
     *            FALSE : Does not log.
     * @apiNote
     * <i>Signature: void Configuration.setUseLog(boolean useLog)</i><br>
     */
    public static void setUseLog(boolean useLog) {
        ConfigurationImpl.getInstance().setUseLog(useLog);
    }

    /**
     * Gets whether logging is used.
     *
     * @return TRUE : Uses logging.
     *
     *         FALSE : Does not log.
     * @apiNote
     * <i>Signature: boolean Configuration.getUseLog()</i><br>
     */
    public static boolean getUseLog() {
        return ConfigurationImpl.getInstance().getUseLog();
    }

    /**
     * Sets whether to use advertising ID.
     *
     * @param useAdvertisingId
     *            TRUE : Collects advertising IDs to target users.
     *
     *            FALSE : Does not collect advertising IDs to target users.
     * @apiNote
     * <i>Signature: void Configuration.setUseAdvertisingId(boolean useAdvertisingId)</i><br>
     */
    public static void setUseAdvertisingId(boolean useAdvertisingId) {
        ConfigurationImpl.getInstance().setUseAdvertisingId(useAdvertisingId);
    }

    /**
     * Gets whether to use advertising ID.
     *
     * @return <article>TRUE : Collects advertising IDs to target users.</article>
     *
     *         <article>FALSE : Does not collect advertising IDs to target users.</article>
     * @apiNote
     * <i>Signature: boolean Configuration.getUseAdvertisingId()</i><br>
     * {@link Configuration#setUseAdvertisingId}<br>
     */
    public static boolean getUseAdvertisingId() {
        // Reads back the flag set through setUseAdvertisingId from the same ConfigurationImpl
        // instance.
        return ConfigurationImpl.getInstance().getUseAdvertisingId();
    }

    /**
     * Sets whether to use push function.
     *
     * @param usePush
     *            TRUE : Uses the push function.
     *
     *            FALSE : Does not use the push function.
     * @apiNote
     * <i>Signature: void Configuration.setUsePush(boolean usePush)</i><br>
     */
    public static void setUsePush(boolean usePush) {
        ConfigurationImpl.getInstance().setUsePush(usePush);
    }

    /**
     * Gets the use push function information.
     *
     * @return TRUE : Uses the push function.
     *
     *         FALSE : Does not use the push function.
     * @apiNote
     * <i>Signature: boolean Configuration.getUsePush()</i><br>
     * {@link Configuration#setUsePush}<br>
     */
    public static boolean getUsePush() {
        return ConfigurationImpl.getInstance().getUsePush();
    }

    /**
     * Sets the in-game zone ID.
     *
     * @param zone
     *            Zone ID
     * @apiNote
     * <i>Signature: void Configuration.setZone(String zone)</i><br>
     * @sampleCode
     * <pre>{@code
     * Configuration.setZone("200");
     * }
     * </pre>
     */
    public static void setZone(String zone) {
        // The zone is stored as given with no format check, and the sample passes a numeric
        // string.
        ConfigurationImpl.getInstance().setZone(zone);
    }

    /**
     * Gets the in-game zone ID.
     *
     * @return Zone ID
     */
    public static String getZone() {
        // Returns the zone exactly as stored by setZone.
        return ConfigurationImpl.getInstance().getZone();
    }

    /**
     * Sets the SDK language. A null language is stored as {@link Configuration.Language#NONE}.
     *
     * @param language
     *            {@link Configuration.Language} value
     * @apiNote
     * <i>Signature: void Configuration.setLanguage(Configuration.Language language)</i><br>
     * {@link Configuration.Language}<br>
     * @sampleCode
     * <pre>{@code
     * Configuration.setLanguage(Configuration.Language.ENGLISH);
     * }
     * </pre>
     */
    public static void setLanguage(Language language) {
        ConfigurationImpl impl = ConfigurationImpl.getInstance();

        // A null argument stores NONE's value instead, so getLanguage later returns NONE rather
        // than failing.
        if (language == null)
            impl.setLanguage(Language.NONE.getValue());
        else
            impl.setLanguage(language.getValue());
    }

    /**
     * Gets the language that is set through {@link Configuration#setLanguage}
     *
     * <i>Signature: Configuration.Language Configuration.getLanguage()</i><br>
     * {@link Configuration#setLanguage}
     * {@link Configuration.Language}
     * @return Language
     */
    public static Language getLanguage() {
        // Converts the stored string back to a constant. For example, after
        // setCustomLanguage("ko-kr") this returns KOREAN. After setCustomLanguage("en-gb") it
        // returns NONE, even though getCustomLanguage still returns "en-gb".
        return Language.getLanguage(ConfigurationImpl.getInstance().getLanguage());
    }

    /**
     * Sets the custom SDK language.
     *
     * @param language
     *              Language string
     * @apiNote
     * <i>Signature: void Configuration.setCustomLanguage(String language)</i><br>
     * {@link Configuration#setLanguage}<br>
     */
    public static void setCustomLanguage(String language) {
        // Writes the same stored value as setLanguage, so whichever of the two runs last wins, and
        // the string is not checked against the Language values.
        ConfigurationImpl.getInstance().setLanguage(language);
    }

    /**
     * Gets the language that is set through {@link Configuration#setCustomLanguage}
     *
     * <i>Signature: String Configuration.getCustomLanguage()</i><br>
     * {@link Configuration#setCustomLanguage}<br>
     * @return Language
     */
    public static String getCustomLanguage() {
        // Returns the raw stored string. After setLanguage this is that constant's value, for
        // example en-us for ENGLISH.
        return ConfigurationImpl.getInstance().getLanguage();
    }

    /**
     * Sets the currently using market information.
     *
     * @param market The market information string
     * @apiNote
     * <i>Signature: void Configuration.setMarket(String market)</i><br>
     */
    public static void setMarket(String market) {
        // Stored without validation, and getMarket returns exactly this string.
        ConfigurationImpl.getInstance().setMarket(market);
    }

    /**
     * Gets the currently using market information.
     * @apiNote
     * <i>Signature: String Configuration.getMarket()</i><br>
     * @return market String value
     */
    public static String getMarket() {
        return ConfigurationImpl.getInstance().getMarket();
    }

    /**
     * Sets the localized level value.
     *
     * @param localizedLevel The localized level value
     * @apiNote
     * <i>Signature: void Configuration.setLocalizedLevel(String localizedLevel)</i><br>
     */
    public static void setLocalizedLevel(String localizedLevel) {
        ConfigurationImpl.getInstance().setLocalizedLevel(localizedLevel);
    }

    /**
     * Gets the localized level value set through {@link Configuration#setLocalizedLevel}.
     *
     * @return The Localized level value
     * @apiNote
     * <i>Signature: String Configuration.getLocalizedLevel()</i><br>
     * {@link Configuration#setLocalizedLevel}<br>
     */
    public static String getLocalizedLevel() {
        // Returns the string last passed to setLocalizedLevel, unchanged.
        return ConfigurationImpl.getInstance().getLocalizedLevel();
    }

    public static String getMajorVersion() {
        String versionString = getSDKVersion();
        // split takes a regular expression, so the dot is escaped. An unescaped dot would match
        // every character and leave no usable parts.
        String versionArr[] = versionString.split("\\.");

        // Needs at least two parts, so a version string without a dot would throw
        // ArrayIndexOutOfBoundsException here.
        return versionArr[0] + "." + versionArr[1];
    }

    public static void setSDKType(SDKType type) {
        // Stored in ConfigurationImpl. getSDKType returns it without the Default fallback that
        // SDKType.get applies.
        ConfigurationImpl.getInstance().setSDKType(type);
    }
    public static SDKType getSDKType() {
        // Returns whatever ConfigurationImpl holds, with no fallback applied.
        return ConfigurationImpl.getInstance().getSDKType();
    }

    /**
     * SDK type constants, with get mapping a name string onto a constant.
     */
    public enum SDKType {

        Default,
        NChina,
        ;

        // Case-insensitive lookup by name; empty or unknown names map to Default.
        public static SDKType get(String type) {
            // TextUtils.isEmpty is true for both null and a zero-length string, so neither reaches
            // the loop.
            if(TextUtils.isEmpty(type)) {
                return Default;
            }

            for (SDKType sdkType : SDKType.values()) {
                if (sdkType.name().toLowerCase(Locale.ENGLISH).equals(type.toLowerCase(Locale.ENGLISH))) {
                    return sdkType;
                }
            }

            // Unknown names also fall back to Default, so get never returns null.
            return Default;
        }
    }
    /**
     * Pairs each supported language with the string stored in ConfigurationImpl and a Locale, and
     * NONE has no Locale.
     */
    public enum Language {
        NONE("", null),
        KOREAN("ko-kr", new Locale("ko", "KR")),
        JAPANESE("ja-jp", new Locale("ja", "JP")),
        ENGLISH("en-us", new Locale("en", "US")),
        THAI("th-th", new Locale("th", "TH")),
        SIMPLIFIED_CHINESE("zh-cn", new Locale("zh", "CN")),
        TRADITIONAL_CHINESE("zh-tw", new Locale("zh", "TW")),
        TURKISH("tr-tr", new Locale("tr", "TR")),
        ARABIC("ar-eg", new Locale("ar", "EG")),
        FRENCH("fr-fr", new Locale("fr", "FR")),
        ITALIAN("it-it", new Locale("it", "IT")),
        GERMAN("de-de", new Locale("de", "DE")),
        SPANISH("es-es", new Locale("es", "ES")),
        PORTUGUESE("pt-pt", new Locale("pt", "PT")),
        INDONESIAN("id-id", new Locale("id", "ID")),
        RUSSIAN("ru-ru", new Locale("ru", "RU")),
        DUTCH("nl-nl", new Locale("nl", "NL")),
        VIETNAMESE("vi-vn", new Locale("vi", "VN"));

        /**
         * Tag string written to ConfigurationImpl and matched by getLanguage.
         */
        private String value;
        private Locale locale;

        private Language(String value, Locale locale){
            this.value = value;
            this.locale = locale;
        }

        /**
         * The comparison is exact and case-sensitive. Since value is never null, a null argument
         * simply yields false.
         */
        private boolean matchesValue(String language) {
            if (value.equals(language))
                return true;
            return false;
        }

        /**
         * Tests every constant except NONE in declaration order and returns the first exact match.
         * Anything else falls through to NONE, including null, upper-case tags such as EN-US, and
         * NONE's own value.
         */
        public static Language getLanguage(String language) {
            if (KOREAN.matchesValue(language))
                return KOREAN;
            else if (JAPANESE.matchesValue(language))
                return JAPANESE;
            else if (ENGLISH.matchesValue(language))
                return ENGLISH;
            else if (THAI.matchesValue(language))
                return THAI;
            else if (SIMPLIFIED_CHINESE.matchesValue(language))
                return SIMPLIFIED_CHINESE;
            else if(TRADITIONAL_CHINESE.matchesValue(language))
                return TRADITIONAL_CHINESE;
            else if (TURKISH.matchesValue(language))
                return TURKISH;
            else if(ARABIC.matchesValue(language))
                return ARABIC;
            else if (FRENCH.matchesValue(language))
                return FRENCH;
            else if(ITALIAN.matchesValue(language))
                return ITALIAN;
            else if(GERMAN.matchesValue(language))
                return GERMAN;
            else if(SPANISH.matchesValue(language))
                return SPANISH;
            else if(PORTUGUESE.matchesValue(language))
                return PORTUGUESE;
            else if(INDONESIAN.matchesValue(language))
                return INDONESIAN;
            else if(RUSSIAN.matchesValue(language))
                return RUSSIAN;
            else if(DUTCH.matchesValue(language))
                return DUTCH;
            else if(VIETNAMESE.matchesValue(language))
                return VIETNAMESE;
            // This fallback keeps the result non-null for callers such as
            // Configuration.getLanguage.
            return NONE;
        }

        /**
         * Null for NONE, so callers must check it before using it to set a locale.
         */
        public Locale getLocale() {
            return locale;
        }

        /**
         * The tag string that setLanguage stores, for example zh-tw for TRADITIONAL_CHINESE.
         */
        public String getValue() {
            return value;
        }
    }
}
