/*
 * Decides which terms dialog to show for a location, shows it on the activity and reports the
 * result to the optional listener. It reads the terms, privacy and location-service URLs from the
 * SessionImpl singleton. It returns early when the URLs needed for that location are absent.
 * Otherwise it stores the new dialog on the shared TermsOfService object, so the dismiss listener
 * can read the user's selections there. Korean-region terms requests get TermsOfServiceKrDialog
 * and everything else gets TermsOfServiceDialog. The waitingForLocationSession flag is cleared on
 * each early return and on each failure to show; for the standard dialog,
 * TermsDialogDismissListener clears it on dismiss.
 */
package com.zalvovan.uiview;

import android.app.Activity;
import android.os.Build;
import android.text.TextUtils;
import android.view.WindowManager;

import com.zalvovan.Log;
import com.zalvovan.UIView;
import com.zalvovan.core.SessionImpl;
import com.zalvovan.uiview.tos.TermsOfServiceDialog;
import com.zalvovan.uiview.tos.TermsOfServiceKrDialog;

class TermsDialogTask implements Runnable {

    final TermsOfService service;
    final int location;
    final UIView.UIViewListener listener;
    final Activity activity;

    TermsDialogTask(TermsOfService service, int location, UIView.UIViewListener listener, Activity activity) {
        this.service = service;
        this.location = location;
        this.listener = listener;
        this.activity = activity;
    }

    @Override
    public void run() {
        SessionImpl sessionImpl = SessionImpl.getInstance();
        String termsOfServiceUrl = sessionImpl.getUrl("termsOfServiceURL");
        String privacyPolicyUrl = sessionImpl.getUrl("privacyPolicyURL");
        String termsOfLBSUrl = sessionImpl.getUrl("termsOfLBSURL");
        // The terms case bails out only when both URLs are empty, so one present URL is enough to
        // continue. Missing URLs are reported as onClosed, not onFailed.
        if (TermsOfService.TERMS_OF_SERVICE == this.location &&
                (TextUtils.isEmpty(termsOfServiceUrl) && TextUtils.isEmpty(privacyPolicyUrl))) {
            Log.e(TermsOfService.TAG, "termsOfServiceURL is null or privacyPolicyURL is null");
            if (this.listener != null) {
                this.listener.onClosed();
            }
            this.service.waitingForLocationSession = false;
            return;
        }
        if (TermsOfService.LOCATION_INFO == this.location && TextUtils.isEmpty(termsOfLBSUrl)) {
            Log.e(TermsOfService.TAG, "termsOfServiceLBSURL is null");
            if (this.listener != null) {
                this.listener.onClosed();
            }
            this.service.waitingForLocationSession = false;
            return;
        }
        int style;
        // Uses the Material theme from API 21 (Lollipop) up, and the translucent no-title theme on
        // older devices.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            style = android.R.style.Theme_Material_NoActionBar;
        } else {
            style = android.R.style.Theme_Translucent_NoTitleBar;
        }
        String currentCountryCode = SessionImpl.getInstance().getCountryCode();
        if (TermsOfService.TERMS_OF_SERVICE == this.location && currentCountryCode != null && currentCountryCode.equals("KR")) { // 한국국가는 새로운 팝업 디자인에 따라 구현한다.  이용약관 만 처리합니다.
            // Null URLs become empty strings before they reach the Korean dialog; for example, a
            // session with no termsOfLBSURL passes "".
            String termsUrl = termsOfServiceUrl == null ? "" : termsOfServiceUrl;
            String privacyUrl = privacyPolicyUrl == null ? "" : privacyPolicyUrl;
            String termsOfLBSUrlStr = termsOfLBSUrl == null ? "" : termsOfLBSUrl;
            this.service.termsOfServiceKrDialog = new TermsOfServiceKrDialog(this.activity, termsUrl, privacyUrl, termsOfLBSUrlStr, style);
            this.service.termsOfServiceKrDialog.setOnDismissListener(new KrTermsDialogDismissListener(this));

            if (false == this.activity.isFinishing()) {
                // The window is flagged non-focusable only for the show() call, and the flag is
                // cleared immediately after it.
                this.service.termsOfServiceKrDialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
                this.service.termsOfServiceKrDialog.show();
                this.service.termsOfServiceKrDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
                Log.i(TermsOfService.TAG, "termsOfService kr location : " + this.location);
                if (this.listener != null) {
                    this.listener.onOpened();
                }
            } else {
                if (this.listener != null) {
                    this.listener.onFailed();
                }
                this.service.waitingForLocationSession = false;
            }
        } else {
            if (TermsOfService.TERMS_OF_SERVICE == this.location) {
                this.service.termsOfServiceDialog = new TermsOfServiceDialog(this.activity, termsOfServiceUrl, privacyPolicyUrl, this.location, style);
            } else if (TermsOfService.LOCATION_INFO == this.location) {
                // The location dialog gets only the LBS URL; no privacy URL is passed.
                this.service.termsOfServiceDialog = new TermsOfServiceDialog(this.activity, termsOfLBSUrl, null, this.location, style);
            }

            // The listener is registered before show(), so the dismiss outcome and the flag reset
            // are handled however the dialog closes.
            this.service.termsOfServiceDialog.setOnDismissListener(new TermsDialogDismissListener(this));

            if (false == this.activity.isFinishing()) {
                this.service.termsOfServiceDialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
                this.service.termsOfServiceDialog.show();
                this.service.termsOfServiceDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
                Log.i(TermsOfService.TAG, "termsOfService location : " + this.location);
                if (this.listener != null) {
                    this.listener.onOpened();
                }
            } else {
                if (this.listener != null) {
                    this.listener.onFailed();
                }
                this.service.waitingForLocationSession = false;
            }
        }
    }
}
