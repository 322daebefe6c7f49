/*
 * Public entry for checking and requesting permissions and for opening the app's notification
 * settings. requestPermission checks the current grant states first and answers synchronously when
 * none is denied. Otherwise it hands a main-looper ResultReceiver to PermissionRequestActivity,
 * and when the activity signals completion the states are checked again and passed to the
 * listener. POST_NOTIFICATIONS is treated as granted below API 33, where it is not a runtime
 * permission.
 */
package com.zalvovan.pushnotification.permission

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.ResultReceiver
import android.provider.Settings
import androidx.annotation.RequiresApi
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat

object PermissionRequestManager  {

    /**
     * grantStates are parallel to permissions by index, each PERMISSION_GRANTED or
     * PERMISSION_DENIED, and allGranted is true when no entry is denied.
     */
    interface PermissionsResultListener {
        fun onRequestPermissionsResult(permissions: Array<String>, grantStates: IntArray, allGranted:Boolean)
    }

    /**
     * Returns one state per permission in input order, and an empty array gives an empty result.
     */
    internal fun getPermissionGrantStates(context: Context, permissions: Array<String>): IntArray {
        val grantStates = mutableListOf<Int>()
        permissions.forEach { permission ->
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU && permission == Manifest.permission.POST_NOTIFICATIONS) {
                grantStates.add(PackageManager.PERMISSION_GRANTED)
            } else {
                grantStates.add(ContextCompat.checkSelfPermission(context, permission))
            }
        }
        return  grantStates.toIntArray()
    }

    fun areNotificationsEnabled(context: Context): Boolean {
        return  NotificationManagerCompat.from(context).areNotificationsEnabled()
    }

    fun openAppNotificationSettings(context: Context) {

        val intent = Intent().apply {
            // Below 21 this opens the app details screen. From 21 to 25 it opens the notification
            // settings with the app_package and app_uid extras, and from 26 with the platform
            // EXTRA_APP_PACKAGE.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                // < 21
                action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
                addCategory(Intent.CATEGORY_DEFAULT)
                data = Uri.parse("package:" + context.packageName)

            } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                // < 26
                action = Settings.ACTION_APP_NOTIFICATION_SETTINGS
                putExtra("app_package", context.packageName)
                putExtra("app_uid", context.applicationInfo.uid)

            } else {
                // >= 26
                action = Settings.ACTION_APP_NOTIFICATION_SETTINGS
                putExtra(Settings.EXTRA_APP_PACKAGE, context.packageName);
            }
        }

        // NEW_TASK is needed when the context is not an activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(intent)
    }

    @RequiresApi(Build.VERSION_CODES.M)
    fun requestPermission(
        context: Context,
        permissions: Array<String>,
        permissionsResultListener: PermissionsResultListener
    ) {
        val grantStates = getPermissionGrantStates(context, permissions)
        // For example, a denied CAMERA plus POST_NOTIFICATIONS on API 30 gives [DENIED, GRANTED],
        // so isGranted is false and the request goes ahead.
        val isGranted = !grantStates.contains(PackageManager.PERMISSION_DENIED)

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || isGranted) {
            permissionsResultListener.onRequestPermissionsResult(
                permissions,
                IntArray(permissions.size),
                true
            )
            return
        }

        val listener = @RequiresApi(Build.VERSION_CODES.M)
        // The main-looper Handler makes the listener callback run on the main thread.
        object : ResultReceiver(Handler(Looper.getMainLooper())) {
            override fun onReceiveResult(resultCode: Int, resultData: Bundle?) {
                super.onReceiveResult(resultCode, resultData)

                // States are read again here because the activity sends back no grant results.
                val grantResults = getPermissionGrantStates(context, permissions)
                permissionsResultListener.onRequestPermissionsResult(
                    permissions,
                    grantResults,
                    !grantResults.contains(PackageManager.PERMISSION_DENIED)
                )
            }
        }
        PermissionRequestActivity.requestPermission(
            context,
            permissions,
            listener
        )
    }
}
