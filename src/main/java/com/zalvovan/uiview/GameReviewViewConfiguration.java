/*
 * Holds display options for a game review view, built through a nested Builder that starts from
 * fixed field defaults. The Builder reads no outside settings, so setters and JSON keys apply
 * directly, except useRotation, which stays false. build() copies the option values into a new
 * configuration and passes the ControllerBarConfiguration by reference. toJSONObject writes the
 * values back under the keys setJSONObject reads, with the controller bar flags nested and the
 * immersive mode as its integer.
 */
package com.zalvovan.uiview;

import com.zalvovan.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Information that can be set in the GameReviewView.
 */
public class GameReviewViewConfiguration {
    /**
     * Assigned by reference from the builder, so changes made later through the builder's
     * ControllerBarConfiguration setters also show here.
     */
    private ControllerBarConfiguration controllerBarConfiguration;
    private boolean useControllerBar;
    private boolean useDetailTitleBar;
    private boolean useDim;
    private ImmersiveMode useImmersiveSticky;
    private boolean useLocalData;
    private boolean useNotShowToday;
    private boolean useProgressBar;
    private boolean useRotation;
    private boolean useTitleBar;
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

    public boolean isUseDetailTitleBar() {
        return useDetailTitleBar;
    }

    public boolean isUseDim() {
        return useDim;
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
     * Includes useDetailTitleBar, so feeding the result into a new Builder's setJSONObject
     * restores each option; useRotation comes back false either way.
     */
    public JSONObject toJSONObject() {
        JSONObject config = new JSONObject();
        try {
            config.put("useTitleBar", this.useTitleBar);
            config.put("useDetailTitleBar", this.useDetailTitleBar);
            config.put("strokeColor", this.strokeColor);
            config.put("useDim", this.useDim);
            config.put("useControllerBar", this.useControllerBar);
            // A fresh nested JSONObject built from the current button flags.
            config.put("controllerBarConfiguration", this.controllerBarConfiguration.toJSONObject());
            config.put("useRotation", this.useRotation);
            config.put("useProgressBar", this.useProgressBar);
            config.put("useNotShowToday", this.useNotShowToday);
            config.put("useLocalData", this.useLocalData);
            config.put("useImmersiveSticky", this.useImmersiveSticky.getValue());
        } catch (JSONException e) {
            // On a JSONException only the stack trace is printed, and the object built so far is
            // returned.
            e.printStackTrace();
        }
        return config;
    }

    /**
     * Protected rather than private, so code in this package or a subclass can also build one from
     * a Builder.
     */
    protected GameReviewViewConfiguration(Builder builder) {
        useTitleBar = builder.useTitleBar;
        useDetailTitleBar = builder.useDetailTitleBar;
        useDim = builder.useDim;
        strokeColor = builder.strokeColor;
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
                // boolean; a null config changes nothing.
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
         * Writes the five flags under the keys setJSONObject reads, so the output can be merged
         * into another instance.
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
    }

    /**
     * Builder for GameReviewViewConfiguration
     */
    public static class Builder {
        /**
         * Log tag: the builder's fully qualified class name.
         */
        private final static String tag = Builder.class.getName();
        private boolean useTitleBar = true;
        private boolean useDetailTitleBar = true;
        private boolean useDim = false;
        private String strokeColor = "#FFCC00";
        private boolean useControllerBar = false;
        /**
         * Created with the field, so each Builder owns a fresh all-buttons-shown instance until
         * setControllerBarConfiguration replaces it.
         */
        private ControllerBarConfiguration controllerBarConfiguration = new ControllerBarConfiguration();
        private boolean useRotation = false;
        private boolean useProgressBar = true;
        private boolean useNotShowToday = false;
        private boolean useLocalData = false;
        private ImmersiveMode useImmersiveSticky = ImmersiveMode.NONE;

        /**
         * All defaults come from the field initializers, so nothing is left to set here.
         */
        public Builder() {
        }

        /**
         * Build GameReviewViewConfiguration
         *
         * @return GameReviewViewConfiguration
         */
        public GameReviewViewConfiguration build() {
            // Each call makes a new configuration, but all of them share this builder's
            // ControllerBarConfiguration instance.
            GameReviewViewConfiguration gameReviewViewFragmentConfiguration = new GameReviewViewConfiguration(this);
            return gameReviewViewFragmentConfiguration;
        }

        public Builder setControllerBarConfiguration(ControllerBarConfiguration controllerBarConfiguration) {
            // Stored by reference; a later setJSONObject call with controller bar keys changes
            // this same object in place.
            this.controllerBarConfiguration = controllerBarConfiguration;
            return this;
        }

        /**
         * Applies only the keys present in config; absent or unreadable keys keep the current
         * values, and a null config changes nothing. useRotation becomes false whatever the JSON
         * holds.
         */
        public Builder setJSONObject(JSONObject config) {
            if (config != null) {
                this.useTitleBar = config.optBoolean("useTitleBar", this.useTitleBar);
                this.useDetailTitleBar = config.optBoolean("useDetailTitleBar", this.useDetailTitleBar);
                this.strokeColor = config.optString("strokeColor", this.strokeColor);
                this.useDim = config.optBoolean("useDim", this.useDim);
                this.useControllerBar = config.optBoolean("useControllerBar", this.useControllerBar);
                // Merged into the existing ControllerBarConfiguration rather than replacing it, so
                // only the button keys it names change.
                JSONObject controllerBarConfig = config.optJSONObject("controllerBarConfiguration");
                if (controllerBarConfig != null) {
                    this.controllerBarConfiguration.setJSONObject(controllerBarConfig);
                }
                Log.i(tag, "useRotation is always false.");
                this.useRotation = false;
                this.useProgressBar = config.optBoolean("useProgressBar", this.useProgressBar);
                this.useNotShowToday = config.optBoolean("useNotShowToday", this.useNotShowToday);
                this.useLocalData = config.optBoolean("useLocalData", this.useLocalData);
                // The fallback is the current mode's integer, so an absent key keeps the mode. An
                // unknown number such as 5 becomes NONE.
                this.useImmersiveSticky = toImmersiveMode(config.optInt("useImmersiveSticky", this.useImmersiveSticky.getValue()));
            }
            return this;
        }

        public Builder setStrokeColor(String strokeColor) {
            this.strokeColor = strokeColor;
            return this;
        }

        public Builder setUseControllerBar(boolean useControllerBar) {
            this.useControllerBar = useControllerBar;
            return this;
        }

        public Builder setUseDetailTitleBar(boolean useDetailTitleBar) {
            this.useDetailTitleBar = useDetailTitleBar;
            return this;
        }

        public Builder setUseDim(boolean useDim) {
            this.useDim = useDim;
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
            // The argument is never stored, so useRotation stays at its default of false.
            Log.i(tag, "useRotation is always false.");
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
     * toImmersiveMode matches these integers by number, so renumbering a constant also means
     * changing that switch.
     */
    public enum ImmersiveMode {
        NONE(0), USE(1), NOT_USE(2);

        int value;

        ImmersiveMode(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }
}
