/*
 * Logging front end that splits long messages into 3000-character chunks for android.util.Log and
 * can also copy messages into a trace log held by LogImpl. Level methods v, d, i and w print only
 * when Configuration.getUseLog() is true, while e always prints. All five append LogImpl's
 * calling-class info. HTTP helpers format request, response and error text under a per-sequence
 * tag. API helpers print a padded header and send the header plus any body to the trace log, which
 * is written only while useTraceLog is set.
 */
package com.zalvovan;

import android.text.TextUtils;

import com.zalvovan.core.LogImpl;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class Log
{
  private static final String logTag = Log.class.getName();
  /**
   * Static switch read by writeTraceLog, false by default, so no trace entries are kept until it
   * is set to true.
   */
  public static boolean useTraceLog = false;

  /**
   * Unlike the other levels, errors are never gated by Configuration.getUseLog().
   */
  public static void e(String tag, String msg)
  {
    printLongLog(tag, "e", msg + LogImpl.getInstance().getCallingClassInfo());
  }

  public static void v(String tag, String msg) {
    if (Configuration.getUseLog())
      printLongLog(tag, "v", msg + LogImpl.getInstance().getCallingClassInfo());
  }

  public static void d(String tag, String msg)
  {
    if (Configuration.getUseLog())
      printLongLog(tag, "d", msg + LogImpl.getInstance().getCallingClassInfo());
  }

  public static void i(String tag, String msg)
  {
    if (Configuration.getUseLog())
      printLongLog(tag, "i", msg + LogImpl.getInstance().getCallingClassInfo());
  }

  public static void w(String tag, String msg)
  {
    if (Configuration.getUseLog())
      printLongLog(tag, "w", msg + LogImpl.getInstance().getCallingClassInfo());
  }

  /**
   * Cuts msg into pieces of at most size characters. For a length of 6500 and size 3000, i runs
   * 0..2 and gives [0,3000), [3000,6000) and [6000,6500). A null or empty msg gives an empty list.
   */
  private static List<String> splitMessage(String msg, int size)
  {
    List list = new ArrayList();
    if (TextUtils.isEmpty(msg)) {
      return list;
    }
    for (int i = 0; i <= msg.length() / size; i++) {
      int si = i * size;
      int ei = (i + 1) * size;
      ei = Math.min(ei, msg.length());
      list.add(msg.substring(si, ei));
    }
    return list;
  }

  /**
   * Itself ungated: it prints every chunk under the same tag. A type other than v, d, i, w or e
   * prints nothing.
   */
  public static void printLongLog(String tag, String type, String msg) {
    List msgList = splitMessage(msg, 3000);
    Iterator it = msgList.iterator();
    while (it.hasNext()) {
      String text = (String)it.next();
      if (type.equals("v"))
        android.util.Log.v(tag, text);
      else if (type.equals("d"))
        android.util.Log.d(tag, text);
      else if (type.equals("i"))
        android.util.Log.i(tag, text);
      else if (type.equals("w"))
        android.util.Log.w(tag, text);
      else if (type.equals("e"))
        android.util.Log.e(tag, text);
    }
  }

  /**
   * Each request gets its own tag, e.g. seq 7 gives "ZalvovanS-Http-7", so a request and its
   * response can be matched. Printing and tracing are both skipped when getUseLog() is false.
   */
  public static void HttpStart(int seq, String httpMethod, String url, Object headers, Object params)
  {
    if (Configuration.getUseLog()) {
      String message = formatHttpRequest(seq, httpMethod, url, headers, params);
      printLongLog("ZalvovanS-Http-" + seq, "d", message);
      writeTraceLog(message);
    }
  }

  public static void HttpEndSuccess(int seq, String httpMethod, String url, String data)
  {
    if (Configuration.getUseLog()) {
      String message = formatHttpResponse(seq, httpMethod, url, data);
      printLongLog("ZalvovanS-Http-" + seq, "d", message);
      writeTraceLog(message);
    }
  }

  /**
   * Failures are printed at warn level rather than debug.
   */
  public static void HttpEndFail(int seq, String httpMethod, String url, String error)
  {
    if (Configuration.getUseLog()) {
      String message = formatHttpError(seq, httpMethod, url, error);
      printLongLog("ZalvovanS-Http-" + seq, "w", message);
      writeTraceLog(message);
    }
  }

  /**
   * The header always prints at info level under "ZalvovanS API", whatever getUseLog() returns.
   * The msg body goes only to the trace log, appended after a newline; a null or empty msg traces
   * the header alone.
   */
  public static void APICalled(String tag, String msg)
  {
    String header = formatApiHeader(tag, "called");
    printLongLog("ZalvovanS API", "i", header);
    if (TextUtils.isEmpty(msg)) {
      writeTraceLog(header);
    } else {
      writeTraceLog(header + "\n" + msg);
    }
  }

  public static void APIReturn(String tag, String msg)
  {
    String header = formatApiHeader(tag, "return");
    printLongLog("ZalvovanS API", "i", header);
    if (TextUtils.isEmpty(msg)) {
      writeTraceLog(header);
    } else {
      writeTraceLog(header + "\n" + msg);
    }
  }

  public static void APICallback(String tag, String msg)
  {
    String header = formatApiHeader(tag, "callback");
    printLongLog("ZalvovanS API", "i", header);
    if (TextUtils.isEmpty(msg)) {
      writeTraceLog(header);
    } else {
      writeTraceLog(header + "\n" + msg);
    }
  }

  private static String formatHttpResponse(int seq, String httpMethod, String url, String data) {
    String format = "[%d] <Response-%s> %s\nResponseData : %s";
    return String.format(format, new Object[] { Integer.valueOf(seq), httpMethod, url, data });
  }

  private static String formatHttpRequest(int seq, String httpMethod, String url, Object headers, Object params) { String format = "[%d] <Request-%s> %s\n======= Http Headers =======\n%s\n======= Http Params =======\n%s";
    return String.format(format, new Object[] { Integer.valueOf(seq), httpMethod, url, headers, params }); }

  private static String formatHttpError(int seq, String httpMethod, String url, String error)
  {
    String format = "[%d] <Response-%s> %s\nerror : %s";
    return String.format(format, new Object[] { Integer.valueOf(seq), httpMethod, url, error });
  }

  /**
   * %-25s left-aligns the method name in at least 25 columns and %10s right-aligns the event word
   * in 10. Longer names are not cut, so they push the word right.
   */
  private static String formatApiHeader(String method, String message) {
    String format = "[API] ===  %-25s %10s  ===";
    return String.format(format, new Object[] { method, message });
  }

  private static void writeTraceLog(String msg) { if (useTraceLog)
      LogImpl.getInstance().addTraceLog(msg); }

  /**
   * Logs the parameters as an API call, then hands the call to LogImpl.sendGameLog unchanged.
   */
  @Deprecated
  public static void sendGameLog(int logID, int detailID, String pcSeq, Map<String, Object> logDataMap)
  {
    String data = "Parameters\nlogID : " + logID + "\ndetailID : " + detailID + "\npcSeq : " + pcSeq + "\nlogDataMap : " + logDataMap;

    APICalled("Log.sendGameLog()", data);
    d(logTag, data);

    LogImpl.getInstance().sendGameLog(logID, detailID, pcSeq, logDataMap);
  }
}
