/*
 * A private twin of StartGameDialogRunnable. It resolves the start-game description, confirm and
 * cancel strings by resource name, then opens DialogUtil.showAskDialog with the given listeners.
 * Afterwards it sets isShowPopup, since showAskDialog leaves that flag alone. Only code in this
 * file can construct it.
 */
package com.zalvovan.uiview.internal.util

import android.app.Activity
import android.content.DialogInterface

import com.zalvovan.util.Utils

private class StartGameDialogTask(private val activity: Activity,
                                       private val positiveListener: DialogInterface.OnClickListener,
                                       private val negativeListener: DialogInterface.OnClickListener) : Runnable {

    override fun run() {
        var strId = Utils.getResourceId(activity.applicationContext, "string", "nm_uiview_start_game_desc")
        val message = activity.applicationContext.resources.getString(strId)

        strId = Utils.getResourceId(activity.applicationContext, "string", "nm_uiview_start_game_confirm")
        val positive = activity.applicationContext.resources.getString(strId)

        strId = Utils.getResourceId(activity.applicationContext, "string", "nm_uiview_start_game_cancle")
        val negative = activity.applicationContext.resources.getString(strId)

        DialogUtil.showAskDialog(activity, message, positive, negative, positiveListener, negativeListener)
        // Set after the dialog is shown, and cleared again by the dismiss listener once the user
        // answers or the dialog is cancelled.
        DialogUtil.isShowPopup = true
    }
}
