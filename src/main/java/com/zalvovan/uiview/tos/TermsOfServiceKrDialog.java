/*
 * Shows the Korean terms agreement as a dialog over the activity: a web view for the selected page
 * and a check box per item. setupViews builds the layout, carrying the check states and the web
 * view over from any earlier layout, and wires each item through initItem. The shared itemListener
 * keeps the confirm button enabled only while isRequiredChecked holds. confirm writes the
 * agreements through SessionDataManager and TosDataManager, sets agree and closes the dialog.
 * Callers read isAgree after dismissal to learn the outcome.
 */
package com.zalvovan.uiview.tos;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.zalvovan.Log;
import com.zalvovan.core.ConfigurationImpl;
import com.zalvovan.core.SessionImpl;
import com.zalvovan.storage.SessionDataManager;
import com.zalvovan.util.Utils;

/**
 * The terms dialog for Korea: one list with the terms of service, the privacy policy and, when its
 * URL is given, the location terms, each to be checked, and the optional game news and
 * advertising consent. Tapping an item shows its page. Confirm is enabled once every required item
 * is checked; it stores the agreements (the location one with the server too) and closes.
 * Closing any other way leaves nothing agreed.
 */
public class TermsOfServiceKrDialog extends Dialog {
    static final String TAG = TermsOfServiceKrDialog.class.getName();

    private final Activity activity;
    private final String termsUrl;
    private final String privacyUrl;
    private final String lbsUrl;
    /**
     * The activity's system UI flags, copied onto the dialog's window so the dialog does not bring
     * back bars the game hid.
     */
    private final int systemUiVisibility;

    private WebView webView;
    /**
     * The page the web view opens first, later the last item page tapped; it starts as the terms
     * page, or the privacy page when termsUrl is empty.
     */
    private String shownUrl;
    private CheckBox allCheck;
    private CheckBox termsCheck;
    private CheckBox privacyCheck;
    private CheckBox lbsCheck;
    private CheckBox permissionCheck;
    private Button confirmButton;
    /**
     * Set only by confirm, just before dismiss; every other way of closing leaves it false.
     */
    private boolean agree = false;

    public TermsOfServiceKrDialog(Activity activity, String termsUrl, String privacyUrl, String lbsUrl, int theme) {
        super(activity, theme);
        Window window = getWindow();
        if (window != null) {
            window.requestFeature(Window.FEATURE_NO_TITLE);
            window.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#cc000000")));
            // ADJUST_NOTHING keeps the window the same size when the keyboard opens.
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
        }
        this.activity = activity;
        this.termsUrl = termsUrl;
        this.privacyUrl = privacyUrl;
        this.lbsUrl = lbsUrl;
        this.shownUrl = TextUtils.isEmpty(termsUrl) ? privacyUrl : termsUrl;
        systemUiVisibility = activity.getWindow().getDecorView().getSystemUiVisibility();
        if (window != null) {
            window.getDecorView().setSystemUiVisibility(systemUiVisibility);
        }
    }

    /** True once the player confirmed every required item. */
    public boolean isAgree() {
        return agree;
    }

    /** Rebuilds the layout; the checks and the page shown are kept. */
    public void onConfigurationChanged() {
        setupViews();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupViews();
    }

    private int id(String name) {
        return Utils.getViewId(activity.getApplicationContext(), name);
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void setupViews() {
        // Check states are read from the old layout's boxes before setContentView replaces them,
        // in the order all, terms, privacy, location, permission; on the first call all are false.
        boolean[] checked = {allCheck != null && allCheck.isChecked(), termsCheck != null && termsCheck.isChecked(),
                privacyCheck != null && privacyCheck.isChecked(), lbsCheck != null && lbsCheck.isChecked(),
                permissionCheck != null && permissionCheck.isChecked()};
        setContentView(Utils.getLayoutId(activity.getApplicationContext(), "nm_tos_kr"));

        // The web view is created and loaded once; later calls detach it from the old frame and
        // put it at index 0 of the new one, so the page tapped last stays shown.
        if (webView == null) {
            webView = new WebView(activity);
            webView.getSettings().setJavaScriptEnabled(true);
            webView.setWebViewClient(new WebViewClient());
            webView.loadUrl(shownUrl);
        } else if (webView.getParent() != null) {
            ((FrameLayout) webView.getParent()).removeView(webView);
        }
        ((FrameLayout) findViewById(id("nm_tos_kr_webview_layout"))).addView(webView, 0,
                new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        allCheck = findViewById(id("nm_tos_kr_all_check"));
        termsCheck = findViewById(id("nm_tos_kr_terms_check"));
        privacyCheck = findViewById(id("nm_tos_kr_privacy_check"));
        lbsCheck = findViewById(id("nm_tos_kr_lbs_check"));
        permissionCheck = findViewById(id("nm_tos_kr_permission_check"));
        confirmButton = findViewById(id("nm_tos_kr_confirm"));

        // An item without a page is hidden and needs no check.
        initItem(termsCheck, "nm_tos_kr_terms_view", termsUrl, checked[1]);
        initItem(privacyCheck, "nm_tos_kr_privacy_view", privacyUrl, checked[2]);
        initItem(lbsCheck, "nm_tos_kr_lbs_view", lbsUrl, checked[3]);
        // The permission item is optional, so it is never hidden here and isRequiredChecked skips
        // it.
        permissionCheck.setChecked(checked[4]);
        permissionCheck.setOnCheckedChangeListener(itemListener);
        allCheck.setChecked(checked[0]);
        allCheck.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The all box only pushes its state down to the visible items, the optional one
                // included; each change fires itemListener, which refreshes the confirm button.
                boolean all = allCheck.isChecked();
                for (CheckBox check : new CheckBox[]{termsCheck, privacyCheck, lbsCheck, permissionCheck}) {
                    if (check.getVisibility() == View.VISIBLE) {
                        check.setChecked(all);
                    }
                }
            }
        });

        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirm();
            }
        });
        // Sets the button for the restored checks, since those setChecked calls ran before their
        // listeners were attached.
        updateConfirm();
    }

    private void initItem(CheckBox check, String viewName, final String url, boolean checked) {
        TextView view = findViewById(id(viewName));
        // An empty or null URL hides both the box and its label, and a hidden box does not block
        // isRequiredChecked.
        int visibility = TextUtils.isEmpty(url) ? View.GONE : View.VISIBLE;
        check.setVisibility(visibility);
        view.setVisibility(visibility);
        check.setChecked(checked);
        check.setOnCheckedChangeListener(itemListener);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the label shows that item's page in the shared web view without changing
                // its check.
                shownUrl = url;
                webView.loadUrl(url);
            }
        });
    }

    private final CompoundButton.OnCheckedChangeListener itemListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            updateConfirm();
        }
    };

    private boolean isRequiredChecked() {
        // Only terms, privacy and location are required, and each only when visible; with every
        // required item hidden this returns true.
        for (CheckBox check : new CheckBox[]{termsCheck, privacyCheck, lbsCheck}) {
            if (check.getVisibility() == View.VISIBLE && !check.isChecked()) {
                return false;
            }
        }
        return true;
    }

    private void updateConfirm() {
        confirmButton.setEnabled(isRequiredChecked());
    }

    private void confirm() {
        // Checked again, so a click that reaches here with a required box unchecked stores
        // nothing.
        if (!isRequiredChecked()) {
            return;
        }
        String playerId = SessionImpl.getInstance().getPlayerID();
        SessionDataManager.setAgreeTermsOfService(activity, playerId);
        // The location agreement is stored locally. When the session has an agreementUrl, it is
        // also registered with the server under the player ID, game code and game token; without
        // that URL only the local record is made.
        if (!TextUtils.isEmpty(lbsUrl)) {
            TosDataManager.setLocalLBSAgreement(activity, playerId);
            String url = SessionImpl.getInstance().getUrl("agreementUrl");
            if (url != null) {
                TosNetwork.registerLBSAgreement(url, playerId, ConfigurationImpl.getInstance().getGameCode(),
                        SessionImpl.getInstance().getGameToken());
            } else {
                Log.i(TAG, "agreementUrl is null");
            }
        }
        if (permissionCheck.isChecked()) {
            TosDataManager.setAgreeTermsOfServicePermission(activity, playerId);
        }
        // agree is set before dismiss, so a dismiss listener that reads isAgree sees true.
        agree = true;
        dismiss();
    }
}
