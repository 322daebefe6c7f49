/*
 * Wraps a caller's select-option listener. It logs and reports the result, then, if a listener
 * exists, posts it to the captured activity's UI thread through a SelectOptionRunnable.
 */
package com.zalvovan;

import android.app.Activity;

class SelectOptionCallback implements Session.SelectChannelConnectOptionListener {
    final Session.SelectChannelConnectOptionListener listener;
    final Activity activity;

    SelectOptionCallback(Session session, Session.SelectChannelConnectOptionListener listener, Activity activity) {
        this.listener = listener;
        this.activity = activity;
    }

    @Override
    public void onSelect(final Result result) {
        // The result must be non-null here, because toString is called on it directly.
        String returnLog = result.toString();
        Log.d(Session.class.getName(), "selectChannelConnectOption_callback " + returnLog);
        Log.APICallback("void Session.selectChannelConnectOption()", returnLog);
        Session.reportFailure("selectChannelConnectOption", result);

        if (listener != null) {
            activity.runOnUiThread(new SelectOptionRunnable(this, result));
        }
    }
}
