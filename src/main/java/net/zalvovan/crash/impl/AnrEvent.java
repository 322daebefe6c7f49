/*
 * Carries the thread-to-stack map taken when the ANR watchdog fires; the map is stored as given
 * and returned as is, with no copy.
 */
package net.zalvovan.crash.impl;

import java.util.Map;

/**
 * What the ANR watchdog saw when the main thread stopped answering: every thread's stack.
 */
class AnrEvent {
    private final Map<Thread, StackTraceElement[]> stackTraces;

    AnrEvent(Map<Thread, StackTraceElement[]> stackTraces) {
        this.stackTraces = stackTraces;
    }

    Map<Thread, StackTraceElement[]> getStackTraces() {
        return stackTraces;
    }
}
