/*
 * Collects optional web view display and web settings in a builder whose null fields mean "not
 * set", and build() turns them into a fixed Value that fills in defaults. Settings can be merged
 * from another config or a JSONObject. toJSONObject leaves out unset fields because org.json
 * removes a key when null is put, so update only overrides keys that were actually set. Overrides
 * registered through the byGMC2 methods wait in a queue and take effect only when setByGMC2 runs,
 * in the order they were registered. ControllerBarConfig repeats the same builder, Value and JSON
 * pattern for the controller bar buttons.
 */
package com.zalvovan.uiview

import android.graphics.Color
import com.zalvovan.Log
import com.zalvovan.core.SessionImpl
import org.json.JSONException
import org.json.JSONObject

class WebViewConfig {
    companion object {
        @JvmField
        internal val TAG = WebViewConfig::class.java.name
    }

    /**
     * The numeric value is what toJSONObject writes under useImmersiveSticky and what
     * updateViewConfig reads back.
     */
    enum class ImmersiveMode(val value: Int) {
        NONE(0),
        USE(1),
        NOT_USE(2);

        companion object {
            /**
             * Turns a stored number back into its constant; null or any number other than 0, 1 or
             * 2 yields null, which updateViewConfig passes on and so clears the setting.
             */
            fun valueOf(value: Int?): ImmersiveMode? {
                return when (value) {
                    NONE.value -> NONE
                    USE.value -> USE
                    NOT_USE.value -> NOT_USE
                    else -> null
                }
            }
        }
    }

    /**
     * Each field starts at its default and is overwritten only by a non-null builder value; the
     * builder's JSON is captured here, so toString shows the state at build time, not later
     * changes.
     */
    class Value(config: WebViewConfig) {
        companion object {
            const val DEFAULT_STROKE_COLOR = "#FFCC00"
        }

        private val configJson: String
        var useTitleBar: Boolean = true
            private set
        /**
         * An empty stored string falls back to DEFAULT_STROKE_COLOR.
         */
        var strokeColor: String = DEFAULT_STROKE_COLOR
            get() = if (field.isEmpty()) DEFAULT_STROKE_COLOR else field
            private set
        /**
         * The default has every button enabled; it is replaced only when the builder's
         * controllerBarConfig is non-null, which its getter allows only while useControllerBar is
         * true.
         */
        var controllerBarConfig: ControllerBarConfig.Value = ControllerBarConfig().build()
            private set
        var useDim: Boolean = false
            private set
        var useFloatingBackButton: Boolean = false
            private set
        var useControllerBar: Boolean = false
            private set
        var useProgressBar: Boolean = true
            private set
        var useNotShowToday: Boolean = false
            private set
        var useImmersiveSticky: ImmersiveMode = ImmersiveMode.NONE
            private set
        var extraUserAgent: String? = null
            private set
        /**
         * This is the builder's own map instance, not a copy, so later addData calls on the
         * builder show up here but not in toString.
         */
        val userData: HashMap<String, String>

        init {
            configJson = config.toString()
            userData = config.userData

            config.useTitleBar?.let { useTitleBar = it }
            config.strokeColor?.let { strokeColor = it }
            config.useDim?.let { useDim = it }
            config.useFloatingBackButton?.let { useFloatingBackButton = it }
            config.useControllerBar?.let { useControllerBar = it }
            config.controllerBarConfig?.let { controllerBarConfig = it.build() }
            config.useProgressBar?.let { useProgressBar = it }
            config.useNotShowToday?.let { useNotShowToday = it }
            config.useImmersiveSticky?.let { useImmersiveSticky = it }
            config.extraUserAgent?.let { extraUserAgent = it }
        }

        override fun toString(): String {
            return configJson
        }
    }

    /**
     * In the builder a null field means not set: build keeps the Value default and toJSONObject
     * leaves the key out.
     */
    var useTitleBar: Boolean? = null
        private set

    var strokeColor: String? = null
        private set

    var useDim: Boolean? = null
        private set

    var useFloatingBackButton: Boolean? = null
        private set

    var useControllerBar: Boolean? = null
        private set

    // Only exposed while the controller bar is enabled
    var controllerBarConfig: ControllerBarConfig? = null
        get() = if (useControllerBar != true) null else field
        private set

    var useProgressBar: Boolean? = null
        private set

    var useNotShowToday: Boolean? = null
        private set

    var useImmersiveSticky: ImmersiveMode? = null
        private set

    var extraUserAgent: String? = null
        private set

    val userData: HashMap<String, String>

    init {
        userData = hashMapOf<String, String>()
    }

    /**
     * Null or empty clears the color; an unparsable string only logs a warning and keeps the
     * previous value. For example, "#FF0000" is stored, while "zzz" leaves strokeColor unchanged.
     */
    fun strokeColor(value: String?): WebViewConfig {
        val colorStr = value

        if (colorStr.isNullOrEmpty()) {
            strokeColor = null
            return this
        }

        try {
            // Called only to validate; the parsed int is discarded and a bad format throws
            // IllegalArgumentException.
            Color.parseColor(colorStr)
            strokeColor = colorStr
        } catch (e: IllegalArgumentException) {
            Log.w(TAG, "strokeColor is incorrect : $colorStr")
        }

        return this
    }

    fun useTitleBar(value: Boolean?): WebViewConfig {
        useTitleBar = value
        return this
    }

    fun useDim(value: Boolean?): WebViewConfig {
        useDim = value
        return this
    }

    fun useFloatingBackButton(value: Boolean?): WebViewConfig {
        useFloatingBackButton = value
        return this
    }

    fun useControllerBar(value: Boolean?): WebViewConfig {
        useControllerBar = value
        return this
    }

    fun useProgressBar(value: Boolean?): WebViewConfig {
        useProgressBar = value
        return this
    }

    fun useNotShowToday(value: Boolean?): WebViewConfig {
        useNotShowToday = value
        return this
    }

    fun useImmersiveSticky(value: ImmersiveMode?): WebViewConfig {
        useImmersiveSticky = value
        return this
    }

    /**
     * Appends with no separator, so "A/1" followed by " B/2" gives "A/1 B/2"; a null argument is
     * ignored.
     */
    fun addUserAgent(value: String?): WebViewConfig {
        value?.let {
            extraUserAgent?.let {
                extraUserAgent += value
            } ?: run {
                extraUserAgent = value
            }
        }

        return this;
    }

    /**
     * A key that is already present is overwritten.
     */
    fun addData(key: String, value: String): WebViewConfig {
        userData.put(key, value)
        return this
    }

    fun addData(data: HashMap<String, String>): WebViewConfig {
        for(item in data) {
            addData(item.key, item.value)
        }

        return this
    }

    /**
     * The value is stored even while the bar is off, but the getter hides it until
     * useControllerBar(true) is set.
     */
    fun controllerBarConfig(value: ControllerBarConfig?): WebViewConfig {
        controllerBarConfig = value
        return this
    }

    /**
     * The resolved Value is logged at debug level as the builder's JSON.
     */
    internal fun build(): Value {
        return Value(this).also {
            Log.d(TAG, it.toString())
        }
    }

    /**
     * Deferred overrides added by byGMC2 and byGMC2Boolean and drained by setByGMC2.
     */
    private val gmc2Actions = ArrayList<Runnable>()

    /**
     * Actions run in the order they were added, so a later action on the same field wins; clearing
     * afterwards means each action runs only once.
     */
    internal fun setByGMC2() {
        for (runnable in gmc2Actions) {
            runnable.run()
        }
        gmc2Actions.clear()
    }

    /**
     * The session lookup is deferred until setByGMC2 runs, and the callback receives whatever
     * getUrl returns at that moment, possibly null.
     */
    fun byGMC2(gmc2Key: String, setConfigByGmc2Value: (WebViewConfig, String?) -> Unit): WebViewConfig {
        val runnable = object : Runnable {
            override fun run() {
                setConfigByGmc2Value.invoke(this@WebViewConfig, SessionImpl.getInstance().getUrl(gmc2Key))
            }
        }

        gmc2Actions.add(runnable)
        return this
    }

    /**
     * Unlike byGMC2, this reads the session value now and fixes it. Only "true" or "false", in any
     * letter case, queues an action: "TRUE" queues true, while "yes" or an empty value queues
     * nothing.
     */
    fun byGMC2Boolean(gmc2Key: String, setConfigByGmc2Boolean: (WebViewConfig, enabled: Boolean) -> Unit): WebViewConfig {
        val url = SessionImpl.getInstance().getUrl(gmc2Key)

        if (url.isNullOrEmpty()) {
            return this;
        }

        val enabled: Boolean? = when {
            url.equals("true", true) -> true
            url.equals("false", true) -> false
            else -> null
        }

        enabled?.let {
            val runnable = object : Runnable {
                override fun run() {
                    setConfigByGmc2Boolean.invoke(this@WebViewConfig, enabled)
                }
            }
            gmc2Actions.add(runnable)
        }
        return this
    }

    fun byGMC2StrokeColor(): WebViewConfig {
        // Uses "strokeColor" as the session key.
        return byGMC2StrokeColor("strokeColor")
    }

    fun byGMC2StrokeColor(strokeColorKey: String): WebViewConfig {
        return byGMC2(strokeColorKey, StrokeColorSetter)
    }

    /**
     * The copy is made through JSON, so queued gmc2Actions are not carried over, and the
     * controller bar config is dropped unless useControllerBar is true.
     */
    fun copy(): WebViewConfig {
        return WebViewConfig().update(toJSONObject())
    }

    internal fun update(config: WebViewConfig?): WebViewConfig {
        return update(config?.toJSONObject())
    }

    /**
     * Applies the web part first and then the view part; each touches only keys present in data.
     */
    fun update(data: JSONObject?): WebViewConfig {
        return this.updateWebConfig(data).updateViewConfig(data)
    }

    internal fun updateWebConfig(config: WebViewConfig?): WebViewConfig {
        return updateWebConfig(config?.toJSONObject())
    }

    internal fun updateWebConfig(data: JSONObject?): WebViewConfig {
        data?.let {
            // Replaces the user agent rather than appending to it; a non-string value sets it to
            // null.
            it.opt("extraUserAgent")?.let {
                extraUserAgent = it as? String
            }

            (it.opt("userData") as? JSONObject)?.let { userDataJSON ->
                val keys = userDataJSON.keys()
                // Merges into the existing map: keys with the same name are overwritten and the
                // others are kept. optString converts non-string values to their text.
                while (keys.hasNext()) {
                    val key = keys.next()
                    val value = userDataJSON.optString(key)
                    userData.put(key, value)
                }
            }
        }

        return this
    }

    internal fun updateViewConfig(config: WebViewConfig?): WebViewConfig {
        return updateViewConfig(config?.toJSONObject())
    }

    internal fun updateViewConfig(data: JSONObject?): WebViewConfig {
        data?.let {
            // A key with the wrong type is cast to null and clears the field, while a missing key
            // leaves the field as it is.
            it.opt("useTitleBar")?.let { value ->
                useTitleBar(value as? Boolean)
            }

            it.opt("strokeColor")?.let { value ->
                strokeColor(value as? String)
            }

            it.opt("useDim")?.let { value ->
                useDim(value as? Boolean)
            }

            it.opt("useFloatingBackButton")?.let { value ->
                useFloatingBackButton(value as? Boolean)
            }

            it.opt("useControllerBar")?.let { value ->
                useControllerBar(value as? Boolean)
            }

            // A fresh ControllerBarConfig is built, so buttons missing from the JSON go back to
            // unset instead of merging with the current bar config.
            it.opt("controllerBarConfiguration")?.let { value ->
                val controllerBarConfig = ControllerBarConfig().update(value as? JSONObject)
                controllerBarConfig(controllerBarConfig)
            }

            it.opt("useProgressBar")?.let { value ->
                useProgressBar(value as? Boolean)
            }

            it.opt("useNotShowToday")?.let { value ->
                useNotShowToday(value as? Boolean)
            }

            // The mode is stored as its number and read back with as? Int, so any value that is
            // not an Int clears the mode.
            it.opt("useImmersiveSticky")?.let { value ->
                useImmersiveSticky(ImmersiveMode.valueOf(value as? Int))
            }
        }

        return this
    }

    /**
     * Putting null removes the key, so unset fields are absent and update skips them when this
     * JSON is applied elsewhere.
     */
    fun toJSONObject(): JSONObject {
        return JSONObject().apply {
            try {
                put("useTitleBar", useTitleBar)
                put("strokeColor", strokeColor)
                put("useDim", useDim)
                put("useFloatingBackButton", useFloatingBackButton)
                put("useControllerBar", useControllerBar)
                // The getter returns null unless the bar is enabled, so this key appears only when
                // useControllerBar is true.
                put("controllerBarConfiguration", controllerBarConfig?.toJSONObject())
                put("useProgressBar", useProgressBar)
                put("useNotShowToday", useNotShowToday)
                put("useImmersiveSticky", useImmersiveSticky?.value)
                put("extraUserAgent", extraUserAgent)
                // The map is copied into a new JSONObject, so later addData calls do not change
                // the returned JSON.
                put("userData", JSONObject(userData as Map<String, String>))
             } catch(e: JSONException) {
                e.printStackTrace()
             }
        }
    }

    override fun toString(): String {
        return toJSONObject().toString()
    }

    /**
     * True when at least one view field is set; controllerBarConfig is not checked.
     */
    internal val isSetViewConfig: Boolean
        get() {
            return useTitleBar != null
                    || strokeColor != null
                    || useDim != null
                    || useFloatingBackButton != null
                    || useControllerBar != null
                    || useProgressBar != null
                    || useNotShowToday != null
                    || useImmersiveSticky != null
        }

    /**
     * True when a user agent suffix exists or any user data was added.
     */
    internal val isSetWebConfig: Boolean
        get() {
            return extraUserAgent != null || userData.isNotEmpty()
        }

    /**
     * The same nullable-builder pattern as the outer class, for the buttons of the controller bar.
     */
    class ControllerBarConfig {
        /**
         * Every button defaults to enabled, and only a non-null builder value overrides it.
         */
        class Value(config: ControllerBarConfig) {
            private val configJson: String

            var useBack: Boolean = true
                private set
            var useForward: Boolean = true
                private set
            var useRefresh: Boolean = true
                private set
            var useBrowser: Boolean = true
                private set
            var useShare: Boolean = true
                private set

            init {
                configJson = config.toString()
                config.useBack?.let { useBack = it }
                config.useForward?.let { useForward = it }
                config.useRefresh?.let { useRefresh = it }
                config.useBrowser?.let { useBrowser = it }
                config.useShare?.let { useShare = it }
            }

            override fun toString(): String {
                return configJson
            }
        }

        var useBack: Boolean? = null
            private set

        var useForward: Boolean? = null
            private set

        var useRefresh: Boolean? = null
            private set

        var useBrowser: Boolean? = null
            private set

        var useShare: Boolean? = null
            private set

        fun useBack(value: Boolean?): ControllerBarConfig {
            useBack = value
            return this
        }

        fun useForward(value: Boolean?): ControllerBarConfig {
            useForward = value
            return this
        }

        fun useRefresh(value: Boolean?): ControllerBarConfig {
            useRefresh = value
            return this
        }

        fun useBrowser(value: Boolean?): ControllerBarConfig {
            useBrowser = value
            return this
        }

        fun useShare(value: Boolean?): ControllerBarConfig {
            useShare = value
            return this
        }

        internal fun build(): Value {
            return Value(this)
        }

        fun copy(): ControllerBarConfig {
            return ControllerBarConfig().update(toJSONObject())
        }

        /**
         * Only keys present in data change; a value with the wrong type is cast to null and clears
         * that button.
         */
        fun update(data: JSONObject?): ControllerBarConfig {
            data?.let {
                it.opt("useBack")?.let { value ->
                    useBack(value as? Boolean)
                }

                it.opt("useForward")?.let { value ->
                    useForward(value as? Boolean)
                }

                it.opt("useRefresh")?.let { value ->
                    useRefresh(value as? Boolean)
                }

                it.opt("useBrowser")?.let { value ->
                    useBrowser(value as? Boolean)
                }

                it.opt("useShare")?.let { value ->
                    useShare(value as? Boolean)
                }
            }

            return this
        }

        fun toJSONObject(): JSONObject {
            return JSONObject().apply {
                try {
                    put("useBack", useBack)
                    put("useForward", useForward)
                    put("useRefresh", useRefresh)
                    put("useBrowser", useBrowser)
                    put("useShare", useShare)
                } catch (e: JSONException) {
                    e.printStackTrace()
                }
            }
        }

        override fun toString(): String {
            return toJSONObject().toString()
        }
    }

    /**
     * Shared callback for byGMC2StrokeColor. A null or empty session value is skipped, so the
     * current color stays; other values go through strokeColor() validation.
     */
    private val StrokeColorSetter = { target: WebViewConfig, value: String? ->
        if (!value.isNullOrEmpty()) {
            target.strokeColor(value)
            // The two are equal only when validation accepted the session value.
            if (target.strokeColor == value) {
                Log.i(TAG, "Since a strokeColor was set from gmc2, this value is ignored")
            }
        }
    }
}
