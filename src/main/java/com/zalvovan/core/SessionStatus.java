/*
 * Orders the session lifecycle stages by numeric value, from NONE (0) to SIGNIN_COMPLETE (3).
 */
package com.zalvovan.core;

public enum SessionStatus {
    NONE(0),
    INITIALIZING(1),
    INITIALIZED(2),
    SIGNIN_COMPLETE(3);

    int value;

    SessionStatus(int value) {
        this.value = value;
    }

    /**
     * Returns the sign of the value difference, e.g. INITIALIZED.compare(INITIALIZING) is 1.
     */
    public int compare(SessionStatus other) {
        if (value > other.getValue()) {
            return 1;
        } else if (value < other.getValue()) {
            return -1;
        }

        return 0;
    }

    public int getValue() {
        return value;
    }
}
