/*
 * Singleton plug-in that shows a self-certification web dialog loaded from the session's
 * "selfCertificationUrl" and, when a session is created, sends a version log once for each new
 * plug-in version. The dialog is built on the UI thread; resume and configuration changes are
 * forwarded to it while it is showing, and close and onDestroy dismiss it and drop the reference.
 */
package com.zalvovan.uiview;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;

import com.zalvovan.Log;
import com.zalvovan.UIView;
import com.zalvovan.core.ActivityManager;
import com.zalvovan.core.ConfigurationImpl;
import com.zalvovan.core.SessionImpl;
import com.zalvovan.plugin.IUIView;
import com.zalvovan.uiview.selfcertification.SelfCertificationDataManager;
import com.zalvovan.uiview.selfcertification.SelfCertificationDialog;
import com.zalvovan.uiview.selfcertification.SelfCertificationLog;

public class SelfCertification implements IUIView {

    /**
     * Compared with the stored version by isNewVersion and printed when the instance is created.
     */
    private static final String VERSION = "1.0.0.4002";

    private static final String TAG = SelfCertification.class.getName();
    private SelfCertificationDialog selfCertificationDialog;

    /**
     * Set by setLocation from the lower bound only; static, so it is shared across all callers.
     */
    public static int SELF_CERTIFICATION;

    private static class SelfCertificationHolder {
        static final SelfCertification instance = new SelfCertification();
    }

    @Override
    public void setLocation(int lower, int upper) {
        SELF_CERTIFICATION = lower;
    }

    /**
     * The location argument is ignored; the dialog is attached to the activity current at call
     * time.
     */
    @Override
    public void show(int location, final UIView.UIViewListener uiViewListener){
        final Activity activity = ActivityManager.getInstance().getActivity();
        showSelfCertification(activity, uiViewListener);
    }

    @Override
    public void close(){
        if (selfCertificationDialog != null) {
            if (selfCertificationDialog.isShowing()) {
                selfCertificationDialog.dismiss();
            }

            // The reference is dropped so later lifecycle calls skip the old dialog.
            selfCertificationDialog = null;
        }
    }

    @Override
    public void onResume() {

        if (selfCertificationDialog != null && selfCertificationDialog.isShowing()) {
            selfCertificationDialog.onResume();
        }
    }

    @Override
    public void onPause() {

    }

    @Override
    public void onStop() {

    }

    @Override
    public void onDestroy() {
        if (selfCertificationDialog != null) {
            if (selfCertificationDialog.isShowing()) {
                selfCertificationDialog.dismiss();
            }

            selfCertificationDialog = null;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        if (selfCertificationDialog != null && selfCertificationDialog.isShowing()) {
            selfCertificationDialog.onConfigurationChanged();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

    }

    @Override
    public void onCreatedSession() {
        // Check version info
        Context applicationContext = ActivityManager.getInstance().getApplicationContext();

        // isNewVersion also stores the current version, so the log goes out only on the first
        // session created after the stored version differs.
        if (isNewVersion(applicationContext)) {
            String pluginName = "SelfCertification";
            String version = VERSION;
            String gameCode = ConfigurationImpl.getInstance().getGameCode();

            SelfCertificationLog.sendNewVersion(pluginName, version, gameCode);
        }
    }

    @Override
    public void onInitializedSession() {

    }

    @Override
    public void onSignedSession() {

    }

    @Override
    public void onUpdatedSession(int action) {

    }

    /**
     * A null activity fails the listener at once, without touching the UI thread. Otherwise each
     * call builds a new dialog on the UI thread, stores it in the field and shows it.
     */
    void showSelfCertification(final Activity activity, final UIView.UIViewListener uiViewListener) {
        if (activity == null) {
            Log.e(TAG, "Activity is null");
            if (uiViewListener != null) {
                uiViewListener.onFailed();
            }

            return ;
        }

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String loginUrl = "";

                SessionImpl sessionImpl = SessionImpl.getInstance();
                loginUrl = sessionImpl.getUrl("selfCertificationUrl");

                int theme = android.R.style.Theme_Translucent_NoTitleBar;
                selfCertificationDialog = new SelfCertificationDialog(activity, theme, loginUrl, uiViewListener);

                selfCertificationDialog.show();
            }
        });
    }

    /**
     * Has a side effect: when the stored version differs from VERSION, it stores VERSION and
     * returns true, so a second call returns false. For example, a stored "1.0.0.4001" gives true
     * once, and later calls see "1.0.0.4002".
     */
    boolean isNewVersion(Context context) {
        String oldVersion = SelfCertificationDataManager.getVersion(context);
        String curVersion = VERSION;
        boolean isNew = false;

        if (oldVersion.equals(curVersion) != true) {
            isNew = true;
            SelfCertificationDataManager.setVersion(context, curVersion);
        }

        return isNew;
    }
    /**
     * Private so that only the holder creates the instance; the version is printed through the
     * platform log, not the library's Log.
     */
    private SelfCertification() {
        android.util.Log.i(TAG, "[Plug-in Version] SelfCertification : " + VERSION);
    }

    public static SelfCertification getInstance() {
        return SelfCertificationHolder.instance;
    }
}
