/*
 * Reads the device's logcat stream on its own thread and either forwards each line over the
 * network or appends it to a file under the app's files directory. The constructor settles the
 * mode: REALTIME needs a "tag:port" target, FILE needs the log file to open, and any failure or
 * other mode falls back to DISABLE. For a mode other than DISABLE it also switches debug logging
 * on. run() then starts "logcat -v time" and routes each line until the stream ends, and flush()
 * pushes buffered file lines to disk.
 */
package net.zalvovan.crash.impl;

import android.content.Context;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Watching class for {@link ConsoleMonitoringComponent} class.
 * <br /><br />
 *
 */
class ConsoleWatchDog extends Thread {

    private Context context = null;
    private String name = null;
    private File logFile = null;

    private FileWriter fileWriter = null;
    private BufferedWriter writer = null;
    private CrashReportCore config = null;

    /**
     * A single buffer size, read once per class load from DeviceUtils, sizes both the logcat
     * reader and the file writer.
     */
    private static final int bufferSize = DeviceUtils.getBlockSize();

    private String tag = null;
    private int port = 0;

    private ConsoleMode mode = null;

    ConsoleWatchDog(Context context, CrashReportCore config, String name, ConsoleMode mode, String target) {
        this.context = context;
        this.name = name;
        this.config = config;

        if(mode == ConsoleMode.REALTIME) {
            try {
                // An empty REALTIME target returns before mode is set, so this.mode stays null: run()
                // then neither exits early nor handles a mode and stops at the first log line, and
                // enableLog is skipped.
                if (TextUtils.isEmpty(target)) {
                    return;
                }
                parseTarget(target);
                this.mode = mode;
            } catch (IOException e) {
                this.mode = ConsoleMode.DISABLE;
            } catch (NumberFormatException e) {
                this.mode = ConsoleMode.DISABLE;
            }
        }
        else if(mode == ConsoleMode.FILE) {
            try {
                openFile();
                this.mode = mode;
            } catch (IOException e) {
                this.mode = ConsoleMode.DISABLE;
            }
        }
        else {
            this.mode = ConsoleMode.DISABLE;
        }

        if(this.mode != ConsoleMode.DISABLE) {
            enableLog();
        }
    }

    /**
     * Example: "abc:9000" gives tag "abc" and port 9000. "abc" and "a:b:c" have the wrong number
     * of parts, and split drops the trailing empty part of "abc:", so each of these throws
     * IOException and the constructor falls back to DISABLE.
     */
    private void parseTarget(String target) throws IOException {
        String [] parseStringList;
        if(null != target) {
            parseStringList = target.split(":");
        }
        else{
            parseStringList = new String[0];
        }

        if (2 != parseStringList.length) {
            throw new IOException();
        }

        this.tag = parseStringList[0];
        // A NumberFormatException here is not an IOException, so the constructor catches it separately.
        this.port = Integer.parseInt(parseStringList[1]);
    }

    private void openFile() throws IOException {
        String filePath = buildFilePath();
        this.logFile = new File(context.getFilesDir(), filePath);
        // The second argument opens the file in append mode, so lines from earlier runs under the
        // same name are kept.
        this.fileWriter = new FileWriter(this.logFile, true);
        this.writer = new BufferedWriter(this.fileWriter, bufferSize);
    }

    private String buildFilePath() {
        return "/nmscrash/console_current/" + name + ".console";
    }

    private void enableLog() {
        // Enabling CrashLogger first means the failure message at the end of this method is
        // actually written.
        CrashLogger.setEnabled(true);

        Exception ex = null;
        try {
            Class<?> c = null;
            // Tries the net.zalvovan Configuration class first and falls back to the com.zalvovan
            // one only when the first is absent.
            try {
                c = Class.forName("net.zalvovan.Configuration");
            } catch (ClassNotFoundException e) {
                c = Class.forName("com.zalvovan.Configuration");
            }
            Method method = c.getDeclaredMethod("setUseLog", boolean.class);

            if (null != method) {
                method.setAccessible(true);
                method.invoke(c, true);
            }
        } catch (ClassNotFoundException e) {
            ex = e;
        } catch (NoSuchMethodException e) {
            ex = e;
        } catch (IllegalAccessException e) {
            ex = e;
        } catch (IllegalArgumentException e) {
            ex = e;
        } catch (InvocationTargetException e) {
            ex = e;
        }

        // Any failure of the lookup or the invocation is reported as a single error and otherwise
        // ignored.
        if (null != ex) {
            CrashLogger.error("ZalvovanS Log Enable Failed");
        }
    }

    @SuppressWarnings("unused")
    @Override
    public void run() {
        setName("|Console-Tracker|");

        if(mode == ConsoleMode.DISABLE) {
            return;
        }

        Process process = null;
        BufferedReader reader = null;
        String output = null;
        final String command = "logcat";
        final String dash_v = "-v";
        final String format = "time";

        try {
            // Merging stderr into stdout means logcat's own error messages are read and routed
            // like ordinary log lines.
            process = new ProcessBuilder(command, dash_v, format)
                    .redirectErrorStream(true)
                    .start();

            reader = new BufferedReader(new InputStreamReader(process.getInputStream()), bufferSize);

            while(true) {
                output = reader.readLine();

                // A null line means logcat's output has ended, which ends the thread.
                if(null == output) {
                    break;
                }

                if(mode == ConsoleMode.REALTIME) {
                    // Each line is sent on its own, together with the app key and user id from the
                    // config.
                    HeartbeatSender.send(tag, port, output, config.getAppKey(), config.getUserId());
                }
                else if(mode == ConsoleMode.FILE) {
                    writeLine(output);
                }
                else{
                    break;
                }
            }
        } catch(IOException e) {
            CrashLogger.error("IO Exception during logcat log reading. Error message : " + e.getMessage());
        }
    }

    private void writeLine(String msg) {
        // Empty lines are not written.
        if(TextUtils.isEmpty(msg)) {
            return;
        }
        try{
            writer.write(msg);
            writer.newLine();
        }catch(IOException e) {
            CrashLogger.error("IOException occurred during saveDataToFile of ConsoleWatchDog. Error Message : " + e.getMessage());
        }
    }

    /**
     * Closing after flushing releases the file, since closing the BufferedWriter also closes the
     * underlying FileWriter.
     */
    public void flush() {
        try{
            writer.flush();
            writer.close();
        }catch(IOException e) {
            CrashLogger.error("IOException occurred during flushWritterBuffer of ConsoleWatchDog. Error Message : " + e.getMessage());
        }
    }

    enum ConsoleMode {
        REALTIME,
        FILE,
        DISABLE;
    }
}
