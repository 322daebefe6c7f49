package com.zalvovan.uiview;

/**
 * Information that can be set in the notice view: the same settings as GameReviewViewConfiguration,
 * built with its Builder and given through Notice.setViewConfiguration.
 */
public class NoticeViewConfiguration {
    private final ControllerBarConfiguration controllerBarConfiguration;
    private final boolean useControllerBar;
    private final boolean useDetailTitleBar;
    private final boolean useDim;
    private final ImmersiveMode useImmersiveSticky;
    private final boolean useLocalData;
    private final boolean useNotShowToday;
    private final boolean useProgressBar;
    private final boolean useRotation;
    private final boolean useTitleBar;
    private final String strokeColor;

    private NoticeViewConfiguration(Builder builder) {
        controllerBarConfiguration = builder.controllerBarConfiguration;
        useControllerBar = builder.useControllerBar;
        useDetailTitleBar = builder.useDetailTitleBar;
        useDim = builder.useDim;
        useImmersiveSticky = builder.useImmersiveSticky;
        useLocalData = builder.useLocalData;
        useNotShowToday = builder.useNotShowToday;
        useProgressBar = builder.useProgressBar;
        useRotation = builder.useRotation;
        useTitleBar = builder.useTitleBar;
        strokeColor = builder.strokeColor;
    }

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

    public boolean isUseRotation() {
        return useRotation;
    }

    public boolean isUseTitleBar() {
        return useTitleBar;
    }

    /**
     * The buttons of the controller bar; all are shown by default.
     */
    public static class ControllerBarConfiguration {
        private final boolean useBack;
        private final boolean useForward;
        private final boolean useRefresh;
        private final boolean useBrowser;
        private final boolean useShare;

        public ControllerBarConfiguration() {
            this(true, true, true, true, true);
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

        public boolean isUseBrowser() {
            return useBrowser;
        }

        public boolean isUseForward() {
            return useForward;
        }

        public boolean isUseRefresh() {
            return useRefresh;
        }

        public boolean isUseShare() {
            return useShare;
        }
    }

    public static class Builder {
        private ControllerBarConfiguration controllerBarConfiguration = new ControllerBarConfiguration();
        private boolean useControllerBar = false;
        private boolean useDetailTitleBar = true;
        private boolean useDim = false;
        private ImmersiveMode useImmersiveSticky = ImmersiveMode.NONE;
        private boolean useLocalData = false;
        private boolean useNotShowToday = false;
        private boolean useProgressBar = true;
        private boolean useRotation = false;
        private boolean useTitleBar = true;
        private String strokeColor = "#FFCC00";

        public NoticeViewConfiguration build() {
            return new NoticeViewConfiguration(this);
        }

        public Builder setControllerBarConfiguration(ControllerBarConfiguration controllerBarConfiguration) {
            this.controllerBarConfiguration = controllerBarConfiguration;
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

        public Builder setUseRotation(boolean useRotation) {
            this.useRotation = useRotation;
            return this;
        }

        public Builder setUseTitleBar(boolean useTitleBar) {
            this.useTitleBar = useTitleBar;
            return this;
        }
    }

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
