/*
 * Loads the start-game message and button texts by resource name and opens the two-button ask
 * dialog with the given listeners. DialogUtil.showStartGameDialog posts it with runOnUiThread. It
 * then marks a popup as showing, because showAskDialog does not touch isShowPopup itself.
 */
package com.zalvovan.uiview.internal.util

import android.app.Activity
import android.content.DialogInterface

import com.zalvovan.util.Utils

internal class StartGameDialogRunnable(private val activity: Activity,
                                       private val positiveListener: DialogInterface.OnClickListener,
                                       private val negativeListener: DialogInterface.OnClickListener) : Runnable {

    override fun run() {
        // A single id variable is reused for the three lookups, and each lookup goes through
        // Utils.getResourceId and then the application resources.
        var id = Utils.getResourceId(activity.applicationContext, "string", "nm_uiview_start_game_desc")
        val message = activity.applicationContext.resources.getString(id)

        id = Utils.getResourceId(activity.applicationContext, "string", "nm_uiview_start_game_confirm")
        val positive = activity.applicationContext.resources.getString(id)

        id = Utils.getResourceId(activity.applicationContext, "string", "nm_uiview_start_game_cancle")
        val negative = activity.applicationContext.resources.getString(id)

        DialogUtil.showAskDialog(activity, message, positive, negative, positiveListener, negativeListener)
        // The DialogUtil paths that lead here have normally set this flag already.
        // StartGameDismissListener clears it once the dialog is dismissed.
        DialogUtil.isShowPopup = true
    }


}
