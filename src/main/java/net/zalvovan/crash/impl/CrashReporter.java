/*
 * Builds crash and log payloads, each serialized either as a FlatBuffers buffer through
 * FlatbuffersUtils or as JSON bytes, with toBytes choosing by the object's useBinary flag.
 * Device-wide values (model, product, brand, OS release, CPU ABI, locale, root flag, time zone)
 * are read once in the static initializer and shared by all nested types. A CrashReport is either
 * built from a Context and CrashReportCore and then filled by setCrashInfo, or rebuilt from the
 * JSON its toStoredJson writes, at which point the native dump file named in that JSON is read and
 * removed. DataPacket likewise stores only its header through toStoredJson and its String
 * constructor, and log entries are attached with setLogs before sending.
 */
package net.zalvovan.crash.impl;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.text.TextUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds no instance state itself; the nested types read the static device fields below directly,
 * so those values are the same for every report produced during one process lifetime.
 */
class CrashReporter {
    private static final String deviceModel;
    private static final String product;
    private static final String brand;
    private static final String osVersion;
    private static final String cpuType;
    private static final String locale;
    /**
     * Set to 1 when DeviceUtils.isRooted() is true at class load, otherwise 0, and sent unchanged
     * in both the binary and the JSON crash report.
     */
    private static final int pirated;
    private static final String timeZone;

    /**
     * Small identifying record for one crash, built either from explicit values or parsed back
     * from the JSON that toJson produces.
     */
    static class CrashMeta {
        private String os = "android";
        private String gameCd;
        private String version;
        private String sdkVersion = "v1.3.3p4";
        private int type;
        private long crashDatetime;
        private String sessionKey;
        private boolean useBinary;

        /**
         * A CrashMeta parsed from empty or malformed text keeps null strings and zero numbers, so
         * it fails here on the null gameCd; one parsed from JSON missing keys fails on the "" or
         * -1 defaults. sdkVersion and os are not checked.
         */
        boolean isValid() {
            return !TextUtils.isEmpty(this.gameCd) && !TextUtils.isEmpty(this.version) && !TextUtils.isEmpty(this.sessionKey) && this.type != -1 && this.crashDatetime != -1;
        }

        public byte[] toBinary() {
            // useBinary is not part of the payload; only these seven values are serialized.
            return FlatbuffersUtils.serializeCrashMeta(this.os, this.gameCd, this.version, this.sdkVersion, this.type, this.crashDatetime, this.sessionKey);
        }

        /**
         * type and crashDatetime are written as strings, for example type 2 becomes "2";
         * org.json's optInt and optLong coerce numeric strings, so this output parses back through
         * the String constructor.
         */
        public byte[] toJson() {
            JSONObject jsonData = new JSONObject();
            try {
                jsonData.put("os", this.os);
                jsonData.put("gameCd", this.gameCd);
                jsonData.put("version", this.version);
                jsonData.put("SDKVer", this.sdkVersion);
                jsonData.put("type", String.valueOf(this.type));
                jsonData.put("crashDatetime", String.valueOf(this.crashDatetime));
                jsonData.put("sessionKey", this.sessionKey);
                // getBytes uses the platform default charset, and the String constructor side
                // relies on the same decoding.
                return jsonData.toString().getBytes();
            } catch (JSONException e) {
                // A failed put yields an empty array instead of an exception, so callers must
                // treat zero bytes as nothing to send.
                return new byte[0];
            }
        }

        /**
         * An instance made by the String constructor never sets useBinary, so it always takes the
         * JSON branch.
         */
        public byte[] toBytes() {
            if (this.useBinary) {
                return toBinary();
            }
            return toJson();
        }

        public String getGameCd() {
            return this.gameCd;
        }

        public String getVersion() {
            return this.version;
        }

        public int getType() {
            return this.type;
        }

        public long getCrashDatetime() {
            return this.crashDatetime;
        }

        public String getSessionKey() {
            return this.sessionKey;
        }

        /**
         * new JSONObject is the only call here that throws; on malformed text every field keeps
         * its default (null strings, zero numbers). Missing keys fall back to "" or -1, and a
         * missing SDKVer replaces the default version string with "".
         */
        CrashMeta(String data) {
            if (!TextUtils.isEmpty(data)) {
                try {
                    JSONObject jsonData = new JSONObject(data);
                    this.gameCd = jsonData.optString("gameCd", "");
                    this.version = jsonData.optString("version", "");
                    this.sdkVersion = jsonData.optString("SDKVer", "");
                    this.type = jsonData.optInt("type", -1);
                    this.crashDatetime = jsonData.optLong("crashDatetime", -1);
                    this.sessionKey = jsonData.optString("sessionKey", "");
                } catch (JSONException e) {
                }
            }
        }

        /**
         * sdkVersion and os keep their field defaults; sendBinary decides the format toBytes will
         * use.
         */
        CrashMeta(String gameCd, String version, int type, long crashDatetime, String sessionKey, boolean sendBinary) {
            this.gameCd = gameCd;
            this.version = version;
            this.type = type;
            this.crashDatetime = crashDatetime;
            this.sessionKey = sessionKey;
            this.useBinary = sendBinary;
        }
    }

    /**
     * Full crash payload; every field has an empty or -1 value until filled, so any serializer can
     * run on a partly filled report.
     */
    static class CrashReport {
        /**
         * Read by toBytes and used during construction to decide whether per-library FlatBuffers
         * entries are built.
         */
        boolean useBinary;
        /**
         * Filled only by the stored-JSON constructor in binary mode; otherwise an empty array.
         */
        private byte ndkDumpBytes[];
        /**
         * Starts as the current OS release but is replaced by the stored userInfo.os when a report
         * is rebuilt, so a saved report keeps the release it was written under.
         */
        private String deviceOs = CrashReporter.osVersion;
        private String packageName;
        private String versionCode;
        private String version;
        private String userKey;
        private String deviceId;
        private String sdkVersion = "v1.3.3p4";
        private String gameCd;
        private String unityVersion;
        private String unrealVersion;
        private String geo;
        private String city;
        /**
         * JSON objects of name and hash, one per native library, used by toJson and toStoredJson.
         */
        private JSONArray soFileInfo;
        /**
         * FlatBuffers encoding of the same libraries, used only by toBinary; it may hold fewer
         * entries than soFileInfo because unverified buffers are dropped.
         */
        private ArrayList<byte []> soFiles;
        private long crashDatetime;
        private int tag;
        private int type;
        private String exceptionName;
        private String exceptionDetail;
        /**
         * Base64 text of the dump, filled only by the stored-JSON constructor in JSON mode and
         * sent by toJson.
         */
        private String ndkDump;
        private ArrayList<byte []> breadcrumbs;
        private long memfree;
        private long memtotal;
        private long memFreeVm;
        private long memMaxVm;
        private long disktotal;
        private long diskfree;
        private long sdtotal;
        private long sdfree;
        private long nativeHeapTotalSize;
        private long nativeHeapAllocatedSize;
        private long nativeHeapFreeSize;
        private String carrier;
        private int battery;
        private int orientation;
        /**
         * Path written into stored JSON so that the rebuilding constructor can load and remove the
         * dump later.
         */
        private String ndkDumpPath;
        private String lastLogcat;
        private String platformVersion;
        private String platformErrorLocation;
        private String platformErrorApiName;
        private int platformErrorCode;
        private String sessionKey;

        /**
         * Fresh-crash path: gathers app and core identity now; crash details come afterwards from
         * setCrashInfo, which returns this for chaining.
         */
        CrashReport(Context context, CrashReportCore crashReportCore, boolean useBinary) {
            // Every field is reset to "" or -1 first, so a report that is never passed to
            // setCrashInfo still serializes with these placeholder values.
            this.version = "";
            this.versionCode = "";
            this.packageName = "";
            this.userKey = "";
            this.deviceId = "";
            this.gameCd = "";
            this.unityVersion = "";
            this.unrealVersion = "";
            this.geo = "";
            this.city = "";
            this.soFiles = new ArrayList();
            this.soFileInfo = new JSONArray();
            this.crashDatetime = -1;
            this.tag = -1;
            this.type = -1;
            this.exceptionName = "";
            this.exceptionDetail = "";
            this.ndkDump = "";
            this.ndkDumpBytes = new byte[0];
            this.breadcrumbs = new ArrayList(0);
            this.memfree = -1;
            this.memtotal = -1;
            this.memFreeVm = -1;
            this.memMaxVm = -1;
            this.disktotal = -1;
            this.diskfree = -1;
            this.sdtotal = -1;
            this.sdfree = -1;
            this.nativeHeapTotalSize = -1;
            this.nativeHeapAllocatedSize = -1;
            this.nativeHeapFreeSize = -1;
            this.carrier = "";
            this.battery = -1;
            this.orientation = -1;
            this.ndkDumpPath = "";
            this.lastLogcat = "";
            this.platformVersion = "";
            this.platformErrorLocation = "";
            this.platformErrorApiName = "";
            this.platformErrorCode = -1;
            this.sessionKey = "";
            // version falls back to "not set" when either the package info or its versionName is
            // missing, while versionCode falls back to "" only when packageInfo itself is null.
            PackageInfo packageInfo = DeviceUtils.getPackageInfo(context);
            String tempVersion = "not set";
            if ((packageInfo != null) && (packageInfo.versionName != null)) {
                tempVersion = packageInfo.versionName;
            }
            this.version = tempVersion;
            String tempVersionCode = "";
            if (packageInfo != null) {
                tempVersionCode = String.valueOf(packageInfo.versionCode);
            }
            this.versionCode = tempVersionCode;
            this.packageName = context.getPackageName();
            this.deviceId = crashReportCore.getDeviceId();
            this.geo = crashReportCore.getCountryCode();
            this.city = crashReportCore.getCityCode();
            // Each library always gets a JSON entry; in binary mode it also gets a FlatBuffers
            // entry, but only when verifyBuffer accepts the serialized bytes.
            for (Map.Entry<String, String> entry : DeviceUtils.getNativeLibraryHashes(context.getApplicationContext()).entrySet()) {
                String name = entry.getKey();
                String hash = entry.getValue();
                if (useBinary) {
                    byte[] serializedSoData = FlatbuffersUtils.serializeSoFile(hash, name);
                    if (FlatbuffersUtils.verifyBuffer(FlatbuffersUtils.BufferType.BINARY_FILE, serializedSoData)) {
                        this.soFiles.add(serializedSoData);
                    }
                }
                JSONObject jsonSoData = new JSONObject();
                try {
                    jsonSoData.put("name", name);
                    jsonSoData.put("hash", hash);
                } catch (JSONException e)  {
                }
                this.soFileInfo.put(jsonSoData);
            }
            this.userKey = crashReportCore.getUserId();
            this.gameCd = crashReportCore.getAppKey();
            this.unityVersion = crashReportCore.getUnityVersion();
            this.unrealVersion = crashReportCore.getUnrealVersion();
            this.sessionKey = crashReportCore.getChecksum();
            // Stored last; the loop above reads the parameter directly.
            this.useBinary = useBinary;
        }

        /**
         * Rebuild path for bytes produced by toStoredJson; breadcrumbs come in separately because
         * toStoredJson does not write them. Every key except ndkDumpPath is read with a throwing
         * getter, so any missing key aborts construction with JSONException.
         */
        CrashReport(byte[] crashReportData, ArrayList<byte []> breadcrumbs, boolean useBinary) throws JSONException {
            this.version = "";
            this.versionCode = "";
            this.packageName = "";
            this.userKey = "";
            this.deviceId = "";
            this.gameCd = "";
            this.unityVersion = "";
            this.unrealVersion = "";
            this.geo = "";
            this.city = "";
            this.soFiles = new ArrayList();
            this.soFileInfo = new JSONArray();
            this.crashDatetime = -1;
            this.tag = -1;
            this.type = -1;
            this.exceptionName = "";
            this.exceptionDetail = "";
            this.ndkDump = "";
            this.ndkDumpBytes = new byte[0];
            this.breadcrumbs = new ArrayList(0);
            this.memfree = -1;
            this.memtotal = -1;
            this.memFreeVm = -1;
            this.memMaxVm = -1;
            this.disktotal = -1;
            this.diskfree = -1;
            this.sdtotal = -1;
            this.sdfree = -1;
            this.nativeHeapTotalSize = -1;
            this.nativeHeapAllocatedSize = -1;
            this.nativeHeapFreeSize = -1;
            this.carrier = "";
            this.battery = -1;
            this.orientation = -1;
            this.ndkDumpPath = "";
            this.lastLogcat = "";
            this.platformVersion = "";
            this.platformErrorLocation = "";
            this.platformErrorApiName = "";
            this.platformErrorCode = -1;
            this.sessionKey = "";
            this.useBinary = useBinary;
            // The bytes are decoded with the platform default charset, matching the getBytes call
            // in toStoredJson.
            JSONObject jsonData = new JSONObject(new String(crashReportData));
            this.version = jsonData.getString("version");
            this.versionCode = jsonData.getString("versionCode");
            this.packageName = jsonData.getString("packageName");
            this.userKey = jsonData.getString("userKey");
            this.deviceId = jsonData.getString("deviceId");
            this.gameCd = jsonData.getString("gameCd");
            this.unityVersion = jsonData.getString("unityVersion");
            this.unrealVersion = jsonData.getString("unrealVersion");
            this.sdkVersion = jsonData.getString("SDKVer");
            JSONObject jsonUserInfo = jsonData.getJSONObject("userInfo");
            this.geo = jsonUserInfo.getString("geo");
            this.city = jsonUserInfo.getString("city");
            this.deviceOs = jsonUserInfo.getString("os");
            JSONArray jsonSoData = jsonData.getJSONArray("soFileInfo");
            ArrayList<byte []> soFiles = new ArrayList();
            // Binary library entries are rebuilt from the stored name and hash pairs, with the
            // same verifyBuffer filter as the Context constructor; soFileInfo keeps the whole
            // stored array.
            for (int i = 0; i < jsonSoData.length(); i++) {
                JSONObject soData = jsonSoData.getJSONObject(i);
                String name = soData.getString("name");
                String hash = soData.getString("hash");
                if (useBinary) {
                    byte[] serializedSoData = FlatbuffersUtils.serializeSoFile(hash, name);
                    if (FlatbuffersUtils.verifyBuffer(FlatbuffersUtils.BufferType.BINARY_FILE, serializedSoData)) {
                        soFiles.add(serializedSoData);
                    }
                }
            }
            this.soFiles = soFiles;
            this.soFileInfo = jsonSoData;
            // toStoredJson writes these values as JSON numbers, so the numeric getters read them
            // directly.
            this.crashDatetime = jsonData.getLong("crashDatetime");
            this.tag = jsonData.getInt("tag");
            this.type = jsonData.getInt("type");
            this.exceptionName = jsonData.getString("exceptionName");
            this.exceptionDetail = jsonData.getString("exceptionDetail");
            this.memfree = jsonData.getLong("memfree");
            this.memtotal = jsonData.getLong("memtotal");
            this.memFreeVm = jsonData.getLong("memFreeVm");
            this.memMaxVm = jsonData.getLong("memMaxVm");
            this.disktotal = jsonData.getLong("disktotal");
            this.diskfree = jsonData.getLong("diskfree");
            this.sdtotal = jsonData.getLong("sdtotal");
            this.sdfree = jsonData.getLong("sdfree");
            this.nativeHeapTotalSize = jsonData.getLong("nativeHeapTotalSize");
            this.nativeHeapAllocatedSize = jsonData.getLong("nativeHeapAllocatedSize");
            this.nativeHeapFreeSize = jsonData.getLong("nativeHeapFreeSize");
            this.carrier = jsonData.getString("carrier");
            this.battery = jsonData.getInt("battery");
            this.orientation = jsonData.getInt("orientation");
            this.lastLogcat = jsonData.getString("lastLogcat");
            this.platformVersion = jsonData.getString("platformVersion");
            this.platformErrorLocation = jsonData.getString("platformErrorLocation");
            this.platformErrorApiName = jsonData.getString("platformErrorApiName");
            this.platformErrorCode = jsonData.getInt("platformErrorCode");
            this.sessionKey = jsonData.getString("sessionKey");
            // optString yields "" when the key is absent, so a report stored without a dump path
            // skips the dump step entirely.
            this.ndkDumpPath = jsonData.optString("ndkDumpPath");
            if (!TextUtils.isEmpty(this.ndkDumpPath)) {
                // Binary reports carry the raw dump, JSON reports an encoded copy
                byte[] data = DeviceUtils.readAndDeleteDumpFile(this.ndkDumpPath);
                if (useBinary) {
                    this.ndkDumpBytes = data;
                } else {
                    // JSON payloads cannot carry raw bytes, hence the Base64 text; toJson sends it
                    // under ndkDump.
                    this.ndkDump = DeviceUtils.encodeBase64(data);
                }
                // Deletes the path again after readAndDeleteDumpFile; a SecurityException is
                // ignored so that a denied delete does not stop the report from being built.
                try {
                    new File(this.ndkDumpPath).delete();
                } catch (SecurityException e) {
                }
            }
            // Replaces the empty list assigned above with the caller's list as is.
            this.breadcrumbs = breadcrumbs;
        }

        /**
         * Fills the crash-specific values; null strings become "" but dumpFilePath and breadcrumbs
         * are stored as passed. The dump file is not read here: its path only goes into
         * toStoredJson output, and the file is read when the report is rebuilt from that JSON.
         */
        CrashReport setCrashInfo(long crashDatetime, int tag, int type, String exceptionName, String exceptionDetail, String dumpFilePath, ArrayList<byte []> breadcrumbs, long memFree, long memTotal, long freeVmMem, long maxVmMem, long diskTotalSize, long diskAvailableSize, long sdTotalSize, long sdAvailableSize, long nativeHeapTotalSize, long nativeHeapAllocatedSize, long nativeHeapFreeSize, String carrier, int battery, int orientation, String lastLogcat, String platformVersion, String platformErrorLocation, String platformErrorApiName, int platformErrorCode) {
            this.crashDatetime = crashDatetime;
            this.tag = tag;
            this.type = type;
            this.exceptionName = exceptionName == null ? "" : exceptionName;
            this.exceptionDetail = exceptionDetail == null ? "" : exceptionDetail;
            this.ndkDumpPath = dumpFilePath;
            this.breadcrumbs = breadcrumbs;
            this.memfree = memFree;
            this.memtotal = memTotal;
            this.memFreeVm = freeVmMem;
            this.memMaxVm = maxVmMem;
            this.disktotal = diskTotalSize;
            this.diskfree = diskAvailableSize;
            this.sdtotal = sdTotalSize;
            this.sdfree = sdAvailableSize;
            this.nativeHeapTotalSize = nativeHeapTotalSize;
            this.nativeHeapAllocatedSize = nativeHeapAllocatedSize;
            this.nativeHeapFreeSize = nativeHeapFreeSize;
            this.carrier = carrier == null ? "" : carrier;
            this.battery = battery;
            this.orientation = orientation;
            this.lastLogcat = lastLogcat == null ? "" : lastLogcat;
            this.platformVersion = platformVersion == null ? "" : platformVersion;
            this.platformErrorLocation = platformErrorLocation == null ? "" : platformErrorLocation;
            this.platformErrorApiName = platformErrorApiName == null ? "" : platformErrorApiName;
            this.platformErrorCode = platformErrorCode;
            return this;
        }

        public byte[] toBinary() {
            // The array is positional, so reordering, adding or removing an element shifts which
            // value lands in each slot of serializeCrashReport. Primitive fields are autoboxed,
            // the fourth slot is the literal "android", and the static device fields come from
            // class load rather than from the report.
            return FlatbuffersUtils.serializeCrashReport(new Object[]{
                    deviceModel,
                    product,
                    brand,
                    "android",
                    deviceOs,
                    cpuType,
                    sdkVersion,
                    locale,
                    pirated,
                    timeZone,
                    version,
                    versionCode,
                    packageName,
                    userKey,
                    deviceId,
                    gameCd,
                    unityVersion,
                    unrealVersion,
                    geo,
                    city,
                    soFiles,
                    crashDatetime,
                    tag,
                    type,
                    exceptionName,
                    exceptionDetail,
                    ndkDumpBytes,
                    breadcrumbs,
                    memfree,
                    memtotal,
                    memFreeVm,
                    memMaxVm,
                    disktotal,
                    diskfree,
                    sdtotal,
                    sdfree,
                    nativeHeapTotalSize,
                    nativeHeapAllocatedSize,
                    nativeHeapFreeSize,
                    carrier,
                    battery,
                    orientation,
                    lastLogcat,
                    platformVersion,
                    platformErrorLocation,
                    platformErrorApiName,
                    platformErrorCode,
                    sessionKey
            });
        }

        /**
         * Numeric values are written as strings through String.valueOf (battery 57 becomes "57"),
         * except platformErrorCode, which is put as a number. deviceOs carries the literal
         * "android", while the OS release goes into userInfo.os.
         */
        public byte[] toJson() {
            JSONObject jsonData = new JSONObject();
            try {
                jsonData.put("packageName", packageName);
                jsonData.put("tag", String.valueOf(tag));
                jsonData.put("locale", locale);
                jsonData.put("crashDatetime", String.valueOf(crashDatetime));
                jsonData.put("sdtotal", String.valueOf(sdtotal));
                jsonData.put("versionCode", versionCode);
                jsonData.put("timeZone", timeZone);
                jsonData.put("type", String.valueOf(type));
                jsonData.put("exceptionDetail", exceptionDetail);
                JSONArray jsonBreadcrumbs = new JSONArray();
                // Every breadcrumb must hold the text of a JSON object; one that does not parse
                // throws JSONException, which the catch below turns into an empty result for the
                // whole report.
                for (byte[] crumb : breadcrumbs) {
                    jsonBreadcrumbs.put(new JSONObject(new String(crumb)));
                }
                jsonData.put("breadcrumbs", jsonBreadcrumbs);
                jsonData.put("version", version);
                jsonData.put("exceptionName", exceptionName);
                jsonData.put("pirated", String.valueOf(pirated));
                jsonData.put("userKey", userKey);
                jsonData.put("deviceId", deviceId);
                jsonData.put("battery", String.valueOf(battery));
                jsonData.put("deviceOs", "android");
                jsonData.put("carrier", carrier);
                jsonData.put("brand", brand);
                JSONObject userInfo = new JSONObject();
                userInfo.put("device", deviceModel);
                userInfo.put("os", deviceOs);
                userInfo.put("city", city);
                userInfo.put("geo", geo);
                jsonData.put("userInfo", userInfo);
                jsonData.put("diskfree", String.valueOf(diskfree));
                jsonData.put("orientation", String.valueOf(orientation));
                jsonData.put("sdfree", String.valueOf(sdfree));
                jsonData.put("memtotal", String.valueOf(memtotal));
                jsonData.put("memFreeVm", String.valueOf(memFreeVm));
                jsonData.put("SDKVer", sdkVersion);
                jsonData.put("product", product);
                jsonData.put("unityVersion", unityVersion);
                jsonData.put("unrealVersion", unrealVersion);
                jsonData.put("gameCd", gameCd);
                jsonData.put("disktotal", String.valueOf(disktotal));
                jsonData.put("memMaxVm", String.valueOf(memMaxVm));
                // Stays "" unless this report was rebuilt in JSON mode from stored data that named
                // a dump file.
                jsonData.put("ndkDump", ndkDump);
                jsonData.put("soFileInfo", soFileInfo);
                jsonData.put("memfree", String.valueOf(memfree));
                jsonData.put("cpuType", cpuType);
                jsonData.put("lastLogcat", lastLogcat);
                jsonData.put("nativeHeapTotalSize", String.valueOf(nativeHeapTotalSize));
                jsonData.put("nativeHeapAllocatedSize", String.valueOf(nativeHeapAllocatedSize));
                jsonData.put("nativeHeapFreeSize", String.valueOf(nativeHeapFreeSize));
                jsonData.put("platformVersion", platformVersion);
                jsonData.put("platformErrorCode", platformErrorCode);
                jsonData.put("platformErrorLocation", platformErrorLocation);
                jsonData.put("platformErrorApiName", platformErrorApiName);
                jsonData.put("sessionKey", sessionKey);
            } catch (JSONException e) {
                // Any put or breadcrumb failure discards the whole report as zero bytes.
                return new byte[0];
            }
            return jsonData.toString().getBytes();
        }

        /**
         * Writes the shape the byte[] constructor reads back, with numbers as JSON numbers rather
         * than strings. Breadcrumbs, dump contents and the class-level locale, brand, CPU and
         * time-zone values are left out, so on rebuild they come from the caller or from the
         * process doing the rebuilding.
         */
        public byte[] toStoredJson() {
            try {
                JSONObject jsonData = new JSONObject();
                jsonData.put("version", version);
                jsonData.put("versionCode", versionCode);
                jsonData.put("packageName", packageName);
                jsonData.put("userKey", userKey);
                jsonData.put("deviceId", deviceId);
                jsonData.put("gameCd", gameCd);
                jsonData.put("unityVersion", unityVersion);
                jsonData.put("unrealVersion", unrealVersion);
                JSONObject userInfo = new JSONObject();
                userInfo.put("device", deviceModel);
                // userInfo.os is taken from the current release, which the rebuilding constructor
                // then loads into deviceOs.
                userInfo.put("os", osVersion);
                userInfo.put("city", city);
                userInfo.put("geo", geo);
                jsonData.put("userInfo", userInfo);
                jsonData.put("soFileInfo", soFileInfo);
                jsonData.put("crashDatetime", crashDatetime);
                jsonData.put("tag", tag);
                jsonData.put("type", type);
                jsonData.put("exceptionName", exceptionName);
                jsonData.put("exceptionDetail", exceptionDetail);
                jsonData.put("memfree", memfree);
                jsonData.put("memtotal", memtotal);
                jsonData.put("memFreeVm", memFreeVm);
                jsonData.put("memMaxVm", memMaxVm);
                jsonData.put("disktotal", disktotal);
                jsonData.put("diskfree", diskfree);
                jsonData.put("sdtotal", sdtotal);
                jsonData.put("sdfree", sdfree);
                jsonData.put("nativeHeapTotalSize", nativeHeapTotalSize);
                jsonData.put("nativeHeapAllocatedSize", nativeHeapAllocatedSize);
                jsonData.put("nativeHeapFreeSize", nativeHeapFreeSize);
                jsonData.put("carrier", carrier);
                jsonData.put("battery", battery);
                jsonData.put("orientation", orientation);
                jsonData.put("lastLogcat", lastLogcat);
                jsonData.put("platformVersion", platformVersion);
                jsonData.put("platformErrorLocation", platformErrorLocation);
                jsonData.put("platformErrorApiName", platformErrorApiName);
                jsonData.put("platformErrorCode", platformErrorCode);
                jsonData.put("sessionKey", sessionKey);
                // Carrying the path lets the rebuilding constructor find and remove the dump file.
                jsonData.put("ndkDumpPath", ndkDumpPath);
                jsonData.put("SDKVer", "v1.3.3p4");
                return jsonData.toString().getBytes();
            } catch (JSONException e) {
                return new byte[0];
            }
        }

        /**
         * Format is fixed by the useBinary given at construction.
         */
        public byte[] toBytes() {
            if (this.useBinary) {
                return toBinary();
            }
            return toJson();
        }

        /**
         * Lets the caller replace the user key after construction, for example before sending a
         * rebuilt report.
         */
        void setUserKey(String userKey) {
            this.userKey = userKey;
        }
    }

    /**
     * One console or network log entry; the constructor turns null strings into "" so both
     * serializers always receive non-null text.
     */
    static class NetworkLog {
        private String gameCd = "";
        private String userId = "";
        private String deviceId = "";
        private String consoleLogType = "";
        private int consoleLogLevel = -1;
        private String consoleLogMsg = "";
        private int consoleLogCount = -1;
        private long startTime = -1;
        private long endTime = -1;
        private String subType = "";
        private long requestSize = -1;
        private String message = "";
        private String stackTrace = "";
        private boolean useBinary;

        NetworkLog(String gameCd, String userId, String deviceId, String consoleLogType, int consoleLogLevel, String consoleLogMsg, int consoleLogCount, long startTime, long endTime, String subType, long requestSize, String message, String stackTrace, boolean useBinary) {
            this.gameCd = gameCd == null ? "" : gameCd;
            this.userId = userId == null ? "" : userId;
            this.deviceId = deviceId == null ? "" : deviceId;
            this.consoleLogType = consoleLogType == null ? "" : consoleLogType;
            this.consoleLogLevel = consoleLogLevel;
            this.consoleLogMsg = consoleLogMsg == null ? "" : consoleLogMsg;
            this.consoleLogCount = consoleLogCount;
            this.startTime = startTime;
            this.endTime = endTime;
            this.subType = subType == null ? "" : subType;
            this.requestSize = requestSize;
            this.message = message == null ? "" : message;
            this.stackTrace = stackTrace == null ? "" : stackTrace;
            this.useBinary = useBinary;
        }

        /**
         * Positional array of thirteen values; the sixth slot is always an empty string, so
         * consoleLogMsg is carried only by toBinary and toBreadcrumb.
         */
        JSONArray toJsonArray() {
            JSONArray jsonData = new JSONArray();
            jsonData.put(this.consoleLogType);
            jsonData.put(this.gameCd);
            jsonData.put(this.userId);
            jsonData.put(this.deviceId);
            jsonData.put(this.consoleLogLevel);
            jsonData.put("");
            jsonData.put(this.consoleLogCount);
            jsonData.put(this.startTime);
            jsonData.put(this.endTime);
            jsonData.put(this.subType);
            jsonData.put(this.requestSize);
            jsonData.put(this.message);
            jsonData.put(this.stackTrace);
            return jsonData;
        }

        public byte[] toBinary() {
            return FlatbuffersUtils.serializeNetworkLogDataNative(this.gameCd, this.userId, this.deviceId, this.consoleLogType, this.consoleLogLevel, this.consoleLogMsg, this.consoleLogCount, this.startTime, this.endTime, this.subType, this.requestSize, this.message, this.stackTrace);
        }

        /**
         * Same thirteen-element order as toJsonArray, encoded as bytes; DataPacket.toJson parses
         * each stored log back with new JSONArray, so JSON-mode logs handed to setLogs must have
         * this array form.
         */
        public byte[] toJson() {
            JSONArray jsonData = new JSONArray();
            jsonData.put(this.consoleLogType);
            jsonData.put(this.gameCd);
            jsonData.put(this.userId);
            jsonData.put(this.deviceId);
            jsonData.put(this.consoleLogLevel);
            jsonData.put("");
            jsonData.put(this.consoleLogCount);
            jsonData.put(this.startTime);
            jsonData.put(this.endTime);
            jsonData.put(this.subType);
            jsonData.put(this.requestSize);
            jsonData.put(this.message);
            jsonData.put(this.stackTrace);
            return jsonData.toString().getBytes();
        }

        public byte[] toBytes() {
            if (this.useBinary) {
                return toBinary();
            }
            return toJson();
        }

        /**
         * maxLength and currentIndex are passed unchanged to the native serializer together with
         * every log field, including consoleLogMsg.
         */
        byte[] toBreadcrumb(long maxLength, int currentIndex) {
            return FlatbuffersUtils.serializeNetworkBreadcrumbNative(maxLength, currentIndex, this.gameCd, this.userId, this.deviceId, this.consoleLogType, this.consoleLogLevel, this.consoleLogMsg, this.consoleLogCount, this.startTime, this.endTime, this.subType, this.requestSize, this.message, this.stackTrace);
        }
    }

    /**
     * Session-level report header; reportDatetime is captured once, when the object is
     * constructed, through DeviceUtils.getElapsedTime(true).
     */
    static class ReportInfo {
        private String deviceModel = CrashReporter.deviceModel;
        private String deviceOs = "android";
        private String osVersion = CrashReporter.osVersion;
        private String sdkVersion = "v1.3.3p4";
        private long reportDatetime = DeviceUtils.getElapsedTime(true);
        /**
         * Never assigned anything but "" within this class.
         */
        private String memoryWarning = "";
        private String appVersion;
        private String packageName;
        private String userKey;
        private String deviceId;
        private String gameCd;
        private String geoLocation;
        private String city;
        private String carrier;
        private String sessionKey;
        boolean useBinary;

        /**
         * Copies identity values from the core at construction, so later changes in the core do
         * not affect this object.
         */
        ReportInfo(CrashReportCore core, boolean useBinary) {
            this.appVersion = core.getAppVersion();
            this.packageName = core.getAppPackageName();
            this.userKey = core.getUserId();
            this.deviceId = core.getDeviceId();
            this.gameCd = core.getAppKey();
            this.geoLocation = core.getCountryCode();
            this.city = core.getCityCode();
            this.carrier = core.getCarrierCode();
            this.sessionKey = core.getChecksum();
            this.useBinary = useBinary;
        }

        /**
         * Fifteen positional arguments; the thirteenth is a literal empty string, the same value
         * memoryWarning holds in the JSON form.
         */
        public byte[] toBinary() {
            return FlatbuffersUtils.serializeReportInfo(
                    this.deviceModel,
                    this.deviceOs,
                    this.osVersion,
                    this.sdkVersion,
                    this.appVersion,
                    this.packageName,
                    this.userKey,
                    this.deviceId,
                    this.gameCd,
                    this.geoLocation,
                    this.city,
                    this.reportDatetime,
                    "",
                    this.carrier,
                    this.sessionKey
            );
        }

        /**
         * Unlike CrashReport.toJson, reportDatetime is put as a JSON number here, not as a string.
         */
        public byte[] toJson() {
            JSONObject jsonData = new JSONObject();
            try {
                jsonData.put("gameCd", this.gameCd);
                jsonData.put("packageName", this.packageName);
                jsonData.put("deviceOs", this.deviceOs);
                jsonData.put("appVersion", this.appVersion);
                jsonData.put("deviceModel", this.deviceModel);
                jsonData.put("deviceOsVer", this.osVersion);
                jsonData.put("geoLocation", this.geoLocation);
                jsonData.put("city", this.city);
                jsonData.put("userKey", this.userKey);
                jsonData.put("deviceId", this.deviceId);
                jsonData.put("sdkVersion", this.sdkVersion);
                jsonData.put("reportDatetime", this.reportDatetime);
                jsonData.put("memoryWarning", this.memoryWarning);
                jsonData.put("carrier", this.carrier);
                jsonData.put("sessionKey", this.sessionKey);
            } catch (JSONException e) {
                return new byte[0];
            }
            return jsonData.toString().getBytes();
        }

        public byte[] toBytes() {
            if (this.useBinary) {
                return toBinary();
            }
            return toJson();
        }
    }

    /**
     * Batch of log entries plus a header; deviceModel always comes from Build.MODEL of the running
     * device and is never stored or restored.
     */
    static class DataPacket {
        private final String deviceModel;
        private String osVersion;
        private String sdkVersion;
        private String version;
        private String packageName;
        private String userKey;
        private String deviceId;
        private String gameCd;
        private String geoLocation;
        private String city;
        private String ip;
        private ArrayList<byte []> logs;
        private String carrier;
        private String sessionKey;

        /**
         * logs is passed as the list of serialized entries without conversion; positional like
         * CrashReport.toBinary.
         */
        public byte[] toBinary() {
            return FlatbuffersUtils.serializeLogPacket(new Object[]{
                    this.deviceModel,
                    "android",
                    this.osVersion,
                    this.sdkVersion,
                    this.version,
                    this.packageName,
                    this.userKey,
                    this.deviceId,
                    this.gameCd,
                    this.geoLocation,
                    this.city,
                    this.ip,
                    this.logs,
                    this.carrier,
                    this.sessionKey
            });
        }

        /**
         * Each entry in logs is parsed as a JSON array, so entries must be NetworkLog JSON bytes;
         * one that fails to parse makes the whole result empty.
         */
        public byte[] toJson() {
            JSONObject jsonData = new JSONObject();
            try {
                jsonData.put("deviceOs", "android");
                jsonData.put("deviceOsVer", this.osVersion);
                jsonData.put("version", this.version);
                jsonData.put("packageName", this.packageName);
                jsonData.put("gameCd", this.gameCd);
                jsonData.put("geoLocation", this.geoLocation);
                jsonData.put("deviceModel", this.deviceModel);
                jsonData.put("ip", this.ip);
                // String.valueOf turns a null city into the text null, so the key is kept instead
                // of being dropped by put with a null value.
                jsonData.put("city", String.valueOf(this.city));
                jsonData.put("userKey", this.userKey);
                jsonData.put("deviceId", this.deviceId);
                jsonData.put("sdkVersion", this.sdkVersion);
                jsonData.put("carrier", this.carrier);
                jsonData.put("sessionKey", this.sessionKey);
                JSONArray AProductLogs = new JSONArray();
                for (byte[] log : this.logs) {
                    AProductLogs.put(new JSONArray(new String(log)));
                }
                jsonData.put("data", AProductLogs);
            } catch (JSONException e) {
                return "".getBytes();
            }
            return jsonData.toString().getBytes();
        }

        /**
         * Header only, as a String: logs and deviceModel are left out, and the keys written are
         * exactly those the String constructor reads back.
         */
        public String toStoredJson() {
            JSONObject jsonData = new JSONObject();
            try {
                jsonData.put("deviceOsVer", this.osVersion);
                jsonData.put("version", this.version);
                jsonData.put("packageName", this.packageName);
                jsonData.put("gameCd", this.gameCd);
                jsonData.put("geoLocation", this.geoLocation);
                jsonData.put("ip", this.ip);
                jsonData.put("city", String.valueOf(this.city));
                jsonData.put("userKey", this.userKey);
                jsonData.put("deviceId", this.deviceId);
                jsonData.put("sdkVersion", this.sdkVersion);
                jsonData.put("carrier", this.carrier);
                jsonData.put("sessionKey", this.sessionKey);
                return jsonData.toString();
            } catch (JSONException e) {
                return "";
            }
        }

        public String getVersion() {
            return this.version;
        }

        public String getGameCd() {
            return this.gameCd;
        }

        public String getSessionKey() {
            return this.sessionKey;
        }

        public void setUserKey(String userKey) {
            this.userKey = userKey;
        }

        /**
         * Empty or null data leaves every header field at its default; otherwise each key is read
         * with getString, so a missing key throws JSONException out of the constructor.
         */
        DataPacket(String data) throws JSONException {
            this.deviceModel = Build.MODEL;
            this.osVersion = Build.VERSION.RELEASE;
            this.sdkVersion = "v1.3.3p4";
            this.version = "";
            this.packageName = "";
            this.userKey = "";
            this.deviceId = "";
            this.gameCd = "";
            this.geoLocation = "";
            this.city = "";
            this.ip = "";
            this.logs = new ArrayList();
            this.carrier = "";
            this.sessionKey = "";
            if (!TextUtils.isEmpty(data)) {
                JSONObject jsonData = new JSONObject(data);
                this.osVersion = jsonData.getString("deviceOsVer");
                this.version = jsonData.getString("version");
                this.packageName = jsonData.getString("packageName");
                this.gameCd = jsonData.getString("gameCd");
                this.geoLocation = jsonData.getString("geoLocation");
                this.ip = jsonData.getString("ip");
                this.city = jsonData.getString("city");
                this.userKey = jsonData.getString("userKey");
                this.deviceId = jsonData.getString("deviceId");
                this.sdkVersion = jsonData.getString("sdkVersion");
                this.carrier = jsonData.getString("carrier");
                this.sessionKey = jsonData.getString("sessionKey");
            }
        }

        /**
         * Version uses the same "not set" fallback as CrashReport. The identity fields are filled
         * from the core only when ConfigValidator.isInitialized(core) is true; otherwise they stay
         * "".
         */
        DataPacket(Context context, CrashReportCore core, boolean useBinary) {
            this.deviceModel = Build.MODEL;
            this.osVersion = Build.VERSION.RELEASE;
            this.sdkVersion = "v1.3.3p4";
            this.version = "";
            this.packageName = "";
            this.userKey = "";
            this.deviceId = "";
            this.gameCd = "";
            this.geoLocation = "";
            this.city = "";
            this.ip = "";
            this.logs = new ArrayList();
            this.carrier = "";
            this.sessionKey = "";
            PackageInfo packageInfo = DeviceUtils.getPackageInfo(context);
            String tempVersion = "not set";
            if (packageInfo != null) {
                if (packageInfo.versionName != null) {
                    tempVersion = packageInfo.versionName;
                }
            }
            this.version = tempVersion;
            this.packageName = context.getPackageName();
            boolean successInit = ConfigValidator.isInitialized(core);
            if (successInit) {
                this.userKey = core.getUserId();
                this.deviceId = core.getDeviceId();
                this.gameCd = core.getAppKey();
                this.geoLocation = core.getCountryCode();
                this.city = core.getCityCode();
                this.carrier = core.getCarrierCode();
                this.ip = core.getClientIp();
                this.sessionKey = core.getChecksum();
            }
        }

        /**
         * Stores the list reference as given, so later changes to the caller's list show up in the
         * packet; returns this for chaining after construction.
         */
        DataPacket setLogs(ArrayList<byte []> logs) {
            this.logs = logs;
            return this;
        }
    }

    static {
        // Runs once when the class loads; because the fields are final, a locale or time-zone
        // change made later in the process is not reflected in any report.
        deviceModel = Build.MODEL;
        product = Build.PRODUCT;
        brand = Build.BRAND;
        osVersion = Build.VERSION.RELEASE;
        cpuType = DeviceUtils.getCpuAbi();
        locale = Locale.getDefault().toString();
        pirated = (DeviceUtils.isRooted() ? 1 : 0);
        timeZone = DeviceUtils.getTimezoneOffset();
    }

}
