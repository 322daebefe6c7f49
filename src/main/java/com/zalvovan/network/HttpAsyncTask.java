/*
 * Runs one HTTP call through a shared Volley request queue and reports the outcome to a callback.
 * Each constructor calls configure. It sets the URL, method, charset, timeout and retry defaults.
 * Unless the URL is a logging endpoint, it also builds session and device headers plus a Cookie
 * header. Each execute overload picks a body form (form map, raw bytes or JSON), a default content
 * type and a retry policy, then hands off to the central execute. That method validates the
 * request, attaches the success and error callbacks, logs, stamps the start time and enqueues.
 * Timeout and retry setters must run before execute, because the retry policy is built there.
 */
package com.zalvovan.network;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;

import com.zalvovan.Configuration;
import com.zalvovan.Log;
import com.zalvovan.Result;
import com.zalvovan.cache.NetworkExtensionCache;
import com.zalvovan.core.ActivityManager;
import com.zalvovan.core.SessionImpl;
import com.zalvovan.log.ZalvovanLog;
import com.zalvovan.util.Utils;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class HttpAsyncTask
{
	private static final String TAG = HttpAsyncTask.class.getName();

	/**
	 * Retry defaults for ordinary requests. They seed retryCount and retryMultiplier in configure.
	 */
	public static final float MAX_MULT_DEFAULT = 2.0F;
	public static final int MAX_RETRIES_DEFAULT = 1;

	public static final String GET = "GET";
	public static final String POST = "POST";
	public static final String PUT = "PUT";
	public static final String DELETE = "DELETE";

	public static final String METHOD_DEFAULT = POST;
	/**
	 * Seconds. Every retry policy multiplies the timeout by 1000, because Volley takes
	 * milliseconds.
	 */
	public static final int TIMEOUT_DEFAULT = 5;
	public static final String ENCODING_DEFAULT = "utf-8";

	public static final boolean SHOULD_CACHE_DEFAULT = false;
	public static final boolean LOG_SHOULD_CACHE_DEFAULT = false;
	/**
	 * Image requests are cached by default. The text execute paths always pass false.
	 */
	public static final boolean IMAGE_SHOULD_CACHE_DEFAULT = true;

	public static final float LOG_MAX_MULT_DEFAULT = 2.0F;
	public static final int LOG_MAX_RETRIES_DEFAULT = 2;

	public static final float IMAGE_MAX_MULT_DEFAULT = 2.0F;
	public static final int IMAGE_MAX_RETRIES_DEFAULT = 2;

	/**
	 * Filled only through addHeader and handed to each request. Content-Type is kept in
	 * contentType instead of this map.
	 */
	protected Map<String, String> headers = new HashMap<String, String>();

	protected String method;
	protected String url;
	protected String contentType;
	protected String charset;
	protected int timeoutSecond;
	protected int retryCount;
	protected float retryMultiplier;
	/**
	 * startTime comes from System.nanoTime(). latency is whole milliseconds, derived in
	 * updateLatency.
	 */
	protected long startTime;
	protected long latency;

	/**
	 * The map is not added as headers. configure passes it on as headerParam, which becomes
	 * name=value cookie pairs, and it is ignored entirely for logging URLs.
	 */
	public HttpAsyncTask(String url, String method, Map<String, String> header)
	{
		configure(url, method, ENCODING_DEFAULT, header);
	}

	public HttpAsyncTask(String url, String method, String charset)
	{
		configure(url, method, charset, null);
	}

	public HttpAsyncTask(String url, String method)
	{
		configure(url, method, ENCODING_DEFAULT, null);
	}

	public HttpAsyncTask(String url)
	{
		configure(url, METHOD_DEFAULT, ENCODING_DEFAULT, null);
	}

	private void updateLatency()
	{
		long diff = System.nanoTime() - this.startTime;
		// Integer division truncates. For example, a diff of 12,987,654 ns gives 12 ms.
		this.latency = (diff / 1000000L);
		Log.v(TAG, this.url + " : " + this.latency + "ms");
	}

	private void markStartTime()
	{
		this.startTime = System.nanoTime();
	}

	/**
	 * Resets the timeout and retry settings to the defaults. this.url must be assigned before
	 * isLogUrl runs, because that check reads it.
	 */
	protected void configure(String url, String method, String charset, Map<String, String> headerParam)
	{
		this.url = url;
		this.method = method;
		this.charset = charset;
		this.timeoutSecond = TIMEOUT_DEFAULT;
		this.retryCount = MAX_RETRIES_DEFAULT;
		this.retryMultiplier = MAX_MULT_DEFAULT;
		// Logging endpoints get no default headers and no cookies, not even those from
		// headerParam.
		if (!isLogUrl())
		{
			addDefaultHeaders(headerParam);
		}
	}

	/**
	 * Rejects an empty key or a null value, but accepts an empty string. A repeated key replaces
	 * the earlier value. A Content-Type key in any letter case is diverted into contentType, which
	 * later reaches the request through setBodyContentType.
	 */
	public void addHeader(String key, String value)
	{
		if (TextUtils.isEmpty(key) || value == null)
		{
			Log.v(TAG, "Header key or value is null.");
			return;
		}

		// values with control or non-ASCII characters are silently ignored
		int length = value.length();
		boolean checked = true;
		for (int i = 0; i < length; ++i)
		{
			char c = value.charAt(i);
			// Only 0x20 (space) through 0x7E ('~') pass. For example, a tab or an 'é' anywhere in
			// the value drops the whole header.
			if ((c > '\u001F') && (c < '\u007F'))
			{
				continue;
			}
			checked = false;
			break;
		}

		if (checked)
		{
			if (key.equalsIgnoreCase("Content-Type"))
			{
				this.contentType = value;
			}
			else
			{
				this.headers.put(key, value);
			}
		}
	}

	/**
	 * Sends with no parameters through the form path. GET gets no query string, and other methods
	 * get an empty body.
	 */
	public void execute(final HttpAsyncTaskListener listener)
	{
		execute((Map<String, String>) null, listener);
	}

	/**
	 * All public execute overloads end here. An empty URL or an unknown method reports code
	 * 0x10002 and returns without enqueueing, and the listener may be null.
	 */
	public void execute(Request.Priority priority, boolean shouldCache, RetryPolicy retryPolicy, byte[] body, final HttpAsyncTaskListener listener)
	{
		int methodCode;

		if (TextUtils.isEmpty(this.url))
		{
			if (listener != null)
			{
				listener.onReceive(new Result(0x10002, "url is null or empty"), null);
			}
			return;
		}

		// Yields a Volley Request.Method constant, or -1 for anything other than the four names.
		methodCode = this.toMethodCode(this.method);

		if (methodCode < 0)
		{
			if (listener != null)
			{
				String errorMsg = "wrong method :  " + this.method;
				Log.e(TAG, errorMsg);
				listener.onReceive(new Result(0x10002, errorMsg), null);
			}
			return;
		}

		ZalvovanRequest req = new ZalvovanRequest(methodCode, this.url, priority, this.headers, new Response.Listener<String>()
		{
			@Override
			public void onResponse(String response)
			{
				// Runs first so that sendLatencyLog can read the fresh latency value.
				HttpAsyncTask.this.updateLatency();
				// When this returns true, neither the success log nor the listener sees the
				// response.
				if (HttpAsyncTask.this.sendLatencyLog(response))
				{
					Log.v(TAG, "isSendGlobalLatencyLog true. return");
					return;
				}
				HttpAsyncTask.this.logSuccess(response);
				if (listener != null)
				{
					Result result = new Result(0, "Success");
					listener.onReceive(result, response);
				}
			}
		}
		, new Response.ErrorListener()
		{
			@Override
			public void onErrorResponse(VolleyError error)
			{
				if (error != null)
				{
					// Stays 0 when the error carries no networkResponse.
					int statusCode = 0;
					StringBuilder errorMsg = new StringBuilder();

					// Builds text such as "ServerError [Error Message] msg [Response Data] body".
					// Each bracketed part is added only when its source is non-empty.
					String type = error.getClass().getSimpleName();
					errorMsg.append(type);

					String message = error.getMessage();
					if (!TextUtils.isEmpty(message))
					{
						errorMsg.append(" [Error Message] ");
						errorMsg.append(message);
					}

					if (error.networkResponse != null)
					{
						statusCode = error.networkResponse.statusCode;

						if ((error.networkResponse.data != null) && (error.networkResponse.data.length > 0))
						{
							errorMsg.append(" [Response Data] ");
							// The response bytes are decoded with the platform default charset.
							errorMsg.append(new String(error.networkResponse.data));
						}
					}

					HttpAsyncTask.this.logFailure(errorMsg.toString());

					if (listener != null)
					{
						// A TimeoutError maps to 0x10004 and every other VolleyError to 0x10003.
						// Both carry the HTTP status, or 0 when there is none.
						if ((error instanceof TimeoutError))
						{
							listener.onReceive(new Result(0x10004, errorMsg.toString(), statusCode), null);
						}
						else
						{
							listener.onReceive(new Result(0x10003, errorMsg.toString(), statusCode), null);
						}
					}
				}
				else
				{
					// A null error gives no status code and the fixed text "Unknown Error".
					HttpAsyncTask.this.logFailure((String) null);
					if (listener != null)
					{
						listener.onReceive(new Result(0x10003, "Unknown Error"), null);
					}
					return;
				}
			}
		});

		req.setShouldCache(shouldCache);
		req.setRetryPolicy(retryPolicy);
		// Passes the content type chosen by addHeader or the calling overload, plus the configured
		// charset.
		req.setBodyContentType(this.contentType, this.charset);
		req.setBody(body);

		logRequest(body);
		// Stamped after logging and just before enqueueing, so the latency covers queue wait plus
		// the network round trip.
		markStartTime();
		ZalvovanRequestQueue.getInstance().add(req);
	}

	/**
	 * Uses the same URL and method checks as execute. Results arrive as a Bitmap, and these
	 * callbacks skip the latency-log diversion.
	 */
	public void executeBitmap(HttpAsyncTaskBitmapListener listener)
	{
		if (TextUtils.isEmpty(this.url))
		{
			if (listener != null)
			{
				listener.onReceive(new Result(0x10002, "url is null or empty"), null);
			}
			return;
		}

		int methodCode = this.toMethodCode(this.method);

		if (methodCode < 0)
		{
			if (listener != null)
			{
				String errorMsg = "wrong method :  " + this.method;
				Log.e(TAG, errorMsg);
				listener.onReceive(new Result(0x10002, errorMsg), null);
			}
			return;
		}

		ZalvovanImageRequest imageRequest = new ZalvovanImageRequest(this.url, this.headers, new Response.Listener<Bitmap>()
		{
			@Override
			public void onResponse(Bitmap response)
			{
				HttpAsyncTask.this.updateLatency();
				// Logs the fixed text "bitmap" in place of a response body.
				HttpAsyncTask.this.logSuccess("bitmap");
				if (listener != null)
				{
					Result result = new Result(0, "Success");
					listener.onReceive(result, response);
				}
			}
		}, new Response.ErrorListener()
		{
			@Override
			public void onErrorResponse(VolleyError error)
			{
				if (error != null)
				{
					int statusCode = 0;
					StringBuilder errorMsg = new StringBuilder();

					String type = error.getClass().getSimpleName();
					errorMsg.append(type);

					String message = error.getMessage();
					if (!TextUtils.isEmpty(message))
					{
						errorMsg.append(" [Error Message] ");
						errorMsg.append(message);
					}

					if (error.networkResponse != null)
					{
						statusCode = error.networkResponse.statusCode;

						if ((error.networkResponse.data != null) && (error.networkResponse.data.length > 0))
						{
							errorMsg.append(" [Response Data] ");
							errorMsg.append(new String(error.networkResponse.data));
						}
					}

					HttpAsyncTask.this.logFailure(errorMsg.toString());

					if (listener != null)
					{
						if ((error instanceof TimeoutError))
						{
							listener.onReceive(new Result(0x10004, errorMsg.toString(), statusCode), null);
						}
						else
						{
							listener.onReceive(new Result(0x10003, errorMsg.toString(), statusCode), null);
						}
					}
				}
				else
				{
					HttpAsyncTask.this.logFailure((String) null);
					if (listener != null)
					{
						listener.onReceive(new Result(0x10003, "Unknown Error"), null);
					}
					return;
				}
			}
		});

		// Uses the instance timeout but the fixed image retry count (2) and multiplier (2.0), so
		// setRetryCount and setRetryMultiplier have no effect here. With the default 5 s timeout,
		// the policy gets 5000 ms.
		imageRequest.setRetryPolicy(new DefaultRetryPolicy(this.timeoutSecond * 1000, HttpAsyncTask.IMAGE_MAX_RETRIES_DEFAULT, HttpAsyncTask.IMAGE_MAX_MULT_DEFAULT));
		imageRequest.setShouldCache(IMAGE_SHOULD_CACHE_DEFAULT);

		logRequest(null);
		markStartTime();
		ZalvovanRequestQueue.getInstance().add(imageRequest);
	}

	/**
	 * contentType persists on the instance. The form type is applied only when neither addHeader
	 * nor an earlier execute already set one.
	 */
	public void execute(Map<String, String> param, final HttpAsyncTaskListener listener)
	{
		if (TextUtils.isEmpty(this.contentType))
		{
			this.contentType = "application/x-www-form-urlencoded";
		}

		String paramStr = encodeParams(param);
		RetryPolicy retryPolicy = new DefaultRetryPolicy(this.timeoutSecond * 1000, this.retryCount, this.retryMultiplier);
		if ((this.method != null) && (this.method.equals(GET)))
		{
			// appendQuery rewrites this.url itself, so each further GET execute on the same
			// instance appends the parameters again.
			appendQuery(paramStr);
			execute(Request.Priority.IMMEDIATE, false, retryPolicy, null, listener);
		}
		else
		{
			// URLEncoder output is ASCII, so getBytes() here yields the already-encoded form
			// string.
			execute(Request.Priority.IMMEDIATE, false, retryPolicy, paramStr.getBytes(), listener);
		}
	}

	/**
	 * A null body falls back to the form path with no parameters. A non-null body defaults to
	 * octet-stream and is the only overload that sends at NORMAL priority.
	 */
	public void execute(byte[] body, final HttpAsyncTaskListener listener)
	{
		if (body == null)
		{
			execute((Map<String, String>) null, listener);
		}
		else
		{
			if (TextUtils.isEmpty(this.contentType))
			{
				this.contentType = "application/octet-stream";
			}

			RetryPolicy retryPolicy = new DefaultRetryPolicy(this.timeoutSecond * 1000, this.retryCount, this.retryMultiplier);
			execute(Request.Priority.NORMAL, false, retryPolicy, body, listener);
		}
	}

	public void execute(JSONObject param, final HttpAsyncTaskListener listener)
	{
		if (param == null)
		{
			execute((Map<String, String>) null, listener);
		}
		else
		{
			if (TextUtils.isEmpty(this.contentType))
			{
				this.contentType = "application/json";
			}

			RetryPolicy retryPolicy = new DefaultRetryPolicy(this.timeoutSecond * 1000, this.retryCount, this.retryMultiplier);
			// The JSON text is turned into bytes with the platform default charset, not
			// this.charset.
			execute(Request.Priority.IMMEDIATE, false, retryPolicy, param.toString().getBytes(), listener);
		}
	}

	/**
	 * Unlike setTimeoutSecond, this also sets retryCount to 0, so later requests are not retried.
	 */
	@Deprecated
	public void setTimeOutSec(int timeoutSec)
	{
		this.timeoutSecond = timeoutSec;
		this.retryCount = 0;
	}

	/**
	 * Applies only to execute calls made after it, since each call builds its retry policy from
	 * the current fields.
	 */
	public void setTimeoutSecond(int second)
	{
		this.timeoutSecond = second;
	}

	public void setRetryCount(int count)
	{
		this.retryCount = count;
	}

	public void setRetryMultiplier(float multiplier)
	{
		this.retryMultiplier = multiplier;
	}

	/**
	 * For example, {"a":"1 2","b":null} with utf-8 gives "a=1+2&b=". Pairs follow the map's
	 * iteration order, and entries with empty keys are skipped.
	 */
	private String encodeParams(Map<String, String> param)
	{
		if ((param == null) || (param.size() <= 0))
		{
			return "";
		}

		StringBuilder encodedParams = new StringBuilder();
		try
		{
			for (Map.Entry<String, String> entry : param.entrySet())
			{
				String key = entry.getKey();
				if (TextUtils.isEmpty(key))
				{
					continue;
				}

				String value = entry.getValue();
				if (value == null)
				{
					value = "";
				}

				encodedParams.append(URLEncoder.encode(key, this.charset));
				encodedParams.append('=');
				encodedParams.append(URLEncoder.encode(value, this.charset));
				encodedParams.append('&');
			}

			// Drops the trailing '&' left by the last pair.
			encodedParams.deleteCharAt(encodedParams.length() - 1);
			return encodedParams.toString();
		}
		catch (UnsupportedEncodingException e)
		{
			// An unsupported charset yields "", so the request goes out without parameters.
			e.printStackTrace();
			return "";
		}
	}

	/**
	 * Matching is exact and case-sensitive, so "get" yields -1. The second switch translates the
	 * local index into Volley's constants.
	 */
	private int toMethodCode(String method)
	{
		if (TextUtils.isEmpty(method))
		{
			return -1;
		}

		int code = -1;

		switch (method)
		{
			case GET:
				code = 0;
				break;

			case POST:
				code = 1;
				break;

			case PUT:
				code = 2;
				break;

			case DELETE:
				code = 3;
				break;

			default:
				return -1;
		}

		switch (code)
		{
			case 0:
				return Request.Method.GET;

			case 1:
				return Request.Method.POST;

			case 2:
				return Request.Method.PUT;

			case 3:
				return Request.Method.DELETE;
		}

		return -1;
	}

	/**
	 * Every value goes through addHeader, so any value with a non-printable or non-ASCII character
	 * is dropped. A later key with the same name, such as a device-info entry called "locale",
	 * overwrites an earlier one.
	 */
	private void addDefaultHeaders(Map<String, String> headerParam)
	{
		SessionImpl session = SessionImpl.getInstance();
		Context context = ActivityManager.getInstance().getApplicationContext();
		Activity activity = ActivityManager.getInstance().getActivity();

		//========================== headers ==================================

		String countryCode = session.getCountryCode();
		// With no country code, only GeoLocation is sent, as an empty value, and the countryCode
		// header is omitted.
		if (countryCode != null)
		{
			addHeader("countryCode", countryCode);
			addHeader("GeoLocation", countryCode);
		}
		else
		{
			addHeader("GeoLocation", new String());
		}

		String deviceModelHeader = Utils.getDeviceModelName();
		addHeader("DeviceModel", deviceModelHeader);

		String timezoneHeader = Utils.getTimeZoneOnLog();
		addHeader("TimeZone", timezoneHeader);

		String networkStatus = Utils.getNetwork(context);
		addHeader("NetworkStatus", networkStatus);

		String screenSize = Utils.getScreenSize(activity);
		addHeader("ScreenSize", screenSize);

		String locale = Locale.getDefault().toString();
		addHeader("locale", locale);

		String platform = "android";
		addHeader("platform", platform);

		String version = Configuration.getSDKVersion();
		addHeader("version", version);

		String module = "sdk";
		addHeader("module", module);

		String region = session.getRegion();

		// Each device-info entry becomes its own header, and null values are sent as empty
		// strings.
		Map<String, String> zalvovanSDeviceInfo = session.getZalvovanSDeviceInfo();
		if (zalvovanSDeviceInfo != null)
		{
			Iterator<String> iterator = zalvovanSDeviceInfo.keySet().iterator();
			while (iterator.hasNext())
			{
				String key = iterator.next();
				String value = zalvovanSDeviceInfo.get(key);

				if (value == null)
				{
					value = new String();
				}
				addHeader(key, value);
			}
		}

		addHeader("NMLanguage", locale);
		if (region != null)
		{
			addHeader("NMRegion", region);
		}
		else
		{
			addHeader("NMRegion", new String());
		}

		// Extension values that are null or empty are skipped rather than sent empty.
		Set<String> extensionKeys = NetworkExtensionCache.getInstance().keySet();
		if (extensionKeys != null)
		{
			Iterator<String> it = extensionKeys.iterator();

			while (it.hasNext())
			{
				String key = it.next();
				String value = NetworkExtensionCache.getInstance().get(key);
				if (!TextUtils.isEmpty(value))
				{
					addHeader(key, value);
				}
			}
		}

		//========================== cookies ==================================

		List<String> cookies = new ArrayList<String>();

		// NS_Lang and NS_Region always lead the cookie list. Caller cookies are appended after
		// them by addCookieParams.
		cookies.add("NS_Lang=" + locale);
		if (region != null)
		{
			cookies.add("NS_Region=" + region);
		}
		else
		{
			cookies.add("NS_Region=");
		}

		this.addCookieParams(headerParam, cookies);

		this.addCookies(cookies);
	}

	// Returns true when the response came from the latency URL and was reported as a latency log
	private boolean sendLatencyLog(String response)
	{
		SessionImpl session = SessionImpl.getInstance();
		String latencyUrl = session.getUrl("latencyUrl");
		if (TextUtils.isEmpty(latencyUrl))
		{
			Log.v(TAG, "latencyUrl is null or empty");
			return false;
		}

		// The check is substring containment of this URL's host within the configured latency URL.
		if (!latencyUrl.contains(this.getHost()))
		{
			Log.v(TAG, "Url is not latencyUrl.");
			return false;
		}

		Context context = ActivityManager.getInstance().getApplicationContext();
		if (context == null)
		{
			Log.v(TAG, "Activity is null. don't send");
			return false;
		}

		String serverIp = "0";

		try
		{
			JSONObject json = new JSONObject(response);
			serverIp = json.optString("serverIp", "0");
		}
		catch (JSONException e)
		{
			e.printStackTrace();
			// Malformed JSON still returns true, so the response is swallowed without a latency
			// log or a listener call.
			return true;
		}

		String clientIP = session.getClientIP();
		if (TextUtils.isEmpty(clientIP))
		{
			clientIP = "0";
		}

		Map<String, Object> params = new HashMap<String, Object>();
		params.put("serverIp", serverIp);
		params.put("clientIp", clientIP);
		// Wall-clock milliseconds, unlike the nanoTime-based latency.
		params.put("decimalTimestamp", System.currentTimeMillis());
		params.put("latency", this.latency);
		params.put("networkKind", Utils.getNetwork(context));
		String carrier = Utils.getNetworkOperater(context);
		if (!TextUtils.isEmpty(carrier))
		{
			params.put("carrier", carrier);
		}
		else
		{
			params.put("carrier", "NONE");
		}

		ZalvovanLog.sendLatency(3, params);
		return true;
	}

	private void appendQuery(String str)
	{
		if (!TextUtils.isEmpty(this.url) && !TextUtils.isEmpty(str))
		{
			if (url.contains("?"))
			{
				if (!url.substring(url.length() - 1).equals("&"))
				{
					url = url + "&";
				}
				url = url + str;
			}
			else
			{
				url = url + "?" + str;
			}
		}
	}

	/**
	 * Caller entries named NS_Lang or NS_Region in any letter case are skipped, so they cannot
	 * override the session values. Keys and values are not encoded, and null values become empty.
	 */
	private void addCookieParams(Map<String, String> params, List<String> cookies)
	{
		if (params == null)
		{
			return;
		}

		Iterator<String> iterator = params.keySet().iterator();
		while (iterator.hasNext())
		{
			String key = iterator.next();

			if (TextUtils.isEmpty(key))
			{
				Log.w(TAG, "key is null or empty");
				continue;
			}

			if (key.equalsIgnoreCase("NS_Lang"))
			{
				Log.v(TAG, "already contains : NS_Lang");
				continue;
			}

			if (key.equalsIgnoreCase("NS_Region"))
			{
				Log.v(TAG, "already contains : NS_Region");
				continue;
			}

			String value = params.get(key);
			if (value == null)
			{
				value = new String();
			}

			String cookie = key + "=" + value;
			cookies.add(cookie);
		}
	}

	/**
	 * Every cookie, the last included, is followed by "; ", for example "NS_Lang=en_US;
	 * NS_Region=KR; ". One non-ASCII cookie value makes addHeader drop the whole Cookie header.
	 */
	private void addCookies(List<String> cookies)
	{
		if (cookies == null)
		{
			return;
		}

		StringBuilder sb = new StringBuilder();

		for (String cookie : cookies)
		{
			sb.append(cookie.concat("; "));
		}

		this.addHeader("Cookie", sb.toString());
	}

	private void logRequest(byte[] body)
	{
		if (!isLogUrl())
		{
			String bodyStr = null;
			if (body != null)
			{
				bodyStr = new String(body);
			}
			// hashCode() ties this start entry to the matching success or failure entry for the
			// same instance.
			Log.HttpStart(hashCode(), this.method, this.url, this.headers, bodyStr);
		}
	}

	private void logSuccess(String response)
	{
		if (!isLogUrl())
		{
			Log.HttpEndSuccess(hashCode(), this.method, this.url, response);
		}
	}

	private void logFailure(String response)
	{
		if (!isLogUrl())
		{
			Log.HttpEndFail(hashCode(), this.method, this.url, response);
		}
	}

	/**
	 * Uses substring containment against either the plain or the secure log URL. An empty URL
	 * counts as not a log URL.
	 */
	protected boolean isLogUrl()
	{
		if (TextUtils.isEmpty(this.url))
		{
			return false;
		}

		SessionImpl session = SessionImpl.getInstance();
		String logUrl = session.getUrl("logUrl");
		String secureLogUrl = session.getUrl("secureLogUrl");
		if ((logUrl != null) && (this.url.contains(logUrl)))
		{
			return true;
		}

		return (secureLogUrl != null) && (this.url.contains(secureLogUrl));
	}

	protected String getHost()
	{
		if (TextUtils.isEmpty(this.url))
		{
			return null;
		}

		int startIndex = this.url.indexOf("://");
		if (-1 == startIndex)
		{
			return null;
		}

		startIndex += 3;
		String tmpStr = this.url.substring(startIndex);
		int findIndex;
		if (-1 == (findIndex = tmpStr.indexOf("/")))
		{
			if (-1 == (findIndex = tmpStr.indexOf("?")))
			{
				return tmpStr;
			}

			return tmpStr.substring(0, findIndex);
		}

		return tmpStr.substring(0, findIndex);
	}

	/**
	 * On failure the bitmap is null. The Result code is 0 on success.
	 */
	public static abstract interface HttpAsyncTaskBitmapListener
	{
		public abstract void onReceive(Result paramResult, Bitmap paramBitmap);
	}

	/**
	 * The string is the raw response body on success and null on every failure.
	 */
	public static abstract interface HttpAsyncTaskListener
	{
		public abstract void onReceive(Result paramResult, String paramString);
	}
}
