/*
 * Runs a runtime permission request from its own activity and reports back through a
 * ResultReceiver. The companion starts the activity in a new task with the permission names and
 * the receiver as extras. onCreate reads them and asks the system, and onRequestPermissionsResult
 * signals the receiver and closes without animation. The receiver only gets
 * PERMISSION_REQUEST_CODE and an empty bundle, so callers re-read grant states themselves.
 */
package com.zalvovan.pushnotification.permission

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.ResultReceiver
import androidx.annotation.RequiresApi
import com.zalvovan.pushnotification.R

class PermissionRequestActivity : Activity() {

    companion object {
        /**
         * Serves both as the system request code and as the result code sent to the receiver.
         */
        internal const val PERMISSION_REQUEST_CODE = 9999

        private fun startPermissionRequest(
            context: Context,
            permissions: Array<String>,
            receiver: ResultReceiver
        ) {
            val intent = Intent(context, PermissionRequestActivity::class.java)
            intent.putExtra("permissions", permissions)
            intent.putExtra("listener", receiver)
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)
            // NEW_TASK lets the activity start from a non-activity context.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent)
        }

        @RequiresApi(23)
        internal fun requestPermission(
            context: Context,
            permissions: Array<String>,
            listener: ResultReceiver
        ) {
            // Below M there is nothing to ask at runtime, so the receiver is signalled at once
            // with the same code and an empty bundle.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                startPermissionRequest(context, permissions, listener)
            } else {
                listener.send(PermissionRequestActivity.PERMISSION_REQUEST_CODE, Bundle())
            }
        }
    }

    private var resultReceiver: ResultReceiver? = null
    private var permissions: Array<String>? = null

    /**
     * Calling overridePendingTransition(0, 0) right after finish suppresses the exit animation.
     */
    private fun closeWithoutAnimation() {
        finish()
        @Suppress("DEPRECATION")
        overridePendingTransition(0, 0)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_permission_request)

        val extras = intent.extras
        extras?.let {
            // Tiramisu and later use the typed getParcelable, and earlier versions use the untyped
            // one.
            resultReceiver = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                extras.getParcelable("listener", ResultReceiver::class.java)
            } else {
                @Suppress("DEPRECATION")
                extras.getParcelable("listener")
            }

            permissions = extras.getStringArray("permissions")
        }

        // Without a permissions array the activity closes at once and the receiver is never
        // called.
        permissions?.let {
            requestPermissions(
                it, PERMISSION_REQUEST_CODE
            )
        } ?: run {
            closeWithoutAnimation()
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        // The actual grant results are not forwarded, whatever the requestCode. The receiver only
        // learns that the request finished.
        resultReceiver?.send(PERMISSION_REQUEST_CODE, Bundle())
        closeWithoutAnimation()
    }
}
