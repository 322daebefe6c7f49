/*
 * Runs a ConsoleWatchDog thread that captures logcat output in the given mode and target, and uses
 * activity lifecycle callbacks to flush its file buffer. start() builds and starts the watchdog
 * and only then sets the running flag; stop() interrupts the thread and clears the flag. Only
 * onActivityPaused does work: it flushes once the component is running, while every other callback
 * returns without acting.
 */
package net.zalvovan.crash.impl;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

/**
 * This {@link ConsoleMonitoringComponent} class provides a component that collects a device's console(= logcat) logs.
 * <br /><br />
 *
 */
class ConsoleMonitoringComponent extends Component implements Application.ActivityLifecycleCallbacks {

    private CrashReportCore config = null;
    private ConsoleWatchDog watchdog = null;
    ConsoleWatchDog.ConsoleMode mode = null;
    String target = null;

    ConsoleMonitoringComponent(Context context, CrashReportCore config, ConsoleWatchDog.ConsoleMode mode, String target) {
        this.context = context;
        this.config = config;
        this.mode = mode;
        this.target = target;
    }

    @Override
    public void start() {
        try {
            // Component.getFileName() supplies the name the watchdog uses for its console file in
            // FILE mode.
            this.watchdog = new ConsoleWatchDog(this.context, config, Component.getFileName(), this.mode, this.target);
            this.watchdog.start();
            // The flag is set only after the thread starts, so a failure in construction or start
            // leaves isRunning() false and makes flush() a no-op.
            running.set(true);

            CrashLogger.info( getClass().getSimpleName() + " :::: Initializing Successfully Completed :::: ");
        }
        catch(Exception e) {
            // stop() interrupts and discards any watchdog that was created before the failure.
            stop();
            CrashLogger.error("Exception occurred during " + ConsoleMonitoringComponent.class.getSimpleName() + " initializing. Exception Message : " + e.getMessage());
        }
    }

    public void stop() {
        if(null != watchdog && watchdog.isAlive()) {
            watchdog.interrupt();
        }
        watchdog = null;
        running.set(false);
    }

    /**
     * Delegates to the watchdog, which flushes and then closes its file writer.
     */
    void flush() {
        if(! isRunning()) return;

        if (null != this.watchdog) {
            this.watchdog.flush();
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        if(! isRunning()) return;
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        if(! isRunning()) return;
    }

    @Override
    public void onActivityPaused(Activity activity) {
        if(! isRunning()) return;
        flush();
    }

    @Override
    public void onActivityResumed(Activity activity) {
        if(! isRunning()) return;
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        if(! isRunning()) return;
    }

    @Override
    public void onActivityStarted(Activity activity) {
        if(! isRunning()) return;
    }

    @Override
    public void onActivityStopped(Activity activity) {
        if(! isRunning()) return;
    }
}
