/*
 * Describes how a forum web view should look and behave, as a set of flags built through Builder
 * and exported as JSON. Builder starts from fixed defaults, and each setter overwrites one field
 * and returns the builder for chaining. build() then copies every field into a new configuration
 * through the private constructor. ControllerBarConfiguration holds five switches and serializes
 * itself, and toJSONObject nests that object and the ImmersiveMode number in the outer JSON. The
 * controller bar object is shared by reference between a builder and the configurations it builds.
 */
package com.zalvovan.forum.view;

import org.json.JSONException;
import org.json.JSONObject;

public class ForumWebViewConfiguration {

    /**
     * Three-way setting carried to JSON as its explicit integer: NONE, USE and NOT_USE become 0, 1
     * and 2, so the output depends on these numbers and not on the order of the constants.
     */
    public enum ImmersiveMode {
        NONE(0),
        USE(1),
        NOT_USE(2);

        private ImmersiveMode(int value) {
            this.value = value;
        }

        /**
         * Explicit number returned by getValue, independent of the constant's ordinal.
         */
        int value;

        public int getValue() {
            return value;
        }
    }

    /**
     * Five on/off switches named back, forward, refresh, browser and share. It is mutable through
     * its setters, so a change shows up in every configuration that holds the same instance.
     */
    public static class ControllerBarConfiguration {
        private boolean useBack, useForward, useRefresh, useBrowser, useShare;

        /**
         * Enables all five switches; Builder uses this unless another instance is supplied.
         */
        public ControllerBarConfiguration() {
            useBack = true;
            useForward = true;
            useRefresh = true;
            useBrowser = true;
            useShare = true;
        }

        public ControllerBarConfiguration(boolean useBack, boolean useForward, boolean useRefresh, boolean useBrowser, boolean useShare) {
            this.useBack = useBack;
            this.useForward = useForward;
            this.useRefresh = useRefresh;
            this.useBrowser = useBrowser;
            this.useShare = useShare;
        }

        public boolean isUseBack() {
            return useBack;
        }

        public void setUseBack(boolean useBack) {
            this.useBack = useBack;
        }

        public boolean isUseForward() {
            return useForward;
        }

        public void setUseForward(boolean useForward) {
            this.useForward = useForward;
        }

        public boolean isUseRefresh() {
            return useRefresh;
        }

        public void setUseRefresh(boolean useRefresh) {
            this.useRefresh = useRefresh;
        }

        public boolean isUseBrowser() {
            return useBrowser;
        }

        public void setUseBrowser(boolean useBrowser) {
            this.useBrowser = useBrowser;
        }

        public boolean isUseShare() {
            return useShare;
        }

        public void setUseShare(boolean useShare) {
            this.useShare = useShare;
        }

        /**
         * Writes the five switches under keys equal to the field names. If put throws, the stack
         * trace is printed and the object comes back with only the keys added before the failure.
         */
        public JSONObject toJSONObject() {
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("useBack", useBack);
                jsonObject.put("useForward", useForward);
                jsonObject.put("useRefresh", useRefresh);
                jsonObject.put("useBrowser", useBrowser);
                jsonObject.put("useShare", useShare);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return jsonObject;
        }
    }

    /**
     * These defaults are what a configuration gets for any setter not called. For example, new
     * Builder().build() has the title bar, rotation and progress bar on, and dim, controller bar,
     * not-show-today and local data off. Its stroke is "#FFCC00" and its immersive mode is NONE.
     */
    public static class Builder {
        private boolean useTitleBar = true;
        private boolean useDim = false;
        /**
         * Stored as given and never parsed here, so checking the color's format is left to whoever
         * reads it.
         */
        private String strokeColor = "#FFCC00";
        private boolean useControllerBar = false;
        /**
         * Created once per builder, so every configuration built from the same builder without a
         * replacement points at this one instance.
         */
        private ControllerBarConfiguration controllerBarConfiguration = new ControllerBarConfiguration();
        private boolean useRotation = true;
        private boolean useProgressBar = true;
        private boolean useNotShowToday = false;
        private boolean useLocalData = false;
        private ImmersiveMode useImmersiveSticky = ImmersiveMode.NONE;

        public Builder setUseTitleBar(boolean useTitleBar) {
            this.useTitleBar = useTitleBar;
            return this;
        }

        public Builder setStrokeColor(String strokeColor) {
            this.strokeColor = strokeColor;
            return this;
        }

        public Builder setUseDim(boolean useDim) {
            this.useDim = useDim;
            return this;
        }

        public Builder setUseControllerBar(boolean useControllerBar) {
            this.useControllerBar = useControllerBar;
            return this;
        }

        /**
         * Keeps the reference, not a copy, so later changes to the passed object alter
         * configurations already built. It must be non-null by the time toJSONObject runs, because
         * that method dereferences it.
         */
        public Builder setControllerBarConfiguration(ControllerBarConfiguration controllerBarConfiguration) {
            this.controllerBarConfiguration = controllerBarConfiguration;
            return this;
        }

        public Builder setUseRotation(boolean useRotation) {
            this.useRotation = useRotation;
            return this;
        }

        public Builder setUseProgressBar(boolean useProgressBar) {
            this.useProgressBar = useProgressBar;
            return this;
        }

        public Builder setUseNotShowToday(boolean useNotShowToday) {
            this.useNotShowToday = useNotShowToday;
            return this;
        }

        public Builder setUseLocalData(boolean useLocalData) {
            this.useLocalData = useLocalData;
            return this;
        }

        public Builder setUseImmersiveSticky(ImmersiveMode useImmersiveSticky) {
            this.useImmersiveSticky = useImmersiveSticky;
            return this;
        }

        /**
         * Can be called repeatedly. Each call snapshots the builder's current fields into a new
         * configuration, so later setter calls leave earlier results unchanged except through the
         * shared controller bar object.
         */
        public ForumWebViewConfiguration build() {
            return new ForumWebViewConfiguration(this);
        }
    }

    private boolean useTitleBar;

    private String strokeColor;

    private boolean useDim;

    private boolean useControllerBar;

    private ControllerBarConfiguration controllerBarConfiguration;

    private boolean useRotation;

    private boolean useProgressBar;

    private boolean useNotShowToday;

    private boolean useLocalData;

    private ImmersiveMode useImmersiveSticky;

    /**
     * Private so that Builder is the only way to create an instance. The fields are copied once
     * and the class has no setters, so apart from the controller bar object the values stay fixed.
     */
    private ForumWebViewConfiguration(Builder builder) {
        useTitleBar = builder.useTitleBar;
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

    public boolean isUseTitleBar() {
        return useTitleBar;
    }

    public String getStrokeColor() {
        return strokeColor;
    }

    public boolean isUseDim() {
        return useDim;
    }

    public boolean isUseControllerBar() {
        return useControllerBar;
    }

    public ControllerBarConfiguration getControllerBarConfiguration() {
        return controllerBarConfiguration;
    }

    public boolean isUseRotation() {
        return useRotation;
    }

    public boolean isUseProgressBar() {
        return useProgressBar;
    }

    public boolean isUseNotShowToday() {
        return useNotShowToday;
    }

    public boolean isUseLocalData() {
        return useLocalData;
    }

    public ImmersiveMode getUseImmersiveSticky() {
        return useImmersiveSticky;
    }

    /**
     * Flattens the configuration into JSON whose keys equal the field names. On JSONException it
     * prints the trace and returns the partly filled object instead of throwing.
     */
    public JSONObject toJSONObject() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("useTitleBar", useTitleBar);
            jsonObject.put("strokeColor", strokeColor);
            jsonObject.put("useDim", useDim);
            jsonObject.put("useControllerBar", useControllerBar);
            // Nested as its own JSON object rather than flattened, so readers find the five
            // switches under this key.
            jsonObject.put("controllerBarConfiguration", controllerBarConfiguration.toJSONObject());
            jsonObject.put("useRotation", useRotation);
            jsonObject.put("useProgressBar", useProgressBar);
            jsonObject.put("useNotShowToday", useNotShowToday);
            jsonObject.put("useLocalData", useLocalData);
            // Written as the enum's number, so USE gives 1; the field must be non-null here.
            jsonObject.put("useImmersiveSticky", useImmersiveSticky.getValue());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject;
    }
}
