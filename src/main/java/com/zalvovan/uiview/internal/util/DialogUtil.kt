/*
 * Central entry point for the library's popups: themed error dialogs built through
 * AlertDialog.Builder, custom two-button dialogs, a network error toast, and a flow that asks a
 * game server about a game and then offers to start it or opens a store page for it. Two volatile
 * flags are shared with the listener classes. isShowPopup is set before a popup or request starts
 * and is cleared by the dismiss, click or result handlers; isPositive is set by the button
 * listeners and read when a dialog is dismissed. Work that touches views is posted with
 * runOnUiThread.
 */
package com.zalvovan.uiview.internal.util

import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.content.res.Resources
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.view.Window
import android.widget.Button
import android.widget.TextView

import com.zalvovan.Log
import com.zalvovan.analytics.ReferralReceiver
import com.zalvovan.network.HttpAsyncTask
import com.zalvovan.util.Utils
import com.zalvovan.webview.R

import java.util.HashMap

internal object DialogUtil {

    private val logTag = DialogUtil::class.java.name

    /**
     * Action runs in UI thread
     * @param makeBuilder builder action
     */
    fun showDialog(activity: Activity?, makeBuilder: (AlertDialog.Builder) -> AlertDialog.Builder) {
        // Posts the action only while the activity is non-null and not finishing. ShowDialogAction
        // checks the activity again when it actually runs.
        runIfActive(activity, ShowDialogAction(makeBuilder, activity))
    }

    /**
     * Show given activity's error dialog
     */
    fun showErrorDialog(activity: Activity?, customCode: Int) {
        // The strings start empty, so a missing resource still leads to a dialog. If the first
        // lookup throws, the code suffix is never appended. With a null activity, showDialog only
        // logs a warning.
        var message: String = ""
        var button: String = ""

        try {
            message = activity?.getString(R.string.nm_webview_unexpected_error) ?: ""
            // For example, customCode 42 appends " [42]" to the error text.
            message += " [$customCode]"
            button = activity?.getString(R.string.nm_webview_confirm) ?: ""
        } catch (e: Resources.NotFoundException) {
            e.printStackTrace()
        }

        // The builder function sets the message and a single positive button whose click dismisses
        // the dialog.
        showDialog(activity, ErrorDialogBuilderFunction(message, button))
    }

    /**
     * Simple dialog which has a message and two buttons.
     *
     * @param activity activity of dialog
     * @param content dialog message
     * @param positive positive text string
     * @param negative negative text string
     * @param positiveListener positive callback listener
     * @param negativeListener negative callback listener
     */
    fun showAlertDialog(activity: Activity, content: String, positive: String, negative: String,
                        positiveListener: DialogInterface.OnClickListener, negativeListener: DialogInterface.OnClickListener) {
        // Only one such popup is allowed at a time. The flag stays set until AlertDismissListener
        // clears it on dismissal.
        if (isShowPopup) {
            Log.d(logTag, "Already popup is showing")
            return
        }

        isShowPopup = true

        val alert = Dialog(activity)

        // Android requires requestWindowFeature before setContentView, so this order must be kept.
        alert.requestWindowFeature(Window.FEATURE_NO_TITLE)
        // The layout and view ids are looked up by name through Utils.
        alert.setContentView(Utils.getLayoutId(activity.applicationContext, "nm_confirm_dialog_no_titlebar"))
        alert.window!!.setBackgroundDrawable(ColorDrawable(0x0000FF00))
        // The !! makes the call throw NullPointerException if the layout lacks this view.
        val textView = alert.findViewById<TextView>(Utils.getViewId(activity.applicationContext, "dialog_message_text"))!!
        textView.text = content

        // The right button is the positive one and the left button the negative one.
        val okButton = alert.findViewById<Button>(Utils.getViewId(activity, "dialog_right_button"))!!
        okButton.text = positive
        // The buttons only record the choice and cancel the dialog. Cancelling dismisses it, and
        // the dismiss listener then calls the caller's listener. A cancel by any other means
        // leaves isPositive false, so it counts as negative.
        okButton.setOnClickListener(AlertPositiveClickListener(alert))
        val cancelButton = alert.findViewById<Button>(Utils.getViewId(activity, "dialog_left_button"))!!
        cancelButton.text = negative
        cancelButton.setOnClickListener(AlertNegativeClickListener(alert))
        alert.setOnDismissListener(AlertDismissListener(positiveListener, alert, negativeListener))
        alert.show()
    }

    /**
     * Builds the same two-button dialog as showAlertDialog, but wired to the StartGame listeners,
     * and it neither checks nor sets isShowPopup. StartGameDialogRunnable sets the flag after this
     * returns.
     */
    internal fun showAskDialog(activity: Activity, message: String, positive: String, negative: String,
                               positiveListener: DialogInterface.OnClickListener, negativeListener: DialogInterface.OnClickListener) {
        val alert = Dialog(activity)

        alert.requestWindowFeature(Window.FEATURE_NO_TITLE)
        alert.setContentView(Utils.getLayoutId(activity.applicationContext, "nm_confirm_dialog_no_titlebar"))
        alert.window!!.setBackgroundDrawable(ColorDrawable(0x0000FF00))
        val textView = alert.findViewById<TextView>(Utils.getViewId(activity.applicationContext, "dialog_message_text"))!!
        textView.text = message

        val okButton = alert.findViewById<Button>(Utils.getViewId(activity, "dialog_right_button"))!!
        okButton.text = positive
        okButton.setOnClickListener(StartGamePositiveClickListener(alert))
        val noButton = alert.findViewById<Button>(Utils.getViewId(activity, "dialog_left_button"))!!
        noButton.text = negative
        noButton.setOnClickListener(StartGameNegativeClickListener(alert))
        alert.setOnDismissListener(StartGameDismissListener(positiveListener, alert, negativeListener))
        alert.show()
    }

    /**
     * Set true only by a positive button listener just before it cancels the dialog. The dismiss
     * listeners read it and reset it to false.
     */
    @Volatile
    var isPositive: Boolean = false
    /**
     * True while a popup or a game-info request is pending. showAlertDialog and both
     * showRunOrInstallGame overloads return early while it is set.
     */
    @Volatile
    var isShowPopup = false

    internal fun showErrorToast(activity: Activity) {
        // runOnUiThread runs the toast at once when already on the UI thread and queues it
        // otherwise.
        activity.runOnUiThread(ErrorToastRunnable(activity))
    }

    internal fun showStartGameDialog(activity: Activity, packageName: String?, runnable: Runnable?) {
        // The positive action starts the package's launch intent. The negative action runs the
        // optional runnable. Both clear isShowPopup.
        val positiveListener = LaunchAppClickListener(activity, packageName)
        val negativeListener = RunnableClickListener(runnable)
        activity.runOnUiThread(StartGameDialogRunnable(activity, positiveListener, negativeListener))
    }

    private fun requestGameInfo(gameServerUrl: String, gameCode: String, listener: HttpAsyncTask.HttpAsyncTaskListener) {
        // For example, server S and code abc give S/extend?gameCode=abc, with gameCode appended as
        // given.
        val url = StringBuffer()
                .append(gameServerUrl)
                .append("/extend?gameCode=")
                .append(gameCode)

        // A GET request is sent with an empty parameter map, and the reply goes to the listener.
        val params = HashMap<String, String>()

        val task = HttpAsyncTask(url.toString(), "GET")

        Log.d(logTag, "requestGameInfo")

        task.execute(params, listener)
    }

    fun showRunOrInstallGame(activity: Activity, url: String, gameCode: String, adKey: Int, runnable: Runnable?) {
        if (isShowPopup) {
            Log.d(logTag, "Already popup is showing")
            return
        }

        // The flag stays set until GameInfoListener handles the reply, so repeated calls while the
        // request is in flight are dropped.
        isShowPopup = true

        requestGameInfo(url, gameCode, GameInfoListener(activity, runnable, adKey))
    }

    /**
     * This overload skips the server and works straight from a known package name.
     */
    fun showRunOrInstallGame(activity: Activity, packageName: String, adKey: Int) {
        if (isShowPopup) {
            Log.d(logTag, "Already popup is showing")
            return
        }
        isShowPopup = true

        val context = activity.applicationContext

        // If the package is installed, the start dialog takes over and its listeners clear
        // isShowPopup later.
        if (isInstalledPackage(context, packageName)) {
            showStartGameDialog(activity, packageName, null)
            return
        } else {
            val puId = adKey
            try {
                val url = StringBuilder().append("market://details?id=").append(packageName).toString()
                val referralUrl = ReferralReceiver.makeReferralUrl(url, puId)
                // startActivity throws ActivityNotFoundException when no app can handle the URI.
                // That exception and any referral error are logged below.
                activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(referralUrl)))
            } catch (e1: Exception) {
                e1.printStackTrace()
            }
            // No dialog is shown on this path, so the flag is cleared right after the attempt,
            // whether or not it threw.
            isShowPopup = false
        }
    }

    /**
     * Runs the action on the UI thread only while the activity is alive.
     */
    private fun runIfActive(activity: Activity?, action: (Activity) -> Unit) {
        // A null or finishing activity skips the action entirely and only logs a warning.
        if (activity != null && !activity.isFinishing) {
            activity.runOnUiThread(ActivityCallbackRunnable(action, activity))
            return
        }
        Log.w(logTag, "activity is null or finishing")
    }

    /**
     * getPackageInfo throws NameNotFoundException for a package that is not installed, and that is
     * mapped to false. GET_ACTIVITIES only adds activity details to the result.
     */
    internal fun isInstalledPackage(context: Context, packageName: String): Boolean {
        val packageManager: PackageManager = context.packageManager
        var appInfo: PackageInfo? = null
        try {
            appInfo = packageManager.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES)
        } catch (e: PackageManager.NameNotFoundException) {
            appInfo = null
        }
        return (appInfo != null)
    }
}
