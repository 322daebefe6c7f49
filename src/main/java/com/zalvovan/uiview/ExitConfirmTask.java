/*
 * Builds an exit confirmation alert for the given activity and reports the outcome through the
 * optional listener. The title, message and single positive button come from string resources
 * looked up by name. The button and cancel handlers read this task's listener field, so they share
 * one callback target.
 */
package com.zalvovan.uiview;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.Button;

import com.zalvovan.UIView;
import com.zalvovan.util.Utils;

class ExitConfirmTask implements Runnable {
    final Activity activity;
    final UIView.UIViewListener listener;

    ExitConfirmTask(TermsOfService service, Activity activity, UIView.UIViewListener listener) {
        this.activity = activity;
        this.listener = listener;
    }

    @Override
    public void run() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this.activity);

        Context context = this.activity.getBaseContext();
        String title = context.getString(Utils.getResourceId(context, "string", "nm_tos_cpp_6"));
        String msg = context.getString(Utils.getResourceId(context, "string", "nm_tos_cpp_7"));
        String button = context.getString(Utils.getResourceId(context, "string", "nm_tos_cpp_8"));
        builder.setTitle(title);
        builder.setMessage(msg);
        builder.setPositiveButton(button, new ExitConfirmClickListener(this));
        builder.setOnCancelListener(new ExitConfirmCancelListener(this));

        AlertDialog dialog = builder.create();
        // Runs once the dialog is visible, because getButton has no button to return until the
        // dialog has been created and shown; the label then keeps its original casing.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                Button positiveButton = ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE);
                if (null != positiveButton) {
                    positiveButton.setAllCaps(false);
                }
            }
        });

        // A finishing activity cannot host a new window, so the dialog is skipped and the caller
        // hears onFailed instead of onOpened.
        if (false == this.activity.isFinishing()) {
            dialog.show();
            if (this.listener != null) {
                this.listener.onOpened();
            }
        } else {
            if (this.listener != null) {
                this.listener.onFailed();
            }
        }
    }
}
