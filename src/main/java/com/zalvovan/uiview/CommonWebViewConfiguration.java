/*
 * Builds a set of display options for a common web view through a nested Builder. The Builder
 * constructor first reads two settings from the session: a stroke color and a floating back button
 * flag. When either is valid, it is marked as coming from the session, and later setters and
 * setJSONObject then leave it unchanged. Callers adjust the other options with chained setters or
 * a JSON object, and build() copies the option values into a new configuration. toJSONObject and
 * toString render the built values, with the controller bar flags nested and ImmersiveMode written
 * as 0, 1 or 2.
 */
package com.zalvovan.uiview;

import android.graphics.Color;
import android.text.TextUtils;

import com.zalvovan.Log;
import com.zalvovan.core.SessionImpl;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Information that can be set in the commonWebView.
 */
public class CommonWebViewConfiguration {
    /**
     * Assigned by reference from the builder, so this is the same object the builder holds, and
     * changes made later through its setters also show here.
     */
    private ControllerBarConfiguration controllerBarConfiguration;
    private boolean useControllerBar;
    private boolean useDetailTitleBar;
    private boolean useDim;
    private boolean useFloatingBackButton;
    /**
     * Kept as an enum here; the JSON form carries its integer value, which Builder.setJSONObject
     * turns back into a constant.
     */
    private ImmersiveMode useImmersiveSticky;
    private boolean useLocalData;
    private boolean useNotShowToday;
    private boolean useProgressBar;
    private boolean useRotation;
    private boolean useTitleBar;
    /**
     * A color string such as the builder default "#FFCC00", stored as text rather than as a parsed
     * color int.
     */
    private String strokeColor;

    public ControllerBarConfiguration getControllerBarConfiguration() {
        return controllerBarConfiguration;
    }

    public String getStrokeColor() {
        return strokeColor;
    }

    public ImmersiveMode getUseImmersiveSticky() {
        return useImmersiveSticky;
    }

    public boolean isUseControllerBar() {
        return useControllerBar;
    }

    /**
     * DetailTitleBar is deprecated
     * @deprecated
     */
    @Deprecated
    public boolean isUseDetailTitleBar() {
        return useDetailTitleBar;
    }

    public boolean isUseDim() {
        return useDim;
    }

    public boolean isUseFloatingBackButton() {
        return useFloatingBackButton;
    }

    public boolean isUseLocalData() {
        return useLocalData;
    }

    public boolean isUseNotShowToday() {
        return useNotShowToday;
    }

    public boolean isUseProgressBar() {
        return useProgressBar;
    }

    /**
     * Rotation is deprecated
     * @deprecated
     */
    @Deprecated
    public boolean isUseRotation() {
        return useRotation;
    }

    public boolean isUseTitleBar() {
        return useTitleBar;
    }

    /**
     * Writes the options under the keys that Builder.setJSONObject reads, with the controller bar
     * settings as a nested object and the immersive mode as its integer, so USE is written as 1.
     */
    public JSONObject toJSONObject() {
        JSONObject config = new JSONObject();
        try {
            config.put("useTitleBar", this.useTitleBar);
            config.put("strokeColor", this.strokeColor);
            config.put("useDim", this.useDim);
            config.put("useFloatingBackButton", this.useFloatingBackButton);
            config.put("useControllerBar", this.useControllerBar);
            // The nested object comes from ControllerBarConfiguration.toJSONObject, so it is a
            // fresh JSONObject built from the current button flags.
            config.put("controllerBarConfiguration", this.controllerBarConfiguration.toJSONObject());
            config.put("useRotation", this.useRotation);
            config.put("useProgressBar", this.useProgressBar);
            config.put("useNotShowToday", this.useNotShowToday);
            config.put("useLocalData", this.useLocalData);
            config.put("useImmersiveSticky", this.useImmersiveSticky.getValue());
        } catch (JSONException e) {
            // On a JSONException only the stack trace is printed, and the partly filled object is
            // still returned below.
            e.printStackTrace();
        }
        return config;
    }

    @Override
    public String toString() {
        // Produces a debug string such as
        // CommonWebViewConfiguration={useTitleBar=true,strokeColor=#FFCC00,...}; the controller
        // bar part comes from its own toString, and the immersive mode prints its enum name, for
        // example NONE, not its number.
        StringBuilder sb = new StringBuilder();
        sb.append("CommonWebViewConfiguration=");
        sb.append("{");
        sb.append("useTitleBar=" + useTitleBar);
        sb.append(",");
        sb.append("strokeColor=" + strokeColor);
        sb.append(",");
        sb.append("useDim=" + useDim);
        sb.append(",");
        sb.append("useFloatingBackButton=" + useFloatingBackButton);
        sb.append(",");
        sb.append("useControllerBar=" + useControllerBar);
        sb.append(",");
        sb.append("controllerBarConfiguration=" + controllerBarConfiguration);
        sb.append(",");
        sb.append("useRotation=" + useRotation);
        sb.append(",");
        sb.append("useProgressBar=" + useProgressBar);
        sb.append(",");
        sb.append("useNotShowToday=" + useNotShowToday);
        sb.append(",");
        sb.append("useLocalData=" + useLocalData);
        sb.append(",");
        sb.append("useImmersiveSticky=" + useImmersiveSticky);
        sb.append("}");

        return sb.toString();
    }

    /**
     * Private, so instances come only from Builder.build(); the values are copied, but the
     * ControllerBarConfiguration is the builder's own instance.
     */
    private CommonWebViewConfiguration(Builder builder) {
        useTitleBar = builder.useTitleBar;
        useDetailTitleBar = builder.useDetailTitleBar;
        useDim = builder.useDim;
        strokeColor = builder.strokeColor;
        useFloatingBackButton = builder.useFloatingBackButton;
        useControllerBar = builder.useControllerBar;
        controllerBarConfiguration = builder.controllerBarConfiguration;
        useRotation = builder.useRotation;
        useProgressBar = builder.useProgressBar;
        useNotShowToday = builder.useNotShowToday;
        useLocalData = builder.useLocalData;
        useImmersiveSticky = builder.useImmersiveSticky;
    }

    /**
     * Holds five show/hide flags for the controller bar buttons. All are true until changed
     * through the five-argument constructor, the setters or setJSONObject.
     */
    public static class ControllerBarConfiguration {
        private boolean useBack = true;
        private boolean useBrowser = true;
        private boolean useForward = true;
        private boolean useRefresh = true;
        private boolean useShare = true;

        /**
         * ControllerBarConfiguration with all buttons shown.
         */
        public ControllerBarConfiguration() {
        }

        /**
         * ControllerBarConfiguration Configuration
         *
         * @param useBack    whether to use Back button (true: show, false: hide)
         * @param useForward whether to use Forward button (true: show, false: hide)
         * @param useRefresh whether to use Refresh button (true: show, false: hide)
         * @param useBrowser whether to use Browser button (true: show, false: hide)
         * @param useShare   whether to use Share button (true: show, false: hide)
         */
        public ControllerBarConfiguration(boolean useBack, boolean useForward, boolean useRefresh, boolean useBrowser, boolean useShare) {
            this.useBack = useBack;
            this.useForward = useForward;
            this.useRefresh = useRefresh;
            this.useBrowser = useBrowser;
            this.useShare = useShare;
        }

        public boolean isUseBack() {
            return this.useBack;
        }

        public boolean isUseBrowser() {
            return this.useBrowser;
        }

        public boolean isUseForward() {
            return this.useForward;
        }

        public boolean isUseRefresh() {
            return this.useRefresh;
        }

        public boolean isUseShare() {
            return this.useShare;
        }

        public void setJSONObject(JSONObject config) {
            if (config != null) {
                // Each flag keeps its current value when its key is absent or can't be read as a
                // boolean, so {"useShare":false} changes only useShare; a null config changes
                // nothing at all.
                this.useBack = config.optBoolean("useBack", this.useBack);
                this.useForward = config.optBoolean("useForward", this.useForward);
                this.useRefresh = config.optBoolean("useRefresh", this.useRefresh);
                this.useBrowser = config.optBoolean("useBrowser", this.useBrowser);
                this.useShare = config.optBoolean("useShare", this.useShare);
            }
        }

        public void setUseBack(boolean useBack) {
            this.useBack = useBack;
        }

        public void setUseBrowser(boolean useBrowser) {
            this.useBrowser = useBrowser;
        }

        public void setUseForward(boolean useForward) {
            this.useForward = useForward;
        }

        public void setUseRefresh(boolean useRefresh) {
            this.useRefresh = useRefresh;
        }

        public void setUseShare(boolean useShare) {
            this.useShare = useShare;
        }

        /**
         * Writes the five flags under the same keys setJSONObject reads, so the output can be
         * merged back into another instance.
         */
        public JSONObject toJSONObject() {
            JSONObject config = new JSONObject();
            try {
                config.put("useBack", this.useBack);
                config.put("useForward", this.useForward);
                config.put("useRefresh", this.useRefresh);
                config.put("useBrowser", this.useBrowser);
                config.put("useShare", this.useShare);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return config;
        }

        @Override
        public String toString() {
            // Debug form, for example
            // {useBack=true,useForward=true,useRefresh=true,useShare=true}.
            StringBuilder sb = new StringBuilder();
            sb.append("{");
            sb.append("useBack=" + useBack);
            sb.append(",");
            sb.append("useForward=" + useForward);
            sb.append(",");
            sb.append("useRefresh=" + useRefresh);
            sb.append(",");
            sb.append("useShare=" + useShare);
            sb.append("}");

            return sb.toString();
        }
    }

    /**
     * Builder for CommonWebViewConfiguration
     */
    public static class Builder {
        /**
         * Log tag: the builder's fully qualified class name, as returned by getName rather than
         * getSimpleName.
         */
        private final static String tag = Builder.class.getName();
        private boolean useTitleBar = true;
        private boolean useDetailTitleBar = true;
        private boolean useDim = false;
        /**
         * Default color, kept whenever the session gives no usable value.
         */
        private String strokeColor = "#FFCC00";
        /**
         * Set to true only when the session supplied a color that Color.parseColor accepts; from
         * then on setStrokeColor and setJSONObject leave strokeColor unchanged.
         */
        private boolean strokeColorFromServer = false;
        private boolean useFloatingBackButton = false;
        /**
         * Set to true only when the session value was the word true or false, in any case; the
         * floating back button is then fixed for this builder.
         */
        private boolean floatingBackButtonFromServer = false;
        private boolean useControllerBar = false;
        /**
         * The constructor fills this with an instance that shows all buttons.
         */
        private ControllerBarConfiguration controllerBarConfiguration;
        private boolean useRotation = false;
        private boolean useProgressBar = true;
        private boolean useNotShowToday = false;
        private boolean useLocalData = false;
        private ImmersiveMode useImmersiveSticky = ImmersiveMode.NONE;

        public Builder() {
            // TextUtils.isEmpty treats both null and "" as empty, so a missing session value falls
            // back to the default color and leaves it changeable.
            String strokeColor = SessionImpl.getInstance().getUrl("strokeColor");
            if (TextUtils.isEmpty(strokeColor)) {
                this.strokeColor = "#FFCC00";
                this.strokeColorFromServer = false;
            } else {
                try {
                    // Used only as a check; the parsed int is discarded and the string itself is
                    // stored. A value such as "#FF0000" is kept and locked, while one that makes
                    // parseColor throw falls back to the default and stays changeable.
                    Color.parseColor(strokeColor);
                    this.strokeColor = strokeColor;
                    this.strokeColorFromServer = true;
                } catch (IllegalArgumentException e) {
                    this.strokeColor = "#FFCC00";
                    this.strokeColorFromServer = false;
                }
            }

            // Only the exact words true or false, in any letter case, lock the value. For example
            // "TRUE" locks it on, while "yes" or an empty value leave it off and still changeable
            // by setters or JSON.
            String floatingBackButton = SessionImpl.getInstance().getUrl("commonWebViewFloatingBackButton");
            if (!TextUtils.isEmpty(floatingBackButton)) {
                if (floatingBackButton.equalsIgnoreCase("true")) {
                    this.useFloatingBackButton = true;
                    this.floatingBackButtonFromServer = true;
                } else if (floatingBackButton.equalsIgnoreCase("false")) {
                    this.useFloatingBackButton = false;
                    this.floatingBackButtonFromServer = true;
                } else {
                    this.useFloatingBackButton = false;
                    this.floatingBackButtonFromServer = false;
                }
            } else {
                this.useFloatingBackButton = false;
                this.floatingBackButtonFromServer = false;
            }
            // These repeat the field initializers. The controller bar object is created here, so
            // each builder starts with its own instance.
            this.useControllerBar = false;
            this.controllerBarConfiguration = new ControllerBarConfiguration();
            this.useRotation = false;
            this.useProgressBar = true;
            this.useNotShowToday = false;
            this.useLocalData = false;
            this.useImmersiveSticky = ImmersiveMode.NONE;
        }

        /**
         * Build CommonWebViewConfiguration
         *
         * @return CommonWebViewConfiguration
         */
        public CommonWebViewConfiguration build() {
            // Each call makes a new configuration, but every configuration built from this builder
            // shares its ControllerBarConfiguration instance.
            return new CommonWebViewConfiguration(this);
        }

        public Builder setControllerBarConfiguration(ControllerBarConfiguration controllerBarConfiguration) {
            // Stored by reference, so a later setJSONObject call that has controller bar keys
            // changes this same object in place.
            this.controllerBarConfiguration = controllerBarConfiguration;
            return this;
        }

        /**
         * Applies only the keys present in config; absent or unreadable keys keep the builder's
         * current values, and a null config changes nothing. Session-locked values are skipped
         * with a log line, and useRotation becomes false whatever the JSON holds.
         */
        public Builder setJSONObject(JSONObject config) {
            if (config != null) {
                this.useTitleBar = config.optBoolean("useTitleBar", this.useTitleBar);

                if (this.strokeColorFromServer) {
                    Log.i(tag, "Since a strokeColor was set from gmc2, this value is ignored");
                } else {
                    this.strokeColor = config.optString("strokeColor", this.strokeColor);
                }

                this.useDim = config.optBoolean("useDim", this.useDim);

                if (this.floatingBackButtonFromServer) {
                    Log.i(tag, "Since a useFloatingBackButton was set from gmc2, this value is ignored");
                } else {
                    this.useFloatingBackButton = config.optBoolean("useFloatingBackButton", this.useFloatingBackButton);
                }

                this.useControllerBar = config.optBoolean("useControllerBar", this.useControllerBar);
                // The nested object is merged into the existing ControllerBarConfiguration rather
                // than replacing it, so only the button keys it names change.
                JSONObject controllerBarConfig = config.optJSONObject("controllerBarConfiguration");
                if (controllerBarConfig != null) {
                    this.controllerBarConfiguration.setJSONObject(controllerBarConfig);
                }
                Log.i(tag, "useRotation is always false");
                this.useRotation = false;
                this.useProgressBar = config.optBoolean("useProgressBar", this.useProgressBar);
                this.useNotShowToday = config.optBoolean("useNotShowToday", this.useNotShowToday);
                this.useLocalData = config.optBoolean("useLocalData", this.useLocalData);
                // The fallback is the current mode's integer, so an absent key keeps the mode. An
                // unknown number such as 5 becomes NONE through toImmersiveMode.
                this.useImmersiveSticky = toImmersiveMode(config.optInt("useImmersiveSticky", this.useImmersiveSticky.getValue()));
            }
            return this;
        }

        /**
         * An invalid color, including null or empty, is rejected, and the previous
         * color is kept.
         */
        public Builder setStrokeColor(String strokeColor) {
            // A color that came from the session takes priority over the argument, which is then
            // only logged.
            if (this.strokeColorFromServer) {
                Log.i(tag, "Since a strokeColor was set from gmc2, this value is ignored");
            } else if (!TextUtils.isEmpty(strokeColor)) {
                try {
                    // A check only: a string such as "#12345", with five hex digits, throws here,
                    // so the assignment below is skipped.
                    Color.parseColor(strokeColor);
                    this.strokeColor = strokeColor;
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                }
            }
            return this;
        }

        public Builder setUseControllerBar(boolean useControllerBar) {
            this.useControllerBar = useControllerBar;
            return this;
        }

        /**
         * DetailTitleBar is deprecated
         * @deprecated
         */
        @Deprecated
        public Builder setUseDetailTitleBar(boolean useDetailTitleBar) {
            this.useDetailTitleBar = useDetailTitleBar;
            return this;
        }

        public Builder setUseDim(boolean useDim) {
            this.useDim = useDim;
            return this;
        }

        public Builder setUseFloatingBackButton(boolean useFloatingBackButton) {
            // When the session fixed this value, the argument is ignored and only a log line
            // records the call.
            if (this.floatingBackButtonFromServer) {
                Log.i(tag, "Since a useFloatingBackButton was set from gmc2, this value is ignored");
            } else {
                this.useFloatingBackButton = useFloatingBackButton;
            }
            return this;
        }

        public Builder setUseImmersiveSticky(ImmersiveMode useImmersiveSticky) {
            this.useImmersiveSticky = useImmersiveSticky;
            return this;
        }

        public Builder setUseLocalData(boolean useLocalData) {
            this.useLocalData = useLocalData;
            return this;
        }

        public Builder setUseNotShowToday(boolean useNotShowToday) {
            this.useNotShowToday = useNotShowToday;
            return this;
        }

        public Builder setUseProgressBar(boolean useProgressBar) {
            this.useProgressBar = useProgressBar;
            return this;
        }

        /**
         * Rotation is deprecated; the value is ignored.
         * @deprecated
         */
        @Deprecated
        public Builder setUseRotation(boolean useRotation) {
            Log.i(tag, "useRotation is always false");
            return this;
        }

        public Builder setUseTitleBar(boolean useTitleBar) {
            this.useTitleBar = useTitleBar;
            return this;
        }

        /**
         * Reverses ImmersiveMode.getValue for 0, 1 and 2. Any other integer, such as -1, becomes
         * NONE instead of throwing.
         */
        private ImmersiveMode toImmersiveMode(int value) {
            switch (value) {
                case 0:
                    return ImmersiveMode.NONE;
                case 1:
                    return ImmersiveMode.USE;
                case 2:
                    return ImmersiveMode.NOT_USE;
                default:
                    return ImmersiveMode.NONE;
            }
        }
    }

    /**
     * The integers are the values JSON carries. toImmersiveMode matches them by number, so
     * renumbering a constant also means changing that switch.
     */
    public enum ImmersiveMode {
        NONE(0),
        USE(1),
        NOT_USE(2);

        /**
         * Package-visible and not final, but in the shown code it is assigned only in the
         * constructor.
         */
        int value;

        ImmersiveMode(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }
}
