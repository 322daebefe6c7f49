/*
 * Collects device and process facts for crash reports and packages report data. Static helpers
 * read memory, storage, battery, orientation, CPU ABI, root signs, timezone and native-library MD5
 * hashes from the Android framework and the Java runtime. Other helpers gzip or Base64-encode
 * payloads and pull a short reason out of a stack-trace text. The only shared state is a time base
 * set once through setTimeBase, which getElapsedTime builds on. Most helpers catch their failures
 * and return a fallback such as -1, an empty string, an empty array or null instead of throwing.
 */
package net.zalvovan.crash.impl;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.text.TextUtils;
import android.util.Base64;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

class DeviceUtils {

    /**
     * Wall-clock and System.nanoTime readings meant to be taken at the same moment; both being
     * zero means no base has been set yet.
     */
    static long baseTimeMillis;
    static long baseNanoTime;

    /**
     * Stores the pair only while both fields are still zero, so the first call anchors every later
     * elapsed-time value and any further calls are ignored.
     */
    static void setTimeBase(long baseTimeMillis, long baseNanoTime) {
        if (DeviceUtils.baseTimeMillis == 0 && DeviceUtils.baseNanoTime == 0) {
            DeviceUtils.baseTimeMillis = baseTimeMillis;
            DeviceUtils.baseNanoTime = baseNanoTime;
        }
    }

    /**
     * Returns 1 for portrait and 0 for every other orientation, including landscape and undefined.
     */
    static int getScreenOrientation(Context context) {
        if (context.getResources().getConfiguration().orientation
            != Configuration.ORIENTATION_PORTRAIT) {
            return 0;
        }
        return 1;
    }

    /**
     * Divides free memory in bytes by 1048576 to get whole megabytes, e.g. 1610612736 bytes gives
     * 1536. Returns -1 when the service is missing (NullPointerException) or the field is absent
     * (NoSuchFieldError).
     */
    static long getAvailableMemoryMb(Context context) {
        long availableMemory = -1;
        final ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();

        try {
            activityManager.getMemoryInfo(memoryInfo);
            availableMemory = (memoryInfo.availMem / 1048576L);
        } catch (NoSuchFieldError error) {
            return availableMemory;
        } catch (NullPointerException e) {
            return availableMemory;
        }

        return availableMemory;
    }

    /**
     * Same steps as getAvailableMemoryMb but reads totalMem; -1 means the value could not be read.
     */
    static long getTotalMemoryMb(Context context) {
        long totalMemory = -1;
        final ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();

        try {
            activityManager.getMemoryInfo(memoryInfo);
            totalMemory = (memoryInfo.totalMem / 1048576L);
        } catch (NoSuchFieldError error) {
            return totalMemory;
        } catch (NullPointerException e) {
            return totalMemory;
        }

        return totalMemory;
    }

    /**
     * Returns null when there is no PackageManager, when the package name is not found, or when
     * the lookup throws any other runtime exception. Flags 0 asks for basic package info only.
     */
    static PackageInfo getPackageInfo(Context context) {
        PackageInfo result = null;

        PackageManager packageManager = context.getPackageManager();
        if (packageManager == null) {
            return result;
        }
        
        final String packageName = context.getPackageName();
        
        try {
            result = packageManager.getPackageInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException exception) {
            CrashLogger.debug("Failed to find PackageInfo for current App : " + packageName);
        } catch (RuntimeException e) {
            return result;
        }

        return result;
    }

    /**
     * Reports root on the first positive of three checks, in order: test-keys in the build tags,
     * any listed su or Superuser path existing, then `which su` printing a line. Any throwable in
     * the last check counts as not rooted, and the child process is destroyed on both paths.
     */
    static boolean isRooted() {
        if (TextUtils.isEmpty(Build.TAGS) == false && Build.TAGS.contains("test-keys")) {
            return true;
        }
        for (String filepath : new String[]{"/system/app/Superuser.apk",
                                            "/sbin/su",
                                            "/system/bin/su",
                                            "/system/xbin/su",
                                            "/data/local/xbin/su",
                                            "/data/local/bin/su",
                                            "/system/sd/xbin/su",
                                            "/system/bin/failsafe/su",
                                            "/data/local/su"}) {
            if (new File(filepath).exists()) {
                return true;
            }
        }
        Process process = null;
        boolean isRooted;
        try {
            process = Runtime.getRuntime().exec(new String[]{"/system/xbin/which", "su"});
            if (new BufferedReader(new InputStreamReader(process.getInputStream())).readLine() != null) {
                isRooted = true;
            } else {
                isRooted = false;
            }
            if (process != null) {
                process.destroy();
            }
        } catch (Throwable th) {
            isRooted = false;
            if (process != null) {
                process.destroy();
            }
        }
        return isRooted;
    }

    /**
     * The Z pattern gives an offset such as +0900; a colon goes before the last two characters,
     * giving +09:00.
     */
    static String getTimezoneOffset() {
        Calendar calendar = Calendar.getInstance();
        SimpleDateFormat dateFormat = new SimpleDateFormat("Z", Locale.US);
        String timezoneOffset = dateFormat.format(calendar.getTime());

        int indexMinutes = timezoneOffset.length() - 2;

        return  timezoneOffset.substring(0, indexMinutes) + ":" + timezoneOffset.substring(indexMinutes);
    }

    /**
     * Subtracts the current heap size from the maximum the runtime may grow to, then converts
     * bytes to megabytes.
     */
    static long getUsedHeapMb() {
        return (Runtime.getRuntime().maxMemory() - Runtime.getRuntime().totalMemory()) / 1048576L;
    }

    // Base time plus the time elapsed since the base nano time was taken
    static long getElapsedTime(boolean inSecond) {
        // Before setTimeBase is called the base is zero, so the result is System.nanoTime in
        // milliseconds rather than wall-clock time. Example: base 1000 ms and 2500000 ns elapsed
        // gives 1002, or 1 when inSecond.
        long deviceTimeMillis = baseTimeMillis + (long) ((System.nanoTime() - baseNanoTime) / 1000000.0D);
        return inSecond ? deviceTimeMillis / 1000 : deviceTimeMillis;
    }

    /**
     * Matches os.arch in a fixed order. x86_64 is tested before x86 because both contain x86, and
     * anything unmatched falls back to armeabi.
     */
    static String getCpuAbi() {
        String cpuAbi;
        String arch = System.getProperty("os.arch");
        if (arch.contains("v7")) {
            cpuAbi = "armeabi" + "-v7a";
        } else if (arch.contains("aarch64")) {
            cpuAbi = "arm64-v8a";
        } else if (arch.contains("x86_64")) {
            cpuAbi = "x86_64";
        } else if (arch.contains("x86")) {
            cpuAbi = "x86";
        } else {
            cpuAbi = "armeabi";
        }
        return cpuAbi;
    }

    static int getTotalStorageMb(boolean isExternal) {
        try {
            StatFs statFs = getStatFs(isExternal);
            // Below API 18 the int getters are widened to long before multiplying, so the product
            // cannot overflow int. The byte total is divided by 1024 twice, e.g. 1000000 blocks of
            // 4096 bytes gives 3906 MB.
            return (Build.VERSION.SDK_INT < 18) ? (int) ((((long) statFs.getBlockCount() * statFs.getBlockSize()) / 1024) / 1024)
                                                : (int) (((statFs.getBlockCountLong() * statFs.getBlockSizeLong()) / 1024) / 1024);
        } catch (NoSuchMethodError e) {
            return -1;
        }
    }

    static long getMaxHeapMb() {
        return Runtime.getRuntime().maxMemory() / 1048576L;
    }

    /**
     * Block size of the data partition, used as the logcat reader's buffer size; 4096 is the
     * fallback when the StatFs method is missing.
     */
    static int getBlockSize() {
        try {
            StatFs statFs = getStatFs(false);
            return (Build.VERSION.SDK_INT < 18) ? statFs.getBlockSize()
                                                : (int) statFs.getBlockSizeLong();
        } catch (NoSuchMethodError e) {
            return 4096;
        }
    }

    /**
     * Counts only the blocks available to the app, using the same pre-18 widening and megabyte
     * conversion as getTotalStorageMb.
     */
    static int getAvailableStorageMb(boolean isExternal) {
        try {
            StatFs statFs = getStatFs(isExternal);
            return (Build.VERSION.SDK_INT < 18) ? (int) ((((long) statFs.getAvailableBlocks() * statFs.getBlockSize()) / 1024) / 1024)
                                                : (int) (((statFs.getAvailableBlocksLong() * statFs.getBlockSizeLong()) / 1024) / 1024);
        } catch (NoSuchMethodError e) {
            return -1;
        }
    }

    static String[] resolveIpAddresses(String domain) throws UnknownHostException {
        InetAddress[] resolvedIps;
        try {
            // getAllByName is the static InetAddress method, so results are not limited to IPv4
            // despite the Inet4Address receiver.
            resolvedIps = Inet4Address.getAllByName(domain);
        } catch (final UnknownHostException e) {
            throw e;
        }

        // An empty result is reported as UnknownHostException, so callers can take element 0
        // without a length check.
        if (resolvedIps.length < 1) {
            throw new UnknownHostException("No such ip address from domain[" + domain + "]");
        }

        String[] resolvedIpStrings = new String[resolvedIps.length];

        for (int i = 0; i < resolvedIps.length; i++) {
            resolvedIpStrings[i] = resolvedIps[i].getHostAddress();
        }

        return resolvedIpStrings;
    }

    /**
     * Uses the external storage root or the internal data directory; StatFs then reads the file
     * system that holds that path.
     */
    private static StatFs getStatFs(boolean isExternal) {
        String dir;
        if (isExternal) {
            dir = Environment.getExternalStorageDirectory().getAbsolutePath();
        } else {
            dir = Environment.getDataDirectory().getPath();
        }
        return new StatFs(dir);
    }

    /**
     * Maps each .so file name to its MD5 hex string. It scans nativeLibraryDir first, then dataDir
     * recursively, and a name already hashed from nativeLibraryDir is not hashed again. Files
     * whose hash fails are left out. Keys are bare file names, so only one hash is kept per name.
     */
    static Map<String, String> getNativeLibraryHashes(Context context) {
        Map<String, String> nativeMemoryInfo = new HashMap<>();
        final String nativeLibraryDir = context.getApplicationInfo().nativeLibraryDir;
        final String dataDir = context.getApplicationInfo().dataDir;
        File nativeLibraryFolder = new File(nativeLibraryDir);
        final List<File> dataDirNativeLibraries = listSharedLibraries(new File(dataDir));
        final List<File> nativeLibraries = listSharedLibraries(nativeLibraryFolder);

        String hashMd5;
        for (File file : nativeLibraries) {
            hashMd5 = computeMd5(file);
            if (!TextUtils.isEmpty(hashMd5)) {
                nativeMemoryInfo.put(file.getName(), hashMd5);
            }
        }
        for (File file2 : dataDirNativeLibraries) {
            if (!nativeMemoryInfo.containsKey(file2.getName())) {
                hashMd5 = computeMd5(file2);
                if (!TextUtils.isEmpty(hashMd5)) {
                    nativeMemoryInfo.put(file2.getName(), hashMd5);
                }
            }
        }
        return nativeMemoryInfo;
    }

    /**
     * Reads the whole file with one readFully into an array sized by available(). The finally
     * block deletes the file whether or not reading worked. A missing file or a read failure gives
     * an empty array.
     */
    static byte[] readAndDeleteDumpFile(String dumpFilePath) {
        File dumpFileObj = new File(dumpFilePath);
        if (dumpFileObj.exists() == false) {
            return new byte[0];
        }

        try {
            DataInputStream inputData = new DataInputStream(new FileInputStream(dumpFileObj));
            byte[] fileAsBytes = new byte[inputData.available()];
            inputData.readFully(fileAsBytes);
            inputData.close();
            return fileAsBytes;
        } catch (IOException e) {
            CrashLogger.error("Error to write dumpData. Error message : " + e.getMessage());
        } finally {
            dumpFileObj.delete();
        }
        return new byte[0];
    }

    /**
     * Compresses the string's bytes in the platform default charset. The gzip stream must be
     * closed before toByteArray, because close writes the remaining deflate data and the trailer.
     * IOException gives an empty array.
     */
    static byte[] gzipString(String data) {
        try {
            ByteArrayOutputStream byteOutputStream = new ByteArrayOutputStream(data.length());
            GZIPOutputStream gzipOutputStream = new GZIPOutputStream(byteOutputStream);
            gzipOutputStream.write(data.getBytes());
            gzipOutputStream.close();
            byte[] gzipBytes = byteOutputStream.toByteArray();
            byteOutputStream.close();
            return gzipBytes;
        } catch (IOException e) {
            return new byte[0];
        }
    }

    /**
     * Reads a version string by reflection on a named configuration class. If the class or method
     * is missing, or the call fails with any of the four caught exceptions, the result stays the
     * empty string.
     */
    static String getSdkVersion() {
        String sdkVersion = "";
        try {
            Class<?> configClass = Class.forName("com.zalvovan.Configuration");
            Method getSdkVersionMethod = configClass.getDeclaredMethod("getSDKVersion");
            if (getSdkVersionMethod != null) {
                getSdkVersionMethod.setAccessible(true);
                sdkVersion = (String) getSdkVersionMethod.invoke(configClass);
            }
        } catch (ClassNotFoundException e) {
        } catch (NoSuchMethodException e) {
        } catch (IllegalAccessException e) {
        } catch (InvocationTargetException ex) {
        }
        return sdkVersion;
    }

    /**
     * Builds a one-line reason plus an optional cause line from a stack-trace text. Example:
     * "java.lang.Error: FATAL EXCEPTION main\nCaused by: java.lang.NullPointerException\n\tat
     * A.b(A.java:1)\n" gives "java.lang.NullPointerException:\nat A.b(A.java:1)".
     */
    static String extractCrashReason(String data) {
        // Initial error message
        String message = "Unknown Exception";

        // "\n" is for finding end of line
        int indexOfEndOfLine = data.indexOf('\n');
        if (indexOfEndOfLine != -1) {
            String commonMessage = data.substring(0, indexOfEndOfLine);

            // For a wrapped FATAL EXCEPTION, the reason is the rest of the Caused by line. The
            // index then moves to that line's end so the following line becomes the cause. With no
            // Caused by, the first line is kept.
            if (commonMessage.startsWith("java.lang.Error: FATAL EXCEPTION")) {
                // Use the line after "Caused by: " as the message
                indexOfEndOfLine = data.indexOf("Caused by: ");
                if (indexOfEndOfLine != -1) {
                    // 11 is the length of "Caused by: " including its trailing space, so the index
                    // lands on the first character of the cause text.
                    indexOfEndOfLine += 11;
                    String causedByMessage = data.substring(indexOfEndOfLine);
                    int endIdx = causedByMessage.indexOf('\n');
                    if (endIdx != -1) {
                        message = causedByMessage.substring(0, endIdx);
                        indexOfEndOfLine += endIdx;
                    }
                } else {
                    message = commonMessage;
                }
                commonMessage = message;
            } else if (commonMessage.startsWith("Native Crash Reason :")) {
                // Native crash reasons consist of a single line
                indexOfEndOfLine = -1;
            }

            // The line following the message line is appended as the cause
            String causeMessage = "";
            // For any other first line, the index still points at its newline, so the second line
            // becomes the cause. A cause with no newline after it is dropped.
            if (indexOfEndOfLine != -1) {
                int startIdx = indexOfEndOfLine + 1;
                int endIdx = data.substring(startIdx).indexOf('\n');
                if (endIdx != -1) {
                    causeMessage = data.substring(startIdx, startIdx + endIdx).trim();
                }
            }

            message = commonMessage.trim();
            if (causeMessage.length() > 0) {
                message += ":\n" + causeMessage;
            }
        }

        // Messages over 256 characters are cut to their first 255.
        if (message.length() > 256) {
            message = message.substring(0, 255);
        }
        return message;
    }

    /**
     * Registering a null receiver for the sticky battery intent just returns the last broadcast.
     * Level over scale times 100 gives a percentage, e.g. 50 of 100 gives 50. Returns 50 when
     * either extra is missing. With no intent, both stay 0, and 0f/0 is NaN, which the int cast
     * turns into 0.
     */
    static int getBatteryLevel(Context context) {
        final IntentFilter filter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        final Intent batteryStatus = context.registerReceiver(null, filter);

        int level = 0;
        int scale = 0;
        try {
            level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
            scale = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
        } catch (NullPointerException e) {
            CrashLogger.error("NullPointerException was occurred. Error Message : " + e.getMessage());
        }

        if (level == -1 || scale == -1) {
           return 50;
        }
        return (int) (((float) level / scale) * 100.0f);
    }

    /**
     * Null or empty input gives the empty string. Base64.DEFAULT inserts line breaks into long
     * output.
     */
    static String encodeBase64(byte[] data) {
        if (data == null || data.length == 0) {
            return "";
        }
        return Base64.encodeToString(data, Base64.DEFAULT);
    }

    /**
     * Walks the tree depth-first and collects files whose names end in .so. Folders that cannot be
     * listed, or are empty, add nothing.
     */
    private static List<File> listSharedLibraries(File file) {
        List<File> libHash = new ArrayList<>();
        File[] codFilesArr = file.listFiles();
        if (codFilesArr == null || codFilesArr.length == 0) {
            return libHash;
        }

        for (File child : codFilesArr) {
            if (child.isDirectory()) {
                libHash.addAll(listSharedLibraries(child));
            } else if (child.getName().endsWith(".so")) {
                libHash.add(child);
            }
        }
        return libHash;
    }

    /**
     * Same gzip steps as gzipString but on raw bytes. The output buffer only starts at the input
     * size and grows as needed.
     */
    static byte[] gzipBytes(byte[] data) {
        try {
            ByteArrayOutputStream byteOutputStream = new ByteArrayOutputStream(data.length);
            GZIPOutputStream gzipOutputStream = new GZIPOutputStream(byteOutputStream);
            gzipOutputStream.write(data);
            gzipOutputStream.close();
            byte[] gzipBytes = byteOutputStream.toByteArray();
            byteOutputStream.close();
            return gzipBytes;
        } catch (IOException e) {
            return new byte[0];
        }
    }

    /**
     * Streams the file through MD5 in 8192-byte chunks. Returns the empty string when MD5 is
     * unavailable, the file cannot be opened or a read fails.
     */
    static String computeMd5(File md5File) {
        MessageDigest digest;
        InputStream inputStream;

        try {
            digest = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            return "";
        }

        try {
            inputStream = new FileInputStream(md5File);
        } catch (FileNotFoundException e) {
            return "";
        }

        byte[] buffer = new byte[8192];
        try {
            while (true) {
                int read = inputStream.read(buffer);
                // read returns -1 at end of stream; any count that is not positive ends the loop
                // and produces the digest.
                if (read > 0) {
                    digest.update(buffer, 0, read);
                } else {
                    byte[] md5Bytes = digest.digest();
                    // BigInteger drops leading zero bytes, so the hex is left-padded with spaces
                    // to 32 and the spaces become zeros. Example: a digest starting 0x0a yields a
                    // hash starting 0a rather than a.
                    String format = String.format("%32s", new Object[]{new BigInteger(1, md5Bytes).toString(16)});
                    return format.replace(' ', '0');
                }
            }
        } catch (IOException e2) {
            return "";
        } finally {
            try {
                inputStream.close();
            } catch (IOException closeException) {
                CrashLogger.error("Failed to close inputstream. Exception message : " + closeException.getMessage());
            }
        }
    }

    /**
     * Runs logcat with timestamped output limited to the most recent maxLine lines and returns
     * them joined with newlines. Stderr is merged, so logcat errors appear in the text. maxLine
     * below 1 returns an empty string at once.
     */
    static String readLogcat(int maxLine) {
        final String startCmd = "logcat";

        if (maxLine < 1) {
            return "";
        }

        InputStream inputStream;
        BufferedReader reader;
        String inputLine;
        final StringBuilder stringBuilder = new StringBuilder();
        try {
            Process process = new ProcessBuilder(startCmd, "-v", "time", "-t", String.valueOf(maxLine))
                                    .redirectErrorStream(true)
                                    .start();
            inputStream = process.getInputStream();
            // The reader's buffer is sized to the storage block size from getBlockSize.
            reader = new BufferedReader(new InputStreamReader(inputStream), getBlockSize());
            while (true) {
                inputLine = reader.readLine();
                if (inputLine == null) {
                    break;
                } else {
                    stringBuilder.append(inputLine + "\n");
                }
            }
        } catch (IOException e) {
            CrashLogger.error("IO exception occurred. Exception message : " + e.getMessage());
        }

        return stringBuilder.toString();
    }

}
