/*
 * Sends three kinds of request to the event calendar server: a GET for the event list, a GET for
 * the badge count, and a JSON POST that marks one event as read. Every method takes the base URL
 * and player ID from the SessionImpl singleton and hands the request to HttpAsyncTask, whose
 * listener then forwards to the caller's listener. The GET methods also add game, market, time
 * zone and locale values, and add region and world only when the session has them. Each response
 * listener parses the body into a JSONObject and discards it, then passes the same result and raw
 * string on whether the body is empty, valid JSON or not, so callers must parse it themselves.
 */
package com.zalvovan.uiview.eventcalendar;

import android.text.TextUtils;

import com.zalvovan.Configuration;
import com.zalvovan.Result;
import com.zalvovan.Util;
import com.zalvovan.core.SessionImpl;
import com.zalvovan.network.HttpAsyncTask;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class EventCalendarNetwork {
	
	private static final String TAG = EventCalendarNetwork.class.getName();
	
	/**
	 * Builds the event list URL and sends it as a GET; the caller's listener may be null, since
	 * every forward in the callback is guarded.
	 */
	public static void requestEventCalendar(final HttpAsyncTask.HttpAsyncTaskListener httpAsyncTaskListener)
	{
		
		final SessionImpl session = SessionImpl.getInstance();
		String serverUrl = session.getUrl("eventCalendarUrl");
		String pid = session.getPlayerID();
		String regionCode = session.getRegion();
		String gameCode = Configuration.getGameCode();
		String marketCode = Configuration.getMarket();
		String world = session.getWorld();
		String timeZone = Util.getTimeZone();
		// Locale.toString gives the language_COUNTRY form, for example "en_US", or just "en" when
		// no country is set.
		String language = Locale.getDefault().toString();

		StringBuffer sb = new StringBuffer();
		sb.append(serverUrl).append("/v1/events");
    	// These five parameters are always appended; a null value is written by StringBuffer as
    	// the text "null".
    	sb.append("?gameCode=").append(gameCode);
    	sb.append("&appUserId=").append(pid);
    	sb.append("&marketCd=").append(marketCode);
    	sb.append("&timeZone=").append(timeZone);
    	sb.append("&language=").append(language);
		// Region and world are optional: with region "R1" and an empty world the query ends
		// "&language=en_US&regionId=R1" and has no worldId.
		if(regionCode != null && regionCode.length() != 0)
			sb.append("&regionId=").append(regionCode);
		if(world != null && world.length() != 0)
			sb.append("&worldId=").append(world);
		
		HttpAsyncTask httpAsyncTask = new HttpAsyncTask(sb.toString(), "GET");
		httpAsyncTask.execute(new HttpAsyncTask.HttpAsyncTaskListener() {
			@Override
			public void onReceive(Result result, String response) {
				if(TextUtils.isEmpty(response)) {
					if(httpAsyncTaskListener != null)
						httpAsyncTaskListener.onReceive(result, response);
					return;
				}
				try {
					// The parsed object is discarded and the forward is the same as in the catch
					// branch, so a malformed body still reaches the caller unchanged, with only a
					// stack trace printed.
					new JSONObject(response);
					if(httpAsyncTaskListener != null)
						httpAsyncTaskListener.onReceive(result, response);
				} catch (JSONException e) {
		    		e.printStackTrace();
					if(httpAsyncTaskListener != null)
						httpAsyncTaskListener.onReceive(result, response);
				}
			}
		});
	}

	/**
	 * Uses the same query parameters as requestEventCalendar but targets the badge path under
	 * /v1/events.
	 */
	public static void requestBadgeCount(final HttpAsyncTask.HttpAsyncTaskListener httpAsyncTaskListener)
	{

		final SessionImpl session = SessionImpl.getInstance();
		String serverUrl = session.getUrl("eventCalendarUrl");
		String pid = session.getPlayerID();
		String regionCode = session.getRegion();
		String gameCode = Configuration.getGameCode();
		String marketCode = Configuration.getMarket();
		String world = session.getWorld();
		String timeZone = Util.getTimeZone();
		String language = Locale.getDefault().toString();

		StringBuffer sb = new StringBuffer();
		sb.append(serverUrl).append("/v1/events/badge");
		sb.append("?gameCode=").append(gameCode);
		sb.append("&appUserId=").append(pid);
		sb.append("&marketCd=").append(marketCode);
		sb.append("&timeZone=").append(timeZone);
		sb.append("&language=").append(language);
		if(regionCode != null && regionCode.length() != 0)
			sb.append("&regionId=").append(regionCode);
		if(world != null && world.length() != 0)
			sb.append("&worldId=").append(world);

		HttpAsyncTask httpAsyncTask = new HttpAsyncTask(sb.toString(), "GET");
		httpAsyncTask.execute(new HttpAsyncTask.HttpAsyncTaskListener() {
			@Override
			public void onReceive(Result result, String response) {
				// As in the event list request, an empty or null response skips the JSON check and
				// goes straight to the caller.
				if(TextUtils.isEmpty(response)) {
					if(httpAsyncTaskListener != null)
						httpAsyncTaskListener.onReceive(result, response);
					return;
				}
				try {
					new JSONObject(response);
					if(httpAsyncTaskListener != null)
						httpAsyncTaskListener.onReceive(result, response);
				} catch (JSONException e) {
					e.printStackTrace();
					if(httpAsyncTaskListener != null)
						httpAsyncTaskListener.onReceive(result, response);
				}
			}
		});
	}
	
	/**
	 * Sends a POST with a JSON body instead of query parameters; region, world and the other
	 * session values are not sent.
	 */
	public static void requestReadEvent(int eventId, final HttpAsyncTask.HttpAsyncTaskListener httpAsyncTaskListener) {
		final SessionImpl session = SessionImpl.getInstance();
		String serverUrl = session.getUrl("eventCalendarUrl");
		String pid = session.getPlayerID();
		
		StringBuffer sb = new StringBuffer();
		sb.append(serverUrl).append("/v1/events/read");

		JSONObject jsonObject = new JSONObject();

		try {
			jsonObject.put("appUserId", pid);
			// The int eventId is put as a JSON number, so the body reads
			// {"appUserId":"…","eventId":12} for event 12.
			jsonObject.put("eventId", eventId);
		} catch (JSONException e) {
			e.printStackTrace();
			// 196613: illegal argument error code
			Result result = new Result(196613, e.getMessage());
			httpAsyncTaskListener.onReceive(result, null);
			return;
		}

		HttpAsyncTask httpAsyncTask = new HttpAsyncTask(sb.toString(), "POST");
		// Headers must be added before execute so they go out with the request body.
		httpAsyncTask.addHeader("Accept", "application/json");
		httpAsyncTask.addHeader("Content-Type", "application/json");
		httpAsyncTask.execute(jsonObject, new HttpAsyncTask.HttpAsyncTaskListener() {
			@Override
			public void onReceive(Result result, String response) {
				if(TextUtils.isEmpty(response)) {
					if(httpAsyncTaskListener != null)
						httpAsyncTaskListener.onReceive(result, response);
					return;
				}
				try {
					new JSONObject(response);
					if(httpAsyncTaskListener != null)
						httpAsyncTaskListener.onReceive(result, response);
				} catch (JSONException e) {
					e.printStackTrace();
					if(httpAsyncTaskListener != null)
						httpAsyncTaskListener.onReceive(result, response);
				}
			}
		});
	}

}
