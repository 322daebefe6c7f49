/*
 * Wraps a caller's select-option listener and keeps the owning Session. Each result is logged and
 * passed to Session.reportFailure. When a listener was given, a SelectOptionListenerImplRunnable
 * delivers it on the stored activity's UI thread.
 */
package com.zalvovan;

import android.app.Activity;

class SelectOptionListenerImpl implements Session.SelectChannelConnectOptionListener {
    final Session session;
    final Session.SelectChannelConnectOptionListener listener;
    final Activity activity;

    SelectOptionListenerImpl(Session session, Session.SelectChannelConnectOptionListener listener, Activity activity) {
        this.session = session;
        this.listener = listener;
        this.activity = activity;
    }

    @Override
    public void onSelect(final Result result) {
        // Needs a non-null result, since toString is called on it before reportFailure's own null
        // check.
        String returnLog = result.toString();
        Log.d(Session.class.getName(), "selectChannelConnectOption_callback " + returnLog);
        Log.APICallback("void Session.selectChannelConnectOption()", returnLog);
        Session.reportFailure("selectChannelConnectOption", result);

        if (listener != null) {
            activity.runOnUiThread(new SelectOptionListenerImplRunnable(this, result));
        }
    }
}
