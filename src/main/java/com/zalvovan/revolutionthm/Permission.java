/*
 * Bridges Android runtime permission checks to native code. Each entry point fetches the current
 * GameActivity, posts its work to that activity's UI thread, and reports the answer through the
 * matching native callback. When a system dialog is shown, no callback is sent from here; the
 * user's answer arrives through the activity's permission result tagged with REQUEST_CODE. When
 * nothing needs to be asked, OnResult(true) is sent at once.
 */
package com.zalvovan.revolutionthm;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.epicgames.ue4.GameActivity;

import java.util.ArrayList;
import java.util.List;

public class Permission {

	/**
	 * Passed to requestPermissions so the activity's permission result can be matched to requests
	 * made here.
	 */
	public static final int REQUEST_CODE = 6000;

	/**
	 * Every entry point reloads this from GameActivity.Get() before posting, and the posted
	 * runnable reads it later on the UI thread.
	 */
	private static GameActivity gameActivity;

	public static native void OnIsAboveMarshmallow(boolean r);

	public static native void OnIsPermissionGranted(boolean r);

	public static native void OnResult(boolean r);

	public static native void OnShouldShowRequestPermissionRationale(boolean r);

	/**
	 * Returns true only if every entry equals PERMISSION_GRANTED, and an empty array also gives
	 * true; for example, {0, -1} gives false.
	 */
	public static boolean CheckAllGranted(int[] results) {
		for (int i = 0; i < results.length; i++) {
			if (results[i] != PackageManager.PERMISSION_GRANTED) {
				return false;
			}
		}
		return true;
	}

	public static void IsAboveMarshmallow() {
		gameActivity = GameActivity.Get();
		gameActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Runtime permissions apply from API 23 (M) on, so older devices report false.
				OnIsAboveMarshmallow(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M);
			}
		});
	}

	public static void IsPermissionGranted(final String permission) {
		gameActivity = GameActivity.Get();
		gameActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				OnIsPermissionGranted(ContextCompat.checkSelfPermission(gameActivity, permission) == PackageManager.PERMISSION_GRANTED);
			}
		});
	}

	public static void Request(Context context) {

		gameActivity = GameActivity.Get();
		gameActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				List<String> requestList = new ArrayList<>();
				Log.e("NEO", "Permission.Request, " + requestList.toString());
				// The system is asked only when the list has entries; otherwise success is
				// reported straight away.
				if (requestList.size() > 0) {
					String[] requestArray = requestList.toArray(new String[requestList.size()]);
					ActivityCompat.requestPermissions(gameActivity, requestArray, REQUEST_CODE);
				} else {
					OnResult(true);
				}
			}
		});
	}

	public static void Request(Context context, final String permission) {

		gameActivity = GameActivity.Get();
		gameActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// An already granted permission skips the dialog and answers OnResult(true)
				// directly; otherwise the answer comes through the activity's result for
				// REQUEST_CODE.
				if (ContextCompat.checkSelfPermission(gameActivity, permission) != PackageManager.PERMISSION_GRANTED) {
					ActivityCompat.requestPermissions(gameActivity, new String[] { permission }, REQUEST_CODE);
				} else {
					OnResult(true);
				}
			}
		});
	}

	public static void ShouldShowRequestPermissionRationale(final String permission) {
		gameActivity = GameActivity.Get();
		gameActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Follows the Android rule: this is true after an earlier denial, as long as the
				// user has not chosen never to be asked again.
				OnShouldShowRequestPermissionRationale(ActivityCompat.shouldShowRequestPermissionRationale(gameActivity, permission));
			}
		});
	}

}
