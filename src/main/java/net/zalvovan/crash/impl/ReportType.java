/*
 * Maps each report kind to the fixed integer, 1 to 4, that a report's type field carries.
 */
package net.zalvovan.crash.impl;

/**
 * The kinds of report, with the number a report carries in its type field.
 */
enum ReportType {
    CRASH(1),
    ANR(2),
    HANDLED_EXCEPTION(3),
    PLATFORM_LOG(4);

    private final int value;

    ReportType(int value) {
        this.value = value;
    }

    int getValue() {
        return value;
    }
}
