/*
 * Turns hangs reported by the watchdog into a plain-text report and hands it to the report sender
 * as an ANR. The constructor rejects a null context or an invalid config or sender. start()
 * creates and starts an AnrWatchdog with the listener below, and stop() interrupts it and clears
 * the running flag inherited from Component. Each report lists the main thread first, then every
 * other thread in the event's map, each with its name, state and frames.
 */
package net.zalvovan.crash.impl;

import android.content.Context;
import android.os.Looper;

import java.util.Map;

/**
 * This {@link AnrComponent} class provides a component to detect ANRs.
 * <br /><br />
 *
 */
class AnrComponent extends Component {

    private CrashReportCore config = null;
    private ReportSender reporter = null;

    private AnrWatchdog watchdog = null;

    /**
     * The main thread is always printed as "Thread 1", even when the map has no trace for it; in
     * that case only its name and state appear. The remaining threads are numbered from 2 in the
     * map's iteration order.
     */
    private AnrWatchdog.AnrListener listener = new AnrWatchdog.AnrListener() {
        @Override
        public void onAnr(AnrEvent anre) {
            Map<Thread, StackTraceElement[]> map = anre.getStackTraces();
            if (map != null) {
                StringBuilder sb = new StringBuilder();
                sb.append("Application Not Responding\n\n");
                int cnt = 1;
                Thread mainThread = Looper.getMainLooper().getThread(); //main thread
                StackTraceElement[] mainTrace = map.get(mainThread);
                sb.append("Thread " + cnt++ + ":\n" + "Thread Name : " + mainThread.getName() + " / Thread state : " + mainThread.getState().name() + "\n");
                if (mainTrace != null) {
                    for (StackTraceElement e : mainTrace) {
                        sb.append(e.toString() + "\n");
                    }
                }
                // Removing the main thread here keeps the loop below from printing it a second
                // time.
                map.remove(mainThread);
                sb.append("\n");
                for (Map.Entry<Thread, StackTraceElement[]> item : map.entrySet()) {
                    Thread t = item.getKey();
                    sb.append("Thread " + cnt++ + ":\n" + "Thread Name : " + t.getName() + " / Thread state : " + t.getState().name() + "\n");
                    // These frames come from the live thread at report time, not from the map
                    // value captured in the event.
                    StackTraceElement[] trcs = t.getStackTrace();
                    for (StackTraceElement e : trcs) {
                        sb.append(e.toString() + "\n");
                    }
                    sb.append("\n");
                }

                // The report is built even when the sender is invalid, and is then discarded.
                if (ConfigValidator.isValid(reporter)) {
                    reporter.send(sb.toString(), ReportType.ANR);
                }
            }
        }
    };

    AnrComponent(Context context, CrashReportCore cfg, ReportSender r) throws Exception {
        if (null == context || !ConfigValidator.isValid(cfg)
                || !ConfigValidator.isValid(r)) {
            throw new Exception("Invalid construct arguments.");
        }

        this.context = context;
        this.reporter = r;
        this.config = cfg;
    }

    /**
     * When the config is valid and the agreement API is disabled, this returns without starting
     * anything.
     */
    public void start() {
        if(ConfigValidator.isValid(config)){
            if(!config.isAgreementApiEnabled()){
                return;
            }
        }
        try {
            // A second start while already running logs an error and calls stop(), which
            // interrupts the existing watchdog, so the component ends up stopped rather than
            // running twice.
            if (! running.compareAndSet(false, true)) {
                CrashLogger.error("Exception occurred during ANRComponent initializing. Exception Message : Already enabled component.");
                stop();
                return;
            }

            this.watchdog = new AnrWatchdog();
            this.watchdog.setListener(this.listener);
            watchdog.start();

            CrashLogger.info(getClass().getSimpleName() + " :::: Initializing Successfully Completed :::: ");
        } catch (Exception e) {
            CrashLogger.error("Exception occurred during ANRComponent initializing. Exception Message : " + e.getMessage());
            stop();
        }
    }

    public void stop() {
        if(null != watchdog && watchdog.isAlive()) {
            watchdog.interrupt();
        }
        watchdog = null;
        running.set(false);
    }
}
