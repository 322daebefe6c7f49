/*
 * Chooses and shows the terms dialog for a location, using URLs taken from the session. The
 * request ends early with onClosed when the needed URLs are missing. A terms-of-service request
 * with country code KR gets TermsOfServiceKrDialog with all three URLs, while terms-of-service and
 * location-info requests otherwise get TermsOfServiceDialog with the URLs for their location. Each
 * shown dialog gets a dismiss listener that reports the outcome and clears
 * outer.waitingForLocationSession; when the activity is finishing, onFailed is reported and that
 * flag is cleared here instead.
 */
package com.zalvovan.uiview;

import android.app.Activity;
import android.text.TextUtils;
import android.view.WindowManager;

import com.zalvovan.Log;
import com.zalvovan.UIView;
import com.zalvovan.core.SessionImpl;
import com.zalvovan.uiview.tos.TermsOfServiceDialog;
import com.zalvovan.uiview.tos.TermsOfServiceKrDialog;

class ShowTermsDialogTask implements Runnable {
    final TermsOfService outer;
    final int location;
    final UIView.UIViewListener listener;
    final Activity activity;

    ShowTermsDialogTask(final TermsOfService outer,
                               final int location,
                               final UIView.UIViewListener listener,
                               final Activity activity) {
        this.outer = outer;
        this.location = location;
        this.listener = listener;
        this.activity = activity;
    }

    @Override
    public void run() {
        // The URLs are read from the session each time the task runs, so a retry picks up values
        // set since the last attempt.
        final SessionImpl sessionImpl = SessionImpl.getInstance();
        final String tosURL = sessionImpl.getUrl("termsOfServiceURL");
        final String ppURL = sessionImpl.getUrl("privacyPolicyURL");
        // The LBS URL is read for every location, because the KR terms dialog also takes it.
        final String tolbsURL =
                sessionImpl.getUrl("termsOfLBSURL");

        // The terms screen is skipped only when both URLs are empty. Skipping counts as closed,
        // not failed, and frees waitingForLocationSession.
        if (TermsOfService.TERMS_OF_SERVICE == location &&
                (TextUtils.isEmpty(tosURL) && TextUtils.isEmpty(ppURL))) {
            // For example, a set tosURL with an empty ppURL makes the && false, so the dialog
            // still opens and gets a null or empty privacy URL.
            Log.e(TermsOfService.TAG, "termsOfServiceURL is null or privacyPolicyURL is null");
            if (null != listener) {
                listener.onClosed();
            }
            outer.waitingForLocationSession = false;
            return;
        }

        // A missing LBS URL also ends as onClosed and clears waitingForLocationSession.
        if (TermsOfService.LOCATION_INFO == location &&
                TextUtils.isEmpty(tolbsURL)) {
            Log.e(TermsOfService.TAG, "termsOfServiceLBSURL is null");
            if (null != listener) {
                listener.onClosed();
            }
            outer.waitingForLocationSession = false;
            return;
        }

        // Below API 21 (Lollipop) the translucent no-title theme is used, otherwise the Material
        // no-action-bar theme.
        int themeColor = android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP
                ? android.R.style.Theme_Translucent_NoTitleBar :
                android.R.style.Theme_Material_NoActionBar;

        // The null check comes before equals, and the match is case-sensitive, so a country code
        // of "kr" or null goes to the standard dialog.
        final String countryCode = SessionImpl.getInstance().getCountryCode();
        if (TermsOfService.TERMS_OF_SERVICE == location && null != countryCode && countryCode.equals("KR")) {

            // The KR dialog receives empty strings in place of nulls; for example, a null LBS URL
            // reaches it as "".
            String tempTosURL = "";
            if (tosURL != null) {
                tempTosURL = tosURL;
            }
            String tempPpURL = "";
            if (ppURL != null) {
                tempPpURL = ppURL;
            }
            String tempLbsURL = "";
            if (tolbsURL != null) {
                tempLbsURL = tolbsURL;
            }

            outer.termsOfServiceKrDialog = new TermsOfServiceKrDialog(activity, tempTosURL, tempPpURL, tempLbsURL, themeColor);
            // The KR dialog has no cancel listener; its outcome, and the clearing of
            // waitingForLocationSession, come from TermsKrDismissListener.
            outer.termsOfServiceKrDialog.setOnDismissListener(new TermsKrDismissListener(this));

            if (!activity.isFinishing()) {
                // The window is non-focusable just while show() runs, and the flag is cleared
                // right after.
                outer.termsOfServiceKrDialog.getWindow().setFlags(
                        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);

                outer.termsOfServiceKrDialog.show();
                outer.termsOfServiceKrDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);

                Log.i(TermsOfService.TAG, "termsOfService kr location : " + location);

                if (null != listener) {
                    listener.onOpened();
                }
            } else {
                if (null != listener) {
                    listener.onFailed();
                }
                // An unshown dialog gets no dismiss callback, so waitingForLocationSession is
                // cleared here so that a later request is not blocked.
                outer.waitingForLocationSession = false;
            }
        } else {
            if (TermsOfService.TERMS_OF_SERVICE == location) {
                outer.termsOfServiceDialog = new TermsOfServiceDialog(activity, tosURL, ppURL, location, themeColor);
            } else if (TermsOfService.LOCATION_INFO == location) {
                // The location dialog gets the LBS URL as its first URL and null as its second.
                outer.termsOfServiceDialog = new TermsOfServiceDialog(activity, tolbsURL, null, location, themeColor);
            }

            // TermsDismissListener decides onClosed or onFailed from the dialog's selection flags
            // when it is dismissed.
            outer.termsOfServiceDialog.setOnDismissListener(new TermsDismissListener(this));

            if (!activity.isFinishing()) {
                outer.termsOfServiceDialog.getWindow().setFlags(
                        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
                outer.termsOfServiceDialog.show();
                outer.termsOfServiceDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);

                Log.i(TermsOfService.TAG, "termsOfService location : " + location);

                if (null != listener) {
                    listener.onOpened();
                }
            } else {
                if (null != listener) {
                    listener.onFailed();
                }
                // An unshown dialog gets no dismiss callback, so the flag is cleared here.
                outer.waitingForLocationSession = false;
            }
        }
    }
}
