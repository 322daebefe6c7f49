/*
 * Holds the display options for the forum web view, created only through the nested Builder
 * because the constructor is private. The Builder starts from defaults and accepts values one by
 * one through its setters or in bulk from a JSONObject. build copies its current values into a new
 * configuration. toJSONObject and setJSONObject use the same key names, and the immersive mode
 * travels as its int code, so a configuration can be written to JSON and read back into a Builder.
 * The controller bar settings live in a mutable ControllerBarConfiguration that a built
 * configuration shares with its Builder.
 */
package com.zalvovan;

import com.zalvovan.forum.Impl.ConfigurationImpl;

import org.json.JSONException;
import org.json.JSONObject;

public class ForumViewConfiguration {
    private boolean useTitleBar;
    private boolean useDetailTitleBar;
    private boolean useDim;
    private String strokeColor;
    private boolean useFloatingBackButton;
    private boolean useControllerBar;
    private ControllerBarConfiguration controllerBarConfiguration;
    private boolean useRotation;
    private boolean useProgressBar;
    private boolean useNotShowToday;
    private boolean useLocalData;
    private ImmersiveMode useImmersiveSticky;

    /**
     * Scalar fields are copied, but controllerBarConfiguration is the Builder's own instance.
     * Changing it through the Builder after build, for example by a later setJSONObject, also
     * changes this configuration.
     */
    private ForumViewConfiguration(Builder builder) {
        this.useTitleBar = builder.useTitleBar;
        this.useDetailTitleBar = builder.useDetailTitleBar;
        this.useDim = builder.useDim;
        this.strokeColor = builder.strokeColor;
        this.useFloatingBackButton = builder.useFloatingBackButton;
        this.useControllerBar = builder.useControllerBar;
        this.controllerBarConfiguration = builder.controllerBarConfiguration;
        this.useRotation = builder.useRotation;
        this.useProgressBar = builder.useProgressBar;
        this.useNotShowToday = builder.useNotShowToday;
        this.useLocalData = builder.useLocalData;
        this.useImmersiveSticky = builder.useImmersiveSticky;
    }

    public boolean isUseTitleBar() {
        return this.useTitleBar;
    }

    /**
     * useDetailTitleBar is set only through the Builder's setter; toJSONObject, toString and the
     * Builder's setJSONObject do not touch it.
     */
    @Deprecated
    public boolean isUseDetailTitleBar() {
        return this.useDetailTitleBar;
    }

    public String getStrokeColor() {
        return this.strokeColor;
    }

    public boolean isUseDim() {
        return this.useDim;
    }

    public boolean isUseFloatingBackButton() {
        return this.useFloatingBackButton;
    }

    public boolean isUseControllerBar() {
        return this.useControllerBar;
    }

    public ControllerBarConfiguration getControllerBarConfiguration() {
        return this.controllerBarConfiguration;
    }

    public boolean isUseRotation() {
        return this.useRotation;
    }

    public boolean isUseProgressBar() {
        return this.useProgressBar;
    }

    public boolean isUseNotShowToday() {
        return this.useNotShowToday;
    }

    public boolean isUseLocalData() {
        return this.useLocalData;
    }

    public ImmersiveMode getUseImmersiveSticky() {
        return this.useImmersiveSticky;
    }

    /**
     * controllerBarConfiguration and useImmersiveSticky must be non-null here, since both are
     * dereferenced; the Builder's defaults satisfy this.
     */
    public JSONObject toJSONObject() {
        JSONObject jsonObj = new JSONObject();

        try {
            jsonObj.put("useTitleBar", this.useTitleBar);
            jsonObj.put("strokeColor", this.strokeColor);
            jsonObj.put("useDim", this.useDim);
            jsonObj.put("useFloatingBackButton", this.useFloatingBackButton);
            jsonObj.put("useControllerBar", this.useControllerBar);
            // Nested as its own object under this key, the shape that Builder.setJSONObject
            // expects when reading it back.
            jsonObj.put("controllerBarConfiguration", this.controllerBarConfiguration.toJSONObject());
            jsonObj.put("useRotation", this.useRotation);
            jsonObj.put("useProgressBar", this.useProgressBar);
            jsonObj.put("useNotShowToday", this.useNotShowToday);
            jsonObj.put("useLocalData", this.useLocalData);
            // Written as the enum's int code, for example NOT_USE as 2, which getImmersiveMode in
            // the Builder turns back into the constant.
            jsonObj.put("useImmersiveSticky", this.useImmersiveSticky.getValue());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return jsonObj;
    }

    /**
     * Built by string concatenation in the same key order as toJSONObject; the controller bar is
     * rendered by its own toString.
     */
    public String toString() {
        String result = "";
        result = result + "ForumViewConfiguration={";
        result = result + "useTitleBar=" + this.useTitleBar + ",";
        result = result + "strokeColor=" + this.strokeColor + ",";
        result = result + "useDim=" + this.useDim + ",";
        result = result + "useFloatingBackButton=" + this.useFloatingBackButton + ",";
        result = result + "useControllerBar=" + this.useControllerBar + ",";
        result = result + "controllerBarConfiguration=" + this.controllerBarConfiguration + ",";
        result = result + "useRotation=" + this.useRotation + ",";
        result = result + "useProgressBar=" + this.useProgressBar + ",";
        result = result + "useNotShowToday=" + this.useNotShowToday + ",";
        result = result + "useLocalData=" + this.useLocalData + ",";
        result = result + "useImmersiveSticky=" + this.useImmersiveSticky;
        result = result + "}";
        return result;
    }

    /**
     * Defaults: dim, floating back button and progress bar on; title bar, controller bar,
     * not-show-today and local data off; stroke color 006DCD; a controller bar with every button
     * on; and immersive mode NONE.
     */
    public static class Builder {
        private boolean useTitleBar = false;
        private boolean useDetailTitleBar = false;
        private boolean useDim = true;
        private String strokeColor = "006DCD";
        private boolean useControllerBar = false;
        private ControllerBarConfiguration controllerBarConfiguration = new ControllerBarConfiguration();
        /**
         * Read from ConfigurationImpl once, when the Builder is created, so a later change there
         * does not reach Builders that already exist.
         */
        private boolean useRotation = ConfigurationImpl.getInstance().getForumUseRotation();
        private boolean useFloatingBackButton = true;
        private boolean useProgressBar = true;
        private boolean useNotShowToday = false;
        private boolean useLocalData = false;
        private ForumViewConfiguration.ImmersiveMode useImmersiveSticky;

        /**
         * Assigned after the field initializers above have run; NONE matches the code 0 that
         * getImmersiveMode also falls back to.
         */
        public Builder() {
            this.useImmersiveSticky = ForumViewConfiguration.ImmersiveMode.NONE;
        }

        /**
         * Each setter stores its value and returns this, so calls can be chained before build.
         */
        @Deprecated
        public Builder setUseTitleBar(boolean useTitleBar) {
            this.useTitleBar = useTitleBar;
            return this;
        }

        @Deprecated
        public Builder setUseDetailTitleBar(boolean useDetailTitleBar) {
            this.useDetailTitleBar = useDetailTitleBar;
            return this;
        }

        @Deprecated
        public Builder setStrokeColor(String strokeColor) {
            this.strokeColor = strokeColor;
            return this;
        }

        @Deprecated
        public Builder setUseDim(boolean useDim) {
            this.useDim = useDim;
            return this;
        }

        @Deprecated
        public Builder setUseFloatingBackButton(boolean useFloatingBackButton) {
            this.useFloatingBackButton = useFloatingBackButton;
            return this;
        }

        @Deprecated
        public Builder setUseControllerBar(boolean useControllerBar) {
            this.useControllerBar = useControllerBar;
            return this;
        }

        /**
         * The instance itself is kept, not copied, so changes made on it later also show in every
         * configuration built from this Builder.
         */
        @Deprecated
        public Builder setControllerBarConfiguration(ControllerBarConfiguration controllerBarConfiguration) {
            this.controllerBarConfiguration = controllerBarConfiguration;
            return this;
        }

        @Deprecated
        public Builder setUseRotation(boolean useRotation) {
            this.useRotation = useRotation;
            return this;
        }

        @Deprecated
        public Builder setUseProgressBar(boolean useProgressBar) {
            this.useProgressBar = useProgressBar;
            return this;
        }

        @Deprecated
        public Builder setUseNotShowToday(boolean useNotShowToday) {
            this.useNotShowToday = useNotShowToday;
            return this;
        }

        @Deprecated
        public Builder setUseLocalData(boolean useLocalData) {
            this.useLocalData = useLocalData;
            return this;
        }

        /**
         * Must not be null, because setJSONObject and the built configuration's toJSONObject both
         * call getValue on it.
         */
        @Deprecated
        public Builder setUseImmersiveSticky(ForumViewConfiguration.ImmersiveMode useImmersiveSticky) {
            this.useImmersiveSticky = useImmersiveSticky;
            return this;
        }

        /**
         * Merges rather than replaces: a key that is present overrides the current value, and a
         * missing key keeps it, whether it came from the defaults or an earlier setter. A null
         * object changes nothing. useDetailTitleBar is never read from JSON.
         */
        public Builder setJSONObject(JSONObject jsonObj) {
            if (jsonObj != null) {
                this.useTitleBar = jsonObj.optBoolean("useTitleBar", this.useTitleBar);
                this.strokeColor = jsonObj.optString("strokeColor", this.strokeColor);
                this.useDim = jsonObj.optBoolean("useDim", this.useDim);
                this.useFloatingBackButton = jsonObj.optBoolean("useFloatingBackButton", this.useFloatingBackButton);
                this.useControllerBar = jsonObj.optBoolean("useControllerBar", this.useControllerBar);
                // The nested object is merged into the existing ControllerBarConfiguration, so its
                // missing keys also keep their current values. A missing or non-object value
                // leaves the controller bar as it was.
                JSONObject controllerBarJson = jsonObj.optJSONObject("controllerBarConfiguration");
                if (controllerBarJson != null) {
                    this.controllerBarConfiguration.setJSONObject(controllerBarJson);
                }

                this.useRotation = jsonObj.optBoolean("useRotation", this.useRotation);
                this.useProgressBar = jsonObj.optBoolean("useProgressBar", this.useProgressBar);
                this.useNotShowToday = jsonObj.optBoolean("useNotShowToday", this.useNotShowToday);
                this.useLocalData = jsonObj.optBoolean("useLocalData", this.useLocalData);
                // The current mode's code is the fallback, so a missing key keeps the mode.
                // Example: 2 gives NOT_USE; a missing key with mode USE gives 1 and thus USE
                // again; and 7 falls to NONE.
                int useImmersiveStickyTemp = jsonObj.optInt("useImmersiveSticky", this.useImmersiveSticky.getValue());
                this.useImmersiveSticky = this.getImmersiveMode(useImmersiveStickyTemp);
            }

            return this;
        }

        /**
         * Each call makes a new configuration from the current values, so one Builder can build
         * several; all of them share its ControllerBarConfiguration.
         */
        public ForumViewConfiguration build() {
            return new ForumViewConfiguration(this);
        }

        /**
         * Inverse of ImmersiveMode.getValue for 0, 1 and 2; any other code, negative ones
         * included, becomes NONE. New enum constants need a case here to survive a JSON round
         * trip.
         */
        private ForumViewConfiguration.ImmersiveMode getImmersiveMode(int value) {
            switch (value) {
                case 0:
                    return ForumViewConfiguration.ImmersiveMode.NONE;
                case 1:
                    return ForumViewConfiguration.ImmersiveMode.USE;
                case 2:
                    return ForumViewConfiguration.ImmersiveMode.NOT_USE;
                default:
                    return ForumViewConfiguration.ImmersiveMode.NONE;
            }
        }
    }

    /**
     * Which buttons the controller bar offers; all five start enabled, and unlike the outer class
     * it can be changed after creation through its setters.
     */
    public static class ControllerBarConfiguration {
        private boolean useBack;
        private boolean useForward;
        private boolean useRefresh;
        private boolean useBrowser;
        private boolean useShare;

        public ControllerBarConfiguration() {
            this.useBack = true;
            this.useForward = true;
            this.useRefresh = true;
            this.useBrowser = true;
            this.useShare = true;
        }

        /**
         * Sets all five flags at once, in the order back, forward, refresh, browser, share.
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

        public void setUseBack(boolean useBack) {
            this.useBack = useBack;
        }

        public boolean isUseForward() {
            return this.useForward;
        }

        public void setUseForward(boolean useForward) {
            this.useForward = useForward;
        }

        public boolean isUseRefresh() {
            return this.useRefresh;
        }

        public void setUseRefresh(boolean useRefresh) {
            this.useRefresh = useRefresh;
        }

        public boolean isUseBrowser() {
            return this.useBrowser;
        }

        public void setUseBrowser(boolean useBrowser) {
            this.useBrowser = useBrowser;
        }

        public boolean isUseShare() {
            return this.useShare;
        }

        public void setUseShare(boolean useShare) {
            this.useShare = useShare;
        }

        /**
         * Same merge rule as the Builder: only keys that are present replace values, and a null
         * object is ignored.
         */
        public void setJSONObject(JSONObject jsonObj) {
            if (jsonObj != null) {
                this.useBack = jsonObj.optBoolean("useBack", this.useBack);
                this.useForward = jsonObj.optBoolean("useForward", this.useForward);
                this.useRefresh = jsonObj.optBoolean("useRefresh", this.useRefresh);
                this.useBrowser = jsonObj.optBoolean("useBrowser", this.useBrowser);
                this.useShare = jsonObj.optBoolean("useShare", this.useShare);
            }

        }

        /**
         * Writes all five flags under the same keys setJSONObject reads.
         */
        public JSONObject toJSONObject() {
            JSONObject jsonObj = new JSONObject();

            try {
                jsonObj.put("useBack", this.useBack);
                jsonObj.put("useForward", this.useForward);
                jsonObj.put("useRefresh", this.useRefresh);
                jsonObj.put("useBrowser", this.useBrowser);
                jsonObj.put("useShare", this.useShare);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return jsonObj;
        }

        public String toString() {
            String result = "";
            result = result + "{";
            result = result + "useBack=" + this.useBack + ",";
            result = result + "useForward=" + this.useForward + ",";
            result = result + "useRefresh=" + this.useRefresh + ",";
            result = result + "useShare=" + this.useShare;
            result = result + "}";
            return result;
        }
    }

    /**
     * Each constant carries the int code used in JSON; getImmersiveMode in the Builder maps codes
     * back, so the two must agree.
     */
    public static enum ImmersiveMode {
        NONE(0),
        USE(1),
        NOT_USE(2);

        int value;

        private ImmersiveMode(int value) {
            this.value = value;
        }

        public int getValue() {
            return this.value;
        }
    }
}
