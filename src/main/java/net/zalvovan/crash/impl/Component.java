/*
 * Holds the two atomic flags its subclasses share and the process-wide file name; the base steps
 * only flip the running or initialized flag, and initialize does nothing.
 */
package net.zalvovan.crash.impl;

import android.content.Context;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Base of the crash reporter's parts. A part is enabled once initialized (the core) or running
 * (the watchdogs and the heartbeat); each part overrides the steps it has.
 */
abstract class Component {
    /**
     * One name per process, from the time it started, shared by the files its parts write.
     */
    private static final String fileName = String.valueOf(System.currentTimeMillis());

    protected Context context;
    protected final AtomicBoolean initialized = new AtomicBoolean(false);
    protected final AtomicBoolean running = new AtomicBoolean(false);

    static String getFileName() {
        return fileName;
    }

    public void initialize() throws Exception {
    }

    public void start() {
        running.set(true);
    }

    public void stop() {
        running.set(false);
    }

    public void deactivate() {
        initialized.set(false);
    }

    /**
     * Same effect here as stop: only the running flag is cleared, and initialized is left as it
     * was.
     */
    public void disable() {
        running.set(false);
    }

    /**
     * A part that was initialized and then stopped still counts as enabled until deactivate clears
     * initialized.
     */
    boolean isEnabled() {
        return initialized.get() || running.get();
    }

    boolean isRunning() {
        return running.get();
    }
}
