/*
 * Sets and expires WebView cookies through the shared CookieManager for single domains, for six
 * fixed hosts with and without a leading dot, and for extra domains listed in a string-array
 * resource named by the manifest meta-data "zalvovan.custom.domain". Below API 21 it relies on
 * CookieSyncManager, which startSync creates and starts before the first write. Each change is
 * persisted with sync() below API 21 and with flush() on later versions. The static syncStarted
 * flag is shared by every writer and by stop().
 */
package com.zalvovan.util;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

public class CookieHelper {
	/**
	 * Set by startSync and cleared by stop. Each writer checks it, so the sync manager is set up
	 * lazily on the first write.
	 */
	private static boolean syncStarted = false;
	/**
	 * Used only by start(), and independent of syncStarted.
	 */
	private static boolean started = false;
	
	/**
	 * Expires the first cookie named key on domain. For example, the cookie string "a=1; sid=x"
	 * with key "sid" splits into " sid=x", which is trimmed to "sid" and matches, so
	 * "sid=;expires=Sat, 1 Jan 2000 00:00:01 UTC;" is written.
	 */
	public static void clearCookieForDomain(Context context, final String domain, final String key) {
		if (context == null) {
			Log.e("CookieHelper", "context is null");
			return;
		}
		
		if (!syncStarted) {
			startSync(context);
		}
		
		CookieManager instance = CookieManager.getInstance();
		
		String cookie = instance.getCookie(domain); // 쿠키 체크하고..
		
		if (cookie == null) {
			return;
		}
		
		String[] pairs = cookie.split(";");
		for(String pair:pairs) {
			String[] keyValue = pair.split("=");
			// A pair made only of "=" splits into an empty array, because trailing empty strings
			// are dropped. This check skips such a pair.
			if (keyValue.length > 0)
			{
				if (keyValue[0].trim().equals(key)) {
					String expires = keyValue[0].trim() + "=;expires=Sat, 1 Jan 2000 00:00:01 UTC;";
					instance.setCookie(domain, expires);
					// Only the first matching name is expired, even if more cookies share that
					// name.
					break;
				}
			}
		}
		
		// removeExpiredCookie is called only below API 21. On later versions the past expiry date
		// is the only thing written.
		if (Build.VERSION.SDK_INT < 21) {
			instance.removeExpiredCookie(); // 실제 쿠키 삭제..
		}
		
		// 쿠키 설정 적용
		if (Build.VERSION.SDK_INT < 21) {
			CookieSyncManager.getInstance().sync();
		} else {
			CookieManager.getInstance().flush();
		}
	}
	
	/**
	 * Expires every cookie visible for domain, by writing each name with an empty value and the
	 * same past expiry date.
	 */
	public static void clearCookiesForDomain(Context context, final String domain) {
		if (context == null) {
			Log.e("CookieHelper", "context is null");
			return;
		}
		
		if (!syncStarted) {
			startSync(context);
		}
		
		CookieManager instance = CookieManager.getInstance();
		
		String cookie = instance.getCookie(domain); // 쿠키 체크하고..
		
		if(cookie == null) {
			return;
		}
		
		String[] pairs = cookie.split(";");
		for(String pair:pairs) {
			String[] keyValue = pair.split("=");
			if (keyValue.length > 0) {
				String expires = keyValue[0].trim() + "=;expires=Sat, 1 Jan 2000 00:00:01 UTC;";
				instance.setCookie(domain, expires);
			}
		}
		
		if (Build.VERSION.SDK_INT < 21) {
			instance.removeExpiredCookie(); // 실제 쿠키 삭제..
		}
		
		// 쿠키 설정 적용
		if (Build.VERSION.SDK_INT < 21) {
			CookieSyncManager.getInstance().sync();
		} else {
			CookieManager.getInstance().flush();
		}
	}
	
	/**
	 * Expires the key cookie on each fixed host, first without and then with a leading dot, and
	 * then on each custom domain.
	 */
	public static void clearZalvovanCookie(Context context, final String key) {
		clearCookieForDomain(context, "portal-one.example", key);
		clearCookieForDomain(context, ".portal-one.example", key);
		clearCookieForDomain(context, "portal-two.example", key);
		clearCookieForDomain(context, ".portal-two.example", key);
		clearCookieForDomain(context, "portal-three.example", key);
		clearCookieForDomain(context, ".portal-three.example", key);
		
		// A result of 0 means the meta-data is absent. In that case only the six fixed hosts are
		// cleared.
		int domainResId = Utils.getMetaDataInteger(context, "zalvovan.custom.domain");
		if (domainResId != 0) {
			String[] customDomains = context.getResources().getStringArray(domainResId);
			for(String domain : customDomains) {
				clearCookieForDomain(context, domain, key);
			}
		}
	}
	
	/**
	 * Clear the platform cookies for WebView
	 * 
	 * @param context
	 *            Application context for cookies
	 */
	public static void clearZalvovanCookies(Context context) {
		// The same host list and custom-domain lookup as clearZalvovanCookie, but every cookie on
		// each domain is expired, not just one name.
		clearCookiesForDomain(context, "portal-one.example");
		clearCookiesForDomain(context, ".portal-one.example");
		clearCookiesForDomain(context, "portal-two.example");
		clearCookiesForDomain(context, ".portal-two.example");
		clearCookiesForDomain(context, "portal-three.example");
		clearCookiesForDomain(context, ".portal-three.example");
		
		int domainResId = Utils.getMetaDataInteger(context, "zalvovan.custom.domain");
		if (domainResId != 0) {
			String[] customDomains = context.getResources().getStringArray(domainResId);
			for(String domain : customDomains) {
				clearCookiesForDomain(context, domain);
			}
		}
	}
	
	public static void setCookie(Context context, String domain, String key, String value) {
		if (context == null) {
			Log.e("CookieHelper", "context is null");
			return;
		}
		
		if (!syncStarted) {
			startSync(context);
		}
		
		// The value is URL-encoded as UTF-8, but the key is not. For example, key k, value "a b"
		// and domain d give "k=a+b; path=/; domain=d; sessionOnly=TRUE;".
		try {
			CookieManager instance = CookieManager.getInstance();
			
			// 세션 쿠키 값 설정..
			String setCookie = String.format("%s=%s; path=/; domain=%s; sessionOnly=TRUE;", key, URLEncoder.encode(value,"UTF-8"), domain);
			instance.setCookie(domain, setCookie); // 쿠키 설정!
	
			// 쿠키 설정 적용
			if (Build.VERSION.SDK_INT < 21) {
				CookieSyncManager.getInstance().sync();
			} else {
				CookieManager.getInstance().flush();
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Set cookies for WebView
	 * 
	 * @param context
	 *            Application context for cookies
	 * @param domain
	 *            The domain of cookies
	 * @param map
	 *            Cookies as key-value pairs
	 */
	public static void setCookies(Context context, String domain, Map<String, String> map) {
		if (context == null) {
			Log.e("CookieHelper", "context is null");
			return;
		}
		
		if (!syncStarted) {
			startSync(context);
		}
		
		// A null map still produces the NS_Lang cookie.
		if (map == null) {
			map = new HashMap<String, String>();
		}
		
		// This put changes the caller's map. The language cookie holds the default locale's
		// toString, for example en_US, and it overwrites any NS_Lang entry the caller supplied.
		map.put("NS_Lang", Locale.getDefault().toString());
	
		Iterator<String> keys = map.keySet().iterator();
		
		CookieManager instance = CookieManager.getInstance();
		instance.setAcceptCookie(true);
		
		while (keys.hasNext()) {
			String k = keys.next();
			String v = map.get(k);
			
			// A null or empty value is written as an empty cookie value, not skipped.
			if(TextUtils.isEmpty(v)) {
				v = new String();
			}
	
			// Each entry has its own try block, so one failed entry does not stop the rest. A
			// single sync or flush after the loop persists all of them.
			try {
				// 세션 쿠키 값 설정..
				String setCookie = String.format("%s=%s; path=/; domain=%s; sessionOnly=TRUE;", k, URLEncoder.encode(v,"UTF-8"), domain);
				instance.setCookie(domain, setCookie); // 쿠키 설정!
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		// 쿠키 설정 적용
		if (Build.VERSION.SDK_INT < 21) {
			CookieSyncManager.getInstance().sync();
		} else {
			CookieManager.getInstance().flush();
		}
	}
	
	/**
	 * The same map goes to every domain, so a caller's non-null map gains NS_Lang on the first
	 * call. A null map is replaced separately inside each call.
	 */
	public static void setZalvovanCookies(Context context, Map<String,String> map) {
		setCookies(context, "portal-one.example", map);
		setCookies(context, ".portal-one.example", map);
		setCookies(context, "portal-two.example", map);
		setCookies(context, ".portal-two.example", map);
		setCookies(context, "portal-three.example", map);
		setCookies(context, ".portal-three.example", map);
		
		int domainResId = Utils.getMetaDataInteger(context, "zalvovan.custom.domain");
		if (domainResId != 0) {
			String[] customDomains = context.getResources().getStringArray(domainResId);
			for(String domain : customDomains) {
				setCookies(context, domain, map);
			}
		}
	}
	
	/**
	 * Creates and starts CookieSyncManager on every API level, and only once per process because
	 * of the started flag.
	 */
	public static void start(Context context) {
		if (started) {
			return;
		}
		
		CookieSyncManager.createInstance(context).startSync();

		started = true;
	}
	
	/**
	 * The sync manager is created only below API 21, but the flag is set on every version, so
	 * later writers skip this method.
	 */
	public static void startSync(Context context) {
		if (syncStarted) {
			return;
		}

		if(Build.VERSION.SDK_INT < 21) {
			CookieSyncManager.createInstance(context).startSync();
		}

		syncStarted = true;
	}
	
	/**
	 * Writes the cookies set so far to storage, so pages loaded next and later runs see them.
	 */
	public static void sync() {
		if (Build.VERSION.SDK_INT < 21) {
			CookieSyncManager.getInstance().sync();
		} else {
			CookieManager.getInstance().flush();
		}
	}
	
	/**
	 * Clearing the flag makes the next cookie write call startSync again. Below API 21 that
	 * recreates and restarts the sync manager.
	 */
	public static void stop() {
		if (!syncStarted) {
			return;
		}
		
		if(Build.VERSION.SDK_INT < 21) {
			CookieSyncManager.getInstance().stopSync();
		}
		
		syncStarted = false;
	}
}
