/*
 * Serves diagnostic actions to other apps through the insert call of a content provider. The URI
 * path picks the action, and the returned Uri carries the answer rather than a row reference. The
 * read actions (SDK version, configuration, trace log) build a text report and return it
 * Base64-encoded through Uri.parse. The reset and set actions change the stored custom
 * configuration or the trace log and return a short status text. query, getType, delete and update
 * only return null or -1, so insert is the only working entry point. All lasting state is held by
 * ConfigurationDataManager and LogImpl, not by this class.
 */
package com.zalvovan.contentprovider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.zalvovan.Configuration;
import com.zalvovan.core.LogImpl;
import com.zalvovan.storage.ConfigurationDataManager;

import java.lang.reflect.Method;

import org.xmlpull.v1.XmlPullParser;

public class ZalvovanContentProvider extends ContentProvider{

    private String logTag = ZalvovanContentProvider.class.getSimpleName();

    /**
     * Flattens a simple XML document into key=value lines. Each start tag other than properties
     * (matched case-insensitively) starts an entry with its name and '=', and the text that
     * follows becomes the value, so <properties><zone>2</zone><useLog>true</useLog></properties>
     * gives "zone=2\nuseLog=true". A parse error stops the loop but still returns what was built
     * up to that point.
     */
    private String parseXmlConfig(XmlPullParser parser){
        StringBuilder sb = new StringBuilder();
        try{
            int eventType = parser.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                if (eventType == XmlPullParser.START_TAG) {
                    String elementName = parser.getName();
                    if (!elementName.equalsIgnoreCase("properties")) {
                        // A newline goes only between entries, so the result never starts with a
                        // blank line.
                        if (sb.length() != 0) {
                            sb.append("\n");
                        }
                        sb.append(elementName);
                        sb.append("=");
                    }
                } else if (eventType == XmlPullParser.TEXT) {
                    String text = parser.getText();
                    sb.append(text);
                }
                eventType = parser.next();
            }
        }catch(Exception e){
            Log.w(logTag, "nmconfiguration.xml file parsing fail.");
            e.printStackTrace();
        }
        return sb.toString();
    }

    /**
     * Builds a report with a header line for the bundled nmconfiguration.xml values, then the
     * stored custom configuration under its own header if one exists, and returns it
     * Base64-encoded.
     */
    private Uri getConfigurationUri(){
        Context context = getContext();
        StringBuilder sb = new StringBuilder();
        sb.append("at res/xml/nmconfiguration.xml\n\n");

        // getIdentifier returns 0 when the resource is absent; the header line is still included,
        // just with no values under it.
        int id = context.getResources().getIdentifier("nmconfiguration", "xml",
                context.getPackageName());
        if(id == 0){
            Log.e(logTag, "res/xml/nmconfiguration.xml file is not found.");
        }else{
            XmlPullParser parser = context.getResources().getXml(id);
            String xmlConfig = parseXmlConfig(parser);
            sb.append(xmlConfig);
        }

        String customConfig = ConfigurationDataManager.getCustomConfiguration(context);
        if(TextUtils.isEmpty(customConfig) == false){
            sb.append("\n\nat custom configuration\n\n");
            // Custom configuration is stored as the raw query string from a set request, so each
            // '&' becomes a line break: "zone=1&useLog=true" prints as two lines.
            sb.append(customConfig.replaceAll("&", "\n"));
        }

        // Base64.DEFAULT wraps the output at 76 characters and adds a trailing newline, so the
        // receiver must accept line breaks in the Uri text.
        String base64Encoded = Base64.encodeToString(sb.toString().getBytes(),
                Base64.DEFAULT);

        return Uri.parse(base64Encoded);
    }

    /**
     * Builds newline-separated "key:value" lines. The SDK version and game code are always
     * present, the package fields only if the package lookup succeeds, and the IAP line only if
     * the class named below can be loaded by reflection; any failure there is skipped without a
     * message.
     */
    private Uri getSdkVersionUri(){
        Context context = getContext();
        StringBuilder sb = new StringBuilder();

        sb.append("netmarbles:");
        sb.append(Configuration.getSDKVersion());
        sb.append("\n");
        sb.append("gameCode:");
        sb.append(Configuration.getGameCode());

        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(
                    context.getPackageName(), 0);

            sb.append("\n");
            sb.append("packageName:");
            sb.append(pInfo.packageName);

            sb.append("\n");
            sb.append("versionCode:");
            // versionName may be null; String.valueOf then writes the text "null" instead of
            // throwing.
            sb.append(String.valueOf(pInfo.versionCode));

            sb.append("\n");
            sb.append("versionName:");
            sb.append(String.valueOf(pInfo.versionName));

        } catch (Exception e) {
            System.out.println("versionName Fail - " + e.getMessage());
        }

        try{
            // The method is invoked with a null receiver, so getVersion must be static; a missing
            // class, a missing method or a non-String result all end in the empty catch.
            Class<?> clazz = Class
                    .forName("net.zalvovan.m.billing.raven.refer.IAP");
            Method method = clazz.getDeclaredMethod("getVersion");
            String iapVersion = (String) method.invoke(null);

            sb.append("\n");
            sb.append("IAP:");
            sb.append(iapVersion);
        }catch(Exception e){}

        Log.v(logTag, "sdk version : " + sb);

        String base64Encoded = Base64.encodeToString(sb.toString().getBytes(),
                Base64.DEFAULT);

        return Uri.parse(base64Encoded);
    }

    /**
     * Passing null to setCustomConfiguration clears the stored custom configuration; the reply is
     * always "Success".
     */
    private Uri resetConfiguration(){
        Context context = getContext();
        ConfigurationDataManager.setCustomConfiguration(context, null);
        return Uri.parse("Success");
    }

    /**
     * Writing null through LogImpl clears the trace log; the reply is always "Success".
     */
    private Uri resetTraceLog(){
        Context context = getContext();
        LogImpl.getInstance().writeTraceLog(context, null);
        return Uri.parse("Success");
    }

    /**
     * Routes on the URI path, compared case-insensitively, and ignores values. For example, the
     * path /configuration/set with the query zone=1&useLog=true&useTraceLog=false stores that
     * query. A null uri, an empty path or an unknown path returns null.
     */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        if(uri == null){
            Log.w(logTag, "uri is null");
            return null;
        }

        String path = uri.getPath();
        Log.d(logTag, "path "+path);
        if(TextUtils.isEmpty(path)){
            Log.w(logTag, "path is null or emphy");
            return null;
        }

        if(path.equalsIgnoreCase("/sdkVersion/get")){
        	Log.v(logTag, "Request get sdkVersion");
            return getSdkVersionUri();
        }

        if(path.equalsIgnoreCase("/configuration/get")){
        	Log.v(logTag, "Request get congifuration");
            return getConfigurationUri();
        }
        
        if(path.equalsIgnoreCase("/traceLog/get")){
        	Log.v(logTag, "Request get traceLog");
            return getTraceLogUri();
        }

        if(path.equalsIgnoreCase("/configuration/reset")){
        	Log.v(logTag, "Request congifuration reset");
            return resetConfiguration();
        }

        if(path.equalsIgnoreCase("/traceLog/reset")){
        	Log.v(logTag, "Request traceLog reset");
            return resetTraceLog();
        }

        if(path.equalsIgnoreCase("/configuration/set")){
            Log.v(logTag, "Request set congifuration");
            
            // Only the query part is passed on; getQuery returns it decoded.
            return setConfiguration(uri.getQuery());
        }

        return null;
    }

    /**
     * If reading or encoding fails, the Base64 of the exception message is returned instead, in
     * the same format as a real log.
     */
    private Uri getTraceLogUri(){
        Context context = getContext();
        try{
            String contents = LogImpl.getInstance().readTraceLog(context);
            String base64Encoded = Base64.encodeToString(contents.getBytes(),
                    Base64.DEFAULT);

            return Uri.parse(base64Encoded);
        }catch(Exception e){
            e.printStackTrace();
            String base64Encoded = Base64.encodeToString(e.getMessage().getBytes(),
                    Base64.DEFAULT);
            return Uri.parse(base64Encoded);
        }
    }

    /**
     * Accepts the query only if it contains the substrings zone, useLog and useTraceLog somewhere.
     * Values are neither parsed nor checked, so "zone&useLog&useTraceLog" is stored as is. A
     * rejection returns text that starts with "Fail." and gives the reason.
     */
    private Uri setConfiguration(String data){
        Context context = getContext();

        Log.v(logTag, "data : "+data);

        if(TextUtils.isEmpty(data)){
            Log.w(logTag, "data is null or empty");
            return Uri.parse("Fail. cause of data is null or empty");
        }

        if(data.contains("zone") == false ||
           data.contains("useLog") == false ||
           data.contains("useTraceLog") == false){
            Log.w(logTag, "data is wrong : "+data);
            return Uri.parse("Fail. cause of data is wrong : "+data);
        }

        ConfigurationDataManager.setCustomConfiguration(context, data);
        return Uri.parse("Success");
    }

    @Override
    public boolean onCreate() {
        return false;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
            String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }


    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return -1;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection,
            String[] selectionArgs) {
        return -1;
    }
}
