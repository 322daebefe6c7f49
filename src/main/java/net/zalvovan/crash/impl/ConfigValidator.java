/*
 * Holds null and state checks for the core and the sender; validate needs both that the core
 * exists and that it is enabled.
 */
package net.zalvovan.crash.impl;

/**
 * Checks the parts that a component is built with.
 */
class ConfigValidator {
    private ConfigValidator() {
    }

    static boolean isValid(CrashReportCore core) {
        return core != null;
    }

    static boolean isValid(ReportSender sender) {
        return sender != null;
    }

    /**
     * The core is there and initialized: its directories exist and its settings are read.
     */
    static boolean isInitialized(CrashReportCore core) {
        // Enabled means initialized or running, as Component defines it.
        return core != null && core.isEnabled();
    }

    static boolean validate(CrashReportCore core) {
        return isValid(core) && isInitialized(core);
    }
}
