/*
 * Holds the display options for the dialog, built in two stages. The Builder constructor first
 * reads three server values through SessionImpl: buy_limit_use_gnb, buy_limit_use_dim and
 * buy_limit_stroke_color. A value that is recognised locks that setting, so later calls to the
 * matching setter are logged and ignored. The other options start from fixed defaults and can be
 * changed freely. build() copies every builder field into a configuration that has only getters,
 * plus JSON and string forms. ControllerBarConfiguration holds five button toggles, and
 * ImmersiveMode is a three-state choice stored as an int.
 */
package com.zalvovan.uiview.tos;

import android.graphics.Color;
import android.text.TextUtils;

import com.zalvovan.Log;
import com.zalvovan.core.SessionImpl;

import org.json.JSONException;
import org.json.JSONObject;

public class BuyLimitViewConfiguration {

    private boolean useTitleBar;
    private boolean useDetailTitleBar;
    /**
     * When true, WindowInsetsListener returns at once and makes no cutout margin changes.
     */
    private boolean useDim;
    /**
     * Kept as the colour string itself, never the parsed int. The builder stores only strings that
     * Color.parseColor accepts, and falls back to "#FFCC00".
     */
    private String strokeColor;
    private boolean useFloatingBackButton;
    private boolean useControllerBar;
    /**
     * The builder's object is stored by reference. Calling the ControllerBarConfiguration setters
     * after build() changes this configuration as well.
     */
    private ControllerBarConfiguration controllerBarConfiguration;
    private boolean useRotation;
    private boolean useProgressBar;
    private boolean useNotShowToday;
    private boolean useLocalData;
    private ImmersiveMode useImmersiveSticky;

    public ControllerBarConfiguration getControllerBarConfiguration() {
        return controllerBarConfiguration;
    }

    public String getStrokeColor(){
        return strokeColor;
    }

    public ImmersiveMode getUseImmersiveSticky() {
        return this.useImmersiveSticky;
    }

    public boolean isUseControllerBar() {
        return this.useControllerBar;
    }

    /**
     * useDetailTitleBar is readable here but left out of both toJSONObject and toString.
     */
    @Deprecated
    public boolean isUseDetailTitleBar() {
        return this.useDetailTitleBar;
    }

    public boolean isUseDim(){
        return this.useDim;
    }

    public boolean isUseFloatingBackButton() {
        return this.useFloatingBackButton;
    }

    public boolean isUseLocalData() {
        return this.useLocalData;
    }

    public boolean isUseNotShowToday() {
        return this.useNotShowToday;
    }

    public boolean isUseProgressBar() {
        return this.useProgressBar;
    }

    public boolean isUseRotation() {
        return this.useRotation;
    }

    public boolean isUseTitleBar() {
        return this.useTitleBar;
    }

    /**
     * Keys match the field names, useDetailTitleBar is omitted, and the controller bar is nested
     * as its own object. Both controllerBarConfiguration and useImmersiveSticky must be non-null,
     * because both are dereferenced here.
     */
    public JSONObject toJSONObject(){
        JSONObject jsonObject = new JSONObject();
        try{
            jsonObject.put("useTitleBar", this.useTitleBar);
            jsonObject.put("strokeColor", this.strokeColor);
            jsonObject.put("useDim", this.useDim);
            jsonObject.put("useFloatingBackButton", this.useFloatingBackButton);
            jsonObject.put("useControllerBar", this.useControllerBar);
            jsonObject.put("controllerBarConfiguration", this.controllerBarConfiguration.toJSONObject());
            jsonObject.put("useRotation", this.useRotation);
            jsonObject.put("useProgressBar", this.useProgressBar);
            jsonObject.put("useNotShowToday", this.useNotShowToday);
            jsonObject.put("useLocalData", this.useLocalData);
            // The enum is written as its int value, so NONE becomes 0, USE 1 and NOT_USE 2.
            jsonObject.put("useImmersiveSticky", this.useImmersiveSticky.getValue());
        }catch (JSONException e){
            e.printStackTrace();
        }

        return jsonObject;
    }

    @Override
    public String toString() {
        // The nested controller bar is printed through its own toString.
        return "BuyLimitViewConfiguration={" +
                "useTitleBar=" + this.useTitleBar +
                ",strokeColor=" + this.strokeColor +
                ",useDim=" + this.useDim +
                ",useFloatingBackButton=" + this.useFloatingBackButton +
                ",useControllerBar=" + this.useControllerBar +
                ",controllerBarConfiguration=" + this.controllerBarConfiguration +
                ",useRotation=" + this.useRotation +
                ",useProgressBar=" + this.useProgressBar +
                ",useNotShowToday=" + this.useNotShowToday +
                ",useLocalData=" + this.useLocalData +
                ",useImmersiveSticky=" + this.useImmersiveSticky +
                "}";
    }

    /**
     * Private, so Builder.build() is the only way to create an instance.
     */
    private BuyLimitViewConfiguration(Builder builder) {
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

    /**
     * Toggles for the five controller bar buttons. Unlike the outer class, it stays mutable
     * through its setters.
     */
    public static class ControllerBarConfiguration {

        private boolean useBack;
        private boolean useForward;
        private boolean useRefresh;
        private boolean useBrowser;
        private boolean useShare;

        /**
         * With no arguments, all five buttons are enabled.
         */
        public ControllerBarConfiguration() {
            this.useBack = true;
            this.useForward = true;
            this.useRefresh = true;
            this.useBrowser = true;
            this.useShare = true;
        }

        public boolean isUseBack(){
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

        public boolean isUseShare(){
            return this.useShare;
        }

        public void setUseBack(boolean useBack) {
            this.useBack = useBack;
        }

        public void setUseBrowser(boolean useBrowser) {
            this.useBrowser = useBrowser;
        }

        public void setUseForward(boolean useForward){
            this.useForward = useForward;
        }

        public void setUseRefresh(boolean useRefresh) {
            this.useRefresh = useRefresh;
        }

        public void setUseShare(boolean useShare){
            this.useShare = useShare;
        }

        public JSONObject toJSONObject(){
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("useBack", this.useBack);
                jsonObject.put("useForward", this.useForward);
                jsonObject.put("useRefresh", this.useRefresh);
                jsonObject.put("useBrowser", this.useBrowser);
                jsonObject.put("useShare", this.useShare);
            }catch (JSONException e){
                e.printStackTrace();
            }
            return jsonObject;
        }

        @Override
        public String toString() {
            return "{" +
                    "useBack=" + this.useBack +
                    ",useForward=" + this.useForward +
                    ",useRefresh=" + this.useRefresh +
                    ",useShare=" + this.useShare +
                    "}";
        }

        /**
         * The argument order is back, forward, refresh, browser, share.
         */
        public ControllerBarConfiguration(boolean useBack, boolean useForward, boolean useRefresh, boolean useBrowser, boolean useShare) {
            this.useBack = useBack;
            this.useForward = useForward;
            this.useRefresh = useRefresh;
            this.useBrowser = useBrowser;
            this.useShare = useShare;
        }
    }

    /**
     * NONE is the builder default. The int value is what toJSONObject writes.
     */
    public enum ImmersiveMode{

        NONE(0),
        USE(1),
        NOT_USE(2);

        int value;

        ImmersiveMode(int value) {
            this.value = value;
        }

        public int getValue(){
            return value;
        }
    }

    public static class Builder {
        /**
         * The fully qualified class name, used as the tag for the "ignored" log messages.
         */
        private static final String logTag = Builder.class.getName();

        private boolean useTitleBar;
        /**
         * True only when the server sent "true" or "false", ignoring case. While true,
         * setUseTitleBar keeps the server's choice.
         */
        private boolean titleBarFromServer;
        private boolean useDetailTitleBar;
        private boolean useDim;
        /**
         * Lock flag for useDim, set by the same rule as titleBarFromServer.
         */
        private boolean dimFromServer;
        private String strokeColor;
        /**
         * True only when the server colour passed Color.parseColor. While true, setStrokeColor
         * ignores its argument.
         */
        private boolean strokeColorFromServer;
        private boolean useFloatingBackButton;
        private boolean useControllerBar;
        private ControllerBarConfiguration controllerBarConfiguration;
        private boolean useRotation;
        private boolean useProgressBar;
        private boolean useNotShowToday;
        private boolean useLocalData;
        private ImmersiveMode useImmersiveSticky;

        public Builder() {

            // Examples: "FALSE" gives useTitleBar false and locks it. "yes" gives true without a
            // lock. A null or empty value also gives true without a lock, so the app can still
            // choose.
            String useTitleBarFromServer = SessionImpl.getInstance().getUrl("buy_limit_use_gnb");
            if(TextUtils.isEmpty(useTitleBarFromServer)){
                this.useTitleBar = true;
                this.titleBarFromServer = false;
            }else{
                if(useTitleBarFromServer.equalsIgnoreCase("true")){
                    this.useTitleBar = true;
                    this.titleBarFromServer = true;
                }else if(useTitleBarFromServer.equalsIgnoreCase("false")){
                    this.useTitleBar = false;
                    this.titleBarFromServer = true;
                }else{
                    this.useTitleBar = true;
                    this.titleBarFromServer = false;
                }
            }

            // This option has no server key and always starts false.
            this.useDetailTitleBar = false;

            // Same three-way rule as the title bar. Only a literal true or false, ignoring case,
            // locks the dim setting.
            String useDimFromServer = SessionImpl.getInstance().getUrl("buy_limit_use_dim");
            if(TextUtils.isEmpty(useDimFromServer)){
                this.useDim = true;
                this.dimFromServer = false;
            }else{
                if(useDimFromServer.equalsIgnoreCase("true")){
                    this.useDim = true;
                    this.dimFromServer = true;
                }else if(useDimFromServer.equalsIgnoreCase("false")){
                    this.useDim = false;
                    this.dimFromServer = true;
                }else{
                    this.useDim = true;
                    this.dimFromServer = false;
                }
            }

            // The server value is checked only by whether Color.parseColor throws. For example,
            // "#12" throws IllegalArgumentException, so the default "#FFCC00" is kept and the
            // setting stays unlocked.
            String strokeColorFromServer = SessionImpl.getInstance().getUrl("buy_limit_stroke_color");
            if(TextUtils.isEmpty(strokeColorFromServer)){
                this.strokeColor = "#FFCC00";
                this.strokeColorFromServer = false;
            }else {
                try {
                    Color.parseColor(strokeColorFromServer);
                    this.strokeColor = strokeColorFromServer;
                    this.strokeColorFromServer = true;
                } catch (IllegalArgumentException ex) {
                    this.strokeColor = "#FFCC00";
                    this.strokeColorFromServer = false;
                }
            }

            // Fixed defaults: the progress bar is on, everything else is off, and the controller
            // bar's buttons are all enabled in case the bar is switched on.
            this.useFloatingBackButton = false;
            this.useControllerBar = false;
            this.controllerBarConfiguration = new ControllerBarConfiguration();
            this.useRotation = false;
            this.useProgressBar = true;
            this.useNotShowToday = false;
            this.useLocalData = false;
            this.useImmersiveSticky = ImmersiveMode.NONE;
        }

        /**
         * Each call creates a new configuration with the current values, but every result shares
         * the same ControllerBarConfiguration object.
         */
        public BuyLimitViewConfiguration build() {
            return new BuyLimitViewConfiguration(this);
        }

        /**
         * Not null-checked. A null here later breaks toJSONObject.
         */
        public Builder setControllerBarConfiguration(ControllerBarConfiguration controllerBarConfiguration){
            this.controllerBarConfiguration = controllerBarConfiguration;
            return this;
        }

        /**
         * A locked value wins even over a valid colour. When unlocked, an unparseable colour only
         * prints a stack trace and leaves the current value, either the default or the last valid
         * one, in place.
         */
        public Builder setStrokeColor(String strokeColor){
            if(this.strokeColorFromServer){
                Log.i(logTag, "Since a strokeColor was set from gmc2, this value is ignored");
            }else{
                try {
                    Color.parseColor(strokeColor);
                    this.strokeColor = strokeColor;
                } catch (IllegalArgumentException ex) {
                    ex.printStackTrace();
                }
            }
            return this;
        }

        public Builder setUseControllerBar(boolean useControllerBar) {
            this.useControllerBar = useControllerBar;
            return this;
        }

        @Deprecated
        public Builder setUseDetailTitleBar(boolean useDetailTitleBar) {
            this.useDetailTitleBar = useDetailTitleBar;
            return this;
        }

        /**
         * Ignored once the server has sent a literal true or false for dim.
         */
        public Builder setUseDim(boolean useDim){
            if(this.dimFromServer){
                Log.i(logTag, "Since a useDim was set from gmc2, this value is ignored");
            }else{
                this.useDim = useDim;
            }
            return this;
        }

        public Builder setUseFloatingBackButton(boolean useFloatingBackButton) {
            this.useFloatingBackButton = useFloatingBackButton;
            return this;
        }

        /**
         * Not null-checked. toJSONObject calls getValue on this value.
         */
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

        public Builder setUseRotation(boolean useRotation) {
            this.useRotation = useRotation;
            return this;
        }

        /**
         * Ignored once the server has sent a literal true or false for the title bar.
         */
        public Builder setUseTitleBar(boolean useTitleBar) {
            if(titleBarFromServer){
                Log.i(logTag, "Since a useTitleBar was set from gmc2, this value is ignored");
            }else{
                this.useTitleBar = useTitleBar;
            }
            return this;
        }
    }
}
